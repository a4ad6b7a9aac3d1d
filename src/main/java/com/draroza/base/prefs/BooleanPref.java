/*
 * Boolean preference that reads the store once, then serves a cached value until reset().
 */
package com.draroza.base.prefs;

import com.draroza.base.common.StringUtils;

public final class BooleanPref extends PreferenceBase {
    private Boolean cachedValue;

    private boolean defaultValue;
    public BooleanPref(String key, boolean defaultValue) {
        super(key);
        this.defaultValue = defaultValue;
    }

    public final boolean getBoolean() {
        if( cachedValue == null ) {
            // An absent key comes back as the empty string and yields the default. Boolean.valueOf
            // treats only "true", in any case, as true, so any other stored text reads as false
            // rather than the default.
            String val = getStore().getValue(key, "");
            if( StringUtils.isEmpty(val) ) {
                cachedValue = defaultValue;
            } else {
                try {
                    cachedValue = Boolean.valueOf(val);
                } catch(Exception e) {
                    cachedValue = defaultValue;
                }
            }
        }
        return cachedValue;
    }

    public final void setBoolean(boolean newValue) {
        // Writes only when nothing is cached yet or the value changed, and saves it as "true" or
        // "false".
        if( cachedValue == null || cachedValue != newValue ) {
            cachedValue = newValue;
            getStore().putValue(key, String.valueOf(cachedValue));
        }
    }

    public final boolean get() {
        return getBoolean();
    }

    public final void set(boolean newValue) {
        setBoolean(newValue);
    }

    @Override
    public final String valueString() {
        boolean v = getBoolean();
        return String.valueOf(v);
    }

    @Override
    public final void reset() {
        cachedValue = null;
    }
}
