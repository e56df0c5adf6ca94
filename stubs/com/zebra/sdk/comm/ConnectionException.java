/*
 * Stand-in for the Zebra Link-OS SDK, which no registry here serves: only what the app calls.
 */
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
