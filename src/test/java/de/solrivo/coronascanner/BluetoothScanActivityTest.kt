package de.solrivo.coronascanner

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.location.LocationManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import de.solrivo.coronascanner.dialogs.LocationAccessDialog
import de.solrivo.coronascanner.dialogs.PrinterConfirmDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothScanActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val printers = listOf("00:22:58:00:00:01" to "ZQ520 Labor", "00:22:58:00:00:02" to "ZQ520 Empfang").map { (mac, name) ->
            adapter.getRemoteDevice(mac).also { shadowOf(it).setName(name) }
        }
        shadowOf(adapter).setBondedDevices(printers.toSet())
    }

    @Test
    fun listsThePairedPrintersAndStoresTheChosenOne() {
        val activity = Robolectric.buildActivity(BluetoothScanActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.device_list_lv)
        waitFor { list.adapter.count == 2 && activity.findViewById<View>(R.id.progress_overlay).visibility == View.GONE }
        val row = list.adapter.getView(1, null, list)
        assertEquals("ZQ520 Empfang", row.findViewById<TextView>(R.id.device_name).text.toString())
        assertEquals("00:22:58:00:00:02", row.findViewById<TextView>(R.id.device_mac).text.toString())

        list.performItemClick(row, 1, 1)
        waitFor { activity.shownDialog<PrinterConfirmDialog>() != null }
        activity.shownDialog<PrinterConfirmDialog>()!!.press(DialogInterface.BUTTON_POSITIVE)
        val prefs = app.getSharedPreferences(app.getString(R.string.shared_prefs_settings), Context.MODE_PRIVATE)
        assertEquals("00:22:58:00:00:02", prefs.getString(app.getString(R.string.prefs_bt_mac_addr), null))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun locationOffAsksForLocationAccess() {
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val activity = Robolectric.buildActivity(BluetoothScanActivity::class.java).setup().get()
        waitFor { activity.shownDialog<LocationAccessDialog>() != null }
        activity.shownDialog<LocationAccessDialog>()!!.press(DialogInterface.BUTTON_POSITIVE)
        val list = activity.findViewById<ListView>(R.id.device_list_lv)
        waitFor { list.adapter.count == 2 }
        assertNotNull(list.adapter.getItem(0))
    }
}
