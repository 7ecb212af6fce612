/*
 * Displays a computed value with an optional prefix and suffix beside it and a label. initialize
 * hides the prefix and suffix views when those strings are blank, and stretches or right-aligns
 * the value to fill the space. render then fills the texts, formats numeric values to the field's
 * decimal places and applies colours. Both steps read mField, so the constructor sets it before
 * calling them.
 */
package com.sydadex.fastfield.fields;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Utilities;

import java.text.DecimalFormat;

public class ComputedLabel extends LinearLayout implements FieldRefreshListener, FieldRuleListener {

    private Context mContext;
    private TextView mName, mPrefix, mValue, mSuffix;
    private View mSeparator;
    private Field mField;

    public ComputedLabel(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_computed_label, this);
        mName = findViewById(R.id.name);
        mSuffix = findViewById(R.id.suffix);
        mPrefix = findViewById(R.id.prefix);
        mValue = findViewById(R.id.value);
        if (Utilities.stringIsBlank(mField.getFieldSuffix())) {
            // The value view's layout params are cast to RelativeLayout.LayoutParams, so the
            // layout must place it inside a RelativeLayout. Without a suffix, the value is pinned
            // to the right edge.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mValue.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mValue.setLayoutParams(params);
            mSuffix.setVisibility(View.GONE);
        }
        if (Utilities.stringIsBlank(mField.getFieldPrefix())) {
            mValue.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            mPrefix.setVisibility(View.GONE);
        }
        // The separator is looked up only when a prefix or suffix exists, so mSeparator stays null
        // otherwise.
        if (!Utilities.stringIsBlank(mField.getFieldPrefix()) || !Utilities.stringIsBlank(mField.getFieldSuffix())) {
            mSeparator = findViewById(R.id.separator);
            mSeparator.setVisibility(View.VISIBLE);
        }
        setBackgroundColor(Color.rgb(207, 235, 253));
    }

    @Override
    public void render(Field field) {
        // getFieldName must not return null, since its length is read directly.
        if (mField.getFieldName().length() > 0) {
            mName.setText(mField.getFieldName());
            mName.setVisibility(View.VISIBLE);
        }
        if (!Utilities.stringIsBlank(mField.getFieldSuffix())) {
            mSuffix.setText(mField.getFieldSuffix());
        }
        if (!Utilities.stringIsBlank(mField.getFieldPrefix())) {
            mPrefix.setText(mField.getFieldPrefix());
        }
        if (mField.getValue() != null) {
            String computedValue;
            // Unless forced to a string, the value is parsed as a double and formatted with
            // grouping and exactly getDecimalPositions fraction digits in the default locale. For
            // example, 1234.5 with 2 positions becomes 1,234.50 under a comma-grouping locale, and
            // 0.5 becomes 0.50 because at least one integer digit is kept.
            if (!mField.getForceToString()) {
                try {
                    double doubleValue = Double.parseDouble(String.valueOf(mField.getValue()));
                    DecimalFormat formatter = new DecimalFormat("#");
                    formatter.setGroupingUsed(true);
                    formatter.setGroupingSize(3);
                    formatter.setMinimumFractionDigits(mField.getDecimalPositions());
                    formatter.setMaximumFractionDigits(mField.getDecimalPositions());
                    formatter.setMinimumIntegerDigits(1);
                    computedValue = formatter.format(doubleValue);
                } catch (Exception e) {
                    computedValue = String.valueOf(String.valueOf(mField.getValue()));
                }
            } else {
                computedValue = String.valueOf(String.valueOf(mField.getValue()));
            }
            // An empty result and a null value both clear the text but keep the view visible.
            if (computedValue.length() > 0) {
                mValue.setText(computedValue);
                mValue.setVisibility(View.VISIBLE);
            } else {
                mValue.setText(null);
                mValue.setVisibility(View.VISIBLE);
            }
        } else {
            mValue.setText(null);
            mValue.setVisibility(View.VISIBLE);
        }
        if (mField.getLabelHidden()) {
            mName.setVisibility(View.GONE);
        }
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            // This is the same light blue that initialize sets, used when no custom background is
            // given.
            setBackgroundColor(Color.rgb(207, 235, 253));
        }
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mValue.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    @Override
    public void clearValue() {
    }

    @Override
    public void setEnabled(Boolean bool) {
        // Only the label is toggled; a null Boolean throws on unboxing.
        mName.setEnabled(bool);
    }

}
