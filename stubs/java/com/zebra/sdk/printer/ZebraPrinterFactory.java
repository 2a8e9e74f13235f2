// Stand-in for com.zebra.sdk.printer.ZebraPrinterFactory of the Zebra Link-OS printer SDK (a
// vendor SDK for a device, not served): gives a ZPL printer over an open connection.
package com.zebra.sdk.printer;

import android.graphics.Bitmap;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZebraPrinterFactory {

	private ZebraPrinterFactory() {
	}

	public static ZebraPrinter getInstance(Connection connection) throws ConnectionException {
		// This stub always gives a ZPL printer and sends nothing over the connection, unlike the
		// Link-OS SDK, whose getInstance queries the printer over the open connection to find its
		// control language (ZPL or CPCL) before choosing an implementation.
		return new ZplPrinter(connection);
	}

	private static final class ZplPrinter implements ZebraPrinter {

		private static final Pattern FIELD = Pattern.compile("\\^FN(\\d+)(?:\"([^\"]*)\")?");

		private final Connection connection;

		ZplPrinter(Connection connection) {
			this.connection = connection;
		}

		private void send(String zpl) throws ConnectionException {
			connection.write(zpl.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public byte[] retrieveFormatFromPrinter(String formatPathOnPrinter) throws ConnectionException {
			send("^XA^HF" + formatPathOnPrinter + "^XZ");
			byte[] format = connection.read();
			return format.length == 0 ? null : format;
		}

		@Override
		public FieldDescriptionData[] getVariableFields(String formatText) {
			List<FieldDescriptionData> fields = new ArrayList<>();
			Matcher m = FIELD.matcher(formatText);
			while (m.find()) {
				fields.add(new FieldDescriptionData(Integer.parseInt(m.group(1)), m.group(2)));
			}
			return fields.toArray(new FieldDescriptionData[0]);
		}

		/** ~DG download graphic: one bit per pixel, dark pixels set, rows padded to whole bytes. */
		@Override
		public void storeImage(String deviceDriveAndFileName, ZebraImageAndroid image, int width, int height)
				throws ConnectionException {
			Bitmap bitmap = Bitmap.createScaledBitmap(image.getBitmap(), width, height, false);
			int bytesPerRow = (width + 7) / 8;
			StringBuilder zpl = new StringBuilder("~DG").append(deviceDriveAndFileName).append(',')
					.append(bytesPerRow * height).append(',').append(bytesPerRow).append(',');
			int[] row = new int[width];
			for (int y = 0; y < height; y++) {
				bitmap.getPixels(row, 0, width, 0, y, width, 1);
				for (int b = 0; b < bytesPerRow; b++) {
					int bits = 0;
					for (int i = 0; i < 8; i++) {
						int x = b * 8 + i;
						if (x < width && isDark(row[x])) {
							bits |= 0x80 >> i;
						}
					}
					zpl.append(String.format(Locale.US, "%02X", bits));
				}
			}
			send(zpl.toString());
		}

		private static boolean isDark(int argb) {
			int alpha = argb >>> 24;
			int luminance = (299 * ((argb >> 16) & 0xFF) + 587 * ((argb >> 8) & 0xFF) + 114 * (argb & 0xFF)) / 1000;
			return alpha >= 128 && luminance < 128;
		}

		@Override
		public void printStoredFormat(String formatPathOnPrinter, Map<Integer, String> vars) throws ConnectionException {
			StringBuilder zpl = new StringBuilder("^XA^XF").append(formatPathOnPrinter).append("^FS");
			for (Map.Entry<Integer, String> field : new TreeMap<>(vars).entrySet()) {
				zpl.append("^FN").append(field.getKey()).append("^FD").append(field.getValue()).append("^FS");
			}
			send(zpl.append("^XZ").toString());
		}
	}
}
