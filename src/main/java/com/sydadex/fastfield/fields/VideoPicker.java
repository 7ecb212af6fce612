/*
 * Shows a tappable video thumbnail for a form field and opens a capture screen when it is tapped.
 * The constructor stores the field and the key of an enclosing parent field. initialize then
 * inflates the layout and wires the button, and render applies the label, thumbnail and colors.
 * The capture screen's result returns to the hosting Activity under
 * FIELD_VIDEOPICKER_REQUEST_CODE, with fieldKey and parentFieldKey passed as extras. The thumbnail
 * only changes when render is called again with the updated field, since setDisplayValue runs only
 * from render.
 */
package com.sydadex.fastfield.fields;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.VideoCaptureViewActivity;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

public class VideoPicker extends LinearLayout implements FieldRefreshListener, FieldRuleListener {
    private Context mContext = null;
    private Field mField;
    private TextView mName, mVideoValue;
    private ImageButton mVideoPicker;
    /**
     * Key of the enclosing field, sent to the capture screen alongside this field's own key.
     */
    private String mParentFieldKey;

    public VideoPicker(Context contextIn, Field fieldIn, String parentFieldKeyIn) {
        super(contextIn);

        // mField must be assigned before initialize, which reads the field's value to decide
        // whether the picker is enabled.
        this.mContext = contextIn;
        this.mField = fieldIn;
        this.mParentFieldKey = parentFieldKeyIn;

        this.initialize();
        this.render(mField);
    }

    private void initialize() {
        final LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_video_picker, this);

        this.mName = findViewById(R.id.name);
        this.mVideoValue = findViewById(R.id.videoValue);
        this.mVideoValue.setFocusable(true);

        this.mVideoPicker = findViewById(R.id.videoPicker);
        // On a read-only form with no recorded video, the button is disabled and gets no click
        // listener. If a video is present, the button stays clickable even on a read-only form.
        if (GlobalState.getInstance().currentForm.getReadonly() && mField.getValue() == null) {
            this.mVideoPicker.setFocusable(false);
            this.mVideoPicker.setEnabled(false);
        } else {
            this.mVideoPicker.setFocusable(true);
            this.mVideoPicker.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Without camera permission, a tap only requests it (request code 0) and
                    // returns. The user must tap again after granting permission to start capture.
                    if (!Utilities.permissionCamera(mContext)) {
                        ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.CAMERA}, 0);
                    } else {
                        Bundle params = new Bundle();
                        params.putString("fieldKey", mField.getFieldKey());
                        params.putString("parentFieldKey", mParentFieldKey);

                        // The context must be an Activity, because the intent is started for a
                        // result and the reply arrives in that Activity's onActivityResult.
                        Intent intent = new Intent(mContext, VideoCaptureViewActivity.class);
                        intent.putExtras(params);
                        ((Activity)mContext).startActivityForResult(intent, Constants.FIELD_VIDEOPICKER_REQUEST_CODE);
                    }
                }
            });
        }
    }

    public void render(Field fieldIn) {
        // Replaces the held field, so later taps send the new field's key.
        this.mField = fieldIn;
        String fieldNameStr = this.mField.getFieldName();
        if (fieldNameStr.length() > 0) {
            this.mName.setText(fieldNameStr);
        }

        this.setDisplayValue();
        if (!Utilities.stringIsBlank(this.mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(this.mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(this.mField.getFontColor())) {
            this.mName.setTextColor(Color.parseColor(mField.getFontColor()));
            this.mVideoValue.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            this.mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            this.mVideoValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    private void setDisplayValue() {
        if (this.mField.getValue() != null) {
            // The thumbnail is looked up by the value's text. For example, a value of "abc" loads
            // "/thumb_abc.jpg" from the current form's media directory.
            String imageStr = mField.getValue().toString() + ".jpg";
            Bitmap bitmap = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), "/thumb_" +imageStr);
            this.mVideoPicker .setImageBitmap(bitmap);
            // Clearing the tint lets the thumbnail show its own colors. The empty-state branch
            // below tints the placeholder icon instead.
            this.mVideoPicker.setColorFilter(null);
        } else {
            this.mVideoPicker.setImageResource(R.drawable.form_video);
            this.mVideoPicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        }

        // Hiding is one-way here: no branch in this class makes the label visible again.
        if (this.mField.getLabelHidden()) {
            this.mName.setVisibility(View.GONE);
        }
    }

    /**
     * This Boolean overload toggles only the picker button and label, and a null argument throws
     * on unboxing.
     */
    public void setEnabled(Boolean enabledIn) {
        this.mVideoPicker.setEnabled(enabledIn);
        this.mName.setEnabled(enabledIn);
    }

    /**
     * Leaves both the view and the field unchanged.
     */
    public void clearValue() {

    }
}
