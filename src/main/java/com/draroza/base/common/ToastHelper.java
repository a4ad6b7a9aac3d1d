/*
 * Shows short toasts from a string resource or plain text. show, showResourceToast and
 * showResourceToastDefault all end in showToastInternal, which posts the toast through
 * UiThread.post.
 */
package com.draroza.base.common;

import android.widget.Toast;

import com.draroza.base.BaseApplication;
import com.draroza.base.task.UiThread;

public final class ToastHelper {
    public static void show(int resId) {
        showResourceToastDefault(resId);
    }

    public static void showResourceToast(int resId) {
        showResourceToastDefault(resId);
    }

    public static void showResourceToastDefault(int resId) {
        // The string is resolved on the caller's thread; only creating and showing the toast is
        // posted.
        showToastInternal(BaseApplication.getInstance().getString(resId), false);
    }

    public static void showToast(String text) {
        showToastInternal(text, false);
    }

    /**
     * Every caller in this class passes false; only a direct call with true gives LENGTH_LONG.
     */
    public static void showToastInternal(final String text, final boolean longDuration) {
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseApplication.getInstance(), text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }
}
