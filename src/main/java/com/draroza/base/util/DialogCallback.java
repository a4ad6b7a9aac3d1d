/*
 * Optional dialog lifecycle hooks with empty defaults; subclasses override only the ones they
 * need.
 */
package com.draroza.base.util;

public abstract class DialogCallback {
    public void onShown() {
    }

    public void onCancel() {
    }

    public void onDismiss() {
    }
}
