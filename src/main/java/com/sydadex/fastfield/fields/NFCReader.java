/*
 * Field view that shows an NFC tag value and offers two ways to set it. Tapping the value opens
 * ManualNfcEntryDialog, which is handed the current text, the field key and the value TextView.
 * Tapping the icon starts NFCCaptureActivity for a result, passing the field key and current
 * value. This view does not handle that result; render refreshes the label, value and colors from
 * whatever Field it is given.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.NFCCaptureActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.dialog.ManualNfcEntryDialog;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Utilities;

/**
 * The context must be an AppCompatActivity, which is needed both for the dialog's fragment manager
 * and for startActivityForResult.
 */
public class NFCReader extends LinearLayout implements FieldRuleListener, FieldRefreshListener {

    private Context mContext;
    private Field mField;
    private TextView mName; // Current field name
    private TextView mEntry; // Current value of the field
    private ImageButton mScanLauncher; // Launch NFC scanner
    /**
     * Request code the host activity sees in its result callback for the scan.
     */
    private static final int NFC_SCAN_REQUEST = 0;

    public NFCReader(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater != null) {
            mInflater.inflate(R.layout.field_nfc_reader, this);
        }

        mName = findViewById(R.id.name);
        mEntry = findViewById(R.id.nfcValue);

        // Lets the value text take focus as well as receive taps.
        mEntry.setFocusable(true);

        // Manual NFC entry console window
        mEntry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog gets the TextView itself along with the current text and key, so it
                // has the view to show an entered value in.
                ManualNfcEntryDialog dialog = new ManualNfcEntryDialog(mEntry.getText().toString(), mField.getFieldKey(), mEntry);
                // Shown through the support fragment manager under the tag "nfcDialog".
                dialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "nfcDialog");
            }
        });

        mScanLauncher = findViewById(R.id.nfcReader);
        mScanLauncher.setImageResource(R.drawable.form_nfc);

        mScanLauncher.setFocusable(true);
        mScanLauncher.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));

        // Launch actual NFC reader
        mScanLauncher.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Call NFC capture activity
                Bundle bundle = new Bundle();
                bundle.putString("fieldKey", mField.getFieldKey());
                // The value is cast to String, so the field's value must be null or a String here.
                bundle.putString("fieldValue", (String) mField.getValue());
                Intent intent = new Intent(mContext, NFCCaptureActivity.class);
                intent.putExtras(bundle);
                ((Activity) mContext).startActivityForResult(intent, NFC_SCAN_REQUEST);
            }

        });
    }

    // Render NFC reader field
    @Override
    public void render(Field field) {
        // Replaces the stored field, so later clicks send the key and value of the field most
        // recently rendered.
        mField = field;

        String sanityCheck = mField.getFieldName();
        // The label is only set for a non-empty name; otherwise it keeps whatever text it already
        // had.
        if ((sanityCheck != null) && (sanityCheck.length() > 0))
            setName(mField.getFieldName());

        // Display precedence is value, then default value, then an empty string; a null value with
        // default "A1" shows "A1".
        if (mField.getValue() != null) {
            setDescription(String.valueOf(mField.getValue()));
        } else if (mField.getDefaultValue() != null) {
            setDescription(mField.getDefaultValue());
        } else {
            setDescription("");
        }

        // Runs after setName, which forces the label visible, so a hidden label stays hidden.
        if (mField.getLabelHidden())
            mName.setVisibility(View.GONE);

        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mEntry.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mEntry.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }

    }

    /**
     * Set field name in UI
     *
     * @param name - Name to set
     */
    public void setName(String name) {
        // Setting a name always makes the label visible again.
        this.mName.setText(name);
        this.mName.setVisibility(View.VISIBLE);
    }

    /**
     * Set value text in UI
     *
     * @param value - Value to set
     */
    public void setDescription(String value) {
        this.mEntry.setText(value);
        this.mEntry.setVisibility(View.VISIBLE);
    }


    // Enable or disable the description input line
    @Override
    public void setEnabled(Boolean e) {
        // The scan button is disabled along with the value and label, which turns off both ways of
        // changing the value.
        this.mEntry.setEnabled(e);
        this.mName.setEnabled(e);
        this.mScanLauncher.setEnabled(e);
    }

    @Override
    public void clearValue() {
    }
}
