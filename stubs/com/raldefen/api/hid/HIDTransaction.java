// Replacement for com.raldefen.api.hid.HIDTransaction, written from the app's calls.
package com.raldefen.api.hid;

import java.util.ArrayList;
import java.util.List;

/** A batch of keyboard reports, sent in order by RaldeFenHID.addKeyboardTransaction. */
public class HIDTransaction {
	/** The reports' bytes; read by RaldeFenHID. */
	public final List<byte[]> reports = new ArrayList<byte[]>();

	public void addReport(KeyboardReport report) {
		reports.add(report.bytes);
	}
}
