/*
 * Shows a barcode form field with two ways to fill it. Tapping the value text opens a manual-entry
 * dialog seeded with the current text. Tapping the scan button starts BarCodeScanActivity for a
 * result once camera permission is held. render repaints the label, value and colours from a Field
 * and can be called again later; the constructor runs initialize first so the views exist before
 * render writes to them. The host context must be an AppCompatActivity, since both click paths
 * cast it.
 */
package com.sydadex.fastfield.fields;

import android.Manifest;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.sydadex.fastfield.BarCodeScanActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.dialog.ManualBarcodeEntryDialog;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Utilities;

public class BarCodeReader extends LinearLayout implements FieldRuleListener, FieldRefreshListener {

    /**
     * Request code passed to startActivityForResult, which the host activity's onActivityResult
     * receives when the scan returns.
     */
    private final static int BAR_CODE_SCAN_REQUEST = 1;
    private Context mContext;
    private TextView mName, mEntry;
    private ImageButton mScanLauncher;
    private Field mField;

    public BarCodeReader(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.field_barcode_reader, this);
        }
        mName = findViewById(R.id.name);
        mEntry = findViewById(R.id.barcodeValue);
        mEntry.setFocusable(true);
        mEntry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is given mEntry itself, along with its current text and the field
                // key, and is shown under the tag barCodeDialog.
                ManualBarcodeEntryDialog manualBarcodeDialog =
                        new ManualBarcodeEntryDialog(mEntry.getText().toString(), mField.getFieldKey(), mEntry);
                FragmentManager manager = ((AppCompatActivity) mContext).getSupportFragmentManager();
                manualBarcodeDialog.show(manager, "barCodeDialog");
            }
        });
        mScanLauncher = findViewById(R.id.barcodeReader);
        mScanLauncher.setFocusable(true);
        mScanLauncher.setImageResource(R.drawable.form_barcode);
        mScanLauncher.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        mScanLauncher.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without camera permission, this click only requests it and does not start the
                // scan.
                if (!Utilities.permissionCamera(mContext)) {
                    ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.CAMERA}, 0);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("fieldKey", mField.getFieldKey());
                    // The stored value is cast to String, so a non-String value throws
                    // ClassCastException here; a null value passes through.
                    bundle.putString("fieldValue", (String)mField.getValue());
                    Intent intent = new Intent(mContext, BarCodeScanActivity.class);
                    intent.putExtras(bundle);
                    ((Activity)mContext).startActivityForResult(intent, BAR_CODE_SCAN_REQUEST);
                }
            }
        });
    }

    @Override
    public void render(Field field) {
        mField = field;
        String fieldName = mField.getFieldName();
        if (fieldName != null && fieldName.length() > 0) {
            setName(mField.getFieldName());
        }
        // The shown text falls back from value to defaultValue to an empty string; for example, a
        // null value with default "ABC" shows ABC.
        if (mField.getValue() != null) {
            setDescription(String.valueOf(mField.getValue()));
        } else if (mField.getDefaultValue() != null) {
            setDescription(mField.getDefaultValue());
        } else {
            setDescription("");
        }
        // This check comes after setName, which forces the label visible, so a hidden label stays
        // hidden.
        if (mField.getLabelHidden()) {
            mName.setVisibility(View.GONE);
        }
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }
        // Color.parseColor throws IllegalArgumentException for an unparsable colour string, so
        // custom colours must be valid.
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mEntry.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mEntry.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    private void setName(String name) {
        mName.setText(name);
        mName.setVisibility(View.VISIBLE);
    }

    private void setDescription(String description) {
        mEntry.setText(description);
        mEntry.setVisibility(View.VISIBLE);
    }

    @Override
    public void setEnabled(Boolean bool) {
        // A null Boolean throws on unboxing; the entry text, label and scan button are all toggled
        // together.
        mEntry.setEnabled(bool);
        mName.setEnabled(bool);
        mScanLauncher.setEnabled(bool);
    }

    @Override
    public void clearValue() {
    }
}
