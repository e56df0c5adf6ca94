/*
 * Stand-in for the Zebra Link-OS SDK, which no registry here serves: only what the app calls.
 */
package com.zebra.sdk.comm;

public interface Connection {

    void open() throws ConnectionException;

    void write(byte[] data) throws ConnectionException;

    void close() throws ConnectionException;
}
