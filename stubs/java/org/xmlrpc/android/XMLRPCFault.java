// Stand-in for org.xmlrpc.android.XMLRPCFault of the android-xmlrpc client library (not served):
// a <fault> reply of the server, with its faultCode and faultString.
package org.xmlrpc.android;

public class XMLRPCFault extends XMLRPCException {

	private final int faultCode;
	private final String faultString;

	public XMLRPCFault(String faultString, int faultCode) {
		super("XMLRPC Fault: " + faultString + " [code " + faultCode + "]");
		this.faultString = faultString;
		this.faultCode = faultCode;
	}

	public int getFaultCode() {
		return faultCode;
	}

	public String getFaultString() {
		return faultString;
	}
}
