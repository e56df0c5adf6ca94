/*
 * Stand-in for the Zebra Link-OS SDK, which no registry here serves: only what the app calls.
 */
package com.zebra.sdk.printer.discovery;

public interface DiscoveryHandler {

    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String message);
}
