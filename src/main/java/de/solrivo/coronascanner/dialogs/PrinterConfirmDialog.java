package de.solrivo.coronascanner.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;

import de.solrivo.coronascanner.R;

/**
 * Asks whether the chosen printer is to be used; the activity that shows it stores it.
 */
public class PrinterConfirmDialog extends DialogFragment {

    public interface printerConfirmListener {
        void onDialogPositiveClick(DialogFragment dialog, DiscoveredPrinterBluetooth printer);
    }

    private final DiscoveredPrinterBluetooth printer;
    private printerConfirmListener listener;

    public PrinterConfirmDialog(DiscoveredPrinterBluetooth printer) {
        this.printer = printer;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (printerConfirmListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setMessage(getString(R.string.dialog_printer_confirm_msg, printer.name + " (" + printer.address + ")"))
                .setPositiveButton(R.string.dialog_printer_confirm_confirm, (dialog, id) -> listener.onDialogPositiveClick(PrinterConfirmDialog.this, printer))
                .setNegativeButton(R.string.dialog_printer_confirm_deny, null)
                .create();
    }
}
