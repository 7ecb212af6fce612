package com.sydadex.fastfield.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Typing a reader field's value by hand (barcode, NFC). The text is shown in the field's value
 * view and reported to the hosting form through FieldListener, blank as null.
 */
public abstract class ManualEntryDialog extends DialogFragment {

    private TextView mEntry;

    /**
     * Used when the fragment is recreated; the value and key come back from the arguments.
     */
    public ManualEntryDialog() {
    }

    ManualEntryDialog(String value, String fieldKey, TextView entry) {
        Bundle args = new Bundle();
        args.putString("value", value);
        args.putString("fieldKey", fieldKey);
        setArguments(args);
        mEntry = entry;
    }

    abstract String getTitle();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String fieldKey = getArguments().getString("fieldKey");

        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_manual_entry, null);
        final EditText valueEdit = view.findViewById(R.id.manualEntryValue);
        if (savedInstanceState == null) {
            valueEdit.setText(getArguments().getString("value"));
            valueEdit.setSelection(valueEdit.getText().length());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(getTitle());
        builder.setView(view);
        builder.setNegativeButton("CANCEL", null);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = valueEdit.getText().toString().trim();
                Utilities.logInfo("ManualEntryDialog", "fieldKey: " + fieldKey + " value: " + value);

                // A recreated dialog has no value view; the form shows the value when it renders.
                if (mEntry != null) {
                    mEntry.setText(value);
                }

                if (getActivity() instanceof FieldListener) {
                    ((FieldListener) getActivity()).onValueChanged(fieldKey, Utilities.stringIsBlank(value) ? null : value);
                }
            }
        });

        return builder.create();
    }
}
