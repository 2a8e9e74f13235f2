// Stand-in for org.xmlrpc.android.XMLRPCException of the android-xmlrpc client library (not served).
// Unchecked: the app calls XMLRPCClient.call from methods that declare no throws and catches this
// exception around them.
package org.xmlrpc.android;

public class XMLRPCException extends RuntimeException {

	public XMLRPCException(String message) {
		super(message);
	}

	public XMLRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
