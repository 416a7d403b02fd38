// Replacement for com.raldefen.api.basic.RaldeFenConsumer, written from the app's calls.
package com.raldefen.api.basic;

public class RaldeFenConsumer {

	/** Press and release of a HID Consumer page usage. */
	public static void consumerAction(int usage) {
		synchronized (RaldeFenHID.class) {
			report(usage);
			report(0);
		}
	}

	private static void report(int usage) {
		RaldeFenHID.send(RaldeFenHID.CONSUMER, String.format("HID consumer %04x", usage & 0xffff), null, RaldeFenHID.PERIOD);
	}

	public static String actionToString(int usage) {
		switch (usage) {
		case 0xB5: return "Next Track";
		case 0xB6: return "Previous Track";
		case 0xB7: return "Stop";
		case 0xCD: return "Play/Pause";
		case 0xE2: return "Mute";
		case 0xE9: return "Volume Up";
		case 0xEA: return "Volume Down";
		case 0x18A: return "E-mail";
		case 0x192: return "Calculator";
		case 0x196: return "Browser";
		case 0x221: return "Search";
		case 0x223: return "Home";
		case 0x224: return "Back";
		case 0x225: return "Forward";
		case 0x227: return "Refresh";
		default: return String.format("Usage 0x%04x", usage);
		}
	}

	/** Generic Desktop System Control: power down. */
	public static void systemPowerDown() {
		RaldeFenHID.send(RaldeFenHID.CONSUMER, "HID system power", null, RaldeFenHID.PERIOD);
	}

	/** Generic Desktop System Control: sleep. */
	public static void systemSleep() {
		RaldeFenHID.send(RaldeFenHID.CONSUMER, "HID system sleep", null, RaldeFenHID.PERIOD);
	}
}
