/*
 * Shows one patient's record, fetched by the scanned barcode, and runs the order flow for it.
 * onCreate posts a signed request for the record. Its success listener stores the JSON in dataSet,
 * fills the text fields, draws tube images and only then enables the order button. Ordering sends
 * an activation request, and its reply code leads to printing, a recondition dialog or an error
 * dialog. Every print outcome ends in launchNfcShare. dataSet and mac are shared across these
 * callbacks, so the order button's click must run before any activation, recondition or print
 * step.
 */
package de.solrivo.coronascanner

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import de.solrivo.coronascanner.dialogs.NoValidBarcodeDialog
import de.solrivo.coronascanner.dialogs.OrderNotSuccessfullyCreatedDialog
import de.solrivo.coronascanner.dialogs.ReconditionDialog

import java.nio.charset.Charset
import java.time.LocalDate
import java.time.format.DateTimeFormatter

import org.json.JSONArray
import org.json.JSONObject

class PatientDataActivity : AppCompatActivity(), ReconditionDialog.ReconditionDialogListener {
    /**
     * Trimmed barcode extra from the starting intent; null when the extra is absent. It is passed
     * unchanged to both the data and the activation request.
     */
    private var barcode: String? = null
    private lateinit var btName: String
    private lateinit var androidId: String
    /**
     * Printer address, assigned only in the order button's click handler; an empty string means no
     * printer has been chosen.
     */
    private lateinit var mac: String
    /**
     * Patient JSON from the data request. Recondition, printing and the NFC payload read it later,
     * and a successful recondition overwrites its "labornr".
     */
    private lateinit var dataSet: JSONObject
    private lateinit var tubeRow: TableRow
    private lateinit var tubeImageContainer: LinearLayout
    private lateinit var orderBtn: Button
    private lateinit var cancelBtn: Button
    /**
     * Error text from the last failed print, forwarded to the NFC share screen. It is reset to
     * null before each print attempt, so a successful print sends null.
     */
    private var pendingPrintWarning: String? = null
    private lateinit var nameView: TextView
    private lateinit var bdayView: TextView
    private lateinit var barcodeView: TextView
    private lateinit var customerView: TextView


    companion object {
        private val TAG = "PatientDataActivity"
        /**
         * Key under which the starting intent carries the scanned barcode.
         */
        private val EXTRA_MESSAGE = "de.solrivo.coronascanner.MESSAGE"
        /**
         * Request code matched in onRequestPermissionsResult to resume printing.
         */
        private val REQUEST_BLUETOOTH_PERMISSION = 200
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patient_data)

        // Get the Intent that started this activity and extract the string
        val message = intent.getStringExtra(EXTRA_MESSAGE)
        barcode = message?.trim()
        orderBtn = findViewById(R.id.orderBtn);
        cancelBtn = findViewById(R.id.cancelBtn);
        tubeRow = findViewById(R.id.tube_row)
        tubeImageContainer = findViewById(R.id.tube_image_container)
        // Stays disabled until the patient data has loaded and parsed, so activation and printing
        // never run without dataSet.
        orderBtn.isEnabled = false
        // Settings.Secure lookups can return null; falling back to "" keeps the device parameters
        // non-null.
        btName = Settings.Secure.getString(contentResolver, "bluetooth_name") ?: ""
        androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        sendDataRequest(barcode)

        orderBtn.setOnClickListener {
            val sharedPrefs = getSharedPreferences(
                getString(R.string.shared_prefs_settings), Context.MODE_PRIVATE
            )
            // Reread on every click, so a printer picked on the scan screen in the meantime is
            // used without recreating this activity.
            mac = sharedPrefs.getString(getString(R.string.prefs_bt_mac_addr), "")!!
            Log.d(TAG, "MAC:" + mac)
            // With no printer stored, the user is sent to the scan screen and has to press order
            // again after coming back.
            if (mac.equals("")) {
                val intent = Intent(this, BluetoothScanActivity::class.java)
                startActivity(intent)
            } else {
                sendActivationRequest(barcode)
            }
        }
        cancelBtn.setOnClickListener {
            navigateToChooser()
        }
    }

    /**
     * Prints only when both Bluetooth permissions are held. Otherwise it asks for them, and
     * onRequestPermissionsResult calls this again with mac.
     */
    private fun printBarcode(mac: String) {
        if (isBluetoothPermissionGranted()) {
            val bcPrinter = BarcodePrinter(
                this,
                mac,
                object : BarcodePrinter.BarcodePrintListener {
                    override fun onPrintCompleted() {
                        launchNfcShare()
                    }

                    // A print failure does not stop the flow: the message is kept for the NFC
                    // screen and the flow continues exactly as on success.
                    override fun onPrintFailed(errorMessage: String) {
                        Log.e(TAG, "Barcode printing failed: $errorMessage")
                        pendingPrintWarning = errorMessage
                        launchNfcShare()
                    }
                }
            )
            bcPrinter.sendBarcode(dataSet)
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    android.Manifest.permission.BLUETOOTH,
                    android.Manifest.permission.BLUETOOTH_ADMIN
                ),
                REQUEST_BLUETOOTH_PERMISSION
            )
        }
    }

    /**
     * Loads the patient record for the barcode. A blank API secret aborts before any network call,
     * leaving the order button disabled.
     */
    private fun sendDataRequest(barcode: String?) {
        val sharedPrefs = getSharedPreferences(
            getString(R.string.shared_prefs_settings),
            Context.MODE_PRIVATE
        )
        val apiSecret = sharedPrefs.getString(
            getString(R.string.prefs_api_secret),
            ""
        )?.trim().orEmpty()

        // Whitespace-only secrets count as empty because of the trim above.
        if (apiSecret.isEmpty()) {
            showPatientDataLoadError("Bitte API-Secret in den Einstellungen eintragen.")
            return
        }

        val params = HashMap<String, String?>()
        params["barcode"] = barcode
        params["deviceName"] = btName
        params["deviceId"] = androidId
        params["versionCode"] = BuildConfig.VERSION_CODE.toString()
        params["versionName"] = BuildConfig.VERSION_NAME
        val url = "https://lab.example/corona_registration/api/get_patient_data_json.php"
        // The body is trimmed before parsing. A JSON object with an "error" key shows both a toast
        // and NoValidBarcodeDialog. Otherwise every shown field is read with getString, which
        // throws on a missing key. The catch then shows the generic toast and the button stays
        // disabled.
        val succesListener = Response.Listener<String> { response ->
            try {
                Log.d(TAG, "Patient data response received, length: " + response.trim().length)
                dataSet = JSONObject(response.trim())
                if (dataSet.has("error")) {
                    Log.w(TAG, "Backend returned error: " + dataSet.optString("error"))
                    showPatientDataLoadError(
                        dataSet.optString("error", "Keine Patientendaten gefunden.")
                    )
                    val errDialog = NoValidBarcodeDialog()
                    errDialog.show(supportFragmentManager, TAG)
                } else {
                    Log.v(TAG, "Patient data fields: " + dataSet.length())
                    nameView = findViewById(R.id.name_field)
                    nameView.text =
                        getString(R.string.name_val, dataSet.getString("name"), dataSet.getString("vorname"))
                    bdayView = findViewById(R.id.bday_field)
                    bdayView.text = formatBirthDate(dataSet.getString("gebdatum"))
                    barcodeView = findViewById(R.id.barcode_field)
                    barcodeView.text = dataSet.getString("labornr")
                    customerView = findViewById(R.id.customer_field)
                    customerView.text = dataSet.getString("einsender")
                    renderTubeImages(dataSet)
                    orderBtn.isEnabled = true
                }
            }
            catch (e: Exception){
                Log.e(TAG, "Error reading HTTPS-Response", e)
                showPatientDataLoadError("Antwort vom Server konnte nicht gelesen werden.")
            }
        }
        val errorListener = Response.ErrorListener { error ->
            Log.e(TAG, "Error loading patient data", error)

            // networkResponse is null when no HTTP reply arrived, such as on a DNS failure; status
            // and body are then both null.
            val statusCode = error.networkResponse?.statusCode
            val responseBody = error.networkResponse?.data?.let { data ->
                try {
                    String(data, Charset.forName("UTF-8"))
                } catch (e: Exception) {
                    "<response body unreadable>"
                }
            }

            if (statusCode != null) {
                Log.e(TAG, "HTTP status while loading patient data: $statusCode")
            }
            if (!responseBody.isNullOrBlank()) {
                Log.e(TAG, "HTTP error body: $responseBody")
            }

            // The cause's message is preferred. The DNS check comes first, so an unresolvable host
            // maps to the connection hint. A 500 gets the server text, and every other case, 404
            // included, gets the generic text.
            val cause = error.cause?.localizedMessage ?: error.localizedMessage
            val message = when {
                cause?.contains("Unable to resolve host") == true ->
                    "Keine Verbindung zum Server. Bitte WLAN/Internet am Tablet pruefen."
                statusCode == 500 ->
                    "Serverfehler beim Laden der Patientendaten."
                else ->
                    "Patientendaten konnten nicht geladen werden."
            }
            showPatientDataLoadError(message)
        }

        val sr: StringRequest = object : StringRequest(
            Method.POST, url, succesListener,
            errorListener
        ) {
            // Headers for the request
            override fun getHeaders(): MutableMap<String, String> {
                // Headers are built from the same map that getParams returns, so the signature
                // covers exactly the posted parameters.
                return RequestSigner.createHeaders(url, params, apiSecret).toMutableMap()
            }

            // Parameters for the request
            override fun getParams(): MutableMap<String, String?> {
                return params
            }
        }
        VolleySingleton.getInstance(this).addToRequestQueue(sr)
    }

    private fun showPatientDataLoadError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Clears old images first, so repeated calls never stack them. The row is hidden when the
     * preference is off (default false) or no material is found.
     */
    private fun renderTubeImages(dataSet: JSONObject) {
        tubeImageContainer.removeAllViews()
        val sharedPrefs = getSharedPreferences(
            getString(R.string.shared_prefs_settings),
            Context.MODE_PRIVATE
        )
        val showTubeImages = sharedPrefs.getBoolean(getString(R.string.prefs_show_tube_images), false)
        if (!showTubeImages) {
            tubeRow.visibility = View.GONE
            return
        }

        // Any brand other than "BD" falls through to the default image set in mapTubeImage.
        val tubeBrand = sharedPrefs.getString(
            getString(R.string.prefs_tube_brand),
            "SA"
        ) ?: "SA"

        val materials = determineTubeMaterials(dataSet)
        if (materials.isEmpty()) {
            tubeRow.visibility = View.GONE
            return
        }

        tubeRow.visibility = View.VISIBLE
        // Unmapped materials are skipped, so the row can be visible yet empty when none of them
        // map.
        for (material in materials) {
            val drawableRes = mapTubeImage(material, tubeBrand) ?: continue
            val image = ImageView(this)
            image.setImageResource(drawableRes)
            image.adjustViewBounds = true
            image.setBackgroundColor(Color.TRANSPARENT)
            // Each image gets a fixed 260 x 150 dp box with a 12 dp end gap; FIT_CENTER scales the
            // drawable inside it.
            val layoutParams = LinearLayout.LayoutParams(dpToPx(260), dpToPx(150))
            layoutParams.marginEnd = dpToPx(12)
            image.layoutParams = layoutParams
            image.contentDescription = material
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            tubeImageContainer.addView(image)
        }
    }

    /**
     * With an "etiketten" key, only its "Material" values count: trimmed, non-empty and
     * deduplicated in first-seen order. For example, [" Serum ", "serum"] keeps both, because the
     * set is case-sensitive. mapTubeImage later normalises case.
     */
    private fun determineTubeMaterials(dataSet: JSONObject): List<String> {
        val materials = linkedSetOf<String>()

        if (dataSet.has("etiketten")) {
            // A non-array "etiketten" becomes an empty array here, and the early return still
            // skips the CORO19/COROAK fallback.
            val labels = dataSet.optJSONArray("etiketten") ?: JSONArray()
            for (i in 0 until labels.length()) {
                val label = labels.optJSONObject(i)
                val material = label?.optString("Material")?.trim().orEmpty()
                if (material.isNotEmpty()) {
                    materials.add(material)
                }
            }
            return materials.toList()
        }

        // Missing keys default to 0, which adds nothing. CORO19 equal to 5 adds "Serum", and
        // COROAK equal to 1 or 2 adds "Blut".
        val coro19 = dataSet.optInt("CORO19", 0)
        val coroak = dataSet.optInt("COROAK", 0)

        if (coro19 == 5) {
            materials.add("Serum")
        }
        if (coroak == 1 || coroak == 2) {
            materials.add("Blut")
        }
        return materials.toList()
    }

    /**
     * Matching is case-insensitive after trimming; for example, "EDTA " with brand "BD" gives
     * bd_be. Only the BD set shares one image between blut and edta. Unknown materials return
     * null.
     */
    private fun mapTubeImage(material: String, tubeBrand: String): Int? {
        val normalized = material.trim().lowercase()
        if (tubeBrand == "BD") {
            return when (normalized) {
                "blut", "edta" -> R.drawable.bd_be
                "naf" -> R.drawable.bd_naf
                "citrat" -> R.drawable.bd_citrat
                "serum" -> R.drawable.bd_se
                else -> null
            }
        }

        return when (normalized) {
            "blut" -> R.drawable.sa_neutral
            "edta" -> R.drawable.sa_be
            "naf" -> R.drawable.sa_naf
            "citrat" -> R.drawable.sa_citrat
            "serum" -> R.drawable.sa_se
            else -> null
        }
    }

    /**
     * Converts dp to pixels with the screen density and truncates. For example, at density 1.5,
     * 260 dp becomes 390 px.
     */
    private fun dpToPx(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    /**
     * Expects a "code;message" reply. Code 1 clears the print warning and prints. Code 3 opens
     * ReconditionDialog, whose buttons return through onDialogPositiveClick or
     * onDialogNegativeClick. Any other code shows the message part; a reply without ";" shows an
     * empty message.
     */
    private fun sendActivationRequest(barcode: String?) {

        val url =
            "https://lab.example/corona_registration/activate_order_extern.php" +
                    "?external=1677&labnumber=" + Uri.encode(barcode)
        val succesListener = Response.Listener<String> { response ->
            val result = response.split(";")
            val resultCode = result[0]
            val resultMsg = result.getOrElse(1) { "" }
            if (resultCode.equals("1")) {
                pendingPrintWarning = null
                printBarcode(mac)
            } else if (resultCode.equals("3")) {
                val reconditionDialog = ReconditionDialog()
                reconditionDialog.show(supportFragmentManager, TAG)
            } else {
                val errorDialog = OrderNotSuccessfullyCreatedDialog(resultMsg)
                errorDialog.show(supportFragmentManager, TAG)
            }
            Log.v(TAG, response)
        }
        val errorListener = Response.ErrorListener { error ->
            Log.v(TAG, "Error: $error")
            OrderNotSuccessfullyCreatedDialog("Anfrage an den Server fehlgeschlagen.").show(supportFragmentManager, TAG)
        }
        val sr: StringRequest = object : StringRequest(
            Method.GET, url, succesListener,
            errorListener
        ) {
        }
        VolleySingleton.getInstance(this).addToRequestQueue(sr)
    }

    /**
     * Uses the lab number, id and sender from dataSet rather than the scanned barcode, each
     * URI-encoded.
     */
    private fun sendReconditionRequest() {
        val labnr = dataSet.getString("labornr")
        val id = dataSet.getString("id")
        val cust = dataSet.getString("einsender")
        var url = "https://lab.example/corona_registration/activate_order_extern.php"
        val external = "?external=1677"
        val barcode = "&labnumber=" + Uri.encode(labnr)
        val recondition = "&recondition=" + Uri.encode(id)
        val einsender = "&einsender=" + Uri.encode(cust)
        url = url + external + barcode + recondition + einsender
        Log.d(TAG, "URL: " + url)
        val succesListener = Response.Listener<String> { response ->
            val result = response.split(";")
            val resultCode = result[0]
            val resultMsg = result.getOrElse(1) { "" }
            if (resultCode.equals("1")) {
                // On success, the message part becomes the new lab number before printing, so the
                // label and the NFC payload carry the new number.
                dataSet.put("labornr", resultMsg)
                pendingPrintWarning = null
                printBarcode(mac)
            } else {
                val errorDialog = OrderNotSuccessfullyCreatedDialog(resultMsg)
                errorDialog.show(supportFragmentManager, TAG)
            }
            Log.v(TAG, response)
        }
        val errorListener = Response.ErrorListener { error ->
            Log.v(TAG, "Error: $error")
            OrderNotSuccessfullyCreatedDialog("Anfrage an den Server fehlgeschlagen.").show(supportFragmentManager, TAG)
        }
        val sr: StringRequest = object : StringRequest(
            Method.GET, url, succesListener,
            errorListener
        ) {
        }
        VolleySingleton.getInstance(this).addToRequestQueue(sr)
    }

    /**
     * Both BLUETOOTH and BLUETOOTH_ADMIN must be granted; either one alone counts as not granted.
     */
    private fun isBluetoothPermissionGranted(): Boolean {
        val btPermission = ContextCompat.checkSelfPermission(
            baseContext,
            android.Manifest.permission.BLUETOOTH
        )
        val btAdmPermission = ContextCompat.checkSelfPermission(
            baseContext,
            android.Manifest.permission.BLUETOOTH_ADMIN
        )
        return btPermission == PackageManager.PERMISSION_GRANTED && btAdmPermission == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_BLUETOOTH_PERMISSION -> {
                // The real permission state is checked again instead of reading grantResults. A
                // refusal shows a toast and closes the activity.
                if (isBluetoothPermissionGranted()) {
                    printBarcode(mac)
                } else {
                    Toast.makeText(this, "Bluetooth permission is required.", Toast.LENGTH_SHORT)
                        .show()
                    finish()
                }
            }
        }
    }

    /**
     * Confirming the recondition dialog sends the recondition request for the current dataSet.
     */
    override fun onDialogPositiveClick(dialog: DialogFragment) {
        Log.d(TAG, "Positive Click")
        sendReconditionRequest()
    }

    /**
     * Declining returns to the chooser and closes this screen.
     */
    override fun onDialogNegativeClick(dialog: DialogFragment) {
        Log.d(TAG, "Negative Click")
        navigateToChooser()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.patient_data_options_menu, menu)
        return true
    }

    /**
     * Menu ids not handled here go to the superclass, which returns its own result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.selectPrinterOption -> {
                selectPrinter()
                true
            }

            R.id.Einstellungen -> {
                showSettings()
                true
            }

            R.id.infoOption -> {
                showInfo()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun selectPrinter() {
        val intent = Intent(this, BluetoothScanActivity::class.java)
        startActivity(intent)
    }

    private fun showSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)

    }

    private fun showInfo() {
        val intent = Intent(this, InfoActivity::class.java)
        startActivity(intent)
    }

    /**
     * Runs after every print attempt. With NFC sharing off (default false), it goes back to the
     * chooser. Otherwise it opens the share screen with the access text and any print warning,
     * then finishes so Back does not return here.
     */
    private fun launchNfcShare() {
        val sharedPrefs = getSharedPreferences(
            getString(R.string.shared_prefs_settings),
            Context.MODE_PRIVATE
        )
        val nfcShareEnabled = sharedPrefs.getBoolean(getString(R.string.prefs_enable_nfc_share), false)

        if (!nfcShareEnabled) {
            navigateToChooser()
            return
        }

        val payload = buildLaborAccessPayload()
        val intent = Intent(this, NfcShareActivity::class.java)
        intent.putExtra(NfcShareActivity.EXTRA_PAYLOAD, payload)
        intent.putExtra(NfcShareActivity.EXTRA_PRINT_WARNING, pendingPrintWarning)
        startActivity(intent)
        finish()
    }

    private fun navigateToChooser() {
        val intent = Intent(this, ChoserActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses a running chooser and drops the activities above it;
        // the extra asks it to clear its lab number.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.putExtra(ChoserActivity.EXTRA_CLEAR_LAB_NUMBER, true)
        startActivity(intent)
        finish()
    }

    /**
     * Turns an ISO date into day.month.year, for example "1980-03-07" into "07.03.1980". Any
     * unparseable value is shown as received.
     */
    private fun formatBirthDate(rawValue: String): String {
        return try {
            LocalDate.parse(rawValue).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        } catch (e: Exception) {
            rawValue
        }
    }

    /**
     * optString yields "" for missing keys, so every line is still written, just with an empty
     * value.
     */
    private fun buildLaborAccessPayload(): String {
        val labNumber = dataSet.optString("labornr")
        val password = dataSet.optString("mail_passwd")
        val email = dataSet.optString("mail_addresse")
        return buildString {
            append("Meine Laborzugangsdaten\n\n")
            append("Labornummer: ").append(labNumber).append("\n")
            append("Passwort: ").append(password).append("\n\n")
            append("Email: ").append(email).append("\n")
            append("Beispiellabor Nord")
        }
    }
}
