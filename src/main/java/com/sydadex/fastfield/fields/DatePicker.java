package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ISO8601Parser;
import com.sydadex.fastfield.utility.Utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Form field for a date or a time, kept in the Field value as an ISO 8601 string; getAllowTime
 * picks the time dialog and clock icon instead of the date dialog and calendar icon.
 */
public class DatePicker extends LinearLayout implements FieldRuleListener, FieldRefreshListener {
    
    private Field mField;
	private Context mContext;
    private FieldListener mListener;
	
	private TextView mName;
	private TextView mDateValue;
	private ImageButton mPickerLauncher;
	    
    public DatePicker(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        
        // Inflates the appropriate layout dynamically
        initialize();
        render(mField);
    }
    
    private void initialize() {
        
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_date_picker, this);
        
        // The context must be an Activity that implements FieldListener, since value changes are
        // reported through it; otherwise construction throws ClassCastException.
        Activity a = (Activity) mContext;
        try{
            mListener = (FieldListener) a;
        }catch (ClassCastException e){
            throw new ClassCastException(a.toString() + " must implement FieldListener");
        }
        
        // Set up the view to respond to click and change events
        mName = findViewById(R.id.name);
        mDateValue = findViewById(R.id.dateValue);
        mPickerLauncher = findViewById(R.id.datePicker);
        mPickerLauncher.setFocusable(true);
        if (mField.getAllowTime()) {
            mPickerLauncher.setImageResource(R.drawable.form_time);
        } else {
            mPickerLauncher.setImageResource(R.drawable.form_date);
        }
        mPickerLauncher.setColorFilter(ContextCompat.getColor(mContext,R.color.form_icons));
        mPickerLauncher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mField.getAllowTime()) {
                    showTimePicker();
                } else {
                    showDatePicker();
                }
            }
        });
    }
    
    @Override
    public void render(Field field) {
        mField = field;
        mName.setText(mField.getFieldName());
        
        // A default applies only while the field has no value, so a saved value is never
        // overwritten; "CurrentDate" and "CurrentTime" match in any case and both store the
        // current moment in the device zone, e.g. 2014-05-20T20:30:00.000-06:00.
        if (field.getValue() == null && field.getDefaultValue() != null){
            if (field.getDefaultValue().equalsIgnoreCase("CurrentDate") || field.getDefaultValue().equalsIgnoreCase("CurrentTime")){
                DateTime defaultValue = new DateTime().withZone(DateTimeZone.getDefault());
                String dateTime = defaultValue.toString();
                mField.setValue(dateTime);
            }
        }
        
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse.
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }
        
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mDateValue.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mDateValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
        
        setDisplayValue();
    }
    
    /**
     * Utility method to extract this field's date or time portion of the form field value.
     *
     * @param field The Field value object for this time display.
     * @return String representation of date or time the value represents, empty string if no value has yet been set.
     */
    public static String getDateOrTime(Field field){
        
        // Stays empty when the field has no value or the value cannot be parsed, since calendar
        // then stays null.
        String result = "";
        
        if (field.getValue() != null) {
            String dateString = String.valueOf(field.getValue());
            Calendar calendar=null;
            
            try {
                // First try full ISO - e.g. 2014-05-20T20:30:00-06:00
                calendar = ISODateTimeFormat.dateTimeParser().parseDateTime(dateString).toGregorianCalendar();
                if(calendar == null) {
                    // then try date only - e.g. 2014-05-15
                    calendar = ISO8601Parser.dateOnly(dateString);
                }
            } catch (Exception e) {
                Utilities.logException(e);
            }
            
            DateFormat shortDateFormat;
            
            // Times use "HH:mm" (20:30) or the locale short time (8:30 PM); dates use the
            // GlobalState format when one is set, otherwise the locale default.
            if (field.getAllowTime()) {
                if (field.isUse24HourClock()) {
                    shortDateFormat = new SimpleDateFormat("HH:mm");
                } else {
                    shortDateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
                }
            } else {
                // Get user defined format or default to device default date format
                if (Utilities.stringIsBlank(GlobalState.getInstance().defaultDateFormat)) {
                    shortDateFormat = DateFormat.getDateInstance();
                } else {
                    shortDateFormat = new SimpleDateFormat(GlobalState.getInstance().defaultDateFormat);
                }
            }
            if (calendar != null) {
                result = shortDateFormat.format(calendar.getTime());
            }
        }
        return result;
    }
	    
    /**
     * Displays a date picker dialog for the field value.
     */
    private void showDatePicker() {
        
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);
        
        // An existing value that parses is written back in the device zone before the dialog
        // opens, so it stays set even if the dialog is dismissed; the listener is not notified here.
        if (mField.getValue() != null) {
            String dateString = String.valueOf(mField.getValue());
            Calendar calendar=Calendar.getInstance();
            try {
                // e.g. 2014-05-20T20:30:00-06:00
                // or 2014-05-15
                calendar = ISODateTimeFormat.dateTimeParser().parseDateTime(dateString).toGregorianCalendar();
                String newDate = new DateTime(calendar).withZone(DateTimeZone.getDefault()).toString();
                mField.setValue(newDate);
            } catch (Exception e) {
                Utilities.logException(e);
            }
            if(calendar == null) {
                calendar = Calendar.getInstance();
            }

            // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so no
            // adjustment is needed.
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }
        
        DatePickerDialog dpd = new DatePickerDialog(mContext, mDateSetListener, year, month, day);
        
        // The minimum is set one second in the past so that today is still selectable.
        if (mField.getFutureOnlyDate()) {
            Calendar nowPlusOne = Calendar.getInstance();
            nowPlusOne.add(Calendar.SECOND, -1); // create a date one second ago to ensure current date is available
    
            dpd.getDatePicker().setMinDate(nowPlusOne.getTimeInMillis());
        }

        if (mField.getPreviousOnlyDate()) {
            
            Calendar nowPlusOne = Calendar.getInstance();
            nowPlusOne.add(Calendar.DATE, 1); // create a date that starts tomorrow
            
            Calendar nextMonth = Calendar.getInstance();
            nextMonth.add(Calendar.SECOND, 1); // create a date one second from now to ensure current date is available
            
            // The maximum is one second ahead, which makes today the latest selectable day.
            dpd.getDatePicker().setMaxDate(nextMonth.getTimeInMillis());
        }
        
        dpd.getDatePicker().setCalendarViewShown(false);
        
        String clear = "Clear Selection";
        
        // The negative button clears the field: the value becomes null, the listener receives
        // null, and the placeholder is shown.
        dpd.setButton(DialogInterface.BUTTON_NEGATIVE, clear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mField.setValue(null);
                mListener.onValueChanged(mField.getFieldKey(), null);
                mDateValue.setText("");
                setDisplayValue();
            }
        });
        
        dpd.show();
    }
    
    /**
     * Scrolls the calendar view of the dialog one month away and back again so the
     * current month is shown in full.
     */
    private static void fixUpDatePickerCalendarView(Calendar current, DatePickerDialog dpd, boolean futureOnly) {
        // current is moved one month out and back, so it holds its original time again when this
        // returns; nothing happens when the dialog has no calendar view.
        CalendarView view = dpd.getDatePicker().getCalendarView();
        if (view != null) {
            if (futureOnly) { 
                current.add(Calendar.MONTH,  1); // add a month to the time
                view.setDate(current.getTimeInMillis(), false, true); // pick date to ensure the calendar scrolls 1 month
                current.add(Calendar.MONTH,  -1); // now decrement 1 month to show current month
                view.setDate(current.getTimeInMillis(), false, true); // bump back by 1 month
            } else {
                current.add(Calendar.MONTH,  -1); // subtract a month from the time
                view.setDate(current.getTimeInMillis(), false, true); // pick date to ensure the calendar scrolls 1 month
                current.add(Calendar.MONTH,  1); // now increment 1 month to show current month
                view.setDate(current.getTimeInMillis(), false, true); // bump back by 1 month
            }
        }
    }
    
    /**
     * Listener for the date picker dialog selection.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() { 
        @Override
        public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) { 
            Utilities.logInfo("DatePicker", "onDateSet");
            // The new calendar starts at the current moment, and set() replaces only year, month
            // and day, so the stored value keeps the hour and minute of the selection; monthOfYear
            // is zero-based like Calendar.MONTH.
            GregorianCalendar cal = new GregorianCalendar();
            cal.set(year, monthOfYear, dayOfMonth);
                   
            DateTime newValue = new DateTime(cal).withZone(DateTimeZone.getDefault());
            String dateTime = newValue.toString();
            
            mField.setValue(dateTime);
            mListener.onValueChanged(mField.getFieldKey(), dateTime);
            setDisplayValue();
        } 
    }; 
    
	    
    /**
     * Displays a time picker dialog for the field value.
     */
    private void showTimePicker() {
        
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        
        if (mField.getValue() != null) {
            String dateString = String.valueOf(mField.getValue());
            Calendar calendar=Calendar.getInstance();
            try {
                // e.g. 2014-05-20T20:30:00-06:00
                // or 2014-05-15
                calendar = ISODateTimeFormat.dateTimeParser().parseDateTime(dateString).toGregorianCalendar();
                String newDate = new DateTime(calendar).withZone(DateTimeZone.getDefault()).toString();
                mField.setValue(newDate);
            } catch (Exception e) {
                Utilities.logException(e);
            }
            // If parsing threw, calendar is still the current moment, so the dialog opens at the
            // current time and the stored value is left as it is.
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }
        
        TimePickerDialog tpd = new TimePickerDialog(mContext, mTimeSetListener, hour, minute, mField.isUse24HourClock());
        
        String clear = "Clear Selection";
        
        tpd.setButton(DialogInterface.BUTTON_NEGATIVE, clear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mField.setValue(null);
                mListener.onValueChanged(mField.getFieldKey(), null);
                setDisplayValue();
            }
        });
        
        tpd.show();
        
    } 
    
    /**
     * Listener for the time picker dialog selection.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() { 
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) { 
            Utilities.logInfo("TimePicker", "onTimeSet");
            Calendar calendar = Calendar.getInstance(); 
            // Joda months are one-based, hence the +1; the date is always today and seconds are
            // zero, so picking 14:05 on 2014-05-20 stores 2014-05-20T14:05:00.000 with the device
            // offset.
            DateTime newValue = new DateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute).withZone(DateTimeZone.getDefault());
            String dateTime = newValue.toString();
            
            mField.setValue(dateTime);
            mListener.onValueChanged(mField.getFieldKey(), dateTime);
            setDisplayValue();
        } 
    }; 
	    
    /**********************************************************************
     *
     *  Update the displayed value to the current date value.  
     * 
     **********************************************************************/
    private void setDisplayValue() {
        if (mField.getValue() != null) {
            String dateString = String.valueOf(mField.getValue());
            Calendar calendar=null;
            try {
                // First try full ISO - e.g. 2014-05-20T20:30:00-06:00
                calendar = ISODateTimeFormat.dateTimeParser().parseDateTime(dateString).toGregorianCalendar();
                if(calendar == null) {
                    // then try date only - e.g. 2014-05-15
                    calendar = ISO8601Parser.dateOnly(dateString);
                }
            } catch (Exception e) {
                Utilities.logException(e);
            }
            
            DateFormat shortDateFormat;
             
            if (mField.getAllowTime()) {
                if (mField.isUse24HourClock()) {
                    shortDateFormat = new SimpleDateFormat("HH:mm");
                } else {
                    shortDateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
                }
            } else {
                shortDateFormat = DateFormat.getDateInstance();   // Device default format, not the user defined one
            }
            
            // Each refresh rewrites a parsed value in the device zone; a value that fails to
            // parse is left as it is, since calendar then stays null.
            if (calendar != null) {
                String dateEdit = new DateTime(calendar).withZone(DateTimeZone.getDefault()).toString();
			    mField.setValue(dateEdit);
            }
            
            if (calendar != null) {
                String mDateText = shortDateFormat.format(calendar.getTime());
            
                mDateValue.setText(mDateText);
                if (Utilities.stringIsBlank(mField.getFontColor())) {
                    mDateValue.setTextColor(Color.BLACK);
                }
            } else {
                mDateValue.setText(mField.getPlaceholderText());
                if (Utilities.stringIsBlank(mField.getFontColor())) {
                    mDateValue.setTextColor(Color.GRAY);
                }
            }
        } else {
            mDateValue.setText(mField.getPlaceholderText());
            if (Utilities.stringIsBlank(mField.getFontColor())) {
                mDateValue.setTextColor(Color.GRAY);
            }
        }
        
        // The label is only ever hidden here, never shown again.
        if (mField.getLabelHidden()) {
            mName.setVisibility(GONE);
        }
    }
    
    // For Rules
    @Override
    public void clearValue() {
    
    }
    
    /**
     * Only the launcher button and the label change state; the displayed value is left as it is.
     */
    @Override
    public void setEnabled(Boolean theState) {
        mPickerLauncher.setEnabled(theState);
        mName.setEnabled(theState);
    }
    
}
