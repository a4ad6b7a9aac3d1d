/*
 * Keeps at most one progress dialog for an activity, dismissing the previous one before showing
 * another. The reference is cleared whenever the dialog is dismissed or fails to show.
 */
package com.draroza.base.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.draroza.base.dialog.Dialogs;
import com.draroza.base.logging.Logger;
import com.draroza.base.task.Cancelable;

public final class DialogHelper {
    Activity activity;
    Dialog dialog;

    public DialogHelper(Activity context) {
        this.activity = context;
    }

    public final Dialog showDialog(@Nullable final Cancelable callback,
                                   @StringRes int resTitle) {
        dismissDialog();
        try {
            // The button cancels the optional task first, then the dialog. The title passed is
            // resTitle, except that a negative one becomes 0 when a callback exists. For example,
            // a callback with -1 gives 0, while no callback with -1 stays -1.
            dialog = Dialogs.showProgressDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null)
                        callback.cancel();
                    dialog.cancel();
                }
            }, callback == null || resTitle >= 0 ? resTitle : 0);

            dialog.show();
            // When there is a task to cancel, back presses and outside taps cannot close the
            // dialog, so closing always goes through the button and reaches callback.
            if (callback != null)
                dialog.setCancelable(false);
        } catch (Exception e) {
            // Errors while showing are logged, and null is returned.
            Logger.logThrowable(e);
            dialog = null;
        }
        return dialog;
    }

    public final void dismissDialog() {
        if (dialog != null) {
            try {
                if( dialog.isShowing() ) dialog.dismiss();
            } catch (Exception e) {
                Logger.logThrowable(e);
            } finally {
                // Cleared in finally so a failed dismiss does not leave a stale reference.
                dialog = null;
            }
        }
    }
}
