package com.sydadex.fastfield.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sydadex.fastfield.R;

/**
 * Notes (comment) of one photo of a multi-photo field, edited from the drawing screen. The new
 * text goes to the hosting activity through NotesDialogListener.
 */
public class DrawingPhotoNotesDialog extends DialogFragment {

    /**
     * Implemented by the activity that shows the dialog.
     */
    public interface NotesDialogListener {
        void onNotesDialogTextUpdate(String result);
    }

    /**
     * Used when the fragment is recreated; the notes come back from the arguments.
     */
    public DrawingPhotoNotesDialog() {
    }

    public DrawingPhotoNotesDialog(String notes) {
        Bundle args = new Bundle();
        args.putString("notes", notes);
        setArguments(args);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_drawing_photo_notes, null);
        final EditText notesEdit = view.findViewById(R.id.photoNotes);
        if (savedInstanceState == null && getArguments() != null) {
            notesEdit.setText(getArguments().getString("notes"));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle("Photo Notes");
        builder.setView(view);
        builder.setNegativeButton("CANCEL", null);
        builder.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((NotesDialogListener) requireActivity()).onNotesDialogTextUpdate(notesEdit.getText().toString());
            }
        });

        return builder.create();
    }
}
