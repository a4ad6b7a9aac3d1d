package com.draroza.tasks;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;
import com.draroza.base.AppDatabaseProvider.ServiceKey;
import com.draroza.base.BaseApplication;
import com.draroza.base.logging.LogManager;
import com.draroza.tasks.alarm.AlarmScheduler;
import com.draroza.tasks.database.MainDatabase;

public class MyApplication extends BaseApplication {

    @Override
    public final Object provideService(ServiceKey key) {
        if (key == ServiceKey.DbHelper) {
            return MainDatabase.getInstance();
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogManager.init();

        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        AlarmScheduler.createNotificationChannel2(this);

        AppCompatDelegate.setDefaultNightMode(TaskPrefs.darkMode.getInt());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        MultiDex.install(this);
    }
}
