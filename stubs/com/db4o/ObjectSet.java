// Replacement for db4o, written from the app's calls.
package com.db4o;

import java.util.Iterator;
import java.util.List;

/**
 * Query result: a list that can also be walked once with hasNext/next.
 */
public interface ObjectSet<T> extends List<T>, Iterator<T> {
}
