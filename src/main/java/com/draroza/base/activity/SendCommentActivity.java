/*
 * Lets the user type a free-text comment and send it through RemoteLogger as a signed POST
 * request, with SendCommentCallback reporting the outcome. The text is kept in a preference:
 * onDestroy saves it and onCreate restores it, so an unsent draft survives leaving the screen.
 * After a successful send, the callback clears the field before finish, which makes the saved
 * draft empty.
 */
package com.draroza.base.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.draroza.base.AppContext;
import com.draroza.base.AppResources;
import com.draroza.base.BaseActivity;
import com.draroza.base.common.AppInfo;
import com.draroza.base.common.StringUtils;
import com.draroza.base.common.ToastHelper;
import com.draroza.base.dialog.Dialogs;
import com.draroza.base.logging.LogCallbackFirst;
import com.draroza.base.logging.RemoteLogger;
import com.draroza.base.prefs.StringPref;
import com.draroza.base.theme.ThemeHelper;

public class SendCommentActivity extends BaseActivity {

    EditText commentEditText;

    /**
     * A single draft slot shared by every instance; it defaults to empty.
     */
    private static final StringPref lastCommentPref = new StringPref("last_user_entered_comment", "");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.send_comment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        commentEditText = findViewById(AppResources.AttrIds.editText);
        commentEditText.setText(lastCommentPref.getString());

        ThemeHelper.applyActivityTheme(this);
    }

    /**
     * This also runs after a successful send, when the field is already empty, so the stored draft
     * becomes empty.
     */
    @Override public void onDestroy() {
        lastCommentPref.setString(commentEditText.getText().toString());
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the id onOptionsItemSelected checks; SHOW_AS_ACTION_ALWAYS keeps send in
        // the action bar.
        MenuItem sendItem = menu.add(Menu.NONE, 1, Menu.NONE, AppResources.StringIds.send);
        sendItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            String comment = commentEditText.getText().toString();
            // An empty comment only shows a toast, and nothing is sent.
            if (StringUtils.isEmpty(comment)) {
                ToastHelper.showResourceToastDefault(AppResources.StringIds.input_value_empty);
            } else {
                androidx.appcompat.app.AlertDialog dialog = Dialogs.showProgressDialog(context, null, 0);
                RemoteLogger remoteLogger = RemoteLogger.getInstance();
                // The progress dialog goes to the callback, which dismisses it on both success and
                // error.
                SendCommentCallback callback = new SendCommentCallback(this, dialog);
                Request request = null;
                {
                    String appId = AppContext.getApplication().getPackageName();
                    String appVersion = String.valueOf(AppInfo.getVersionCode());
                    String osVersion = String.valueOf(Build.VERSION.SDK_INT);
                    // Each request gets a fresh id from remoteLogger. The security key is computed
                    // from that id together with the app id, app version and OS version, and all
                    // of these are sent with the key.
                    long requestId = remoteLogger.nextRequestId();
                    String securityKey = RemoteLogger.computeSignature(String.valueOf(requestId), new String[] {
                            appId,
                            appVersion,
                            osVersion
                    });
                    // Tag and message are both fixed to COMMENT and the user's text goes in text.
                    // environment repeats the versions, e.g. "appVersion:57 osVersion:33".
                    RequestBody body = new FormEncodingBuilder()
                            .add("appId", appId)
                            .add("appVersion", appVersion)
                            .add("osVersion", osVersion)
                            .add("tag", "COMMENT")
                            .add("message", "COMMENT")
                            .add("text", comment)
                            .add("environment", "appVersion:" + appVersion + " osVersion:" + osVersion)
                            .add("requestId", String.valueOf(requestId))
                            .add("securityKey", securityKey)
                            .build();
                    request = new Request.Builder()
                            .url("https://comments.example/board")
                            .method("POST", body)
                            .build();
                }
                remoteLogger.enqueue(request, new LogCallbackFirst(remoteLogger, callback));
            }
            // The item counts as handled whether or not anything was sent.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
