/*
 * Lazily creates and caches one component per ServiceKey for the whole process, reached through
 * the single instance that Holder keeps. getComponent asks BaseApplication.createComponent for any
 * key not yet cached and stores the result under the key's int value. getDatabase is the typed
 * shortcut for the DbHelper entry.
 */
package com.draroza.base;

import com.draroza.base.db.SqliteDatabase;

import java.util.HashMap;

public final class AppDatabaseProvider {
    private HashMap<Integer, Object> cache = new HashMap<>();

    private AppDatabaseProvider() {
    }

    private Object getCached(ServiceKey key) {
        return cache.get(key.value);
    }

    private void putCached(ServiceKey key, Object component) {
        cache.put(key.value, component);
    }

    public static SqliteDatabase getDatabase() {
        return (SqliteDatabase) Holder.getInstance().getComponent(ServiceKey.DbHelper);
    }

    public final Object getComponent(ServiceKey serviceKey) {
        Object component = getCached(serviceKey);

        // A stored null looks the same as a missing entry, so a key whose creation returned null
        // is created again on every call.
        if (component == null) {
            component = BaseApplication.getInstance().createComponent(serviceKey);

            putCached(serviceKey, component);
        }

        return component;
    }

    public enum ServiceKey {
        DbHelper(1),
        ThemeDataMapperProvider(2);

        /**
         * The cache is keyed on this number, so two keys with the same value would share one
         * entry.
         */
        public int value;

        ServiceKey(int value) {
            this.value = value;
        }
    }

    public static final class Holder {
        private static final AppDatabaseProvider INSTANCE = new AppDatabaseProvider();

        public static AppDatabaseProvider getInstance() {
            return INSTANCE;
        }
    }
}
