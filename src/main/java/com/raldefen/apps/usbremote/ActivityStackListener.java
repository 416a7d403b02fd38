/*
 * Callback that decides whether ActivityStack pops on a back press.
 */
package com.raldefen.apps.usbremote;

public interface ActivityStackListener {

	public boolean onActivityStackBackPressed();

}
