/*
 * Holds one form field's definition and its current answer, built either from a JSON object or by
 * copying another Field. The JSON constructor runs fillFields, which reads each property, builds
 * subform pages through processSubform, and converts the saved answer through valueFieldFix into a
 * shape that depends on the type, such as a list of DataSource or MultiPhoto objects.
 * copyAndRenameField duplicates a field for a repeating section, then suffixes its key and
 * rewrites rule targets and formula references that point into the same section. valueIsValid
 * checks the answer per type, NullEmptyStrings nulls default values, and many getters read null
 * back as false, 0 or 0.0. Several steps read and write shared GlobalState, such as the current
 * form's media directory, the open-form value map and the location flag.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.fields.SingleLineEntryNumeric;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.LoadLookupGlobalLists;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field type shares this one class, and behaviour that differs per type is chosen by
 * comparing fieldType strings such as "ListPicker", "PhotoPicker" or "SubFormPicker". Some
 * comparisons use equals and some equalsIgnoreCase, so where equals is used a type name must match
 * exactly, including case.
 */
public class Field
{
    /**
     * Builds an empty field for copyAndRenameField to fill through the static fillFields. Unlike
     * the JSON constructor, it starts dataSource as an empty list, so addDataSource can be called
     * on it straight away.
     */
    public Field()
    {
        hideOnReport = false;
        modified = false;
        displayInline = false;
        columnsForPhones = 0;
        columnsForTablets = 0;

        // The remote list options start disabled, with a preset URL, search text and search id
        // that are not blank, so NullEmptyStrings keeps them. The static fillFields never copies
        // these, so every copy keeps these constructor values.
        remoteData = false;
        remoteURL = "https://demo-host.example/Content/sample-list-data.css";
        this.remoteSearchText = "test";
        this.remoteSearchId = "test id";
        this.usedInRule = false;
        this.usedInCalc = false;
        this.usedInFormRule = false;
        this.script = null;
        this.dataSource = new ArrayList<>();
    }

    /**
     * Builds a field from its JSON definition and any saved answer. The defaults set before
     * fillFields remain when parsing throws before reaching a property. script and the three
     * usedIn flags are never read from JSON, and dataSource stays null unless the type is
     * ListPicker.
     */
    public Field(JSONObject json)
    {
        hideOnReport = false;
        modified = false;
        displayInline = false;
        columnsForPhones = 0;
        columnsForTablets = 0;

        remoteData = false;
        remoteURL = "https://demo-host.example/Content/sample-list-data.css";
        this.remoteSearchText = "test";
        this.remoteSearchId = "test id";
        this.usedInRule = false;
        this.usedInCalc = false;
        this.usedInFormRule = false;
        this.script = null;

        fillFields(json);
    }

    /**
     * Reads every property from the JSON definition in a fixed order. Missing keys fall back to
     * the org.json opt defaults: an empty string, false, 0 or NaN, and the NaN doubles are turned
     * into 0.0 below. The order matters: dataSource must be filled before valueFieldFix looks list
     * values up in it, and the saved value must be converted before the open-form override
     * replaces it. Any exception ends the method and logs the field name, and the properties after
     * the failing one keep their defaults.
     */
    private void fillFields(JSONObject json)
    {
        try
        {
            fieldName = json.optString("fieldName");
            placeholderText = json.optString("placeholderText");
            externalPickerEnabled = json.optBoolean("externalPickerEnabled");
            labelHidden = json.optBoolean("labelHidden");
            fieldType = json.optString("fieldType");
            listId = json.optString("listId");
            version = json.optInt("version");

            // Only ListPicker fields carry their choices inline. The "dataSource" key is read
            // first, and "listDataSource" only when the first key is absent. Null entries in
            // either array are skipped. Other types leave dataSource unset here.
            if(fieldType.equalsIgnoreCase("ListPicker"))
            {
                dataSource = new ArrayList<DataSource>();
                JSONArray dataSourceArray = json.optJSONArray("dataSource");
                if(dataSourceArray != null)
                {
                    int count = dataSourceArray.length();
                    for(int i = 0; i < count; ++i)
                    {
                        JSONObject fieldJson = dataSourceArray.optJSONObject(i);
                        if(fieldJson != null)
                            dataSource.add(new DataSource(fieldJson));
                    }
                    // listDataSource is the same list object as dataSource, not a copy, so a
                    // change through either name shows in both. listDataSource is not transient,
                    // so it still carries the choices in any serialization that skips transient
                    // fields.
                    listDataSource = dataSource;
                }
                else
                {
                    dataSourceArray = json.optJSONArray("listDataSource");
                    if(dataSourceArray != null)
                    {
                        int count = dataSourceArray.length();
                        for(int i = 0; i < count; ++i)
                        {
                            JSONObject fieldJson = dataSourceArray.optJSONObject(i);
                            if(fieldJson != null)
                                dataSource.add(new DataSource(fieldJson));
                        }
                    }

                    listDataSource = dataSource;
                }
            }

            calculationFormula = json.optString("calculationFormula");
            minCount = json.optInt("minCount");
            fieldKey = json.optString("fieldKey");
            decimalPositions = json.optInt("decimalPositions");
            hidden = json.optBoolean("hidden");
            minLength = json.optInt("minLength");
            // optDouble yields NaN when the key is missing or not a number, so minValue becomes
            // 0.0 instead. For example, a definition without minValue ends with minValue 0.0,
            // which NullEmptyStrings later turns into null.
            Double minval = json.optDouble("minValue");
            if(minval.isNaN())
                minValue = 0.0;
            else
                minValue = minval;
            modified = json.optBoolean("modified");
            use24HourClock = json.optBoolean("use24HourClock");
            photoQuality = json.optString("photoQuality");
            // A blank or missing photoQuality defaults to "jpglow", so every field leaves this
            // step with a non-blank quality whatever its type.
            if(photoQuality == null || photoQuality.trim().length() == 0)
                photoQuality = "jpglow";
            // Only "png", in any case, gives ".png". "jpglow" or any other text gives ".jpg".
            if(photoQuality.equalsIgnoreCase("png"))
                photoFileExt = ".png";
            else
                photoFileExt = ".jpg";
            photoUpload = json.optBoolean("photoUpload");
            enableMinMaxValues = json.optBoolean("enableMinMaxValues");
            Double scale = json.optDouble("imageScale");
            if(scale.isNaN())
                imageScale = 0.0;
            else
                imageScale = scale;
            allowAnnotation = json.optBoolean("allowAnnotation");
            hintText = json.optString("hintText");
            photoLibraryEnabled = json.optBoolean("photoLibraryEnabled");
            valueAsGmt = json.optBoolean("valueAsGmt");
            maxLength = json.optInt("maxLength");
            maxHeight = json.optInt("maxHeight");
            readonly = json.optBoolean("readonly");
            allowTime = json.optBoolean("allowTime");
            defaultValue = json.optString("defaultValue");

            // processSubform runs before the value handling below. For SubFormPicker it is the
            // only step that sets value, which is why the !SubFormPicker check below skips
            // valueFieldFix for that type.
            processSubform(json);


            if(fieldType.equalsIgnoreCase("LookupListPicker"))
            {
                lookupListId = json.optString("lookupListId");
                nameColumn = json.optString("nameColumn");
                valueColumn = json.optString("valueColumn");
                filterKeyColumn = json.optString("filterKeyColumn");
                scoreColumn = json.optString("scoreColumn");
            }

            ratingRangeMax = json.optInt("ratingRangeMax");
            previousOnlyDate = json.optBoolean("previousOnlyDate");
            allowUserDefinedLocation = json.optBoolean("allowUserDefinedLocation");
            allowCrop = json.optBoolean("allowCrop");
            allowMulti = json.optBoolean("allowMulti");
            futureOnlyDate = json.optBoolean("futureOnlyDate");
            required = json.optBoolean("required");
            forceToString = json.optBoolean("forceToString");
            secure = json.optBoolean("secure");
            displayMask = json.optString("displayMask");
            format = json.optString("format");
            fieldSuffix = json.optString("fieldSuffix");
            fieldPrefix = json.optString("fieldPrefix");
            maxCount = json.optInt("maxCount");
            cameraEnabled = json.optBoolean("cameraEnabled");

            timestampPhotoEnabled = json.optBoolean("timestampPhotoEnabled");
            photoOverlayFieldKey = json.optString("photoOverlayFieldKey");
            // Only the text after the last slash is kept, trimmed, so "section/photo1 " becomes
            // "photo1". A key with no slash is kept as given. renameAndFixRules later matches this
            // short key against the repeating-section fields.
            if(photoOverlayFieldKey.lastIndexOf("/") != -1){
                photoOverlayFieldKey = photoOverlayFieldKey.substring(photoOverlayFieldKey.lastIndexOf("/") + 1).trim();
            }

            allowMultiSelect = json.optBoolean("allowMultiSelect");
            Double maxval = json.optDouble("maxValue");
            if(maxval.isNaN())
                maxValue = 0.0;
            else
                maxValue = maxval;
            audioQuality = json.optString("audioQuality");
            enabled = json.optBoolean("enabled");
            showHelpers = json.optBoolean("showHelpers");
            includeReset = json.optBoolean("includeReset");
            fieldFilterKey = json.optString("fieldFilterKey");
            showLargeImageInline = json.optBoolean("showLargeImageInline");
            ruleScript = json.optString("ruleScript");
            excludeOnSync = json.optBoolean("excludeOnSync");
            isMemoryField = json.optBoolean("isMemoryField");
            captureGeoLocation = json.optBoolean("captureGeoLocation");
            gpsRequired = json.optBoolean("gpsRequired");
            // This method only ever sets the shared needsLocation flag to true and never clears
            // it. One field that captures geolocation, requires GPS or is a LocationPicker
            // therefore marks the whole load as needing location.
            if(captureGeoLocation || gpsRequired || fieldType.equals("LocationPicker"))
                GlobalState.getInstance().needsLocation = true;
            captureTimeStamp = json.optBoolean("captureTimeStamp");

            // getJSONObject throws when "location" is missing or not an object. The empty catch
            // swallows that, so a field without a saved location keeps location null and parsing
            // continues.
            try
            {
                JSONObject locObj = json.getJSONObject("location");
                if(locObj != null)
                    location = new FastFieldLocation(locObj);
            }
            catch(Exception ex)
            {}
            // Both spellings of the key are accepted: "timestamp" is tried first, and "timeStamp"
            // only when the first is blank.
            timeStamp = json.optString("timestamp");
            if(Utilities.stringIsBlank(timeStamp))
                timeStamp = json.optString("timeStamp");

            acknowledgmentText = json.optString("acknowledgmentText");
            acknowledgmentButtonText = json.optString("acknowledgmentButtonText");
            acknowledgmentButtonClickedText = json.optString("acknowledgmentButtonClickedText");
            // alertType defaults to "NONE" when absent. NullEmptyStrings later treats "NONE" like
            // a blank and nulls it.
            alertType = json.optString("alertType", "NONE");

            bgColor = json.optString("bgColor");
            fontColor = json.optString("fontColor");
            hideOnReport = json.optBoolean("hideOnReport");
            hideReportTypes = json.optString("hideReportTypes");
            displayInline = json.optBoolean("displayInline");
            noCapitalize = json.optBoolean("noCapitalize");
            noSpellCheck = json.optBoolean("noSpellCheck");
            allowDeviceUpload = json.optBoolean("allowDeviceUpload");
            columnsForPhones = json.optInt("columnsForPhones");
            columnsForTablets = json.optInt("columnsForTablets");

            // When GlobalState.isAnonDispatchLaunch is true, the field's list data is loaded up
            // front, by lookupListId for LookupListPicker and by listId for GlobalListPicker. A
            // load failure is logged and does not stop parsing, so later properties are still
            // read.
            if(GlobalState.getInstance().isAnonDispatchLaunch)
            {
                //load data source for anonDispatch
                if(this.fieldType.equalsIgnoreCase("LookupListPicker"))
                {
                    try
                    {
                        new LoadLookupGlobalLists(GlobalState.getInstance().context).loadLookupListById(this.lookupListId);
                    }
                    catch(Exception ex)
                    {
                        Utilities.logException(ex);
                    }
                }
                else if(this.fieldType.equalsIgnoreCase("GlobalListPicker"))
                {
                    try
                    {
                        LoadLookupGlobalLists.loadGlobalListById(this.getListId());
                    }
                    catch(Exception ex)
                    {
                        Utilities.logException(ex);
                    }
                }
            }

            // SubFormPicker is skipped because processSubform has already set its value. Every
            // other type has its saved value converted by valueFieldFix. A missing value gives
            // null, or false for SwitchPicker.
            if(!fieldType.equalsIgnoreCase("SubFormPicker"))
            {
                Object object = json.opt("value");
                valueFieldFix(object);
            }

            // This runs after valueFieldFix so that a value handed over in
            // GlobalState.openFormFields for this fieldKey replaces the saved one. That happens
            // only while isOpenFormLoading is true and the handed value is not blank.
            if (GlobalState.getInstance().openFormFields != null && GlobalState.getInstance().isOpenFormLoading) {

                //value handed over while the form is being opened
                String linkedValue = GlobalState.getInstance().openFormFields.get(this.fieldKey);

                if (!Utilities.stringIsBlank(linkedValue)) {
                    // The list picker types need a list of DataSource, so the handed text is
                    // wrapped in a one-element list whose entry is built from that text. A handed
                    // value "Red" therefore becomes a single DataSource, while any other type
                    // simply holds the string "Red".
                    if (fieldType.equalsIgnoreCase("ListPicker") || fieldType.equalsIgnoreCase("GlobalListPicker") || fieldType.equals("LookupListPicker")) {
                        ArrayList<DataSource> dataSources = new ArrayList<DataSource>();
                        DataSource dataSource = new DataSource(linkedValue);
                        dataSources.add(dataSource);
                        value = dataSources;
                    } else {
                        value = linkedValue;
                    }

                    // The entry is removed after use, so a handed value is applied only to the
                    // first field parsed with that key.
                    GlobalState.getInstance().openFormFields.remove(this.fieldKey);
                }
            }

            // Rating labels are collected only for RatingSelector. Other types leave ratingLabels
            // null, and NullEmptyStrings also nulls it for them.
            if(fieldType.equalsIgnoreCase("RatingSelector"))
            {
                ratingLabels = new ArrayList<String>();
                JSONArray array = json.optJSONArray("ratingLabels");
                if(array != null)
                {
                    int count = array.length();
                    for(int i = 0; i < count; ++i)
                    {
                        String label = array.optString(i);
                        if(label != null)
                            ratingLabels.add(label);

                    }
                }
            }

            // fieldRules stays null when the array is missing or empty, which hasTriggers reads as
            // having no triggers. Null entries are skipped.
            JSONArray triggers = json.optJSONArray("fieldRules");
            if(triggers != null && triggers.length() > 0)
            {
                fieldRules = new ArrayList<>();
                int triggersCount = triggers.length();
                for(int i = 0; i < triggersCount; ++i)
                {
                    JSONObject triggerJson = triggers.optJSONObject(i);
                    if(triggerJson != null)
                        fieldRules.add(new Trigger(triggerJson));
                }
            }
        }
        catch(Exception ex)
        {
            // A failure anywhere above lands here. Properties after the failing one keep their
            // constructor defaults or stay null, and the message names the field only if fieldName
            // was already read.
            Utilities.logException(ex);
            Utilities.logError("Field", "fillFields(JSONObject json), Error parsing JSon : FieldName = " + (getFieldName() != null ? getFieldName() : "null"));
        }
    }

    /**
     * Copies the definition properties from source to target for copyAndRenameField, which renames
     * the result afterwards. The ListPicker choices, rating labels and triggers get new list
     * objects, but the DataSource entries themselves are shared with the source. location,
     * sectionHidden, lookupValue, subFormPages, script, validationErrorText, usedInFormRule and
     * the remote list options are not copied, so they keep target's constructor values.
     */
    private static void fillFields(Field source, Field target, boolean isSubformField)
    {
        //makes a full copy of a field

        try {

            // The saved answer is carried over only for TextLabel fields or when isSubformField is
            // true. Otherwise the copy starts with a null value unless the memory-field or
            // inline-photo step below gives it one.
            if (source.fieldType.equalsIgnoreCase("TextLabel") || isSubformField)
                target.value = source.value;

            // Memory fields refill the copy from retrieveMemoryFieldListPicker,
            // retrieveMemoryFieldAlpha or retrieveMemoryFieldNumeric, keyed by the current form id
            // and the source's unsuffixed key, since renaming happens later. Any other type is
            // left untouched. Only the list branch has its own catch, so a failure in the other
            // two branches ends the whole copy at the outer catch.
            if (source.getIsMemoryField()) {
                switch (source.fieldType) {
                    case "ListPicker":
                    case "GlobalListPicker":
                    case "LookupListPicker":
                        try {
                            target.setValue(Utilities.retrieveMemoryFieldListPicker(GlobalState.getInstance().context, GlobalState.getInstance().currentForm.getFormId(), source.getFieldKey(), source));
                        } catch (Exception ex) {
                            Utilities.logException(ex);
                            Utilities.logError("Field:fillFields()", "memory field error: " + ex.getMessage());
                        }
                        break;
                    case "SingleLineEntryAlpha":
                    case "BarCodeReader":
                    case "NFCReader":
                    case "FormattedInput":
                        target.setValue(Utilities.retrieveMemoryFieldAlpha(GlobalState.getInstance().context, GlobalState.getInstance().currentForm.getFormId(), source.getFieldKey()));
                        break;
                    case "SingleLineEntryNumeric":
                        target.setValue(Utilities.retrieveMemoryFieldNumeric(GlobalState.getInstance().context, GlobalState.getInstance().currentForm.getFormId(), source.getFieldKey()));
                        break;
                }
            }

            target.fieldName = source.fieldName;
            target.placeholderText = source.placeholderText;
            target.externalPickerEnabled = source.externalPickerEnabled;
            target.labelHidden = source.labelHidden;
            target.fieldType = source.fieldType;
            // parentFieldKey keeps the source's key without a suffix. fieldKey is set to the same
            // key below and later gets the "_<index>" suffix, so a copy of "qty" at index 2 ends
            // with fieldKey "qty_2" and parentFieldKey "qty".
            target.parentFieldKey = source.fieldKey;
            target.listId = source.listId;
            target.version = source.version;

            // The copy gets its own list for the ListPicker choices, filled with the same
            // DataSource objects. As in the JSON path, listDataSource then points to that same
            // list.
            if (target.fieldType.equalsIgnoreCase("ListPicker")) {
                target.dataSource = new ArrayList<DataSource>();

                if (source.getDataSource() != null)
                    target.dataSource.addAll(source.getDataSource());

                target.listDataSource = target.dataSource;
            }

            target.calculationFormula = source.calculationFormula;
            target.minCount = source.minCount;

            target.fieldKey = source.fieldKey;

            target.maxHeight = source.maxHeight;
            target.decimalPositions = source.decimalPositions;
            target.hidden = source.hidden;
            target.minLength = source.minLength;
            target.minValue = source.minValue;
            target.use24HourClock = source.use24HourClock;
            target.photoQuality = source.photoQuality;
            target.photoFileExt = source.photoFileExt;
            target.photoUpload = source.photoUpload;

            target.enableMinMaxValues = source.enableMinMaxValues;
            target.imageScale = source.imageScale;
            target.allowAnnotation = source.allowAnnotation;
            target.hintText = source.hintText;
            target.photoLibraryEnabled = source.photoLibraryEnabled;
            target.valueAsGmt = source.valueAsGmt;
            target.maxLength = source.maxLength;
            target.maxHeight = source.maxHeight;
            target.readonly = source.readonly;
            target.allowTime = source.allowTime;
            target.defaultValue = source.defaultValue;

            // usedInCalc and usedInRule are carried over, but usedInFormRule is not, so
            // isEnableEvents on a copy does not see form-rule use.
            target.usedInCalc = source.usedInCalc;
            target.usedInRule = source.usedInRule;

            // A SubFormPicker copy rebuilds its template SubForm from the source's JSON instead of
            // sharing the source's SubForm object. Both fields then refer to the same subFormJson
            // object.
            if (source.subFormJson != null && source.fieldType.equalsIgnoreCase("SubFormPicker")) {
                target.subForm = new SubForm(source.subFormJson);
                target.subFormJson = source.subFormJson;
            }

            if (target.fieldType.equalsIgnoreCase("LookupListPicker")) {
                target.lookupListId = source.lookupListId;
                target.nameColumn = source.nameColumn;
                target.valueColumn = source.valueColumn;
                target.filterKeyColumn = source.filterKeyColumn;
                target.scoreColumn = source.scoreColumn;
            }

            target.ratingRangeMax = source.ratingRangeMax;
            target.previousOnlyDate = source.previousOnlyDate;
            target.allowUserDefinedLocation = source.allowUserDefinedLocation;
            target.allowCrop = source.allowCrop;
            target.allowMulti = source.allowMulti;
            target.futureOnlyDate = source.futureOnlyDate;
            target.required = source.required;
            target.forceToString = source.forceToString;
            target.secure = source.secure;
            target.displayMask = source.displayMask;
            target.format = source.format;
            target.fieldSuffix = source.fieldSuffix;
            target.fieldPrefix = source.fieldPrefix;
            target.maxCount = source.maxCount;

            target.cameraEnabled = source.cameraEnabled;
            target.timestampPhotoEnabled = source.timestampPhotoEnabled;
            target.photoOverlayFieldKey = source.photoOverlayFieldKey;
            target.allowMultiSelect = source.allowMultiSelect;
            target.maxValue = source.maxValue;
            target.audioQuality = source.audioQuality;
            target.enabled = source.enabled;
            target.showHelpers = source.showHelpers;
            target.includeReset = source.includeReset;
            target.fieldFilterKey = source.fieldFilterKey;
            target.showLargeImageInline = source.showLargeImageInline;
            target.ruleScript = source.ruleScript;
            target.excludeOnSync = source.excludeOnSync;
            target.isMemoryField = source.isMemoryField;
            target.captureGeoLocation = source.captureGeoLocation;
            target.captureTimeStamp = source.captureTimeStamp;
            target.timeStamp = source.timeStamp;

            target.acknowledgmentText = source.acknowledgmentText;
            target.acknowledgmentButtonText = source.acknowledgmentButtonText;
            target.acknowledgmentButtonClickedText = source.acknowledgmentButtonClickedText;
            target.alertType = source.alertType;

            target.bgColor = source.bgColor;
            target.fontColor = source.fontColor;
            target.hideOnReport = source.hideOnReport;
            target.hideReportTypes = source.hideReportTypes;
            target.displayInline = source.displayInline;
            target.noCapitalize = source.noCapitalize;
            target.noSpellCheck = source.noSpellCheck;
            target.modified = source.modified;
            target.allowDeviceUpload = source.allowDeviceUpload;

            target.columnsForPhones = source.columnsForPhones;
            target.columnsForTablets = source.columnsForTablets;

            // An inline photo is duplicated on disk so that the copy does not share an image file
            // with the source. The file read is "capture_" plus the source value, in the current
            // form's media directory, and the new name is a fresh unique id plus an extension.
            // When the capture file is missing, nothing is copied and target's value stays as set
            // above.
            if (target.fieldType.equalsIgnoreCase("InlinePhoto") && !Utilities.stringIsBlank(source.value)) {
                String id = Utilities.createUniqueIdentifier();
                String ext = ".png";
                // The extension is ".jpg" when photoQuality contains "jpg" in any case, and ".png"
                // otherwise, so "jpglow" gives ".jpg".
                if (source.getPhotoQuality().toLowerCase().contains("jpg"))
                    ext = ".jpg";

                File original = new File(GlobalState.getInstance().currentForm.mediaDirectory(), "capture_" + source.value);

                if (original.exists()) {
                    File copy = new File(GlobalState.getInstance().currentForm.mediaDirectory(), id + ext);

                    // The target file is created empty if it does not exist yet, before copyFile
                    // is called with it.
                    if (!copy.exists())
                        copy.createNewFile();

                    Utilities.copyFile(original, copy);
                    target.setValue(id + ext);
                }
            }

            if (target.fieldType.equalsIgnoreCase("RatingSelector")) {
                target.ratingLabels = new ArrayList<String>();
                if (source.ratingLabels != null)
                    target.ratingLabels.addAll(source.ratingLabels);
            }

            target.gpsRequired = source.gpsRequired;

            // Triggers are copied one by one with Trigger.copy because renameAndFixRules rewrites
            // target keys in place through setTargetKeys. Sharing the Trigger objects would also
            // rename the source field's rule targets.
            if(source.fieldRules != null && source.fieldRules.size() > 0)
            {
                target.fieldRules = new ArrayList<>();
                for(Trigger t : source.fieldRules)
                {
                    Trigger newTrigger = Trigger.copy(t);
                    target.fieldRules.add(newTrigger);
                }
            }
        }
        catch(Exception ex)
        {
            // Any failure stops the copy here. Properties not yet assigned keep target's
            // constructor defaults, and the log names the source field.
            Utilities.logException(ex);
            Utilities.logError("Field", "fillFields(Field source, Field target), Error parsing JSon : FieldName = " + (source.getFieldName() != null ? source.getFieldName() : "null"));
        }
    }

    /**
     * String names for field types and rule parts. COMPUTED is compared with fieldType in
     * valueIsValid, NullEmptyStrings and isHidden, and VARIABLE in valueIsValid and isHidden.
     */
    public static final String FIELD = "field";
    public static final String VARIABLE = "Variable";
    public static final String VAR_BOOLEAN = "Boolean";
    public static final String STAGE_VARIABLE = "StageVariable";
    public static final String USER_VARIABLE = "UserVariable";
    public static final String CONDITION = "Condition";
    public static final String ACTION = "Action";
    public static final String FUNCTION = "Function";
    /**
     * SPACE holds five space characters, not one.
     */
    public static final String SPACE = "     ";
    public static final String CONSTANT = "constant";
    public static final String CONDITION_BLOCK = "Block";
    public static final String LOWER = "LOWER";
    public static final String UPPER = "UPPER";
    public static final String SENTENCE = "SENTENCE";
    public static final String LOWERCASE = "LOWERCASE";
    public static final String UPPERCASE = "UPPERCASE";
    public static final String COMPUTED = "ComputedLabel";
    public static final String FORMRULE = "FormRule";
    public static final String NUMERIC = "SingleLineEntryNumeric";
    public static final String ACKNOWLEDGEMENT = "RequiredAcknowledgment";
    public static final String DATE_PICKER = "DatePicker";

    /**
     * These options are boxed so they can be null. NullEmptyStrings replaces false, 0 and blank
     * values with null, and most getters read null back as false, 0 or 0.0.
     */
    private Boolean displayInline, modified;
    private Boolean isMemoryField;
    private Boolean hideOnReport;

    private Integer version, columnsForPhones, columnsForTablets;

    private String fieldKey;
    private String listId; //listpicker
    private String calculationFormula;
    /**
     * script is transient and is never read from JSON or copied by the static fillFields. Only
     * setScript changes it.
     */
    private transient String script;

    private String parentFieldKey;
    private String fieldName;
    private String placeholderText;
    /**
     * value holds the answer in a shape set by valueFieldFix according to fieldType. That is a
     * list of DataSource for the list pickers, a list of MultiPhoto for MultiPhotoPicker, a list
     * of String for PhotoPicker, a FastFieldLocation for LocationPicker, a list of page sections
     * for new-format subforms, and otherwise whatever the JSON held.
     */
    private Object value;
    private Boolean externalPickerEnabled;
    private Boolean labelHidden;
    private String validationErrorText;
    private String fieldType;
    /**
     * dataSource is transient while listDataSource is not, and for ListPicker both point to the
     * same list. For GlobalListPicker and LookupListPicker, dataSource is loaded only while values
     * are matched and is then set back to null.
     */
    private transient ArrayList<DataSource> dataSource;
    private ArrayList<DataSource> listDataSource;

    private Integer decimalPositions;
    private Boolean hidden;
    private Boolean enableMinMaxValues;
    private Boolean allowAnnotation;
    private String hintText;
    private Integer maxLength;
    /**
     * minValue and maxValue become 0.0 when the JSON lacks them. getMinValueInt and getMaxValueInt
     * truncate them to int.
     */
    private Double minValue;
    private Integer minLength;
    private String displayMask;
    private String format;
    private String defaultValue;
    private Boolean allowDeviceUpload;

    private Double imageScale;
    private Boolean secure;
    private Boolean use24HourClock;
    private String photoQuality;
    private String photoFileExt;

    private Integer minCount;
    private Integer maxHeight;
    private Boolean photoUpload;
    private Boolean photoLibraryEnabled;
    private Boolean valueAsGmt;
    private String photoOverlayFieldKey;

    /**
     * The lookup column names are read and copied only for LookupListPicker fields. lookupValue is
     * never read from JSON; only setLookupValue sets it.
     */
    private String lookupListId, nameColumn, valueColumn, filterKeyColumn, scoreColumn, lookupValue;
    private Double maxValue;
    private SubForm subForm;
    private String fieldPrefix, fieldSuffix;
    private Integer maxCount;
    private Boolean captureGeoLocation, captureTimeStamp, allowUserDefinedLocation, cameraEnabled, timestampPhotoEnabled, allowMultiSelect;

    private Integer ratingRangeMax;
    private Boolean previousOnlyDate, readonly, allowTime, allowCrop, allowMulti, futureOnlyDate, required, forceToString, enabled, showHelpers, includeReset, gpsRequired;

    private String audioQuality;
    private String fieldFilterKey;
    private Boolean showLargeImageInline;
    private String ruleScript;
    private Boolean excludeOnSync;
    /**
     * sectionHidden is never read from JSON or copied. Only setSectionHidden sets it, and isHidden
     * combines it with hidden.
     */
    private Boolean sectionHidden;

    //stuff for colours
    private String bgColor;
    private String fontColor;
    private String hideReportTypes;
    private String alertType;
    private Boolean noCapitalize;
    private Boolean noSpellCheck;

    /**
     * fieldRules is null unless the JSON had at least one rule. getTriggers and setTriggers expose
     * it under that other name.
     */
    private ArrayList<Trigger> fieldRules;
    private FastFieldLocation location;
    private String timeStamp;

    private String acknowledgmentText;
    private String acknowledgmentButtonText;
    private String acknowledgmentButtonClickedText;

    /**
     * subFormJson keeps the raw subform definition so that pages can be built from it.
     * setupCurrentFieldValues creates one SubForm per saved page from it, and the static
     * fillFields rebuilds the template for copies from it.
     */
    private transient JSONObject subFormJson;
    /**
     * subFormPages is filled by processSubform and setupCurrentFieldValues while parsing, or by
     * addSubformPage. It is not copied to copies.
     */
    private transient ArrayList<SubForm> subFormPages; //one entry per subform page

    private ArrayList<String> ratingLabels;

    //remote list picker options
    private Boolean remoteData;
    private String remoteURL;
    private String remoteSearchText;
    private String remoteSearchId;

    /**
     * These flags are transient and start false. No JSON key sets them; only their setters do, and
     * isEnableEvents reads all three.
     */
    private transient boolean usedInRule;
    private transient boolean usedInCalc;
    private transient boolean usedInFormRule;

    /**
     * Appends ds unless dataSourceList already holds an entry with the same value. The comparison
     * is exact and case-sensitive, and it applies only when both values are non-blank, so a ds
     * with a blank value is always appended. For example, with entries valued "A" and "B", a ds
     * valued "A" is skipped, while a ds valued "a" is appended.
     */
    public void addNonDuplicate(ArrayList<DataSource> dataSourceList, DataSource ds)
    {
        boolean addDS = true;
        for(DataSource dataSource : dataSourceList)
        {
            if(!Utilities.stringIsBlank(ds.getValue()) && !Utilities.stringIsBlank(dataSource.getValue()))
            {
                //don't add duplicates - only if the values contain something
                if(ds.getValue().equals(dataSource.getValue()))
                {
                    addDS = false;
                }
            }

        }

        if(addDS) //if no duplicates found - add the datasource
        {
            dataSource.add(ds);
        }
    }


    /**
     * Reduces the field to its non-default properties: blank strings, false booleans and zero
     * numbers become null, and type-specific properties that do not apply to fieldType are
     * dropped. The boolean and numeric getters other than getHideOnReport read null back as false,
     * 0 or 0.0, so their results do not change. String getters other than getPlaceholderText
     * return null instead of an empty string. fieldType must be non-null, since it is compared
     * with equals near the end.
     */
    public void NullEmptyStrings()
    {
        if(Utilities.stringIsBlank(placeholderText))
            placeholderText = null;

        if(Utilities.stringIsBlank(calculationFormula))
            calculationFormula = null;

        if(Utilities.stringIsBlank(photoQuality))
            photoQuality = null;

        if(Utilities.stringIsBlank(photoFileExt))
            photoFileExt = null;

        if(Utilities.stringIsBlank(hintText))
            hintText = null;

        if(Utilities.stringIsBlank(defaultValue))
            defaultValue = null;

        if(Utilities.stringIsBlank(displayMask))
            displayMask = null;

        if(Utilities.stringIsBlank(format))
            format = null;

        if(Utilities.stringIsBlank(fieldSuffix))
            fieldSuffix = null;

        if(Utilities.stringIsBlank(fieldPrefix))
            fieldPrefix = null;

        if(Utilities.stringIsBlank(audioQuality))
            audioQuality = null;

        if(Utilities.stringIsBlank(fieldFilterKey))
            fieldFilterKey = null;

        if(Utilities.stringIsBlank(validationErrorText))
            validationErrorText = null;

        if(Utilities.stringIsBlank(ruleScript))
            ruleScript = null;

        if(Utilities.stringIsBlank(timeStamp))
            timeStamp = null;

        if(Utilities.stringIsBlank(lookupListId))
            lookupListId = null;

        if(Utilities.stringIsBlank(nameColumn))
            nameColumn = null;

        if(Utilities.stringIsBlank(valueColumn))
            valueColumn = null;

        if(Utilities.stringIsBlank(filterKeyColumn))
            filterKeyColumn = null;

        if(Utilities.stringIsBlank(scoreColumn))
            scoreColumn = null;

        if(Utilities.stringIsBlank(listId))
            listId = null;

        if(Utilities.stringIsBlank(acknowledgmentText))
            acknowledgmentText = null;

        if(Utilities.stringIsBlank(acknowledgmentButtonText))
            acknowledgmentButtonText = null;

        if(Utilities.stringIsBlank(acknowledgmentButtonClickedText))
            acknowledgmentButtonClickedText = null;

        // alertType "NONE", in any case, counts as unset, so getAlertType returns null afterwards
        // rather than "NONE".
        if(Utilities.stringIsBlank(alertType) || alertType.equalsIgnoreCase("NONE"))
            alertType = null;

        //color stuff
        if(Utilities.stringIsBlank(bgColor))
            bgColor = null;

        if(Utilities.stringIsBlank(hideReportTypes))
            hideReportTypes = null;

        if(Utilities.stringIsBlank(fontColor))
            fontColor = null;

        if(Utilities.stringIsBlank(remoteURL))
            remoteURL = null;
        if(Utilities.stringIsBlank(photoOverlayFieldKey)){
            photoOverlayFieldKey = null;
        }
        if(Utilities.stringIsBlank(remoteSearchText))
            remoteSearchText = null;
        if(Utilities.stringIsBlank(remoteSearchId))
            remoteSearchId = null;


        // A false hideOnReport is nulled, and getHideOnReport returns the raw Boolean, so callers
        // see null rather than false after this call.
        if(hideOnReport != null && !hideOnReport)
            hideOnReport = null;

        if(externalPickerEnabled != null && !externalPickerEnabled)
            externalPickerEnabled = null;

        if(labelHidden != null && !labelHidden)
            labelHidden = null;

        if(hidden != null && !hidden)
            hidden = null;

        if(photoUpload != null && !photoUpload)
            photoUpload = null;

        if(enableMinMaxValues != null && !enableMinMaxValues)
            enableMinMaxValues = null;

        if(allowAnnotation != null && !allowAnnotation)
            allowAnnotation  = null;

        if(photoLibraryEnabled != null && !photoLibraryEnabled)
            photoLibraryEnabled = null;

        if(valueAsGmt != null && !valueAsGmt)
            valueAsGmt = null;

        if(readonly != null && !readonly)
            readonly = null;

        if(allowTime != null && !allowTime)
            allowTime = null;

        if(previousOnlyDate != null && !previousOnlyDate)
            previousOnlyDate = null;

        if(allowUserDefinedLocation != null && !allowUserDefinedLocation)
            allowUserDefinedLocation = null;

        if(allowCrop != null && !allowCrop)
            allowCrop = null;

        if(allowMulti != null && !allowMulti)
            allowMulti = null;

        if(futureOnlyDate != null && !futureOnlyDate)
            futureOnlyDate = null;

        if(required != null && !required)
            required = null;

        if(forceToString != null && !forceToString)
            forceToString = null;

        if(secure != null && !secure)
            secure = null;

        if(cameraEnabled != null && !cameraEnabled)
            cameraEnabled = null;

        if(timestampPhotoEnabled != null && !timestampPhotoEnabled)
            timestampPhotoEnabled = null;

        if(allowMultiSelect != null && !allowMultiSelect)
            allowMultiSelect = null;

        if(enabled != null && !enabled)
            enabled = null;

        if(showHelpers != null && !showHelpers)
            showHelpers = null;

        if(includeReset != null && !includeReset)
            includeReset = null;

        if(showLargeImageInline != null && !showLargeImageInline)
            showLargeImageInline = null;

        if(excludeOnSync != null && !excludeOnSync)
            excludeOnSync = null;

        if(isMemoryField != null && !isMemoryField)
            isMemoryField = null;

        if(gpsRequired != null && !gpsRequired)
            gpsRequired = null;

        if(sectionHidden != null && !sectionHidden)
            sectionHidden = null;

        if(use24HourClock != null && !use24HourClock)
            use24HourClock = null;

        if(captureTimeStamp != null && !captureTimeStamp)
            captureTimeStamp = null;

        if(captureGeoLocation != null && !captureGeoLocation)
            captureGeoLocation = null;

        if(displayInline != null && !displayInline)
            displayInline = null;

        if(noCapitalize != null && !noCapitalize)
            noCapitalize = null;

        if(noSpellCheck != null && !noSpellCheck)
            noSpellCheck = null;

        if(modified != null && !modified)
            modified = null;

        if(allowDeviceUpload != null && !allowDeviceUpload)
            allowDeviceUpload = null;

        if(remoteData != null && !remoteData)
            remoteData = null;

        // A zero count, size or limit becomes null. minCount 0 and maxLength 0, for example, both
        // still read back as 0 through their getters, so callers that use the getters see no
        // change.
        if(minCount != null && minCount == 0)
            minCount = null;

        if(decimalPositions != null && decimalPositions == 0)
            decimalPositions = null;

        if(columnsForPhones != null && columnsForPhones == 0)
            columnsForPhones = null;

        if(columnsForTablets != null && columnsForTablets == 0)
            columnsForTablets = null;

        if(minLength != null && minLength == 0)
            minLength = null;

        // Comparing the Double with 0 unboxes it, so both 0.0 and -0.0 count as zero. A NaN never
        // equals 0 and would be kept, though fillFields already turns a NaN from JSON into 0.0.
        if(minValue != null && minValue == 0)
            minValue = null;

        if(imageScale != null && imageScale == 0)
            imageScale = null;

        if(maxLength != null && maxLength == 0)
            maxLength = null;

        if(maxHeight != null && maxHeight == 0)
            maxHeight = null;

        if(ratingRangeMax != null && ratingRangeMax == 0)
            ratingRangeMax = null;

        if(maxCount != null && maxCount == 0)
            maxCount = null;

        if(maxValue != null && maxValue == 0)
            maxValue = null;

        if(version != null && version == 0)
            version = null;

        // photoQuality and photoFileExt survive only for MultiPhotoPicker, PhotoPicker,
        // InlinePhoto and SignatureCapture, compared case-sensitively. Every other type loses
        // them, even though fillFields gave every field a quality.
        if(!fieldType.equals("MultiPhotoPicker") && !fieldType.equals("PhotoPicker") && !fieldType.equals("InlinePhoto") && !fieldType.equals("SignatureCapture"))
        {
            photoQuality = null;
            photoFileExt = null;
        }

        // Rating labels are kept only for RatingSelector, compared ignoring case.
        if(!fieldType.equalsIgnoreCase("RatingSelector"))
            ratingLabels = null;

        // For types named "LookupList" or "GlobalList", in any case, both dataSource and
        // listDataSource are dropped.
        if(fieldType.equalsIgnoreCase("LookupList") || fieldType.equalsIgnoreCase("GlobalList"))
        {
            dataSource = null;
            listDataSource = null;
        }

        // A ComputedLabel whose value is an infinite or NaN Double loses that value. For example,
        // a value of 1.0 / 0.0, which is Infinity, becomes null, so only finite numbers are kept.
        if(fieldType.equalsIgnoreCase(COMPUTED))
        {
            try
            {
                if (value instanceof Double)
                {
                    if (Double.isInfinite((Double) value) || Double.isNaN((Double) value))
                    {
                        value = null;
                    }
                }
            }
            catch(Exception ex)
            {
            }
        }
    }

    /**
     * Builds the subform template and the saved pages for a SubFormPicker field. For any other
     * type, or when there is no "subForm" object, it does nothing. GlobalState.newSubForms decides
     * which saved format is read: an array of pages where each page is an array of sections, or
     * text holding an array of page objects keyed by field key. When the saved value cannot be
     * parsed, the raw JSON value is kept as the answer and the error is only logged at info level.
     */
    private void processSubform(JSONObject json)
    {
        JSONObject subFormJson = json.optJSONObject("subForm");
        if(subFormJson != null && fieldType.equalsIgnoreCase("SubFormPicker"))
        {
            this.subForm = new SubForm(subFormJson);
            this.subFormJson = subFormJson;

            if(GlobalState.getInstance().newSubForms)
            {
                subFormPages = new ArrayList<SubForm>();
            //saved answers are an array of section arrays
            try {
                JSONArray valueArray = json.optJSONArray("value");
                if(valueArray != null)
                {
                    int valueArrayCount = valueArray.length();
                    for(int i = 0; i < valueArrayCount; ++i)
                    {

                        JSONArray pageValue = valueArray.getJSONArray(i);

                        // Each page is built from its section array together with the template's
                        // rules and variables. The template's rules, alerts and variables are then
                        // set on the page again.
                        SubForm subform = SubForm.subFormFromSectionList(pageValue, this.subForm.getRules(), subForm.getVariables());
                        subform.setRules(this.subForm.getRules());
                        subform.setAlerts(this.subForm.getAlerts());
                        subform.setVariables(this.subForm.getVariables());

                        //add it to this field's subformpages list
                        if(subform != null)
                            subFormPages.add(subform);
                    }

                    // The answer becomes a list with one entry per parsed page, in page order,
                    // each taken from that page's getSection.
                    ArrayList<Object> pager = new ArrayList<Object>();

                    for(SubForm sf : getSubformPages())
                    {
                        if(sf != null)
                            pager.add(sf.getSection());
                    }


                    setValue(pager);
                }
            }
            catch (JSONException ex)
            {
                // A page entry that is not an array throws here. Pages added before the failure
                // stay in subFormPages, while value falls back to the raw JSON answer.
                value = json.opt("value");
                Utilities.logInfo("Field:SubFormPickervalueFieldFix", ex.getMessage());
            }
            }
            else
            {
                // The other format stores the pages as JSON text. A missing value reads as "",
                // which fails to parse, so value ends up null; any other parse failure keeps the
                // raw JSON answer.
                try
                {
                    JSONArray val = new JSONArray(json.optString("value"));
                    setupCurrentFieldValues(val);
                }
                catch(Exception ex)
                {
                    value = json.opt("value");
                    Utilities.logInfo("Field:SubFormPickervalueFieldFix", ex.getMessage());
                }
            }
        }
    }

    /**
     * Turns each page object of the text format into its own SubForm built from subFormJson,
     * copies the saved answers onto that page's fields, and appends the page with addSubformPage.
     * An empty array adds no pages and leaves subFormPages null.
     */
    private void setupCurrentFieldValues(JSONArray array)
    {
        int pageCount = array.length();
        if(pageCount > 0)
        {
            //translate each JSONObject into a subform page
            for(int i = 0; i < pageCount; ++i)
            {
                // A new SubForm per page keeps each page's field values apart. Reusing one SubForm
                // would let later pages overwrite the values set for earlier ones.
                SubForm subform = new SubForm(this.getSubFormJson());

                try
                {
                    JSONObject pageObject = array.getJSONObject(i); //each object represents a page of section fields

                    Iterator<String> iterator = pageObject.keys();
                    while(iterator.hasNext())
                    {
                        String key = iterator.next();
                        Object object = pageObject.get(key);

                        if(object != null)
                        {
                            //find the field with @key
                            Field field = subform.getField(key);

                            // A list answer is split by element type. If any element is a JSON
                            // object, the value becomes a JSONArray of only the object elements
                            // and the scalar elements are dropped. Otherwise it becomes a list of
                            // the elements' text, so ["a", 2] gives the strings "a" and "2".
                            if(object instanceof JSONArray)
                            {
                                //this is a list of elements
                                JSONArray jsonObjects = new JSONArray();
                                ArrayList<String> strings = new ArrayList<String>();

                                JSONArray sectionJSON = (JSONArray) object;
                                boolean json = false;
                                for(int k = 0; k < sectionJSON.length(); ++k)
                                {
                                    if(sectionJSON.get(k) instanceof  JSONObject)
                                    {
                                        jsonObjects.put(sectionJSON.getJSONObject(k));
                                        json = true;
                                    }
                                    else
                                    {
                                        try
                                        {
                                            strings.add(sectionJSON.get(k).toString());
                                        }
                                        catch(JSONException jex)
                                        {

                                        }
                                    }
                                }

                                if(json)
                                    field.setValue(jsonObjects);
                                else
                                    field.setValue(strings);

                            }
                            else
                            {
                                // Scalar answers and nested objects are stored as they are, in
                                // their org.json form.
                                field.setValue(object);
                            }
                        }

                    }//end while(iterator.hasNext())

                }
                catch(JSONException ex)
                {
                    Utilities.logException(ex);
                    Utilities.logError("Field", "setupCurrentFieldValues(): Error parsing JSON " + array.toString());
                }

                // The page is added even when reading its answers hit a JSON error, so a bad page
                // entry still leaves a page in its place, with unread answers at the page's
                // defaults.
                this.addSubformPage(subform);
            }
        }
    }

    /**
     * Checks the current answer against the rules for fieldType. It returns false, usually with a
     * message in validationErrorText, when the answer fails. InlinePhoto without annotation passes
     * at once; otherwise a null answer fails only when required, and then each type has its own
     * branch. Unknown types pass with an info log, and any unexpected exception also makes the
     * method return true.
     */
    public Boolean valueIsValid()
    {
        try
        {
            // The previous message is cleared first so that a field which now passes does not keep
            // an old error.
            validationErrorText = null;
            String fieldType = getFieldType();

            // InlinePhoto fields pass whenever annotation is off, before even the required check,
            // so a required inline photo without annotation is never reported missing.
            if(fieldType.equals("InlinePhoto") && !this.getAllowAnnotation())
                return true;

            //check the required flag first
            if (getValue() == null && getRequired() == true)
            {
                validationErrorText = String.format("%s is required", getFieldName());
                return false;
            }

            // A null answer on an optional field passes without any type check, so the branches
            // below always see a non-null value.
            if (getValue() == null)
                return true;

            // A blank text answer fails only when the field is required. Any non-blank text
            // passes, with no length check here.
            if(fieldType.equals("SingleLineEntryAlpha"))
            {
                if(Utilities.stringIsBlank(getValue()) && getRequired())
                {
                    validationErrorText = String.format("%s is required", getFieldName());
                    return false;
                }

                return true;
            }
            else if(fieldType.equals("RequiredAcknowledgment"))
            {
                //value will be null, "false" or "true" - if "false" or "null" then not acknowledged
                if(getValue() == null)
                {
                    //need acknowledgment but no value was specified
                    validationErrorText = "Selecting the Acknowledge Field is required";
                    return false;
                }
                else if(getValue() instanceof String)
                {
                    try {
                        // Boolean.valueOf gives true only for "true" in any case, so "false",
                        // "yes" or "1" all count as not acknowledged.
                        Boolean acknowledged = Boolean.valueOf((String) getValue());
                        if (!acknowledged) {
                            //text value is false (not acknowledged)
                            validationErrorText = "Selecting the Acknowledge Field is required";
                            return false;
                        }
                    }
                    catch(Exception ex){}
                }
                else if(getValue() instanceof Boolean && (Boolean)getValue() == false)
                {
                    //boolean value is false (not acknowledged)
                    validationErrorText = String.format("%s is required", getFieldName());
                    return false;
                }

                return true;
            }
            else if(fieldType.equals("BarCodeReader"))
            {
                if(Utilities.stringIsBlank(getValue()) && getRequired())
                {
                    validationErrorText = String.format("%s is required", getFieldName());
                    return false;
                }

                return true;
            }
            else if(fieldType.equals("NFCReader"))
            {
                if(Utilities.stringIsBlank(getValue()) && getRequired())
                {
                    validationErrorText = String.format("%s is required", getFieldName());
                    return false;
                }

                return true;
            }
            else if(fieldType.equals("SingleLineEntryNumeric"))
            {
                // A Double or Integer answer counts as present whenever it is non-null, so 0 is an
                // answer, while any other type falls back to the blank test. After the required
                // check, SingleLineEntryNumeric.validate decides the result from the min, max,
                // decimal and enable settings. Its message becomes validationErrorText, and the
                // field is valid only when that message is null.
                boolean valueMissing = Utilities.stringIsBlank(getValue());

                if(getValue() instanceof Double)
                {
                    try {

                        Double value = (Double) getValue();
                        valueMissing = value == null;

                    }
                    catch(Exception ex)
                    {
                        Utilities.logException(ex);
                        Utilities.logError("Field", "valueIsValid(): Error parsing SingleLineEntryNumeric value -  " + getValue());
                    }

                }
                else if(getValue() instanceof Integer)
                {
                    try {

                        Integer value = (Integer) getValue();
                        valueMissing = value == null;

                    }
                    catch(Exception ex)
                    {
                        Utilities.logException(ex);
                        Utilities.logError("Field", "valueIsValid(): Error parsing SingleLineEntryNumeric value -  " + getValue());
                    }
                }
                else if(getValue() instanceof String)
                {
                    valueMissing = Utilities.stringIsBlank(getValue());
                }

                if(valueMissing && getRequired())
                {
                    validationErrorText = String.format("%s is required", getFieldName());
                    return false;
                }


                //min or max values
                validationErrorText = SingleLineEntryNumeric.validate(getValue(), getMinValue(), getMaxValue(), getDecimalPositions(), getEnableMinMaxValues());

                // A null message from validate means every numeric check passed.
                return  validationErrorText == null;
            }
            else if(fieldType.equals("MultiLineEntry"))
            {
                if(Utilities.stringIsBlank(getValue()) && getRequired())
                {
                    validationErrorText = String.format("%s is required", getFieldName());
                    return false;
                }

                return true;
            }
            else if(fieldType.equals("FormattedInput"))
            {
                if(Utilities.stringIsBlank(getValue()))
                {
                    if(getRequired())
                    {
                        validationErrorText = String.format("%s is required", getFieldName());
                        return false;
                    }
                }
                else //digit count must match the '#' count of the mask
                {
                    // The mask is enforced only for required fields with a non-empty displayMask.
                    // The number of digits in the answer must equal the number of '#' in the mask,
                    // and all other characters are ignored. With mask "(###) ###-####" that number
                    // is 10, so "(555) 123-4567" passes and "555-1234", with 7 digits, fails.
                    if(displayMask != null && displayMask.length() > 0 && this.getRequired())
                    {
                        try {
                            // Removing every '#' and comparing the lengths counts them; for
                            // "##-##" that is 5 - 1 = 4.
                            int poundCount = displayMask.length() - displayMask.replace("#", "").length();

                            // A non-String answer throws ClassCastException here; it is logged by
                            // the catch below, and the field passes.
                            String inputText = (String) getValue();
                            int countDigits = 0;
                            for (int i = 0; i < inputText.length(); ++i)
                            {
                                char c = inputText.charAt(i);
                                if (Character.isDigit(c))
                                {
                                    ++countDigits;
                                }
                            }

                            if (countDigits != poundCount)
                            {
                                validationErrorText = String.format("%s must contain proper format of " + displayMask, getFieldName());
                                return false;
                            }
                        }
                        catch(Exception ex)
                        {
                            Utilities.logException(ex);
                        }
                    }
                }

                return true;
            }
            else if(fieldType.equals("VideoPicker"))
            {
                // A required video needs a non-blank file name that exists in the current form's
                // media directory. An optional video passes without checks.
                if(getRequired())
                {
                    if(Utilities.stringIsBlank(getValue()))
                    {
                        validationErrorText = String.format("%s is required", getFieldName());
                        return false;
                    }
                    else
                    {
                        //check if the file exists
                        if(!Utilities.fileExists(GlobalState.getInstance().currentForm.mediaDirectory(), (String)getValue()))
                        {
                            validationErrorText = String.format("%s, video file is missing from the device", getFieldName());
                            return false;
                        }
                    }
                }

                return true;

            }
            else if(fieldType.equals("ListPicker") || fieldType.equals("GlobalListPicker") || fieldType.equals("LookupListPicker"))
            {
                // A required list picker passes only when its answer holds at least one entry. An
                // optional one passes without checks.
                if(getRequired())
                {
                    ArrayList<DataSource> fieldValue = (ArrayList<DataSource>)getValue();

                    validationErrorText = String.format("%s is required", getFieldName());

                    if (fieldValue.size() > 0)
                    {
                        return true;
                    }

                    return false;
                }

                return true;

            }
            else if(fieldType.equals("DatePicker"))
            {
                if(Utilities.stringIsBlank(getValue()) && getRequired())
                {
                    validationErrorText = String.format("%s is required", getFieldName());
                    return false;
                }

                return true;
            }
            else if(fieldType.equals("MultiPhotoPicker"))
            {
                // Every listed photo's file must exist in the media directory, and one missing
                // file fails the whole field. An empty list fails with the required message.
                // Answers that are not a list are not checked and pass.
                if(getRequired())
                {
                    if(getValue() == null)
                        return false;

                    if(getValue() instanceof ArrayList)
                    {
                        ArrayList<MultiPhoto> list = (ArrayList<MultiPhoto>)getValue();

                        validationErrorText = String.format("%s is required", getFieldName());

                        if (list.size() > 0)
                        {
                            for(MultiPhoto p : list)
                            {
                                //check is file exists
                                if(!Utilities.fileExists(GlobalState.getInstance().currentForm.mediaDirectory(), p.getPhoto()))
                                {
                                    validationErrorText = String.format("%s, photo missing from the device", getFieldName());
                                    return false;
                                }
                            }
                        }
                        else
                        {
                            return false;
                        }
                    }
                }

                return true;
            }
            else if(fieldType.equals("PhotoPicker"))
            {
                // PhotoPicker accepts either a list of file names or a single file name, and in
                // both forms every named file must exist in the media directory. Answers of other
                // types pass unchecked.
                if(getRequired())
                {
                    if(getValue() == null)
                        return false;

                    if(getValue() instanceof ArrayList)
                    {
                        ArrayList<String> list = (ArrayList<String>)getValue();

                        validationErrorText = String.format("%s is required", getFieldName());

                        if (list.size() > 0)
                        {
                            for(String path : list)
                            {
                                //check is file exists
                                if(!Utilities.fileExists(GlobalState.getInstance().currentForm.mediaDirectory(), path))
                                {
                                    validationErrorText = String.format("%s photo missing from the device", getFieldName());
                                    return false;
                                }
                            }
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else if(getValue() instanceof String)
                    {
                        String photo = (String)getValue();

                        validationErrorText = String.format("%s is required", getFieldName());
                        if(Utilities.stringIsBlank(photo))
                            return false;

                        //check is file exists
                        if(!Utilities.fileExists(GlobalState.getInstance().currentForm.mediaDirectory(), photo))
                        {
                            validationErrorText = String.format("%s, photo missing from the device", getFieldName());
                            return false;
                        }
                    }
                }

                return true;
            }
            else if(fieldType.equals("LocationPicker"))
            {
                // LocationPicker, ComputedLabel and Variable answers are never checked.
                return true;
            }
            else if(fieldType.equals(COMPUTED))
            {
                return true;
            }
            else if(fieldType.equals(VARIABLE))
            {
                return true;
            }
            else if(fieldType.equals("AudioPicker"))
            {
                if(getRequired())
                {
                    if(Utilities.stringIsBlank(getValue()))
                    {
                        validationErrorText = String.format("%s is required", getFieldName());
                        return false;
                    }

                    //check if the file exists
                    if(!Utilities.fileExists(GlobalState.getInstance().currentForm.mediaDirectory(), (String)getValue()))
                    {
                        validationErrorText = String.format("%s, audio file is missing from the device", getFieldName());
                        return false;
                    }
                }

                return true;
            }
            else if(fieldType.equals("SubFormPicker"))
            {
                // A required subform passes when the answer's text form parses as a non-empty JSON
                // array. An empty array fails with the required message, and text that is not a
                // JSON array is logged and fails without a message.
                if(getRequired())
                {
                    try
                    {
                        JSONArray array = new JSONArray(String.valueOf(getValue()));

                        if(array.length() > 0)
                            return true;

                        validationErrorText = String.format("%s is required", getFieldName());
                        return false;

                    }
                    catch(JSONException ex)
                    {
                        Utilities.logException(ex);
                        Utilities.logError("Field", "valueIsValid(), SubFormPicker: " + ex.getMessage(), true);
                    }

                    return false;
                }

                return true;
            }
            else if(fieldType.equals("DocumentViewer"))
            {
                return true;
            }
            else if(fieldType.equals("SignatureCapture"))
            {
                // A required signature needs a non-blank file name whose file exists in the media
                // directory. An optional one passes unchecked.
                if(getRequired())
                {
                    if (Utilities.stringIsBlank(getValue()))
                    {
                        validationErrorText = String.format("%s is required", getFieldName());
                        return false;
                    }

                    //check if the file exists
                    if(!Utilities.fileExists(GlobalState.getInstance().currentForm.mediaDirectory(), (String)getValue()))
                    {
                        validationErrorText = String.format("%s, Signature is missing from the device", getFieldName());
                        return false;
                    }
                }

                return true;
            }
            else if(fieldType.equals("RatingSelector"))
            {
                return true;
            }
            else
            {
                // Any other fieldType is logged and treated as valid, so a type without a branch
                // here always passes.
                Utilities.logInfo("Field", "valueIsValid unknown fieldType: " + fieldType);
                return true;
            }
        }
        catch(Exception ex)
        {
            // Unexpected exceptions, such as a cast failing on an answer of an unexpected type,
            // are logged, and the field counts as valid.
            Utilities.logException(ex);
            Utilities.logError("Field:valueIsValid ", ex.getMessage());

            return true;
        }
    }

    /**
     * Converts the raw JSON value into the in-memory shape for fieldType: MultiPhoto and String
     * lists for the photo pickers, a DataSource list for the list pickers, a FastFieldLocation for
     * LocationPicker, and the raw object for everything else. It may load choices through listId
     * or through the field itself, so fillFields calls it only after those properties are read.
     */
    private void valueFieldFix(Object object)
    {
        if(object != null)
        {
            if (this.fieldType.equals("MultiPhotoPicker"))
            {

                //values come either as a JSONObject with "nameValuePairs" entries (old format) or as a JSONArray (new format)
                ArrayList<MultiPhoto> photos = new ArrayList<MultiPhoto>();

                // The old format is an object whose "values" array holds entries that each wrap
                // the photo data in a "nameValuePairs" object. A malformed entry stops the loop,
                // and only the photos read before it are kept.
                if (object instanceof JSONObject) //checking the old types
                {
                    try {
                        JSONArray photosObject = ((JSONObject) object).getJSONArray("values");
                        for (int i = 0; i < photosObject.length(); ++i) {
                            JSONObject nv = (photosObject.getJSONObject(i));
                            JSONObject nameValuePairs = nv.getJSONObject("nameValuePairs");
                            photos.add(new MultiPhoto(nameValuePairs));
                        }
                    }
                    catch (JSONException ex) {
                        Utilities.logException(ex);
                        Utilities.logError("Field:PhotoPickerMulti:valueFieldFix/old version", ex.getMessage());
                    }
                }
                else if (object instanceof JSONArray)
                {
                    // The new format is a plain array of photo objects. As above, a bad entry
                    // keeps only the photos before it, and a value of any other type gives an
                    // empty list.
                    try {
                        JSONArray multiPhoto = (JSONArray) object;
                        for (int i = 0; i < multiPhoto.length(); ++i) {
                            JSONObject obj = multiPhoto.getJSONObject(i);
                            photos.add(new MultiPhoto(obj));
                        }
                    }
                    catch (JSONException ex) {
                        Utilities.logException(ex);
                        Utilities.logError("Field:PhotoPickerMulti:valueFieldFix/ new version", ex.getMessage());
                    }
                }
                value = photos;
            }
            else if (this.fieldType.equals("PhotoPicker"))
            {
                // Each form becomes a list of file names: an array gives the text of each element,
                // a single string gives a one-element list, and an existing ArrayList is copied.
                // Any other type is logged and gives an empty list.
                ArrayList<String> photos = new ArrayList<String>();

                if (object instanceof JSONArray)
                {
                    //values are photo file names
                    JSONArray valueArray = (JSONArray) object;
                    int count = valueArray.length();
                    for (int i = 0; i < count; ++i)
                    {
                        try
                        {
                            photos.add(valueArray.get(i).toString());
                        }
                        catch (JSONException ex)
                        {
                            Utilities.logException(ex);
                            Utilities.logError("Field", "valueFieldFix() : PhotoPicker " + ex.getMessage(), true);
                        }
                    }
                }
                else if (object instanceof String)
                {
                    String photo = (String) object;
                    photos.add(photo);
                }
                else if (object instanceof ArrayList)
                {
                    try {
                        photos.addAll((ArrayList<String>) object);
                    }
                    catch (Exception ex)
                    {
                        Utilities.logException(ex);
                        Utilities.logError("Field", "valueFieldFix() : PhotoPicker ArrayList<String>" + ex.getMessage(), true);
                    }
                }
                else
                {
                    Utilities.logError("Field", "valueFieldFix() : PhotoPicker - not valid type - String or ArrayList : " + object.toString());
                }

                value = photos;
            }
            else if(this.fieldType.equals("ListPicker") || this.fieldType.equals("GlobalListPicker") || this.fieldType.equals("LookupListPicker"))
            {
                // Array elements that are objects become DataSource entries directly. Plain
                // elements are matched against the field's choices by value, ignoring case, and
                // the first match is taken; values with no match are dropped. For example, with
                // choices valued "Red" and "Blue", ["red", "Green"] becomes a one-entry list
                // holding the "Red" choice. A value that is not an array gives an empty list.
                ArrayList<DataSource> dataSources = new ArrayList<DataSource>();

                if (object instanceof JSONArray)
                {
                    //values are DataSource objects or plain value strings
                    JSONArray dataSourceArray = (JSONArray) object;
                    int count = dataSourceArray.length();
                    for (int i = 0; i < count; ++i)
                    {
                        try
                        {
                            if(dataSourceArray.get(i) instanceof  JSONObject)
                            {
                                dataSources.add(new DataSource((JSONObject)dataSourceArray.get(i)));
                            }
                            else
                            {
                                //look the value up in the field's data source
                                if(getDataSource() == null || getDataSource().size() == 0)
                                {
                                    //check in the global list
                                    if(this.fieldType.equals("GlobalListPicker"))
                                    {
                                        // With no choices loaded, GlobalListPicker fetches the
                                        // global list for listId and LookupListPicker fetches the
                                        // lookup list for this field. Both store the result in
                                        // dataSource for the matching loop below.
                                        setDataSource(new LibraryUtils(GlobalState.getInstance().context).getDataSources(this.getListId()));
                                    }
                                }

                                if(getDataSource() == null || getDataSource().size() == 0)
                                {
                                    //check in the lookup list
                                    if(this.fieldType.equals("LookupListPicker"))
                                    {
                                        setDataSource(new LibraryUtils(GlobalState.getInstance().context).getLookupListDataSources(this));
                                    }
                                }

                                String value = dataSourceArray.get(i).toString();
                                for (DataSource d2 : getDataSource())
                                {
                                    if(d2.getValue().equalsIgnoreCase(value))
                                    {
                                        dataSources.add(d2);
                                        break;
                                    }
                                }

                            }
                        }
                        catch (JSONException ex)
                        {
                            Utilities.logException(ex);
                            Utilities.logError("Field", "valueFieldFix() : ListPicker " + ex.getMessage(), true);
                        }
                    }


                    // The loaded choices are released after matching. dataSource is set to null
                    // for both of these types, even if it held choices before this call.
                    if(this.fieldType.equals("GlobalListPicker") || this.fieldType.equals("LookupListPicker"))
                    {
                        //remove the default datasource
                        setDataSource(null);
                    }
                }

                value = dataSources;
            }
            else if(this.fieldType.equals("LocationPicker"))
            {
                // A saved location comes either wrapped in a "nameValuePairs" object or as the
                // location object itself. getJSONObject throws for the bare form, and the catch
                // then reads the object directly. An already built FastFieldLocation is kept, and
                // any other value becomes null.
                FastFieldLocation location;
                if(object instanceof  JSONObject) {
                    JSONObject json = (JSONObject) object;

                    try {
                        JSONObject nv = json.getJSONObject("nameValuePairs");
                        location = new FastFieldLocation(nv);
                    }
                    catch(JSONException ex) {
                        location = new FastFieldLocation(json);
                    }
                }
                else if(object instanceof FastFieldLocation)
                {
                    location = (FastFieldLocation)object;
                }
                else
                    location = null;

                value = location;
            }
            else
            {
               value = object;
            }
        }
        else
        {
            // A missing answer becomes false for SwitchPicker and null for every other type.
            if(this.fieldType.equals("SwitchPicker"))
                value = false;
            else
                value = null;
        }
    }

    /**
     * dataSource exists on fields made by the default constructor and on ListPicker fields built
     * from JSON. On other fields it can be null until setDataSource is called.
     */
    public void addDataSource(DataSource source)
    {
        dataSource.add(source);
    }

    /**
     * This is the only string getter that turns null into an empty string, so its result needs no
     * null check even after NullEmptyStrings.
     */
    public String getPlaceholderText()
    {
        if(placeholderText == null)
            return "";

        return placeholderText;
    }

    public void setPlaceholderText(String placeholderText)
    {
        this.placeholderText = placeholderText;
    }

    /**
     * Like the other boolean getters, this reads an absent flag as false, so NullEmptyStrings can
     * null a false flag without changing what is reported.
     */
    public boolean getExternalPickerEnabled()
    {
        if(externalPickerEnabled == null)
            return false;

        return externalPickerEnabled;
    }

    public void setExternalPickerEnabled(boolean externalPickerEnabled)
    {
        this.externalPickerEnabled = externalPickerEnabled;
    }

    public boolean getLabelHidden()
    {
        if(labelHidden == null)
            return false;

        return labelHidden;
    }

    public void setLabelHidden(boolean labelHidden)
    {
        this.labelHidden = labelHidden;
    }

    public boolean isPhotoUpload()
    {
        if(photoUpload == null)
            return false;

        return photoUpload;
    }

    public void setPhotoUpload(boolean photoUpload)
    {
        this.photoUpload = photoUpload;
    }

    /**
     * Returns the live list, not a copy. For ListPicker it is the same list object as
     * listDataSource.
     */
    public ArrayList<DataSource> getDataSource()
    {
        return dataSource;
    }

    public void setDataSource(ArrayList<DataSource> dataSource)
    {
        this.dataSource = dataSource;
    }

    public String getCalculationFormula()
    {
        return calculationFormula;
    }

    public void setCalculationFormula(String calculationFormula)
    {
        this.calculationFormula = calculationFormula;
    }

    /**
     * Absent counts and limits read as 0, the value that NullEmptyStrings removes.
     */
    public int getMinCount()
    {
        if(minCount == null)
            return 0;

        return minCount;
    }

    public void setMinCount(int minCount)
    {
        this.minCount = minCount;
    }

    public String getFieldKey()
    {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey)
    {
        this.fieldKey = fieldKey;
    }

    /**
     * Set only on copies, to the key of the field they were copied from before the index suffix
     * was added. Fields built from JSON leave it null.
     */
    public String getParentFieldKey()
    {
        return parentFieldKey;
    }

    public void setParentFieldKey(String parentFieldKey)
    {
        this.parentFieldKey = parentFieldKey;
    }

    public int getDecimalPositions()
    {
        if(decimalPositions == null)
            return 0;

        return decimalPositions;
    }

    public void setDecimalPositions(int decimalPositions)
    {
        this.decimalPositions = decimalPositions;
    }

    public boolean getHidden()
    {
        if(hidden == null)
            return false;

        return hidden;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public int getMinLength()
    {
        if(minLength == null)
            return 0;

        return minLength;
    }

    public void setMinLength(int minLength)
    {
        this.minLength = minLength;
    }

    /**
     * Returns 0.0 when no minimum is stored, so an absent minimum and a minimum of 0 look the same
     * to callers.
     */
    public double getMinValue()
    {
        if(minValue == null)
            return 0.0;

        return minValue;
    }

    /**
     * intValue truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
     */
    public int getMinValueInt()
    {
        if(minValue == null)
            return 0;

        return minValue.intValue();
    }

    public void setMinValue(double minValue)
    {
        this.minValue = minValue;
    }

    /**
     * Returns null after NullEmptyStrings for any type other than the three photo types and
     * SignatureCapture.
     */
    public String getPhotoQuality()
    {
        return photoQuality;
    }

    public void setPhotoQuality(String photoQuality)
    {
        this.photoQuality = photoQuality;
    }

    public boolean getEnableMinMaxValues()
    {
        if(enableMinMaxValues == null)
            return false;

        return enableMinMaxValues;
    }

    public void setEnableMinMaxValues(boolean enableMinMaxValues)
    {
        this.enableMinMaxValues = enableMinMaxValues;
    }

    public double getImageScale()
    {
        if(imageScale == null)
            return 0.0;

        return imageScale;
    }

    public void setImageScale(double imageScale)
    {
        this.imageScale = imageScale;
    }

    public boolean getAllowAnnotation()
    {
        if(allowAnnotation == null)
            return false;

        return allowAnnotation;
    }

    public void setAllowAnnotation(boolean allowAnnotation)
    {
        this.allowAnnotation = allowAnnotation;
    }

    public String getHintText()
    {
        return hintText;
    }

    public void setHintText(String hintText)
    {
        this.hintText = hintText;
    }

    public boolean getPhotoLibraryEnabled()
    {
        if(photoLibraryEnabled == null)
            return false;

        return photoLibraryEnabled;
    }

    public void setPhotoLibraryEnabled(boolean photoLibraryEnabled)
    {
        this.photoLibraryEnabled = photoLibraryEnabled;
    }

    public boolean getValueAsGmt()
    {
        if(valueAsGmt == null)
            return false;

        return valueAsGmt;
    }

    public void setValueAsGmt(boolean valueAsGmt)
    {
        this.valueAsGmt = valueAsGmt;
    }

    public SubForm getSubForm()
    {
        return subForm;
    }

    public void setSubForm(SubForm subForm)
    {
        this.subForm = subForm;
    }

    public int getMaxLength()
    {
        if(maxLength == null)
        {
            return 0;
        }

        return maxLength;
    }

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    public int getMaxHeight()
    {
        if(maxHeight == null)
            return 0;

        return maxHeight;
    }

    public void setMaxHeight(int maxHeight)
    {
        this.maxHeight = maxHeight;
    }

    public boolean getReadonly()
    {
        if(readonly == null)
            return false;

        return readonly;
    }

    public void setReadonly(boolean readonly)
    {
        this.readonly = readonly;
    }

    public boolean getAllowTime()
    {
        if(allowTime == null)
            return false;

        return allowTime;
    }

    public void setAllowTime(boolean allowTime)
    {
        this.allowTime = allowTime;
    }

    /**
     * The runtime type of the answer depends on fieldType, following the shapes valueFieldFix
     * produces.
     */
    public Object getValue()
    {
        return value;
    }

    /**
     * No conversion happens here. valueIsValid and getFilteredValue cast the answer, so callers
     * must pass the shape the field's type expects, such as a list of DataSource for the list
     * pickers.
     */
    public void setValue(Object value)
    {
        this.value = value;
    }

    public int getRatingRangeMax()
    {
        if(ratingRangeMax == null)
            return 0;

        return ratingRangeMax;
    }

    public void setRatingRangeMax(int ratingRangeMax)
    {
        this.ratingRangeMax = ratingRangeMax;
    }

    public boolean getPreviousOnlyDate()
    {
        if(previousOnlyDate == null)
            return false;

        return previousOnlyDate;
    }

    public void setPreviousOnlyDate(boolean previousOnlyDate)
    {
        this.previousOnlyDate = previousOnlyDate;
    }

    public boolean getAllowUserDefinedLocation()
    {
        if(allowUserDefinedLocation == null)
            return false;

        return allowUserDefinedLocation;
    }

    public void setAllowUserDefinedLocation(boolean allowUserDefinedLocation)
    {
        this.allowUserDefinedLocation = allowUserDefinedLocation;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public boolean getAllowCrop()
    {
        if(allowCrop == null)
            return false;

        return allowCrop;
    }

    public void setAllowCrop(boolean allowCrop)
    {
        this.allowCrop = allowCrop;
    }

    public boolean getAllowMulti()
    {
        if(allowMulti == null)
            return false;

        return allowMulti;
    }

    public void setAllowMulti(boolean allowMulti)
    {
        this.allowMulti = allowMulti;
    }

    public boolean getFutureOnlyDate()
    {
        if(futureOnlyDate == null)
            return false;

        return futureOnlyDate;
    }

    public void setFutureOnlyDate(boolean futureOnlyDate)
    {
        this.futureOnlyDate = futureOnlyDate;
    }

    /**
     * Nearly every valueIsValid branch reads this, and an absent flag means not required.
     */
    public boolean getRequired()
    {
        if(required == null)
            return false;

        return required;
    }

    public void setRequired(boolean required)
    {
        this.required = required;
    }

    public boolean getSecure()
    {
        if(secure == null)
            return false;

        return secure;
    }

    public void setSecure(boolean secure)
    {
        this.secure = secure;
    }

    public String getFieldType()
    {
        return fieldType;
    }

    public void setFieldType(String fieldType)
    {
        this.fieldType = fieldType;
    }

    public String getDisplayMask()
    {
        return displayMask;
    }

    public void setDisplayMask(String displayMask)
    {
        this.displayMask = displayMask;
    }

    public String getFormat()
    {
        return format;
    }

    public void setFormat(String format)
    {
        this.format = format;
    }

    public String getFieldPrefix()
    {
        return fieldPrefix;
    }

    public void setFieldPrefix(String fieldPrefix)
    {
        this.fieldPrefix = fieldPrefix;
    }

    public String getFieldSuffix()
    {
        return fieldSuffix;
    }

    public void setFieldSuffix(String fieldSuffix)
    {
        this.fieldSuffix = fieldSuffix;
    }

    public int getMaxCount()
    {
        if(maxCount == null)
            return 0;

        return maxCount;
    }

    public void setMaxCount(int maxCount)
    {
        this.maxCount = maxCount;
    }

    public boolean getCameraEnabled()
    {
        if(this.cameraEnabled == null)
            return false;

        return cameraEnabled;
    }

    public void setCameraEnabled(boolean cameraEnabled)
    {
        this.cameraEnabled = cameraEnabled;
    }

    public boolean getAllowMultiSelect()
    {
        if(this.allowMultiSelect == null)
            return false;

        return allowMultiSelect;
    }

    public void setAllowMultiSelect(boolean allowMultiSelect)
    {
        this.allowMultiSelect = allowMultiSelect;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public double getMaxValue()
    {
        if(maxValue == null)
            return 0.0;

        return maxValue;
    }

    /**
     * Truncates like getMinValueInt: 10.7 gives 10.
     */
    public int getMaxValueInt()
    {
        if(maxValue == null)
            return 0;

        return maxValue.intValue();
    }

    public void setMaxValue(double maxValue)
    {
        this.maxValue = maxValue;
    }

    public String getAudioQuality()
    {
        return audioQuality;
    }

    public void setAudioQuality(String audioQuality)
    {
        this.audioQuality = audioQuality;
    }

    public boolean getEnabled()
    {
        if(this.enabled == null)
            return false;

        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean getShowHelpers()
    {
        if(this.showHelpers == null)
            return false;

        return showHelpers;
    }

    public void setShowHelpers(boolean showHelpers)
    {
        this.showHelpers = showHelpers;
    }

    public boolean getIncludeReset()
    {
        if(this.includeReset == null)
            return false;

        return includeReset;
    }

    public void setIncludeReset(boolean includeReset)
    {
        this.includeReset = includeReset;
    }

    public String getFieldFilterKey()
    {
        return fieldFilterKey;
    }

    public void setFieldFilterKey(String fieldFilterKey)
    {
        this.fieldFilterKey = fieldFilterKey;
    }

    /**
     * Holds the message from the last valueIsValid call that set one. Each call clears it first.
     */
    public String getValidationErrorText()
    {
        return validationErrorText;
    }

    public void setValidationErrorText(String validationErrorText)
    {
        this.validationErrorText = validationErrorText;
    }

    public boolean getShowLargeImageInline()
    {
        if(showLargeImageInline == null)
            return false;

        return showLargeImageInline;
    }

    public void setShowLargeImageInline(boolean showLargeImageInline)
    {
        this.showLargeImageInline = showLargeImageInline;
    }

    public String getRuleScript()
    {
        return ruleScript;
    }

    public void setRuleScript(String ruleScript)
    {
        this.ruleScript = ruleScript;
    }

    public boolean getExcludeOnSync()
    {
        if(excludeOnSync == null)
            return false;

        return excludeOnSync;
    }

    public void setExcludeOnSync(boolean excludeOnSync)
    {
        this.excludeOnSync = excludeOnSync;
    }

    /**
     * In the static fillFields this decides whether a copy's answer is restored from the
     * remembered values; it also feeds isEnableEvents.
     */
    public boolean getIsMemoryField()
    {
        if(isMemoryField == null)
            return false;

        return isMemoryField;
    }

    public void setIsMemoryField(boolean isMemoryField)
    {
        this.isMemoryField = isMemoryField;
    }

    public ArrayList<String> getRatingLabels()
    {
        return ratingLabels;
    }

    public void setRatingLabels(ArrayList<String> ratingLabels)
    {
        this.ratingLabels = ratingLabels;
    }

    public boolean getGpsRequired()
    {
        if(gpsRequired == null)
            return false;

        return gpsRequired;
    }

    public void setGpsRequired(boolean gpsRequired)
    {
        this.gpsRequired = gpsRequired;
    }

    public boolean getTimestampPhotoEnabled() {
        if(timestampPhotoEnabled == null)
            return false;

        return timestampPhotoEnabled;
    }

    public void setTimestampPhotoEnabled(boolean timestampPhotoEnabled) {
        this.timestampPhotoEnabled = timestampPhotoEnabled;
    }

    public String getPhotoOverlayFieldKey() { return photoOverlayFieldKey; }

    /**
     * Private because, after parsing, only renameAndFixRules changes this key, to add the copy's
     * suffix.
     */
    private void setPhotoOverlayFieldKey(String photoOverlayFieldKey) { this.photoOverlayFieldKey = photoOverlayFieldKey; }

    /**
     * An absent flag reads as false. isHidden combines this with the field's own hidden flag.
     */
    public boolean isSectionHidden()
    {
        if(sectionHidden == null)
            return false;

        return sectionHidden;
    }

    public void setSectionHidden(boolean sectionHidden)
    {
        this.sectionHidden = sectionHidden;
    }

    public int getVersion()
    {
        if(version == null)
            return 0;

        return version;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    public String getListId()
    {
        return listId;
    }

    public void setListId(String listId)
    {
        this.listId = listId;
    }

    /**
     * Returns fieldRules itself, which may be null. renameAndFixRules edits these triggers in
     * place.
     */
    public ArrayList<Trigger> getTriggers()
    {
        return fieldRules;
    }

    public void setTriggers(ArrayList<Trigger> triggers)
    {
        this.fieldRules = triggers;
    }

    /**
     * An empty list counts as no triggers, the same as null.
     */
    public boolean hasTriggers()
    {
        if(fieldRules != null && fieldRules.size() > 0)
            return true;

        return false;
    }

    public boolean isUse24HourClock() {

        if(use24HourClock == null)
            return false;

        return use24HourClock;
    }

    public void setUse24HourClock(boolean use24HourClock) {
        this.use24HourClock = use24HourClock;
    }

    public String getPhotoFileExt()
    {
        return photoFileExt;
    }

    public void setPhotoFileExt(String photoFileExt)
    {
        this.photoFileExt = photoFileExt;
    }

    public boolean isCaptureTimeStamp() {

        if(captureTimeStamp == null)
            return false;

        return captureTimeStamp;
    }

    public void setCaptureTimeStamp(boolean captureTimeStamp) {
        this.captureTimeStamp = captureTimeStamp;
    }

    public boolean isCaptureGeoLocation() {

        if(captureGeoLocation == null)
            return false;

        return captureGeoLocation;
    }

    public void setCaptureGeoLocation(boolean captureGeoLocation) {
        this.captureGeoLocation = captureGeoLocation;
    }

    public FastFieldLocation getLocation() {
        return location;
    }

    public void setLocation(FastFieldLocation location) {
        this.location = location;
    }

    /**
     * Holds the text read from either the "timestamp" or the "timeStamp" key.
     */
    public String getTimestamp() {
        return timeStamp;
    }

    public void setTimestamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * May be null until processSubform, setupCurrentFieldValues or addSubformPage creates the
     * list; getSubformPage handles that case.
     */
    public ArrayList<SubForm> getSubformPages() {
        return subFormPages;
    }

    public void setSubformPages(ArrayList<SubForm> subFormPages) {
        this.subFormPages = subFormPages;
    }

    public JSONObject getSubFormJson()
    {
        return subFormJson;
    }

    public void setSubFormJson(JSONObject subFormJson)
    {
        this.subFormJson = subFormJson;
    }

    public String getLookupListId()
    {
        return lookupListId;
    }

    public void setLookupListId(String lookupListId)
    {
        this.lookupListId = lookupListId;
    }

    public String getNameColumn()
    {
        return nameColumn;
    }

    public void setNameColumn(String nameColumn)
    {
        this.nameColumn = nameColumn;
    }

    public String getValueColumn()
    {
        return valueColumn;
    }

    public void setValueColumn(String valueColumn)
    {
        this.valueColumn = valueColumn;
    }

    public String getFilterKeyColumn()
    {
        return filterKeyColumn;
    }

    public void setFilterKeyColumn(String filterKeyColumn)
    {
        this.filterKeyColumn = filterKeyColumn;
    }

    public String getScoreColumn()
    {
        return scoreColumn;
    }

    public void setScoreColumn(String scoreColumn)
    {
        this.scoreColumn = scoreColumn;
    }

    public String getAcknowledgmentText()
    {
        return acknowledgmentText;
    }

    public void setAcknowledgmentText(String acknowledgmentText) {
        this.acknowledgmentText = acknowledgmentText;
    }

    public String getAcknowledgmentButtonText()
    {
        return acknowledgmentButtonText;
    }

    public void setAcknowledgmentButtonText(String acknowledgmentButtonText)
    {
        this.acknowledgmentButtonText = acknowledgmentButtonText;
    }

    public String getAcknowledgmentButtonClickedText()
    {
        return acknowledgmentButtonClickedText;
    }

    public void setAcknowledgmentButtonClickedText(String acknowledgmentButtonClickedText)
    {
        this.acknowledgmentButtonClickedText = acknowledgmentButtonClickedText;
    }

    public String getBgColor()
    {
        return bgColor;
    }

    public void setBgColor(String bgColor)
    {
        this.bgColor = bgColor;
    }

    /**
     * Unlike the other boolean getters, this returns the raw Boolean, so it can be null once
     * NullEmptyStrings has nulled a false value.
     */
    public Boolean getHideOnReport() { return hideOnReport; }

    public void setHideOnReport(Boolean hideOnReport) { this.hideOnReport = hideOnReport; }

    public String getHideReportTypes()
    {
        return hideReportTypes;
    }

    public void setHideReportTypes(String hideReportTypes)
    {
        this.hideReportTypes = hideReportTypes;
    }

    public String getFontColor()
    {
        return fontColor;
    }

    public void setFontColor(String fontColor)
    {
        this.fontColor = fontColor;
    }

    /**
     * For a parsed field without an alert type this returns "NONE", until NullEmptyStrings turns
     * that into null.
     */
    public String getAlertType()
    {
        return alertType;
    }

    public void setAlertType(String alertType)
    {
        this.alertType = alertType;
    }

    public boolean getDisplayInline() { return displayInline == null ? false : displayInline; }

    public void setDisplayInline(Boolean displayInline) { this.displayInline = displayInline; }

    public int getColumnsForPhones() { return columnsForPhones == null ? 0 : columnsForPhones; }

    public void setColumnsForPhones(Integer columnsForPhones) { this.columnsForPhones = columnsForPhones; }

    public int getColumnsForTablets() { return columnsForTablets == null ? 0 : columnsForTablets; }

    public void setColumnsForTablets(Integer columnsForTablets) { this.columnsForTablets = columnsForTablets; }

    public boolean getNoCapitalize() { return noCapitalize == null ? false : noCapitalize; }

    public void setNoCapitalize(Boolean noCapitalize) { this.noCapitalize = noCapitalize; }

    /**
     * An absent flag reads as false.
     */
    public boolean isRemoteData() { return remoteData == null ? false : remoteData; }

    public void setRemoteURL(String remoteURL) { this.remoteURL = remoteURL; }

    public String getRemoteURL() { return remoteURL; }

    public void setRemoteData(Boolean remoteData) { this.remoteData = remoteData; }

    public String getRemoteSearchText() { return remoteSearchText; }

    public String getRemoteSearchId() { return remoteSearchId; }

    public void setRemoteSearchText(String remoteSearchText) { this.remoteSearchText = remoteSearchText; }

    public void setRemoteSearchId(String remoteSearchId) { this.remoteSearchId = remoteSearchId; }

    /**
     * Declared as Boolean but never returns null; an absent flag reads as false.
     */
    public Boolean getModified() { return modified == null ? false : modified; }

    public void setModified(Boolean modified) { this.modified = modified; }

    public Boolean getNoSpellCheck() { return noSpellCheck == null ? false : noSpellCheck; }

    public void setNoSpellCheck(Boolean noSpellCheck) { this.noSpellCheck = noSpellCheck; }

    public Boolean getAllowDeviceUpload() { return allowDeviceUpload == null ? false : allowDeviceUpload; }

    public void setAllowDeviceUpload(Boolean allowDeviceUpload) { this.allowDeviceUpload = allowDeviceUpload; }

    public String getLookupValue()
    {
        return lookupValue;
    }

    public Boolean getForceToString()
    {
        return forceToString == null ? false : forceToString;
    }

    public void setForceToString(Boolean forceToString)
    {
        this.forceToString = forceToString;
    }

    public void setLookupValue(String lookupValue)
    {
        this.lookupValue = lookupValue;
    }

    /**
     * Returns the page at a zero-based index, or null when there are no pages, when page is -1, or
     * when page is at or past the page count. With three pages, for example, index 2 returns the
     * last page and index 3 returns null.
     */
    public SubForm getSubformPage(int page)
    {
        if(subFormPages != null)
        {
            if(subFormPages.size() > page && page != -1)
            {
                return subFormPages.get(page);
            }
        }

        return null;
    }

    /**
     * Creates the page list on first use, so pages can be added to a field that had none.
     */
    public void addSubformPage(SubForm subform)
    {
        if(subFormPages == null)
            subFormPages = new ArrayList<SubForm>();

        subFormPages.add(subform);
    }

    /**
     * Reduces the answer, or defaultValue when there is no answer, to a single string. For a list,
     * the first element's type decides the result: a DataSource list gives the first entry's
     * value, a String list gives the first string, and a MultiPhoto list gives every photo name
     * joined with a trailing comma, such as "a.jpg,b.jpg,". Double, Integer, Boolean and String
     * answers are converted directly. Empty lists, other types and conversion errors give an empty
     * string.
     */
    public String getFilteredValue()
    {
        String val = "";

        Object field = null;
        if(this.getValue() != null)
            field = this.getValue();
        else
        {
            //use this.defaultValue
            if(this.getDefaultValue() == null) return "";
            field = this.getDefaultValue();
        }

        if(field == null) return val;


        try
        {

            if (field instanceof ArrayList)
            {
                if(((ArrayList) field).size() > 0)
                {
                    if (((ArrayList) field).get(0) instanceof DataSource)
                    {
                        val = ((DataSource) ((ArrayList) field).get(0)).getValue();
                    }
                    else if (((ArrayList) field).get(0) instanceof String)
                    {
                        val = (String)((ArrayList) field).get(0);
                    }
                    else if(((ArrayList) field).get(0) instanceof MultiPhoto)
                    {
                        ArrayList<MultiPhoto> multiPhotos = (ArrayList<MultiPhoto>)field;
                        StringBuilder builder = null;
                        if(multiPhotos != null)
                        {
                            builder = new StringBuilder();
                            for(MultiPhoto multiPhoto : multiPhotos)
                            {
                                builder.append(multiPhoto.getPhoto());
                                builder.append(",");
                            }
                            val = builder.toString();
                        }

                    }
                }
            }
            else if (field instanceof String)
            {
                val = (String) field;
            }
            else if (field instanceof Double)
            {
                // The "#.#" pattern keeps at most one decimal and drops a trailing zero: 3.14
                // gives "3.1" and 5.0 gives "5". DecimalFormat uses the default locale's symbols,
                // so the decimal separator can be a comma.
                DecimalFormat format = new DecimalFormat("#.#");
                Double dec = (Double)field;

                val = format.format(dec);
            }
            else if (field instanceof Integer)
            {
                int dec = (Integer)field;
                val = Integer.toString(dec);
            }
            else if (field instanceof Boolean)
            {
                Boolean dec = (Boolean)field;
                val = dec.toString();
            }
        }
        catch (Exception ex)
        {
            Utilities.logException(ex);
            Utilities.logError("Field", "getFilteredValue() " + ex.getMessage());
        }


        return val;
    }

    /**
     * Returns, in list order, every choice of field whose value equals value, ignoring case; no
     * match gives an empty list. For GlobalListPicker and LookupListPicker, empty choices are
     * loaded into the field first and cleared afterwards. After the call, dataSource is therefore
     * null for those types even if it held choices before. Null entries and entries with a null
     * value are skipped.
     */
    public static ArrayList<DataSource> convertListValueToDataSource(Field field, String value, String value2)
    {
        ArrayList<DataSource> list = new ArrayList<>();

        String fieldType = field.getFieldType();
        if((field.getDataSource() == null || field.getDataSource().size() == 0))
        {
            //check in the global list
            if(fieldType.equals("GlobalListPicker"))
            {
                ArrayList<DataSource> dataSources2 = new LibraryUtils(GlobalState.getInstance().context).getDataSources(field.getListId());
                field.setDataSource(dataSources2);
            }
        }

        if((field.getDataSource() == null || field.getDataSource().size() == 0))
        {
            //check in the lookup list
            if(fieldType.equals("LookupListPicker"))
            {
                ArrayList<DataSource> dataSources2 = new LibraryUtils(GlobalState.getInstance().context).getLookupListDataSources(field);
                field.setDataSource(dataSources2);
            }
        }




        if(field.getDataSource() != null)
        {
            for (DataSource d2 : field.getDataSource())
            {
                //collect every entry with a matching value
                if(d2 != null && d2.getValue() != null)
                {
                    if (d2.getValue().equalsIgnoreCase(value))
                    {
                        list.add(d2);
                    }
                }
            }
        }

        if(fieldType.equals("GlobalListPicker") || fieldType.equals("LookupListPicker"))
        {
            //remove the default datasource
            field.setDataSource(null);
        }

        return list;
    }


    /**
     * Narrows datasources to the one entry whose filter value matches toValue. When toValue is
     * blank or the list is null or empty, the same list, possibly null, is returned unchanged.
     * Otherwise a new list is returned holding only the first entry whose trimmed filter value
     * equals the trimmed toValue, ignoring case. For example, filter values "North", " south " and
     * "South" with toValue "south" give a list holding only the second entry; no match gives an
     * empty list.
     */
    public static ArrayList<DataSource> fixValues(ArrayList<DataSource> datasources, String toValue)
    {
            //filter out values in list that don't match the filtered key
        ArrayList<DataSource> filteredList = new ArrayList<>();

        //nothing to filter by or nothing to filter - return the list as is
        if(Utilities.stringIsBlank(toValue) || datasources == null || datasources.size() <= 0)
        {}
        else
        {
            //keep only the first entry whose filter value matches the to value
            for (DataSource d : datasources) {
                // An entry with a blank filter value never matches.
                if (!Utilities.stringIsBlank(d.getFilterValue())) {
                    if(d.getFilterValue().trim().equalsIgnoreCase(toValue.trim())) {
                        filteredList.add(d);
                        break;
                    }
                }
            }
            datasources = filteredList;
        }

        return datasources;
    }



    //note: fieldKeys of copys will have _<n> appended to it
    public static Field copyAndRenameField(Field aField, int index, List<Field> repeatingSectionFields, boolean isLinked)
    {
        // Returns a fresh Field even when aField is null, and in that case the result holds only
        // the default constructor's values. isLinked is passed to fillFields as isSubformField, so
        // it decides whether the answer is copied too. The index becomes the key suffix: index 3
        // turns "qty" into "qty_3".
        Field newField = new Field();

        if(aField != null)
        {

            //make a new instance of @field as @newField

            //does all the copying of data and data types to @newField and processes trigger from @field
            Field.fillFields(aField, newField, isLinked);

            //then renames the copied field and triggers in @newField
            Field.renameAndFixRules(newField, "_" +  Integer.toString(index), repeatingSectionFields);
        }

        return newField;
    }

    /**
     * Keys are matched ignoring case, so "Qty" and "qty" count as the same field. Every field in
     * fieldList must have a non-null key.
     */
    private static boolean inRepeatingSection(String fieldKey, List<Field> fieldList)
    {
        for(Field f : fieldList)
        {
            if (f.getFieldKey().equalsIgnoreCase(fieldKey))
                return true;
        }

        return false;
    }

    //pass in an old field to rename all triggers to @nameAppend
    private static void renameAndFixRules(Field field, String nameAppend, List<Field> repeatingSectionFields)
    {
        // The suffix is appended to the field's own key unconditionally. The keys it references
        // are suffixed only when they name another field of the same repeating section, so
        // references to fields outside it keep their original keys.
        field.fieldKey = field.fieldKey + nameAppend;
        // A photo overlay key that names a field in the section follows that field's copy: "stamp"
        // becomes "stamp_2" when "stamp" is a section field and the index is 2.
        if(!Utilities.stringIsBlank(field.getPhotoOverlayFieldKey()) && Field.inRepeatingSection(field.getPhotoOverlayFieldKey(), repeatingSectionFields))
            field.setPhotoOverlayFieldKey(field.getPhotoOverlayFieldKey() + nameAppend);

        // fieldFilterKey follows the same rule, so the copy filters on the field copy that has the
        // same index suffix.
        if(!Utilities.stringIsBlank(field.fieldFilterKey)) {

            //field is the source for lookup
            if(Field.inRepeatingSection(field.fieldFilterKey, repeatingSectionFields))
                field.fieldFilterKey = field.fieldFilterKey + nameAppend;
        }

        //fix up triggers
        if(field.getTriggers() != null && field.getTriggers().size() > 0)
        {
            for(Trigger t : field.getTriggers())
            {
                if(t != null && t.getTargetKeys() != null && t.getTargetKeys().size() > 0)
                {
                    // Each target key is suffixed if it names a section field, ignoring case, and
                    // kept as it is otherwise. The new list keeps the original order and is
                    // written back into the trigger, which fillFields copied so the source stays
                    // unchanged. For example, targets ["total", "note"] with only "note" in the
                    // section become ["total", "note_2"] for index 2.
                    ArrayList<String> targetKeys = new ArrayList<>();
                    for(String inner : t.getTargetKeys())
                    {
                        boolean found = false;
                        for(Field f : repeatingSectionFields)
                        {
                            if(inner.equalsIgnoreCase(f.getFieldKey()))
                            {
                                targetKeys.add(inner + nameAppend);
                                found = true;
                                break;
                            }
                        }

                        //if not found in this repeating section it must be in the regular form so just add it again
                        if(!found)
                            targetKeys.add(inner);
                    }

                    t.setTargetKeys(targetKeys);
                }
            }
        }

        //search for any $field$ references in the rule script
        if(!Utilities.stringIsBlank(field.ruleScript))
        {
            // The rule script refers to fields in two forms, $key$ and 'key', and each form is
            // rewritten for every section field it contains. With section field "qty" and index 2,
            // "$qty$ > 5" becomes "$qty_2$ > 5" and 'qty' becomes 'qty_2'.
            for(Field linkedField : repeatingSectionFields)
            {
                String origLinkedKey = "$" + linkedField.getFieldKey() + "$";
                if(field.ruleScript.contains(origLinkedKey))
                {
                    // In the replacement text each $ is escaped with a backslash, because
                    // replaceAll treats a bare $ as a group reference. The result holds a literal
                    // "$qty_2$".
                    field.ruleScript = field.ruleScript.replaceAll("\\$" + linkedField.getFieldKey() + "\\$", "\\" + "$" + linkedField.getFieldKey() + nameAppend + "\\$");
                }

                String origLinkedKey2 = "'" + linkedField.getFieldKey() + "'";
                if(field.ruleScript.contains(origLinkedKey2))
                {
                    field.ruleScript = field.ruleScript.replaceAll(origLinkedKey2, "'" + linkedField.getFieldKey() + nameAppend + "'");
                }
            }
        }

        // The calculation formula gets the same two rewrites as the rule script. A formula "$qty$
        // * $price$" with only "qty" in the section becomes "$qty_2$ * $price$" for index 2, so it
        // still reads the shared price field.
        if(!Utilities.stringIsBlank(field.calculationFormula))
        {
            for(Field linkedField : repeatingSectionFields)
            {
                String origLinkedKey = "$" + linkedField.getFieldKey() + "$";
                if(field.calculationFormula.contains(origLinkedKey))
                {
                    field.calculationFormula = field.calculationFormula.replaceAll("\\$" + linkedField.getFieldKey() + "\\$", "\\" +  "$" + linkedField.getFieldKey() + nameAppend + "\\$");
                }

                String origLinkedKey2 = "'" + linkedField.getFieldKey() + "'";
                if(field.calculationFormula.contains(origLinkedKey2))
                {
                    field.calculationFormula = field.calculationFormula.replaceAll(origLinkedKey2, "'" + linkedField.getFieldKey() + nameAppend + "'");
                }
            }
        }
    }

    public boolean isUsedInRule() {
        return usedInRule;
    }

    public void setUsedInRule(boolean usedInRule) {
        this.usedInRule = usedInRule;
    }

    public boolean isUsedInCalc() {
        return usedInCalc;
    }

    public void setUsedInCalc(boolean usedInCalc) {
        this.usedInCalc = usedInCalc;
    }

    public boolean isUsedInFormRule() {
        return usedInFormRule;
    }

    public void setUsedInFormRule(boolean usedInFormRule) {
        this.usedInFormRule = usedInFormRule;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    /**
     * Events are needed when any rule, calculation, form rule, trigger, memory field, geolocation
     * or timestamp capture uses this field.
     */
    public Boolean isEnableEvents()
    {
        // Each part goes through its getter, so absent memory, geolocation and timestamp flags
        // count as false, and hasTriggers ignores an empty rule list.
        return isUsedInRule() || isUsedInCalc() ||  isUsedInFormRule() || hasTriggers() ||  getIsMemoryField() || isCaptureGeoLocation() || isCaptureTimeStamp();
    }

    /**
     * A field counts as hidden when its own hidden flag or its section's flag is set. TextLabel,
     * ComputedLabel and Variable fields never count as hidden, whatever their flags, with the type
     * names compared ignoring case. For example, a hidden ComputedLabel returns false, while a
     * numeric field in a hidden section returns true.
     */
    public Boolean isHidden()
    {
        return (getHidden() || isSectionHidden()) && !fieldType.equalsIgnoreCase("TextLabel") && !fieldType.equalsIgnoreCase(Field.COMPUTED) && !fieldType.equalsIgnoreCase(Field.VARIABLE);
    }
}
