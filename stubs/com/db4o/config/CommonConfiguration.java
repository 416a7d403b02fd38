// Replacement for db4o, written from the app's calls.
package com.db4o.config;

/**
 * Settings are accepted and have no effect: the replacement keeps no indexes.
 */
public class CommonConfiguration {

	public void add(ConfigurationItem item) {
	}

	public ObjectClass objectClass(Object clazz) {
		return new ObjectClass();
	}
}
