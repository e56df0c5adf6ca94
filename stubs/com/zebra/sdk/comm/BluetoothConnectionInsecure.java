/*
 * Stand-in for the Zebra Link-OS SDK, which no registry here serves: only what the app calls.
 * A printer is a device, so nothing is sent over the air: open() refuses a MAC that is not paired
 * with the default Bluetooth adapter or one that another connection holds open (a printer takes one
 * at a time), and write() appends what it is sent to the printer's file,
 * <java.io.tmpdir>/zebra-printer-<MAC without colons>.txt, so that a run can read the labels.
 */
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BluetoothConnectionInsecure implements Connection {

    private static final Set<String> OPEN_PRINTERS = Collections.synchronizedSet(new HashSet<>());

    private final String macAddress;
    private OutputStream printer;

    /**
     * Both timeouts are ignored here; the SDK connection uses them when reading.
     */
    public BluetoothConnectionInsecure(String macAddress, int maxTimeoutForRead, int timeToWaitForMoreData) {
        this.macAddress = macAddress;
    }

    public static File printerFile(String macAddress) {
        return new File(System.getProperty("java.io.tmpdir"), "zebra-printer-" + macAddress.replace(":", "") + ".txt");
    }

    @Override
    public void open() throws ConnectionException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
        boolean paired = false;
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                paired |= device.getAddress().equalsIgnoreCase(macAddress);
            }
        }
        if (!paired) {
            throw new ConnectionException("Drucker " + macAddress + " ist nicht gekoppelt");
        }
        if (!OPEN_PRINTERS.add(macAddress.toUpperCase())) {
            throw new ConnectionException("Drucker " + macAddress + " ist belegt");
        }
        try {
            printer = new FileOutputStream(printerFile(macAddress), true);
        } catch (IOException e) {
            OPEN_PRINTERS.remove(macAddress.toUpperCase());
            throw new ConnectionException(e.getMessage());
        }
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        if (printer == null) {
            throw new ConnectionException("Verbindung ist nicht offen");
        }
        try {
            printer.write(data);
            printer.flush();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        }
    }

    @Override
    public void close() throws ConnectionException {
        if (printer == null) {
            return;
        }
        try {
            printer.close();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } finally {
            OPEN_PRINTERS.remove(macAddress.toUpperCase());
            printer = null;
        }
    }
}
