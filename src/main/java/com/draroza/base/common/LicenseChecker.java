/*
 * Asks the promotion server whether a promotion key is valid. Only the server's acceptance
 * unlocks the promotion; any error or refusal leaves it locked.
 */
package com.draroza.base.common;

import com.draroza.base.logging.LogCallbackFirst;
import com.draroza.base.logging.RemoteLogger;
import com.draroza.base.prefs.BooleanPref;
import com.draroza.base.task.ResponseListener;
import com.squareup.okhttp.Request;

import org.json.JSONObject;

public final class LicenseChecker {
    /**
     * A BooleanPref keyed "promotion_unlocked", false by default. This class only ever writes
     * true, so nothing here locks it again.
     */
    private static final BooleanPref promotionUnlocked = new BooleanPref("promotion_unlocked", false);

    public static void requestPromotion(String key, final ResponseListener<? super String> listener) {
        RemoteLogger remoteLogger = RemoteLogger.getInstance();
        Request request = new Request.Builder()
                .url(RemoteLogger.SERVER + "/promotion")
                .post(remoteLogger.signedForm().add("key", key).build())
                .build();
        remoteLogger.enqueue(request, new LogCallbackFirst(remoteLogger, new ResponseListener<String>() {
            @Override
            public void onSuccess(String body) {
                String url;
                try {
                    // The body must be JSON with a string "url". Anything else goes to onError
                    // with the parse exception and leaves the flag unset.
                    url = new JSONObject(body).getString("url");
                } catch (Exception e) {
                    onError(e);
                    return;
                }
                // The flag is written before the listener hears of success, not after.
                promotionUnlocked.setBoolean(true);
                listener.onSuccess(url);
            }

            @Override
            public void onError(Exception exception) {
                listener.onError(exception);
            }
        }));
    }

    public static boolean isPromotionUnlocked() {
        return promotionUnlocked.getBoolean();
    }
}
