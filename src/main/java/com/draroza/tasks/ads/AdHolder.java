/*
 * Ties an ad banner's lifecycle to a dialog's callbacks. The constructor wraps the ad layout stub
 * for lazy inflation. Showing the dialog resumes adView, cancelling pauses it, and dismissing
 * destroys it. adView stays null until it is assigned from outside, and each callback does nothing
 * while it is null.
 */
package com.draroza.tasks.ads;

import android.view.View;
import android.view.ViewStub;

import com.google.android.gms.ads.AdView;
import com.draroza.base.util.DialogCallback;
import com.draroza.base.view.LazyInflater;
import com.draroza.tasks.R;

public final class AdHolder extends DialogCallback {

    public final LazyInflater adStub;
    public AdView adView;

    public AdHolder(View view) {
        adStub = new LazyInflater((ViewStub) view.findViewById(R.id.ad_layout_stub));
    }

    @Override
    public final void onShown() {
        if (adView != null) {
            adView.resume();
        }

    }

    @Override
    public final void onCancel() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public final void onDismiss() {
        if (adView != null) {
            adView.destroy();
        }
    }
}
