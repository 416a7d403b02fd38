// Replacement for db4o, written from the app's calls.
package com.db4o.config;

public class ObjectClass {

	public ObjectField objectField(String name) {
		return new ObjectField();
	}
}
