/*
 * Works as a start screen that sends the user on to other screens. The continue button hands the
 * typed lab number to PatientDataActivity, the scan and test buttons open ScannerActivity and
 * BluetoothScanActivity, and the options menu opens printer selection, settings and info. On
 * creation it posts the app version to an update server, unless the last check was under 12 hours
 * ago. If the server reports a newer build, it shows NewVersionDialog, and it keeps the time of
 * the last check in shared preferences. Any start or new intent that carries the
 * EXTRA_CLEAR_LAB_NUMBER flag empties the lab number field.
 */
package de.solrivo.coronascanner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import de.solrivo.coronascanner.dialogs.NewVersionDialog
import org.json.JSONObject

class ChoserActivity : AppCompatActivity() {

    private lateinit var labnrText : EditText
    private lateinit var contBtn : Button
    private lateinit var scanBtn : Button
    private lateinit var testBtn : Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choser)

        checkForUpdates()

        labnrText = findViewById(R.id.labnr_textField)
        contBtn = findViewById(R.id.contBtn)
        scanBtn = findViewById(R.id.scanBtn)
        testBtn = findViewById(R.id.testBtn)

        // Passes the field text unchanged, even when empty, under EXTRA_MESSAGE; nothing checks it
        // here.
        contBtn.setOnClickListener {
            val barcode: String = labnrText.text.toString()
            Intent(this, PatientDataActivity::class.java).apply {
                putExtra(EXTRA_MESSAGE, barcode)
                startActivity(this)
            }
        }

        scanBtn.setOnClickListener {
            Intent(this, ScannerActivity::class.java).apply {
                startActivity(this)
            }
        }

        testBtn.setOnClickListener {
            Intent(this, BluetoothScanActivity::class.java).apply {
                startActivity(this)
            }
        }

        // Must run after labnrText is assigned above, because reading the lateinit field earlier
        // would throw.
        clearLabNumberIfRequested(intent)

    }

    /**
     * Runs when an existing instance receives a new intent. setIntent makes later getIntent calls
     * return it, and the clear flag is checked again because onCreate does not run.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            setIntent(intent)
            clearLabNumberIfRequested(intent)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.patient_data_options_menu, menu)
        return true
    }

    /**
     * The three handled items consume the click by returning true; any other id goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.selectPrinterOption -> {
                selectPrinter()
            }
            R.id.Einstellungen -> {
                showSettings()
            }
            R.id.infoOption -> {
                showInfo()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun selectPrinter() {
        Intent(this, BluetoothScanActivity::class.java).apply {
            startActivity(this)
        }
    }

    private fun showSettings() {
        Intent(this, SettingsActivity::class.java).apply {
            startActivity(this)
        }
    }

    private fun showInfo(){
        Intent(this, InfoActivity::class.java).apply {
            startActivity(this)
        }

    }

    private fun checkForUpdates(){
        // Minimum gap between checks in milliseconds; 43,200,000 ms is 12 hours.
        val minTimeDiff = 43200000

        // Has to check for update?
        val date = System.currentTimeMillis()
        val sharedPrefs = getSharedPreferences(getString(R.string.shared_prefs_settings), Context.MODE_PRIVATE)
        val oldDate = sharedPrefs.getLong(getString(R.string.prefs_last_update_check), -1)
        // The -1 default means no check was ever stored, so the request is sent. If the last check
        // was 6 hours ago it returns, and after 13 hours it goes on. A clock set back makes the
        // difference negative, which also returns.
        if (oldDate >= 0 && date - oldDate < minTimeDiff){
            return
        }

        val stringRequest: StringRequest =
            object :
                StringRequest(Method.POST, "https://updates.example/corona_registration/update/check.php", Response.Listener { response ->
                    try {
                        // The reply is trimmed before parsing. Malformed JSON or a missing key
                        // throws into the catch below, so no dialog appears.
                        val dataSet = JSONObject(response.trim())
                        Log.d(TAG, dataSet.toString())

                        val statusCode = dataSet.getInt("status")

                        // Status 1 carries an error text that is only logged. Any other status
                        // must carry the boolean update, and only true opens the dialog with
                        // newVersionName.
                        if (statusCode == 1){
                            val error = dataSet.getString("error")
                            Log.d(TAG, "Error while checking for Update: $error")

                        }else{
                            val update = dataSet.getBoolean("update")
                            if (update){
                                val newVersionName = dataSet.getString("newVersionName")
                                val updateDialog = NewVersionDialog(newVersionName)
                                updateDialog.show(supportFragmentManager, TAG)

                            }
                        }


                    } catch (e: java.lang.Exception) {
                        Log.d(TAG, "Error reading HTTPS-Response")
                    }
                }, Response.ErrorListener { error -> Log.d(TAG, "Error: $error") }) {
                    // Volley sends these as form fields of the POST body, giving the server the
                    // installed versionCode and versionName.
                    override fun getParams(): Map<String, String> {
                        val params: MutableMap<String, String> = HashMap()
                        params["versionCode"] = BuildConfig.VERSION_CODE.toString()
                        params["versionName"] = BuildConfig.VERSION_NAME
                        return params
                    }
                }

        // The check time is written right after queuing, not in the listener, so the next 12-hour
        // window starts whatever the reply or network error.
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest)
        // Set new last update check date
        with(sharedPrefs.edit()) {
            putLong(getString(R.string.prefs_last_update_check), date)
            apply()
        }
    }

    /**
     * The flag defaults to false, so intents without it leave the typed number in place.
     */
    private fun clearLabNumberIfRequested(intent: Intent){
        if (intent.getBooleanExtra(EXTRA_CLEAR_LAB_NUMBER, false)) {
            labnrText.text.clear()
        }
    }

    companion object{
        /**
         * Key under which the continue button passes the lab number to PatientDataActivity.
         */
        const val EXTRA_MESSAGE = "de.solrivo.coronascanner.MESSAGE"
        const val EXTRA_CLEAR_LAB_NUMBER = "de.solrivo.coronascanner.CLEAR_LAB_NUMBER"
        private const val TAG = "ChoserActivity"
    }

}
