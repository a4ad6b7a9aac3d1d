/*
 * Wires the app's shared services and process start-up. createComponent answers the base
 * framework's service lookups, returning the task database singleton for the database key, this
 * object for the theme mapper key, and null for anything else. onCreate starts logging, the mobile
 * ads SDK and the alarm notification channel, then applies the stored night mode.
 * attachBaseContext installs multidex so classes in secondary dex files can be loaded.
 */
package com.draroza.tasks;

import android.content.Context;
import android.util.Pair;
import android.util.SparseIntArray;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;
import com.draroza.base.AppDatabaseProvider.ServiceKey;
import com.draroza.base.BaseApplication;
import com.draroza.base.logging.LogManager;
import com.draroza.base.theme.ThemeDataMapper;
import com.draroza.tasks.alarm.AlarmScheduler;
import com.draroza.tasks.database.MainDatabase;

public class MyApplication extends BaseApplication implements ThemeDataMapper {

    @Override
    public final Object createComponent(ServiceKey key) {
        if (key == ServiceKey.DbHelper) {
            return MainDatabase.getInstance();
        }
        if (key == ServiceKey.ThemeDataMapperProvider) {
            return this;
        }
        // Any other key gets null, so callers must cope with a missing component.
        return null;
    }

    @Override
    public SparseIntArray getAttrs() {
        return new SparseIntArray();
    }

    @Override
    public Pair<Integer, Integer> getThemeIds() {
        return new Pair<>(R.style.AppTheme, R.style.AppTheme);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogManager.init();

        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        AlarmScheduler.createAlarmChannel(this);

        // The stored int goes straight to AppCompat; the preference default of 1 is
        // AppCompatDelegate.MODE_NIGHT_NO.
        AppCompatDelegate.setDefaultNightMode(TaskPrefs.darkMode.getInt());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex needs the base context already attached, so it runs after
        // super.attachBaseContext.
        MultiDex.install(this);
    }
}
