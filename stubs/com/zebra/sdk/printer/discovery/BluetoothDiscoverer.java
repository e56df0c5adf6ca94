/*
 * Stand-in for the Zebra Link-OS SDK, which no registry here serves: only what the app calls.
 * A printer is a device, so discovery reports the devices paired with the default Bluetooth
 * adapter, on the main thread, and then finishes.
 */
package com.zebra.sdk.printer.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zebra.sdk.comm.ConnectionException;

public class BluetoothDiscoverer {

    /**
     * The context is ignored here; the SDK uses it for discovery.
     */
    public static void findPrinters(Context context, final DiscoveryHandler handler) throws ConnectionException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new ConnectionException("Bluetooth ist nicht verfuegbar");
        }
        Handler mainThread = new Handler(Looper.getMainLooper());
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            final DiscoveredPrinterBluetooth printer = new DiscoveredPrinterBluetooth(device.getAddress(), device.getName());
            mainThread.post(() -> handler.foundPrinter(printer));
        }
        mainThread.post(handler::discoveryFinished);
    }
}
