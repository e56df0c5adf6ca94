package de.solrivo.coronascanner

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BaseHttpStack
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HttpResponse
import com.android.volley.toolbox.NoCache
import com.zebra.sdk.comm.BluetoothConnectionInsecure
import de.solrivo.coronascanner.dialogs.NoValidBarcodeDialog
import de.solrivo.coronascanner.dialogs.OrderNotSuccessfullyCreatedDialog
import de.solrivo.coronascanner.dialogs.ReconditionDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Runs against stubs/lab_server.py, whose orders are in stubs/lab_data.json. */
@RunWith(RobolectricTestRunner::class)
class PatientDataActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(app.getString(R.string.shared_prefs_settings), Context.MODE_PRIVATE)
    private val printerMac = "00:22:58:0A:0B:0C"

    @Before
    fun setUp() {
        Settings.Secure.putString(app.contentResolver, "bluetooth_name", "Tablet 7")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        prefs.edit().putString(app.getString(R.string.prefs_api_secret), "stub-api-secret").commit()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(printerMac)))
        BluetoothConnectionInsecure.printerFile(printerMac).delete()
    }

    private fun open(labnr: String): PatientDataActivity {
        val intent = Intent(app, PatientDataActivity::class.java).putExtra(ChoserActivity.EXTRA_MESSAGE, labnr)
        return Robolectric.buildActivity(PatientDataActivity::class.java, intent).setup().get()
    }

    private fun openLoaded(labnr: String): PatientDataActivity {
        val activity = open(labnr)
        waitFor { activity.findViewById<Button>(R.id.orderBtn).isEnabled }
        return activity
    }

    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun printed() = BluetoothConnectionInsecure.printerFile(printerMac).readText()

    /** Runs the block while the app's requests get these answers, in turn, instead of the lab server's. */
    private fun withServerAnswers(vararg answers: String, block: () -> Unit) {
        val queueField = VolleySingleton::class.java.getDeclaredField("requestQueue").apply { isAccessible = true }
        val volley = VolleySingleton.getInstance(app)
        val labServer = queueField.get(volley)
        val left = ArrayDeque(answers.asList())
        val server = object : BaseHttpStack() {
            override fun executeRequest(request: Request<*>, additionalHeaders: Map<String, String>) =
                HttpResponse(200, emptyList(), left.removeFirst().toByteArray())
        }
        val queue = RequestQueue(NoCache(), BasicNetwork(server)).apply { start() }
        queueField.set(volley, queue)
        try {
            block()
        } finally {
            queueField.set(volley, labServer)
            queue.stop()
        }
    }

    private fun order(activity: PatientDataActivity, mac: String = printerMac): Intent {
        prefs.edit().putString(app.getString(R.string.prefs_bt_mac_addr), mac).commit()
        activity.findViewById<Button>(R.id.orderBtn).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun showsThePatientOfTheLabNumber() {
        Settings.Secure.putString(app.contentResolver, "bluetooth_name", null)
        val activity = openLoaded(" 4711002 ")
        assertEquals("Beispiel, Max", activity.text(R.id.name_field))
        assertEquals("03.11.1975", activity.text(R.id.bday_field))
        assertEquals("4711002", activity.text(R.id.barcode_field))
        assertEquals("E100", activity.text(R.id.customer_field))
    }

    @Test
    fun loadErrorsAreShown() {
        prefs.edit().putString(app.getString(R.string.prefs_api_secret), " ").commit()
        open("4711002")
        assertEquals("Bitte API-Secret in den Einstellungen eintragen.", ShadowToast.getTextOfLatestToast())

        prefs.edit().putString(app.getString(R.string.prefs_api_secret), "wrong-secret").commit()
        open("4711002")
        waitFor { ShadowToast.getTextOfLatestToast() == "Patientendaten konnten nicht geladen werden." }

        prefs.edit().putString(app.getString(R.string.prefs_api_secret), "stub-api-secret").commit()
        val unknown = open("999")
        waitFor { unknown.shownDialog<NoValidBarcodeDialog>() != null }
        assertEquals("Labornummer unbekannt", ShadowToast.getTextOfLatestToast())
        assertFalse(unknown.findViewById<Button>(R.id.orderBtn).isEnabled)
    }

    @Test
    fun tubePicturesFollowTheSettings() {
        prefs.edit().putBoolean(app.getString(R.string.prefs_show_tube_images), true)
            .putString(app.getString(R.string.prefs_tube_brand), "BD").commit()
        val shown = openLoaded("4711004")
        val tubes = shown.findViewById<LinearLayout>(R.id.tube_image_container)
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.tube_row).visibility)
        val pictures = (0 until tubes.childCount).map { shadowOf((tubes.getChildAt(it) as ImageView).drawable).createdFromResId }
        assertEquals(listOf(R.drawable.bd_be, R.drawable.bd_citrat), pictures)

        prefs.edit().putBoolean(app.getString(R.string.prefs_show_tube_images), false).commit()
        val hidden = openLoaded("4711004")
        assertEquals(View.GONE, hidden.findViewById<View>(R.id.tube_row).visibility)
        assertEquals(0, hidden.findViewById<LinearLayout>(R.id.tube_image_container).childCount)
    }

    @Test
    fun orderWithoutPrinterMenuAndCancelLeaveTheScreen() {
        val activity = openLoaded("4711002")
        activity.findViewById<Button>(R.id.orderBtn).performClick()
        assertEquals(BluetoothScanActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(menuScreens, activity.screensOfMenu())
        activity.findViewById<Button>(R.id.cancelBtn).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(ChoserActivity::class.java.name, chooser.component!!.className)
        assertTrue(chooser.getBooleanExtra(ChoserActivity.EXTRA_CLEAR_LAB_NUMBER, false))
    }

    @Test
    fun freshOrderPrintsItsLabelsAndSharesTheAccessData() {
        prefs.edit().putBoolean(app.getString(R.string.prefs_print_qr_code), true)
            .putBoolean(app.getString(R.string.prefs_enable_nfc_share), true).commit()
        val next = order(openLoaded("4711003"))

        assertEquals(NfcShareActivity::class.java.name, next.component!!.className)
        assertNull(next.getStringExtra(NfcShareActivity.EXTRA_PRINT_WARNING))
        val payload = next.getStringExtra(NfcShareActivity.EXTRA_PAYLOAD)!!
        assertTrue(payload.contains("Labornummer: 4711003") && payload.contains("Passwort: Tz7-mw2"))
        val labels = printed()
        val positions = listOf("^FDMM,04711003", "\"471100301\"", "Heparin", "\"471100302\"", "Serum", "PW: Tz7-mw2").map { labels.indexOf(it) }
        assertTrue(labels, positions.all { it >= 0 } && positions == positions.sorted())
    }

    @Test
    fun withNfcShareOffPrintingReturnsToTheChooser() {
        val next = order(openLoaded("4711004"))
        assertEquals(ChoserActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(ChoserActivity.EXTRA_CLEAR_LAB_NUMBER, false))
        val labels = printed()
        assertTrue(labels.contains("\"471100401\"") && labels.contains("EDTA"))
        assertTrue(labels.contains("\"471100403\"") && labels.contains("Citrat"))
        assertFalse(labels.contains("^XA") || labels.contains("PW:"))
    }

    @Test
    fun printerThatIsNotPairedBringsAWarning() {
        prefs.edit().putBoolean(app.getString(R.string.prefs_enable_nfc_share), true).commit()
        val next = order(openLoaded("4711001"), mac = "00:22:58:FF:FF:FF")
        assertEquals(NfcShareActivity::class.java.name, next.component!!.className)
        val warning = next.getStringExtra(NfcShareActivity.EXTRA_PRINT_WARNING)!!
        val shareScreen = Robolectric.buildActivity(NfcShareActivity::class.java, next).setup().get()
        assertEquals(app.getString(R.string.nfc_share_status_print_warning, warning), shareScreen.text(R.id.nfc_status))
    }

    @Test
    fun activeOrderIsReconditionedUnderANewLabNumber() {
        prefs.edit().putString(app.getString(R.string.prefs_bt_mac_addr), printerMac).commit()
        val declined = openLoaded("4711005")
        declined.findViewById<Button>(R.id.orderBtn).performClick()
        waitFor { declined.shownDialog<ReconditionDialog>() != null }
        declined.shownDialog<ReconditionDialog>()!!.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(ChoserActivity::class.java.name, shadowOf(declined).nextStartedActivity.component!!.className)
        assertTrue(declined.isFinishing)

        val accepted = openLoaded("4711005")
        accepted.findViewById<Button>(R.id.orderBtn).performClick()
        waitFor { accepted.shownDialog<ReconditionDialog>() != null }
        accepted.shownDialog<ReconditionDialog>()!!.press(DialogInterface.BUTTON_POSITIVE)
        waitFor { shadowOf(accepted).peekNextStartedActivity() != null }
        val labels = printed()
        val newLabnr = Regex("N,\"(\\d+)01\"").find(labels)!!.groupValues[1]
        assertNotEquals("4711005", newLabnr)
        assertTrue(labels.contains("5POOL") && labels.contains("Labornummer: $newLabnr"))
    }

    @Test
    fun answersWithoutAMessageBringTheErrorDialog() {
        prefs.edit().putString(app.getString(R.string.prefs_bt_mac_addr), printerMac).commit()
        val activation = openLoaded("4711002")
        withServerAnswers("0") {
            activation.findViewById<Button>(R.id.orderBtn).performClick()
            waitFor { activation.shownDialog<OrderNotSuccessfullyCreatedDialog>() != null }
        }
        val recondition = openLoaded("4711002")
        withServerAnswers("3;Auftrag ist bereits aktiviert", "0") {
            recondition.findViewById<Button>(R.id.orderBtn).performClick()
            waitFor { recondition.shownDialog<ReconditionDialog>() != null }
            recondition.shownDialog<ReconditionDialog>()!!.press(DialogInterface.BUTTON_POSITIVE)
            waitFor { recondition.shownDialog<OrderNotSuccessfullyCreatedDialog>() != null }
        }
    }

    @Test
    fun failedPrintIsReportedAndFreesThePrinter() {
        val results = mutableListOf<String?>()
        val listener = object : BarcodePrinter.BarcodePrintListener {
            override fun onPrintCompleted() { results.add(null) }
            override fun onPrintFailed(errorMessage: String) { results.add(errorMessage) }
        }
        val record = JSONObject("""{"labornr": "4711001", "name": "Muster", "vorname": "Erika", "einsender": "E100",
            "CORO19": 1, "COROPO": 0, "COROAK": 0, "mail_addresse": ""}""")
        BarcodePrinter(app, printerMac, listener).sendBarcode(record)
        waitFor { results.size == 1 }
        assertNotNull(results[0])

        BarcodePrinter(app, printerMac, listener).sendBarcode(record.put("gebdatum", "1980-04-12"))
        waitFor { results.size == 2 }
        assertNull(results[1])
        assertTrue(printed().contains("*1980-04-12"))
    }

    @Test
    fun unknownOrderIsNotCreated() {
        prefs.edit().putString(app.getString(R.string.prefs_bt_mac_addr), printerMac).commit()
        val activity = open("999")
        waitFor { activity.shownDialog<NoValidBarcodeDialog>() != null }
        activity.findViewById<Button>(R.id.orderBtn).performClick()
        waitFor { activity.shownDialog<OrderNotSuccessfullyCreatedDialog>() != null }
        val message = activity.shownDialog<OrderNotSuccessfullyCreatedDialog>()!!.findViewById<TextView>(android.R.id.message)!!
        assertTrue(message.text.contains("Labornummer unbekannt"))
    }
}
