// Stand-in for com.zebra.sdk.printer.discovery.DiscoveredPrinter of the Zebra Link-OS printer SDK
// (a vendor SDK for a device, not served): a printer found by discovery, its address and the
// settings it reported (e.g. "FRIENDLY_NAME").
package com.zebra.sdk.printer.discovery;

import java.util.Map;

public class DiscoveredPrinter {

	public final String address;
	private final Map<String, String> discoveryDataMap;

	public DiscoveredPrinter(String address, Map<String, String> discoveryDataMap) {
		this.address = address;
		this.discoveryDataMap = discoveryDataMap;
	}

	public Map<String, String> getDiscoveryDataMap() {
		return discoveryDataMap;
	}
}
