/*
 * Shows a field's stored value as read-only text under an optional label, styled with the field's
 * background and font colors. The constructor inflates the label layout, binds the hosting
 * Activity as a FieldListener, and hides both text views. It then calls render, which fills in the
 * name and value and makes them visible again. The context must be an Activity that implements
 * FieldListener, or construction throws.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Utilities;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Variable extends LinearLayout implements FieldRuleListener, FieldRefreshListener {
    private Context mContext = null;
    private FieldListener mListener;
    private Field mField;
    private TextView mName, mDescription;

    public Variable(Context contextIn, Field fieldIn) {
        super(contextIn);

        this.mContext = contextIn;
        this.mField = fieldIn;

        this.initialize();
        this.render(mField);
    }

    private void initialize() {
        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_text_label, this);

        // The cast to Activity throws its own ClassCastException for a non-Activity context before
        // the try block runs. Only the FieldListener cast is rethrown with the clearer message.
        Activity a = (Activity) this.mContext;
        try {
            this.mListener = (FieldListener) a;
        } catch (ClassCastException e) {
            throw new ClassCastException(a.toString() + " must implement FieldListener");
        }

        this.mName = findViewById(R.id.name);
        // Both views start hidden, and setName and setDescription make them visible. A field with
        // an empty name therefore keeps its label hidden.
        this.mName.setVisibility(View.GONE);
        this.mDescription = findViewById(R.id.description);
        this.mDescription.setVisibility(View.GONE);
    }

    public void render(Field fieldIn) {
        String fieldNameStr = this.mField.getFieldName();
        // The name is applied only when it is non-empty; otherwise the label stays as initialize
        // left it.
        if (fieldNameStr.length() > 0) {
            this.setName(this.mField.getFieldName());
        }

        if (mField.getValue() != null) {
            // This is the fallback text for value types not matched below, such as a Boolean,
            // produced with String.valueOf.
            String tempValueStr = String.valueOf(mField.getValue());
            if (mField.getValue() instanceof  String) {
                tempValueStr = ((String) mField.getValue());
            } else if (mField.getValue() instanceof  Integer) {
                tempValueStr = (mField.getValue()).toString();
            } else if (mField.getValue() instanceof  Long) {
                tempValueStr = (mField.getValue()).toString();
            } else if (mField.getValue() instanceof  Double) {
                // Doubles are cut down, not rounded to nearest. With 2 decimal positions, 3.456
                // gives "3.45" and -3.456 gives "-3.46", because FLOOR rounds toward negative
                // infinity.
                if (mField.getDecimalPositions() > 0) {
                    NumberFormat decimalFormat = new DecimalFormat("#");
                    decimalFormat.setMaximumFractionDigits(mField.getDecimalPositions());
                    decimalFormat.setRoundingMode(RoundingMode.FLOOR);
                    tempValueStr = decimalFormat.format(this.mField.getValue());
                } else {
                    // With zero or fewer decimal positions, intValue truncates toward zero: 7.9
                    // gives "7" and -7.9 gives "-7".
                    tempValueStr = Integer.toString(((Double) this.mField.getValue()).intValue());
                }
            }

            this.setDescription(tempValueStr);
        } else {
            // A null value still makes the description view visible, showing an empty string.
            this.setDescription("");
        }
        // This runs after setName, so labelHidden overrides the visibility that setName set.
        if (this.mField.getLabelHidden()) {
            this.mName.setVisibility(View.GONE);
        }

        // Color.parseColor throws IllegalArgumentException for an unrecognised string, so a
        // non-blank color must be a valid color string such as "#RRGGBB".
        if (!Utilities.stringIsBlank(this.mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(this.mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }
        if (!Utilities.stringIsBlank(this.mField.getFontColor())) {
            this.mName.setTextColor(Color.parseColor(mField.getFontColor()));
            this.mDescription.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            this.mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            this.mDescription.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    private void setName(String valueIn) {
        this.mName.setText(valueIn);
        this.mName.setVisibility(View.VISIBLE);
    }

    private void setDescription(String valueIn) {
        this.mDescription.setText(valueIn);
        this.mDescription.setVisibility(View.VISIBLE);
    }

    /**
     * This overload takes a Boolean and is separate from View.setEnabled(boolean). It toggles only
     * the two text views, and a null argument throws on unboxing.
     */
    public void setEnabled(Boolean enabledIn) {
        this.mDescription.setEnabled(enabledIn);
        this.mName.setEnabled(enabledIn);
    }

    /**
     * Leaves both the view and the field unchanged.
     */
    public void clearValue() {

    }
}
