/*
 * Shows an audio-recording form field: it inflates a layout with a label, a value text and a
 * launcher button, then paints them from the Field model. Tapping the launcher first checks the
 * record-audio permission, then checks for a microphone, and only then starts
 * AudioCaptureViewActivity for a result. It passes both the field key and the parent field key to
 * that activity. render can be called again with a new Field to repaint colours and the shown
 * value.
 */
package com.sydadex.fastfield.fields;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.AudioCaptureViewActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

public class AudioPicker extends LinearLayout implements FieldRefreshListener, FieldRuleListener {

    private Context mContext;
    private TextView mName, mAudioValue;
    private ImageButton mPickerLauncher;
    private Field mField;
    /**
     * Key of the enclosing field, forwarded to the capture activity next to this field's own key.
     */
    private String mParentFieldKey;

    public AudioPicker(Context context, Field field, String parentFieldKey) {
        super(context);
        mContext = context;
        mField = field;
        mParentFieldKey = parentFieldKey;
        // initialize must run before render, because render writes into the views that initialize
        // looks up.
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.field_audio_picker, this);
        }
        mName = findViewById(R.id.name);
        mAudioValue = findViewById(R.id.audioValue);
        mAudioValue.setFocusable(true);
        mPickerLauncher = findViewById(R.id.audioPicker);
        // On a read-only form with no value, the button is disabled and gets no listener; a
        // read-only form that already has a value keeps the launcher active.
        if (GlobalState.getInstance().currentForm.getReadonly() && mField.getValue() == null) {
            mPickerLauncher.setEnabled(false);
            mPickerLauncher.setFocusable(false);
        } else {
            mPickerLauncher.setFocusable(true);
            mPickerLauncher.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
            mPickerLauncher.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context must be an Activity, since it is cast both for the permission
                    // request and for startActivityForResult. When permission is missing, this
                    // click only asks for it and does not open capture.
                    if (!Utilities.permissionAudio(mContext)) {
                        ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                    } else {
                        if (hasMicrophone()) {
                            Bundle bundle = new Bundle();
                            bundle.putString("fieldKey", mField.getFieldKey());
                            bundle.putString("parentFieldKey", mParentFieldKey);
                            // The result comes back to the host activity's onActivityResult under
                            // Constants.FIELD_AUDIOPICKER_REQUEST_CODE.
                            Intent videoPicIntent = new Intent(mContext, AudioCaptureViewActivity.class);
                            videoPicIntent.putExtras(bundle);
                            ((Activity) mContext).startActivityForResult(videoPicIntent, Constants.FIELD_AUDIOPICKER_REQUEST_CODE);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle("Audio Picker");
                            builder.setMessage("You device does not have a microphone.");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            builder.show();
                        }
                    }
                }
            });
        }
    }

    private boolean hasMicrophone() {
        PackageManager pmanager = mContext.getPackageManager();
        return pmanager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    @Override
    public void render(Field field) {
        mField = field;
        mName.setText(mField.getFieldName());
        // Color.parseColor throws IllegalArgumentException on an unparsable string, so bgColor and
        // fontColor must be valid colour strings such as #RRGGBB.
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mAudioValue.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
        setDisplayValue();
    }

    private void setDisplayValue() {
        if (mField.getLabelHidden()) {
            mName.setVisibility(View.GONE);
        }
        // A value takes precedence over the placeholder; if both are null, the text already in
        // mAudioValue is left unchanged.
        if (mField.getValue() != null) {
            String localValue = String.valueOf(mField.getValue());
            mAudioValue.setText(localValue);
            if (Utilities.stringIsBlank(mField.getFontColor())) {
                mAudioValue.setTextColor(Color.BLACK);
            }
        } else if (mField.getPlaceholderText() != null) {
            mAudioValue.setText(mField.getPlaceholderText());
            if (Utilities.stringIsBlank(mField.getFontColor())) {
                mAudioValue.setTextColor(Color.GRAY);
            }
        }
    }

    @Override
    public void clearValue() {
    }

    @Override
    public void setEnabled(Boolean bool) {
        mPickerLauncher.setEnabled(bool);
        mName.setEnabled(bool);
    }
}
