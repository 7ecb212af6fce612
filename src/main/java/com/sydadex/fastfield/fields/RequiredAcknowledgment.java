package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Button the user taps to acknowledge a text. The Field value toggles between true and false.
 */
public class RequiredAcknowledgment extends LinearLayout implements FieldRuleListener, FieldRefreshListener {

    // Context, system
    private Context mContext;

    // Data
    private Field mField;

    // Elements
    private TextView mName;
    private TextView mDescription;
    private Button mButton;

    // Listeners
    private FieldListener mListener;
    
    /**
     * render must follow initialize, which looks up the views render writes to.
     */
    public RequiredAcknowledgment(Context context, Field field){
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    private void initialize(){

        // Layout inflation
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.field_acknowledgement, this);

        // Register field event listener
        Activity activity = (Activity) mContext;
        try {
            mListener = (FieldListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FieldListener");
        }

        // Get handles for name, description and button and raise
        mName = findViewById(R.id.ack_name);
        mDescription = findViewById(R.id.ack_description);
        mButton = findViewById(R.id.ack_button);
        mButton.setFocusable(true);

        // Button click event
        mButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

				// Handle click, option checked
				if(v.getId() == R.id.ack_button){

					// Update button appearance to selected if necessary or other
                    // Toggle value from painting state
                    if(mField != null){
                        // render runs in the constructor and always leaves a Boolean value,
                        // converting strings and setting null to false, so by the first click this
                        // cast sees a Boolean. Null or false becomes true; true becomes false.
                        if(mField.getValue() != null && (Boolean)mField.getValue() == true) {
                            mField.setValue(false);
                        } else {
                            mField.setValue(true);
                        }

                        // Update shared data for this field
                        mListener.onValueChanged(mField.getFieldKey(), mField.getValue());

                        // Update display to sync with current state
                        render(mField);
					}
				}
			}
		});
    }

    @Override
    public void render(Field field){
        // Labels, descriptions
        if(mField.getFieldName().length() > 0) setName(mField.getFieldName());
        if(mField.getAcknowledgmentText() != null) setDescription(String.valueOf(mField.getAcknowledgmentText()));
        // Must come after setName, which makes the label visible again.
        if(mField.getLabelHidden()) mName.setVisibility(View.GONE);

        // Set button text, content based on rendering current checked state
        if(mField.getValue() != null){
            // Stored values may arrive as strings. "true" in any case counts as checked and any
            // other string as unchecked; either is rewritten as a Boolean.
            if(mField.getValue().getClass().equals(String.class)){
                // Rendering with stored string data
                if(((String) mField.getValue()).equalsIgnoreCase("true")){
                    // Generate alternate UI representation for checked data
                    mButton.setText(mField.getAcknowledgmentButtonClickedText());
                    mButton.setBackgroundColor(Color.GRAY);
                    mField.setValue(true);
                } else {
                    // Generate default color
                    mButton.setText(mField.getAcknowledgmentButtonText());
                    mButton.setBackgroundColor(Color.GREEN);
                    mField.setValue(false);
                }
            } else {
                // Rendering with boolean
                if((Boolean)mField.getValue() == true){
                    // Generate alternate UI representation for checked data
                    mButton.setText(mField.getAcknowledgmentButtonClickedText());
                    mButton.setBackgroundColor(Color.GRAY);

                } else {
                    // Generate default color
                    mButton.setText(mField.getAcknowledgmentButtonText());
                    mButton.setBackgroundColor(Color.GREEN);
                }
            }
        } else {
            // State never saved, set text, set value to false
            mButton.setText(mField.getAcknowledgmentButtonText());
            // A never-saved state shows the unclicked text and stores false, but leaves the button
            // background as the layout set it.
            mField.setValue(false);
        }

        // Optional coloring
        if(!Utilities.stringIsBlank(mField.getBgColor()))
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        else
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));

        if(!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mDescription.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mDescription.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    // Methods
    private void setName(String name){
        mName.setText(name);
        mName.setVisibility(View.VISIBLE);
    }

    private void setDescription(String description){
        mDescription.setText(description);
        mDescription.setVisibility(View.VISIBLE);
    }

    // Interface: Field Rules
    @Override
    public void setEnabled(Boolean enabled){
        mDescription.setEnabled(enabled);
        mName.setEnabled(enabled);
        mButton.setEnabled(enabled);
    }

    // Interface: Field Refresh
    @Override
    public void clearValue(){ }

}
