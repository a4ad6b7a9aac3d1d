/*
 * Helpers for app texts and sharing. getText and getUpdateNotice read two string resources through
 * the application context. shareText sends plain text through an ACTION_SEND chooser titled with
 * the share string. addLegacyShortcut broadcasts the launcher's install-shortcut intent with a
 * label, a target intent and the shortcut icon.
 */
package com.draroza.tasks;

import android.content.Context;
import android.content.Intent;

import com.draroza.base.AppContext;

public final class ChangeLog {
    public static String getText() {
        return AppContext.getApplication().getString(R.string.change_log_text);
    }

    public static String getUpdateNotice() {
        return AppContext.getApplication().getString(R.string.update_notice_text);
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // Expects an Activity context, since no new-task flag is set.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }

    @SuppressWarnings("deprecation")
    public static void addLegacyShortcut(Context context, String label, Intent intent) {
        Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, label)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.icon_shortcut));
        context.sendBroadcast(install);
    }
}
