/*
 * Shows one numeric form field as an Android view: a label, an optional prefix and suffix, and an
 * EditText whose keyboard is set up from the field's decimal and range settings. The constructor
 * builds a delayed-report Handler and a TextWatcher, then initialize() inflates the layout, wires
 * the focus listener and attaches the watcher, and render() fills the views from the Field. Edits
 * are checked by the private validate methods, which can open an AlertDialog that restores the
 * last accepted text. Accepted edits are committed and reported to the hosting Activity's
 * FieldListener once typing pauses for REPORT_DELAY_IN_MS, and while a report is pending the
 * shared GlobalState.pendingValueReports count is raised and the add-new menu item hidden. A
 * static validate applies the same decimal and range rules for other callers and returns an error
 * message or null.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class SingleLineEntryNumeric extends LinearLayout implements FieldRuleListener, FieldRefreshListener{
    private TextView mName;
    private TextView mSuffix;
    private TextView mPrefix;
    private View mSeparator;
    private EditText mEntry;
    private Context mContext;
    private Field mField;
    /**
     * Set to false by render() around each setText so onTextChanged takes its silent branch, which
     * validates and stores into the Field without calling the listener; it is set back to true
     * afterward only when the Field's isEnableEvents() is true.
     */
    private Boolean mEnableEvents = true;
    /**
     * Set when focus leaves the entry and cleared when focus returns with a valid value or when
     * the range dialog's OK is pressed; while it is set, a further focus loss neither validates
     * nor reports, so the posted requestFocus cannot start a loop.
     */
    private Boolean mRequestingFocus = false;
    private FieldListener mListener;
    /**
     * Verdict of the most recent validate call, shared by all three watcher callbacks. While
     * false, beforeTextChanged keeps its old snapshot and afterTextChanged schedules no report, so
     * a dialog's OK button can restore the text from before the rejected edit.
     */
    private boolean keepChange = true;
    /**
     * Caret start and full text captured just before each accepted edit; every validation dialog's
     * OK button writes these back into the Field and the entry.
     */
    private int previousPosition = -1;
    private String previousValue = "";
    /**
     * Keeps this field from adding more than one to pendingValueReports per pending edit.
     */
    private boolean holdsPendingReport = false;
    /**
     * Message code for the delayed commit; any queued copies are removed before a new one is
     * posted, so at most one is waiting.
     */
    private final int REPORT_VALUE = 1;
    /**
     * A report goes out only after this many milliseconds pass without another accepted edit.
     */
    private final long REPORT_DELAY_IN_MS = 2000;
    private Handler handler;
    /**
     * Text seen by the latest afterTextChanged; the handler reads it when the delayed message
     * fires, so the report carries the text as it stood when typing paused.
     */
    private String finalString;
    private TextWatcher textWatcher;

    public SingleLineEntryNumeric(Context context, Field field){
        super(context);
        mContext = context;
        mField = field;

        // Built with the no-argument constructor, so it runs on the Looper of the thread that
        // creates this view, and that thread must have one. It carries out the commit scheduled by
        // afterTextChanged.
        handler = new Handler() {
            @Override

            public void handleMessage(Message msg) {
                if (msg.what == REPORT_VALUE) {

                    // With a String value, the listener is told only when finalString differs from
                    // the stored value ignoring case; for example stored "12" and final "12" sends
                    // nothing, yet the pending count is still released below.
                    if (mField.getValue() instanceof String) {

                        if (!finalString.equalsIgnoreCase((String) mField.getValue())) {
                            mField.setValue(finalString);
                            mListener.onValueChanged(mField.getFieldKey(), (mField.getValue()));
                        }
                        // pendingValueReports counts fields with an uncommitted edit. This
                        // decrement pairs with the single increment guarded by holdsPendingReport,
                        // and the add-new menu item reappears only once the count falls to
                        // zero or below.
                        GlobalState.getInstance().pendingValueReports--;
                        holdsPendingReport = false;
                        if(GlobalState.getInstance().addNewMenuItem != null && GlobalState.getInstance().pendingValueReports <=0 && GlobalState.getInstance().isMultiSubform){
                            GlobalState.getInstance().addNewMenuItem.setVisible(true);
                        }
                    }
                    else {
                        // Here the value is null or a number. The report is skipped only when the
                        // value is null and the text is empty, and this branch passes finalString
                        // to the listener without storing it in the Field.
                        if(mField.getValue() != null || !finalString.equals("")) {
                            mListener.onValueChanged(mField.getFieldKey(), (finalString));
                        }
                        GlobalState.getInstance().pendingValueReports--;
                        holdsPendingReport = false;
                        // Unlike the String branch, this branch shows the menu item again without
                        // checking isMultiSubform.
                        if(GlobalState.getInstance().addNewMenuItem != null && GlobalState.getInstance().pendingValueReports <=0) {
                            GlobalState.getInstance().addNewMenuItem.setVisible(true);
                        }
                    }
                }
            }
        };

        textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged runs between beforeTextChanged and afterTextChanged, so the
                // keepChange left here decides whether afterTextChanged schedules a report.
                String localString = String.valueOf(s);
                if(mEnableEvents == false) {

                    // Programmatic text from render(): it is checked with every dialog enabled but
                    // the minimum ignored, and stored into the Field only when accepted.
                    keepChange = validate(localString, false);
                    if(keepChange)
                        mField.setValue(localString);
                }
                else {

                    // User typing: validate may lower keepChange and show its dialog. Passing
                    // aboveMin false enforces only the maximum while typing, so with a minimum of
                    // 10 the partial entry "1" on the way to "15" is accepted.
                    keepChange = true;
                    if(localString.length() > 0){
                        validate(localString, false);
                    }else{
                        // Clearing the box reports null at once, and also takes a pending slot and
                        // hides the menu item; afterTextChanged then schedules the usual delayed
                        // report for the empty text.
                        mListener.onValueChanged(mField.getFieldKey(), null);

                        if (GlobalState.getInstance().addNewMenuItem != null && GlobalState.getInstance().addNewMenuItem.isVisible()) {
                            GlobalState.getInstance().addNewMenuItem.setVisible(false);
                        }
                        if (!holdsPendingReport) {
                            GlobalState.getInstance().pendingValueReports++;
                            holdsPendingReport = true;
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The snapshot is updated only while edits are being accepted, so after a
                // rejection it still holds the last good text for the dialog's restore.
                if(keepChange) {
                    previousPosition = start;
                    previousValue = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recorded even for a rejected edit; that edit's dialog later sets the text back,
                // and that setText passes through this watcher again.
                finalString = s.toString();

                if(keepChange) {
                    // Cancelling the queued commit first means typing "1", "2", "3" less than two
                    // seconds apart yields a single report of "123" two seconds after the last
                    // key.
                    handler.removeMessages(REPORT_VALUE);

                    if(GlobalState.getInstance().addNewMenuItem !=null && GlobalState.getInstance().addNewMenuItem.isVisible()) {
                        GlobalState.getInstance().addNewMenuItem.setVisible(false);
                    }
                    if(!holdsPendingReport) {
                        GlobalState.getInstance().pendingValueReports++;
                        holdsPendingReport = true;
                    }

                    handler.sendEmptyMessageDelayed(REPORT_VALUE, REPORT_DELAY_IN_MS);
                }
            }
        };

        initialize();
        render(mField);
    }

    /**
     * Builds the range message used by the dialogs and by the static validate. With decimal
     * places, both bounds go through DecimalFormat with FLOOR rounding, so 99.999 at two places
     * prints as 99.99; without them the bounds are cast to int, which truncates toward zero, so
     * -2.5 and 10.9 print as -2 and 10.
     */
    private static String getErrorMessage(String what, double maxValue, double minValue, int decimalPlaces) {
        String errorMessage;
        if (decimalPlaces > 0) {
            DecimalFormat numberFormat = new DecimalFormat("#");
            numberFormat.setMaximumFractionDigits(decimalPlaces);
            numberFormat.setRoundingMode(RoundingMode.FLOOR);
            String mxVal = numberFormat.format(maxValue);
            String minVal = numberFormat.format(minValue);
            errorMessage = "An invalid value of '" + what + "' was entered.\n" +
                    "This field requires that the value be between " + minVal +
                    " and " + mxVal;

        } else {
            errorMessage = "An invalid value of '" + what + "' was entered.\n" +
                    "This field requires that the value be between " + (int) minValue +
                    " and " + (int) maxValue;
        }
        return errorMessage;
    }

    private void initialize(){
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates straight into this LinearLayout, so the findViewById calls below search its new
        // children.
        inflater.inflate(R.layout.field_singleline_entry_numeric, this);
        // The context must be an Activity that implements FieldListener; the cast to Activity is
        // outside the try, so a non-Activity context raises a plain ClassCastException, while an
        // Activity without the interface gets the rethrown one with a message.
        Activity context = ((Activity)mContext);
        try{
            mListener = (FieldListener)context;
        }catch(ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement FieldListener");
        }
        mName = findViewById(R.id.name);
        mSuffix = findViewById(R.id.suffix);
        mPrefix = findViewById(R.id.prefix);
        mEntry = findViewById(R.id.entry);

        // With no suffix, the entry is pinned to the right edge of its RelativeLayout parent in
        // place of the hidden suffix.
        if(Utilities.stringIsBlank(mField.getFieldSuffix())){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mEntry.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mEntry.setLayoutParams(layoutParams);
            mSuffix.setVisibility(GONE);
        }

        if(Utilities.stringIsBlank(mField.getFieldPrefix())){
            mEntry.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            mPrefix.setVisibility(GONE);
        }

        // True only when both prefix and suffix are non-blank; only then is the separator looked
        // up and shown.
        if(!(Utilities.stringIsBlank(mField.getFieldPrefix()) || Utilities.stringIsBlank(mField.getFieldSuffix()))){
            mSeparator = findViewById(R.id.separator);
            mSeparator.setVisibility(VISIBLE);
        }

        // Decides whether the keyboard offers a minus sign: yes when the minimum is negative or
        // when minimum and maximum are both 0. For example min -10 gives a signed keyboard, while
        // min 0 with max 100 gives an unsigned one.
        boolean hasMinMax = (mField.getMinValue() < 0) || (mField.getMinValue() == 0 && mField.getMaxValue() == 0);
        boolean hasDecimal = mField.getDecimalPositions() > 0;
        boolean isSecure = mField.getSecure();

        int inputType = InputType.TYPE_CLASS_NUMBER;

        // The decimal key is offered only when the field has decimal positions, so a whole-number
        // field cannot receive a '.' from this keyboard.
        if (hasDecimal) inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        if (hasMinMax) inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;

        if (inputType > 0) mEntry.setInputType(inputType);
        // Masking changes only how the digits are drawn; the numeric input type set above stays in
        // place.
        if (isSecure) mEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // Runs on both focus gain and focus loss. It first makes the Field value a String equal to
        // the entry text, then validates with range dialogs silenced: on gain a failure opens the
        // range dialog here, on loss it sends focus back.
        mEntry.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Text typed while the stored value is still null is adopted before the conversion
                // below.
                if (mField.getValue() == null && !Utilities.stringIsBlank(mEntry.getText().toString())) {
                    mField.setValue(mEntry.getText().toString());
                }

                if (mField.getValue() != null) {
                    // Numbers become text the same way render() converts them: Integer and Long by
                    // toString, Double by FLOOR-rounded DecimalFormat or by int truncation when no
                    // decimals are allowed.
                    if (mField.getValue() instanceof Integer) {
                        mField.setValue((mField.getValue().toString()));
                    }else if (mField.getValue() instanceof Long) {
                        mField.setValue((mField.getValue().toString()));
                    }else if (mField.getValue() instanceof Double) {
                        {
                            if(mField.getDecimalPositions() > 0 ) {
                                DecimalFormat numberFormat = new DecimalFormat("#");
                                numberFormat.setMaximumFractionDigits(mField.getDecimalPositions());
                                numberFormat.setRoundingMode(RoundingMode.FLOOR);
                                mField.setValue(numberFormat.format(mField.getValue()));
                            }else {
                                int intVal = ((Double) mField.getValue()).intValue();
                                mField.setValue(Integer.toString(intVal));
                            }
                        }
                    }

                    // Whatever the conversion produced, the entry text wins, so from here on the
                    // value is the entry's String and the String casts below hold.
                    if (! mEntry.getText().toString().equals(mField.getValue()))
                        mField.setValue(mEntry.getText().toString());

                    if (hasFocus) {
                        // showDialog false silences only the out-of-range dialog inside validate;
                        // the too-many-decimals and unparseable-text dialogs there can still
                        // appear.
                        if (!validate((String)mField.getValue(), true, false)) {
                            AlertDialog alertDialog;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(mField.getFieldName() + " - Invalid Number Entered");
                            builder.setMessage(getErrorMessage((String)mField.getValue(), mField.getMaxValue(), mField.getMinValue(), mField.getDecimalPositions()));
                            builder.setCancelable(false);
                            builder.setPositiveButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            mRequestingFocus = false;
                                            return;
                                        }
                                    });
                            alertDialog = builder.create();
                            alertDialog.show();
                            return;
                        } else {
                            mRequestingFocus = false;
                        }
                    } else if (!mRequestingFocus) {
                        mRequestingFocus = true;
                        if (!validate((String)mField.getValue(), true, false)) {
                            // Posting defers requestFocus until the current focus change has
                            // finished being dispatched.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    mEntry.requestFocus();
                                }
                            });
                        } else {
                            mListener.onValueChanged(mField.getFieldKey(), mField.getValue());
                        }
                    }

                }
            }
        });

        // The watcher is attached before render() runs in the constructor, so render's first
        // setText already passes through it.
        mEntry.addTextChangedListener(textWatcher);
    }

    /**
     * Text is rewritten only when the entry differs from the value's string form, so refreshing
     * with an unchanged value leaves the entry, caret and watcher untouched.
     */
    public void render(Field field){
        mName.setText(mField.getFieldName());

        if(!Utilities.stringIsBlank(mField.getFieldSuffix()))
            mSuffix.setText(mField.getFieldSuffix());

        if(!Utilities.stringIsBlank(mField.getFieldPrefix()))
            mPrefix.setText(mField.getFieldPrefix());

        // getPlaceholderText() must not return null, since its length is read directly.
        String ghostText = mField.getPlaceholderText();
        if(ghostText.length() > 0){
            mEntry.setHint(ghostText);
            mEntry.setHintTextColor(Color.GRAY);
        }

        // Builds the expected text as the focus listener would; null and any type not listed
        // compare as the empty string.
        String s = "";
        if(mField.getValue() instanceof String) {
            s = (String) mField.getValue();
        } else if(mField.getValue() instanceof Integer) {
            s = mField.getValue().toString();
        } else if(mField.getValue() instanceof Long) {
            s = mField.getValue().toString();
        } else if(mField.getValue() instanceof Double) {
            //No decimals, we return an integer
            if(mField.getDecimalPositions() > 0 ) {

                DecimalFormat numberFormat = new DecimalFormat("#");
                numberFormat.setMaximumFractionDigits(mField.getDecimalPositions());
                numberFormat.setRoundingMode(RoundingMode.FLOOR);

                s = numberFormat.format(mField.getValue());
            }else {
                int intVal = ((Double) mField.getValue()).intValue();
                s = Integer.toString(intVal);
            }
        }
        if(! mEntry.getText().toString().equals(s)){

            // On a mismatch the Field value itself is converted to a String, which the String
            // casts below depend on.
            if(mField.getValue() instanceof Integer) {
                mField.setValue(mField.getValue().toString());
            }else if (mField.getValue() instanceof Long) {
                mField.setValue(mField.getValue().toString());
            }else if(mField.getValue() instanceof Double) {
                if (mField.getDecimalPositions() > 0) {
                    DecimalFormat numberFormat = new DecimalFormat("#");
                    numberFormat.setMaximumFractionDigits(mField.getDecimalPositions());
                    numberFormat.setRoundingMode(RoundingMode.FLOOR);
                    mField.setValue(numberFormat.format(mField.getValue()));
                } else {
                    int intVal = ((Double) mField.getValue()).intValue();
                    mField.setValue(Integer.toString(intVal));
                }
            }else if(mField.getValue() instanceof String){
                mField.setValue(mField.getValue());
            }

            // A non-blank stored value that fails the full check, minimum included, is replaced by
            // an empty string; this call can show validate's dialogs while rendering.
            if (!Utilities.stringIsBlank(mField.getValue()) && !validate((String)mField.getValue(), true)){
                keepChange = true;
                mField.setValue("");
            }

            if(mField.getValue() != null) {
                if(((String)mField.getValue()).trim().length() > 0) {
                    try {
                        // Unparseable text is scrubbed down to digits and dots: "$1,250.5" becomes
                        // "1250.5" and "-5 kg" becomes "5"; if the scrubbed text still fails, as
                        // "1.2.3" does, the value becomes empty.
                        Double.parseDouble((String)mField.getValue());
                    } catch(Exception e) {
                        String scrubbedEntry = ((String)mField.getValue()).replaceAll("[^\\d.]", "");
                        try {
                            Double.parseDouble(scrubbedEntry);
                            mField.setValue(scrubbedEntry);
                        } catch(Exception ee) {
                            // bad value, give them nothing
                            mField.setValue("");
                        }
                    }

                    // With the flag off, the watcher stores accepted text without calling the
                    // listener right away; afterTextChanged does not read this flag, so accepted
                    // text still schedules the delayed report.
                    mEnableEvents = false;
                    mEntry.setText(String.valueOf(mField.getValue()));
                    // When the Field has events disabled the flag stays false, so later user
                    // typing also takes the silent branch of onTextChanged.
                    if(mField.isEnableEvents())
                        mEnableEvents = true;
                }else{
                    mEnableEvents = false;
                    mEntry.setText(null);
                    if(mField.isEnableEvents())
                        mEnableEvents = true;
                }
            }else{
                mEnableEvents = false;
                mEntry.setText(null);
                if(mField.isEnableEvents())
                    mEnableEvents = true;
            }
        }

        if(mField.getLabelHidden() == true){
            mName.setVisibility(GONE);
        }

        // Color.parseColor throws IllegalArgumentException for a non-blank string that is not a
        // color it recognises; the same holds for the font color below.
        if(!Utilities.stringIsBlank(mField.getBgColor())){
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        }else{
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if(!Utilities.stringIsBlank(mField.getFontColor())){
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mEntry.setTextColor(Color.parseColor((mField.getFontColor())));
        }else{
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mEntry.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    /**
     * Takes a boxed Boolean, so it is a separate overload of View.setEnabled(boolean); it switches
     * both the entry and the label.
     */
    public void setEnabled(Boolean enabled){
        mEntry.setEnabled(enabled);
        mName.setEnabled(enabled);
    }

    public void clearValue(){}

    /**
     * Form used by the watcher and render(): the same checks with every dialog enabled.
     */
    private boolean validate(String localString, boolean aboveMin) {
        return validate(localString,aboveMin,true);
    }

    /**
     * Returns, and also leaves in keepChange, whether localString is acceptable; the empty string
     * is always accepted. The decimal count is checked first, and a failure there skips the range
     * check.
     */
    private boolean validate(String localString, boolean aboveMin, boolean showDialog) {
        keepChange = true;
        if(localString.length() > 0) {
            if(mField.getDecimalPositions() > 0  ) {
                int decimal = localString.indexOf('.');
                if( decimal != -1) {
                    // Rejects more digits after the point than allowed. With two places, "3.145"
                    // has the point at 1 and 1+1+2=4 < 5, so it is rejected, while "3.14" gives 4
                    // < 4, false, and passes.
                    if (decimal + 1 + mField.getDecimalPositions() < localString.length()) {
                        try {
                            AlertDialog alertDialog;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(mField.getFieldName() + " - Invalid Number Entered");
                            builder.setMessage("This field only allows " + mField.getDecimalPositions() + " decimal places.");
                            builder.setPositiveButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            try {
                                                // OK puts back the snapshot taken by
                                                // beforeTextChanged; that setText runs through the
                                                // watcher again, where the restored text is
                                                // validated and, if accepted, scheduled for
                                                // reporting.
                                                mField.setValue(previousValue);
                                                mEntry.setText(previousValue);
                                                mEntry.setSelection(previousPosition, previousPosition);
                                            } catch(Exception e) {
                                                Utilities.logException( e );
                                                Utilities.logError("SingleLineEntryNumeric", "validate(), value = "  + mField.getValue() + ", exception" + e.getMessage());
                                            }
                                        }
                                    });
                            alertDialog = builder.create();
                            alertDialog.show();
                        } catch(Exception e) {
                            Utilities.logException( e );
                            Utilities.logError("SingleLineEntryNumeric", "validate(), value = "  + mField.getValue() + ", exception" + e.getMessage());
                        }
                        keepChange = false;
                    }
                }
            }

            //make sure numeric fields are in range
            if(keepChange == true && mField.getEnableMinMaxValues()) {
                try {
                    double localEntry = Double.parseDouble(localString);
                    // The maximum is always enforced, the minimum only when aboveMin is true,
                    // which is the case for calls from render() and the focus listener.
                    if(localEntry > mField.getMaxValue() || (aboveMin == true && localEntry < mField.getMinValue())) {

                        if (showDialog) {
                            AlertDialog alertDialog;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(mField.getFieldName() + " - Invalid Number Entered");
                            builder.setMessage(getErrorMessage(localString, mField.getMaxValue(), mField.getMinValue(), mField.getDecimalPositions()));
                            builder.setCancelable(false);
                            builder.setPositiveButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            try {
                                                mField.setValue(previousValue);
                                                mEntry.setText(previousValue);
                                                mEntry.setSelection(previousPosition, previousPosition);
                                            } catch (Exception e) {
                                                Utilities.logException(e);
                                                Utilities.logError("SingleLineEntryNumeric", "validate(), value = " + mField.getValue() + ", exception" + e.getMessage());
                                            }
                                        }
                                    });
                            alertDialog = builder.create();
                            alertDialog.show();
                        }
                        keepChange = false;
                    }
                } catch(Exception e) {
                    // A lone ".", "-" or "-." can still grow into a valid number, so it is let
                    // through; any other unparseable text is logged and rejected with the dialog
                    // and restore.
                    if(!(".".equals(localString.trim()) || "-".equals(localString.trim()) || "-.".equals(localString.trim()))) {
                        Utilities.logException(e);
                        Utilities.logError("SingleLineEntryNumeric", "validate()" + e.getMessage());

                        try {
                            AlertDialog alertDialog;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(mField.getFieldName() + " - Invalid Number Entered");
                            builder.setMessage(getErrorMessage(localString, mField.getMaxValue(), mField.getMinValue(), mField.getDecimalPositions()));
                            builder.setCancelable(false);
                            builder.setPositiveButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            try {
                                                mField.setValue(previousValue);
                                                mEntry.setText(previousValue);
                                                mEntry.setSelection(previousPosition, previousPosition);
                                            } catch (Exception e) {
                                                Utilities.logException(e);
                                                Utilities.logError("SingleLineEntryNumeric", "validate(), value = " + mField.getValue() + ", exception" + e.getMessage());
                                            }
                                        }
                                    });
                            alertDialog = builder.create();
                            alertDialog.show();
                        } catch (Exception f) {
                            Utilities.logException(f);
                            Utilities.logError("SingleLineEntryNumeric", "validate(), value = " + mField.getValue() + ", exception" + f.getMessage());
                        }
                        keepChange = false;
                    } else {
                        keepChange = true;
                    }
                }
            }
        }
        return keepChange;
    }

    /**
     * Turns a stored value into text for the static validate. Unlike render(), a Double with
     * decimal places uses Double.toString, so 2.5 stays "2.5" without FLOOR rounding; with no
     * decimal places it truncates, so 2.9 becomes "2". Any type not listed, including null, gives
     * the empty string, which validates as null.
     */
    private static String convertToString(Object value, int decimalPlaces) {
        String s = "";
        if(value instanceof Integer) {
            s = value.toString();
        } else if(value instanceof Long) {
            s = value.toString();
        } else if(value instanceof Double) {
            //No decimals, we return an integer
            if(decimalPlaces > 0 ) {
                s = value.toString();
            }else {
                int intVal = ((Double) value).intValue();
                s = Integer.toString(intVal);
            }
        } else if(value instanceof String) {
            s = (String)value;
        }
        return s;
    }

    /**
     * Check for callers outside the view: returns null when the value passes, otherwise the
     * message to show. Unlike the instance validate it opens no dialog and, when validateMinMax is
     * true, enforces the minimum and rejects partial input such as "-".
     */
    public static String validate(Object value, double minValue, double maxValue, int decimalPlaces, boolean validateMinMax ) {
        String localString = convertToString(value,decimalPlaces);
        String result = null;

        if(localString.length() > 0) {
            if(decimalPlaces > 0  ) {
                int decimalPointIndex = localString.indexOf('.');
                if( decimalPointIndex != -1) {
                    // Only reachable with decimal places allowed; with none, a lone "." is caught
                    // by the parse below only when validateMinMax is true.
                    if(localString.trim().length() == 1 && localString.trim().equals(".")){
                        return "Only a decimal point has been entered, without any numeric values. This field also requires numeric values.";
                    }
                    // For two places, 12.345 becomes "12.345" with the point at 2, and 2+1+2=5 <
                    // 6, so it gets the too-many-digits message.
                    if (decimalPointIndex + 1 + decimalPlaces < localString.length()) {
                        return "Too many digits to the right of the decimal place. Only " + decimalPlaces + " places are allowed.";
                    }
                }
            }

            //make sure numeric fields are in range
            if(validateMinMax) {
                try {
                    double localEntry = Double.parseDouble(localString);
                    // Both bounds are inclusive: a value exactly equal to the minimum or maximum
                    // passes and the result stays null.
                    if(localEntry > maxValue || localEntry < minValue) {
                        result = getErrorMessage(localString, maxValue, minValue, decimalPlaces);
                    }
                } catch(Exception e) {
                    return "An invalid value of '" + localString + "' was entered.";
                }
            }
        }
        return result;
    }
}
