/*
 * Receives the outcome of a comment upload and updates the SendCommentActivity that started it.
 */
package com.draroza.base.activity;

import android.app.Dialog;

import com.draroza.base.AppResources;
import com.draroza.base.common.ToastHelper;
import com.draroza.base.task.AsyncCallback;

final class SendCommentCallback extends AsyncCallback {
    final SendCommentActivity activity;
    final Dialog dialog;

    SendCommentCallback(SendCommentActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void handleSuccess(Object result) {
        // Clearing the field before finish means onDestroy stores an empty draft.
        activity.commentEditText.setText("");
        ToastHelper.showResourceToastDefault(AppResources.StringIds.thank_you);
        // Any exception from dismiss is ignored, so the activity still finishes.
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
        activity.finish();
    }

    @Override
    public void handleError(Exception e) {
        // On error the activity stays open with the text intact, so the user can send again.
        ToastHelper.showResourceToastDefault(AppResources.StringIds.error_network);
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }
}
