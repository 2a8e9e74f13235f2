/*
 * Static helpers shared by the transport code: null-tolerant string and logging helpers, a bounded
 * byte-range comparison, and the transport type codes with their display names.
 */
package uk.co.galnorio.thermalib;

import android.util.Log;

class TransportUtils {

	public static String toStringOrNull(Object object) {

		// Returns the text <null> rather than a null reference.
		return object == null ? "<null>" : object.toString();
	}
	static void logUnimplemented(Device device, String funcname) {

		Log.d("UNIMPLEMENTED", String.format("Call to method %s: unimplemented - %s", funcname, device == null ? "No associated device" : ("Device: " + device.getDeviceName())));
	}

	static void logTiming(Device device, String timingMessage) {

		// device must not be null, since its name is read directly.
		logMessage("TIMING", device.getDeviceName(), timingMessage);
	}

	private static void logMessage(String tag, String deviceName, String message) {

		Log.d(tag, deviceName + ":" + message);
	}

	// true only if all `length` bytes lie within both arrays and are equal
	static boolean regionMatches(byte[] src, int srcStart, byte[] dest, int destStart, int length) {

		int count = 0;

		// Example: src {1,2,3} from index 1 and dest {2,3} from index 0 match for length 2, but
		// length 3 stops when src runs out and returns false; length 0 returns true.
		while (count < length && srcStart < src.length && destStart < dest.length && src[srcStart] == dest[destStart]) {

			++count;
			++srcStart;
			++destStart;
		}

		return count == length;
	}

	static boolean isNonEmpty(String string) {

		return string != null && string.length() > 0;
	}

	static String transportName(int transportType) {

		String transportName = "Unknown Transport";

		// Any code other than the three constants gives Unknown Transport.
		switch (transportType) {
			case TRANSPORT_BLUETOOTH_LE:

				transportName = "Bluetooth LE";

				break;

			case TRANSPORT_CLOUD_SERVICE:

				transportName = "Cloud Service";

				break;

			case TRANSPORT_SIMULATED:

				transportName = "Simulated";

				break;
		}

		return transportName;

	}
	static final int TRANSPORT_BLUETOOTH_LE = 1;

	static final int TRANSPORT_CLOUD_SERVICE = 2;

	static final int TRANSPORT_SIMULATED = 128;
}
