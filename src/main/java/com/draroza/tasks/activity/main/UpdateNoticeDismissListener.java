/*
 * Dialog click handler that, whichever button is pressed, logs a fixed event code through
 * EventLogger and hides the owning MainActivity's update-notice menu item.
 */
package com.draroza.tasks.activity.main;

import android.content.DialogInterface;

import com.draroza.tasks.EventLogger;

final class UpdateNoticeDismissListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    UpdateNoticeDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        EventLogger.log(131);
        this.activity.updateNoticeMenuItem.setVisible(false);
    }
}
