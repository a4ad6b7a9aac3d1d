/*
 * Stand-in for the outside in-app billing library (not served): starts the purchase flow once
 * setup has finished.
 */
package com.app.billing;

import android.app.Activity;

public final class A2Closure3 implements BillingHelper.SetupListener {
    final BillingHelper helper;
    final Activity activity;

    public A2Closure3(BillingHelper helper, Activity activity) {
        this.helper = helper;
        this.activity = activity;
    }

    @Override
    public void onSetupFinished(boolean success) {
        if (success) {
            helper.requestPurchase(activity);
        }
    }
}
