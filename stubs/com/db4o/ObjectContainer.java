// Replacement for db4o, written from the app's calls.
package com.db4o;

import com.db4o.ext.ExtObjectContainer;

public interface ObjectContainer {

	boolean close();

	void commit();

	void rollback();

	void store(Object obj);

	void delete(Object obj);

	<T> ObjectSet<T> query(Class<T> clazz);

	<T> ObjectSet<T> queryByExample(Object template);

	ExtObjectContainer ext();
}
