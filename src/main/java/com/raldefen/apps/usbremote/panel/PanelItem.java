/*
 * Base type for panel tree nodes that take tag-data lines and write themselves back out.
 */
package com.raldefen.apps.usbremote.panel;

import java.io.IOException;
import java.io.OutputStreamWriter;

public abstract class PanelItem {

	public abstract void parseLine(String tag, String data) throws Exception;
	public abstract void saveToFile(OutputStreamWriter osw) throws IOException;
}
