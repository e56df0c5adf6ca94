/*
 * Lets the phone act as a readable NFC tag through host card emulation, answering reader commands
 * with a fixed capability file and an NDEF text file built from a shared payload. A reader selects
 * the application, then picks a file with a select command, which sets selectedFile, and reads
 * that file in chunks with READ BINARY. The first read of the NDEF file marks a transfer as in
 * progress. When the link drops, onDeactivated counts that transfer in transferCount and
 * broadcasts success, or else reports a disconnect. The payload and count live in the companion
 * for setPayload and clearPayload, while the file selection is per service instance.
 */
package de.solrivo.coronascanner

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import java.util.Locale

class NfcLaborAccessService : HostApduService() {

    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray {
        // A null command gets the command-not-allowed status word rather than an exception.
        if (commandApdu == null) {
            return SW_COMMAND_NOT_ALLOWED
        }

        // Select commands are matched byte for byte, so any variant falls through to the READ
        // check or to SW_INS_NOT_SUPPORTED. Selecting the application resets the file choice and
        // the transfer flag and reports a detected reader with the current count.
        if (commandApdu.contentEquals(SELECT_NDEF_APP)) {
            selectedFile = FILE_NONE
            transferInProgress = false
            broadcastStatus(getString(R.string.nfc_share_status_reader_detected), transferCount)
            return SW_SUCCESS
        }

        if (commandApdu.contentEquals(SELECT_CC_FILE)) {
            selectedFile = FILE_CC
            return SW_SUCCESS
        }

        // Reselecting the NDEF file clears the flag, so a transfer only counts once a read of it
        // follows.
        if (commandApdu.contentEquals(SELECT_NDEF_FILE)) {
            selectedFile = FILE_NDEF
            transferInProgress = false
            return SW_SUCCESS
        }

        // Only the first two bytes are matched. Bytes 2 and 3 give a big-endian offset and byte 4
        // the length, each masked with 0xFF so values of 0x80 and above are not sign-extended.
        // Example: 00 B0 00 02 0F reads 15 bytes from offset 2.
        if (commandApdu.size >= 5 &&
            commandApdu[0] == READ_BINARY[0] &&
            commandApdu[1] == READ_BINARY[1]
        ) {
            val offset = ((commandApdu[2].toInt() and 0xFF) shl 8) or (commandApdu[3].toInt() and 0xFF)
            val length = commandApdu[4].toInt() and 0xFF

            // With no file selected the read is refused.
            return when (selectedFile) {
                FILE_CC -> buildReadResponse(CC_FILE, offset, length)
                FILE_NDEF -> {
                    // Broadcasts transferring only on the first NDEF read after a selection, not
                    // on every chunk.
                    if (!transferInProgress) {
                        transferInProgress = true
                        broadcastStatus(getString(R.string.nfc_share_status_transferring), transferCount)
                    }
                    buildReadResponse(buildNdefFile(), offset, length)
                }
                else -> SW_COMMAND_NOT_ALLOWED
            }
        }

        return SW_INS_NOT_SUPPORTED
    }

    /**
     * The reason is not used. A pending transfer means at least one NDEF read happened since the
     * last selection.
     */
    override fun onDeactivated(reason: Int) {
        selectedFile = FILE_NONE
        if (transferInProgress) {
            transferCount += 1
            transferInProgress = false
            broadcastStatus(getString(R.string.nfc_share_status_success), transferCount)
        } else {
            broadcastStatus(getString(R.string.nfc_share_status_disconnected), transferCount)
        }
    }

    /**
     * Clips the read at the file's end and appends the success status word. Example: a 20-byte
     * file with offset 15 and length 15 gives end min(20, 30) = 20, so 5 bytes plus the status. An
     * offset at or past the end returns file-not-found, and a length of 0 returns only the status
     * word.
     */
    private fun buildReadResponse(file: ByteArray, offset: Int, requestedLength: Int): ByteArray {
        if (offset >= file.size) {
            return SW_FILE_NOT_FOUND
        }

        val endExclusive = minOf(file.size, offset + requestedLength)
        val body = file.copyOfRange(offset, endExclusive)
        return body + SW_SUCCESS
    }

    private fun buildNdefFile(): ByteArray {
        // A blank payload, including whitespace only, is replaced by a fixed German text so the
        // record is never empty.
        val text = if (payloadText.isBlank()) {
            "Keine Daten verfuegbar."
        } else {
            payloadText
        }

        val language = Locale.GERMAN.language.toByteArray(Charsets.US_ASCII)
        val content = text.toByteArray(Charsets.UTF_8)

        // Text record payload: a first byte holding the language code length, then the language
        // code, then the UTF-8 text. With language de and text AB it is 2, d, e, A, B, five bytes.
        val ndefPayload = ByteArray(1 + language.size + content.size)
        ndefPayload[0] = language.size.toByte()
        System.arraycopy(language, 0, ndefPayload, 1, language.size)
        System.arraycopy(content, 0, ndefPayload, 1 + language.size, content.size)

        val ndefRecord = NdefRecord(
            NdefRecord.TNF_WELL_KNOWN,
            NdefRecord.RTD_TEXT,
            ByteArray(0),
            ndefPayload
        )

        val ndefMessage = NdefMessage(ndefRecord).toByteArray()
        // The file starts with the message length as two big-endian bytes; a 300-byte message
        // gives 0x01, 0x2C.
        val nlen = byteArrayOf(
            ((ndefMessage.size shr 8) and 0xFF).toByte(),
            (ndefMessage.size and 0xFF).toByte()
        )
        return nlen + ndefMessage
    }

    private fun broadcastStatus(status: String, currentTransferCount: Int) {
        val intent = Intent(ACTION_NFC_STATUS).apply {
            putExtra(EXTRA_STATUS, status)
            putExtra(EXTRA_TRANSFER_COUNT, currentTransferCount)
        }
        sendBroadcast(intent)
    }

    companion object {
        const val ACTION_NFC_STATUS = "de.solrivo.coronascanner.ACTION_NFC_STATUS"
        const val EXTRA_STATUS = "status"
        const val EXTRA_TRANSFER_COUNT = "transfer_count"

        private const val FILE_NONE = 0
        private const val FILE_CC = 1
        private const val FILE_NDEF = 2

        private val SELECT_NDEF_APP = byteArrayOf(
            0x00, 0xA4.toByte(), 0x04, 0x00, 0x07,
            0xD2.toByte(), 0x76, 0x00, 0x00, 0x85.toByte(), 0x01, 0x01,
            0x00
        )
        private val SELECT_CC_FILE = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x0C, 0x02, 0xE1.toByte(), 0x03)
        private val SELECT_NDEF_FILE = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x0C, 0x02, 0xE1.toByte(), 0x04)
        private val READ_BINARY = byteArrayOf(0x00, 0xB0.toByte())

        private val SW_SUCCESS = byteArrayOf(0x90.toByte(), 0x00)
        private val SW_FILE_NOT_FOUND = byteArrayOf(0x6A.toByte(), 0x82.toByte())
        private val SW_COMMAND_NOT_ALLOWED = byteArrayOf(0x69.toByte(), 0x86.toByte())
        private val SW_INS_NOT_SUPPORTED = byteArrayOf(0x6D.toByte(), 0x00)

        private val CC_FILE = byteArrayOf(
            0x00, 0x0F,
            0x20,
            0x00, 0x3B,
            0x00, 0x34,
            0x04, 0x06,
            0xE1.toByte(), 0x04,
            0xFF.toByte(), 0xFE.toByte(),
            0x00, 0xFF.toByte()
        )

        /**
         * Volatile because setPayload and clearPayload may run on threads other than the one
         * handling commands. Both reset transferCount to 0, so the count refers to the current
         * payload.
         */
        @Volatile
        private var payloadText: String = ""

        @Volatile
        private var transferCount: Int = 0

        fun setPayload(text: String) {
            payloadText = text
            transferCount = 0
        }

        fun clearPayload() {
            payloadText = ""
            transferCount = 0
        }
    }

    /**
     * Set by the last select command and reset to FILE_NONE on application select and on
     * deactivation; decides what READ BINARY returns.
     */
    private var selectedFile: Int = FILE_NONE
    private var transferInProgress: Boolean = false
}
