/*
 * Shows a form field that holds one attached document, which the user can pick from the device,
 * open in a separate viewer activity, or delete. initialize inflates the layout, wires the delete,
 * choose and view buttons, and decides which are visible from the device-upload flag and whether
 * the field already has a value; it then calls render for colors. Picking a file copies it into
 * the current form's media directory under a generated name that becomes the field value, while
 * the original file name is kept as placeholder text for display. Deleting removes that copy and
 * resets value and placeholder, so the current form in GlobalState must be set before either
 * button is used.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.DocumentViewerActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FileChooser;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;

public class DocumentViewer extends LinearLayout implements FieldRefreshListener, FieldRuleListener {
    
    private Context mContext;
    private Field mField;
    
    private TextView mDocumentValue;
    private TextView mName;
    /**
     * While device upload is allowed, the delete and choose buttons are shown alternately: delete
     * when a value is stored, choose when it is empty; both are hidden when uploads are not
     * allowed.
     */
    private Button mDeleteDocument;
    private Button mChooseFile;
    
    private ImageButton mDocumentLauncher;
    
    /**
     *  Document viewer constructor
     */
    public DocumentViewer(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
    }
    
    private void initialize() {
        
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_document_viewer, this);
        
        mName = findViewById(R.id.name);
        // The label text is set once here; render only recolors it.
        mName.setText(mField.getFieldName());
        
        mDocumentValue = findViewById(R.id.documentValue);
        mDocumentValue.setFocusable(true);
        
        mDeleteDocument = findViewById(R.id.deleteDocument);
        mDeleteDocument.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                
                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setCancelable(false)
                        .setTitle("Deleting Uploaded Document")
                        .setMessage("Are you sure you want to delete this document? It cannot be recovered once removed.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                    final int id) {
                                // The stored value is the generated name written at the copy step,
                                // so joining it to the media directory finds the copied file.
                                Utilities.deleteFile(GlobalState.getInstance().currentForm.mediaDirectory() + File.separator + mField.getValue());
                                
                                // Clearing the placeholder as well means a rebuilt view will not
                                // show the old file name through the placeholder check at the end
                                // of initialize; the buttons then go back to the empty state.
                                mField.setPlaceholderText(null);
                                mField.setValue(null);
                                mDocumentValue.setText(null);
                                mDeleteDocument.setVisibility(GONE);
                                mChooseFile.setVisibility(VISIBLE);
                                mDocumentLauncher.setVisibility(GONE);
                            }
                        })
                        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                    final int id) {
                                dialog.dismiss();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        });
        
        mChooseFile = findViewById(R.id.chooseDocument);
        mChooseFile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                
                FileChooser fileChooser = new FileChooser((Activity) mContext);
                fileChooser.setFileListener(new FileChooser.FileSelectedListener() {
                    @Override
                    public void fileSelected(File file) {
                        try {
                            // Integer division truncates to whole megabytes before the comparison,
                            // so the limit is looser than 25 MB: a 27,000,000-byte file gives
                            // 26367 KB, then 25 MB, and is accepted, while anything of 26 full
                            // megabytes or more is rejected.
                            if (file.length() / 1024 / 1024 > 25) {
                                
                                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setCancelable(false)
                                    .setTitle("File Too Large")
                                    .setMessage("The file you have selected is larger than 25 mb, which is the largest file size that can be uploaded.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.dismiss();
                                    }
                                });
                                final AlertDialog alert = builder.create();
                                alert.show();
                                
                            } else {
                                
                                // The stored name joins account id, submission id and original
                                // file name with underscores, e.g. account 12, submission abc and
                                // report.pdf give 12_abc_report.pdf.
                                String fileFullName = GlobalState.getInstance().currentAccountId + "_"
                                        + GlobalState.getInstance().currentForm.getSubmissionId()
                                        + "_" + file.getName();
                                
                                // Copy original into the media directory
                                Utilities.copyFile(file, new File(GlobalState.getInstance().currentForm.mediaDirectory(), fileFullName));
                                
                                // Placeholder and value are set only after the copy returns, so a
                                // failed copy leaves the field unchanged.
                                mField.setPlaceholderText(file.getName());
                                mField.setValue(fileFullName);
                                mDeleteDocument.setVisibility(VISIBLE);
                                mChooseFile.setVisibility(GONE);
                                mDocumentLauncher.setVisibility(VISIBLE);
                                
                                mDocumentValue.setText(mField.getPlaceholderText());
                            }
                        } catch (Exception e) {
                            // Any exception from the size check, the copy or the GlobalState
                            // lookups is logged with its message and the view stays as it was.
                            Utilities.logError("Delete Document error", e.getMessage());
                        }
                        }
                    });
                fileChooser.setExtension(null);
                fileChooser.showDialog();
            }
        });
        
        mDocumentLauncher = findViewById(R.id.documentPicker);
        mDocumentLauncher.setFocusable(true);
        mDocumentLauncher.setColorFilter(ContextCompat.getColor(mContext,R.color.form_icons));
        mDocumentLauncher.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                
                Bundle bundle = new Bundle();
                // The viewer gets the stored value if there is one, else the field's default
                // value, else an empty string; a field without device upload therefore opens
                // whatever document its default value names.
                bundle.putString("mediaKey",mField.getValue() != null ? String.valueOf(mField.getValue()):mField.getDefaultValue() !=null ? mField.getDefaultValue():"");
                // The upload flag is passed as its string form, "true" or "false".
                bundle.putString("allowDeviceUpload",mField.getAllowDeviceUpload().toString());
                
                Intent i = new Intent(mContext, DocumentViewerActivity.class);
                i.putExtras(bundle);
                mContext.startActivity(i);
            }
        });
        
        // Initial button state, matching what the choose and delete handlers set later: with
        // uploads allowed, a stored value shows delete and view, no value shows choose only;
        // without uploads, only the view button appears.
        if (mField.getAllowDeviceUpload()) {
            if (mField.getValue() != null) {
                mDeleteDocument.setVisibility(VISIBLE);
                mChooseFile.setVisibility(GONE);
                mDocumentLauncher.setVisibility(VISIBLE);
            } else {
                mDeleteDocument.setVisibility(GONE);
                mChooseFile.setVisibility(VISIBLE);
                mDocumentLauncher.setVisibility(GONE);
            }
        } else {
            mDeleteDocument.setVisibility(GONE);
            mChooseFile.setVisibility(GONE);
            mDocumentLauncher.setVisibility(VISIBLE);
        }
        if (mField.getLabelHidden()) {
            mName.setVisibility(GONE);
        }
        // Restores the original file name saved as placeholder text when the view is built for a
        // field that already holds a document.
        if (!Utilities.stringIsBlank(mField.getPlaceholderText())) {
            mDocumentValue.setText(mField.getPlaceholderText());
        }
        
        this.render(mField);
    }
    
    /**********************************************************************
     *
     * For Rules - Enable/Disable the view
     *
     **********************************************************************/
    @Override
    public void setEnabled(Boolean theState) {
        // Only the view button and label follow the rule state; the delete and choose buttons keep
        // their enabled state.
        mDocumentLauncher.setEnabled(theState);
        mName.setEnabled(theState);
    }
    
    @Override
    public void render(Field field) {
        
        // Colors come from mField, the field given to the constructor, and fall back to the app
        // defaults when blank; Color.parseColor throws on a string it cannot read.
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }
        
        // The font color applies to both the label and the document name text.
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mDocumentValue.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mDocumentValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }
    
    // For Rules
    @Override
    public void clearValue() {
    
    }
    
}
