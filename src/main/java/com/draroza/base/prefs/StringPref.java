/*
 * String preference cached after the first read. A null result is not kept, so it is fetched again
 * on the next call.
 */
package com.draroza.base.prefs;

public class StringPref extends PreferenceBase {
    String cachedValue;
    final String defaultValue;
    public StringPref(String key, String defaultValue) {
        super(key);
        this.defaultValue = defaultValue;
    }

    public final String getString() {
        if( cachedValue == null ) {
            cachedValue = getStore().getValue(this.key, this.defaultValue);
        }
        return cachedValue;
    }

    public final void setString(String newValue) {
        // null is saved as "", matching the not-null value column.
        if( newValue == null )
            newValue = "";

        // With no cached value, any newValue counts as a change and is written.
        if( !newValue.equals(cachedValue) ) {
            cachedValue = newValue;
            getStore().putValue(this.key, this.cachedValue);
        }
    }

    public final String get() {
        return getString();
    }

    public final void set(String newValue) {
        setString(newValue);
    }

    @Override
    public final String valueString() {
        return getString();
    }
    @Override
    public final void reset() {
        cachedValue = null;
    }

    /**
     * Marks this preference sensitive and returns it, so it can be chained onto the constructor in
     * a field declaration.
     */
    public final StringPref setSensitive() {
        this.sensitive = true;
        return this;
    }
}
