/*
 * Base for the typed preferences. Each instance registers itself by key in a process-wide,
 * lock-guarded registry, so preferences can be found by key or have their caches cleared together.
 * Values live in the PrefsDatabase obtained from ServiceLocator.
 */
package com.draroza.base.prefs;

import com.draroza.base.ServiceLocator;

import java.util.Collection;
import java.util.HashMap;

public abstract class PreferenceBase {
    private static final Object lock = new Object();
    private static final HashMap<String, PreferenceBase> registry =
            new HashMap<>();

    protected boolean sensitive = false;
    protected final String key;

    public PreferenceBase(String key) {
        this.key = key;
        synchronized(lock) {
            // Only the first instance created for a key is registered. A later one with the same
            // key is neither returned by findByKey nor reset by resetAll.
            if( !registry.containsKey(key) )
                registry.put(key, this);
        }
    }

    public static PreferenceBase findByKey(String key) {
        synchronized(lock) {
            return registry.get(key);
        }
    }

    /**
     * Clears every registered cache, so the next get reloads from the store.
     */
    public static void resetAll() {
        synchronized(lock) {
            Collection<PreferenceBase> prefs = registry.values();
            for(PreferenceBase pref : prefs) {
                pref.reset();
            }
        }
    }

    public PrefsDatabase getStore() {
        return ServiceLocator.getOrCreate(PrefsDatabase.class);
    }

    public abstract String valueString();

    public abstract void reset();

    public final boolean hasValue() {
        return getStore().hasKey(key);
    }
}
