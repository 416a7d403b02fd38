// Replacement for com.raldefen.api.basic.RaldeFenHID, written from the app's calls.
// The device link is a plain stand-in: no device is reached. connect() steps through states 2, 3 and 4
// on the main thread, and reports are sent by a daemon thread that prints each one as a line on
// System.out and adds the line to sentReports. After the system sleep report the PC sleeps: its USB
// host is suspended (HIDInfo state 3) and the device is connected but not ready (state 3) until
// wakeUpUSBHost(), or until disconnect.
package com.raldefen.api.basic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.raldefen.api.OnEmptyBufferListener;
import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.hid.HIDInfo;
import com.raldefen.api.hid.HIDTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RaldeFenHID {
	/** Every report line sent so far, in order; tests read and clear it. */
	public static final List<String> sentReports = Collections.synchronizedList(new ArrayList<String>());

	static final int KEYBOARD = 0, MOUSE = 1, CONSUMER = 2, TOUCH = 3;
	/** Milliseconds per report (per key report at typing speed 1). */
	static final long PERIOD = 10;
	private static final long STEP = 100;	//ms per connection step

	private static final CopyOnWriteArrayList<RaldeFenStateListener> stateListeners = new CopyOnWriteArrayList<RaldeFenStateListener>();
	private static final CopyOnWriteArrayList<OnEmptyBufferListener> bufferListeners = new CopyOnWriteArrayList<OnEmptyBufferListener>();
	private static final HIDInfo hidInfo = new HIDInfo();

	private static int state = 0;
	private static int generation = 0;	//changed by connect and disconnect, so older steps are dropped
	private static final LinkedList<Report> queue = new LinkedList<Report>();
	private static final int[] queued = new int[4];	//reports waiting, by interface
	private static int inFlight = -1;	//interface of the report being sent
	private static Thread sender;

	private static class Report {
		final int iface;
		final String line;	//null: only marks a point in the queue
		final byte[] keys;	//keyboard report bytes, else null
		final long pause;

		Report(int iface, String line, byte[] keys, long pause) {
			this.iface = iface;
			this.line = line;
			this.keys = keys;
			this.pause = pause;
		}
	}

	public static void connect(Application app) {
		int g;
		synchronized (RaldeFenHID.class) {
			if (state != 0 && state != 1) {
				return;
			}
			g = ++generation;
			state = 2;
		}
		step(2, g, 0);
		step(3, g, STEP);
		step(4, g, 2 * STEP);
	}

	public static void disconnect() {
		int g;
		boolean changed;
		synchronized (RaldeFenHID.class) {
			g = ++generation;
			changed = state != 0;
			state = 0;
			hidInfo.state = 0;
			queue.clear();
			Arrays.fill(queued, 0);
		}
		if (changed) {
			step(0, g, 0);
		}
	}

	/** Sets the state on the main thread, then tells the listeners, unless connect or disconnect came since. */
	private static void step(final int newState, final int g, long delay) {
		post(new Runnable() {
			@Override
			public void run() {
				synchronized (RaldeFenHID.class) {
					if (g != generation) {
						return;
					}
					state = newState;
				}
				for (RaldeFenStateListener l : stateListeners) {
					l.onStateChanged(newState);
				}
			}
		}, delay);
	}

	static void post(Runnable r, long delay) {
		new Handler(Looper.getMainLooper()).postDelayed(r, delay);
	}

	public static synchronized int getState() {
		return state;
	}

	public static synchronized boolean isReady() {
		return state == 4;
	}

	public static synchronized boolean isConnected() {
		return state >= 3;
	}

	/** Read in state 1, which the stand-in never enters. */
	public static int getErrorCode() {
		return 0;
	}

	public static HIDInfo getHIDInfo() {
		return hidInfo;
	}

	/** Wakes the sleeping PC: it prints "HID wake", and the device is ready again. */
	public static void wakeUpUSBHost() {
		synchronized (RaldeFenHID.class) {
			if (hidInfo.state != 3) {
				return;
			}
			hidInfo.state = 0;
			step(4, generation, 0);
		}
		System.out.println("HID wake");
		sentReports.add("HID wake");
	}

	/** The PC goes to sleep once the sleep report has reached it. */
	private static synchronized void hostSleeps() {
		if (state == 4) {
			hidInfo.state = 3;
			step(3, generation, 0);
		}
	}

	/** No companion app is needed, so there is nothing to download. */
	public static AlertDialog getDownloadDialog(Activity activity) {
		return null;
	}

	public static void addStateListener(RaldeFenStateListener l) {
		stateListeners.addIfAbsent(l);
	}

	public static void removeStateListener(RaldeFenStateListener l) {
		stateListeners.remove(l);
	}

	public static void addBufferEmptyListener(OnEmptyBufferListener l) {
		bufferListeners.addIfAbsent(l);
	}

	public static void removeBufferEmptyListener(OnEmptyBufferListener l) {
		bufferListeners.remove(l);
	}

	public static synchronized void clearKeyboardBuffer() {
		for (Iterator<Report> it = queue.iterator(); it.hasNext();) {
			if (it.next().iface == KEYBOARD) {
				it.remove();
			}
		}
		queued[KEYBOARD] = 0;
	}

	public static synchronized boolean isKeyboardLocalBufferEmpty() {
		return queued[KEYBOARD] == 0;
	}

	/** True only when no keyboard report is waiting or being sent. */
	public static synchronized boolean isKeyboardRemoteBufferEmpty() {
		return queued[KEYBOARD] == 0 && inFlight != KEYBOARD;
	}

	public static synchronized boolean isMouseRemoteBufferEmpty() {
		return queued[MOUSE] == 0 && inFlight != MOUSE;
	}

	public static synchronized boolean isConsumerRemoteBufferEmpty() {
		return queued[CONSUMER] == 0 && inFlight != CONSUMER;
	}

	public static synchronized void addKeyboardTransaction(HIDTransaction t) {
		for (byte[] r : t.reports) {
			RaldeFenKeyboard.queue(r, PERIOD);
		}
		// the mark makes an empty transaction end in the empty-buffer event too
		send(KEYBOARD, null, null, 0);
	}

	/** Queues one report; dropped unless ready. */
	static synchronized void send(int iface, String line, byte[] keys, long pause) {
		if (state != 4) {
			return;
		}
		queue.add(new Report(iface, line, keys, pause));
		queued[iface]++;
		if (sender == null) {
			sender = new Thread(new Runnable() {
				@Override
				public void run() {
					drain();
				}
			}, "RaldeFenHID stand-in");
			sender.setDaemon(true);
			sender.start();
		}
		RaldeFenHID.class.notifyAll();
	}

	private static void drain() {
		while (true) {
			Report r;
			synchronized (RaldeFenHID.class) {
				while (queue.isEmpty()) {
					try {
						RaldeFenHID.class.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				r = queue.removeFirst();
				queued[r.iface]--;
				inFlight = r.iface;
			}
			if (r.line != null) {
				System.out.println(r.line);
				sentReports.add(r.line);
				if (r.keys != null) {
					RaldeFenKeyboard.sent(r.keys);
				}
				if (r.line.equals("HID system sleep")) {
					hostSleeps();
				}
			}
			if (r.pause > 0) {
				try {
					Thread.sleep(r.pause);
				} catch (InterruptedException e) {
					return;
				}
			}
			synchronized (RaldeFenHID.class) {
				inFlight = -1;
				if (r.iface == KEYBOARD && queued[KEYBOARD] == 0) {
					post(new Runnable() {
						@Override
						public void run() {
							// stale if more keys were queued since
							if (!isKeyboardRemoteBufferEmpty()) {
								return;
							}
							for (OnEmptyBufferListener l : bufferListeners) {
								l.onLocalBufferEmpty(KEYBOARD);
								l.onRemoteBufferEmpty(KEYBOARD);
							}
						}
					}, 0);
				}
			}
		}
	}
}
