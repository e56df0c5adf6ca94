package de.solrivo.coronascanner

import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import de.solrivo.coronascanner.dialogs.NewVersionDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChoserActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun startLauncher(): ChoserActivity {
        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(ChoserActivity::class.java.name, launchIntent.component!!.className)
        return Robolectric.buildActivity(ChoserActivity::class.java, launchIntent).setup().get()
    }

    private fun ChoserActivity.nextStarted(): Intent = shadowOf(this).nextStartedActivity

    @Test
    fun buttonsAndMenuStartTheirScreens() {
        val activity = startLauncher()
        activity.findViewById<EditText>(R.id.labnr_textField).setText("4711003")
        activity.findViewById<Button>(R.id.contBtn).performClick()
        val patientIntent = activity.nextStarted()
        assertEquals(PatientDataActivity::class.java.name, patientIntent.component!!.className)
        assertEquals("4711003", patientIntent.getStringExtra(ChoserActivity.EXTRA_MESSAGE))

        activity.findViewById<Button>(R.id.scanBtn).performClick()
        assertEquals(ScannerActivity::class.java.name, activity.nextStarted().component!!.className)
        activity.findViewById<Button>(R.id.testBtn).performClick()
        assertEquals(BluetoothScanActivity::class.java.name, activity.nextStarted().component!!.className)

        assertEquals(menuScreens, activity.screensOfMenu())
    }

    @Test
    fun clearLabNumberIntentEmptiesTheField() {
        val controller = Robolectric.buildActivity(ChoserActivity::class.java).setup()
        val field = controller.get().findViewById<EditText>(R.id.labnr_textField)
        field.setText("4711003")
        controller.newIntent(Intent().putExtra(ChoserActivity.EXTRA_CLEAR_LAB_NUMBER, true))
        assertEquals("", field.text.toString())
    }

    @Test
    fun newerVersionOnTheServerOffersTheUpdate() {
        val activity = startLauncher()
        waitFor { activity.shownDialog<NewVersionDialog>() != null }
        activity.shownDialog<NewVersionDialog>()!!.press(DialogInterface.BUTTON_POSITIVE)
        val browser = activity.nextStarted()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(app.getString(R.string.update_uri), browser.dataString)
    }
}
