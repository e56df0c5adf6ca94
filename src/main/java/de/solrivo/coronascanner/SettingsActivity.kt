package de.solrivo.coronascanner

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Edits the settings that the app reads: QR label, NFC share, tube pictures and their brand, and
 * the API secret, which is saved only by its button.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var tubeBrandGroup: RadioGroup
    private lateinit var apiSecretText: EditText
    private lateinit var saveSecretBtn: Button
    private lateinit var backBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        sharedPrefs = getSharedPreferences(getString(R.string.shared_prefs_settings), Context.MODE_PRIVATE)

        bindSwitch(R.id.settings_qrSwitch, R.string.prefs_print_qr_code)
        bindSwitch(R.id.settings_enableNfcShare, R.string.prefs_enable_nfc_share)
        bindSwitch(R.id.settings_showTubeImages, R.string.prefs_show_tube_images)

        tubeBrandGroup = findViewById(R.id.settings_tubeBrand_group)
        val tubeBrand = sharedPrefs.getString(getString(R.string.prefs_tube_brand), "SA")
        tubeBrandGroup.check(if (tubeBrand == "BD") R.id.settings_tubeBrand_bd else R.id.settings_tubeBrand_sa)
        tubeBrandGroup.setOnCheckedChangeListener { _, checkedId ->
            with(sharedPrefs.edit()) {
                putString(getString(R.string.prefs_tube_brand), if (checkedId == R.id.settings_tubeBrand_bd) "BD" else "SA")
                apply()
            }
        }

        apiSecretText = findViewById(R.id.settings_apiSecret)
        apiSecretText.setText(sharedPrefs.getString(getString(R.string.prefs_api_secret), ""))
        saveSecretBtn = findViewById(R.id.settings_saveSecretBtn)
        saveSecretBtn.setOnClickListener {
            with(sharedPrefs.edit()) {
                putString(getString(R.string.prefs_api_secret), apiSecretText.text.toString())
                apply()
            }
            Toast.makeText(this, R.string.settings_apiSecretSaved, Toast.LENGTH_SHORT).show()
        }

        backBtn = findViewById(R.id.settings_backBtn)
        backBtn.setOnClickListener {
            finish()
        }
    }

    private fun bindSwitch(viewId: Int, prefsKeyId: Int) {
        val switch: CompoundButton = findViewById(viewId)
        switch.isChecked = sharedPrefs.getBoolean(getString(prefsKeyId), false)
        switch.setOnCheckedChangeListener { _, isChecked ->
            with(sharedPrefs.edit()) {
                putBoolean(getString(prefsKeyId), isChecked)
                apply()
            }
        }
    }
}
