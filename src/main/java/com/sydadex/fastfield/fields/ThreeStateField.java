/*
 * Shows a three-way choice as a row of image buttons (yes, no and an optional not-applicable
 * reset) and reports the chosen state to the host Activity through FieldListener. initialize
 * builds the buttons, tags each one with its state and stores it in a map under that state. A
 * click reports the tag's value and recolours the row, while render and clearValue recolour the
 * row from the stored value. The highlighted button is the one whose tag equals the current state,
 * so a state that no button has lights none of them.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Utilities;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ThreeStateField extends LinearLayout implements FieldRuleListener, FieldRefreshListener {
	
	/**
	 * Matches none of the button tags (-1, 0 or 1), so passing it turns every button off.
	 */
	private final int NULL_SELECTION = 999;

	private Context mContext;
	private FieldListener mListener;
	private Field mField;		
	private TextView mName;
    private LinearLayout mRatingView;
    /**
     * Insertion order follows the order in which the buttons are added: -1 when present, then 0,
     * then 1.
     */
    private LinkedHashMap<Integer,View> mRatingFields;

	public ThreeStateField(Context context, Field field){
        super(context);

        this.mContext = context;
        this.mField = field;
        initialize();
        render(this.mField);
    }

    /**
     * Compares each button's tag with rating, tinting the match with rating_on and all others with
     * rating_off. For 0 or 1 exactly one button is on, as is -1 when the reset button exists; any
     * other value leaves all buttons off.
     */
    private void updateRatingButtonsForCurrentRating(int rating) {
		Utilities.logInfo("ThreeStateField","updateRating value: " + String.valueOf(rating));

        // loop the rating group and modify the icons based on the new selection. No selection will flag all the rating icons as 'off'
        Iterator<Map.Entry<Integer, View>> entries = mRatingFields.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Integer, View> entry = entries.next();

            ImageButton flag = (ImageButton)entry.getValue();
            // Tags are stored as boxed Integers, so they pass through toString before being parsed
            // back to an int.
            int state = Integer.valueOf(flag.getTag().toString());
            if(state == rating){
                flag.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_on));
            }else{
                flag.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_off));
            }
        }
    }
	
	private void initialize(){
		LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.field_rating, this); // Note: here "this" is the LinearLayout from the custom control we created, e.g. ThreeStateField
                
        // The context must be an Activity that implements FieldListener; otherwise a
        // ClassCastException names the activity.
        Activity activity = (Activity) mContext;
        try {
            mListener = (FieldListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FieldListener");
        }        

		mName = this.findViewById(R.id.name);
		mName.setText(mField.getFieldName());
		mRatingView = this.findViewById(R.id.ratingView);
        mRatingFields = new LinkedHashMap<Integer,View>();

		// Clears any views the layout placed in the container, so only the buttons built below are
		// shown.
		mRatingView.removeAllViews();

		// create the ratings and attach a listener
		mRatingView.setFocusable(true);
        // The not-applicable button, tagged -1, is added only when the field includes a reset
        // option, and it comes first in the row.
        if(mField.getIncludeReset()){
            ImageButton flag = new ImageButton(mContext);
            // Padding values are in pixels.
            flag.setPadding(0, 15, 15, 15);
            flag.setTag(-1);
            flag.setImageResource(R.drawable.form_ratingna);
            flag.setFocusableInTouchMode(false);
            flag.setBackgroundColor(Color.WHITE);
            flag.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_off));
            flag.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // Clicks are gated by the field model's enabled flag, not by the button's own
                    // enabled state. The tag read back here is the reported value, so a click on
                    // this button reports -1.
                    if(mField.getEnabled()){
                        int newIndex = Integer.valueOf(((ImageButton) view).getTag().toString());
                        mListener.onValueChanged(mField.getFieldKey(), newIndex);
                        updateRatingButtonsForCurrentRating(newIndex);
                    }
                }
            });
            mRatingFields.put(-1, flag);
            mRatingView.addView(flag);
        }

        ImageButton flag = new ImageButton(mContext);
		flag.setPadding(0, 15, 15, 15);
		flag.setTag(0);
		flag.setImageResource(R.drawable.form_ratingno);
        flag.setFocusableInTouchMode(false);
		flag.setBackgroundColor(Color.WHITE);
		flag.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_off));
		flag.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
                if(mField.getEnabled()){
                    int newIndex = Integer.valueOf(((ImageButton) view).getTag().toString());
                    mListener.onValueChanged(mField.getFieldKey(), newIndex);
                    updateRatingButtonsForCurrentRating(newIndex);
                }
			}
		});
        mRatingFields.put(0,flag);
		mRatingView.addView(flag);

        flag = new ImageButton(mContext);
		flag.setPadding(0, 15, 15, 15);
		flag.setTag(1);
		flag.setImageResource(R.drawable.form_ratingyes);
        flag.setFocusableInTouchMode(false);
		flag.setBackgroundColor(Color.WHITE);
		flag.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_off));
		flag.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
                if(mField.getEnabled()){
                    int newIndex = Integer.valueOf(((ImageButton) view).getTag().toString());
                    mListener.onValueChanged(mField.getFieldKey(), newIndex);
                    updateRatingButtonsForCurrentRating(newIndex);
                }
			}
		});
        mRatingFields.put(1,flag);
		mRatingView.addView(flag);
	}

	public void render(Field field){
		// set the value, if it's not null
		// -1 = n/a, 0 = no, 1 = yes
		if(mField.getValue() != null){
			// The stored value is read through toString, so an Integer 1 and the string 1 both
			// select yes; text that is not an integer makes Integer.valueOf throw
			// NumberFormatException.
			updateRatingButtonsForCurrentRating(Integer.valueOf(mField.getValue().toString()));
		}else{
			updateRatingButtonsForCurrentRating(NULL_SELECTION);
		}
		
		if (mField.getLabelHidden()){
			mName.setVisibility(View.GONE);	
		}

        // set background and font colors for the field
        if(!Utilities.stringIsBlank(mField.getBgColor())){
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        }else{
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())){
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
        }else{
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
	}

	public void setEnabled(Boolean enabled){
		mRatingView.setEnabled(enabled);
		mName.setEnabled(enabled);
	}
	
	/**
	 * The buttons are turned off first, and then the listener receives null as the new value.
	 */
	public void clearValue() {
		updateRatingButtonsForCurrentRating(NULL_SELECTION);
		mListener.onValueChanged(mField.getFieldKey(), null); // clear the value
	}
}
