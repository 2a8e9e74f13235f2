// Stand-in for org.xmlrpc.android.Base64 of the android-xmlrpc client library (not served):
// standard Base64 (RFC 4648) through java.util.Base64, without line breaks.
package org.xmlrpc.android;

public class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
