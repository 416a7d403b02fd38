// Replacement for db4o, written from the app's calls.
package com.db4o;

import com.db4o.ext.ExtObjectContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Keeps the stored objects in one file, each serialized on its own, in storage order. While the
 * container is open an object stays the same instance; store takes a snapshot of it, commit writes
 * all snapshots to the file and rollback reads them back.
 */
class FileContainer implements ExtObjectContainer {

	private final File file;
	private List<Object> objects;
	private List<byte[]> states;
	private boolean closed;

	FileContainer(String path) {
		file = new File(path);
		if (!file.exists()) {
			save(file, new ArrayList<byte[]>());
		}
		rollback();
	}

	public synchronized boolean close() {
		if (closed) {
			return false;
		}
		commit();
		closed = true;
		return true;
	}

	public synchronized void commit() {
		save(file, states);
	}

	public synchronized void rollback() {
		// Unlike db4o, whose rollback leaves objects in memory as they are, this builds new
		// instances from the file, so references held from before are no longer known and storing
		// one adds a new entry.
		states = load(file);
		objects = new ArrayList<Object>();
		for (byte[] state : states) {
			objects.add(read(state));
		}
	}

	public synchronized void store(Object obj) {
		int i = indexOf(obj);
		if (i < 0) {
			objects.add(obj);
			// Unlike db4o, this serializes the object with its whole graph, so it must implement
			// java.io.Serializable, and objects it references are not stored on their own, so a
			// query by class finds only objects passed to store.
			states.add(write(obj));
		} else {
			states.set(i, write(obj));
		}
	}

	public synchronized void delete(Object obj) {
		int i = indexOf(obj);
		if (i >= 0) {
			objects.remove(i);
			states.remove(i);
		}
	}

	public <T> ObjectSet<T> query(Class<T> clazz) {
		return select(clazz, null);
	}

	public <T> ObjectSet<T> queryByExample(Object template) {
		return select(template.getClass(), template);
	}

	public ExtObjectContainer ext() {
		return this;
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	public synchronized void backup(String path) {
		save(new File(path), load(file));
	}

	private int indexOf(Object obj) {
		for (int i = 0; i < objects.size(); i++) {
			if (objects.get(i) == obj) {
				return i;
			}
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	private synchronized <T> ObjectSet<T> select(Class<?> clazz, Object template) {
		Result<T> result = new Result<T>();
		for (Object obj : objects) {
			if (clazz.isInstance(obj) && ((template == null) || matches(template, obj))) {
				result.add((T) obj);
			}
		}
		return result;
	}

	/**
	 * Template fields at their default value are no constraint; a collection matches one that holds
	 * all of its elements.
	 */
	private static boolean matches(Object template, Object obj) {
		try {
			for (Class<?> c = template.getClass(); c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) {
						continue;
					}
					f.setAccessible(true);
					Object value = f.get(template);
					Object other = f.get(obj);
					if ((value == null) || value.equals(false) || value.equals('\0')
							|| ((value instanceof Number) && (((Number) value).doubleValue() == 0))) {
						continue;
					}
					if (value instanceof Collection) {
						if (!(other instanceof Collection) || !((Collection<?>) other).containsAll((Collection<?>) value)) {
							return false;
						}
					} else if (!Objects.deepEquals(value, other)) {
						return false;
					}
				}
			}
			return true;
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] write(Object obj) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(obj);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static Object read(byte[] state) {
		try {
			return new ObjectInputStream(new ByteArrayInputStream(state)).readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes to a temporary file first, so a failed write leaves the last committed file in place.
	 */
	private static void save(File f, List<byte[]> list) {
		File tmp = new File(f.getPath() + ".tmp");
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
			out.writeObject(new ArrayList<byte[]>(list));
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (!tmp.renameTo(f)) {
			throw new RuntimeException("cannot write " + f);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<byte[]> load(File f) {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
			try {
				return (List<byte[]>) in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static class Result<T> extends ArrayList<T> implements ObjectSet<T> {

		private static final long serialVersionUID = 1L;
		private int next;

		public boolean hasNext() {
			return next < size();
		}

		public T next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			return get(next++);
		}
	}
}
