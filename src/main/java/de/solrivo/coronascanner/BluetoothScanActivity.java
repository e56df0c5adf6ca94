/*
 * Lets the user choose a Bluetooth label printer and saves its MAC address in the settings
 * preferences. onCreate returns early if the device has no adapter, and asks to turn Bluetooth on
 * if it is off. With Bluetooth on, it requires GPS location to be enabled before calling
 * btDiscovery, which requests any missing permissions or calls startDiscovery. Discovery runs the
 * SDK's BluetoothDiscoverer on a background thread. Its callbacks fill the list and, when it
 * finishes, enable item clicks that open a confirm dialog. Confirming stores the address and
 * closes the activity.
 */
package de.solrivo.coronascanner;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

import de.solrivo.coronascanner.dialogs.LocationAccessDialog;
import de.solrivo.coronascanner.dialogs.PrinterConfirmDialog;

import java.util.ArrayList;

public class BluetoothScanActivity extends AppCompatActivity implements DiscoveryHandler, PrinterConfirmDialog.printerConfirmListener, LocationAccessDialog.locationAccessConfirmListener {

    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult to tell the
     * returning requests apart.
     */
    private static final int REQUEST_ENABLE_BT = 1337;
    private static final int REQUEST_ENABLE_LOCATION = 8008;
    private static final int PERMISSIONRESULT = 110;

    private static final String TAG = "BluetoothScanActivity";

    private BluetoothScanAdapter adapter;
    /**
     * Backing list handed to the adapter; found printers are added through the adapter.
     */
    private ArrayList<DiscoveredPrinterBluetooth> devices;
    private BluetoothAdapter btAdapter;
    private ListView deviceListView;
    private View loadingOverlay;
    private Button newSearchBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_scan);

        loadingOverlay = findViewById(R.id.progress_overlay);
        deviceListView = findViewById(R.id.device_list_lv);
        newSearchBtn = findViewById(R.id.btn_new_search);

        devices = new ArrayList<>();

        adapter = new BluetoothScanAdapter(this, devices);
        deviceListView.setAdapter(adapter);

        // A new search clears the old results first, so printers are not listed twice. Without all
        // three permissions the button does nothing.
        newSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBluetoothPermissionGranted() == true) {
                    adapter.clear();
                    startDiscovery();
                }
            }
        });

        btAdapter = BluetoothAdapter.getDefaultAdapter();

        // On a device without Bluetooth the activity stays open with an empty list and no search.
        if (btAdapter == null){
            Log.d(TAG, "No Bluetooth supported");
            return;
        }

        // Bluetooth aktivieren
        if (!btAdapter.isEnabled()){

            // The user's answer comes back in onActivityResult under REQUEST_ENABLE_BT.
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_ENABLE_BT);

        } else {

            // Discovery is gated on the GPS provider being on; otherwise a dialog explains why.
            if (isLocationAccessEnabled() == true) {
                btDiscovery();
            } else {
                hintToLocationAccess();
            }
        }
    }

    public void btDiscovery(){

        if (isBluetoothPermissionGranted()) {
            startDiscovery();
        } else {
            // The outcome arrives in onRequestPermissionsResult under PERMISSIONRESULT.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONRESULT);
        }
    }

    public void startDiscovery(){

        // The overlay is shown and item clicks are removed until discoveryFinished restores them,
        // so no printer can be chosen mid-search.
        loadingOverlay.setVisibility(View.VISIBLE);
        deviceListView.setOnItemClickListener(null);

        Thread discovery = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                try {
                    // The activity serves as both the context and the DiscoveryHandler, so results
                    // arrive in foundPrinter, discoveryFinished and discoveryError.
                    BluetoothDiscoverer.findPrinters(BluetoothScanActivity.this, BluetoothScanActivity.this);
                } catch (ConnectionException e){
                    Log.d(TAG, "Con-Exception");
                    Log.d(TAG, e.toString());
                    // On failure, discoveryFinished is run on the UI thread so the overlay hides
                    // and the list becomes clickable again.
                    runOnUiThread(BluetoothScanActivity.this::discoveryFinished);
                }catch (Exception e) {
                    Log.d(TAG, "Exception");
                    Log.d(TAG, e.toString());
                    runOnUiThread(BluetoothScanActivity.this::discoveryFinished);
                } finally {
                    Log.d(TAG, "Finally");
                    Looper.myLooper().quit();
                }
            }
        });

        discovery.start();
    }

    @Override
    public void foundPrinter(final DiscoveredPrinter discoveredPrinter) {

        // Add printer to device list
        Log.d(TAG, "Blah");

        // List changes are done on the UI thread. The cast assumes Bluetooth discovery reports
        // only DiscoveredPrinterBluetooth instances.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Printer found");
                final DiscoveredPrinterBluetooth printer = (DiscoveredPrinterBluetooth)discoveredPrinter;
                adapter.add(printer);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void discoveryFinished() {

        loadingOverlay.setVisibility(View.GONE);

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                DiscoveredPrinterBluetooth printer = adapter.getItem(position);
                // An empty result for the position is ignored, so no dialog is shown.
                if (printer != null){

                    PrinterConfirmDialog confirmDialog = new PrinterConfirmDialog(printer);
                    confirmDialog.show(getSupportFragmentManager(), TAG);
                }
            }
        });

        Log.d(TAG, "Bums");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.i(TAG, "Discovery finished");
            }
        });
    }

    @Override
    public void discoveryError(final String s) {

        Log.d(TAG, "Blub");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"Discovery-Error: " + s);
            }
        });
    }

    /**
     * True only when all three permissions are granted; any one missing gives false.
     */
    private boolean isBluetoothPermissionGranted(){

        int btPermission = ContextCompat.checkSelfPermission(BluetoothScanActivity.this, Manifest.permission.BLUETOOTH);
        int btAdmPermission = ContextCompat.checkSelfPermission(BluetoothScanActivity.this, Manifest.permission.BLUETOOTH_ADMIN);
        int fineLocationPermission = ContextCompat.checkSelfPermission(BluetoothScanActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (btPermission == PackageManager.PERMISSION_GRANTED && btAdmPermission == PackageManager.PERMISSION_GRANTED && fineLocationPermission == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            return false;
        }
    }

    private boolean isLocationAccessEnabled(){

        // Only the GPS provider counts; network-based location does not satisfy this check.
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void hintToLocationAccess() {

        LocationAccessDialog locationHintDialog = new LocationAccessDialog();
        locationHintDialog.show(getSupportFragmentManager(), TAG);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == PERMISSIONRESULT){

            // Checks the real permission state again instead of reading grantResults. If anything
            // is still missing, the activity closes with a toast.
            if (isBluetoothPermissionGranted() == true){
                startDiscovery();
            } else {

                Toast.makeText(this, "Permissions are required", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, DiscoveredPrinterBluetooth printer) {

        SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.shared_prefs_settings), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putString(getString(R.string.prefs_bt_mac_addr),printer.address);

        Log.d(TAG, printer.address);

        // commit writes synchronously, so the address is stored before finish returns control to
        // the calling screen.
        editor.commit();
        finish();
    }

    @Override
    public void onLocDialogPositiveClick(DialogFragment dialog) {

        btDiscovery();
    }

    @Override
    public void onLocDialogNegativeClick(DialogFragment dialog) {

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // If the user refuses to enable Bluetooth, nothing more happens and the list stays empty.
        if (requestCode == REQUEST_ENABLE_BT){

            if (resultCode == Activity.RESULT_OK){

                if (isLocationAccessEnabled() == true){
                    btDiscovery();
                } else {
                    hintToLocationAccess();
                }
            }
        } else if (requestCode == REQUEST_ENABLE_LOCATION){

            if (resultCode == Activity.RESULT_OK){
                btDiscovery();
            }
        }
    }
}
