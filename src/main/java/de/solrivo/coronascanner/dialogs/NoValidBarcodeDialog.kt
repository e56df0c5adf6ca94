package de.solrivo.coronascanner.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import de.solrivo.coronascanner.R

class NoValidBarcodeDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity())
            .setMessage(R.string.dialog_no_valid_barcode_error)
            .setPositiveButton(R.string.dialog_okay, null)
            .create()
    }
}
