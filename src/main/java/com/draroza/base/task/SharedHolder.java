/*
 * Keeps one instance, created when the class is initialised, and returns it from get.
 */
package com.draroza.base.task;

public final class SharedHolder {
    public static com.squareup.otto.Bus get() {
        return instance;
    }

    private static com.squareup.otto.Bus instance =
            new com.squareup.otto.Bus();

}
