package com.draroza.base.prefs;

/**
 * Long preference with a fixed default of 0, cached after the first read until reset().
 */
public final class LongPref extends PreferenceBase {
    Long cachedValue;
    final long defaultValue = 0;

    public LongPref(String key) {
        super(key);
    }

    public final long getLong() {
        if( cachedValue == null ) {
            String val = getStore().getValue(key, "");
            try {
                // The empty string returned for an absent key fails to parse, which selects the
                // default 0; the result is cached either way.
                cachedValue = Long.valueOf(val);
            } catch(Exception e) {
                cachedValue = defaultValue;
            }
        }
        return cachedValue;
    }

    public final void setLong(long newValue) {
        // Skips the store write when the cached value already equals newValue.
        if( cachedValue == null || cachedValue != newValue ) {
            cachedValue = newValue;
            getStore().putValue(key, String.valueOf(cachedValue));
        }
    }

    public final long get() {
        return getLong();
    }

    public final void set(long newValue) {
        setLong(newValue);
    }

    @Override
    public final String valueString() {
        long v = getLong();
        return String.valueOf(v);
    }

    @Override
    public final void reset() {
        cachedValue = null;
    }
}
