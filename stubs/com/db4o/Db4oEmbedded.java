// Replacement for db4o, written from the app's calls.
package com.db4o;

import com.db4o.config.EmbeddedConfiguration;

public class Db4oEmbedded {

	public static EmbeddedConfiguration newConfiguration() {
		return new EmbeddedConfiguration();
	}

	public static ObjectContainer openFile(EmbeddedConfiguration config, String path) {
		// Configuration ignored, unlike db4o.
		return new FileContainer(path);
	}
}
