/*
 * Checks that SettingsActivity writes its switches, tube brand and API secret into the shared
 * preferences file the app reads, and shows them again when reopened, and that InfoActivity labels
 * device name, ID and version. Each activity is built afresh after data changes, since both read
 * their values during setup.
 */
package de.solrivo.coronascanner

import android.content.Context
import android.provider.Settings
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsAndInfoTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun settingsAreStoredWhereTheAppReadsThemAndShownAgain() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val switches = listOf(R.id.settings_qrSwitch, R.id.settings_enableNfcShare, R.id.settings_showTubeImages)
        // One click each assumes the switches start unchecked, so afterwards all three must be on.
        switches.forEach { settings.findViewById<CompoundButton>(it).performClick() }
        settings.findViewById<RadioButton>(R.id.settings_tubeBrand_bd).performClick()
        settings.findViewById<EditText>(R.id.settings_apiSecret).setText("geheim")
        settings.findViewById<Button>(R.id.settings_saveSecretBtn).performClick()
        assertEquals(app.getString(R.string.settings_apiSecretSaved), ShadowToast.getTextOfLatestToast())

        // The defaults of false and "SA" differ from the expected values, so each assertion proves
        // the key was actually written.
        val prefs = app.getSharedPreferences(app.getString(R.string.shared_prefs_settings), Context.MODE_PRIVATE)
        for (key in listOf(R.string.prefs_print_qr_code, R.string.prefs_enable_nfc_share, R.string.prefs_show_tube_images)) {
            assertTrue(prefs.getBoolean(app.getString(key), false))
        }
        assertEquals("BD", prefs.getString(app.getString(R.string.prefs_tube_brand), "SA"))
        assertEquals("geheim", prefs.getString(app.getString(R.string.prefs_api_secret), ""))

        // A new instance proves the screen loads the stored values rather than keeping its own
        // view state.
        val reopened = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        switches.forEach { assertTrue(reopened.findViewById<CompoundButton>(it).isChecked) }
        assertTrue(reopened.findViewById<RadioButton>(R.id.settings_tubeBrand_bd).isChecked)
        assertEquals("geheim", reopened.findViewById<EditText>(R.id.settings_apiSecret).text.toString())
    }

    @Test
    fun infoShowsDeviceAndVersion() {
        val unnamed = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        // With no device name stored, the label shows only its prefix.
        assertEquals("Gerätename: ", unnamed.findViewById<TextView>(R.id.info_dName).text.toString())

        // The expected text shows that the device name line reflects the "bluetooth_name" secure
        // setting.
        Settings.Secure.putString(app.contentResolver, "bluetooth_name", "Tablet 7")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        val info = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        assertEquals("Gerätename: Tablet 7", info.findViewById<TextView>(R.id.info_dName).text.toString())
        assertEquals("Geräte-ID: a1b2c3d4", info.findViewById<TextView>(R.id.info_dId).text.toString())
        // The version text comes from the app itself, not from anything this test sets.
        assertEquals("Version: 2.01", info.findViewById<TextView>(R.id.info_version).text.toString())
        info.findViewById<Button>(R.id.info_backBtn).performClick()
        assertTrue(info.isFinishing)
    }
}
