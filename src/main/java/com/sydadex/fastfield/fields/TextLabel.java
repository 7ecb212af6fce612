/*
 * Shows a read-only field as a name line and a text line, filled from the field's value or else
 * its default value. Both views start hidden after inflation and become visible only when render
 * sets their text.
 */
package com.sydadex.fastfield.fields;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Utilities;

public class TextLabel extends LinearLayout implements FieldRuleListener, FieldRefreshListener {
	
	private Context mContext;
	private Field mField;
	private TextView mName;
	private TextView mDescription;
	
	public TextLabel(Context context, Field field){
        super(context);

        this.mContext = context;
        this.mField = field;
        initialize();
        render(this.mField);
    }
	
	private void initialize(){
		LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.field_text_label, this); // Note: here "this" is the LinearLayout from the custom control we created, e.g. TextLabel

		mName = this.findViewById(R.id.name);
		mName.setVisibility(View.GONE);
		mDescription = this.findViewById(R.id.description);
		mDescription.setVisibility(View.GONE);
	}
	
	/**
	 * setName makes the name visible, so it runs before the hidden-label check, which can then
	 * hide it again. An empty name leaves the name view hidden from initialize.
	 */
	public void render(Field field){
		if(mField.getFieldName().length() > 0){
			setName(mField.getFieldName());
		}

		// The value wins over the default; with neither, the description is still made visible
		// with empty text.
		if (mField.getValue() != null) {
			setDescription(String.valueOf(mField.getValue()));
		} else if (mField.getDefaultValue() != null){
			setDescription(mField.getDefaultValue());
		} else {
			setDescription("");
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

        // Color.parseColor throws IllegalArgumentException on a colour string it cannot read.
        if (!Utilities.stringIsBlank(mField.getFontColor())){
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mDescription.setTextColor(Color.parseColor(mField.getFontColor()));
        }else{
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mDescription.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
	}
	
	private void setName(String name){
		// display the field name on screen
		mName.setText(name);
		mName.setVisibility(View.VISIBLE);		
	}
	
	private void setDescription(String description){
		// display the field description on screen
		mDescription.setText(description);
		mDescription.setVisibility(View.VISIBLE);
	}

	/**
	 * Takes a Boolean, so it overloads View.setEnabled(boolean) and changes only the two text
	 * views.
	 */
	public void setEnabled(Boolean enabled){
		mDescription.setEnabled(enabled);
		mName.setEnabled(enabled);
	}

	public void clearValue(){
		// do nothing
	}
}
