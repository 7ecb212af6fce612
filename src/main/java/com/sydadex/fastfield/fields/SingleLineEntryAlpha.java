/*
 * Shows a labelled single-line text entry configured from a Field model and reports its value to
 * the hosting activity, which serves as the FieldListener. Typing is debounced: the text watcher
 * stores the latest text, hides the shared add-new menu item, raises
 * GlobalState.pendingValueReports once per burst and reposts a delayed message. The handler then
 * reports the value and lowers the counter again. The render method copies the model value into
 * the entry with events muted, so that programmatic text changes write to the model instead of
 * scheduling a report. When the entry loses focus, minimum and maximum lengths are checked if they
 * are enabled.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

public class SingleLineEntryAlpha extends LinearLayout implements FieldRuleListener, FieldRefreshListener {

    /**
     * The constructor assigns mContext and mField before calling initialize, because initialize
     * reads both of them. The render call comes after initialize because it uses the mName and
     * mEntry views found there.
     */
    public SingleLineEntryAlpha(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;

        initialize();
        render(mField);
    }

    private Context mContext;

    private FieldListener mListener;
    private Field mField;
    private TextView mName;
    private EditText mEntry;

    /**
     * While this is false, onTextChanged only copies the text into mField and schedules nothing.
     * The render method clears it around its setText calls and sets it back only when
     * mField.isEnableEvents() is true.
     */
    private Boolean mEnableEvents = true;

    /**
     * Holds the latest text seen by the watcher, or the truncated text from the max-length check.
     * The handler reads it when the delayed message fires.
     */
    private String finalString;
    /**
     * True while this view has added one to the shared pending counter and its report has not yet
     * fired.
     */
    private boolean holdsPendingReport = false;

    private final int REPORT_VALUE = 1;
    private final long REPORT_DELAY_IN_MS = 2000;

    // Reports the typed value once the user has stopped typing for the trigger delay
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Fires only after REPORT_DELAY_IN_MS of no typing, because every text change
            // removes the pending message and posts a new one. For example, keys at 0 ms and 1500
            // ms give one report at 3500 ms.
            if (msg.what == REPORT_VALUE) {
                // An empty entry is reported as null, not as an empty string.
                if (finalString != null && finalString.length() > 0) {
                    mListener.onValueChanged(mField.getFieldKey(), finalString);
                    GlobalState.getInstance().pendingValueReports--;
                    holdsPendingReport = false;
                    Utilities.logInfo("************SingleLineEntryAlpha #1", "DECREMENT shouldBeVisible = " + GlobalState.getInstance().pendingValueReports);
                    // The menu item comes back only when every field's pending report has fired.
                    // For example, with two fields pending the counter goes from 2 to 1, so the
                    // item stays hidden, and then to 0, so it is shown again, but only in a
                    // multi-subform.
                    if (GlobalState.getInstance().addNewMenuItem != null && GlobalState.getInstance().pendingValueReports <= 0 && GlobalState.getInstance().isMultiSubform) {
                        GlobalState.getInstance().addNewMenuItem.setVisible(true);
                        holdsPendingReport = false;
                    }
                } else {
                    mListener.onValueChanged(mField.getFieldKey(), null);
                    GlobalState.getInstance().pendingValueReports--;
                    holdsPendingReport = false;
                    Utilities.logInfo("************SingleLineEntryAlpha #2", "DECREMENT shouldBeVisible = " + GlobalState.getInstance().pendingValueReports);
                    if (GlobalState.getInstance().addNewMenuItem != null && GlobalState.getInstance().pendingValueReports <= 0 && GlobalState.getInstance().isMultiSubform) {
                        GlobalState.getInstance().addNewMenuItem.setVisible(true);
                        holdsPendingReport = false;
                    }
                }
            }
        }

    };

    private void initialize() {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.field_singleline_entry_alpha, this);

        // The hosting Activity itself is used as the listener. An activity that does not implement
        // FieldListener raises a ClassCastException that names the activity.
        Activity context = (Activity) mContext;
        try {
            mListener = (FieldListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString()
                    + " must implement FieldListener");
        }

        mName = findViewById(R.id.name);
        mEntry = findViewById(R.id.entry);

        // Flags are ORed onto the text class. For example, a secure field with spell check off
        // gets TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD | TYPE_TEXT_FLAG_NO_SUGGESTIONS.
        int inputType = InputType.TYPE_CLASS_TEXT;

        if (mField.getSecure()) {
            inputType = inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }

        if (mField.getNoSpellCheck()) {
            inputType = inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }

        // Format names must match exactly, and unknown values leave the input type as it is.
        // Lowercase is enforced by an input filter rather than a keyboard flag.
        if(!Utilities.stringIsBlank(mField.getFormat())) {
            switch (mField.getFormat()) {
                case "UPPER":
                case "UPPERCASE":
                    inputType = inputType | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                    break;

                case "LOWER":
                case "LOWERCASE":
                    mEntry.setFilters(new InputFilter[]{new NoCapsFilter()});
                    break;

                case "SENTENCE":
                    inputType = inputType | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                    break;

                default:
                    break;
            }
        }

        if (inputType > 0) {
            mEntry.setInputType(inputType);
        }

        mEntry.addTextChangedListener(textWatcher);
        mEntry.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Lengths are checked only when focus leaves the entry. A text that is too short
                // shows a dialog and leaves it unchanged, with OK returning focus to the entry. A
                // maximum length of 0 turns off the upper check.
                if (!hasFocus) {
                    if (mField.getEnableMinMaxValues() && mEntry.getText().length() < mField.getMinLength()) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                        alert.setTitle("Minimum characters for this field were not supplied");
                        alert.setMessage("This field requires a minimum of " + mField.getMinLength() + " characters, "
                                + "but only " + mEntry.getText().length() + " have been added." + " "
                                + "Please add the required number of characters.");

                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mEntry.requestFocus();
                            }
                        });
                        alert.show();
                    } else if (mField.getEnableMinMaxValues() && mEntry.getText().length() > mField.getMaxLength() && mField.getMaxLength() > 0) {
                        // For example, with a maximum of 5, "abcdefg" becomes "abcde".
                        finalString = mEntry.getText().toString();
                        finalString = finalString.substring(0, mField.getMaxLength());
                        // Setting the text fires onTextChanged, so the truncated text is reported
                        // after the usual delay, or written straight to the model when events are
                        // muted.
                        mEntry.setText(finalString);
                        mEntry.setSelection(mEntry.getText().length());

                        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                        alert.setTitle("Maximum number of characters exceeded for this field");
                        alert.setMessage("This field allows a maximum of " + mField.getMaxLength() + " characters." + " " + "The text has been truncated to the maximum size.");
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                        alert.show();
                        // Only the truncation branch hides the keyboard. The too-short branch
                        // keeps the user editing.
                        hideKeyBoard(mEntry);
                    }
                }
            }
        });
    }

    /**
     * Lowercases any inserted text that contains an uppercase letter and keeps its spans, so
     * pasting "AbC" inserts "abc". It returns null when there is no uppercase letter, and Android
     * then accepts the input unchanged.
     */
    public static class NoCapsFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (Character.isUpperCase(source.charAt(i))) {
                    // Only the range from start to end that is being inserted is copied and
                    // lowercased.
                    char[] v = new char[end - start];
                    TextUtils.getChars(source, start, end, v, 0);
                    String s = new String(v).toLowerCase();

                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(s);
                        TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                        return sp;
                    } else {
                        return s;
                    }
                }
            }

            return null;
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            if (!mEnableEvents) {
                mField.setValue(s.toString());
                return;
            }

            finalString = s.toString();
            // Removing the pending message restarts the delay on every keystroke, so only the last
            // text of a burst gets reported.
            handler.removeMessages(REPORT_VALUE);
            // Hides the add-new menu item while a value report is still outstanding. The handler
            // shows it again once the counter reaches zero.
            if (GlobalState.getInstance().addNewMenuItem != null && GlobalState.getInstance().addNewMenuItem.isVisible()) {
                GlobalState.getInstance().addNewMenuItem.setVisible(false);
            }

            // The flag keeps a burst of keystrokes from raising pendingValueReports more than once.
            // The handler lowers it once per report.
            if (!holdsPendingReport) {
                GlobalState.getInstance().pendingValueReports++;
                holdsPendingReport = true;
            }

            Utilities.logInfo("************SingleLineEntryAlpha #1", "INCREMENT shouldBeVisible = " + GlobalState.getInstance().pendingValueReports);
            handler.sendEmptyMessageDelayed(REPORT_VALUE, REPORT_DELAY_IN_MS);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    /**
     * Reads mField, the model passed to the constructor, and saves the cursor position first so it
     * can be put back after the text is replaced.
     */
    @Override
    public void render(Field field) {
        int cursorPosition = mEntry.getSelectionStart();

        mName.setText(mField.getFieldName());

        String hint = mField.getPlaceholderText();
        if (!Utilities.stringIsBlank(hint)) {
            mEntry.setHint(hint);
            mEntry.setHintTextColor(Color.GRAY);
        }

        if (mField.getValue() != null) {
            // The text is replaced only when it differs, so re-rendering an unchanged value
            // neither moves the cursor nor fires the watcher.
            if (!mField.getValue().equals(mEntry.getText().toString())) {
                mEnableEvents = false;
                mEntry.setText(String.valueOf(mField.getValue()));
                if (mField.isEnableEvents()) {
                    mEnableEvents = true;
                }
            }
        } else {
            mEnableEvents = false;
            // A null model value clears the entry, with events muted so the clearing is not
            // reported.
            mEntry.setText(null);
            if (mField.isEnableEvents()) {
                mEnableEvents = true;
            }
        }

        if (mField.getLabelHidden()) {
            mName.setVisibility(View.GONE);
        }

        // Colors go through Color.parseColor, which throws IllegalArgumentException on strings it
        // cannot parse. Blank values fall back to the defaults from Utilities.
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

        // The saved cursor position can lie past the end of a shorter new value. For example, a
        // cursor at 8 with a new text of length 3 makes setSelection throw, and the exception is
        // swallowed so the cursor stays where setText left it.
        try {
            mEntry.setSelection(cursorPosition);
        } catch (Exception e) {

        }
    }

    /**
     * Enables or disables the label and the entry together.
     */
    @Override
    public void setEnabled(Boolean enabled) {
        mEntry.setEnabled(enabled);
        mName.setEnabled(enabled);
    }

    @Override
    public void clearValue() {

    }

    /**
     * Hides the soft keyboard for the window that holds the given view, using HIDE_NOT_ALWAYS. A
     * null view does nothing.
     */
    public void hideKeyBoard(View viewToHide) {
        if (viewToHide != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(viewToHide.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
