/*
 * Shows a boolean field as an on/off switch and reports each change in its checked state to the
 * host Activity through FieldListener. The constructor records the SDK level and wires the switch.
 * render then loads the stored value, turning a string value into a Boolean. It also applies the
 * colours and the label to whichever view the SDK level uses.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Utilities;

public class SwitchPicker extends LinearLayout implements FieldRuleListener, FieldRefreshListener {
	
	private Context mContext;
	private FieldListener mListener;
	private Field mField;
	private CompoundButton mSwitch;
	private TextView mTextSwitchName;
	private int mDeviceVersion;

	/**
	 * The context must be an Activity that implements FieldListener; otherwise initialize throws
	 * ClassCastException.
	 */
	public SwitchPicker(Context context, Field field){
        super(context);

        this.mContext = context;
        this.mField = field;        
        mDeviceVersion = Build.VERSION.SDK_INT; 
        initialize();
        render(this.mField);
    }
	
	private void initialize(){
		LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(li != null){
        	li.inflate(R.layout.field_switch_picker, this);
        }

        Activity activity = (Activity) mContext;
        try {
            mListener = (FieldListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FieldListener");
        }        

		mSwitch = this.findViewById(R.id.switchPicker);
		mTextSwitchName = this.findViewById(R.id.switchPickerName);
		mSwitch.setFocusable(true);
		
		// This listener also fires when the setChecked calls in render change the state, so
		// loading a stored true reports it back to the listener.
		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mListener.onValueChanged(mField.getFieldKey(),isChecked);
			}			
		});

	}

	public void render(Field field){
		// set the value, if it's not null
		if(mField.getValue() != null){
			// if it's a string, parse it and store it back as a boolean, else cast and assign to the switch
			if(mField.getValue().getClass().equals(String.class)){
				// Any string other than true, in any case, counts as false. The parsed Boolean is
				// stored back so later renders take the cast branch.
				if(((String)mField.getValue()).equalsIgnoreCase("true")){
					mSwitch.setChecked(true);
					mField.setValue(true);
				}else{
					mSwitch.setChecked(false);
					mField.setValue(false);
				}
			}else{
				Boolean isChecked = (Boolean)mField.getValue();
				mSwitch.setChecked(isChecked);
			}
		}else{
			// A missing value is pushed to the listener explicitly, since setChecked fires the
			// change listener only when the state actually changes.
			mListener.onValueChanged(mField.getFieldKey(), false); // set the default value to false
			mSwitch.setChecked(false);
		}
		
		// set background and font colors for the field
		if(!Utilities.stringIsBlank(mField.getBgColor())){
		    setBackgroundColor(Color.parseColor(mField.getBgColor()));
		}else{
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        // Below API 21 the label is drawn as the switch's own text; from API 21 on it goes into
        // the separate name TextView, and the colour follows the same split.
        if (mDeviceVersion < 21) {
            if(mField.getLabelHidden()){
                mSwitch.setText("");
            }else{
                mSwitch.setText(mField.getFieldName());
            }
            if (!Utilities.stringIsBlank(mField.getFontColor())){
                mSwitch.setTextColor(Color.parseColor(mField.getFontColor()));
            }else{
                mSwitch.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }
        }else{
            if(mField.getLabelHidden()){
                mTextSwitchName.setText("");
            }else{
                mTextSwitchName.setText(mField.getFieldName());
            }
            if (!Utilities.stringIsBlank(mField.getFontColor())){
                mTextSwitchName.setTextColor(Color.parseColor(mField.getFontColor()));
            }else{
                mTextSwitchName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }
        }
	}

	public void setEnabled(Boolean enabled){
		mSwitch.setEnabled(enabled);
	}

	public void clearValue() {
		// do nothing
	}
}
