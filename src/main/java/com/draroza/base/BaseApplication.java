/*
 * Application base that exposes itself and the currently resumed activity statically and tracks
 * whether the app is in the foreground. Resume and pause callbacks post or cancel two runnables on
 * the UI thread handler. As a result, state becomes 1 right after a resume and drops to 0 only if
 * no resume follows a pause within 5 seconds.
 */
package com.draroza.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.draroza.base.common.NotificationHelper;
import com.draroza.base.task.UiThread;


public class BaseApplication extends Application {
    private static BaseApplication instance;


    // 1 while an activity is resumed, 0 once none has been resumed for 5 seconds
    private int state = -1;

    /**
     * When true, the next pause is ignored once and the flag is cleared, so no drop to 0 is
     * scheduled for it.
     */
    private boolean skipNextPause = false;

    private static Activity currentActivity;

    public static BaseApplication getInstance() {
        return instance;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate() {
        // Assigned before anything else so AppContext and AppDatabaseProvider, which reach the app
        // through getInstance, work during the rest of startup.
        instance = this;

        super.onCreate();

        NotificationHelper.createDefaultChannel(this);

        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            private int startedCount = 0;

            @Override
            public final void onActivityStarted(Activity activity) {
                startedCount++;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public final void onActivityResumed(Activity activity) {
                currentActivity = activity;

                // Example: activity A pauses at t and schedules stateZero for t+5000; B resumes at
                // t+300 and cancels it, so state stays 1 across the switch.
                UiThread.handler().removeCallbacks(stateZero);
                UiThread.handler().post(stateOne);
            }

            @Override
            public final void onActivityPaused(Activity activity) {
                // Null between a pause and the next resume.
                currentActivity = null;

                if (skipNextPause) {
                    skipNextPause = false;
                    return;
                }
                UiThread.handler().removeCallbacks(stateOne);
                UiThread.handler().postDelayed(stateZero, 5000);
            }

            @Override
            public final void onActivityStopped(Activity activity) {
                startedCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            private final Runnable stateZero = new Runnable() {
                @Override
                public void run() {
                    // The early return makes repeated posts harmless; state starts at -1, so the
                    // first run of either runnable always applies.
                    if (state == 0)
                        return;

                    state = 0;
                }
            };

            private final Runnable stateOne = new Runnable() {
                @Override
                public void run() {
                    if (state == 1)
                        return;

                    state = 1;
                }
            };
        });
    }

    /**
     * The base returns null; AppDatabaseProvider calls this for every key it has not cached.
     */
    public Object createComponent(AppDatabaseProvider.ServiceKey serviceKey) {
        return null;
    }
}
