/*
 * Checks a four-digit string from Confirm or Unlock mode against the stored passcode preference.
 */
package com.draroza.base.activity;

import android.widget.ImageView;

import com.draroza.base.AppResources;
import com.draroza.base.prefs.AppSettings;

final class VerifyPasscodeRunnable implements Runnable {
    final PassCodeActivity activity;
    final String entered;

    VerifyPasscodeRunnable(PassCodeActivity activity, String entered) {
        this.activity = activity;
        this.entered = entered;
    }

    @Override public void run() {
        LockState.SingletonHolder.getInstance();
        // On a match the activity closes, and Unlock mode first sets the stored password to an
        // empty string. On a mismatch it shows the invalid-passcode message and starts the entry
        // over.
        if (entered.equals(AppSettings.userPasscode.getString())) {
            if (activity.mode == LockMode.Unlock) {
                LockState.SingletonHolder.getInstance().setPassword("");
            }
            activity.finish();
        } else {
            activity.subTitleView.setText(AppResources.StringIds.passcode_invalid_passcode);
            activity.enteredCount = 0;
            for (ImageView dotView : activity.dotViews) {
                dotView.setImageResource(PassCodeActivity.emptyDotRes);
            }
        }
    }
}
