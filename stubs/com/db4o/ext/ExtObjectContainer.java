// Replacement for db4o, written from the app's calls.
package com.db4o.ext;

import com.db4o.ObjectContainer;

public interface ExtObjectContainer extends ObjectContainer {

	boolean isClosed();

	/**
	 * Copies the last committed state to path.
	 */
	void backup(String path);
}
