package de.solrivo.coronascanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;

import java.util.ArrayList;

/**
 * Shows each found printer with its name and MAC address.
 */
public class BluetoothScanAdapter extends ArrayAdapter<DiscoveredPrinterBluetooth> {

    public BluetoothScanAdapter(Context context, ArrayList<DiscoveredPrinterBluetooth> devices) {
        super(context, R.layout.bluetooth_result_textview, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.bluetooth_result_textview, parent, false);
        }

        DiscoveredPrinterBluetooth printer = getItem(position);
        TextView nameView = convertView.findViewById(R.id.device_name);
        TextView macView = convertView.findViewById(R.id.device_mac);
        nameView.setText(printer.name);
        macView.setText(printer.address);

        return convertView;
    }
}
