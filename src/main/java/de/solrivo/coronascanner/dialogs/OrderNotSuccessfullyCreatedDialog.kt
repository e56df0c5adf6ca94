package de.solrivo.coronascanner.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import de.solrivo.coronascanner.R

class OrderNotSuccessfullyCreatedDialog(private val message: String) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity())
            .setMessage(getString(R.string.dialog_order_creation_error, message))
            .setPositiveButton(R.string.dialog_okay, null)
            .create()
    }
}
