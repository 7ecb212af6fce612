/*
 * Shows a location field as its label plus the stored coordinates, with a button that opens
 * LocationCaptureViewActivity to capture a new position. The constructor inflates the views and
 * wires the button in initialize, then render draws the label, value and colors from the field.
 * The hosting context must be an Activity, since the button casts it both to request permission
 * and to start the capture screen for a result.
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.LocationCaptureViewActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Utilities;

public class LocationPicker extends LinearLayout implements FieldRefreshListener, FieldRuleListener {
    private TextView mName;
    private TextView mLocationValue;
    private ImageButton mPickerLauncher;
    private Context mContext;
    private Field mField;
    /**
     * Key of the enclosing field, passed unchanged to the capture screen as parentFieldKey.
     */
    private String mParentFieldKey;

    public LocationPicker(Context context, Field field, String parentField) {
        super(context);
        mContext = context;
        mField = field;
        mParentFieldKey = parentField;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_locaton_picker, this);
        mName = findViewById(R.id.name);
        mLocationValue = findViewById(R.id.locationValue);
        mPickerLauncher = findViewById(R.id.locationPicker);
        mPickerLauncher.setFocusable(true);
        mPickerLauncher.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        mPickerLauncher.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without location permission, the tap only requests ACCESS_FINE_LOCATION with
                // request code 0 and does not open the capture screen, so the user taps again once
                // it is granted.
                if (!Utilities.permissionLocation(mContext)) {
                    ActivityCompat.requestPermissions((Activity) mContext,
                            new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
                            0);
                } else {
                    // The capture activity gets the field key and parent key as extras; its result
                    // returns to the hosting activity's onActivityResult with request code 2378.
                    Bundle b = new Bundle();
                    b.putString("fieldKey", mField.getFieldKey());
                    b.putString("parentFieldKey", mParentFieldKey);
                    Intent myIntent = new Intent(mContext, LocationCaptureViewActivity.class);
                    myIntent.putExtras(b);
                    ((Activity) mContext).startActivityForResult(myIntent, 2378);
                }
            }
        });
    }

    @Override
    public void render(Field field) {
        mField = field;
        mName.setText(mField.getFieldName());
        // setDisplayValue runs first so the black or gray value color it sets when no font color
        // is given is not overwritten below.
        setDisplayValue();

        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mLocationValue.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            // Without a font color, the value keeps the color setDisplayValue chose.
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    private void setDisplayValue() {
        if (mField.getValue() != null) {
            // The value must be a FastFieldLocation; it is shown as latitude, a comma, then
            // longitude.
            FastFieldLocation location = (FastFieldLocation)mField.getValue();
            mLocationValue.setText(location.getLatitude() + ", " + location.getLongitude());
            if (Utilities.stringIsBlank(mField.getFontColor())) {
                mLocationValue.setTextColor(Color.BLACK);
            }
        } else {
            mLocationValue.setText("Location not set");
            if (Utilities.stringIsBlank(mField.getFontColor())) {
                mLocationValue.setTextColor(Color.GRAY);
            }
        }
        if (mField.getLabelHidden()) {
            mName.setVisibility(View.GONE);
        }
    }

    @Override
    public void setEnabled(Boolean enabled) {
        mPickerLauncher.setEnabled(enabled);
        mName.setEnabled(enabled);
    }

    @Override
    public void clearValue() {
    }
}
