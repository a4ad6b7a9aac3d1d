/*
 * Debug screen whose settings entries trigger diagnostic actions chosen by key: a deliberate parse
 * exception, a version check shown in an alert, a forced crash, a promotion request, and toasts
 * reporting whether RemoteLogger would log at each level. Its layout is test_main, set before
 * LayoutActivity.onCreate reads it. The handler is handed out through getActionHandler, and any
 * key it does not match goes to the base SettingsActionHandler.
 */
package com.draroza.base.activity;

import android.os.Bundle;

import com.draroza.base.AppResources;
import com.draroza.base.common.LicenseChecker;
import com.draroza.base.common.ToastHelper;
import com.draroza.base.dialog.Dialogs;
import com.draroza.base.logging.DebugErrors;
import com.draroza.base.logging.LogLevel;
import com.draroza.base.logging.RemoteLogger;
import com.draroza.base.prefs.PreferenceBase;
import com.draroza.base.task.AsyncCallback;
import com.draroza.base.task.UiThread;
import com.draroza.base.version.VersionData;
import com.draroza.base.view.CommonSettingsView;
import com.draroza.base.view.SettingsActionHandler;

public class TestActivity extends LayoutActivity {
    final SettingsActionHandler settingsHandler = new SettingsActionHandler(this) {
        @Override
        public final void handleAction(final String key, PreferenceBase preferenceProxy, CommonSettingsView parentView, String value) {
            if ("test_logging".equals(key)) {
                // Posting the parse to the UI thread makes the exception surface from a later
                // message-loop pass instead of propagating out of handleAction to its caller.
                UiThread.post(() -> throwParseError());
                ToastHelper.showToastInternal("Plz confirm base-backend dashboard", false);
            } else if ("test_version".equals(key)) {
                RemoteLogger.getInstance().checkVersion(new AsyncCallback() {
                    @Override
                    public final void handleSuccess(Object result) {
                        // handleSuccess expects a VersionData result; its toString text is shown
                        // as is.
                        VersionData versionData = (VersionData) result;
                        Dialogs.showAlert(TestActivity.this.context, versionData.toString());
                    }

                    @Override
                    public final void handleError(Exception e) {
                        Dialogs.showAlert(TestActivity.this.context, "checkVersion failed\n" + e.toString());
                    }
                });
            } else if ("test_crash".equals(key)) {
                // Thrown directly from handleAction, so the crash propagates up through whatever
                // invoked the handler.
                throw new DebugErrors.WrappedError("test", new RuntimeException("crash"));
            } else if ("test_debug_utils".equals(key)) {
                ToastHelper.showToastInternal("all ok", false);
            } else if ("test_promotion".equals(key)) {
                LicenseChecker.requestPromotion("a", new AsyncCallback() {
                    @Override
                    public final void handleSuccess(Object result) {
                        // The success result is expected to be a String, shown alongside whether
                        // LicenseChecker now reports the promotion unlocked.
                        String url = (String) result;
                        Dialogs.showAlert(TestActivity.this.context, url + "\nhasPromotionKey=" + LicenseChecker.isPromotionUnlocked());
                    }

                    @Override
                    public final void handleError(Exception e) {
                        Dialogs.showAlert(TestActivity.this.context, e.getMessage());
                    }
                });
            } else if ("test_can_send_warn".equals(key)) {
                // One toast per level, each showing the true or false from shouldLog.
                ToastHelper.showToastInternal("debug: " + RemoteLogger.getInstance().shouldLog(LogLevel.Debug), false);
                ToastHelper.showToastInternal("warning: " + RemoteLogger.getInstance().shouldLog(LogLevel.Warning), false);
            } else if ("test_can_send_error".equals(key)) {
                ToastHelper.showToastInternal("error: " + RemoteLogger.getInstance().shouldLog(LogLevel.Error), false);
            } else if ("test_can_send_fatal".equals(key)) {
                ToastHelper.showToastInternal("fatal: " + RemoteLogger.getInstance().shouldLog(LogLevel.Fatal), false);
            } else {
                super.handleAction(key, preferenceProxy, parentView, value);
            }
        }

        private static void throwParseError() {
            // The argument is not a number, so parseInt throws NumberFormatException; the return
            // value is discarded.
            Integer.parseInt("abc error");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be assigned before super.onCreate, which passes layoutResId to setContentView; a
        // nonzero layout extra in the intent still overrides it.
        layoutResId = AppResources.LayoutIds.test_main;
        super.onCreate(savedInstanceState);

        // Turns on the up button even when no title extra made LayoutActivity do so.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public final SettingsActionHandler getActionHandler() {
        return settingsHandler;
    }
}
