/*
 * Shows a single-photo form field as a labelled image button. A tap opens the stored photo in a
 * zoom screen when the current form is read-only; otherwise, once camera permission is granted, it
 * launches a capture screen whose result comes back to the host Activity. A long press offers to
 * delete the photo. render applies the field's name and colours and then calls setDisplayValue,
 * which shows a thumbnail from the form's media directory (creating it from the full photo the
 * first time) or a camera icon with a placeholder hint. The constructor must inflate the layout
 * before render, because render writes to the views found there, and every step reads the shared
 * current form from GlobalState.
 */
package com.sydadex.fastfield.fields;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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

import com.sydadex.fastfield.PhotoCaptureViewActivity;
import com.sydadex.fastfield.PhotoSingleCaptureActivity;
import com.sydadex.fastfield.PhotoZoomActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.util.ArrayList;

public class PhotoSinglePicker extends LinearLayout implements FieldRefreshListener, FieldRuleListener {

    private Context mContext;
    private Field mField;
    private TextView mName;
    private TextView mPhotoValue;
    private ImageButton mPhotoPicker;
    private String mParentFieldKey;

    /**
     * Leaves the layout uninflated and mField null; only the three-argument constructor prepares
     * the view so that render and the click handlers can run.
     */
    public PhotoSinglePicker(Context context) {
        super(context);
    }

    /**
     * The parent field key is stored only to be passed to the capture screen alongside this
     * field's key.
     */
    public PhotoSinglePicker(Context context, Field field, String parentFieldKey) {

        super(context);
        mContext = context;
        mField = field;
        mParentFieldKey = parentFieldKey;

        initialize();

        render(mField);

    }

    private void initialize() {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_photo_picker, this);

        mName = findViewById(R.id.name);
        mPhotoValue = findViewById(R.id.photoValue);
        mPhotoPicker = findViewById(R.id.photoPicker);
        mPhotoPicker.setFocusable(true);
        mPhotoPicker.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // In a read-only form a tap only views the photo, and nothing happens when there
                // is no value. A list value is shown by its first element, so the list must not be
                // empty.
                if (GlobalState.getInstance().currentForm != null && GlobalState.getInstance().currentForm.getReadonly()) {

                    if (mField.getValue() != null) {
                        Bundle bundle = new Bundle();
                        if (mField.getValue() instanceof String)
                            bundle.putString("imageUrl", (String) mField.getValue());
                        else if (mField.getValue() instanceof ArrayList<?>)
                            bundle.putString("imageUrl", (String) ((ArrayList<?>) mField.getValue()).get(0));

                        Intent i = new Intent(mContext, PhotoZoomActivity.class);
                        i.putExtras(bundle);
                        mContext.startActivity(i);
                    }
                } else {

                    // Without camera permission the tap only asks for it (request code 0) and does
                    // not open the camera; the user has to tap again after granting.
                    if (!Utilities.permissionCamera(mContext)) {
                        ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.CAMERA}, 0);
                    } else {

                        Intent i;
                        Bundle bundle = new Bundle();
                        bundle.putString("fieldKey", mField.getFieldKey());
                        bundle.putString("parentFieldKey", mParentFieldKey);
                        if (mField.getValue() instanceof String)
                            bundle.putString("fieldValue", (String) mField.getValue());
                        else if (mField.getValue() instanceof ArrayList<?>)
                            bundle.putString("fieldValue", (String) ((ArrayList<?>) mField.getValue()).get(0));

                        // Annotation-enabled fields go to the capture screen that allows editing,
                        // and others go to the plain capture view. Both report back through the
                        // host Activity under FIELD_PHOTOPICKER_REQUEST_CODE, so mContext must be
                        // an Activity.
                        if (mField.getAllowAnnotation()) {
                            i = new Intent(mContext, PhotoSingleCaptureActivity.class);
                        } else {
                            i = new Intent(mContext, PhotoCaptureViewActivity.class);
                        }
                        i.putExtras(bundle);

                        ((Activity) mContext).startActivityForResult(i, Constants.FIELD_PHOTOPICKER_REQUEST_CODE);

                    }

                }

            }
        });

        mPhotoPicker.setLongClickable(true);
        mPhotoPicker.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Read-only forms consume the long press without offering deletion.
                if (GlobalState.getInstance().currentForm != null && GlobalState.getInstance().currentForm.getReadonly()) {
                    return true;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Photo Delete");
                builder.setMessage("Are you sure you want to delete this photo?");
                builder.setNegativeButton("CANCEL", null);
                builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Deletes index 0, the single photo this field displays.
                        int position = 0;
                        Utilities.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mField, position);

                        // The shared pending key and value are reset together with the field
                        // value. setDisplayValue then redraws the button, which shows the camera
                        // icon because the value is now null.
                        GlobalState.getInstance().pendingFieldKey = null;
                        GlobalState.getInstance().pendingFieldValue = null;
                        mField.setValue(null);
                        setDisplayValue();

                    }
                });

                builder.show();

                return true;
            }
        });

    }

    /**
     * Replaces the stored field and reapplies the label, image and colours; it is called from the
     * constructor and as a FieldRefreshListener. An empty name keeps whatever label text was
     * already set. Colour strings go through Color.parseColor, which throws
     * IllegalArgumentException on a format it does not recognise.
     */
    @Override
    public void render(Field field) {

        mField = field;

        String name = mField.getFieldName();
        if (name.length() > 0) {
            mName.setText(name);
        }

        setDisplayValue();

        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mPhotoValue.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mPhotoValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }

    }

    /**
     * Does nothing; in this class the value is cleared only by the long-press delete.
     */
    @Override
    public void clearValue() {
    }

    /**
     * Chooses the button image in three tiers: an existing thumbnail, a thumbnail generated now
     * from the full photo, or the camera icon with the placeholder hint. Files are looked up only
     * when there is both a value and a current form.
     */
    private void setDisplayValue() {

        if (mField.getValue() != null && GlobalState.getInstance().currentForm != null) {
            String fn = "";

            if (mField.getValue() instanceof ArrayList<?>) {
                fn = (String) ((ArrayList<?>) mField.getValue()).get(0);
            } else if (mField.getValue() instanceof String) {
                fn = (String) mField.getValue();
            }

            // Thumbnails are always stored as JPEG
            String thumbFn = fn.replaceAll("(?i)\\.jpg$|(?i)\\.png$|(?i)\\.jpeg$", ".jpg");
            // For a value of abc.PNG the thumbnail is thumb_abc.jpg in the form's media directory.
            // A name ending in any other extension, such as abc.gif, is left unchanged.
            File thumb = new File(GlobalState.getInstance().currentForm.mediaDirectory(), "thumb_" + thumbFn);

            if (thumb.exists()) {
                Bitmap thumbImg = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), "/thumb_" + thumbFn);
                mPhotoPicker.setImageBitmap(thumbImg);
                mPhotoPicker.setColorFilter(null);
            } else {
                try {
                    File photo = new File(GlobalState.getInstance().currentForm.mediaDirectory(), fn);
                    if (photo.exists()) {
                        Bitmap originalImg = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), fn);
                        // The thumbnail is written at IMAGE_THUMBNAIL_SAVE_SIZE with a quality
                        // argument of 100. The base name is passed with its extension stripped,
                        // for example thumb_abc for abc.png, and the next line reads it back as
                        // thumb_abc.jpg.
                        Utilities.saveImageJPEG(originalImg, Constants.IMAGE_THUMBNAIL_SAVE_SIZE, "thumb_" + thumbFn.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", ""), GlobalState.getInstance().currentForm.mediaDirectory(), 100);

                        Bitmap thumbImg = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), "/thumb_" + thumbFn);
                        mPhotoPicker.setImageBitmap(thumbImg);
                        mPhotoPicker.setColorFilter(null);
                    } else {
                        // With neither the thumbnail nor the full photo on disk, the button shows
                        // the camera icon tinted with form_icons and, if one is set, the
                        // placeholder hint in grey.
                        mPhotoPicker.setImageResource(R.drawable.form_camera);
                        mPhotoPicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));

                        String placeholderText = mField.getPlaceholderText();
                        if (!Utilities.stringIsBlank(placeholderText)) {
                            mPhotoValue.setHint(placeholderText);
                            mPhotoValue.setHintTextColor(Color.GRAY);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while decoding or saving the thumbnail is logged, and the view
                    // falls back to the same empty state instead of throwing.
                    Utilities.logException(e);
                    Utilities.logError("PhotoPicker, setDisplayValue(), create thumbnail", e.getMessage());
                    mPhotoPicker.setImageResource(R.drawable.form_camera);
                    mPhotoPicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));

                    String placeholderText = mField.getPlaceholderText();
                    if (!Utilities.stringIsBlank(placeholderText)) {
                        mPhotoValue.setHint(placeholderText);
                        mPhotoValue.setHintTextColor(Color.GRAY);
                    }
                }

            }
        } else {
            // A missing value or missing current form gives the same empty state.
            mPhotoPicker.setImageResource(R.drawable.form_camera);
            mPhotoPicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));

            String placeholderText = mField.getPlaceholderText();
            if (!Utilities.stringIsBlank(placeholderText)) {
                mPhotoValue.setHint(placeholderText);
                mPhotoValue.setHintTextColor(Color.GRAY);
            }
        }

        // Hiding the label is one-way here; nothing in this class makes it visible again on a
        // later render.
        if (mField.getLabelHidden()) {
            mName.setVisibility(View.GONE);
        }

    }

    /**
     * Implements the listener's Boolean overload, which is separate from View.setEnabled(boolean),
     * so passing null throws on unboxing. It toggles only the button and the label, leaving the
     * value text as it was.
     */
    @Override
    public void setEnabled(Boolean enabled) {
        mPhotoPicker.setEnabled(enabled);
        mName.setEnabled(enabled);
    }

}
