package de.solrivo.coronascanner

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import android.widget.PopupMenu
import androidx.fragment.app.DialogFragment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds, while Volley and the printer work in the background. */
fun waitFor(condition: () -> Boolean) {
    // 500 rounds with a 20 ms sleep give about 10 s, as the message says.
    repeat(500) {
        // Runs the posted main-thread work before each check, so results delivered through the
        // looper are seen.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met within 10 s")
}

/**
 * Null when no fragment of type T is added or its dialog is not yet built.
 */
inline fun <reified T : DialogFragment> AppCompatActivity.shownDialog(): AlertDialog? =
    supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()?.dialog as AlertDialog?

fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    // Runs the work the click posts, so the caller can assert straight after.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Selects each item of the activity's options menu and gives the screens that they start. */
fun AppCompatActivity.screensOfMenu(): List<String> {
    // The popup menu only supplies an empty Menu for the activity to fill.
    val menu = PopupMenu(this, window.decorView).menu
    onCreateOptionsMenu(menu)
    // This order must match menuScreens.
    return listOf(R.id.selectPrinterOption, R.id.Einstellungen, R.id.infoOption).map {
        onOptionsItemSelected(menu.findItem(it))
        shadowOf(this).nextStartedActivity.component!!.className
    }
}

val menuScreens = listOf(BluetoothScanActivity::class.java.name, SettingsActivity::class.java.name, InfoActivity::class.java.name)
