/*
 * Compares the installed version code with thresholds held in AppSettings and shows non-cancelable
 * update dialogs. The two boolean checks return true when a dialog was shown, so a caller can skip
 * the next check. The recommend dialogs record the time they were answered in
 * lastRecommendShowingTime, which checkLogIntervalVersion uses to space out its reminders.
 */
package com.draroza.base.version;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.draroza.base.AppResources;
import com.draroza.base.dialog.Dialogs;
import com.draroza.base.prefs.AppSettings;
import com.draroza.base.common.AppInfo;

import java.util.concurrent.TimeUnit;

public final class VersionChecker {
    /**
     * Forced update: when the app is below minVersion, either button closes the activity, and one
     * of them also opens the store.
     */
    public static boolean checkMinVersion(final Activity activity) {
        if (AppInfo.getVersionCode() < AppSettings.minVersion.get()) {
            Dialogs.showConfirm(activity,
                    activity.getString(AppResources.Strings.min_version_alert_title),
                    AppSettings.newVersionDescription.get(), new OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    }, new OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                            AppInfo.openMarket(activity);
                        }
                    }).setCancelable(false);
            return true;
        }
        return false;
    }

    /**
     * Optional update: shown only while showNewVersionAlert is on. Both answers turn the flag off,
     * so later calls return false until the flag is set true again.
     */
    public static boolean checkRecommendVersion(final Activity activity) {
        if (AppInfo.getVersionCode() < AppSettings.serverVersion.get()) {
            if (!AppSettings.showNewVersionAlert.get())
                return false;
            Dialogs.showConfirm(activity, AppSettings.newVersionDescription.get(),
                    new OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            AppSettings.lastRecommendShowingTime.set(System.currentTimeMillis());
                            AppSettings.showNewVersionAlert.set(false);
                        }
                    }, new OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            AppSettings.lastRecommendShowingTime.set(System.currentTimeMillis());
                            AppSettings.showNewVersionAlert.set(false);
                            AppInfo.openMarket(activity);
                        }
                    }).setCancelable(false);
            return true;
        }
        return false;
    }

    public static void checkLogIntervalVersion(final Activity activity) {
        // Shown only when recommendMinVersion and recommendIntervalDay are both positive, the app
        // is older, and more than that many days have passed since the last answer. For example, 3
        // days is 259,200,000 ms. Math.abs means that a clock moved backwards also counts as
        // elapsed time.
        if (AppInfo.getVersionCode() < AppSettings.recommendMinVersion.get() &&
                AppSettings.recommendMinVersion.get() > 0 &&
                AppSettings.recommendIntervalDay.get() > 0 &&
                Math.abs(System.currentTimeMillis() - AppSettings.lastRecommendShowingTime.get()) > TimeUnit.DAYS.toMillis(AppSettings.recommendIntervalDay.get())) {
            Dialogs.showConfirm(activity, AppSettings.newVersionDescription.get(), new OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Only the timestamp is updated here, so the reminder comes back after the
                    // next interval.
                    AppSettings.lastRecommendShowingTime.set(System.currentTimeMillis());
                }
            }, new OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    AppSettings.lastRecommendShowingTime.set(System.currentTimeMillis());
                    AppInfo.openMarket(activity);
                }
            }).setCancelable(false);
        }
    }
}
