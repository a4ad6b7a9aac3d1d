package com.draroza.base;

/**
 * Marker for classes that {@link ServiceLocator} creates and caches.
 */
public interface Component {
}
