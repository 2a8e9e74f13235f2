// Stand-in for org.xmlrpc.android.XMLRPCClient of the android-xmlrpc client library (not served).
// Hands on to the Apache XML-RPC client (org.apache.xmlrpc:xmlrpc-client) for the encoding and
// the HTTP(S) POST. Replies come back as the Apache client gives them: struct -> HashMap,
// array -> Object[], i4/int -> Integer, boolean, string, double, dateTime.iso8601 -> Date,
// base64 -> byte[]. Plain XML-RPC only (no extensions): a null or Long parameter fails the call.
package org.xmlrpc.android;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class XMLRPCClient {

	private final String url;
	private final XmlRpcClient client = new XmlRpcClient();
	private boolean validUrl;

	/**
	 * An unusable URL (such as "") only fails once a call is made.
	 */
	public XMLRPCClient(String url) {
		this.url = url;
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setServerURL(new URL(url));
			validUrl = true;
		} catch (MalformedURLException e) {
			validUrl = false;
		}
		client.setConfig(config);
	}

	/**
	 * Calls the remote method with the given parameters in order. A fault reply throws
	 * XMLRPCFault; a transport or encoding failure throws XMLRPCException.
	 */
	public Object call(String method, Object... params) {
		if (!validUrl) {
			throw new XMLRPCException("Invalid XML-RPC URL: " + url);
		}
		try {
			return client.execute(method, params);
		} catch (XmlRpcException e) {
			// The Apache client throws a plain XmlRpcException without a cause for a <fault>
			// reply; transport and parse errors carry their cause or are subclasses.
			if (e.getClass() == XmlRpcException.class && e.getCause() == null) {
				throw new XMLRPCFault(e.getMessage(), e.code);
			}
			throw new XMLRPCException(e.getMessage(), e);
		}
	}
}
