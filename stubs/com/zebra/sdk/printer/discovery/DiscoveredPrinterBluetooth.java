/*
 * Stand-in for the Zebra Link-OS SDK, which no registry here serves: only what the app calls.
 */
package com.zebra.sdk.printer.discovery;

public class DiscoveredPrinterBluetooth extends DiscoveredPrinter {

    public final String name;

    public DiscoveredPrinterBluetooth(String address, String name) {
        super(address);
        this.name = name;
    }
}
