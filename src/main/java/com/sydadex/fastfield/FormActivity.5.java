package com.sydadex.fastfield;
import android.view.View;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.AudioPicker;
import com.sydadex.fastfield.fields.BarCodeReader;
import com.sydadex.fastfield.fields.ComputedLabel;
import com.sydadex.fastfield.fields.DatePicker;
import com.sydadex.fastfield.fields.DocumentViewer;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRuleListener;
import com.sydadex.fastfield.fields.FormattedInput;
import com.sydadex.fastfield.fields.ListPicker;
import com.sydadex.fastfield.fields.ListPickerInline;
import com.sydadex.fastfield.fields.LocationPicker;
import com.sydadex.fastfield.fields.MultiLineEntry;
import com.sydadex.fastfield.fields.NFCReader;
import com.sydadex.fastfield.fields.PhotoMultiPicker;
import com.sydadex.fastfield.fields.PhotoSinglePicker;
import com.sydadex.fastfield.fields.PhotoStatic;
import com.sydadex.fastfield.fields.RatingField;
import com.sydadex.fastfield.fields.RequiredAcknowledgment;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.fields.SignaturePicker;
import com.sydadex.fastfield.fields.SingleLineEntryAlpha;
import com.sydadex.fastfield.fields.SingleLineEntryNumeric;
import com.sydadex.fastfield.fields.SubFormPicker;
import com.sydadex.fastfield.fields.SwitchPicker;
import com.sydadex.fastfield.fields.TextLabel;
import com.sydadex.fastfield.fields.ThreeStateField;
import com.sydadex.fastfield.fields.Variable;
import com.sydadex.fastfield.fields.VideoPicker;
import com.sydadex.fastfield.fields.WebLink;
import com.sydadex.fastfield.fields.WebLinkEmbedded;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Activity that renders a form's sections as field views stacked in mFormLayout.
 */
public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {

    private LinearLayout mFormLayout;
    /**
     * Rendered field views keyed by field key, in the order first inserted. A repeated key
     * replaces the stored view but keeps its original slot in the iteration order.
     */
    private LinkedHashMap<String, View> mFormFields;
    /**
     * Field models keyed by field key. Filter lookups here only find source fields that were
     * stored before the dependent field is built.
     */
    private LinkedHashMap<String, Field> mFields;

    /**
     * Builds one view per field in the section and adds it to mFormLayout. With position -1 each
     * view is appended and -1 is returned. Otherwise views are inserted from position onward and
     * the next free index is returned: inserting two fields at 3 puts them at 3 and 4 and returns
     * 5. Skipped or failed fields do not advance position.
     */
    private int populateSectionFields (Section section, int position) {
        for (Field field : section.getField()) {
            // Each field has its own try, so a failure in one field is logged and the loop goes on
            // to the next field.
            try {
                String fieldType = field.getFieldType();
                if (fieldType.equals("TextLabel")) {
                    TextLabel field1 = new TextLabel(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("WebLink")) {
                    // The filter value is copied only if the source field exists under this exact
                    // key and has a non-null value. Otherwise the field keeps its own value.
                    String filterKey = field.getFieldFilterKey();
                    if (Utilities.stringIsBlank(filterKey) == false) {
                        Field filterField = mFields.get(filterKey);
                        if (filterField != null && filterField.getValue() != null) {
                            field.setValue(filterField.getFilteredValue());
                        }
                    }
                    // A max height of exactly 100 selects the plain WebLink. Any other value
                    // selects the embedded view.
                    if (field.getMaxHeight() == 100) {
                        WebLink field1 = new WebLink(this, field);
                        mFormFields.put (field.getFieldKey(), field1);
                        if (position == -1) mFormLayout.addView(field1);
                        else mFormLayout.addView(field1, position++);
                    } else {
                        WebLinkEmbedded field1 = new WebLinkEmbedded(this, field);
                        mFormFields.put (field.getFieldKey(), field1);
                        if (position == -1) mFormLayout.addView(field1);
                        else mFormLayout.addView(field1, position++);
                    }
                } else if (fieldType.equals("SwitchPicker")) {
                    SwitchPicker field1 = new SwitchPicker(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("RequiredAcknowledgment")) {
                    RequiredAcknowledgment field1 = new RequiredAcknowledgment(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("Variable")) {
                    // variables without a default value are not rendered
                    if (Utilities.stringIsBlank (field.getDefaultValue()) == false) {
                        Variable field1 = new Variable(this, field);
                        mFormFields.put (field.getFieldKey(), field1);
                        if (position == -1) mFormLayout.addView(field1);
                        else mFormLayout.addView(field1, position++);
                    }
                } else if (fieldType.equals("SingleLineEntryAlpha")) {
                    String value = "";
                    if (field.getValue() != null) {
                        // A non-String value throws ClassCastException here. The outer catch then
                        // skips the whole field.
                        value = (String)field.getValue();
                    }
                    // Memory values are loaded only when the value is null. An empty-string value
                    // skips memory and can take the default value in the next branch.
                    if (field.getIsMemoryField() && field.getValue() == null) {
                        Utilities.logInfo ("FormActivity", "singlelineaplha is a memory field");

                        // Needs GlobalState's currentForm to be set. If it is null, the
                        // NullPointerException is caught below and the field is not rendered.
                        field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));

                    } else if ((field.getValue() == null || value.length() == 0) && field.getDefaultValue() != null) {
                        field.setValue(field.getDefaultValue());
                    }
                    SingleLineEntryAlpha field1 = new SingleLineEntryAlpha(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("BarCodeReader")) {
                    String value = "";
                    if (field.getValue() != null) {
                        value = (String)field.getValue();
                    }
                    if (field.getIsMemoryField() && field.getValue() == null) {
                        Utilities.logInfo ("FormActivity", "barcodereader is a memory field");
                        field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                    } else if ((field.getValue() == null || value.length() == 0) && field.getDefaultValue() != null) {
                        field.setValue(field.getDefaultValue());
                    }
                    BarCodeReader field1 = new BarCodeReader(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("NFCReader")) {
                    String value = "";
                    if (field.getValue() != null) {
                        value = (String)field.getValue();
                    }
                    if (field.getIsMemoryField() && field.getValue() == null) {
                        Utilities.logInfo ("FormActivity", "nfcreader is a memory field");
                        field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                    } else if ((field.getValue() == null || value.length() == 0) && field.getDefaultValue() != null) {
                        field.setValue(field.getDefaultValue());
                    }
                    NFCReader field1 = new NFCReader(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("SingleLineEntryNumeric")) {
                    // Unlike the text entries, only a null value counts as empty here. An existing
                    // empty value keeps its place and is not replaced by the default.
                    if (field.getIsMemoryField() && field.getValue() == null) {
                        Utilities.logInfo ("FormActivity", "singlelinenumeric is a memory field");

                        field.setValue(Utilities.retrieveMemoryFieldNumeric(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));

                    } else if (field.getValue() == null && field.getDefaultValue() != null) {
                        field.setValue(field.getDefaultValue());
                    }
                    SingleLineEntryNumeric field1 = new SingleLineEntryNumeric(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("MultiLineEntry")) {
                    // MultiLineEntry has no memory-field lookup. Only a null value is replaced by
                    // the default.
                    if (field.getValue() == null && field.getDefaultValue() != null) {
                        field.setValue(field.getDefaultValue());
                    }
                    MultiLineEntry field1 = new MultiLineEntry(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("ListPicker")
                        || fieldType.equals("GlobalListPicker")
                        || fieldType.equals("LookupListPicker")) {
                    if (field.getIsMemoryField() && field.getValue() == null) {
                        Utilities.logInfo ("FormActivity", "listpicker is a memory field");

                        // This try is separate from the outer one so a failed memory lookup is
                        // logged and the picker is still built, with its value left null.
                        try {
                            field.setValue(Utilities.retrieveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey(), field));
                        } catch (Exception e) {
                            Utilities.logException (e);
                            Utilities.logError("FormActivity:populateSectionFields", "memory field error: " + e.getMessage());
                        }
                    }
                    if (field.getDisplayInline()) {
                        ListPickerInline field1 = null;
                        if (Utilities.stringIsBlank(field.getFieldFilterKey()) == false) {
                            Utilities.logInfo ("filter", "we have a filter");
                            Field filterField = mFields.get(field.getFieldFilterKey());
                            if (filterField == null) {
                                // Unlike WebLink, the filter source is looked up by the exact key
                                // first, then by its lower-case form.
                                filterField = mFields.get(field.getFieldFilterKey().toLowerCase());
                            }
                            if (filterField != null) {
                                field1 = new ListPickerInline(this, field, filterField.getFilteredValue());
                            } else {
                                Utilities.logError("populateSectionFields", "(Inline)Filtered Field not Found : " + field.getFieldFilterKey(), false);
                                field1 = new ListPickerInline(this, field, null);
                            }
                        } else {
                            field1 = new ListPickerInline(this, field, null);
                        }
                        mFormFields.put (field.getFieldKey(), field1);
                        if (position == -1) mFormLayout.addView(field1);
                        else mFormLayout.addView(field1, position++);
                    } else {
                        ListPicker field1 = null;
                        if (Utilities.stringIsBlank(field.getFieldFilterKey()) == false) {
                            Utilities.logInfo ("filter", "we have a filter");
                            Field filterField = mFields.get(field.getFieldFilterKey());
                            if (filterField == null) {
                                filterField = mFields.get(field.getFieldFilterKey().toLowerCase());
                            }
                            if (filterField != null) {
                                field1 = new ListPicker(this, field, filterField.getFilteredValue(), null);
                            } else {
                                Utilities.logError("populateSectionFields", "Filtered Field not Found : " + field.getFieldFilterKey(), false);
                                field1 = new ListPicker(this, field, null, null);
                            }
                        } else {
                            field1 = new ListPicker(this, field, null, null);
                        }
                        mFormFields.put(field.getFieldKey(), field1);
                        if (position == -1) mFormLayout.addView(field1);
                        else mFormLayout.addView(field1, position++);
                    }
                } else if (fieldType.equals("DatePicker")) {
                    DatePicker field1 = new DatePicker(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("MultiPhotoPicker")) {
                    PhotoMultiPicker field1 = new PhotoMultiPicker (this, field, null);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("PhotoPicker")) {
                    // With this flag a PhotoPicker renders the same PhotoStatic view as an
                    // InlinePhoto field.
                    if (field.getShowLargeImageInline()) {
                        PhotoStatic field1 = new PhotoStatic (this, field, null);
                        mFormFields.put (field.getFieldKey(), field1);
                        if (position == -1) mFormLayout.addView(field1);
                        else mFormLayout.addView(field1, position++);
                    } else {
                        PhotoSinglePicker field1 = new PhotoSinglePicker (this, field, null);
                        mFormFields.put (field.getFieldKey(), field1);
                        if (position == -1) mFormLayout.addView(field1);
                        else mFormLayout.addView(field1, position++);
                    }
                } else if (fieldType.equals("InlinePhoto")) {
                    PhotoStatic field1 = new PhotoStatic(this, field, null);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("LocationPicker")) {
                    LocationPicker field1 = new LocationPicker (this, field, null);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("AudioPicker")) {
                    AudioPicker field1 = new AudioPicker (this, field, null);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("SubFormPicker")) {
                    SubFormPicker field1 = new SubFormPicker(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("DocumentViewer")) {
                    DocumentViewer field1 = new DocumentViewer(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("SignatureCapture")) {
                    SignaturePicker field1 = new SignaturePicker (this, field, null);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("RatingSelector")) {
                    RatingField field1 = new RatingField(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("ThreeState")) {
                    ThreeStateField field1 = new ThreeStateField(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("ComputedLabel")) {
                    ComputedLabel field1 = new ComputedLabel(this, field);
                    mFormFields.put(field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("FormattedInput")) {
                    if (field.getIsMemoryField() && field.getValue() == null) {
                        Utilities.logInfo ("FormActivity", "formatted input is a memory field");

                        // A value loaded from memory is stored as returned. Only the default value
                        // below goes through fillValueWithMask with the field's display mask.
                        field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                    } else if (Utilities.stringIsBlank(field.getValue()) && field.getDefaultValue() != null) {
                        field.setValue(FormattedInput.fillValueWithMask (field.getDefaultValue(), field.getDisplayMask()));
                    }
                    FormattedInput field1 = new FormattedInput(this, field);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else if (fieldType.equals("VideoPicker")) {
                    VideoPicker field1 = new VideoPicker (this, field, null);
                    mFormFields.put (field.getFieldKey(), field1);
                    if (position == -1) mFormLayout.addView(field1);
                    else mFormLayout.addView(field1, position++);
                } else {
                    // Unknown types get no view and do not advance position. The rules step below
                    // still looks up this key, so it can act on a view left in the map by an
                    // earlier field with the same key.
                    Utilities.logInfo ("FormActivity", "renderForm invalid fieldType: " + fieldType);
                }

                // check for field rules
                View fieldRuleListenerInstance = mFormFields.get(field.getFieldKey());
                if (fieldRuleListenerInstance != null) {
                    ((FieldRuleListener) fieldRuleListenerInstance).setEnabled(field.getEnabled());
                    // Hidden fields are set to GONE, but visibility is never set back to VISIBLE
                    // here. Enabled state is applied every time.
                    if (field.getHidden()) {
                        fieldRuleListenerInstance.setVisibility(View.GONE);
                    }
                }
                // end rules check

            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("FormActivity - populateSectionFields", "*****************************************************************************", false);
                String fieldKey;
                // The section's list may hold a null entry. getFieldType then throws
                // NullPointerException, and it is reported under this placeholder key.
                if (field != null) {
                    fieldKey = field.getFieldKey();
                } else {
                    fieldKey = " null field";
                }
                Utilities.logError("FormActivity - populateSectionFields", "*** ERROR *** Error Adding field to Form, field key = " + fieldKey + e.getMessage());
                Utilities.logError("FormActivity - populateSectionFields", "*****************************************************************************", false);
            }
        }
        // This is -1 when called in append mode. Callers that insert can pass the returned index
        // straight to the next section.
        return (position);
    }
}
