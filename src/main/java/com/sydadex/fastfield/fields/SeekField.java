/*
 * Shows a field's integer value on a SeekBar with a caption. The constructor inflates the layout
 * and wires the listener in initialize, then render sets the bar from the Field's stored value.
 * Each progress change is reported to the hosting Activity through FieldListener.onValueChanged
 * under the field key, so the context passed in must be an Activity that implements FieldListener.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Boast;

public class SeekField extends LinearLayout implements FieldRuleListener, FieldRefreshListener {

    // Context, system
    private Context mContext;

    // Data
    private Field mField;

    // Elements
    private SeekBar mSeekRating;
    private TextView mName;

    // Listeners
    private FieldListener mListener;

    public SeekField(Context context, Field field){
        super(context);
        mContext = context;
        mField = field;
        // initialize has to run before render, because render writes to mSeekRating and mName,
        // which exist only after the layout is inflated.
        initialize();
        render(mField);
    }

    private void initialize(){
        // Layout inflation
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.field_seek, this);

        // Register field event listener
        Activity activity = (Activity) mContext;
        // A context that is not an Activity fails earlier, on the Activity cast, with a plain
        // ClassCastException; this catch only adds the message for an Activity that lacks
        // FieldListener.
        try {
            mListener = (FieldListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FieldListener");
        }

        // Get handles for name and seekbar and raise
        mName = findViewById(R.id.name);
        mName.setText(mField.getFieldName());
        mSeekRating = findViewById(R.id.seekRating);
        // Progress runs from 0 up to the rating range maximum, so a maximum of 5 gives six
        // positions, 0 through 5.
        mSeekRating.setMax(mField.getRatingRangeMax());
        mSeekRating.setFocusable(true);

        // Data changed listener
        mSeekRating.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // fromUser is not checked, so setProgress calls from render and clearValue are also
            // reported to the listener and shown as a helper toast, not only user drags.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Raise value changed event to parent listener
                mListener.onValueChanged(mField.getFieldKey(), progress);

                // Update helper
                if(mField.getShowHelpers()) Boast.makeText(mContext, String.valueOf(progress), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void render(Field field){
        mField = field;
        if(mField.getValue() != null){
            // The value is parsed from its string form, so an Integer 3 and a String "3" both give
            // 3; non-numeric text throws NumberFormatException, and SeekBar clamps out-of-range
            // progress to 0..max.
            int value = Integer.valueOf(mField.getValue().toString());
            mSeekRating.setProgress(value);
        } else {
            mSeekRating.setProgress(0);
        }

        // Labels
        if(mField.getLabelHidden()) mName.setVisibility(View.GONE);
    }

    // Interface: Field Rules
    @Override
    public void setEnabled(Boolean enabled){
        // Only the bar is toggled; the caption keeps its enabled state.
        mSeekRating.setEnabled(enabled);
    }

    // Interface: Field Refresh
    @Override
    public void clearValue(){
        mSeekRating.setProgress(0);
    }
}
