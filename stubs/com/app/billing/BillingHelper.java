/*
 * Stand-in for the outside in-app billing library (not served). Its store owns nothing for this
 * user: setup succeeds, the refund check clears a stored "purchased" flag, and a purchase flow ends
 * cancelled, so nothing is ever bought.
 */
package com.app.billing;

import android.app.Activity;
import android.content.Intent;

public final class BillingHelper {
    static final int REQUEST_PURCHASE = 2001;

    public interface SetupListener {
        void onSetupFinished(boolean success);
    }

    public static final class Client {
        public boolean setupDone;

        public void startSetup(SetupListener listener) {
            setupDone = true;
            listener.onSetupFinished(true);
        }

        // no purchase result can be verified without the store, so none grants the item
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            return requestCode == REQUEST_PURCHASE;
        }

        public void dispose() {
            setupDone = false;
        }
    }

    public final Client client = new Client();
    public final SetupListener setupListener = success -> {
        if (success) {
            checkRefundPurchase();
        }
    };

    public void checkRefundPurchase() {
        BillingSettings.purchased.set(false);
    }

    public void requestPurchase(Activity activity) {
        client.handleActivityResult(REQUEST_PURCHASE, Activity.RESULT_CANCELED, null);
    }
}
