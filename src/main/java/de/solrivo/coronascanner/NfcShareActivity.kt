package de.solrivo.coronascanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Hands the patient's access data to NfcLaborAccessService and shows what the service reports
 * while a phone reads them.
 */
class NfcShareActivity : AppCompatActivity() {

    private lateinit var statusView: TextView
    private lateinit var transferCountView: TextView
    private lateinit var payloadView: TextView
    private lateinit var continueBtn: Button

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            statusView.text = intent.getStringExtra(NfcLaborAccessService.EXTRA_STATUS)
            showTransferCount(intent.getIntExtra(NfcLaborAccessService.EXTRA_TRANSFER_COUNT, 0))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nfc_share)

        val payload = intent.getStringExtra(EXTRA_PAYLOAD).orEmpty()
        val printWarning = intent.getStringExtra(EXTRA_PRINT_WARNING)
        NfcLaborAccessService.setPayload(payload)

        statusView = findViewById(R.id.nfc_status)
        transferCountView = findViewById(R.id.nfc_transfer_count)
        payloadView = findViewById(R.id.nfc_payload)
        continueBtn = findViewById(R.id.nfc_continue_btn)

        payloadView.text = payload
        showTransferCount(0)
        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        statusView.text = when {
            printWarning != null -> getString(R.string.nfc_share_status_print_warning, printWarning)
            nfcAdapter == null -> getString(R.string.nfc_share_status_disabled)
            !nfcAdapter.isEnabled -> getString(R.string.nfc_share_status_nfc_off)
            else -> getString(R.string.nfc_share_status_ready)
        }

        continueBtn.setOnClickListener {
            NfcLaborAccessService.clearPayload()
            val intent = Intent(this, ChoserActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra(ChoserActivity.EXTRA_CLEAR_LAB_NUMBER, true)
            startActivity(intent)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(NfcLaborAccessService.ACTION_NFC_STATUS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(statusReceiver, filter)
        }
    }

    override fun onPause() {
        unregisterReceiver(statusReceiver)
        super.onPause()
    }

    private fun showTransferCount(count: Int) {
        transferCountView.text = getString(R.string.nfc_share_transfer_count, count)
    }

    companion object {
        const val EXTRA_PAYLOAD = "de.solrivo.coronascanner.NFC_PAYLOAD"
        const val EXTRA_PRINT_WARNING = "de.solrivo.coronascanner.NFC_PRINT_WARNING"
    }
}
