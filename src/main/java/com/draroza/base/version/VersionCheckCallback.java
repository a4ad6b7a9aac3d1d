/*
 * Runs the same follow-up after a version check, whether it succeeded or failed. Nothing happens
 * once the activity is finishing or destroyed. Otherwise the minimum-version check runs first, the
 * recommended-version check runs only if that returns false, and the log-interval check runs only
 * if both return false.
 */
package com.draroza.base.version;

import com.draroza.base.BaseActivity;
import com.draroza.base.callback.ResultCallback;

public final class VersionCheckCallback extends ResultCallback {
    final BaseActivity activity;

    public VersionCheckCallback(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(Object data) {
        if (this.activity.isFinishingOrDestroyed()) {
            return;
        }

        if (!VersionChecker.checkMinVersion(this.activity) && !VersionChecker.checkRecommendVersion(this.activity)) {
            VersionChecker.checkLogIntervalVersion(this.activity);
        }
    }

    @Override
    public final void onError(Exception error) {
        if (this.activity.isFinishingOrDestroyed()) {
            return;
        }

        if (!VersionChecker.checkMinVersion(this.activity) && !VersionChecker.checkRecommendVersion(this.activity)) {
            VersionChecker.checkLogIntervalVersion(this.activity);
        }
    }
}
