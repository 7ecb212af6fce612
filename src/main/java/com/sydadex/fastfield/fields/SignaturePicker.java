/*
 * Shows a signature field as an image button that opens SignatureCaptureViewActivity for a result,
 * passing this field's key and the parent page's key. The captured result comes back to the
 * hosting Activity's result callback under FIELD_SIGNATUREPICKER_REQUEST_CODE, not to this view,
 * and the view is refreshed by calling render with the updated Field. render treats the field
 * value as a file name inside the current form's media directory and shows a "thumb_" JPEG
 * thumbnail, building and saving one from the full image when it does not exist yet. Without a
 * stored value or any matching file, the default signature icon and the placeholder hint are shown
 * instead.
 */
package com.sydadex.fastfield.fields;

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

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.SignatureCaptureViewActivity;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;

public class SignaturePicker extends LinearLayout implements FieldRefreshListener, FieldRuleListener {

    // Context, system
    private Context mContext;

    // Data
    private Field mField;
    /**
     * Only forwarded to the capture screen; this view never reads it otherwise.
     */
    private String mParentFieldKey;

    // Elements
    private TextView mName;
    private TextView mSignatureValue;
    private ImageButton mSignaturePicker;


    public SignaturePicker(Context context, Field field, String parentFieldKey) {
        super(context);
        mContext = context;
        mField = field;
        mParentFieldKey = parentFieldKey; //Field key of parent form page is passed on to the signature capture screen
        initialize();
        // render needs the views found in initialize, so the order of these two calls matters.
        render(mField);
    }

        private void initialize(){

        // Layout inflation
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.field_signature_picker, this);

        // Get handles for name and picker and register listener
        mName = findViewById(R.id.name);
        // Both the row and the picker button are made focusable.
        setFocusable(true);
        mSignatureValue = findViewById(R.id.signatureValue);
        mSignaturePicker = findViewById(R.id.signaturePicker);
        mSignaturePicker.setFocusable(true);

            mSignaturePicker.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {

                    // Prepare to open picker
                    Bundle bundle = new Bundle();
                    // The capture activity reads these two extras by their exact key names.
                    bundle.putString("fieldKey", mField.getFieldKey());
                    bundle.putString("parentFieldKey", mParentFieldKey);
                    Intent intent = new Intent(mContext, SignatureCaptureViewActivity.class);
                    intent.putExtras(bundle);

                    // Open for result, hand off to caller
                    Activity activity = (Activity) mContext;
                    // The context must be an Activity, or this cast throws on tap.
                    activity.startActivityForResult(intent, Constants.FIELD_SIGNATUREPICKER_REQUEST_CODE);
                }
        });
    }

    @Override
    public void render(Field field) {
        // Set field value to memory representation
        mField = field;

        // Labels
        String strFieldName = mField.getFieldName();
        // An empty name leaves whatever text the inflated layout already holds.
        if(strFieldName.length() > 0) mName.setText(strFieldName);

        // Raise data if available
        setDisplayValue();

        // Optional coloring of fonts, backgrounds
        if(!Utilities.stringIsBlank(mField.getBgColor()))
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        else
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        // Only the caption gets the font color; mSignatureValue keeps its own text color.
        if(!Utilities.stringIsBlank(mField.getFontColor()))
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
        else
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
    }

    private void setDisplayValue(){
        if(mField.getValue() != null){

            // Process image according to expectations of display, desired saved format
            String fileName = String.valueOf(mField.getValue());
            // A .jpg, .jpeg or .png ending, in any letter case, becomes .jpg; for example
            // "sig.PNG" becomes "sig.jpg", so the thumbnail checked is "thumb_sig.jpg".
            String thumbnailFilename = fileName.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", ".jpg");
            if(new File(GlobalState.getInstance().currentForm.mediaDirectory(), "thumb_" + thumbnailFilename).exists()) {
                //Thumbnail loading
                Bitmap b = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), "/thumb_" + thumbnailFilename);
                mSignaturePicker.setImageBitmap(b);
                mSignaturePicker.setColorFilter(null);
            } else if(new File(GlobalState.getInstance().currentForm.mediaDirectory(), fileName).exists()){
                //No thumbnail yet, generate one from the full image
                Bitmap b = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), fileName);

                // The suffix test here accepts only ".png" or ".PNG", so a mixed-case ending such
                // as ".Png" takes the non-PNG path below.
                if(fileName.endsWith(".png") || fileName.endsWith(".PNG")){
                    //Replace fully transparent pixels of a PNG with white before saving as JPEG
                    b = b.copy(Bitmap.Config.ARGB_8888, true);
                    for (int x = 0; x < b.getWidth(); x++){
                        for (int y = 0; y < b.getHeight(); y++) {
                            // A pixel value of 0 has every channel at zero, which is fully
                            // transparent black; painting these white keeps them from turning
                            // black once saved as JPEG, which has no alpha.
                            if(b.getPixel(x,y) == 0){
                                b.setPixel(x, y, Color.WHITE);
                            }
                        }
                    }
                }

                if(fileName.endsWith(".png") || fileName.endsWith(".PNG")){
                    // The extension is stripped before saving, so "sig.jpg" is saved under the
                    // name "thumb_sig"; PNG input is saved without the thumbnail size argument
                    // that other formats get on the next branch, both at quality 100.
                    Utilities.saveImageJPEG(b,"thumb_" + thumbnailFilename.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", ""), GlobalState.getInstance().currentForm.mediaDirectory(), 100);
                } else {
                    Utilities.saveImageJPEG(b, Constants.IMAGE_THUMBNAIL_SAVE_SIZE,"thumb_" + thumbnailFilename.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", ""), GlobalState.getInstance().currentForm.mediaDirectory(), 100);
                }
                // The freshly saved thumbnail is read back from disk, so the displayed image is
                // the saved JPEG and not the in-memory bitmap.
                Bitmap thumbnail = Utilities.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), "/thumb_" + thumbnailFilename);
                mSignaturePicker.setImageBitmap(thumbnail);
                mSignaturePicker.setColorFilter(null);
            } else {
                // A value naming a file that is not in the media directory is shown the same way
                // as having no value at all.
                mSignaturePicker.setImageResource(R.drawable.form_signature);
                mSignaturePicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
                String placeholderText = mField.getPlaceholderText();
                if(!Utilities.stringIsBlank(placeholderText)){
                    mSignatureValue.setHint(placeholderText);
                    mSignatureValue.setHintTextColor(Color.GRAY);
                }
            }
        } else {
            mSignaturePicker.setImageResource(R.drawable.form_signature);
            mSignaturePicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
            String placeholderText = mField.getPlaceholderText();
            if(!Utilities.stringIsBlank(placeholderText)){
                mSignatureValue.setHint(placeholderText);
                mSignatureValue.setHintTextColor(Color.GRAY);
            }
        }

        // Labels
        if(mField.getLabelHidden()) mName.setVisibility(View.GONE);
    }

    // Interface: Field Rules
    @Override
    public void setEnabled(Boolean enabled){
        // The caption is disabled along with the button, while mSignatureValue keeps its state.
        mSignaturePicker.setEnabled(enabled);
        mName.setEnabled(enabled);
    }

    // Interface: Field Refresh
    @Override
    public void clearValue(){ }

}
