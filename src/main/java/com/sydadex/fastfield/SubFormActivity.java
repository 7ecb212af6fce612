/*
 * Edits one item (page) of a sub-form field that belongs to the form held in GlobalState. onCreate
 * finds the parent field and picks or appends the page at GlobalState.currentSubformIndex,
 * prepares rule scripts, calculation maps and triggers, and renderFields then turns every section
 * and field into a view kept in mFormFields. Each edit arrives through onValueChanged or
 * onActivityResult, updates the Field model and then runs a fixed cascade: dependent filter
 * fields, triggers, lookups, calculations, JavaScript field rules and form rules. Lookups read a
 * local table or call a remote service in an AsyncTask. Pausing the screen writes every page back
 * into the parent field and saves the whole form locally as in progress. SectionListener callbacks
 * add or remove repeating section instances at runtime, and each one rebuilds the scripts and the
 * rule helper.
 */
package com.sydadex.fastfield;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.adapters.RuleDebugItemAdapter;
import com.sydadex.fastfield.adapters.ValidationItemAdapter;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.data.RuleDebugItem;
import com.sydadex.fastfield.data.ValidationItem;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.LookupFieldData;
import com.sydadex.fastfield.fieldmodels.LookupRemoteFieldData;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.fields.AudioPicker;
import com.sydadex.fastfield.fields.BarCodeReader;
import com.sydadex.fastfield.fields.ComputedLabel;
import com.sydadex.fastfield.fields.DatePicker;
import com.sydadex.fastfield.fields.DocumentViewer;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.FieldRuleListener;
import com.sydadex.fastfield.fields.FormSection;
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
import com.sydadex.fastfield.fields.SwitchPicker;
import com.sydadex.fastfield.fields.TextLabel;
import com.sydadex.fastfield.fields.ThreeStateField;
import com.sydadex.fastfield.fields.Variable;
import com.sydadex.fastfield.fields.VideoPicker;
import com.sydadex.fastfield.fields.WebLink;
import com.sydadex.fastfield.fields.WebLinkEmbedded;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.utility.Boast;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.JavascriptBridge;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;

public class SubFormActivity extends AppCompatActivity implements FieldListener, SectionListener
{

    /**
     * Log tag. Because it is static, the static SaveFormInstanceTask can use it as well.
     */
    private static final String TAG = "SubFormActivity";

    /**
     * Rule helper built by renderFields, addSection and removeSection over the current view map,
     * the page's field and section maps, the trigger list and the form-rule maps. Form rules,
     * triggers, filter-field lookups, rule actions and the section fallback in fieldValuesToJson
     * all go through it, so it is null until renderFields has run for a loaded page.
     */
    RuleUtilities subformRuleUtility;

    /**
     * Gates for the cascades: mEnableCalcs covers calculations and form rules, mEnableRules covers
     * field rules and mEnableTriggers is handed to the trigger run. renderFields holds all three
     * false while views are built. performAllRules also clears mEnableRules while it runs, so a
     * rule action that changes a value cannot start a nested rule run.
     */
    private Boolean mEnableRules, mEnableCalcs, mEnableTriggers;

    /**
     * Vertical container inside the scroll view. Every section header and field view is added here
     * in model order, and addSection inserts by child index, so the child order has to follow the
     * model.
     */
    private LinearLayout mFormLayout;

    /**
     * Maps a field key or section key to the view that renders it, in rendering order. Views taken
     * from it are cast to FieldRefreshListener, FieldRefreshFilterListener or FieldRuleListener. A
     * key with no view, such as a Variable without a default, is simply missing here.
     */
    private LinkedHashMap<String, View> mFormFields;

    /**
     * Scrolled to a field's top when the user taps an entry in the validation error list.
     */
    private ScrollView mFormScrollView;

    /**
     * JavaScript templates read from the assets rules.js and calculation.js the first time they
     * are needed and reused after that. Their $...$ placeholders are filled in on each run, so the
     * templates themselves are never changed.
     */
    private String mCalculationTemplate, mRuleTemplate;
    /**
     * Filter-field map shared by every RuleUtilities instance, so it survives each rebuild of the
     * helper. It is created empty just before the first helper is built.
     */
    private LinkedHashMap<String, ArrayList<Field>> mReferencedFilterFields;
    /**
     * Dependency maps keyed by field key. mFieldsConnectedToRules maps a referenced key to the
     * rule fields that use it, and mRulesConnectedToFields maps each rule field to the keys it
     * references. The calculation pair is built the same way by buildCalcVariables. The form-rule,
     * associated-rule and variable maps come from the sub-form page.
     */
    private LinkedHashMap<String, ArrayList<String>> mVariablesConnectedToFields, mFormRulesConnectedToFields, mFieldsConnectedToFormRules, mFieldsConnectedToRules, mFieldsConnectedToCalculations, mCalculationsConnectedToFields, mRulesConnectedToFields, mAssociatedRules;
    /**
     * Keys serialised into $CALC_DATA$ before each rule run. They are taken from the keys of
     * mFieldsConnectedToRules, and only when at least one rule function was built.
     */
    private ArrayList<String> keys;

    /**
     * Complete rules program with every placeholder filled except $CALC_DATA$. While it is null or
     * empty, performAllRules evaluates nothing.
     */
    private String script;

    /**
     * Parent sub-form field taken from the current form. Its sub-form pages are the item models
     * edited on this screen.
     */
    private Field mField;
    /**
     * Shows the form name of the page being edited.
     */
    private TextView mPage;

    /**
     * Key of the parent field, read from the "fieldKey" intent extra. It is used to find mField
     * and as the pending key when values are saved.
     */
    private String mFieldKey;

    /**
     * Index of the edited page in mField's page list. A value of -1 asks for a new item, and
     * onCreate replaces it with the index of the page it appends. Nearly every lookup of fields,
     * rules and calculations reads the page through this index.
     */
    private int mItemIndex;
    /**
     * Form id of the sub-form definition. Remote lookups send it with the request.
     */
    private int mSubFormId;
    /**
     * Read only by renderPhotoComment. While it is null or empty, that method opens the photo
     * capture screen at once.
     */
    private JSONArray mSubFormValues;

    /**
     * True for the whole of onCreate and cleared in its finally block. onValueChanged ignores
     * every call while it is set, so values that field views report while they are first built do
     * not start the cascade.
     */
    private boolean mCreatingSubform = false;
    /**
     * Cleared at the start of performLookups and set when a local lookup runs. While set,
     * performCalculations runs whatever key it is given, and performLookups follows up with
     * calculations, rules, triggers and form rules.
     */
    private boolean lookupsExecuted = false;
    /**
     * Fields on the page that have triggers. setupTriggers fills this list only while it is null,
     * so later calls keep the first list.
     */
    private ArrayList<Field> mTriggers;

    /**
     * Names of the generated rule functions (script1, script2, ...) in the order performAllRules
     * calls them. Cleared and refilled on every build.
     */
    private ArrayList<String> scripts = new ArrayList<String>();
    /**
     * Last fully substituted rules program, kept only in dev or debug mode so the debug dialog can
     * show it.
     */
    private String debugRuleScript = "";

    /**
     * Text of the calculation scripts from the last calculation run, gathered for the debug
     * dialog.
     */
    private StringBuilder debugCalcScript = new StringBuilder();

    /**
     * Builds the rule scripts using the cached dependency maps where they already exist.
     */
    private void buildRuleScripts()
    {
        buildRuleScripts(false);
    }

    /**
     * Turns the rule script of each field on the page into a numbered JavaScript function and
     * places them in the rules.js template. The dependency maps are ensured first, because the
     * loop needs mRulesConnectedToFields to know which $key$ tokens each rule contains.
     * ruleRebuild forces every map to be recomputed, which is needed once a repeating section has
     * changed the set of fields. Any exception is logged, and script keeps whatever value it had.
     */
    private void buildRuleScripts(boolean ruleRebuild)
    {
        try
        {
            // Collects the function bodies. If it is still empty after the loop, no rule produced
            // a function, and script and keys are left as they were.
            StringBuilder scriptBuilder = new StringBuilder();
            // Cleared so that the function names match only the functions of this build.
            scripts.clear();

            // For each referenced list-picker field, the sum of the number values of its selected
            // items. It is written into the template as $CALC_NUMBERS$.
            JSONObject mJsonSectionAmounts = new JSONObject();

            // Each map is cached in its field and recomputed only when it is missing or a rebuild
            // is forced.
            if (mFieldsConnectedToRules == null || ruleRebuild)
            {
                mFieldsConnectedToRules = fieldsConnectedToRules();
            }

            if (mRulesConnectedToFields == null || ruleRebuild)
            {
                mRulesConnectedToFields = rulesConnectedToFields();
            }

            // Runs on every build, so each field that is the source of a filter is flagged as used
            // in rules.
            markFieldFilters();

            if (mFieldsConnectedToFormRules == null || ruleRebuild)
            {
                // The form-rule maps come from the page model. The next two maps are derived from
                // this one, so it has to be built first.
                mFieldsConnectedToFormRules = mField.getSubformPage(mItemIndex).fieldsConnectedToFormRules();
            }

            if (mFormRulesConnectedToFields == null || ruleRebuild)
            {
                mFormRulesConnectedToFields = mField.getSubformPage(mItemIndex).formRulesConnectedToFields(mFieldsConnectedToFormRules);
            }

            if (mAssociatedRules == null || ruleRebuild)
            {
                mAssociatedRules = mField.getSubformPage(mItemIndex).formRulesConnectedToRules(mFieldsConnectedToFormRules);
            }

            if (mVariablesConnectedToFields == null || ruleRebuild)
            {
                mVariablesConnectedToFields = mField.getSubformPage(mItemIndex).variablesConnectedToFields();
            }

            // Rule fields in page order, each section's own fields before the fields of its
            // repeating instances. This order gives the function numbers.
            ArrayList<Field> ruleFields = getRuleFieldsForm();
            int scriptCounter = 0;

            for (Field ruleField : ruleFields)
            {
                // Advanced before the referenced-field check, so function names stay unique even
                // when a rule field produces no function.
                scriptCounter += 1;
                Utilities.logInfo(TAG, "buildRuleScripts() building rules for field: " + ruleField.getFieldKey());

                // handle both spellings of the instance item number placeholder
                String formRule = ruleField.getRuleScript().replace("$subFormInstanceItemNumber$", Integer.toString(GlobalState.getInstance().currentSubformIndex + 1))
                        .replace("$subformInstanceItemNumber$", Integer.toString(GlobalState.getInstance().currentSubformIndex + 1));

                // The rule's referenced keys. A rule field missing from this map produces no
                // function.
                ArrayList<String> referencedFields = mRulesConnectedToFields.get(ruleField.getFieldKey());

                if (referencedFields != null)
                {
                    for (String refField : referencedFields)
                    {
                        // Found by case-insensitive key match across the page's sections and
                        // repeating instances. The result is null when the key matches no field.
                        Field field = getSubFormField(refField);

                        if (field != null)
                        {
                            String fieldType = field.getFieldType();

                            // check if it is a list picker and has a number value
                            if (fieldType.equalsIgnoreCase("ListPicker") || fieldType.equalsIgnoreCase("GlobalListPicker") || fieldType.equalsIgnoreCase("LookupListPicker"))
                            {
                                // A list picker's value is a list of selected DataSource items.
                                // Other value shapes are skipped.
                                Object value = field.getValue();

                                if (value != null && (value instanceof ArrayList<?>))
                                {
                                    // for list pickers get the datasource ready
                                    ArrayList<DataSource> dataSourceArray = (ArrayList<DataSource>) value;

                                    for (DataSource dataSource : dataSourceArray)
                                    {
                                        // Items with no number, or NaN, are left out. For example,
                                        // selected items numbered 2 and 3 give a total of 5 for
                                        // that field.
                                        if (dataSource.getNumberValue() != null && !Double.isNaN(dataSource.getNumberValue().doubleValue()))
                                        {
                                            // The first item with a number stores its value, and
                                            // later items add to the stored total.
                                            if (mJsonSectionAmounts.has(field.getFieldKey()))
                                            {
                                                try
                                                {
                                                    Double totalValue = mJsonSectionAmounts.getDouble(field.getFieldKey()) + dataSource.getNumberValue();
                                                    mJsonSectionAmounts.put(field.getFieldKey(), totalValue);
                                                }
                                                catch (JSONException e)
                                                {
                                                    Utilities.logException(e);
                                                }
                                            }
                                            else
                                            {
                                                try
                                                {
                                                    mJsonSectionAmounts.put(field.getFieldKey(), dataSource.getNumberValue());
                                                }
                                                catch (JSONException e)
                                                {

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            Utilities.logInfo(TAG, "buildRuleScripts() : Referenced Field Does Not Exists: " + refField);
                        }

                        // Tokens are rewritten in two passes. First #$key$ becomes
                        // valueNumber('key'); then any remaining $key$ becomes
                        // valueAsNumber('key') for numeric entry fields or value('key') for any
                        // other field. The # form must go first because $key$ is part of it:
                        // '#$qty$ > 2' becomes "valueNumber('qty') > 2" instead of "#value('qty')
                        // > 2".
                        String formRule2 = formRule.replace("#$" + refField + "$", String.format("valueNumber('%s')", refField));

                        // When the referenced field was not found, its token still becomes
                        // value('key').
                        if (field != null && field.getFieldType().equalsIgnoreCase("SingleLineEntryNumeric"))
                        {
                            formRule = formRule2.replace("$" + refField + "$", String.format("valueAsNumber('%s')", refField));
                        }
                        else
                        {
                            formRule = formRule2.replace("$" + refField + "$", String.format("value('%s')", refField));
                        }
                    }

                    // Each rule is wrapped in a function scriptN that resets scriptResult, sets
                    // currentField and currentSection, runs the rewritten rule and returns
                    // actionResult(). actionResult is not defined here, so it comes from the
                    // template.
                    scriptBuilder.append(String.format("\nfunction script%s() {", scriptCounter));

                    scriptBuilder.append("\nscriptResult = '';");
                    scriptBuilder.append(String.format("\ncurrentField = '%s';", ruleField.getFieldKey()));
                    // The section key is looked up on the parent form in GlobalState, not on this
                    // page.
                    scriptBuilder.append(String.format("\ncurrentSection = '%s';", GlobalState.getInstance().currentForm.getFieldSectionKey(ruleField.getFieldKey())));

                    scriptBuilder.append(String.format("\n%s", formRule));

                    scriptBuilder.append("\nreturn actionResult();");

                    scriptBuilder.append("\n}");

                    scripts.add(String.format("script%s", scriptCounter));
                }
            }

            // The program is assembled only when at least one rule produced a function.
            if (scriptBuilder.length() > 0)
            {
                // Snapshot of every key referenced by some rule. performAllRules serialises
                // exactly these keys.
                keys = new ArrayList<String>();
                keys.addAll(mFieldsConnectedToRules.keySet());

                JSONObject sectionFields = null;
                try
                {
                    // Section layout of the parent form as JSON, written in as $SECTION_FIELDS$.
                    sectionFields = GlobalState.getInstance().currentForm.sectionFieldsFormToJson();
                }
                catch (JSONException e)
                {
                    Utilities.logException(e);
                }



                // The template is read from assets only the first time.
                if (Utilities.stringIsBlank(mRuleTemplate))
                {
                    mRuleTemplate = Utilities.readAssetsFile(getApplicationContext(), "rules.js");
                }
                // $CALC_DATA$ is left in place. performAllRules fills it with current values on
                // each run, so this program can be reused while values change.
                script = mRuleTemplate;
                script = script.replace("$CALC_NUMBERS$", mJsonSectionAmounts.toString());
                script = script.replace("$SECTION_FIELDS$", sectionFields.toString());

                script = script.replace("$FIELD_RULES$", scriptBuilder.toString());
            }
        }
        catch (Exception e)
        {
            Utilities.logException(e);
            Utilities.logError(TAG, "Error building scripts for Form in SubFormActivity");
        }
    }


    /**
     * Builds the JSON object of current values that calculation and rule scripts read. Hidden
     * fields, and fields in hidden sections, are left out unless they are text labels, computed
     * labels or variables. A key that matches no field, or names a hidden field, is tried as a
     * section key and becomes that section's array of numeric sums. Most types with no value are
     * omitted rather than written, because org.json drops a key when null is put for it. An
     * acknowledgment with no value is written as false.
     */
    public JSONObject fieldValuesToJson(ArrayList<String> keys) throws JSONException
    {
        JSONObject jsonFields = new JSONObject();

        for (String fieldKey : keys)
        {
            Field field = getSubFormField(fieldKey);

            // Fields that are visible, or are labels or variables, are serialised by type. Any
            // other case falls to the section lookup at the end.
            if (field != null && ((field.getHidden() == false && field.isSectionHidden() == false) || field.getFieldType().equalsIgnoreCase("TextLabel") || field.getFieldType().equalsIgnoreCase("ComputedLabel") || field.getFieldType().equalsIgnoreCase("Variable")))
            {
                String fieldType = field.getFieldType();

                // Switch values are written as they are. A null value adds nothing.
                if (fieldType.equals("SwitchPicker"))
                {
                    if (field.getValue() != null)
                    {
                        jsonFields.put(fieldKey, field.getValue());
                    }
                }
                else if (fieldType.equals("RequiredAcknowledgment"))
                {
                    // An unanswered acknowledgment is written as false, so scripts always find a
                    // boolean for it.
                    if (field.getValue() != null)
                    {
                        jsonFields.put(fieldKey, field.getValue());
                    }
                    else
                    {
                        jsonFields.put(fieldKey, false);
                    }
                }
                else if (fieldType.equals("SingleLineEntryAlpha") || fieldType.equals("BarCodeReader") || fieldType.equals("MultiLineEntry") || fieldType.equals("FormattedInput") || fieldType.equals("DatePicker") || fieldType.equals("NFCReader"))
                {
                    if (!Utilities.stringIsBlank(field.getValue()))
                    {
                        jsonFields.put(fieldKey, field.getValue());
                    }
                }
                else if (fieldType.equals("SingleLineEntryNumeric"))
                {
                    // Numeric strings are parsed to doubles, for example "12.5" becomes 12.5. A
                    // string that does not parse is logged and omitted, and a value that is
                    // already a number is written as it is.
                    if (!Utilities.stringIsBlank(field.getValue()))
                    {
                        Object value = field.getValue();
                        if (value instanceof String)
                        {
                            try
                            {
                                jsonFields.put(fieldKey, Double.parseDouble((String) value));
                            }
                            catch (Exception e)
                            {
                                Utilities.logException(e);
                            }
                        }
                        else
                        {
                            jsonFields.put(field.getFieldKey(), value);
                        }
                    }
                }
                else if (fieldType.equals("ListPicker") || fieldType.equals("GlobalListPicker") || fieldType.equals("LookupListPicker"))
                {
                    ArrayList<String> fieldData;

                    // Written as a JSON array of the selected values, only when the list is not
                    // empty. The first element decides whether the list holds DataSource items or
                    // plain strings.
                    if (field.getValue() != null && ((ArrayList<?>) field.getValue()).size() > 0)
                    {
                        Object obj = ((ArrayList<?>) field.getValue()).get(0);

                        if (obj instanceof DataSource)
                        {
                            // for list pickers set the details page
                            fieldData = DataSource.getValuesAsList((ArrayList<DataSource>) field.getValue());
                        }
                        else
                        {
                            fieldData = ((ArrayList<String>) field.getValue());
                        }

                        JSONArray jsonListValues = new JSONArray(fieldData);
                        jsonFields.put(field.getFieldKey(), jsonListValues);
                    }
                }
                else if (fieldType.equals("PhotoPicker"))
                {
                    // Only the first photo path is written.
                    if (field.getValue() != null)
                    {
                        ArrayList<String> list = (ArrayList<String>) field.getValue();

                        if (list.size() > 0)
                        {
                            jsonFields.put(fieldKey, list.get(0));
                        }
                    }
                }
                else if (fieldType.equals("MultiPhotoPicker"))
                {
                    // A photo list held as a JSONArray is written as its count, for example 3. Any
                    // other value type, or an empty array, puts null, which org.json treats as
                    // removing the key.
                    if (field.getValue() != null)
                    {
                        if (field.getValue() instanceof JSONArray)
                        {
                            JSONArray photoList = (JSONArray) field.getValue();

                            if (photoList != null && photoList.length() > 0)
                            {
                                jsonFields.put(fieldKey, photoList.length());
                            }
                            else
                            {
                                jsonFields.put(fieldKey, null);
                            }
                        }
                        else
                        {
                            jsonFields.put(fieldKey, null);
                        }
                    }
                    else
                    {
                        jsonFields.put(fieldKey, null);
                    }
                }
                else if (fieldType.equals("LocationPicker"))
                {
                    try
                    {
                        // Written as "lat, lng", for example "12.5, -3.25". A missing or
                        // wrong-typed value throws and the key is skipped without logging.
                        FastFieldLocation location = (FastFieldLocation) field.getValue();
                        jsonFields.put(field.getFieldKey(), location.getLatitude() + ", " + location.getLongitude());
                    }
                    catch (Exception e)
                    {

                    }
                }
                else if (fieldType.equals("SignatureCapture") || fieldType.equals("RatingSelector") || fieldType.equals("ThreeState") || fieldType.equals("ComputedLabel") || fieldType.equals("VideoPicker") || fieldType.equals("AudioPicker") || fieldType.equals("TextLabel") || fieldType.equals("WebLink"))
                {
                    // These types are written as they are whenever they have a value.
                    if (field.getValue() != null)
                    {
                        jsonFields.put(fieldKey, field.getValue());
                    }
                }
                else
                {
                    Utilities.logInfo("Utilities:fieldValuesToJson", "invalid fieldType: " + fieldType);
                }
            }
            else
            {

                // Section keys referenced by scripts end up here and are written as an array of
                // sums from sectionSumFields.
                Section section = subformRuleUtility.getSectionBySectionKey(fieldKey);
                if (section != null)
                {
                    jsonFields.put(fieldKey, sectionSumFields(section));
                }

            }
        }

        return jsonFields;
    }

    /**
     * For each numeric entry, computed label and variable in the section, adds its value to the
     * values of its copies in the section's repeating instances. A copy is matched by the base key
     * plus the instance's appended suffix, and hidden fields count as 0. The result is an array of
     * one-key objects with the totals as strings. For example, qty 2 in the section, a visible
     * copy at 3 and a hidden copy give [{"qty":"5.0"}]. An exception stops the scan and returns
     * what was already built.
     */
    public JSONArray sectionSumFields(Section section)
    {
        JSONArray jsonArray = new JSONArray();

        try
        {
            for (Field field : section.getField())
            {
                if (field.getFieldType().equals("SingleLineEntryNumeric") || field.getFieldType().equals("ComputedLabel") || field.getFieldType().equals("Variable"))
                {
                    double total = 0;

                    // Form.getSingleLineValue reads the field as a number. A hidden base field
                    // contributes 0 but its copies are still added.
                    if (!field.getHidden())
                    {
                        total = Form.getSingleLineValue(field);
                    }

                    // check for a repeating instance of this field

                    if (section.isRepeatable() && section.getRepeatingSections() != null)
                    {
                        for (Section repeatingSection : section.getRepeatingSections())
                        {
                            for (Field repeatingField : repeatingSection.getField())
                            {
                                if (!repeatingField.getHidden() && repeatingField.getFieldKey().equalsIgnoreCase(field.getFieldKey() + repeatingSection.getAppended()))
                                {
                                    total += Form.getSingleLineValue(repeatingField);
                                }
                            }
                        }
                    }

                    JSONObject object = new JSONObject();
                    object.put(field.getFieldKey(), Double.toString(total));

                    jsonArray.put(object);
                }
            }
        }
        catch (Exception e)
        {
            Utilities.logException(e);
            Utilities.logError(TAG, "sectionSumFields() " + e.getMessage());
        }

        return jsonArray;
    }

    /**
     * Evaluates every generated rule function against current values and hands each non-empty
     * result to subformRuleUtility.performRuleAction. It returns at once while rules are disabled.
     * mEnableRules is cleared for the run, so value changes made by rule actions do not start a
     * nested run, and it is set again at the end.
     */
    private void performAllRules()
    {
        // Cleared on every call, so the debug dialog shows only the last run.
        debugRuleScript = "";
        if (mEnableRules == false)
        {
            Utilities.logInfo(TAG + ":performAllRules", "rules not enabled");
            return;
        }

        mEnableRules = false;
        Utilities.logInfo(TAG, "performAllRules");

        Utilities.logInfo(TAG, "performAllRules scriptCount: " + String.valueOf(scripts.size()));

        if (script != null && script.length() > 0)
        {
            JSONObject jsonFields = null;

            try
            {
                // Only keys that some rule references are serialised.
                jsonFields = fieldValuesToJson(keys);
            }
            catch (JSONException e)
            {
                Utilities.logException(e);
            }

            // Fills $CALC_DATA$ in a copy, so script keeps its placeholder for later runs.
            String js = script.replace("$CALC_DATA$", jsonFields.toString());

            // A new bridge is set up with the whole program for each run, and every function is
            // called in that one context before teardown.
            JavascriptBridge javascriptBridge = new JavascriptBridge();
            javascriptBridge.setup(js);


            if (Constants.DEV_MODE || GlobalState.getInstance().debug)
            {
                debugRuleScript = js;
            }

            // The loop variable holds a function name from scripts and hides the script field
            // inside the loop.
            for (String script : scripts)
            {
                Object result = javascriptBridge.execute(script);

                // Undefined means the function returned nothing usable. It is logged and no action
                // is taken, and a null result is skipped as well.
                if (result instanceof Undefined)
                {
                    Utilities.logInfo(TAG + ":performAllRules", "script result error script: " + script + " result: " + String.valueOf(result));
                }
                else
                {
                    if (result != null)
                    {
                        subformRuleUtility.performRuleAction(String.valueOf(result));
                    }
                }
            }

            javascriptBridge.teardown();
        }

        mEnableRules = true;
        Utilities.logInfo(TAG, "performAllRulesEnd");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Location permission check made against the application context.
     */
    public boolean permissionLocation()
    {
        return Utilities.permissionLocation(getApplicationContext());
    }

    /**
     * Does not call super. The screen closes through performValidation, which finishes only when
     * the item is valid or the user confirms closing.
     */
    public void onBackPressed()
    {
        Utilities.logInfo(TAG, "back button pressed");
        performValidation();
    }

    /**
     * Each resume checks that the shared form is still loaded and that the session token is valid
     * or the app is working offline. If either check fails, a blocking logout dialog is shown.
     * Location updates resume only when the form needs location and permission has been granted.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (GlobalState.getInstance() != null && GlobalState.getInstance().currentForm != null)
        {
            if (GatekeeperApiClient.getInstance().isSessionTokenValid() || GlobalState.getInstance().workOffline)
            {
                if (GlobalState.getInstance().needsLocation && permissionLocation())
                {
                    LocationServiceHelper.getInstance(getApplicationContext()).onResume();
                }
            }
            else
            {
                Utilities.logError(TAG, "Session is invalid in onResume. Forcing logout.");
                forceInvalidSessionLogout();
            }
        }
        else
        {
            Utilities.logError(TAG, "GlobalState is invalid in onResume. Forcing logout.");
            forceInvalidSessionLogout();
        }
    }

    /**
     * Pauses location updates, then writes the pages back into the parent field and starts a
     * background save, so edits are persisted whenever the screen loses the foreground. A
     * JSONException from the save path is logged and the keyboard may stay open.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        Utilities.logInfo("Subform", "onPause");
        if (GlobalState.getInstance().needsLocation && permissionLocation())
        {
            LocationServiceHelper.getInstance(getApplicationContext()).onPause();
        }

        try
        {
            saveSubFormValues();
            Utilities.hideKeyBoard(this);
        }
        catch (JSONException e)
        {
            Utilities.logException(e);
        }
    }

    /**
     * The key is not used. All form rules of the page are reset, then variables are run before
     * form rules so that the rules see current variable values. This is gated by mEnableCalcs, not
     * mEnableRules.
     */
    private void performFormRules(String fieldKey)
    {
        if (mEnableCalcs == false)
        {
            return;
        }

        subformRuleUtility.resetAllFormRules(mField.getSubformPage(mItemIndex));
        subformRuleUtility.runAllVariables();
        subformRuleUtility.runAllFormRules();
    }


    /**
     * Recomputes every calculated field on the page by running its formula in its own copy of
     * calculation.js. With a key it returns early unless that key feeds a calculation or a lookup
     * has just run; a null key always goes on. The calculation maps are rebuilt on each call after
     * the enabled check, so fields of added or removed repeating instances are included. After
     * each result is stored, the field's view is re-rendered, connected form rules are rerun and
     * fields filtered on it are refreshed.
     */
    private void performCalculations(String fieldKey)
    {
        // Reset before the enabled check, so a disabled run also clears the debug text.
        debugCalcScript = new StringBuilder();

        if (mEnableCalcs == false)
        {
            return;
        }

        buildCalcVariables();

        if (mFieldsConnectedToCalculations.containsKey(fieldKey) || fieldKey == null || lookupsExecuted)
        {
            Utilities.logInfo(TAG, "performCalculations: " + fieldKey);
        }
        else
        {
            return;
        }

        if (Utilities.stringIsBlank(mCalculationTemplate))
        {
            // get default template from assets folder
            mCalculationTemplate = Utilities.readAssetsFile(getApplicationContext(), "calculation.js");
        }

        ArrayList<Field> calcFields = getCalcFields();

        for (Field calculatedField : calcFields)
        {
            String calcFormula = calculatedField.getCalculationFormula();

            if (Utilities.stringIsBlank(calcFormula))
            {
                continue;
            }

            try
            {
                JSONObject jsonSectionAmounts;
                String js;

                // Turns the formula into a function body, for example "a + b" becomes "return a +
                // b;". The check looks for "return" anywhere, so a formula that already contains
                // it keeps its own form.
                if (!calcFormula.contains("return"))
                {
                    calcFormula = "return " + calcFormula;
                }

                if (!calcFormula.endsWith(";"))
                {
                    calcFormula += ";";
                }

                // handle both spellings of the instance item number placeholder
                String formRule = calcFormula.replace("$subFormInstanceItemNumber$", Integer.toString(GlobalState.getInstance().currentSubformIndex + 1))
                        .replace("$subformInstanceItemNumber$", Integer.toString(GlobalState.getInstance().currentSubformIndex + 1));
                // Per-formula totals of list-picker number values, started fresh for each
                // calculated field.
                jsonSectionAmounts = new JSONObject();

                // Sum the list picker number values of each referenced field, keyed by field key
                ArrayList<String> referencedFields = mCalculationsConnectedToFields.get(calculatedField.getFieldKey());

                for (String refField : referencedFields)
                {
                    Field field = getSubFormField(refField);

                    if (field != null)
                    {
                        String fieldType = field.getFieldType();

                        // For list pickers only
                        if (fieldType.equalsIgnoreCase("ListPicker") || fieldType.equalsIgnoreCase("GlobalListPicker") || fieldType.equalsIgnoreCase("LookupListPicker"))
                        {
                            ArrayList<DataSource> dataSourceArray;
                            Object value = field.getValue();

                            // A non-null value is treated as a list of DataSource items, and only
                            // numbers that are present and not NaN are added.
                            if (value != null)
                            {
                                dataSourceArray = (ArrayList<DataSource>) value;

                                for (DataSource dataSource : dataSourceArray)
                                {
                                    if (dataSource.getNumberValue() != null && !Double.isNaN(dataSource.getNumberValue().doubleValue()))
                                    {
                                        if (jsonSectionAmounts.has(field.getFieldKey()))
                                        {
                                            Double totalValue = jsonSectionAmounts.getDouble(field.getFieldKey()) + dataSource.getNumberValue();
                                            jsonSectionAmounts.put(field.getFieldKey(), totalValue);
                                        }
                                        else
                                        {
                                            jsonSectionAmounts.put(field.getFieldKey(), dataSource.getNumberValue());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Same two-pass substitution as the rules: #$key$ first, then $key$. A
                    // referenced field that is missing or has no type becomes value('key').
                    formRule = formRule.replace("#$" + refField + "$", String.format("valueNumber('%s')", refField));

                    if (field != null && field.getFieldType() != null)
                    {
                        if (field.getFieldType().equalsIgnoreCase("SingleLineEntryNumeric"))
                        {
                            formRule = formRule.replace("$" + refField + "$", String.format("valueAsNumber('%s')", refField));
                        }
                        else
                        {
                            formRule = formRule.replace("$" + refField + "$", String.format("value('%s')", refField));
                        }
                    }
                    else
                    {
                        formRule = formRule.replace("$" + refField + "$", String.format("value('%s')", refField));
                    }
                }

                // Only the keys the formula references are serialised into $CALC_DATA$.
                JSONObject jsonFields = fieldValuesToJson(referencedFields);

                js = mCalculationTemplate.replace("$CALC_DATA$", jsonFields.toString());
                js = js.replace("$CALC_NUMBERS$", (jsonSectionAmounts.toString()));
                js = js.replace("$CALC_RULES$", formRule);

                if (Constants.DEV_MODE || GlobalState.getInstance().debug)
                {
                    // For the debug text, copies the script from its start up to the closing of
                    // the executeRules function and adds a closing brace. Nothing is copied if
                    // either marker is missing.
                    int indexOfExecuteRules = js.indexOf("executeRules()");
                    if (indexOfExecuteRules != -1)
                    {
                        String restOfScript = js.substring(indexOfExecuteRules, js.length() - 1);
                        int indexOfEndFunction = restOfScript.indexOf("};");
                        if (indexOfEndFunction != -1)
                        {
                            debugCalcScript.append("// ===== Script for calc for field : ").append(calculatedField.getFieldKey()).append("'").append(calculatedField.getFieldName()).append("'\n\r");
                            debugCalcScript.append(js.substring(0, indexOfExecuteRules + indexOfEndFunction)).append("}");
                            debugCalcScript.append("// ===================== end of calc for ").append(calculatedField.getFieldKey()).append("========================\n\r");
                        }
                    }
                }


                // A new bridge evaluates the whole script and calls the function named
                // executeRules, and the formula is placed in the script through $CALC_RULES$.
                JavascriptBridge jsBridge = new JavascriptBridge();
                Object result = jsBridge.evaluateScript(js, "executeRules");

                // Normalises the script result. Undefined becomes null, booleans become "true" or
                // "false", an array gives its first element, and strings are kept. Anything else
                // is taken to be a Double, and NaN, Infinity or a non-Double becomes null, so for
                // example 1/0 leaves the field empty.
                if (result != null)
                {
                    if (result instanceof org.mozilla.javascript.Undefined)
                    {
                        result = null;
                    }
                    else if (result instanceof String)
                    {
                        result = String.valueOf(result);
                    }
                    else if (result instanceof Boolean)
                    {
                        if ((Boolean) result)
                        {
                            result = "true";
                        }
                        else
                        {
                            result = "false";
                        }
                    }
                    else if (result instanceof org.mozilla.javascript.NativeArray)
                    {
                        org.mozilla.javascript.NativeArray na = (org.mozilla.javascript.NativeArray) result;
                        result = na.get(0, na);
                    }
                    else
                    { // it must be number we need to make sure it isn't NaN or Infinity
                        try
                        {
                            if (Double.isNaN(((Double) result).doubleValue()) || Double.isInfinite(((Double) result).doubleValue()))
                            {
                                result = null;
                            }
                        }
                        catch (Exception e)
                        {
                            result = null;
                        }
                    }
                }

                try
                {
                    // A value the field rejects is logged, and the loop goes on with the remaining
                    // calculated fields.
                    calculatedField.setValue(result);
                }
                catch (Exception e)
                {
                    Utilities.logException(e);
                    Utilities.logError(TAG, "setValue() perform calculation error: " + e.getMessage());
                }

                // Only fields that have a rendered view are refreshed. A Variable without a
                // default has none.
                View view = mFormFields.get(calculatedField.getFieldKey());
                if (view != null)
                {
                    ((FieldRefreshListener) view).render(calculatedField);
                }

                // Run all form-rules that are connected to field to be calculated.
                if (calculatedField.isUsedInFormRule())
                {
                    // Only the form rules and variables connected to this field are rerun, after
                    // all page form rules are reset.
                    ArrayList<String> associatedRulesList = mFormRulesConnectedToFields.get(calculatedField.getFieldKey());
                    if (associatedRulesList != null)
                    {
                        subformRuleUtility.resetAllFormRules(mField.getSubformPage(mItemIndex));
                        for (String associatedRuleVar : associatedRulesList)
                        {
                            subformRuleUtility.runVariableByName(associatedRuleVar);
                            subformRuleUtility.runFormRuleByName(associatedRuleVar);
                        }
                    }
                }

                // Fields filtered on the calculated field are re-rendered with its filtered value,
                // but only when it has a value.
                ArrayList<Field> filterFields = getReferencedFilterFields(calculatedField.getFieldKey());
                if (filterFields != null)
                {
                    for (Field filterField : filterFields)
                    {
                        Utilities.logInfo(TAG + ":performCalculations", "processing filter field: " + filterField.getFieldKey());

                        View vField = mFormFields.get(filterField.getFieldKey());

                        if (calculatedField.getValue() != null && vField != null)
                        {
                            ((FieldRefreshFilterListener) vField).render(filterField, calculatedField.getFilteredValue());
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Utilities.logException(e);
                Utilities.logError(TAG, "perform calculation error: " + e.getMessage());
            }
        }

        // The current rules program is added after the calculation scripts, so the Calc debug view
        // shows both.
        debugCalcScript.append(script);
    }

    /**
     * Saves this item and restarts this activity for a new item. itemIndex -1 goes into the extras
     * and also into GlobalState.currentSubformIndex, which is the value onCreate reads. If this
     * item fails validation, nothing is saved and a dialog offers only CANCEL, which lists the
     * errors.
     */
    public void addNewItemClick()
    {
        Utilities.logInfo(TAG, "Add new subform multi item");
        final ArrayList<ValidationItem> validation = validateForm();

        // Only an item with no validation errors can be left for a new one.
        if (validation.size() == 0)
        {
            try
            {
                saveSubFormValues();

                // -1 tells onCreate to append a new page instead of opening an existing one.
                mItemIndex = -1;

                GlobalState.getInstance().currentSubformIndex = mItemIndex;

                Bundle b = new Bundle();

                b.putString("fieldKey", mField.getFieldKey());

                b.putInt("itemIndex", mItemIndex);

                Intent subFormActivity = new Intent(SubFormActivity.this, SubFormActivity.class);
                subFormActivity.putExtras(b);
                finish();
                startActivityForResult(subFormActivity, Constants.FIELD_SUBFORMPICKER_REQUEST_CODE);

                Boast.makeText(SubFormActivity.this, "New Item Created", Toast.LENGTH_SHORT).show();
            }
            catch (Exception e)
            {
                Utilities.logException(e);
            }
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
            builder.setTitle("Sub Form Close");
            builder.setMessage("This subform has validation errors.");

            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Utilities.logInfo(TAG, "we have validation errors show popup.");
                    showValidationErrors(validation);
                }
            });

            // Dialogs are shown only while the activity is not finishing, because showing one on a
            // finishing activity can fail.
            if (!isFinishing())
            {
                builder.show();
            }

            GlobalState.getInstance().pendingFieldKey = mField.getFieldKey();
        }
    }

    /**
     * Delegates to the rule helper, so it needs renderFields to have built subformRuleUtility.
     */
    private ArrayList<Field> getReferencedFilterFields(String key)
    {
        return subformRuleUtility.getReferencedFilterFields(key);
    }


    /**
     * Entry point for every field view's change, ignored while onCreate is running. It stores the
     * value in the model in a type-specific form, stamps time and location, remembers memory-field
     * values for later items, and clears and refreshes dependent filtered fields. Then it runs
     * triggers, lookups, the script rebuild for repeating sections, calculations, rules and form
     * rules in that order, because each step reads values the step before may have set.
     */
    public void onValueChanged(String fieldKey, Object value)
    {
        if (!mCreatingSubform)
        {
            Utilities.logInfo(TAG, "Value Changed FieldKey :" + fieldKey + " FieldValue: " + value);

            // Location updates are resumed on every change while the form needs location.
            if (GlobalState.getInstance().needsLocation && permissionLocation())
            {
                LocationServiceHelper.getInstance(getApplicationContext()).onResume();
            }

            Field field = getSubFormField(fieldKey);

            if (field != null)
            {
                // Numeric strings are stored as Double when the field allows decimals and as
                // Integer otherwise: "12" with no decimals becomes 12. "12.5" with no decimals
                // fails Integer.parseInt, and the catch stores the raw string. A blank string
                // stores null, and a null value leaves the old value in place.
                if (field.getFieldType().equals("SingleLineEntryNumeric"))
                {
                    if (value != null)
                    {
                        try
                        {
                            if (value instanceof String)
                            {
                                if (!Utilities.stringIsBlank(value))
                                {
                                    if (field.getDecimalPositions() > 0)
                                    {
                                        field.setValue(Double.parseDouble((String) value));
                                    }
                                    else
                                    {
                                        field.setValue(Integer.parseInt((String) value));
                                    }
                                }
                                else
                                { // string is blank
                                    field.setValue(null);
                                }
                            }
                            else if (value instanceof Integer)
                            {
                                field.setValue(value);
                            }
                            else if (value instanceof Double)
                            {
                                field.setValue(value);
                            }
                        }
                        catch (Exception e)
                        {
                            field.setValue(value);
                        }
                    }
                }
                else if (field.getFieldType().equals("ListPicker") || field.getFieldType().equals("GlobalListPicker") || field.getFieldType().equals("LookupListPicker"))
                {
                    // DO NOTHING - list picker gets value another way
                }
                else
                {
                    field.setValue(value);
                }

                // Each change refreshes the field's timestamp and location when it is set to
                // capture them.
                setTimeStampGeoLocation(field);

                // The value is remembered per form id under the parent field key when there is
                // one, otherwise under the field's own key. populateSectionFields reads it back to
                // prefill an empty field in another item.
                if (field.getIsMemoryField())
                {
                    if (field.getFieldType().equals("ListPicker") || field.getFieldType().equals("GlobalListPicker") || field.getFieldType().equals("LookupListPicker"))
                    {
                        String memoryKeyId = field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey();
                        ArrayList<DataSource> values = (ArrayList<DataSource>) field.getValue();

                        Utilities.saveMemoryFieldListPicker(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), memoryKeyId, values);
                    }
                    else if (field.getFieldType().equals("SingleLineEntryAlpha"))
                    {
                        String memoryKeyId = field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey();

                        Utilities.saveMemoryFieldAlpha(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), memoryKeyId, (String) value);
                    }
                    else if (field.getFieldType().equals("SingleLineEntryNumeric"))
                    {
                        String memoryKeyId = field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey();

                        // A blank string clears the memory, a string or number is saved as a
                        // double, a value that does not parse saves nothing, and null clears the
                        // memory.
                        if (value != null)
                        {
                            Double memoryValue = null;
                            try
                            {
                                if (value instanceof String)
                                {
                                    if (Utilities.stringIsBlank(value))
                                    {
                                        Utilities.clearMemoryField(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), memoryKeyId);
                                    }
                                    else
                                    {
                                        memoryValue = Double.parseDouble((String) value);
                                    }
                                }
                                else
                                {
                                    memoryValue = ((Number) value).doubleValue();
                                }

                            }
                            catch (Exception e)
                            {
                                Utilities.logException(e);
                            }

                            if (memoryValue != null)
                            {
                                Utilities.saveMemoryFieldNumeric(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), memoryKeyId, memoryValue);
                            }
                        }
                        else
                        {
                            // clear it as no value exists
                            Utilities.clearMemoryField(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), memoryKeyId);
                        }
                    }
                    else if (field.getFieldType().equals("FormattedInput"))
                    {
                        String memoryKeyId = field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey();

                        Utilities.saveMemoryFieldAlpha(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), memoryKeyId, value == null ? null : String.valueOf(value));
                    }
                }

                // once a value changes we need to check to see if there are any filtered fields that are dependent on this field
                ArrayList<Field> filterFields = getReferencedFilterFields(field.getFieldKey());
                if (filterFields != null)
                {
                    for (Field filterField : filterFields)
                    {
                        Utilities.logInfo(TAG + ":onValueChanged", "processing filter field: " + filterField.getFieldKey());

                        // reset the value of the field using the filter because it should be null now that something in the filter has changed
                        filterField.setValue(null);

                        View view = mFormFields.get(filterField.getFieldKey());
                        if (field.getValue() != null && view != null)
                        {
                            ((FieldRefreshFilterListener) view).render(filterField, field.getFilteredValue());
                            onValueChanged(filterField.getFieldKey(), null);
                        }
                    }
                }

                // Triggers run only when the changed field itself has triggers.
                if (field.hasTriggers())
                {
                    performAllTriggers(mEnableTriggers);
                }

                // Runs every lookup whose mappings include this key, overwriting display fields
                // that already hold values.
                performLookups(fieldKey);

                // Find section
                Section section = getFieldSection(fieldKey);
                // Fields inside repeating instances appear in scripts under suffixed keys, so
                // scripts and maps are rebuilt when the section's fields are scripted.
                if (section != null && section.isRepeatable())
                {
                    rebuildScripts(section);
                }

                // A null key makes every calculation run, not only those fed by this field.
                performCalculations(null);
                performAllRules();

                // perform form rules if this field is part of formrules
                if (field.isUsedInFormRule())
                {
                    performFormRules((field.getFieldKey()));
                }

                String fieldType = field.getFieldType();
                // These fields change value through a dialog or another screen, so focus is moved
                // from whatever child holds it onto the changed field's view.
                if (fieldType.equals("DatePicker") || fieldType.equals("ListPicker") || fieldType.equals("LookupListPicker") || fieldType.equals("GlobalListPicker"))
                {
                    View focusedChild = mFormLayout.getFocusedChild();
                    if (focusedChild != null)
                    {
                        focusedChild.clearFocus();
                    }

                    View focusThisView = mFormFields.get(fieldKey);
                    if (focusThisView != null)
                    {
                        focusThisView.requestFocus();
                    }
                }
            }
        }
    }

    /**
     * Finds the section that holds a key, ignoring case. Each top-level section is searched first,
     * then its repeating instances, and for a field inside an instance the instance is returned.
     * The result is null when the page is missing or no field matches.
     */
    public Section getFieldSection(String fieldKey)
    {
        SubForm subForm = mField.getSubformPage(mItemIndex);
        if (subForm == null)
        {
            return null;
        }
        for (Section section : subForm.getSection())
        {
            for (Field iterationField : section.getField())
            {
                if (iterationField.getFieldKey().equalsIgnoreCase(fieldKey))
                {
                    return section;
                }
            }

            if (section.isRepeatable() && section.getRepeatingSections() != null)
            {
                for (Section repeatingSection : section.getRepeatingSections())
                {
                    for (Field iterationField : repeatingSection.getField())
                    {
                        if (iterationField.getFieldKey().equalsIgnoreCase(fieldKey))
                        {
                            return repeatingSection;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first repeatable section that holds any of the lookup's search fields, or null
     * for a null list or no match. performLookups uses it to pick the section-aware lookup path.
     */
    public Section anyRepeatingSection(ArrayList<LookupFieldData> mappings)
    {
        if (mappings != null)
        {
            for (LookupFieldData mapping : mappings)
            {
                // Find section
                Section section = getFieldSection(mapping.getFieldKey());
                if (section != null && section.isRepeatable())
                {
                    return section;
                }
            }
        }

        return null;
    }

    /**
     * Remote-lookup version of anyRepeatingSection.
     */
    public Section anyRemoteRepeatingSection(ArrayList<LookupRemoteFieldData> mappings)
    {
        if (mappings == null)
        {
            return null;
        }
        for (LookupRemoteFieldData mapping : mappings)
        {
            // Find section
            Section section = getFieldSection(mapping.getFieldKey());
            if (section != null && section.isRepeatable())
            {
                return section;
            }
        }

        return null;
    }

    /**
     * When the field captures location and permission is granted, stores the current fix on the
     * field. Without a fix, a dialog asks the user to check the location service. When the field
     * captures a timestamp, stores the current time as an ISO-8601 string with the device zone's
     * offset. Any exception is logged remotely and not rethrown.
     */
    public void setTimeStampGeoLocation(Field field)
    {
        if (field != null)
        {
            try
            {
                if (field.isCaptureGeoLocation())
                {
                    if (permissionLocation())
                    {
                        FastFieldLocation geoLocation = LocationServiceHelper.getInstance(getApplicationContext()).getLocationObject();

                        if (geoLocation != null)
                        {
                            field.setLocation(geoLocation);
                        }
                        else
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
                            builder.setTitle("No Location Service Available");
                            builder.setMessage("The location service for your device is not available. Please verify that it is enabled for the device and application.");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            });

                            if (!isFinishing())
                            {
                                builder.show();
                            }
                        }
                    }
                }

                if (field.isCaptureTimeStamp())
                {
                    DateTime dt = new DateTime().withZone(DateTimeZone.getDefault());
                    String timeStamp = dt.toString();
                    field.setTimestamp(timeStamp);
                }
            }
            catch (Exception e)
            {
                Utilities.logException(e);
                Utilities.logRemote(TAG, "setTimeStampGeoLocation() : " + e.getMessage());
            }
        }
    }

    /**
     * Routes results from child screens back into this page's fields. Plain results carry key and
     * value in the extras, while the audio, video, single-photo and list-filter screens leave them
     * in GlobalState's pending slots, which are cleared once used. Multi-photo capture returns
     * paths in a "photos" string array. After the branch, a known key gets stamping, triggers,
     * calculations for that key, rules, form rules, a re-render and focus.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // An invalid-state result forces logout before anything reads GlobalState.
        if (resultCode == Constants.RESULT_GLOBAL_STATE_INVALID)
        {
            Utilities.logError(TAG, "GlobalState Invalid in onActivityResult. Forcing Logout");
            forceInvalidSessionLogout();
            return;
        }

        String fieldKey = "", fieldType = "";
        Object fieldValue;
        Field field = null;

        // Covers any OK result and the barcode and NFC result codes, except those from the photo
        // editor. LocationPicker values are not written to the field here.
        if (requestCode != Constants.FIELD_PHOTOEDITOR_REQUEST_CODE && (resultCode == RESULT_OK || resultCode == Constants.FIELD_BARCODE_CODE || resultCode == Constants.FIELD_NFC_CODE))
        {
            if (data != null)
            {
                Bundle bundle = data.getExtras();

                fieldKey = bundle.getString("fieldKey");
                fieldValue = bundle.get("fieldValue");

                Utilities.logInfo(TAG + ":onActivityResult", "fieldKey: " + fieldKey + " fieldValue: " + fieldValue);

                field = getSubFormField(fieldKey);

                if (field != null)
                {
                    fieldType = field.getFieldType();

                    if (!fieldType.equals("LocationPicker"))
                    {
                        field.setValue(fieldValue);
                    }

                    // once a value changes we need to check to see if there are any filtered fields that are dependent on this field
                    ArrayList<Field> filterFields = getReferencedFilterFields(field.getFieldKey());
                    // Unlike onValueChanged, dependents are reset and re-rendered whatever the
                    // source value is, and they are not passed through onValueChanged.
                    if (filterFields != null)
                    {
                        for (Field filterField : filterFields)
                        {
                            Utilities.logInfo(TAG + ":onActivityResult", "processing filter field: " + filterField.getFieldKey());

                            // reset the value of the field using the filter because it should be null now that something in the filter has changed
                            filterField.setValue(null);

                            View view = mFormFields.get(filterField.getFieldKey());
                            if (view != null)
                            {
                                ((FieldRefreshFilterListener) view).render(filterField, field.getFilteredValue());
                            }
                        }
                    }

                    performLookups(fieldKey);
                }
            }
        }
        else if (requestCode == Constants.FIELD_PHOTOEDITOR_REQUEST_CODE)
        {
            Utilities.logInfo(TAG + ":onActivityResult", "static photo annotation has closed and we need to inspect result");
            if (data != null)
            {
                Bundle bundle = data.getExtras();

                fieldKey = bundle.getString("fieldKey");

                if (fieldKey != null && !fieldKey.isEmpty())
                {
                    field = getSubFormField(fieldKey);
                    if (field != null)
                    {
                        fieldType = field.getFieldType();
                        setTimeStampGeoLocation(field);
                    }
                }
            }
        }
        else if (requestCode == Constants.FIELD_AUDIOPICKER_REQUEST_CODE)
        {
            Utilities.logInfo(TAG + ":onActivityResult", "audio picker has closed and we need to inspect result");

            // get information from the GlobalState class
            fieldKey = GlobalState.getInstance().pendingFieldKey;
            fieldValue = GlobalState.getInstance().pendingFieldValue;

            if (fieldKey != null && !fieldKey.isEmpty())
            {
                field = getSubFormField(fieldKey);

                if (field != null)
                {
                    field.setValue(fieldValue);
                    fieldType = field.getFieldType();

                    // clear pending values now that we have recovered from activity closure
                    GlobalState.getInstance().pendingFieldKey = null;
                    GlobalState.getInstance().pendingFieldValue = null;
                }
            }
        }
        else if (requestCode == Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE)
        {
            Utilities.logInfo(TAG + ":onActivityResult", "list picker filter has closed and we need to inspect result");

            // get information from the GlobalState class
            fieldKey = GlobalState.getInstance().pendingFieldKey;

            if (fieldKey != null && !fieldKey.isEmpty())
            {
                field = getSubFormField(fieldKey);

                if (field != null)
                {
                    fieldType = field.getFieldType();

                    if (field.getIsMemoryField() && (field.getFieldType().equals("ListPicker") || field.getFieldType().equals("GlobalListPicker") || field.getFieldType().equals("LookupListPicker")))
                    {
                        String memoryKeyId = field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey();
                        ArrayList<DataSource> values = (ArrayList<DataSource>) field.getValue();

                        Utilities.saveMemoryFieldListPicker(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), memoryKeyId, values);
                    }

                    // once a value changes we need to check to see if there are any filtered fields that are dependent on this field
                    ArrayList<Field> filterFields = getReferencedFilterFields(field.getFieldKey());
                    if (filterFields != null)
                    {
                        for (Field filterField : filterFields)
                        {
                            Utilities.logInfo(TAG + ":onActivityResult", "processing filter field: " + filterField.getFieldKey());

                            // reset the value of the field using the filter because it should be null now that something in the filter has changed
                            filterField.setValue(null);

                            View view = mFormFields.get(filterField.getFieldKey());
                            if (view != null)
                            {
                                ((FieldRefreshFilterListener) view).render(filterField, field.getFilteredValue());
                            }
                        }
                    }

                    View view = mFormFields.get(fieldKey);
                    ((FieldRefreshListener) view).render(field);

                    GlobalState.getInstance().pendingFieldKey = null;
                    GlobalState.getInstance().pendingFieldValue = null;
                }

                performLookups(fieldKey);
            }

            // After the branch the pending key is set back to the parent field's key.
            if (mField == null)
            {
                Utilities.logError(TAG, "mField null in onActivityResult. Forcing logout.");
                forceInvalidSessionLogout();
                return;
            }

            GlobalState.getInstance().pendingFieldKey = mField.getFieldKey();
        }
        else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE)
        {
            Utilities.logInfo(TAG + ":onActivityResult", "photo multi capture has closed and we need to inspect result");

            if (data == null)
            {
                Utilities.logInfo(TAG + ":onActivityResult", "photo multi capture empty result");
            }
            else
            {
                String[] photoList = data.getStringArrayExtra("photos");

                fieldKey = data.getExtras().getString("fieldKey");
                field = getSubFormField(fieldKey);

                if (field != null)
                {
                    fieldType = field.getFieldType();

                    ArrayList<MultiPhoto> photos;

                    if (field.getValue() != null)
                    {
                        photos = (ArrayList<MultiPhoto>) field.getValue();
                    }
                    else
                    {
                        photos = new ArrayList<>();
                    }

                    for (String photo : photoList)
                    {
                        MultiPhoto mp = new MultiPhoto();
                        mp.setPhoto(photo);
                        mp.setComment("");

                        photos.add(mp);
                    }

                    field.setValue(photos);

                    // save subform to DB to persist camera change
                    new SaveFormInstanceTask(this).execute();
                }
            }
        }
        else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE)
        {
            Utilities.logInfo(TAG + ":onActivityResult", "photo multi edit has closed and we need to inspect result");

            if (data == null)
            {
                Utilities.logInfo(TAG + ":onActivityResult", "photo multi edit empty result");
            }
            else
            {
                fieldKey = data.getExtras().getString("fieldKey");
                field = getSubFormField(fieldKey);

                if (field != null)
                {
                    fieldType = field.getFieldType();

                    new SaveFormInstanceTask(this).execute();
                }
            }
        }
        else if (requestCode == Constants.FIELD_PHOTOPICKER_REQUEST_CODE)
        {
            Utilities.logInfo(TAG + ":onActivityResult", "photo picker has closed and we need to inspect result");

            // get information from the GlobalState class
            fieldKey = GlobalState.getInstance().pendingFieldKey;
            Object value = GlobalState.getInstance().pendingFieldValue;

            if (fieldKey != null && !fieldKey.isEmpty())
            {
                field = getSubFormField(fieldKey);

                if (field != null)
                {
                    fieldType = field.getFieldType();

                    if (value instanceof ArrayList<?>)
                    {
                        try
                        {
                            ArrayList<String> photoList = (ArrayList<String>) value;

                            if (photoList.size() > 0)
                            {
                                value = photoList.get(0);
                            }
                        }
                        catch (Exception e)
                        {
                            Utilities.logException(e);
                        }
                    }

                    field.setValue(value);

                    GlobalState.getInstance().pendingFieldKey = null;
                    GlobalState.getInstance().pendingFieldValue = null;
                }
            }
        }
        else if (requestCode == Constants.FIELD_VIDEOPICKER_REQUEST_CODE)
        {
            Utilities.logInfo(TAG + ":onActivityResult", "video picker has closed and we need to inspect result");

            // get information from the GlobalState class
            fieldKey = GlobalState.getInstance().pendingFieldKey;
            fieldValue = GlobalState.getInstance().pendingFieldValue;

            if (fieldKey != null && !fieldKey.isEmpty())
            {
                field = getSubFormField(fieldKey);
                if (field != null)
                {
                    field.setValue(fieldValue);
                    fieldType = field.getFieldType();

                    GlobalState.getInstance().pendingFieldKey = null;
                    GlobalState.getInstance().pendingFieldValue = null;
                }
            }
        }

        // Guards the equals calls below for results that set no type.
        if (fieldType == null)
        {
            fieldType = "";
        }

        // A LocationPicker gets only a timestamp here, because its value is itself a location.
        // Other fields get both stamps.
        if (!Utilities.stringIsBlank(fieldKey))
        {
            if (field != null && fieldType.equals("LocationPicker"))
            {
                if (field.isCaptureTimeStamp())
                {
                    DateTime dt = new DateTime().withZone(DateTimeZone.getDefault());
                    String timeStamp = dt.toString();
                    field.setTimestamp(timeStamp);
                }
            }
            else
            {
                setTimeStampGeoLocation(field);
            }

            if (field != null && field.hasTriggers())
            {
                performAllTriggers(mEnableTriggers);
            }

            // Passing the key lets performCalculations skip the run when this field feeds no
            // calculation and no lookup just ran.
            performCalculations(fieldKey);
            performAllRules();

            // perform form rules if this field is part of formrules
            if (field != null && field.isUsedInFormRule())
            {
                performFormRules((field.getFieldKey()));
            }

            View vField = mFormFields.get(fieldKey);

            // Only views that implement FieldRefreshListener are re-rendered and given focus.
            boolean refresher = vField instanceof FieldRefreshListener;

            if (refresher)
            {
                ((FieldRefreshListener) vField).render(field);
            }

            if (refresher)
            {
                View focusedChild = mFormLayout.getFocusedChild();
                if (focusedChild != null)
                {
                    focusedChild.clearFocus();
                }

                vField.requestFocus();
            }
        }

        Utilities.logRemote(TAG, "onActivityResult() - fieldKey: " + fieldKey + " fieldType: " + fieldType + " requestCode: " + requestCode);
    }

    /**
     * Writes the section list of every non-null page into the parent field's value and puts the
     * same list in GlobalState's pending slots under mFieldKey. It then saves the whole current
     * form in the background. The save starts even when there are no pages, and on success the
     * task clears the pending slots.
     */
    private void saveSubFormValues() throws JSONException
    {
        if (mField != null && mField.getSubformPages() != null && mField.getSubformPages().size() > 0)
        {
            ArrayList<Object> sections = new ArrayList<>();

            for (SubForm subform : mField.getSubformPages())
            {
                if (subform != null)
                {
                    sections.add(subform.getSection());
                }
            }

            mField.setValue(sections);
            GlobalState.getInstance().pendingFieldKey = mFieldKey;
            GlobalState.getInstance().pendingFieldValue = sections;
        }

        new SaveFormInstanceTask(SubFormActivity.this).execute();
    }

    /**
     * Matches the stored key, trimmed, against the given key ignoring case; the given key itself
     * is not trimmed. Each top-level section is searched before its repeating instances, and the
     * first match is returned. The result is null when the page is missing or nothing matches.
     */
    private Field getSubFormField(String fieldKey)
    {
        SubForm subForm = mField.getSubformPage(mItemIndex);
        if (subForm != null)
        {
            for (Section section : subForm.getSection())
            {
                for (Field field : section.getField())
                {
                    if (field != null)
                    {
                        if (field.getFieldKey().trim().equalsIgnoreCase(fieldKey))
                        {
                            return field;
                        }
                    }
                }

                if (section.isRepeatable() && section.getRepeatingSections() != null)
                {
                    for (Section repeatingSection : section.getRepeatingSections())
                    {
                        for (Field field : repeatingSection.getField())
                        {
                            if (field != null)
                            {
                                if (field.getFieldKey().trim().equalsIgnoreCase(fieldKey))
                                {
                                    return field;
                                }
                            }
                        }
                    }
                }

            }
        }

        return null;
    }

    /**
     * Same search as getSubFormField but exact and case-sensitive. namesUnique uses it to check
     * keys for a new section instance.
     */
    private boolean getSubFormFieldExists(String fieldKey)
    {
        SubForm subForm = mField.getSubformPage(mItemIndex);
        if (subForm != null)
        {
            for (Section section : subForm.getSection())
            {
                for (Field field : section.getField())
                {
                    if (field != null)
                    {
                        if (field.getFieldKey().trim().equals(fieldKey))
                        {
                            return true;
                        }
                    }
                }

                if (section.isRepeatable() && section.getRepeatingSections() != null)
                {
                    for (Section repeatingSection : section.getRepeatingSections())
                    {
                        for (Field field : repeatingSection.getField())
                        {
                            if (field != null)
                            {
                                if (field.getFieldKey().trim().equals(fieldKey))
                                {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Creates the header view for a section and one view per field. Each view is registered in
     * mFormFields and added to mFormLayout either at the end (insertionIndex -1) or one after
     * another from insertionIndex. An empty memory field is prefilled from memory, and other empty
     * fields take their default. An exception stops the rest of the section's fields from being
     * built, but the header already added is returned.
     */
    private FormSection populateSectionFields(Section sectionItem, int insertionIndex)
    {
        FormSection section = new FormSection(this, sectionItem);

        try
        {
            if (Utilities.stringIsBlank(sectionItem.getSectionKey()))
            {
                // A missing section key is derived from the header, for example "Site Details"
                // becomes "site_details".
                sectionItem.setSectionKey(sectionItem.getSectionHeader().replace(" ", "_").toLowerCase());
            }

            mFormFields.put(sectionItem.getSectionKey(), section);

            if (insertionIndex == -1)
            {
                mFormLayout.addView(section);
            }
            else
            {
                // The index advances after each insert, so later views follow in model order.
                mFormLayout.addView(section, insertionIndex++);
            }

            for (final Field field : sectionItem.getField())
            {

                String fieldType = field.getFieldType();

                if (fieldType.equals("TextLabel"))
                {
                    TextLabel textLabel = new TextLabel(this, field);

                    mFormFields.put(field.getFieldKey(), textLabel);

                    if (insertionIndex == -1)
                    {
                        mFormLayout.addView(textLabel);
                    }
                    else
                    {
                        mFormLayout.addView(textLabel, insertionIndex++);
                    }
                }
                else if (fieldType.equals("WebLink"))
                {
                    // A filtered web link takes its value from the source field's filtered value
                    // when the source has one.
                    if (!Utilities.stringIsBlank(field.getFieldFilterKey()))
                    {
                        Field filterField = getSubFormField(field.getFieldFilterKey());

                        if (filterField != null && filterField.getValue() != null)
                        {
                            field.setValue(filterField.getFilteredValue());
                        }
                    }

                    // A maximum height of exactly 100 gives the plain link view. Any other height
                    // gives the embedded view.
                    if (field.getMaxHeight() == 100)
                    {
                        WebLink webLink = new WebLink(this, field);

                        mFormFields.put(field.getFieldKey(), webLink);

                        if (insertionIndex == -1)
                        {
                            mFormLayout.addView(webLink);
                        }
                        else
                        {
                            mFormLayout.addView(webLink, insertionIndex++);
                        }
                    }
                    else
                    {
                        WebLinkEmbedded webLinkEmbedded = new WebLinkEmbedded(this, field);

                        mFormFields.put(field.getFieldKey(), webLinkEmbedded);

                        if (insertionIndex == -1)
                        {
                            mFormLayout.addView(webLinkEmbedded);
                        }
                        else
                        {
                            mFormLayout.addView(webLinkEmbedded, insertionIndex++);
                        }
                    }
                }
                else if (fieldType.equals("SwitchPicker"))
                {
                    SwitchPicker switchPicker = new SwitchPicker(this, field);

                    mFormFields.put(field.getFieldKey(), switchPicker);

                    if (insertionIndex == -1)
                    {
                        mFormLayout.addView(switchPicker);
                    }
                    else
                    {
                        mFormLayout.addView(switchPicker, insertionIndex++);
                    }
                }
                else if (fieldType.equals("RequiredAcknowledgment"))
                {
                    RequiredAcknowledgment requiredAcknowledgment = new RequiredAcknowledgment(this, field);

                    mFormFields.put(field.getFieldKey(), requiredAcknowledgment);

                    if (insertionIndex == -1)
                    {
                        mFormLayout.addView(requiredAcknowledgment);
                    }
                    else
                    {
                        mFormLayout.addView(requiredAcknowledgment, insertionIndex++);
                    }
                }
                else if (fieldType.equals("Variable"))
                {
                    // A Variable gets a view only when it has a default value. Without one it is
                    // not in mFormFields, so re-rendering and validation skip it.
                    if (!Utilities.stringIsBlank(field.getDefaultValue()))
                    {
                        Variable v = new Variable(this, field);

                        mFormFields.put(field.getFieldKey(), v);

                        if (insertionIndex == -1)
                        {
                            mFormLayout.addView(v);
                        }
                        else
                        {
                            mFormLayout.addView(v, insertionIndex++);
                        }
                    }
                }
                else if (fieldType.equals("SingleLineEntryAlpha"))
                {
                    String value = "";
                    if (field.getValue() != null)
                    {
                        value = (String) field.getValue();
                    }

                    // Memory takes precedence for an empty field. Otherwise a null or empty value
                    // takes the default.
                    if (field.getIsMemoryField() && field.getValue() == null)
                    {
                        // is default value set then retrieve value either memory cache or database to see if we need to update it
                        Utilities.logInfo(TAG, "singlelineaplha is a memory field");
                        field.setValue(Utilities.retrieveMemoryFieldAlpha(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey()));
                    }
                    else if ((field.getValue() == null || value.length() == 0) && field.getDefaultValue() != null)
                    {
                        // if there is no value the set the default value for the field
                        field.setValue(field.getDefaultValue());
                    }

                    SingleLineEntryAlpha singleLineEntry = new SingleLineEntryAlpha(this, field);

                    mFormFields.put(field.getFieldKey(), singleLineEntry);

                    if (insertionIndex == -1)
                    {
                        mFormLayout.addView(singleLineEntry);
                    }
                    else
                    {
                        mFormLayout.addView(singleLineEntry, insertionIndex++);
                    }
                }
                else if (fieldType.equals("BarCodeReader"))
                {
                    // Barcode, NFC and multi-line memory values are read under the field's own
                    // key, not the parent key.
                    if (field.getIsMemoryField() && field.getValue() == null)
                    {
                        // is default value set then retrieve value either memory cache or database to see if we need to update it
                        Utilities.logInfo(TAG, "barcodereader is a memory field");
                        field.setValue(Utilities.retrieveMemoryFieldAlpha(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                    }
                    else if (field.getValue() == null && field.getDefaultValue() != null)
                    {
                        // if there is no value the set the default value for the field
                        field.setValue(field.getDefaultValue());
                    }

                    BarCodeReader barCodeReader = new BarCodeReader(this, field);

                    mFormFields.put(field.getFieldKey(), barCodeReader);

                    if (insertionIndex == -1)
                    {
                        mFormLayout.addView(barCodeReader);
                    }
                    else
                    {
                        mFormLayout.addView(barCodeReader, insertionIndex++);
                    }
                }
                else if (fieldType.equals("NFCReader"))
                {
                    if (field.getIsMemoryField() && field.getValue() == null)
                    {
                        // is default value set then retrieve value either memory cache or database to see if we need to update it
                        Utilities.logInfo(TAG, "nfcreader is a memory field");
                        field.setValue(Utilities.retrieveMemoryFieldAlpha(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                    }
                    else if (field.getValue() == null && field.getDefaultValue() != null)
                    {
                        // if there is no value the set the default value for the field
                        field.setValue(field.getDefaultValue());
                    }

                    NFCReader nfcReader = new NFCReader(this, field);

                    // add this field to the global map
                    mFormFields.put(field.getFieldKey(), nfcReader);

                    if (insertionIndex == -1)
                    {
                        mFormLayout.addView(nfcReader);
                    }
                    else
                    {
                        mFormLayout.addView(nfcReader, insertionIndex++);
                    }
                }
                else if (fieldType.equals("SingleLineEntryNumeric"))
                {
                    if (field.getIsMemoryField() && field.getValue() == null)
                    {
                        // is default value set then retrieve value either memory cache or database to see if we need to update it
                        Utilities.logInfo(TAG, "singlelinenumeric is a memory field");
                        field.setValue(Utilities.retrieveMemoryFieldNumeric(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey()));
                    }
                    else if (field.getValue() == null && field.getDefaultValue() != null)
                    {
                        field.setValue(field.getDefaultValue());
                    }

                    SingleLineEntryNumeric singleLineEntry = new SingleLineEntryNumeric(this, field);

                    mFormFields.put(field.getFieldKey(), singleLineEntry);

                    if (insertionIndex == -1)
                    {
                        mFormLayout.addView(singleLineEntry);
                    }
                    else
                    {
                        mFormLayout.addView(singleLineEntry, insertionIndex++);
                    }
                }
                else if (fieldType.equals("MultiLineEntry"))
                {
                    if (field.getIsMemoryField() && field.getValue() == null)
                    {
                        // is default value set then retrieve value either memory cache or database to see if we need to update it
                        Utilities.logInfo(TAG, "MultiLineEntry is a memory field");
                        field.setValue(Utilities.retrieveMemoryFieldAlpha(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                    }
                    else if (Utilities.stringIsBlank(field.getValue()) && field.getDefaultValue() != null)
                    {
                        // if there is no value the set the default value for the field
                        field.setValue(field.getDefaultValue());
                    }

                    MultiLineEntry multiLineEntry = new MultiLineEntry(this, field);

                    mFormFields.put(field.getFieldKey(), multiLineEntry);

                    if (insertionIndex == -1)
                    {
                        mFormLayout.addView(multiLineEntry);
                    }
                    else
                    {
                        mFormLayout.addView(multiLineEntry, insertionIndex++);
                    }
                }
                else if (fieldType.equals("ListPicker") || fieldType.equals("GlobalListPicker") || fieldType.equals("LookupListPicker"))
                {
                    // A memory lookup error is logged and the picker is built without a remembered
                    // value.
                    if (field.getIsMemoryField() && field.getValue() == null)
                    {
                        // is default value set then retrieve value either memory cache or database to see if we need to update it
                        Utilities.logInfo(TAG, "listpicker is a memory field");
                        try
                        {
                            field.setValue(Utilities.retrieveMemoryFieldListPicker(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), field));
                        }
                        catch (Exception e)
                        {
                            Utilities.logException(e);
                            Utilities.logError(TAG, "populateSectionFields, memory field error: " + e.getMessage());
                        }
                    }

                    ListPicker listPicker = null;
                    ListPickerInline listPickerInline = null;

                    // The filter source is looked for on this page first. The picker gets the
                    // source's filtered value, or null when no source is found.
                    if (field.getFieldFilterKey() != null && !field.getFieldFilterKey().isEmpty())
                    {
                        Utilities.logInfo("filter", "we have a filter");

                        Field filteredField = getSubFormField(field.getFieldFilterKey());

                        // fall back to the field of the parent form
                        if (filteredField == null)
                        {
                            filteredField = GlobalState.getInstance().currentForm.getField(field.getFieldFilterKey());
                        }

                        if (filteredField != null)
                        {
                            if (field.getDisplayInline())
                            {
                                listPickerInline = new ListPickerInline(this, field, filteredField.getFilteredValue());
                            }
                            else
                            {
                                listPicker = new ListPicker(this, field, filteredField.getFilteredValue(), mField.getFieldKey());
                            }
                        }
                        else
                        {
                            if (field.getDisplayInline())
                            {
                                listPickerInline = new ListPickerInline(this, field, null);
                            }
                            else
                            {
                                listPicker = new ListPicker(this, field, null, mField.getFieldKey());
                            }
                        }
                    }
                    else
                    {
                        if (field.getDisplayInline())
                        {
                            listPickerInline = new ListPickerInline(this, field, null);
                        }
                        else
                        {
                            listPicker = new ListPicker(this, field, null, mField.getFieldKey());
                        }
                    }

                    if (field.getDisplayInline())
                    {
                        mFormFields.put(field.getFieldKey(), listPickerInline);

                        if (insertionIndex != -1)
                        {
                            mFormLayout.addView(listPickerInline, insertionIndex++);
                        }
                        else
                        {
                            mFormLayout.addView(listPickerInline);
                        }
                    }
                    else
                    {
                        mFormFields.put(field.getFieldKey(), listPicker);

                        if (insertionIndex != -1)
                        {
                            mFormLayout.addView(listPicker, insertionIndex++);
                        }
                        else
                        {
                            mFormLayout.addView(listPicker);
                        }
                    }

                    if (field.getHidden())
                    {
                        if (listPicker != null)
                        {
                            listPicker.setVisibility(View.GONE);
                        }

                        if (listPickerInline != null)
                        {
                            listPickerInline.setVisibility(View.GONE);
                        }
                    }
                }
                else if (fieldType.equals("DatePicker"))
                {
                    DatePicker datePicker = new DatePicker(this, field);
                    mFormFields.put(field.getFieldKey(), datePicker);

                    if (insertionIndex == -1)
                    {
                        mFormLayout.addView(datePicker);
                    }
                    else
                    {
                        mFormLayout.addView(datePicker, insertionIndex++);
                    }
                }
                else if (fieldType.equals("MultiPhotoPicker"))
                {
                    PhotoMultiPicker photo = new PhotoMultiPicker(this, field, mField.getFieldKey());

                    mFormFields.put(field.getFieldKey(), photo);

                    if (insertionIndex == -1)
                    {
                        mFormLayout.addView(photo);
                    }
                    else
                    {
                        mFormLayout.addView(photo, insertionIndex++);
                    }
                }
                else if (fieldType.equals("PhotoPicker"))
                {
                    // A photo picker set to show its image inline is rendered as PhotoStatic;
                    // otherwise it gets the single picker.
                    if (field.getShowLargeImageInline())
                    {
                        PhotoStatic photoStatic = new PhotoStatic(this, field, mField.getFieldKey());

                        mFormFields.put(field.getFieldKey(), photoStatic);

                        if (insertionIndex == -1)
                        {
                            mFormLayout.addView(photoStatic);
                        }
                        else
                        {
                            mFormLayout.addView(photoStatic, insertionIndex++);
                        }
                    }
                    else
                    {
                        PhotoSinglePicker photo = new PhotoSinglePicker(this, field, mField.getFieldKey());

                        mFormFields.put(field.getFieldKey(), photo);

                        if (insertionIndex == -1)
                        {
                            mFormLayout.addView(photo);
                        }
                        else
                        {
                            mFormLayout.addView(photo, insertionIndex++);
                        }
                    }
                }
                else if (fieldType.equals("InlinePhoto"))
                {
                    PhotoStatic photoStatic = new PhotoStatic(this, field, mField.getFieldKey());

                    mFormFields.put(field.getFieldKey(), photoStatic);

                    if (insertionIndex == -1)
                    {
                        mFormLayout.addView(photoStatic);
                    }
                    else
                    {
                        mFormLayout.addView(photoStatic, insertionIndex++);
                    }
                }
                else if (fieldType.equals("VideoPicker"))
                {
                    VideoPicker video = new VideoPicker(this, field, mField.getFieldKey());

                    mFormFields.put(field.getFieldKey(), video);

                    if (insertionIndex == -1)
                    {
                        mFormLayout.addView(video);
                    }
                    else
                    {
                        mFormLayout.addView(video, insertionIndex++);
                    }
                }
                else if (fieldType.equals("LocationPicker"))
                {
                    LocationPicker location = new LocationPicker(this, field, mField.getFieldKey());

                    mFormFields.put(field.getFieldKey(), location);

                    if (insertionIndex == -1)
                    {
                        mFormLayout.addView(location);
                    }
                    else
                    {
                        mFormLayout.addView(location, insertionIndex++);
                    }
                }
                else if (fieldType.equals("AudioPicker"))
                {
                    AudioPicker audio = new AudioPicker(this, field, mField.getFieldKey());

                    mFormFields.put(field.getFieldKey(), audio);

                    if (insertionIndex == -1)
                    {
                        mFormLayout.addView(audio);
                    }
                    else
                    {
                        mFormLayout.addView(audio, insertionIndex++);
                    }
                }
                else if (fieldType.equals("DocumentViewer"))
                {
                    DocumentViewer documentViewer = new DocumentViewer(this, field);

                    mFormFields.put(field.getFieldKey(), documentViewer);

                    if (insertionIndex == -1)
                    {
                        mFormLayout.addView(documentViewer);
                    }
                    else
                    {
                        mFormLayout.addView(documentViewer, insertionIndex++);
                    }
                }
                else if (fieldType.equals("SignatureCapture"))
                {
                    SignaturePicker signature = new SignaturePicker(this, field, mField.getFieldKey());

                    mFormFields.put(field.getFieldKey(), signature);

                    if (insertionIndex == -1)
                    {
                        mFormLayout.addView(signature);
                    }
                    else
                    {
                        mFormLayout.addView(signature, insertionIndex++);
                    }
                }
                else if (fieldType.equals("RatingSelector"))
                {
                    RatingField ratingField = new RatingField(this, field);

                    mFormFields.put(field.getFieldKey(), ratingField);

                    if (insertionIndex == -1)
                    {
                        mFormLayout.addView(ratingField);
                    }
                    else
                    {
                        mFormLayout.addView(ratingField, insertionIndex++);
                    }
                }
                else if (fieldType.equals("ThreeState"))
                {
                    ThreeStateField threeStateField = new ThreeStateField(this, field);

                    mFormFields.put(field.getFieldKey(), threeStateField);

                    if (insertionIndex == -1)
                    {
                        mFormLayout.addView(threeStateField);
                    }
                    else
                    {
                        mFormLayout.addView(threeStateField, insertionIndex++);
                    }
                }
                else if (fieldType.equals("ComputedLabel"))
                {
                    ComputedLabel label = new ComputedLabel(this, field);

                    mFormFields.put(field.getFieldKey(), label);

                    if (insertionIndex == -1)
                    {
                        mFormLayout.addView(label);
                    }
                    else
                    {
                        mFormLayout.addView(label, insertionIndex++);
                    }
                }
                else if (fieldType.equals("FormattedInput"))
                {
                    // A default value is filled into the display mask before it is stored.
                    if (field.getIsMemoryField() && field.getValue() == null)
                    {
                        // is default value set then retrieve value either memory cache or database to see if we need to update it
                        Utilities.logInfo(TAG, "formattedinput is a memory field");
                        field.setValue(Utilities.retrieveMemoryFieldAlpha(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey()));
                    }
                    else if (Utilities.stringIsBlank(field.getValue()) && field.getDefaultValue() != null)
                    {
                        // if there is no value the set the default value for the field
                        String value = String.valueOf(field.getDefaultValue());

                        value = FormattedInput.fillValueWithMask(value, field.getDisplayMask());
                        field.setValue(value);
                    }

                    FormattedInput formattedInput = new FormattedInput(this, field);

                    mFormFields.put(field.getFieldKey(), formattedInput);

                    if (insertionIndex == -1)
                    {
                        mFormLayout.addView(formattedInput);
                    }
                    else
                    {
                        mFormLayout.addView(formattedInput, insertionIndex++);
                    }
                }
                else
                {
                    // A Variable without a default also lands here and is not reported as an
                    // invalid type.
                    if (!fieldType.equals("Variable"))
                    {
                        Utilities.logInfo(TAG, "populateSectionFields() invalid fieldType: " + fieldType);
                        Utilities.logError(TAG, "populateSectionFields() invalid fieldType: " + fieldType);
                    }
                }

                // Every created view takes the field's enabled state, and hidden fields are set to
                // GONE.
                View fieldView = mFormFields.get(field.getFieldKey());
                if (fieldView != null)
                {
                    ((FieldRuleListener) fieldView).setEnabled(field.getEnabled());

                    if (field.getHidden())
                    {
                        fieldView.setVisibility(View.GONE);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Utilities.logError(TAG, "populateSectionFields() : " + e.getMessage());
        }

        return section;
    }


    /**
     * Rebuilds the whole screen from the page model. All cascades are disabled, the view map and
     * layout are cleared, each section is built and a RuleUtilities is created over the new views.
     * The cascades are then enabled and the first pass runs: lookups (filling only blank fields),
     * triggers, form rules, calculations, rules, and form rules again so they see calculated
     * values. If the page is missing, a non-cancellable dialog finishes the activity.
     */
    private void renderFields()
    {
        mEnableCalcs = false;
        mEnableRules = false;
        mEnableTriggers = false;

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mField.getFieldName());
        }

        // A new map, so no view from an earlier render survives. The rule helper built below takes
        // this map.
        mFormFields = new LinkedHashMap<String, View>();

        mFormLayout.removeAllViews();

        SubForm subForm = mField.getSubformPage(mItemIndex);

        if (subForm != null)
        {
            mPage.setText(subForm.getFormName());

            for (final Section section : subForm.getSection())
            {
                populateSectionFields(section, -1);
            }

            // The filter map is kept across renders and only created when missing.
            if (mReferencedFilterFields == null)
            {
                mReferencedFilterFields = new LinkedHashMap<String, ArrayList<Field>>();
            }

            subformRuleUtility = new RuleUtilities(mFormFields, subForm.getFieldMap(), subForm.getSectionMap(), mTriggers, mAssociatedRules, subForm.getRules(), subForm.getVariables(), mVariablesConnectedToFields, mReferencedFilterFields);

            mEnableCalcs = true;
            mEnableRules = true;
            mEnableTriggers = true;

            performLookups(null);
            performAllTriggers(mEnableTriggers);
            performFormRules(null);
            performCalculations(null);
            performAllRules();
            performFormRules(null);

        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
            builder.setCancelable(false);
            builder.setTitle("Sub Form Error");
            builder.setMessage("The selected Sub-Form could not be loaded.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            });

            if (!isFinishing())
            {
                builder.show();
            }
        }
    }

    /**
     * Closes at once when the item is valid. Otherwise a dialog offers CANCEL, which lists the
     * errors, and CLOSE, which finishes anyway.
     */
    public void performValidation()
    {
        Utilities.logInfo(TAG, "screen is on perform validation before save.");
        final ArrayList<ValidationItem> validation = validateForm();

        if (validation.size() == 0)
        {
            finish();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
            builder.setTitle("Sub Form Close");
            builder.setMessage("This subform has validation errors.  If you close you will lose all changed data.");

            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Utilities.logInfo(TAG, "we have validation errors show popup.");
                    showValidationErrors(validation);
                }
            });

            builder.setPositiveButton("CLOSE", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            });

            if (!isFinishing())
            {
                builder.show();
            }
        }
    }

    /**
     * Collects one entry per invalid field that has a rendered, VISIBLE view. The entries are
     * preceded by a "page" header and by a "section" header whenever the section changes. For
     * example, two invalid fields in section A and one in B of a named page give page, section A,
     * field, field, section B, field. Fields of repeating instances are grouped under their parent
     * section's key. An exception for one field is logged and the scan continues.
     */
    private ArrayList<ValidationItem> validateForm()
    {
        ArrayList<ValidationItem> validation = new ArrayList<>();

        SubForm subForm = mField.getSubformPage(mItemIndex);
        if (subForm != null)
        {
            String lastPage = "";
            String lastSection = "";

            for (Section section : subForm.getSection())
            {
                for (final Field field : section.getField())
                {
                    try
                    {
                        // Hidden fields, and fields without a view such as a Variable without a
                        // default, are never flagged.
                        if (mFormFields.get(field.getFieldKey()) != null && mFormFields.get(field.getFieldKey()).getVisibility() == View.VISIBLE && !field.valueIsValid())
                        {
                            if (!lastPage.equalsIgnoreCase(subForm.getFieldName()))
                            {

                                if (subForm.getFieldName() == null)
                                {
                                    validation.add(new ValidationItem("page", field.getFieldKey(), "Subform  " + (subForm.getDisplayMask() == null ? "" : subForm.getDisplayMask()), 0));
                                }
                                else
                                {
                                    validation.add(new ValidationItem("page", field.getFieldKey(), subForm.getFieldName() + " " + subForm.getDisplayMask(), 0));
                                    lastPage = subForm.getFieldName();
                                }
                            }

                            if (!lastSection.equalsIgnoreCase(section.getSectionKey()))
                            {
                                validation.add(new ValidationItem("section", field.getFieldKey(), section.getSectionHeader(), 0));
                                lastSection = section.getSectionKey();
                            }

                            validation.add(new ValidationItem("field", field.getFieldKey(), field.getValidationErrorText(), 0));
                        }
                    }
                    catch (Exception e)
                    {
                        Utilities.logException(e);
                        Utilities.logError(TAG, "validateForm() : error validating subform field " + field.getFieldKey() + ", " + e.getMessage());
                    }
                }

                if (section.isRepeatable() && section.getRepeatingSections() != null)
                {
                    for (Section repeatingSection : section.getRepeatingSections())
                    {
                        for (Field field : repeatingSection.getField())
                        {
                            try
                            {
                                if (mFormFields.get(field.getFieldKey()) != null && mFormFields.get(field.getFieldKey()).getVisibility() == View.VISIBLE && !field.valueIsValid())
                                {
                                    if (!lastPage.equalsIgnoreCase(subForm.getFieldName()))
                                    {
                                        validation.add(new ValidationItem("page", field.getFieldKey(), subForm.getFieldName() + " " + subForm.getDisplayMask(), 0));
                                        lastPage = subForm.getFieldName();
                                    }

                                    if (!lastSection.equalsIgnoreCase(section.getSectionKey()))
                                    {
                                        validation.add(new ValidationItem("section", field.getFieldKey(), section.getSectionHeader(), 0));
                                        lastSection = section.getSectionKey();
                                    }

                                    validation.add(new ValidationItem("field", field.getFieldKey(), field.getValidationErrorText(), 0));
                                }
                            }
                            catch (Exception e)
                            {
                                Utilities.logException(e);
                                Utilities.logError(TAG, "validateForm() : (repeating) error validating subform field " + field.getFieldKey() + ", " + e.getMessage());
                            }
                        }
                    }
                }
            }
        }

        return validation;
    }

    /**
     * Lists the last rule debug items. Choosing an item does nothing.
     */
    private void showRulesDebug(final ArrayList<RuleDebugItem> debugItems)
    {
        final RuleDebugItemAdapter adapter = new RuleDebugItemAdapter(SubFormActivity.this, android.R.layout.select_dialog_item, debugItems);

        AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
        builder.setTitle(Html.fromHtml("<font color='#FF7F27'>Rule Debug Results (last executed)</font>"));
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

            }


        });

        builder.setPositiveButton("DONE", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        final AlertDialog validationDialog = builder.create();

        if (!isFinishing())
        {
            validationDialog.show();
        }
    }

    /**
     * Shows a script with options to copy it or send it by email. Blank text, or the literal
     * "null" that appending a null string to a StringBuilder produces, shows "No Data Available"
     * instead.
     */
    private void showScriptDebug(final String script, final String scriptName)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
        builder.setTitle(scriptName + " Script");
        builder.setMessage("No Data Available");

        if (!Utilities.stringIsBlank(script))
        {
            if (!"null".equalsIgnoreCase(script))
            {
                builder.setMessage(script);
            }
        }

        builder.setPositiveButton("Close", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });

        builder.setNegativeButton("Copy-to-Clipboard", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", script);
                clipboard.setPrimaryClip(clip);
            }
        });

        builder.setNeutralButton("Email-Script", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                Intent sharingIntent;
                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The type is set again to text/plain before the chooser starts, so the share is
                // sent as plain text.
                sharingIntent.setType("text/html");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, scriptName + " Script for Subform");

                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, script);

                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, "Send Email"));
            }
        });

        if (!isFinishing())
        {
            builder.show();
        }
    }

    /**
     * Lists validation errors. Tapping one scrolls to its field's view and closes the dialog.
     */
    private void showValidationErrors(final ArrayList<ValidationItem> validationItems)
    {
        final ValidationItemAdapter adapter = new ValidationItemAdapter(SubFormActivity.this, android.R.layout.select_dialog_item, validationItems);

        AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
        builder.setTitle("Validation Errors");
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                ValidationItem v = validationItems.get(id);

                Utilities.logInfo("SubForm Validation", "field clicked: " + v.fieldKey);
                View view = mFormFields.get(v.fieldKey);
                if (view != null)
                {
                    Utilities.logInfo("SubForm Validation", "field found and scrolling to its view");
                    // getTop is measured within mFormLayout, so it serves as the scroll offset
                    // inside the scroll view.
                    mFormScrollView.scrollTo(0, view.getTop());
                }

                dialog.dismiss();
            }


        });

        builder.setPositiveButton("DONE", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        final AlertDialog validationDialog = builder.create();

        if (!isFinishing())
        {
            validationDialog.show();
        }
    }

    /**
     * Chooses among four cases. With rule debug items and some script text, a chooser shows
     * Form-Rules plus whichever script buttons have data. With only rule items, their list opens
     * directly. With nothing, an info dialog is shown. With script text only, a chooser shows the
     * script buttons.
     */
    public void btnDebugClicked(View v)
    {

        if (subformRuleUtility.getRuleDebugItems() != null && subformRuleUtility.getRuleDebugItems().size() > 0 && (!Utilities.stringIsBlank(debugRuleScript) || debugCalcScript.length() > 0))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
            builder.setTitle("Set Up Debug");
            builder.setMessage("Choose which type of data to debug. Depending on your form, you may only see one choice. Click outside the box to cancel");

            builder.setPositiveButton("Form-Rules", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                    showRulesDebug(subformRuleUtility.getRuleDebugItems());
                }
            });

            if (debugCalcScript.length() > 0)
            {
                builder.setNegativeButton("Calc-Scripts", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        showScriptDebug(debugCalcScript.toString(), "Calc");
                    }
                });
            }

            if (!Utilities.stringIsBlank(debugRuleScript))
            {
                builder.setNeutralButton("Rule-Scripts", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        showScriptDebug(debugRuleScript, "Rule");
                    }
                });
            }

            if (!isFinishing())
            {
                builder.show();
            }
        }
        else if (subformRuleUtility.getRuleDebugItems() != null && subformRuleUtility.getRuleDebugItems().size() > 0)
        {
            // only have rule-debug data thus skip to showing that dialog
            showRulesDebug(subformRuleUtility.getRuleDebugItems());
        }
        else if (Utilities.stringIsBlank(debugRuleScript) && debugCalcScript.length() <= 0)
        {
            // we don't have any data to debug
            AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
            builder.setTitle("No Debug Information Available");
            builder.setMessage("This form has no Form Rules, Variables or Scripts.");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                }
            });

            if (!isFinishing())
            {
                builder.show();
            }
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
            builder.setTitle("Set Up Debug");
            builder.setMessage("Choose which type of data to debug. Depending on your form, you may only see one choice. Click outside the box to cancel");

            if (debugCalcScript.length() > 0)
            {
                builder.setNegativeButton("Calc-Scripts", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        showScriptDebug(debugCalcScript.toString(), "Calc");
                    }
                });
            }

            if (!Utilities.stringIsBlank(debugRuleScript))
            {
                builder.setNeutralButton("Rule-Scripts", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        showScriptDebug(debugRuleScript, "Rule");
                    }
                });
            }

            if (!isFinishing())
            {
                builder.show();
            }
        }
    }

    /**
     * Recomputes both calculation maps from the current page. onCreate, every calculation run and
     * rebuildScripts call it.
     */
    public void buildCalcVariables()
    {
        mFieldsConnectedToCalculations = fieldsConnectedToCalculations();
        mCalculationsConnectedToFields = calculationsConnectedToFields();
    }

    /**
     * Validates on demand. A missing parent field forces logout, and a valid item shows a
     * confirmation.
     */
    public void btnValidationClicked(View v)
    {
        Utilities.logInfo(TAG, "validation button clicked");

        if (mField == null)
        {
            Utilities.logError(TAG, "mField is null in btnValidationClicked. Forcing logout.");
            forceInvalidSessionLogout();
            return;
        }

        final ArrayList<ValidationItem> validationItems = validateForm();

        if (validationItems.size() > 0)
        {
            showValidationErrors(validationItems);
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
            builder.setTitle("No Validation Errors");
            builder.setMessage("This form is valid and contains no validation errors.");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                }
            });

            if (!isFinishing())
            {
                builder.show();
            }
        }
    }


    /**
     * Sets the creating flag and inflates the layout. It reads the page index from GlobalState,
     * not from the extras, finds the parent field on the current form and appends a page when
     * needed. It sets up the read-only and offline banner and the scroll view. Scripts,
     * calculation maps and triggers are prepared before renderFields, because the rule helper it
     * builds takes mTriggers and the maps. An exception is logged, and the finally block clears
     * the creating flag either way.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mCreatingSubform = true;
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_form);

        mFormLayout = findViewById(R.id.formLayout);
        mFormScrollView = findViewById(R.id.formScrollView);

        RelativeLayout mBottomNavigation = findViewById(R.id.bottomBar);
        mBottomNavigation.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.navigation_bar));

        ImageButton btnValidation = findViewById(R.id.btnValidation);
        btnValidation.setColorFilter(Color.WHITE);

        ImageButton btnDebug = findViewById(R.id.btnDebug);
        btnDebug.setColorFilter(Color.WHITE);

        RelativeLayout offline = findViewById(R.id.bottomOfflineSubform);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        mItemIndex = GlobalState.getInstance().currentSubformIndex;

        if (b != null)
        {
            mFieldKey = b.getString("fieldKey");
        }

        try
        {
            if (Constants.DEV_MODE || GlobalState.getInstance().debug)
            {
                btnDebug.setVisibility(View.VISIBLE);
            }
            else
            {
                btnDebug.setVisibility(View.GONE);
            }


            // The parent field is looked up on the current form by the key from the extras.
            mField = GlobalState.getInstance().currentForm.getField(mFieldKey);

            SubForm subForm = mField.getSubformPage(mItemIndex);
            SubForm subformDetails = mField.getSubForm();
            if (subformDetails != null)
            {
                mSubFormId = subformDetails.getFormId();
            }

            if (GlobalState.getInstance().currentForm.getReadonly())
            {
                btnValidation.setEnabled(false);
            }

            // With no page at this index and existing pages, a new page is appended and the index
            // becomes the old count, so 3 pages give index 3. With no pages and index -1, the list
            // is created and the first page gets index 0. Any other case appends nothing, and
            // renderFields shows the load error.
            if (subForm == null)
            {
                if (mField.getSubformPages() != null && mField.getSubformPages().size() > 0)
                {
                    // this is adding a new item
                    SubForm newSubForm = new SubForm(mField.getSubFormJson());

                    mItemIndex = mField.getSubformPages().size();

                    GlobalState.getInstance().currentSubformIndex = mItemIndex;

                    mField.addSubformPage(newSubForm);
                }
                else
                {
                    if ((mItemIndex == -1))
                    {
                        if (mField.getSubformPages() == null)
                        {
                            mField.setSubformPages(new ArrayList<SubForm>());
                        }

                        // this is adding a new item
                        SubForm newSubForm = new SubForm(mField.getSubFormJson());

                        mField.addSubformPage(newSubForm);

                        mItemIndex = 0;

                        GlobalState.getInstance().currentSubformIndex = mItemIndex;
                    }
                }
            }

            // The banner is hidden only when online and editable. In read-only mode it reads
            // "READ-ONLY MODE".
            if (!GlobalState.getInstance().workOffline && !GlobalState.getInstance().currentForm.getReadonly())
            {
                offline.setVisibility(View.GONE);
            }
            else
            {
                if (GlobalState.getInstance().currentForm.getReadonly())
                {
                    TextView offlineText = findViewById(R.id.offline);
                    offlineText.setText("READ-ONLY MODE");
                }

                offline.setVisibility(View.VISIBLE);
            }

            // The scroll view takes focus before its children and hides the keyboard on touch down
            // or up. Returning false lets the scroll proceed.
            mFormScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

            mFormScrollView.setFocusable(true);
            mFormScrollView.setFocusableInTouchMode(true);

            mFormScrollView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        Utilities.hideKeyBoard(SubFormActivity.this, v);
                    }

                    return false;
                }
            });

            mPage = this.findViewById(R.id.subformname);

            buildRuleScripts();
            buildCalcVariables();
            setupTriggers();

            renderFields();

            // Runs after rendering, so the page's photo field exists when the camera screen is
            // opened.
            processTemplateOverrides();

        }
        catch (Exception e)
        {
            Utilities.logException(e);
            Utilities.logError(TAG, "onCreate() : error creating subform for " + mFieldKey + ", " + e.getMessage());
        }
        finally
        {
            mCreatingSubform = false;
        }
    }

    /**
     * A template named "photoComment", compared ignoring case, opens the camera for the page's
     * photo field.
     */
    private void processTemplateOverrides()
    {
        if (!Utilities.stringIsBlank(mField.getSubForm().getTemplate()))
        {
            if (mField.getSubForm().getTemplate().equalsIgnoreCase("photoComment"))
            {
                renderPhotoComment();
            }
        }
    }

    /**
     * Opens the photo capture screen for this page's field keyed "photo", passing the parent field
     * key. It does so when no recorded values exist, or when the single recorded value has no
     * photo. The result comes back through the single-photo branch of onActivityResult, which
     * reads GlobalState's pending slots.
     */
    private void renderPhotoComment()
    {
        Utilities.logInfo(TAG, "renderPhotoComment");

        if (mItemIndex >= 0 && mSubFormValues != null && mSubFormValues.length() > 0)
        {
            if (mSubFormValues.length() == 1)
            {
                try
                {
                    JSONObject value = mSubFormValues.getJSONObject(0);

                    // check to see if we have a photo object
                    if (!value.has("photo"))
                    {
                        // if there is no photo then put up the photo capture screen
                        Bundle b = new Bundle();
                        String parentFieldKey = mField.getFieldKey();
                        Field photoField = getSubFormField("photo");
                        b.putString("fieldKey", photoField.getFieldKey());
                        b.putString("parentFieldKey", parentFieldKey);

                        Intent photoIntent = new Intent(this, PhotoCaptureViewActivity.class);
                        photoIntent.putExtras(b);
                        startActivityForResult(photoIntent, Constants.FIELD_PHOTOPICKER_REQUEST_CODE);
                    }
                }
                catch (JSONException e)
                {
                    Utilities.logException(e);
                }
            }
        }
        else
        {
            // if there are no values put up the photo capture screen
            Bundle b = new Bundle();
            String parentFieldKey = mField.getFieldKey();
            Field photoField = getSubFormField("photo");
            b.putString("fieldKey", photoField.getFieldKey());
            b.putString("parentFieldKey", parentFieldKey);


            Intent photoIntent;
            if (photoField.getAllowAnnotation())
            {
                photoIntent = new Intent(this, PhotoCaptureViewActivity.class);
            }
            else
            {
                photoIntent = new Intent(this, PhotoCaptureViewActivity.class);
            }


            photoIntent.putExtras(b);
            startActivityForResult(photoIntent, Constants.FIELD_PHOTOPICKER_REQUEST_CODE);
        }
    }

    /**
     * Stores the add-item menu entry in GlobalState, resets pendingValueReports to 0 and records
     * whether the parent field allows several items. "Add new" is hidden unless several items are
     * allowed and the form is editable, and it stays visible when mField is null.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        item = menu.findItem(R.id.action_add_new);

        GlobalState.getInstance().addNewMenuItem = menu.findItem(R.id.action_add_new);
        GlobalState.getInstance().pendingValueReports = 0;

        if (mField != null)
        {
            GlobalState.getInstance().isMultiSubform = mField.getAllowMulti();

            if (!mField.getAllowMulti() || GlobalState.getInstance().currentForm.getReadonly())
            {
                item.setVisible(false);
            }
        }

        return true;
    }


    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sub_form, menu);
        return true;
    }

    /**
     * Up navigation validates exactly as the back button does. The add action then falls through
     * to super.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle presses on the action bar items
        switch (item.getItemId())
        {
            case android.R.id.home:
                performValidation();
                return true;

            case R.id.action_add_new:
                addNewItemClick();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns one search string per key, in the given order. A missing field, a null value or an
     * error contributes "". A DataSource gives its value, numbers give toString (2.0 gives "2.0"),
     * and a list gives its first item trimmed. A value of any other type, or an empty list, adds
     * nothing.
     */
    public ArrayList<String> getSearchData(ArrayList<String> fieldKeys)
    {
        ArrayList<String> searchValues = new ArrayList<String>();

        for (String key : fieldKeys)
        {
            try
            {
                Field f = getSubFormField(key);

                if (f != null)
                {
                    Object value = f.getValue();

                    if (value != null)
                    {
                        if (value instanceof DataSource)
                        {
                            value = ((DataSource) value).getValue();
                        }

                        if (value instanceof String)
                        {
                            searchValues.add(((String) value));
                        }
                        else if (value instanceof Integer)
                        {
                            searchValues.add(value.toString());
                        }
                        else if (value instanceof Double)
                        {
                            searchValues.add(value.toString());
                        }
                        else if (value instanceof ArrayList)
                        {
                            ArrayList<?> list = (ArrayList<?>) value;

                            if (list.size() > 0)
                            {
                                Object obj;

                                obj = list.get(0);

                                if (obj instanceof DataSource)
                                {
                                    searchValues.add(((DataSource) obj).getValue().trim());
                                }
                                else if (obj instanceof String)
                                {
                                    searchValues.add(((String) obj).trim());
                                }
                            }
                        }
                    }
                    else
                    {
                        // add empty string to the list
                        searchValues.add("");
                    }
                }
                else
                {
                    Utilities.logError(TAG, "getSearchData() : Search/Lookup data for " + key + " not found. Field does not exist");
                    // add empty string to the list
                    searchValues.add("");
                }
            }
            catch (Exception e)
            {
                Utilities.logException(e);
                Utilities.logError(TAG, "getSearchData() : Search/Lookup data error for " + key + " not found. " + e.getMessage());
                // add empty string to the list
                searchValues.add("");
            }
        }

        return searchValues;
    }

    /**
     * Remote lookups need a network and show a toast without one. Local lookups run straight away.
     */
    public void executeLookup(LookupField mLookup, boolean updatePreviouslyFilledValues)
    {
        if (mLookup.isRemote())
        {
            if (Utilities.isNetworkAvailable())
            {
                executeRemoteLookup(mLookup, updatePreviouslyFilledValues);
            }
            else
            {
                // we have no internet or network available for executing remote lookup
                Toast.makeText(SubFormActivity.this, "Cannot retrieve Lookup " + mLookup.getMappingName() + " when offline or have no connectivity.", Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            executeNormalLookup(mLookup, updatePreviouslyFilledValues);
        }
    }

    /**
     * Calls the service only when a mapped field's filtered value differs, ignoring case, from the
     * value recorded at its last lookup. For example, a change from "abc" to "ABC" sends nothing.
     * Each changed value is recorded on the field and copied into the mapping the request sends.
     * The request runs in the background, and its onPostExecute, on the main thread, applies each
     * returned key and reruns the cascade.
     */
    public void executeRemoteLookup(LookupField mLookup, boolean updatePreviouslyFilledValues)
    {
        boolean executeRemoteLookup = false;

        if (mLookup.getRemoteFieldMappings() != null)
        {
            for (LookupRemoteFieldData remoteMapping : mLookup.getRemoteFieldMappings())
            {
                Field field = getSubFormField(remoteMapping.getFieldKey());

                if (field != null)
                {
                    if (!field.getFilteredValue().equalsIgnoreCase(field.getLookupValue()))
                    {
                        executeRemoteLookup = true;
                        field.setLookupValue(field.getFilteredValue());
                        remoteMapping.setValue(field.getFilteredValue());
                    }
                }
            }
        }

        if (executeRemoteLookup)
        {
            // The lookup runs in the background. A null map means the request threw and nothing
            // is applied.
            new RemoteSubformLookupTask(SubFormActivity.this, mLookup, mSubFormId)
            {
                @Override
                protected void onPostExecute(HashMap<String, String> map)
                {
                    try
                    {
                        if (map != null)
                        {
                            ArrayList<String> list = new ArrayList<String>(map.keySet());

                            for (String key : list)
                            {
                                Field field = getSubFormField(key);
                                if (field != null)
                                {
                                    processLookupResult(field, key, map.get(key), updatePreviouslyFilledValues);
                                }
                            }
                            // The caller's calculations and rules ran before this result arrived.
                            performCalculations(null);
                            performAllRules();
                            performAllTriggers(mEnableTriggers);
                            performFormRules(null);
                        }
                    }
                    catch (Exception e)
                    {
                        Utilities.logException(e);
                        Utilities.logRemote("FormActivity", "executeRemoteLookup() : " + e.getMessage());
                    }
                }
            }.execute();
        }
    }

    /**
     * When the flag is clear, or the field is blank, stores the lookup value. List pickers get it
     * as DataSource items, matched using the filter source's current filtered value; other fields
     * store the text. The field's view is then re-rendered and fields filtered on it are
     * refreshed. Fields without a view are updated in the model only. Triggers, calculations and
     * rules are left to the caller.
     */
    private void processLookupResult(Field field, String fieldKey, String value, boolean updatePreviouslyFilledValues)
    {
        // when the flag is set, fields that already have a value are left unchanged
        if (!updatePreviouslyFilledValues || Utilities.stringIsBlank(field.getFilteredValue()))
        {
            if (field.getFieldType().equalsIgnoreCase("ListPicker") || field.getFieldType().equalsIgnoreCase("GlobalListPicker") || field.getFieldType().equalsIgnoreCase("LookupListPicker"))
            {
                String filter = "";
                if (field.getFieldFilterKey() != null && !field.getFieldFilterKey().isEmpty())
                {
                    Field filteredField = getSubFormField(field.getFieldFilterKey());

                    if (filteredField != null)
                    {
                        filter = filteredField.getFilteredValue();
                    }
                }
                Object obj = Field.convertListValueToDataSource(field, value, filter);

                field.setValue(obj);

                setTimeStampGeoLocation(field);
            }
            else
            {
                field.setValue(value);

                setTimeStampGeoLocation(field);
            }

            if (mFormFields.get(fieldKey) != null)
            {
                ((FieldRefreshListener) mFormFields.get(fieldKey)).render(field);

                performNonLookupRules(fieldKey, field);
            }
        }
    }

    /**
     * Reads display values from a local lookup table where the search columns match the current
     * values of the search fields. Key lists, column lists and search values line up by position.
     * When rows are found, each display field on the page is filled and lookupsExecuted is set. An
     * empty result map clears the display fields, because every key maps to null. Empty search
     * data clears them to "".
     */
    public void executeNormalLookup(LookupField mLookup, boolean updatePreviouslyFilledValues)
    {
        if (mLookup != null)
        {
            ArrayList<String> fields, filters, columns, columnNames, data;
            ArrayList<LookupFieldData> searchFields, displayFields;
            HashMap<String, String> lookupData;

            searchFields = mLookup.getSearchMappings();
            displayFields = mLookup.getDisplayMappings();

            if (searchFields != null && searchFields.size() > 0 && displayFields != null && displayFields.size() > 0)
            {
                fields = getFields(displayFields);
                filters = getFields(searchFields);
                columns = getColumns(displayFields);
                columnNames = getColumns(searchFields);
                data = getSearchData(filters);

                if (data != null && data.size() > 0)
                {
                    DBAdapter dba = new DBAdapter(this);
                    dba.open();
                    // The database is opened for this single query and closed straight after.
                    lookupData = dba.getLookupData(mLookup.getLookupListId(), columnNames, columns, data, fields);
                    dba.close();

                    if (lookupData != null && lookupData.size() > 0)
                    {

                        for (String key : fields)
                        {
                            Field field = getSubFormField(key);

                            if (field != null)
                            {
                                lookupsExecuted = true;
                                processLookupResult(field, key, lookupData.get(key), updatePreviouslyFilledValues);
                            }
                        }
                    }
                    else
                    {
                        for (String key : fields)
                        {
                            Field field = getSubFormField(key);

                            if (field != null)
                            {
                                if (lookupData != null)
                                {
                                    processLookupResult(field, key, lookupData.get(key), updatePreviouslyFilledValues);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // no lookup value thus we need to reset the values since one or more of the fields involved in the lookup have been reset
                    for (String key : fields)
                    {
                        Field field = getSubFormField(key);

                        if (field != null)
                        {
                            processLookupResult(field, key, "", updatePreviouslyFilledValues);
                        }
                    }
                }
            }
        }
    }

    /**
     * Search keys inside the section get the instance suffix; keys outside it are used as they
     * are. For example, "code" in a section with suffix S becomes "codeS".
     */
    public ArrayList<String> getRepeatingSectionFields(ArrayList<LookupFieldData> searchFields, Section section)
    {
        ArrayList<String> filters = new ArrayList<String>();

        for (LookupFieldData field : searchFields)
        {
            if (section.fieldInSection(field.getFieldKey()))
            {
                filters.add(field.getFieldKey() + section.getAppended());
            }
            else
            {
                filters.add(field.getFieldKey()); // references outside of repeating section
            }
        }
        return filters;
    }

    public void executeLookupRepeatingSection(LookupField mLookup, Section section, boolean updatePreviouslyFilledValues)
    {
        if (mLookup.isRemote())
        {
            if (Utilities.isNetworkAvailable())
            {
                executeRemoteLookupRepeatingSection(mLookup, section, updatePreviouslyFilledValues);
            }
            else
            {
                // we have no internet or network available for executing remote lookup
                Toast.makeText(SubFormActivity.this, "Cannot retrieve Remote Lookup " + mLookup.getMappingName() + " when offline or have no connectivity.", Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            executeNormalLookupRepeatingSection(mLookup, section, updatePreviouslyFilledValues);
        }
    }

    /**
     * Same change detection as executeRemoteLookup, applied to instance-suffixed keys. This
     * version waits for the task's result with get() on the calling thread, and writes each
     * returned key plus the suffix. No cascade runs here.
     */
    public void executeRemoteLookupRepeatingSection(LookupField mLookup, Section section, boolean updatePreviouslyFilledValues)
    {
        boolean executeRemoteLookup = false;

        if (mLookup.getRemoteFieldMappings() != null)
        {
            for (LookupRemoteFieldData remoteMapping : mLookup.getRemoteFieldMappings())
            {
                String fieldKey = getRepeatingSectionField(remoteMapping.getFieldKey(), section);

                if (!Utilities.stringIsBlank(fieldKey))
                {
                    Field remoteMappingField = getSubFormField(fieldKey);

                    if (remoteMappingField != null)
                    {
                        if (!remoteMappingField.getFilteredValue().equalsIgnoreCase(remoteMappingField.getLookupValue()))
                        {
                            executeRemoteLookup = true;
                            remoteMappingField.setLookupValue(remoteMappingField.getFilteredValue());
                            remoteMapping.setValue(remoteMappingField.getFilteredValue());
                        }
                    }
                }
            }
        }

        if (executeRemoteLookup)
        {
            try
            {
                // get() holds the caller until the request has finished or thrown.
                HashMap<String, String> map = new RemoteSubformLookupTask(SubFormActivity.this, mLookup, mSubFormId).execute().get();

                if (map != null)
                {
                    ArrayList<String> list = new ArrayList<String>(map.keySet());

                    for (String key : list)
                    {
                        Field field = getSubFormField(key + section.getAppended());

                        if (field != null)
                        {
                            processLookupResult(field, key + section.getAppended(), map.get(key), updatePreviouslyFilledValues);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Utilities.logException(e);
                Utilities.logRemote("FormActivity", "executeRemoteLookup() : " + e.getMessage());
            }
        }
    }


    /**
     * Adds the section's suffix only when the key belongs to the section.
     */
    public String getRepeatingSectionField(String fieldKey, Section section)
    {
        fieldKey = section.fieldInSection(fieldKey) == true ? fieldKey + section.getAppended() : fieldKey;
        return fieldKey;
    }

    /**
     * Section-aware version of executeNormalLookup. Search and display keys inside the section use
     * the instance suffix, while keys outside it keep their plain form. lookupsExecuted is set as
     * soon as search data exists, even if no row matches. With no row, or no search data, the
     * suffixed display fields are cleared.
     */
    public void executeNormalLookupRepeatingSection(LookupField mLookup, Section section, boolean updatePreviouslyFilledValues)
    {

        if (mLookup != null)
        {
            ArrayList<String> fields, filters, columns, columnNames, data;
            ArrayList<LookupFieldData> searchFields, displayFields;
            HashMap<String, String> lookupData;

            searchFields = mLookup.getSearchMappings();
            displayFields = mLookup.getDisplayMappings();

            if (searchFields != null && searchFields.size() > 0 && displayFields != null && displayFields.size() > 0)
            {
                fields = getFields(displayFields);
                filters = getRepeatingSectionFields(searchFields, section);
                columns = getColumns(displayFields);
                columnNames = getColumns(searchFields);
                data = getSearchData(filters);

                if (data != null && data.size() > 0)
                {
                    lookupsExecuted = true;
                    DBAdapter dba = new DBAdapter(this);
                    dba.open();
                    lookupData = dba.getLookupData(mLookup.getLookupListId(), columnNames, columns, data, fields);
                    dba.close();

                    if (lookupData != null && lookupData.size() > 0)
                    {
                        for (String key : fields)
                        {
                            String localKey = key + section.getAppended();
                            localKey = section.fieldInSection(key) ? localKey : key;
                            Field field = getSubFormField(localKey);

                            if (field != null)
                            {
                                processLookupResult(field, localKey, lookupData.get(key), updatePreviouslyFilledValues);
                            }
                        }
                    }
                    else
                    {
                        // no lookup value thus we need to reset the values since one or more of the fields involved in the lookup have been reset
                        resetLookupFieldsRepeatingSection(fields, section);
                    }
                }
                else
                {
                    // no lookup value as we need to reset the values since one or more of the fields involved in the lookup have been reset
                    resetLookupFieldsRepeatingSection(fields, section);
                }
            }
        }
    }

    /**
     * Clears each suffixed display field: list pickers to null, other fields to "". Fields that
     * are refreshed also update the fields filtered on them.
     */
    private void resetLookupFieldsRepeatingSection(ArrayList<String> displayFields, Section section)
    {
        for (String key : displayFields)
        {
            String localKey = key + section.getAppended();

            Field field = getSubFormField(localKey);
            if (field != null)
            {
                if (field.getFieldType().equalsIgnoreCase("ListPicker") || field.getFieldType().equalsIgnoreCase("GlobalListPicker") || field.getFieldType().equalsIgnoreCase("LookupListPicker"))
                {
                    field.setValue(null);
                }
                else
                {
                    field.setValue("");
                }

                if (mFormFields.get(key) != null)
                {
                    ((FieldRefreshListener) mFormFields.get(localKey)).render(field);

                    performNonLookupRules(localKey, field);
                }
            }
        }
    }


    /**
     * Re-renders fields filtered on this field with its filtered value, without clearing them or
     * running the cascade. The key argument is not used.
     */
    public void performNonLookupRules(String fieldKey, Field field)
    {
        if (field != null)
        {
            // once a value changes we need to check to see if there are any filtered fields that are dependent on this field
            ArrayList<Field> filterFields = getReferencedFilterFields(field.getFieldKey());
            if (filterFields != null)
            {
                for (Field filterField : filterFields)
                {
                    Utilities.logInfo(TAG + ":performNonLookupRules", "processing filter field: " + filterField.getFieldKey());

                    View view = mFormFields.get(filterField.getFieldKey());
                    if (field.getValue() != null && view != null)
                    {
                        ((FieldRefreshFilterListener) view).render(filterField, field.getFilteredValue());
                    }
                }
            }
        }
    }

    /**
     * With a key, each lookup whose mappings include it runs in section-aware form and overwrites
     * filled display fields. With null, as on first render and after section changes, every lookup
     * runs but fills only blank fields. A repeating lookup then runs for the found section and for
     * each of its instances. Once local lookups have run, calculations, rules, triggers and form
     * rules follow. Remote lookups started in the background apply their own cascade later.
     */
    public void performLookups(String fieldKey)
    {
        lookupsExecuted = false;
        ArrayList<LookupField> mLookups = mField.getSubForm().getLookupMappings();

        if (fieldKey != null && mLookups != null && mLookups.size() > 0)
        {
            for (LookupField mLookup : mLookups)
            {
                if (LookupField.isFieldInLookup(mLookup, fieldKey))
                {
                    // Find section
                    Section section = getFieldSection(fieldKey);
                    if (section != null && section.isRepeatable())
                    {
                        executeLookupRepeatingSection(mLookup, section, false);
                    }
                    else
                    {
                        executeLookup(mLookup, false);
                    }
                }
            }
        }
        else if (mLookups != null && fieldKey == null)
        {
            for (LookupField mLookup : mLookups)
            {
                // Find section
                Section section;
                if (mLookup.isRemote())
                {
                    section = anyRemoteRepeatingSection(mLookup.getRemoteFieldMappings());
                }
                else
                {
                    section = anyRepeatingSection(mLookup.getSearchMappings());
                }

                if (section != null && section.isRepeatable())
                {
                    executeLookupRepeatingSection(mLookup, section, true);

                    if (section.getRepeatingSections() != null && section.getRepeatingSections().size() > 0)
                    {
                        for (Section repeatingSection : section.getRepeatingSections())
                        {
                            executeLookupRepeatingSection(mLookup, repeatingSection, true);
                        }
                    }
                }
                else
                {
                    executeLookup(mLookup, true);
                }
            }
        }

        // only execute the calculations if one or more lookups have been executed
        if (lookupsExecuted)
        {
            performCalculations(null);
            performAllRules();
            performAllTriggers(mEnableTriggers);
            performFormRules(null);
        }
    }

    /**
     * Keeps mapping order, so keys, columns and search values line up by index in the lookup
     * query.
     */
    public ArrayList<String> getFields(ArrayList<LookupFieldData> mFields)
    {
        ArrayList<String> fields = new ArrayList<String>();

        for (LookupFieldData f : mFields)
        {
            fields.add(f.getFieldKey());
        }

        return fields;
    }

    public ArrayList<String> getColumns(ArrayList<LookupFieldData> mFields)
    {
        ArrayList<String> columns = new ArrayList<String>();

        for (LookupFieldData f : mFields)
        {
            columns.add(f.getColumnName());
        }

        return columns;
    }

    /**
     * Maps each referenced key to the rule fields that use it and marks both sides as used in
     * rules, removing duplicates. For example, a rule on A referencing B and C and a rule on D
     * referencing B give {B:[A,D], C:[A]}.
     */
    public LinkedHashMap<String, ArrayList<String>> fieldsConnectedToRules()
    {
        LinkedHashMap<String, ArrayList<String>> map = new LinkedHashMap<String, ArrayList<String>>();
        ArrayList<String> list;
        String key;

        ArrayList<Field> fieldsWithRules = getRuleFieldsAll();

        for (Field f : fieldsWithRules)
        {
            f.setUsedInRule(true);
            ArrayList<String> fields = Form.getFieldsConnectedToRule(f);

            for (String mapFieldKey : fields)
            {
                // mark the referenced field as used in a rule
                Field field = getSubFormField(mapFieldKey);

                if (field != null)
                {
                    field.setUsedInRule(true);
                }

                if (!map.containsKey(mapFieldKey))
                {
                    list = new ArrayList<String>();
                    list.add(f.getFieldKey());
                    map.put(mapFieldKey, list);
                }
                else
                {
                    map.get(mapFieldKey).add(f.getFieldKey());
                }
            }
        }

        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext())
        {
            key = it.next();
            Utilities.removeDuplicates(map.get(key));
        }

        return map;
    }

    /**
     * Maps each rule field to the keys it references, deduplicated in place. The same rules as
     * above give {A:[B,C], D:[B]}. buildRuleScripts uses it to find which tokens to rewrite in
     * each rule.
     */
    public LinkedHashMap<String, ArrayList<String>> rulesConnectedToFields()
    {
        LinkedHashMap<String, ArrayList<String>> map = new LinkedHashMap<String, ArrayList<String>>();
        String key;

        ArrayList<Field> fieldsWithRules = getRuleFieldsAll();

        for (Field f : fieldsWithRules)
        {
            f.setUsedInRule(true);
            ArrayList<String> fields = Form.getFieldsConnectedToRule(f);

            for (String mapFieldKey : fields)
            {
                Field field = getSubFormField(mapFieldKey);

                if (field != null)
                {
                    field.setUsedInRule(true);
                }
            }

            map.put(f.getFieldKey(), fields);
        }

        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext())
        {
            key = it.next();
            Utilities.removeDuplicates(map.get(key));
        }

        return map;
    }

    /**
     * Maps each referenced key to the calculated fields using it, deduplicated, and marks both
     * sides as used in calculations. performCalculations checks a changed key against this map to
     * decide whether to run.
     */
    public LinkedHashMap<String, ArrayList<String>> fieldsConnectedToCalculations()
    {
        LinkedHashMap<String, ArrayList<String>> map = new LinkedHashMap<String, ArrayList<String>>();
        ArrayList<String> list;
        String key;

        ArrayList<Field> calcFields = getCalcFields();

        for (Field f : calcFields)
        {
            f.setUsedInCalc(true);
            ArrayList<String> fields = Form.getFieldsConnectedToCalculatedField(f);
            for (String mapFieldKey : fields)
            {
                // mark the referenced field as used in a calculation
                Field field = getSubFormField(mapFieldKey);

                if (field != null)
                {
                    field.setUsedInCalc(true);
                }

                if (!map.containsKey(mapFieldKey))
                {
                    list = new ArrayList<String>();
                    list.add(f.getFieldKey());
                    map.put(mapFieldKey, list);
                }
                else
                {
                    map.get(mapFieldKey).add(f.getFieldKey());
                }
            }
        }

        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext())
        {
            key = it.next();
            Utilities.removeDuplicates(map.get(key));
        }

        return map;
    }

    /**
     * Fields with a non-blank formula, each section's own fields before the fields of its
     * repeating instances.
     */
    private ArrayList<Field> getCalcFields()
    {
        ArrayList<Field> calculatedFields = new ArrayList<Field>();

        SubForm subForm = mField.getSubformPage(mItemIndex);
        if (subForm != null)
        {
            for (Section section : subForm.getSection())
            {
                for (Field field : section.getField())
                {
                    if (!Utilities.stringIsBlank(field.getCalculationFormula()))
                    {
                        calculatedFields.add(field);
                    }
                }

                if (section.isRepeatable() && section.getRepeatingSections() != null)
                {
                    for (Section repeatingSection : section.getRepeatingSections())
                    {
                        for (Field field : repeatingSection.getField())
                        {
                            if (!Utilities.stringIsBlank(field.getCalculationFormula()))
                            {
                                calculatedFields.add(field);
                            }
                        }
                    }
                }
            }
        }

        return calculatedFields;
    }

    /**
     * Fields with a non-blank rule script, in the same order as getCalcFields. This order sets the
     * scriptN numbering.
     */
    public ArrayList<Field> getRuleFieldsForm()
    {
        ArrayList<Field> ruleFields = new ArrayList<Field>();

        SubForm subForm = mField.getSubformPage(mItemIndex);
        if (subForm != null)
        {
            for (Section section : subForm.getSection())
            {
                for (Field field : section.getField())
                {
                    if (!Utilities.stringIsBlank(field.getRuleScript()))
                    {
                        ruleFields.add(field);
                    }
                }

                if (section.isRepeatable() && section.getRepeatingSections() != null)
                {
                    for (Section repeatingSection : section.getRepeatingSections())
                    {
                        for (Field field : repeatingSection.getField())
                        {
                            if (!Utilities.stringIsBlank(field.getRuleScript()))
                            {
                                ruleFields.add(field);
                            }
                        }
                    }
                }
            }
        }
        return ruleFields;
    }

    private ArrayList<Field> getRuleFieldsAll()
    {
        ArrayList<Field> ruleFields = new ArrayList<Field>();

        SubForm subForm = mField.getSubformPage(mItemIndex);
        if (subForm != null)
        {
            for (Section section : subForm.getSection())
            {
                for (Field field : section.getField())
                {
                    if (!Utilities.stringIsBlank(field.getRuleScript()))
                    {
                        ruleFields.add(field);
                        // set the field as used in rule so we can check the value on a textLabel control to see if it needs to be refreshed
                        // the textLabel will be set as used in form rule if it has a rule script to perform
                        field.setUsedInRule(true);
                    }
                }

                if (section.isRepeatable() && section.getRepeatingSections() != null)
                {
                    for (Section repeatingSection : section.getRepeatingSections())
                    {
                        for (Field field : repeatingSection.getField())
                        {
                            if (!Utilities.stringIsBlank(field.getRuleScript()))
                            {
                                ruleFields.add(field);
                                // set the field as used in rule so we can check the value on a textLabel control to see if it needs to be refreshed
                                // the textLabel will be set as used in form rule if it has a rule script to perform
                                field.setUsedInRule(true);
                            }
                        }
                    }
                }
            }

        }
        return ruleFields;
    }


    /**
     * Maps each calculated field to the keys its formula references, without deduplication.
     * performCalculations uses it to choose what to serialise and substitute.
     */
    public LinkedHashMap<String, ArrayList<String>> calculationsConnectedToFields()
    {
        LinkedHashMap<String, ArrayList<String>> map = new LinkedHashMap<String, ArrayList<String>>();

        ArrayList<Field> calcFields = getCalcFields();

        for (Field f : calcFields)
        {
            f.setUsedInCalc(true);
            ArrayList<String> fields = Form.getFieldsConnectedToCalculatedField(f);
            for (String mapFieldKey : fields)
            {
                // mark the referenced field as used in a calculation
                Field field = getSubFormField(mapFieldKey);

                if (field != null)
                {
                    field.setUsedInCalc(true);
                }
            }

            map.put(f.getFieldKey(), fields);
        }

        return map;
    }

    /**
     * Rebuilds when any field in the section has a rule or formula, or when a rule references the
     * parent section's key. A rule that references a section key reads that section's sums through
     * fieldValuesToJson.
     */
    public void rebuildScripts(Section section)
    {
        boolean rebuildScripts = false;

        ArrayList<Field> fields = section.getField();

        // check the rule script and calculation formula of each field in the section
        for (Field f : fields)
        {
            if (!Utilities.stringIsBlank(f.getRuleScript()) || !Utilities.stringIsBlank(f.getCalculationFormula()))
            {
                rebuildScripts = true;
                break;
            }
        }

        // if we still need to rebuild the scripts then check to see if we have a field with the section header
        // in the mFieldsConnectedToRules map.
        if (!rebuildScripts)
        {
            if (mFieldsConnectedToRules.containsKey(section.getParentSectionKey()))
            {
                rebuildScripts = true;
            }
        }

        if (rebuildScripts)
        {
            buildCalcVariables();
            buildRuleScripts(true);
        }
    }


    /**
     * Handles a new repeating instance added after the section prevKey. Its key is derived if
     * missing and the model is inserted after prevKey's section. Its views go at the index of
     * prevKey's header plus the new section's visual field count plus one; for example, a header
     * at child 4 and 3 visual fields insert at 8. Scripts, triggers and the rule helper are then
     * rebuilt and the cascade runs again.
     */
    @Override
    public void addSection(String prevKey, Object param)
    {
        Section sectionItem = (Section) param;

        if (Utilities.stringIsBlank(sectionItem.getSectionKey()))
        {
            sectionItem.setSectionKey(sectionItem.getSectionHeader().replace(" ", "_").toLowerCase());
        }

        SubForm subForm = mField.getSubformPage(mItemIndex);

        if (subForm != null)
        {
            int insertAt = 0;

            for (final Section section : subForm.getSection())
            {
                if (section.getSectionKey().equals(prevKey))
                {
                    subForm.getSection().add(insertAt + 1, sectionItem);
                    break;
                }

                insertAt++;
            }
        }

        int index = mFormLayout.indexOfChild(mFormFields.get(prevKey));
        int insertAt = index + (sectionItem.getVisualFields().size() + 1);
        FormSection section = populateSectionFields(sectionItem, insertAt);
        LibraryUtils.scrollToView(mFormScrollView, section);

        rebuildScripts(sectionItem);

        setupTriggers();

        if (mReferencedFilterFields == null)
        {
            mReferencedFilterFields = new LinkedHashMap<String, ArrayList<Field>>();
        }

        // A new helper is needed because the view map and the page's maps now include the
        // instance.
        subformRuleUtility = new RuleUtilities(mFormFields, subForm.getFieldMap(), subForm.getSectionMap(), mTriggers, mAssociatedRules, subForm.getRules(), subForm.getVariables(), mVariablesConnectedToFields, mReferencedFilterFields);

        performAllTriggers(mEnableTriggers);
        performCalculations(null);
        performAllRules();
        buildRuleScripts(true);
        performCalculations(null);
        performLookups(null);
        performFormRules(null);
    }

    /**
     * Removes the instance's header and field views from the layout and the view map, drops the
     * section with this key from the page, and re-renders the remaining sibling instances' headers
     * with null. It then rebuilds scripts, triggers and the rule helper and runs the cascade
     * again.
     */
    @Override
    public void removeSection(String key, Object param)
    {
        Section mSection = (Section) param;

        mFormLayout.removeView(mFormFields.get(key));

        for (Field field : mSection.getField())
        {
            mFormLayout.removeView(mFormFields.get(field.getFieldKey()));
        }

        mFormFields.remove(key);

        for (Field f : mSection.getField())
        {
            mFormFields.remove(f.getFieldKey());
        }

        SubForm subForm = mField.getSubformPage(mItemIndex);
        if (subForm != null)
        {
            int removeAt = 0;

            for (final Section section : subForm.getSection())
            {
                if (section.getSectionKey().equals(key))
                {
                    subForm.getSection().remove(removeAt);
                    break;
                }

                removeAt++;
            }
        }

        if (mSection.getParent() != null && mSection.getParent().getRepeatingSections() != null)
        {
            for (Section section : mSection.getParent().getRepeatingSections())
            {
                View view = mFormFields.get(section.getSectionKey());
                if (view != null)
                {
                    ((FieldRefreshListener) view).render(null);
                }
            }
        }

        rebuildScripts(mSection);

        setupTriggers();

        if (mReferencedFilterFields == null)
        {
            mReferencedFilterFields = new LinkedHashMap<String, ArrayList<Field>>();
        }

        subformRuleUtility = new RuleUtilities(mFormFields, subForm.getFieldMap(), subForm.getSectionMap(), mTriggers, mAssociatedRules, subForm.getRules(), subForm.getVariables(), mVariablesConnectedToFields, mReferencedFilterFields);

        performAllTriggers(mEnableTriggers);
        performCalculations(null);
        performAllRules();
        buildRuleScripts(true);
        performCalculations(null);
        performLookups(null);
        performFormRules(null);
    }

    /**
     * Checks the keys the instance's fields would get, each field key plus "_" plus the section
     * counter, for example "qty" with counter 2 gives "qty_2". It returns false as soon as one
     * already exists, matched case-sensitively.
     */
    @Override
    public boolean namesUnique(Object param)
    {
        Section section = (Section) param;

        if (section != null)
        {
            for (Field f : section.getField())
            {
                String key = f.getFieldKey() + "_" + section.getSectionCounter();
                if (getSubFormFieldExists(key))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The parameter hides the field of the same name and is passed on unchanged.
     */
    public void performAllTriggers(Boolean mEnableTriggers)
    {
        subformRuleUtility.performAllTriggers(mEnableTriggers);
    }

    /**
     * Collects trigger fields from sections and their repeating instances, only while the list is
     * null.
     */
    private void setupTriggers()
    {
        if (mTriggers == null)
        {
            mTriggers = new ArrayList<Field>();

            SubForm subform = mField.getSubformPage(mItemIndex);
            if (subform != null)
            {
                for (Section section : subform.getSection())
                {
                    for (Field field : section.getField())
                    {
                        if (field.hasTriggers())
                        {
                            mTriggers.add(field);
                        }
                    }

                    if (section.isRepeatable() && section.getRepeatingSections() != null)
                    {
                        for (Section repeatingSection : section.getRepeatingSections())
                        {
                            for (Field field : repeatingSection.getField())
                            {
                                if (field.hasTriggers())
                                {
                                    mTriggers.add(field);
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Each non-variable field with a filter key marks its source field as used in rules, with
     * repeating instances scanned before the section's own fields. Any exception, including a
     * missing page, is logged and stops the marking.
     */
    public void markFieldFilters()
    {
        try
        {
            SubForm mSubForm = mField.getSubformPage(mItemIndex);

            for (Section section : mSubForm.getSection())
            {
                if (section.isRepeatable() && section.getRepeatingSections() != null)
                {
                    for (Section repeatingSection : section.getRepeatingSections())
                    {
                        for (Field field : repeatingSection.getField())
                        {
                            if (!Utilities.stringIsBlank(field.getFieldFilterKey()) && !field.getFieldType().equalsIgnoreCase("VARIABLE"))
                            {
                                // get the field that is being filtered
                                Field filteredField = getSubFormField(field.getFieldFilterKey());

                                if (filteredField != null)
                                {
                                    filteredField.setUsedInRule(true);
                                }
                            }
                        }
                    }
                }

                if (section.getField() != null)
                {
                    for (final Field field : section.getField())
                    {
                        if (!Utilities.stringIsBlank(field.getFieldFilterKey()) && !field.getFieldType().equalsIgnoreCase("VARIABLE"))
                        {
                            // get the field that is being filtered
                            Field filteredField = getSubFormField(field.getFieldFilterKey());

                            if (filteredField != null)
                            {
                                filteredField.setUsedInRule(true);
                            }
                        }
                    }
                }
            }

        }
        catch (Exception e)
        {
            Utilities.logException(e);
            Utilities.logError(TAG, "markFieldFilters - Error building scripts for Form in SubFormActivity");
        }
    }

    /**
     * Runs a remote lookup off the main thread and returns the field-to-value map, or null if the
     * request throws. The activity is held only weakly, so a task that outlives the activity does
     * not keep it alive. The pre and post hooks only call super; executeRemoteLookup overrides
     * onPostExecute to apply the results.
     */
    private static class RemoteSubformLookupTask extends AsyncTask<Void, Void, HashMap<String, String>>
    {

        private final WeakReference<Context> context;
        private final LookupField lookup;
        private int subFormId;

        RemoteSubformLookupTask(Context context, LookupField lookup, int subFormId)
        {
            this.context = new WeakReference<Context>(context);
            this.lookup = lookup;
            this.subFormId = subFormId;
        }

        @Override
        protected HashMap<String, String> doInBackground(Void... arg0)
        {
            HashMap<String, String> lookupData;

            try
            {
                lookupData = new LibraryUtils(context.get()).remoteLookup(lookup, subFormId);
            }
            catch (Exception e)
            {
                lookupData = null;
            }

            return lookupData;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(HashMap<String, String> result)
        {
            super.onPostExecute(result);
        }
    }

    /**
     * Saves the whole current form from GlobalState to the local database as in progress. Only
     * this page changed, but the save covers every field. The result is always true, so the
     * pending key and value slots are cleared after every save.
     */
    private static class SaveFormInstanceTask extends AsyncTask<Object, String, Boolean>
    {

        private final WeakReference<Context> context;

        SaveFormInstanceTask(Context context)
        {
            this.context = new WeakReference<Context>(context);
        }

        @Override
        protected void onPreExecute()
        {
            Utilities.logInfo(TAG, "SaveFormInstanceTask");
        }


        @Override
        protected Boolean doInBackground(Object... inputValues)
        {
            Boolean result = true;
            new LibraryUtils(context.get()).saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);

            return result;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            if (success)
            {
                // clear pending values now that we have done the save. 
                GlobalState.getInstance().pendingFieldKey = null;
                GlobalState.getInstance().pendingFieldValue = null;
            }

            Utilities.logInfo(TAG, "Form Instance Saved");
        }
    }

    /**
     * Shows a non-cancellable dialog whose OK button starts StartActivity with type "logout" and
     * finishes this screen.
     */
    private void forceInvalidSessionLogout()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
        builder.setCancelable(false);
        builder.setTitle("Session Invalid");
        builder.setMessage("Your session has timed out. Please login again to continue working on your forms.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Intent i = new Intent();
                i.putExtra("type", "logout");
                i.setClass(SubFormActivity.this.getBaseContext(), StartActivity.class);
                startActivity(i);

                finish();
            }
        });

        if (!isFinishing())
        {
            builder.show();
        }
    }

}
