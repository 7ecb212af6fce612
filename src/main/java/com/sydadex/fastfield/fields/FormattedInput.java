package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Utilities;

/**
 * A text entry that fits what is typed to the field's display mask, where each '#' takes one digit
 * and every other character is written as is. With mask "(###) ###-####", typing 5551234567 shows
 * "(555) 123-4567". The masked text reaches the hosting activity's FieldListener after a pause in
 * typing, or when the entry loses focus.
 */
public class FormattedInput extends LinearLayout implements FieldRuleListener, FieldRefreshListener {

    public static final char MASK_DIGIT = '#';

    private static final long REPORT_DELAY_IN_MS = 2000;

    private Context mContext;
    private FieldListener mListener;
    private Field mField;
    private TextView mName;
    private EditText mEntry;

    private Boolean mEnableEvents = true;
    private boolean mFormatting = false;
    private boolean mReportPending = false;

    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable reportValue = new Runnable() {
        @Override
        public void run() {
            mReportPending = false;
            String text = mEntry.getText().toString();
            // An empty entry is reported as null, not as an empty string.
            mListener.onValueChanged(mField.getFieldKey(), text.length() > 0 ? text : null);
        }
    };

    public FormattedInput(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;

        initialize();
        render(mField);
    }

    private void initialize() {
        // The context must be an Activity that implements FieldListener.
        Activity activity = (Activity) mContext;
        try {
            mListener = (FieldListener) activity;
        } catch (ClassCastException castException) {
            throw new ClassCastException(activity.toString() + " must implement FieldListener");
        }

        setOrientation(VERTICAL);
        int padding = (int) Utilities.convertDpToPixel(8);
        setPadding(padding, padding, padding, padding);

        mName = new TextView(mContext);
        addView(mName);

        mEntry = new EditText(mContext);
        // A mask only takes digits; its other characters are written by the formatting.
        mEntry.setInputType(Utilities.stringIsBlank(mField.getDisplayMask()) ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_PHONE);
        mEntry.setSingleLine(true);
        addView(mEntry);

        mEntry.addTextChangedListener(textWatcher);
        mEntry.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the entry reports a pending value at once.
                if (!hasFocus && mReportPending) {
                    handler.removeCallbacks(reportValue);
                    reportValue.run();
                }
            }
        });
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mFormatting) {
                return;
            }

            String masked = fillValueWithMask(s.toString(), mField.getDisplayMask());
            if (!masked.equals(s.toString())) {
                // Replacing the text calls this watcher again; the flag skips that call.
                mFormatting = true;
                s.replace(0, s.length(), masked);
                mFormatting = false;
                mEntry.setSelection(s.length());
            }

            // While events are off (render() is setting the text, or no rule, calculation or
            // memory needs this field) the text goes straight to the field and is not reported.
            if (!mEnableEvents) {
                mField.setValue(s.toString());
                return;
            }

            // Each change restarts the delay, so a burst of typing gives one report.
            handler.removeCallbacks(reportValue);
            mReportPending = true;
            handler.postDelayed(reportValue, REPORT_DELAY_IN_MS);
        }
    };

    /**
     * Fits the digits of the value to the mask: each '#' takes the next digit and the other mask
     * characters are copied, up to the last digit. A value that already has the mask's form (in
     * full or in part) is returned as it is. A blank mask or a null value returns the value.
     * For example, with "(###) ###-####": "5551234567" and "(555) 123-4567" both give
     * "(555) 123-4567", "555" gives "(555", and digits past the mask are dropped.
     */
    public static String fillValueWithMask(String value, String mask) {
        if (value == null || Utilities.stringIsBlank(mask)) {
            return value;
        }

        if (fitsMask(value, mask)) {
            return value;
        }

        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            if (Character.isDigit(value.charAt(i))) {
                digits.append(value.charAt(i));
            }
        }

        StringBuilder result = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length() && next < digits.length(); i++) {
            char maskChar = mask.charAt(i);
            if (maskChar == MASK_DIGIT) {
                result.append(digits.charAt(next++));
            } else {
                result.append(maskChar);
            }
        }
        return result.toString();
    }

    /**
     * True when every character of the value is a digit where the mask has '#' and the mask's own
     * character elsewhere, so "(555) 1" fits "(###) ###-####".
     */
    private static boolean fitsMask(String value, String mask) {
        if (value.length() > mask.length()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char maskChar = mask.charAt(i);
            if (maskChar == MASK_DIGIT ? !Character.isDigit(value.charAt(i)) : value.charAt(i) != maskChar) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void render(Field field) {
        mName.setText(mField.getFieldName());

        // The hint is the placeholder text, or else the mask itself.
        String hint = !Utilities.stringIsBlank(mField.getPlaceholderText()) ? mField.getPlaceholderText() : mField.getDisplayMask();
        if (!Utilities.stringIsBlank(hint)) {
            mEntry.setHint(hint);
            mEntry.setHintTextColor(Color.GRAY);
        }

        String value = mField.getValue() != null ? String.valueOf(mField.getValue()) : "";
        if (!value.equals(mEntry.getText().toString())) {
            // Events are off while the stored value is loaded, so loading is not a change. They
            // come back on only if the field allows events.
            mEnableEvents = false;
            mEntry.setText(value);
            mEntry.setSelection(mEntry.getText().length());
        }
        mEnableEvents = mField.isEnableEvents();

        mName.setVisibility(mField.getLabelHidden() ? View.GONE : View.VISIBLE);

        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mEntry.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mEntry.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    @Override
    public void setEnabled(Boolean enabled) {
        mEntry.setEnabled(enabled);
        mName.setEnabled(enabled);
    }

    /**
     * Empties the entry; the cleared value is reported like any other change.
     */
    @Override
    public void clearValue() {
        mEntry.setText(null);
    }
}
