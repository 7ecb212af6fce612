/*
 * Multi-line text field view. It inflates its layout, builds the keyboard input flags from the
 * field's format and flags, and reports typed text to the hosting activity through FieldListener
 * one second after typing pauses. While a delayed report is waiting, this view holds one unit of
 * the shared GlobalState.pendingValueReports counter and hides the add-new menu item. The handler,
 * or clearing the text, releases that unit and may show the item again. render copies the model
 * value into the EditText with reporting switched off, and losing focus checks the text against
 * the minimum and maximum lengths.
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
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Multi-line text field. Typed text is reported to the hosting activity after a pause, and while a
 * report is pending the shared "add new" menu item is hidden through the GlobalState
 * pendingValueReports counter.
 */
public class MultiLineEntry extends LinearLayout implements com.sydadex.fastfield.fields.FieldRuleListener, com.sydadex.fastfield.fields.FieldRefreshListener {

    private Context mContext;
    private Field mField;
    private TextView mName; // Field name label
    private EditText mEntry; // Current value of the field

    private FieldListener mListener;
    /**
     * Message code for the delayed report; the handler ignores messages with any other what value.
     */
    private final int REPORT_VALUE = 1;

    /**
     * When false, onTextChanged only copies the text into mField, with no report and no change to
     * the shared counter; render switches it off around its own setText calls.
     */
    private Boolean mEnableEvents = true;

    /**
     * Each change removes the waiting message and posts a new one, so the report fires one second
     * after the last change; changes at 0, 400 and 900 ms give a single report at about 1900 ms.
     */
    private final long REPORT_DELAY_IN_MS = (1000);
    private Handler handler;
    /**
     * Latest non-empty text, written by onTextChanged or by focus-loss truncation and read when
     * the delayed message fires.
     */
    private String finalString;
    /**
     * Keeps this field from adding more than once to pendingValueReports. It is cleared when this
     * field's hold on the counter is released.
     */
    private boolean holdsPendingReport = false;

    /**
     * initialize must run before render, because render uses the views that initialize looks up;
     * the context must be an Activity that implements FieldListener.
     */
    public MultiLineEntry(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    /**
     * Need to initialize handler
     */
    {
        // Created in an instance initializer, which runs before the constructor body, so the
        // handler exists before initialize attaches the text watcher; the no-argument Handler uses
        // the looper of the thread that builds the view.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == REPORT_VALUE) {
                    // Sends whatever finalString holds when the message fires, which is the text
                    // after the last scheduled change.
                    mListener.onValueChanged(mField.getFieldKey(), finalString);
                    if (holdsPendingReport) {
                        GlobalState.getInstance().pendingValueReports--;
                        holdsPendingReport = false;
                    }
                    Utilities.logInfo("************SingleLineEntryNumeric #1", "DECREMENT shouldBeVisible = " + GlobalState.getInstance().pendingValueReports);
                    // The item returns only when no field still holds the counter and the form is
                    // a multi-subform; with two fields waiting the count is 2, the first report
                    // leaves 1 and keeps the item hidden, and the second brings it to 0 and shows
                    // it.
                    if ((GlobalState.getInstance().addNewMenuItem != null) && (GlobalState.getInstance().pendingValueReports <= 0) && (GlobalState.getInstance().isMultiSubform)) {
                        GlobalState.getInstance().addNewMenuItem.setVisible(true);
                        // The hold was released above, so the next edit adds to the counter
                        // again.
                        holdsPendingReport = false;
                    }
                }
            }
        };
    }

    private void initialize() {
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.field_multiline_entry, this);
        // The context is cast to Activity before the FieldListener check, so a context that is not
        // an Activity fails here.
        Activity activity = (Activity) mContext;

        // The hosting activity must receive value changes
        try {
            // The cast failure is rethrown with a message that names the activity.
            mListener = ((FieldListener) activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FieldListener");
        }

        mName = findViewById(R.id.name);
        mEntry = findViewById(R.id.entry);

        // Input type attribute flag(s)
        int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;

        // Check to see if format hint was supplied and adjust capitalization accordingly
        if (!Utilities.stringIsBlank(mField.getFormat())) {

            // Available options: UPPER, SENTENCE, LOWER
            switch (mField.getFormat()) {

                // Matching is exact and case-sensitive; a format outside these three leaves the
                // base text and multi-line flags.
                case "UPPER":
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                    break;
                case "SENTENCE":
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                    break;
                case "LOWER":
                    // LOWER leaves the input type alone and instead sets NoCapsFilter as the
                    // EditText's only input filter, replacing any filters it had.
                    mEntry.setFilters(new InputFilter[]{new SingleLineEntryAlpha.NoCapsFilter()});
                    break;
            }

        }

        // Add attributes to input type if they were supplied in the json data, otherwise leave them out
        if (!mField.getNoCapitalize()) {
            // Sentence capitalization is OR'd in unless noCapitalize is set, so UPPER also carries
            // CAP_SENTENCES, and LOWER gets a sentence-caps keyboard while its filter still
            // applies.
            inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | inputType;
        }
        if (mField.getNoSpellCheck()) {
            inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | inputType;
        }

        // Only use input type if at least one flag was added
        if (inputType > 0)
            mEntry.setInputType(inputType);

        // Report value changes as the user types
        mEntry.addTextChangedListener(textWatcher);

        mEntry.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {

                        // Checked only when min/max checking is enabled; with minLength 10 and 4
                        // characters typed, the dialog appears and OK puts focus back on the
                        // entry.
                        if ((mField.getEnableMinMaxValues()) && (mEntry.getText().length() < mField.getMinLength())) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                            alertDialog.setTitle("Minimum characters for this field were not supplied");
                            alertDialog.setMessage("This field requires a minimum of " + mField.getMinLength() + " characters, but only " + mEntry.getText().length() + " have been added. Please add the required number of characters.");
                            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mEntry.requestFocus();
                                }
                            });
                            alertDialog.show();
                        } else if ((mField.getEnableMinMaxValues()) && (mEntry.getText().length() > mField.getMaxLength()) && (mField.getMaxLength() > 0)) {
                            finalString = mEntry.getText().toString();
                            finalString = finalString.substring(0, mField.getMaxLength());
                            // setText fires the text watcher, so the shortened text goes out
                            // through the normal delayed report when events are on.
                            mEntry.setText(finalString);
                            // Puts the caret at the end of the shortened text.
                            mEntry.setSelection(mEntry.getText().length());
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                            alertDialog.setTitle("Maximum number of characters exceeded for this field");
                            alertDialog.setMessage("This field allows a maximum of " + mField.getMaxLength() + "characters. The text has been truncated to the maximum size.");
                            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alertDialog.show();
                        }
                }
            }
        });
    }

    // Text watcher that reports the value after the user pauses typing for the trigger delay.
    // Clearing the text reports a null value immediately.
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // First check for enable events to false, set value without any other logic then
            if (!mEnableEvents) {
                // Stores the text in the model without reporting it, which keeps render's own
                // setText calls from scheduling reports.
                mField.setValue(s.toString());
                return;
            }

            finalString = s.toString();
            if (finalString.length() > 0) {
                // Cancels any report still waiting, so only the latest scheduled one fires.
                handler.removeMessages(REPORT_VALUE);
                if ((GlobalState.getInstance().addNewMenuItem != null) && (GlobalState.getInstance().addNewMenuItem.isVisible())) {
                    GlobalState.getInstance().addNewMenuItem.setVisible(false);
                }
                // The counter goes up once per waiting period, however many keystrokes arrive
                // before the report.
                if (!holdsPendingReport) {
                    GlobalState.getInstance().pendingValueReports++;
                    holdsPendingReport = true;
                }
                handler.sendEmptyMessageDelayed(REPORT_VALUE, REPORT_DELAY_IN_MS);
            } else {
                // Empty text cancels any waiting report and sends null at once, with no delay.
                handler.removeMessages(REPORT_VALUE);
                mListener.onValueChanged(mField.getFieldKey(), null);
                if (holdsPendingReport) {
                    GlobalState.getInstance().pendingValueReports--;
                    holdsPendingReport = false;
                }
                Utilities.logInfo("************SingleLineEntryNumeric #1", "DECREMENT shouldBeVisible = " + GlobalState.getInstance().pendingValueReports);
                // Unlike the handler, this path shows the item without checking isMultiSubform.
                if ((GlobalState.getInstance().addNewMenuItem != null) && (GlobalState.getInstance().pendingValueReports <= 0)) {
                    GlobalState.getInstance().addNewMenuItem.setVisible(true);
                    holdsPendingReport = false;
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void render(Field field) {

        // Reads from the stored mField, the field passed to the constructor, not from the
        // argument.
        mName.setText(mField.getFieldName());

        // Set the placeholder text if one was included in the json definition
        String placeHolderText = mField.getPlaceholderText();
        // The placeholder is expected to be non-null; an empty string leaves the layout's hint as
        // it is.
        if (placeHolderText.length() > 0) {
            mEntry.setHint(placeHolderText);
            mEntry.setHintTextColor(Color.GRAY);
        }

        if (mField.getValue() == null) {
            // Events stay off after setting the text unless the field's own isEnableEvents flag is
            // set.
            mEnableEvents = false;
            mEntry.setText(null);
            if (mField.isEnableEvents()) {
                mEnableEvents = true;
            }

        } else {
            // When the text already equals the value, setText is skipped, so the current text and
            // caret are not reset.
            if (!mField.getValue().equals(mEntry.getText().toString())) {
                mEnableEvents = false;
                mEntry.setText(String.valueOf(mField.getValue()));
                if (mField.isEnableEvents()) {
                    mEnableEvents = true;
                }
            }
        }

        // If label should be hidden, do so
        if (mField.getLabelHidden())
            mName.setVisibility(GONE);

        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            // Colors go through Color.parseColor, so the strings must be formats it accepts, such
            // as #RRGGBB or a named color.
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mEntry.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mEntry.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }

    }

    // Enable or disable the description input line
    @Override
    public void setEnabled(Boolean e) {
        // Enables or disables both the entry and its label together.
        mEntry.setEnabled(e);
        mName.setEnabled(e);
    }

    @Override
    public void clearValue() {
    }
}
