/*
 * Keeps one instance per Component class, built with its no-argument constructor and shared by all
 * callers.
 */
package com.draroza.base;

import com.draroza.base.logging.Logger;

import java.util.HashMap;

public abstract class ServiceLocator {
	private static final HashMap<Class<?>, Object> instances = new HashMap<>();

	public static <T extends Component> T getOrCreate(Class<T> componentClass) {
		T instance = (T) instances.get(componentClass);
		if (instance != null) {
			return instance;
		}

		return createInstance(componentClass);
	}

	/**
	 * Checks the map again under the lock so concurrent first calls create only one instance; on
	 * failure it logs, caches nothing and returns null, so the next call retries.
	 */
	private static synchronized <T extends Component> T createInstance(Class<T> componentClass) {
		T instance = (T) instances.get(componentClass);
		if (instance == null) {
			try {
				instance = componentClass.newInstance();

				instances.put(componentClass, instance);
			} catch (Exception e) {
				Logger.logThrowable(e);
			}
		}

		return instance;
	}
}
