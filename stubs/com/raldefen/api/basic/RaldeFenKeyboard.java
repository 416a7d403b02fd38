// Replacement for com.raldefen.api.basic.RaldeFenKeyboard, written from the app's calls.
package com.raldefen.api.basic;

import com.raldefen.api.RaldeFenKeyboardListener;

import java.util.concurrent.CopyOnWriteArrayList;

public class RaldeFenKeyboard {
	private static final CopyOnWriteArrayList<RaldeFenKeyboardListener> listeners = new CopyOnWriteArrayList<RaldeFenKeyboardListener>();
	private static volatile boolean capsLock = false;	//the host's Caps Lock
	private static boolean capsKeyDown = false;	//Caps Lock held in the last sent report

	public static void pressAndRelease(byte modifiers, byte key) {
		pressAndRelease(modifiers, key, 1);
	}

	/** Press then release; typingSpeed multiplies the pause after each report (0 = no pause). */
	public static void pressAndRelease(byte modifiers, byte key, int typingSpeed) {
		long pause = RaldeFenHID.PERIOD * Math.max(0, typingSpeed);
		synchronized (RaldeFenHID.class) {
			queue(new byte[] {modifiers, 0, key, 0, 0, 0, 0, 0}, pause);
			queue(new byte[8], pause);
		}
	}

	public static void customReport(byte modifiers, byte key0, byte key1, byte key2, byte key3, byte key4, byte key5) {
		queue(new byte[] {modifiers, 0, key0, key1, key2, key3, key4, key5}, RaldeFenHID.PERIOD);
	}

	/** Queues a boot keyboard report (modifiers, reserved byte, six keys). */
	static void queue(byte[] r, long pause) {
		RaldeFenHID.send(RaldeFenHID.KEYBOARD, String.format("HID keyboard mod=%02x keys=%02x %02x %02x %02x %02x %02x",
				r[0], r[2], r[3], r[4], r[5], r[6], r[7]), r, pause);
	}

	/** Called by the sending thread for each keyboard report: a Caps Lock press toggles the host's Caps Lock. */
	static void sent(byte[] r) {
		boolean down = false;
		for (int i = 2; i < 8; i++) {
			down |= r[i] == 0x39;
		}
		if (down && !capsKeyDown) {
			capsLock = !capsLock;
			final boolean caps = capsLock;
			RaldeFenHID.post(new Runnable() {
				@Override
				public void run() {
					for (RaldeFenKeyboardListener l : listeners) {
						l.onLEDsChanged(false, caps, false);
					}
				}
			}, 0);
		}
		capsKeyDown = down;
	}

	public static boolean isCapsLock() {
		return capsLock;
	}

	public static void addKeyboardListener(RaldeFenKeyboardListener l) {
		listeners.addIfAbsent(l);
	}

	public static void removeKeyboardListener(RaldeFenKeyboardListener l) {
		listeners.remove(l);
	}
}
