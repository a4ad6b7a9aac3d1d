/*
 * Something that can be stopped; cancel reports whether it took effect.
 */
package com.draroza.base.task;

public interface Cancelable {
    boolean cancel();
}
