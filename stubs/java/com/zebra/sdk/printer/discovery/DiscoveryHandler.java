// Stand-in for com.zebra.sdk.printer.discovery.DiscoveryHandler of the Zebra Link-OS printer SDK
// (a vendor SDK for a device, not served): callbacks of a printer discovery.
package com.zebra.sdk.printer.discovery;

public interface DiscoveryHandler {

	void foundPrinter(DiscoveredPrinter printer);

	void discoveryFinished();

	void discoveryError(String message);
}
