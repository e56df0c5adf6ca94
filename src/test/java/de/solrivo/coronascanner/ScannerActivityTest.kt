/*
 * Drives ScannerActivity under Robolectric by feeding synthetic preview frames to its camera and
 * checking what it starts and whether it closes. startScanning grants the camera permission before
 * setup, then fires surfaceCreated so the activity opens its camera, and returns that camera for
 * invoking the preview callback.
 */
package de.solrivo.coronascanner

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.SurfaceView
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScannerActivityTest {

    private val width = 640
    private val height = 480

    /** An NV21 preview frame: white, with the barcode of [text] across the middle when given. */
    private fun frame(text: String?): ByteArray {
        // NV21 is a full luma plane followed by half-size interleaved chroma: for 640×480 that is
        // 307200 luma bytes at 0xFF (white) and 153600 chroma bytes at 0x80 (no colour), 460800 in
        // all.
        val data = ByteArray(width * height * 3 / 2) { if (it < width * height) 0xFF.toByte() else 0x80.toByte() }
        if (text != null) {
            val bars = Code128Writer().encode(text, BarcodeFormat.CODE_128, 480, 160)
            for (y in 0 until bars.height) for (x in 0 until bars.width) {
                // Bars go into the luma plane only, offset by 80 columns and 160 rows, so a
                // 480×160 symbol sits centred over columns 80–559 and rows 160–319.
                if (bars[x, y]) data[(y + 160) * width + x + 80] = 0
            }
        }
        return data
    }

    private fun startScanning(): Pair<ScannerActivity, Camera> {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        val holder = shadowOf(activity.findViewById<SurfaceView>(R.id.preview_view)).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // The camera field is private to the activity, so it is read by reflection, and renaming
        // the field breaks this lookup.
        val camera = ScannerActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(activity) as Camera
        return activity to camera
    }

    @Test
    fun barcodeInAFrameOpensThePatientData() {
        val (activity, camera) = startScanning()
        // A blank frame must start nothing and leave the scanner open, so only a decodable frame
        // triggers navigation.
        shadowOf(camera).invokePreviewCallback(frame(null))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)

        shadowOf(camera).invokePreviewCallback(frame("4711003"))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PatientDataActivity::class.java.name, next.component!!.className)
        assertEquals("4711003", next.getStringExtra(ChoserActivity.EXTRA_MESSAGE))
        assertTrue(activity.isFinishing)
        assertTrue(shadowOf(camera).isReleased)
    }

    @Test
    fun deniedCameraPermissionClosesTheScanner() {
        val activity = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        // No permission was granted here, so setup leaves a pending request, which the test then
        // answers with a denial.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
    }
}
