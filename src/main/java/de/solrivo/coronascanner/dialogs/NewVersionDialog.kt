package de.solrivo.coronascanner.dialogs

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import de.solrivo.coronascanner.R

class NewVersionDialog(private val newVersionName: String) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity())
            .setMessage(getString(R.string.dialog_msg_new_version, newVersionName))
            .setPositiveButton(R.string.dialog_btn_update) { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.update_uri))))
            }
            .setNegativeButton(R.string.dialog_btn_later, null)
            .create()
    }
}
