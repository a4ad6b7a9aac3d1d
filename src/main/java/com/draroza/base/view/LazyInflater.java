/*
 * Defers inflating a ViewStub until getView is first called, then caches that view and returns it
 * on every later call.
 */
package com.draroza.base.view;

import android.view.View;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class LazyInflater {
    @Nullable
    View view;
    @NonNull
    private final ViewStub stub;

    public LazyInflater(@NonNull ViewStub stub) {
        this.stub = stub;
    }

    @NonNull
    public final View getView() {
        if (view == null) {
            view = stub.inflate();
        }

        return view;
    }

    public final void setVisible(boolean visible) {
        // Before the first getView call no view exists, so visibility changes are ignored rather
        // than forcing inflation.
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
