package de.solrivo.coronascanner.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.solrivo.coronascanner.R;

/**
 * Tells that the printer search needs location access: search anyway, or open the settings.
 */
public class LocationAccessDialog extends DialogFragment {

    public interface locationAccessConfirmListener {
        void onLocDialogPositiveClick(DialogFragment dialog);
        void onLocDialogNegativeClick(DialogFragment dialog);
    }

    private locationAccessConfirmListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (locationAccessConfirmListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setMessage(R.string.dialog_location_access_hint)
                .setPositiveButton(R.string.dialog_location_access_confirm, (dialog, id) -> listener.onLocDialogPositiveClick(LocationAccessDialog.this))
                .setNegativeButton(R.string.dialog_location_access_settings, (dialog, id) -> listener.onLocDialogNegativeClick(LocationAccessDialog.this))
                .create();
    }
}
