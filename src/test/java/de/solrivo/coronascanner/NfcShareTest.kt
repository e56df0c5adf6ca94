package de.solrivo.coronascanner

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NfcShareTest {

    private val app = RuntimeEnvironment.getApplication()
    private val payload = "Meine Laborzugangsdaten\n\nLabornummer: 4711003\nPasswort: Tz7-mw2"

    private fun apdu(hex: String) = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    private val selectApp = apdu("00A4040007D276000085010100")
    private val selectNdefFile = apdu("00A4000C02E104")
    private val ok = apdu("9000")

    private fun NfcLaborAccessService.read(offset: Int, length: Int) =
        processCommandApdu(byteArrayOf(0x00, 0xB0.toByte(), (offset shr 8).toByte(), offset.toByte(), length.toByte()), null)

    private fun ByteArray.number(at: Int) = ((this[at].toInt() and 0xFF) shl 8) or (this[at + 1].toInt() and 0xFF)

    @Test
    fun readerGetsThePayloadAsNdefText() {
        val longPayload = payload + "\n\nHinweis: ".padEnd(300, '-')
        NfcLaborAccessService.setPayload(longPayload)
        val service = Robolectric.buildService(NfcLaborAccessService::class.java).create().get()
        assertArrayEquals(ok, service.processCommandApdu(selectApp, null))
        assertArrayEquals(ok, service.processCommandApdu(apdu("00A4000C02E103"), null))
        val maxFileSize = service.read(0, 15).number(11)
        assertArrayEquals(ok, service.processCommandApdu(selectNdefFile, null))
        val length = service.read(0, 2).number(0)
        assertTrue(length + 2 <= maxFileSize)
        // In pieces of at most MLe (59) bytes, as a reader asks for them.
        val pieces = (2 until length + 2 step 59).map { service.read(it, 59) }
        pieces.forEach { assertArrayEquals(ok, it.copyOfRange(it.size - 2, it.size)) }
        val message = pieces.flatMap { it.dropLast(2) }.toByteArray()
        val record = NdefMessage(message).records.single()
        assertEquals("de$longPayload", String(record.payload, 1, record.payload.size - 1, Charsets.UTF_8))

        assertArrayEquals(apdu("6A82"), service.read(length + 2, 1))
        assertArrayEquals(apdu("6D00"), service.processCommandApdu(apdu("00CA000000"), null))
    }

    @Test
    fun shareScreenShowsTheTransferAndReturnsToTheChooser() {
        val intent = Intent(app, NfcShareActivity::class.java).putExtra(NfcShareActivity.EXTRA_PAYLOAD, payload)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        val activity = Robolectric.buildActivity(NfcShareActivity::class.java, intent).setup().get()
        val status = activity.findViewById<TextView>(R.id.nfc_status)
        assertEquals(app.getString(R.string.nfc_share_status_ready), status.text.toString())
        assertEquals(payload, activity.findViewById<TextView>(R.id.nfc_payload).text.toString())

        val service = Robolectric.buildService(NfcLaborAccessService::class.java).create().get()
        service.processCommandApdu(selectApp, null)
        service.processCommandApdu(selectNdefFile, null)
        service.read(0, 2)
        service.onDeactivated(0)
        shadowOf(activity.mainLooper).idle()
        assertEquals(app.getString(R.string.nfc_share_status_success), status.text.toString())
        assertEquals(app.getString(R.string.nfc_share_transfer_count, 1), activity.findViewById<TextView>(R.id.nfc_transfer_count).text.toString())

        activity.findViewById<Button>(R.id.nfc_continue_btn).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ChoserActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(ChoserActivity.EXTRA_CLEAR_LAB_NUMBER, false))
        val emptied = service.apply { processCommandApdu(selectApp, null); processCommandApdu(selectNdefFile, null) }.read(0, 60)
        assertTrue(String(emptied, Charsets.UTF_8).contains("Keine Daten"))
    }
}
