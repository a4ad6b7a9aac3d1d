/*
 * Fingerprint unlock on the platform FingerprintManager. While attached it listens for a finger and
 * calls onAuthenticated on a match; it hides itself where no enrolled fingerprint can be used.
 */
package com.draroza.base.auth;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.widget.TextView;

import com.draroza.base.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class FingerprintView extends TextView {

    /**
     * The field is read at the moment of a match, so a listener set after attach is still used.
     * With no listener set, a match does nothing here.
     */
    private Function0<Unit> onAuthenticated;
    /**
     * Non-null only between an attach that started authentication and the next detach; cancelling
     * it ends the pending authenticate call.
     */
    private CancellationSignal cancellationSignal;

    /**
     * A null AttributeSet is passed, so XML attributes from a layout are not applied; only
     * defStyleAttr styles the view.
     */
    public FingerprintView(Context context, int defStyleAttr) {
        super(context, null, defStyleAttr);
        setGravity(Gravity.CENTER);
        setText(R.string.fingerprint_touch_sensor);
    }

    public void setOnAuthenticated(Function0<Unit> onAuthenticated) {
        this.onAuthenticated = onAuthenticated;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FingerprintManager manager = getContext().getSystemService(FingerprintManager.class);
        // If any of the four checks fails, the view is hidden with GONE and no authentication
        // starts, which leaves no signal to cancel on detach.
        if (manager == null || getContext().checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED
                || !manager.isHardwareDetected() || !manager.hasEnrolledFingerprints()) {
            setVisibility(GONE);
            return;
        }
        cancellationSignal = new CancellationSignal();
        // A null CryptoObject only asks whether an enrolled finger matches; nothing cryptographic
        // is bound to the result.
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (onAuthenticated != null) {
                    onAuthenticated.invoke();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that is read but not matched only changes the text, and listening goes
                // on.
                setText(R.string.fingerprint_not_recognized);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                setText(helpString);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                setText(errString);
            }
        }, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops listening once the view leaves the window. Clearing the field lets the
        // next attach start with a fresh signal.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        super.onDetachedFromWindow();
    }
}
