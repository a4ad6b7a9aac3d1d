/*
 * Starts the second Lock round by routing later digits into confirmEntry and emptying all four
 * dots; the caller has already reset enteredCount and set confirming.
 */
package com.draroza.base.activity;

import android.widget.ImageView;

final class EnableConfirmRunnable implements Runnable {
    final PassCodeActivity activity;

    EnableConfirmRunnable(PassCodeActivity activity) {
        this.activity = activity;
    }

    @Override public void run() {
        activity.confirming = true;
        for (ImageView dotView : activity.dotViews) {
            dotView.setImageResource(PassCodeActivity.emptyDotRes);
        }
    }
}
