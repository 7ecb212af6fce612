/*
 * Field view for a value held as an ArrayList of strings, showing how many entries the list has.
 * The add button asks for camera permission if it is missing, and otherwise starts
 * PhotoMultiCaptureActivity. The edit button starts PhotoMultiListingActivity, but only when the
 * list is non-empty. Both launches pass fieldKey and parentFieldKey and use request codes from
 * Constants, and the results are handled by the host activity. render updates the label and colors
 * and then calls setDisplayValue to refresh the count.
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.PhotoMultiCaptureActivity;
import com.sydadex.fastfield.PhotoMultiListingActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

public class PhotoMultiPicker extends LinearLayout implements FieldRefreshListener, FieldRuleListener {

    private Context mContext;
    private Field mField;
    /**
     * Sent to both activities with the field key.
     */
    private String mParentFieldKey;

    private TextView mName;
    private ImageButton mPhotoAdd;
    private ImageButton mPhotoEdit;
    private TextView mPhotoCount;

    /**
     * Only calls super: it inflates nothing and sets no field or context.
     */
    public PhotoMultiPicker(Context context) {
        super(context);
    }

    public PhotoMultiPicker(Context context, Field field, String parentFieldKey) {
        super(context);
        mContext = context;
        mField = field;
        mParentFieldKey = parentFieldKey;
        initialize();
        render(mField);
    }

    private void initialize() {

        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.field_photo_multi_picker, this);

        mName = findViewById(R.id.name);
        mPhotoCount = findViewById(R.id.photoCount);
        mPhotoCount.setFocusable(true);

        mPhotoAdd = findViewById(R.id.photoAdd);
        // Read-only status is checked once, here; in a read-only form the add button gets no click
        // listener at all.
        if (GlobalState.getInstance().currentForm.getReadonly()) {
            mPhotoAdd.setEnabled(false);
            mPhotoAdd.setFocusable(false);
        } else {
            mPhotoAdd.setFocusable(true);

            // Add new photo handler
            mPhotoAdd.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Without camera permission, a tap only requests it, with request code 0, and
                    // launches nothing; a later tap is needed once permission is granted.
                    if (!Utilities.permissionCamera(mContext)) {
                        // First see if permissions are set
                        ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.CAMERA}, 0);
                    } else {
                        // Launch the photo capture activity
                        Bundle bundle = new Bundle();
                        bundle.putString("fieldKey", mField.getFieldKey());
                        bundle.putString("parentFieldKey", mParentFieldKey);
                        Intent intent = new Intent(mContext, PhotoMultiCaptureActivity.class);
                        intent.putExtras(bundle);
                        ((Activity) mContext).startActivityForResult(intent, Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE);
                    }

                }

            });
        }


        mPhotoEdit = findViewById(R.id.photoEdit);
        mPhotoEdit.setFocusable(true);
        mPhotoEdit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping edit does nothing when the value is null or an empty list.
                if (mField.getValue() != null) {
                    // A raw cast, so a non-null value must be an ArrayList.
                    ArrayList<String> photos = (ArrayList) mField.getValue();
                    if (photos != null && photos.size() > 0) {
                        // Launch the photo listing activity
                        Bundle bundle = new Bundle();
                        bundle.putString("fieldKey", mField.getFieldKey());
                        bundle.putString("parentFieldKey", mParentFieldKey);
                        Intent intent = new Intent(mContext, PhotoMultiListingActivity.class);
                        intent.putExtras(bundle);
                        ((Activity) mContext).startActivityForResult(intent, Constants.FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE);
                    }
                }

            }

        });
    }

    // Render multi photo picker field
    @Override
    public void render(Field field) {

        // Replaces the stored field so the click handlers use the current key and value.
        mField = field; // Field will change from some operations

        String name = mField.getFieldName();
        // The name must be non-null; an empty name leaves the label text unchanged.
        if (name.length() > 0)
            mName.setText(name);

        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mPhotoCount.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            // With no font color, only the label is colored here; setDisplayValue gives the count
            // its orange default.
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }

        setDisplayValue();
    }

    private void setDisplayValue() {

        // Make sure we are using color
        mPhotoAdd.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        mPhotoEdit.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        if (Utilities.stringIsBlank(mField.getFontColor())) {
            // A custom font color, when set, was already applied to the count in render, so this
            // fallback runs only when none is given.
            mPhotoCount.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_orange_dark));
        }

        // Set display
        if (mField.getValue() != null) {
            ArrayList<String> photos = (ArrayList) mField.getValue();
            // The count is the list size; a three-entry list shows "3", and a null value shows
            // "0".
            mPhotoCount.setText(String.valueOf(photos.size()));
        } else {
            mPhotoCount.setText("0");
        }

        // If label should be hidden, do so
        if (mField.getLabelHidden())
            mName.setVisibility(GONE);

    }

    @Override
    public void setEnabled(Boolean e) {
        // This also enables the add button in a read-only form, where it still has no click
        // listener.
        mPhotoAdd.setEnabled(e);
        mPhotoEdit.setEnabled(e);
        mName.setEnabled(e);
    }

    @Override
    public void clearValue() {
    }

}
