package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Boast;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Row of tappable rating icons for one Field. Each button's tag holds its rating, and with the
 * reset option a 0 button acts as N/A. The hosting Context must be an Activity that implements
 * FieldListener.
 */
public class RatingField extends LinearLayout implements FieldRuleListener, FieldRefreshListener {

    // Context, system
    private Context mContext;

    // Data
    private Field mField;

    // Elements
    private LinearLayout mRatingView;
    private TextView mName;

    private LinkedHashMap<Integer, View> mRatingFields;

    // Listeners
    private FieldListener mListener;

    /**
     * initialize must run first, because render uses the label and buttons it creates.
     */
    public RatingField(Context context, Field field){
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    /**
     * Recolours every button for intRating. When helpers are on and notifyUser is true, it also
     * toasts the rating's label, its number, or "N/A" for 0 or -1. Pass -1 for no value: no tag is
     * -1 or below it, so every button ends up off.
     */
    private void updateRatingButtonsForCurrentRating(int intRating, Boolean notifyUser) {
        // Update helper if necessary
        if(mField.getShowHelpers()){

            // Write helpers to screen
            if(mField.getRatingLabels().size() > 0){

                // Rating set
                if(intRating > 0){
                    // Labels are indexed from rating 1, so rating 3 reads label index 2. The label
                    // list must cover every rating up to the max, or this get throws.
                    String strLabel = mField.getRatingLabels().get(intRating-1);

                    // If label nil
                    if(notifyUser){
                        if(!Utilities.stringIsBlank(strLabel)){
                            Boast.makeText(mContext, strLabel, Toast.LENGTH_SHORT).show();
                        } else {
                            Boast.makeText(mContext, String.valueOf(intRating), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if(notifyUser){
                        Boast.makeText(mContext, "N/A", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {

                // Unlabeled
                if(intRating > 0){
                    if(notifyUser){
                        Boast.makeText(mContext, String.valueOf(intRating), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if(notifyUser){
                        Boast.makeText(mContext, "N/A", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        // Loop buttons, update tints
        for (Map.Entry<Integer, View> entry : mRatingFields.entrySet()) {
            int fieldIntRating;
            ImageButton imgField = (ImageButton) entry.getValue();
            // The tag is set as an Integer in initialize and read back through its string form.
            fieldIntRating = Integer.valueOf(imgField.getTag().toString());

            // Lower buttons light only in multi-select, and the 0 (N/A) button never does. Example
            // with rating 3 and reset: multi-select lights 1, 2 and 3, while single-select lights
            // only 3.
            if(fieldIntRating < intRating){
                if(fieldIntRating != 0 && mField.getAllowMultiSelect()){
                    imgField.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_on));
                } else {
                    imgField.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_off));
                }

            } else if (fieldIntRating == intRating) {
                imgField.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_on));

            } else if (intRating == -1) {
                // Rating hasn't been set
                imgField.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_off));

            } else {
                // Above the current rating
                imgField.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_off));
            }
        }
    }

    private void initialize(){

        // Layout inflation
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.field_rating, this);

        // Register field event listener
        Activity activity = (Activity) mContext;
        // The Activity cast above sits outside the try and fails with a plain ClassCastException.
        // Only a missing FieldListener gets the descriptive message.
        try {
            mListener = (FieldListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FieldListener");
        }

        // Get handles for rating components and raise
        mName = findViewById(R.id.name);
        mName.setText(mField.getFieldName());
        mRatingView = findViewById(R.id.ratingView);

        // Rebuilt here, so the map only holds buttons from this layout pass.
        mRatingFields = new LinkedHashMap<>();

        // Clear temporary data for reuse of this function
        mRatingView.removeAllViews();
        mRatingView.setFocusable(true);

        // Setup fields based on rating range
        int intMin, intMax;
        intMin = 0;
        intMax = mField.getRatingRangeMax();

        // Adjust min/max if including blank selection
        if(mField.getIncludeReset()) intMax++;

        // Density adjustment for the more complex backdrops
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Size for scaled-down icons: 26 dp in pixels, e.g. 52 px at density 2.0.
        int px = (int) (26 * scale);

        // Loop, create image elements to hold rating
        for (int i = intMin; i < intMax; i++) {

            ImageButton imgField = new ImageButton(mContext);
            if(GlobalState.getInstance().isTwoPane) {
                // Padding here is raw pixels, not density-scaled.
                imgField.setPadding(0, 15, 15, 15);
            } else {
                imgField.setPadding(0, 7, 7, 7);
            }

            // Get rating access
            int intRating;
            if(!mField.getIncludeReset()){
                // Starting rating low, not hiding N/A
                // Rating min will be 1, naturally
                intRating = i + 1;
            } else {
                // Starting rating low, hiding N/A... intMin 0
                intRating = i;
            }
            imgField.setTag(intRating);

            if(mField.getIncludeReset() && intRating == 0) {
                // Resetting, N/A type
                Drawable naButtonDrawable;
                naButtonDrawable = Utilities.getAndroidDrawable("form_ratingna", mContext);

                // intMax counts the N/A button too, so max 8 with reset already triggers scaling.
                // The cast requires the loaded drawable to be a BitmapDrawable.
                if(intMax > 8 && !GlobalState.getInstance().isTwoPane) {
                    //Handle large rating scales on phones by scaling down drawables
                    Bitmap bitmap = ((BitmapDrawable) naButtonDrawable).getBitmap();
                    naButtonDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap,px, px, true));
                }

                imgField.setImageDrawable(naButtonDrawable);

            } else {

                // Assemble resource name and load programatically
                Drawable buttonDrawable;
                String strResourceName;
                // Icons are looked up by name, e.g. rating 4 loads "form_rating4".
                strResourceName = "form_rating" + String.valueOf(intRating);

                // Load resource and set as field icon
                buttonDrawable = Utilities.getAndroidDrawable(strResourceName, mContext);

                if(buttonDrawable != null && intMax > 8 && !GlobalState.getInstance().isTwoPane) {
                    //Handle large rating scales on phones by scaling down drawables
                    Bitmap bitmap = ((BitmapDrawable) buttonDrawable).getBitmap();
                    buttonDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap,px, px, true));
                }

                // No icon resource by that name keeps the default icon
                if(buttonDrawable != null) {
                    imgField.setImageDrawable(buttonDrawable);
                }
            }

            // Appearance adjustment
            imgField.setBackgroundColor(Color.WHITE);
            imgField.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_off));
            // Taps are gated on the Field's enabled flag. setEnabled only disables the container
            // and label, not these buttons, so this check is what blocks input.
            imgField.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Raise value changed event to parent listener - but only if enabled
                    if(mField.getEnabled()){
                        ImageButton imgField = (ImageButton) v;
                        int intRating = Integer.valueOf(imgField.getTag().toString());
                        // The listener gets the new value before the buttons are recoloured, and
                        // the user gets a toast for the choice.
                        mListener.onValueChanged(mField.getFieldKey(), intRating);
                        updateRatingButtonsForCurrentRating(intRating, true);
                    }
                }
            });

            // Add to field array map to make field subviews accessible by value
            mRatingFields.put(i, imgField);

            // Add to rating viewgroup
            mRatingView.addView(imgField);
        }
    }

    @Override
    public void render(Field field){
        // The stored value may be any object whose string form is an integer; anything else throws
        // NumberFormatException. Null renders as unset.
        if(mField.getValue() != null)
            updateRatingButtonsForCurrentRating(Integer.valueOf(mField.getValue().toString()), false);
        else
            updateRatingButtonsForCurrentRating(-1, false);

        // Labels
        if(mField.getLabelHidden()) mName.setVisibility(View.GONE);

        // Optional coloring
        if(!Utilities.stringIsBlank(mField.getBgColor()))
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        else
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        if(!Utilities.stringIsBlank(mField.getFontColor()))
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
        else
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
    }

    // Interface: Field Rules
    @Override
    public void setEnabled(Boolean enabled){
        mRatingView.setEnabled(enabled);
        mName.setEnabled(enabled);
    }

    // Interface: Field Refresh
    @Override
    public void clearValue(){
        // Only resets the display. The Field value and the listener are left untouched.
        updateRatingButtonsForCurrentRating(-1, false);
    }
}
