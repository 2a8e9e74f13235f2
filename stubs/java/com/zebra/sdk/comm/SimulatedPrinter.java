// Part of the stand-in for the Zebra Link-OS printer SDK (a device, not served): the printer at
// the other end of a BluetoothConnectionInsecure, one per Bluetooth address. It records every byte
// sent to it (received() gives a print job's ZPL back), stores formats downloaded with
// ^DF<name>^FS...^XZ, and answers ^HF<name> (host format upload) with the stored format.
package com.zebra.sdk.comm;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SimulatedPrinter {

	private static final Map<String, SimulatedPrinter> PRINTERS = new HashMap<>();
	private static final Pattern DOWNLOAD_FORMAT = Pattern.compile("\\^XA\\s*\\^DF([^^]+)\\^FS.*?\\^XZ", Pattern.DOTALL);
	private static final Pattern UPLOAD_FORMAT = Pattern.compile("\\^HF([^^]+)");

	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final ByteArrayOutputStream reply = new ByteArrayOutputStream();
	private final Map<String, String> formats = new HashMap<>();

	private SimulatedPrinter() {
	}

	public static synchronized SimulatedPrinter at(String macAddress) {
		return PRINTERS.computeIfAbsent(macAddress.toUpperCase(Locale.US), a -> new SimulatedPrinter());
	}

	/** Everything sent to this printer so far, as text. */
	public synchronized String received() {
		return new String(received.toByteArray(), StandardCharsets.UTF_8);
	}

	synchronized void receive(byte[] data) {
		received.write(data, 0, data.length);
		String text = new String(data, StandardCharsets.UTF_8);
		Matcher download = DOWNLOAD_FORMAT.matcher(text);
		while (download.find()) {
			formats.put(download.group(1).trim().toUpperCase(Locale.US), download.group());
		}
		Matcher upload = UPLOAD_FORMAT.matcher(text);
		while (upload.find()) {
			String format = formats.get(upload.group(1).trim().toUpperCase(Locale.US));
			if (format != null) {
				byte[] bytes = format.getBytes(StandardCharsets.UTF_8);
				reply.write(bytes, 0, bytes.length);
			}
		}
	}

	synchronized byte[] takeReply() {
		byte[] bytes = reply.toByteArray();
		reply.reset();
		return bytes;
	}
}
