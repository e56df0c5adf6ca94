/*
 * Stand-in for the Zebra Link-OS SDK, which no registry here serves: only what the app calls.
 */
package com.zebra.sdk.printer.discovery;

public abstract class DiscoveredPrinter {

    public final String address;

    protected DiscoveredPrinter(String address) {
        this.address = address;
    }
}
