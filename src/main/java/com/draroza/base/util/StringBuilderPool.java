package com.draroza.base.util;

/**
 * Object pool of StringBuilder
 */
public final class StringBuilderPool {
    private static final androidx.core.util.Pools.SynchronizedPool<StringBuilder> pool = new androidx.core.util.Pools.SynchronizedPool<>(10);

    /**
     * Obtain a StringBuilder from the pool, or create a new one if the pool is empty
     */
    public static StringBuilder obtain() {
        StringBuilder sb = pool.acquire();
        return sb != null ? sb : new StringBuilder(80);
    }

    public static String recycle(StringBuilder builder) {
        String s = builder.toString();
        builder.setLength(0);
        pool.release(builder);
        return s;
    }
}
