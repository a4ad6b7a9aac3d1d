/*
 * Runs 200 ms after a Lock-mode mismatch. It shows the not-matched message and returns the
 * activity to the first round with no digits and all four dots empty.
 */
package com.draroza.base.activity;

import android.widget.ImageView;

import com.draroza.base.AppResources;

final class ResetEntryRunnable implements Runnable {
    final PassCodeActivity activity;

    ResetEntryRunnable(PassCodeActivity activity) {
        this.activity = activity;
    }

    @Override public void run() {
        activity.subTitleView.setText(AppResources.StringIds.passcode_not_matched);
        activity.enteredCount = 0;
        activity.confirming = false;

        for (ImageView dotView : activity.dotViews) {
            dotView.setImageResource(PassCodeActivity.emptyDotRes);
        }
    }
}
