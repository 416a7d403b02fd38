/*
 * Stores macros in an embedded db4o file under the app's private "data" directory. All callers
 * share one static ObjectContainer that db() opens lazily. getInstance must run with a Context
 * before any other method, since every path is built from that static context. storeMacro and
 * delete(long) commit at once, and close() leaves the container open. Only forceClose and delete()
 * release it, and the next db() call reopens the file.
 */
package com.raldefen.apps.usbremote.macro;

import android.content.Context;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.config.AndroidSupport;
import com.db4o.config.EmbeddedConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class MacroDB {

	private static final String DB_FILE_NAME = "android.db4o";
	
	/**
	 * Set only by the first getInstance call that passes a non-null ctx; later contexts are
	 * ignored.
	 */
	private static Context context;
	
	private static MacroDB instance = new MacroDB();
	/**
	 * Static, so forceClose and every holder of the instance see the same container.
	 */
	private static ObjectContainer oc = null; 
	
	public static MacroDB getInstance(Context ctx){
		if (instance == null){
			instance = new MacroDB();
		}
		if (context == null){
			context = ctx;			
		}
		return instance;
	}
	
	private MacroDB(){}
		
	/**
	 * Returns null if opening fails, after printing the stack trace.
	 */
	private ObjectContainer db() {
		try {
			// Reopens lazily after forceClose or any other close.
			if ((oc == null) || oc.ext().isClosed()) {
				String filePath = context.getDir("data", Context.MODE_PRIVATE) + "/" + DB_FILE_NAME;
				oc = Db4oEmbedded.openFile(config(), filePath);
			}			
			return oc;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void close() {
		//do not call oc.close(), ObjectContainer is kept open
	}
	
	/**
	 * Nulling oc after closing makes db() reopen the file on its next use.
	 */
	public static void forceClose(){
		 if (oc != null){
			 oc.close();
			 oc = null;
		 }
	}
	
	public void delete(){
		// The container is closed first so the file is not held open while it is removed.
		forceClose();
		new File(db4oDBFullPath(context)).delete();
	}

	private EmbeddedConfiguration config() {
		EmbeddedConfiguration configuration = Db4oEmbedded.newConfiguration();
		configuration.common().add(new AndroidSupport());
	    // Indexing id speeds up the query-by-example lookups in fetchMacrosById.
	    configuration.common().objectClass(Macro.class).objectField("id").indexed(true);
		return configuration;
	}

	public String db4oDBFullPath(Context ctx) {
		return ctx.getDir("data", Context.MODE_PRIVATE) + "/" + DB_FILE_NAME;
	}

	public void backup(String path){
		// Copies the open database file to path through db4o's own backup.
		db().ext().backup(path);
	}
	
	public void restore(String path){
		// The backup is first copied next to the current file, as a rename fails across
		// filesystems (a backup on external storage); the current file is deleted only once the
		// copy is whole, and a failed copy leaves both files as they were.
		File copy = new File(db4oDBFullPath(context) + ".restore");
		try {
			InputStream in = new FileInputStream(path);
			OutputStream out = new FileOutputStream(copy);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			// The partial copy is removed, so the current database stays in use.
			copy.delete();
			return;
		}
		delete();
		// The rename stays inside one directory, and the next db() call opens the restored file.
		copy.renameTo(new File(db4oDBFullPath(context)));
		// The source backup file is removed once it has been restored.
		new File(path).delete();
	}
	
	
	public void commit() {
		db().commit();
	}
	
	public void rollback() {
		db().rollback();
	}

	private ObjectSet<Macro> fetchMacrosById(long id) {
		Macro m = new Macro();
		m.id = id;
		return db().queryByExample(m);
	}
	
	public int getCount(){
		List<Macro> macros = fetchAllMacros();
		if (macros == null){
			return 0;
		} else {
			return macros.size();
		}
	}
	
	public String getNextAvailableName(String base){
		List<Macro> list = fetchAllMacros();
		String name;
		// Tries "base - 0" up to "base - 9999"; with "Macro - 0" taken, base "Macro" gives "Macro
		// - 1". If all are taken, base comes back unchanged.
		for (int i = 0; i < 10000; i++){
			name = base + " - " + String.valueOf(i);
			if (isNameAvailable(list, name)){
				return name;
			}
		}
		return base;
	}
	
	public boolean isNameAvailable(List<Macro> list, String name){
		for (Macro m : list){
			// The match is exact and case-sensitive.
			if (m.getName().equals(name)){
				return false;
			}
		}
		return true;
	}

	public List<Macro> fetchAllMacros() {
		return db().query(Macro.class);
	}
	
	public Macro fetchMacroById(long id){
		ObjectSet<Macro> result = fetchMacrosById(id);
		if (result.hasNext()) {
			return result.next();
		} 
		return null;
	}

	/**
	 * A copy of the macro to run, with its %params substituted (see getLog); the stored macro
	 * keeps them. Null if there is none.
	 */
	public Macro fetchMacroToRun(long id) {
		Macro m = fetchMacroById(id);
		if (m == null) {
			return null;
		}
		Macro copy = new Macro();
		copy.id = m.id;
		copy.setName(m.getName());
		copy.setActions(m.getCopyOfActions());
		// Params are loaded before substitution runs on the copy.
		ParamsManager.load(context);
		copy.substituteParams();
		return copy;
	}
	
	/**
	 * One more than the highest stored id, and at least 1: ids {1, 4} give 5, and an empty
	 * database gives 1. Once the highest macro is deleted, its id can be given out again.
	 */
	private long getNextId(){
		long result = 1L;
		List<Macro> list = fetchAllMacros();
		for (Macro m : list){
			if (m.id >= result){
				result = m.id + 1L;
			}
		}
		return result;
	}

	public long storeMacro(Macro toStore) {
		// An id of 0 marks a macro that has not been stored yet.
		if (toStore.id == 0L){
			toStore.id = getNextId();
		}
		db().store(toStore);
		db().commit();
		return toStore.id;
	}

	public void delete(long id){
		ObjectSet<Macro> result = fetchMacrosById(id);
		Macro toDelete;
		while (result.hasNext()) {
			toDelete = result.next();
			db().delete(toDelete);
		}
		// A single commit covers all the matches deleted above.
		db().commit();
	}

}
