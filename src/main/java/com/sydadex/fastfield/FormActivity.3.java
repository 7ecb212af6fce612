package com.sydadex.fastfield;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.Utilities;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {

    private LinkedHashMap<String, View> mFormFields;
    private LinkedHashMap<String, Field> mFields;

    private boolean creatingForm;
    private RuleUtilities ruleUtility;

    /**
     * Stores the device location and/or a timestamp on the field, as its capture flags request.
     * Location is only read when permission is granted; the timestamp is set even when no location
     * is available. Errors are logged, not rethrown.
     */
    private void setTimeStampGeoLocation(Field field){
        try {

            if (field != null) {

                if (field.isCaptureGeoLocation()) {
                    if (permissionLocation()) {
                        FastFieldLocation myLocation = LocationServiceHelper.getInstance(getApplicationContext()).getLocationObject();

                        if (myLocation == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("No Location Service Available");
                            builder.setMessage("This field is requesting a Geo Location timestamp, but the Location Service for your device is either not available or not working. Please verify that the Location Service is enabled for the device and for the application.");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }

                            });
                            // Showing a dialog on an activity that is finishing can fail with an
                            // invalid window, so the alert is dropped then.
                            if (!isFinishing()){
                                builder.show();
                            }
                        } else {
                            field.setLocation(myLocation);
                        }
                    }
                }

                if (field.isCaptureTimeStamp()) {
                    // Joda's toString gives ISO-8601 text including the default zone's offset.
                    String timeStamp = new DateTime().withZone(DateTimeZone.getDefault()).toString();
                    field.setTimestamp(timeStamp);
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logRemote("FormActivity", "setTimeStampGeoLocation() : " + e.getMessage());
        }
    }

    @Override
    public void onValueChanged(String fieldKey, Object fieldValue) {

        // changes made while the form is being built are ignored
        if (creatingForm) {
            return;
        }

        try {
            // The location helper is resumed on each change while a location is needed, before any
            // geo timestamp is taken below.
            if (GlobalState.getInstance().needsLocation == true) {
                if (permissionLocation()) {
                    LocationServiceHelper.getInstance(getApplicationContext()).onResume();
                }
            }
            Utilities.logInfo("FormActivity", "Value Changed FieldKey :" + fieldKey + " FieldValue: " + fieldValue);
            // An unknown key yields a null field; the exception that follows is caught at the end
            // and only logged.
            Field field = mFields.get(fieldKey);
            String fieldType = field.getFieldType();
            // Numeric text is parsed as a Double when decimal positions are set, otherwise as an
            // Integer. Blank text stores null, and a null value leaves the field untouched. With
            // zero decimal positions, "12.5" fails Integer.parseInt and the catch stores the raw
            // string.
            if (fieldType.equals("SingleLineEntryNumeric")) {
                if (fieldValue != null)
                    try {
                        if (fieldValue instanceof String) {
                            if (!Utilities.stringIsBlank(fieldValue)) {
                                if (field.getDecimalPositions() > 0) {
                                    field.setValue(Double.parseDouble((String) fieldValue));
                                } else {
                                    field.setValue(Integer.parseInt((String) fieldValue));
                                }
                            } else {
                                field.setValue(null);
                            }
                        } else if (fieldValue instanceof Integer || fieldValue instanceof Double) {
                            field.setValue(fieldValue);
                        }
                    } catch (Exception e) {
                        // unparsable input is stored as given
                        field.setValue(fieldValue);
                    }
            } else if (!(fieldType.equals("ListPicker") || fieldType.equals("GlobalListPicker") || fieldType.equals("LookupListPicker"))) {
                field.setValue(fieldValue);
            }

            // also sets it to timestamp, if necessary!
            setTimeStampGeoLocation(field);

            // Memory values are stored under the parent key when the field has one, otherwise
            // under its own key.
            if (field.getIsMemoryField()) {
                if (fieldType.equals("ListPicker") || fieldType.equals("GlobalListPicker") || fieldType.equals("LookupListPicker")) {
                    Utilities.saveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), (ArrayList<DataSource>)field.getValue());
                } else {
                    if (fieldType.equals("SingleLineEntryAlpha")) {
                        Utilities.saveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), (String) fieldValue);

                    } else if (fieldType.equals("SingleLineEntryNumeric")) {
                        if (fieldValue != null) {
                            // A blank numeric string is saved to memory as 0.0.
                            Double fValue = 0.0;
                            try {
                                if (fieldValue instanceof String) {
                                    if (!Utilities.stringIsBlank(fieldValue)) {
                                        fValue = Double.parseDouble((String) fieldValue);
                                    }
                                } else {
                                    fValue = (Double) fieldValue;
                                }
                            } catch (Exception e) {

                            }
                            Utilities.saveMemoryFieldNumeric(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), fValue);
                        } else {
                            Utilities.clearMemoryField(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey());
                        }
                    } else if (fieldType.equals("FormattedInput")) {
                        Utilities.saveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), String.valueOf(fieldValue));
                    }
                }
            }

            // Fields filtered by a non-picker field are cleared in both the field model and the
            // form's stored values, then re-rendered with this field's filtered value.
            if (!(fieldType.equals("ListPicker") || fieldType.equals("GlobalListPicker") || fieldType.equals("LookupListPicker"))) {
                ArrayList<Field> childFields = getReferencedFilterFields(field.getFieldKey());

                for (Field fld : childFields) {
                    Utilities.logInfo("FormActivity:onValueChanged", "processing filter field: " + fld.getFieldKey());
                    // clear field that is related to the target
                    fld.setValue(null);
                    GlobalState.getInstance().currentForm.setFieldValue(fld.getFieldKey(), null);
                    View view = mFormFields.get(fld.getFieldKey());

                    if (view != null) {
                        if (view instanceof FieldRefreshFilterListener) {
                            ((FieldRefreshFilterListener) view).render(fld, field.getFilteredValue());
                        } else {
                            Utilities.logRemote("FormActivity", "onValueChanged() :  Field does not support FieldRefreshFilterListener " + fld.getFieldType() );
                        }
                    }

                    // Each cleared child is processed again as a change with a null value, so
                    // clearing cascades down a chain of dependent filters. The key check stops a
                    // field that filters itself from recursing forever.
                    if (fld.getFieldKey().equals(field.getFieldKey()) == false) {
                        // need to ensure that the child does not loop back to the original
                        onValueChanged(fld.getFieldKey(), null);
                    }

                }
            } else {
                ArrayList<Field> filterFields = getReferencedFilterFields(field.getFieldKey());

                for (Field fld : filterFields) {
                    Utilities.logInfo("FormActivity:onValueChanged", "processing filter field: " + fld.getFieldKey());
                    fld.setValue(null);
                    View view = mFormFields.get(fld.getFieldKey());

                    String filter;

                    ArrayList<DataSource> dataSource;

                    // The filter is the value of the first selected item. A selection of two items
                    // filters by the first one's value only; no selection or an empty list gives a
                    // null filter.
                    if (field.getValue() == null) {
                        filter = null;
                    } else {
                        dataSource = (ArrayList<DataSource>)field.getValue();
                        if (dataSource != null && dataSource.size() > 0) {
                            filter = dataSource.get(0).getValue();
                        } else {
                            filter = null;
                        }
                    }
                    if (view != null)
                        ((FieldRefreshFilterListener)view).render(fld, filter);

                    if (fld.getFieldKey().equals(field.getFieldKey()) == false) {
                        // need to ensure that the child does not loop back to the original
                        onValueChanged(fld.getFieldKey(), null);
                    }

                }
            }

            Utilities.logInfo("FormActivity", "**** onValueChanged() ****");

            // Lookups and everything below run only after the filter cascade has finished, using
            // the key that originally changed.
            performLookups(fieldKey);

            Section fieldSection = GlobalState.getInstance().currentForm.getFieldSection(fieldKey);
            if (fieldSection != null) {
                if (fieldSection.isRepeatable()) {
                    rebuildScripts(fieldSection);
                }
            }

            // Calculations run before rules so rules see computed values. In a repeatable section
            // every calculation is rerun, not only those for this key.
            if (field.isUsedInCalc() || field.isUsedInRule()) {
                if (fieldSection.isRepeatable()) {
                    performCalculations(null);
                } else {
                    performCalculations(fieldKey);
                }
                performAllRules(null);
            }

            if (field.hasTriggers()) {
                Log.i("RULES", "**** ON VALUE CHANGED ****");
                ruleUtility.performAllTriggers(true);
            }

            if (field.isUsedInFormRule()) {
                performFormRules(field.getFieldKey());
            }

            // The keyboard is hidden after non-text fields change, unless focus already sits in an
            // EditText.
            if (!fieldType.equals( "SingleLineEntryAlpha") &&
                !fieldType.equals("SingleLineEntryNumeric") &&
                !fieldType.equals("MultiLineEntry") &&
                !fieldType.equals("FormattedInput")) {
                if  (!(getCurrentFocus() instanceof EditText)) {
                    Utilities.hideKeyBoard(this, mFormFields.get(fieldKey));
                }
            }

            // Picker-style fields take focus back after their value is chosen.
            if (fieldType.equals("DatePicker") ||
                fieldType.equals("ListPicker") ||
                fieldType.equals("LookupListPicker") ||
                fieldType.equals("GlobalListPicker")) {
                View view;
                // move focus back to the changed field
                view = mFormFields.get(fieldKey);
                if (view != null)
                    view.requestFocus();
            }
        } catch (Exception e) {
            // Exceptions never leave this method, so a failure midway skips every later step for
            // this change.
            Utilities.logException(e);
            Utilities.logRemote("FormActivity", "onValueChanged() : " + e.getMessage());
        }
    }

}
