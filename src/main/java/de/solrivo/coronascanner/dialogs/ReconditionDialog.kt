package de.solrivo.coronascanner.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import de.solrivo.coronascanner.R

/**
 * Asks whether an order that is already active is to be created again under a new lab number.
 */
class ReconditionDialog : DialogFragment() {

    interface ReconditionDialogListener {
        fun onDialogPositiveClick(dialog: DialogFragment)
        fun onDialogNegativeClick(dialog: DialogFragment)
    }

    private lateinit var listener: ReconditionDialogListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as ReconditionDialogListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity())
            .setMessage(R.string.dialog_recondition_info)
            .setPositiveButton(R.string.dialog_recondition_okay) { _, _ -> listener.onDialogPositiveClick(this) }
            .setNegativeButton(R.string.dialog_recondition_cancel) { _, _ -> listener.onDialogNegativeClick(this) }
            .create()
    }
}
