/*
 * Keeps one instance, created when the class is initialised, and returns it from get.
 */
package com.draroza.base.task;

public final class SharedHolder {
    public static com.c.b.b_2 get() {
        return instance;
    }

    private static com.c.b.b_2 instance =
            new com.c.b.b_2();

}
