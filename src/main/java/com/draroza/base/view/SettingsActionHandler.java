/*
 * Carries out what a clicked settings row asks for: first toggling a boolean preference, then
 * launching whatever the row's action string names. Rows reach it through ActionHandlerProvider,
 * which CommonSettingsView expects its Context to implement. Action strings matching none of the
 * handled forms are ignored.
 */
package com.draroza.base.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.draroza.base.activity.WebViewActivity;
import com.draroza.base.logging.Logger;
import com.draroza.base.prefs.BooleanPref;
import com.draroza.base.prefs.PreferenceBase;

public class SettingsActionHandler {

    protected final Activity activity;

    public SettingsActionHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Flips the checkbox's displayed state, not the stored value, and writes the result to both
     * the view and the preference.
     */
    protected static void toggleCheckState(BooleanPref setting, CommonSettingsView settingView){
        boolean checked = !settingView.checkBox.isChecked();

        settingView.setChecked(checked);
        setting.setBoolean(checked);
    }

    /**
     * Toggling happens before the action and independently of it, so a boolean row that also has
     * an action both flips and launches.
     */
    protected void handleAction(final String key, final PreferenceBase setting, final CommonSettingsView settingView, final String action) {
        // CheckBox의 상태를 반전시키고 preference에 반영을 해주지만, 키가 없을 때에는
        // 상태를 어떻게 표시할지 알 수 없기 때문에 처리하지 않아야 한다.
        if (setting != null && setting instanceof BooleanPref) {
            toggleCheckState((BooleanPref)setting, settingView);
        }

        // A "-" action lets a row be clickable without launching anything.
        if (action == null || "-".equals(action)) {
            return;
        }

        // Only this exact activity name gets title and URL; other classes under that package get
        // param, layout and title extras.
        if ("com.draroza.base.activity.WebViewActivity".equals(action)) {
            activity.startActivity(WebViewActivity.createIntent(activity,
                    settingView.getActionParamTitle(),
                    settingView.getActionParamUrl()));

        } else if (action != null
                && action.startsWith("com.draroza.base.activity.")) {
            // A class that cannot be loaded or started is logged rather than propagated out of the
            // click.
            try {
                Class<?> className = Class.forName(action);
                Intent intent = new Intent(activity, className);
                intent.putExtra("param", settingView.getActionParamExtra());
                intent.putExtra("layout", settingView.getActionParamLayout());
                intent.putExtra("title", settingView.getActionParamTitle());
                activity.startActivity(intent);
            } catch (Exception e) {
                Logger.logThrowable(e);
            }
        } else {

            // Any other action is parsed as a URI; only http, https and market schemes are opened
            // with ACTION_VIEW, and a failed start is swallowed.
            Uri uri = Uri.parse(action);
            final String scheme = uri != null ? uri.getScheme() : null;

            if ("http".equals(scheme) || "https".equals(scheme)
                    || "market".equals(scheme)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(intent);
                } catch (Exception ignored) {}
            }
        }

    }

    /**
     * Runs a row's action as if it had been clicked, using the view's stored key, preference and
     * action name.
     */
    public final void handleView(CommonSettingsView view) {
        handleAction(view.settingKey, view.setting, view, view.actionName);
    }

    public interface ActionHandlerProvider {
        SettingsActionHandler getActionHandler();
    }
}
