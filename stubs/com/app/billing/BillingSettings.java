/*
 * Stand-in for the outside in-app billing library (not served): the stored "purchased" flag and
 * whether billing is offered on this device.
 */
package com.app.billing;

import com.draroza.base.prefs.BooleanPref;

public final class BillingSettings {
    public static final BooleanPref purchased = new BooleanPref("purchased", false);

    public static boolean isEnabled() {
        return true;
    }
}
