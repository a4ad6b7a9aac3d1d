/*
 * Integer preference parsed from the string stored under its key and cached after the first read.
 */
package com.draroza.base.prefs;

public final class IntPref extends PreferenceBase {
    Integer cachedValue;
    final int defaultValue;

    public IntPref(String key, int defaultValue) {
        super(key);
        this.defaultValue = defaultValue;
    }

    public final int getInt() {
        if( cachedValue == null ) {
            String val = getStore().getValue(key, "");
            try {
                // An absent key gives "", which, like any unparsable text, throws here so the
                // default is used; stored "42" yields 42.
                cachedValue = Integer.valueOf(val);
            } catch(Exception e) {
                cachedValue = defaultValue;
            }
        }
        return cachedValue;
    }

    public final void setInt(int newValue) {
        // cachedValue is unboxed for this comparison, so an equal value skips the store write.
        if( cachedValue == null || cachedValue != newValue ) {
            cachedValue = newValue;
            getStore().putValue(key, String.valueOf(cachedValue));
        }
    }

    public final int get() {
        return getInt();
    }

    public final void set(int newValue) {
        setInt(newValue);
    }

    @Override
    public final String valueString() {
        int v = getInt();
        return String.valueOf(v);
    }

    @Override
    public final void reset() {
        cachedValue = null;
    }
}
