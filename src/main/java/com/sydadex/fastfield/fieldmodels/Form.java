/*
 * Holds one form as a tree of pages, sections, repeating copies, subform pages and fields, plus
 * variables, form rules, alerts and workflow data read from JSON. Lookups such as getField walk
 * that tree, and the dependency builders scan scripts, formulas and conditions for key tokens,
 * returning name-to-key maps and flagging the fields they touch. formValuesToJSONObject turns the
 * tree into the submission payload, while formToJSonString stores the whole object through Gson.
 * Media helpers list, clear or locate the files that fields refer to. The JSON constructor writes
 * its newSubForms flag into the GlobalState singleton, which the subform helpers read back,
 * together with the current user and subform index.
 */
package com.sydadex.fastfield.fieldmodels;

import static com.sydadex.fastfield.utility.Utilities.removeDuplicates;
import static com.sydadex.fastfield.utility.Utilities.stringIsBlank;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sydadex.fastfield.data.FormIndexItem;
import com.sydadex.fastfield.fields.DatePicker;
import com.sydadex.fastfield.fields.FormattedInput;
import com.sydadex.fastfield.rules.Condition;
import com.sydadex.fastfield.rules.ConditionBlock;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.variables.VariableConditionBlock;
import com.sydadex.fastfield.variables.VariableParameter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built either empty or from a form JSON object. Every traversal below starts from the page list
 * and walks page, section, field, so both constructors create that list before anything is added
 * to it.
 */
public class Form {

    public static final int NOT_BY_POSITION = -1;
    private String formName;
    private String reportTemplatePdf;
    private boolean isSubForm;
    private int formId;
    private String mediaUploadEndpoint;
    private int version;
    private boolean deleteOnSubmission;
    private boolean allowFormSubmissionsWithErrors;
    private String displayReferenceMask;
    private boolean enablePDFVisualValidation;
    /**
     * These defaults hold for forms made with the no-argument constructor. The JSON constructor
     * overwrites readonly and sequenceNumber from the JSON, while dispatchStatus and resubmit keep
     * these values until their setters are called.
     */
    private boolean readonly = false;
    private int sequenceNumber = 0;
    private String dispatchStatus = "";
    /**
     * Boxed. formValuesToJSONObject unboxes it through getResubmit and adds resubmit:true to the
     * payload only when it is true.
     */
    private Boolean resubmit = false;
    private String userName;
    private int userId;
    /**
     * Marked transient, so Gson leaves it out of the formToJSonString output. It is only set and
     * read through setSize and getSize.
     */
    private transient long size;
    private String referenceId;
    private String tokenId;

    /**
     * Also names this submission's media folder under the media storage directory. The JSON
     * constructor creates that folder, and mediaDirectory returns the same path.
     */
    private String submissionId;
    private String formDef;
    private String formThumbnail;
    private String emailRecipientsOnSubmit;
    private String submitEndpoint;
    private int dispatchId;
    private String dispatchMessage;
    private String displayMaskNameBase;
    private String displayMaskValue;
    private String updatedAt;
    /**
     * The JSON constructor copies this value into GlobalState. nullFields and makeSubformReadOnly
     * read the global copy, not this field, to decide whether a SubFormPicker value holds saved
     * subform pages. formToJSonString sets it to true before serializing.
     */
    private boolean newSubForms;
    private String creationTimeStamp;
    private String submissionTimeStamp;
    private boolean isValid;
    private boolean preview;
    /**
     * Filled lazily by formValuesToJSONObject the first time it builds a payload, then reused on
     * later calls.
     */
    private DeviceInfo deviceInfo;
    private ArrayList<Page> page;
    private ArrayList<LookupField> lookupMappings;
    /**
     * alertResults holds the alerts currently raised and alerts holds the definitions read from
     * the JSON. alertResults is created on demand by getAlertResults and dropped by
     * clearAlertResults.
     */
    private ArrayList<Alert> alertResults;
    private ArrayList<Alert> alerts;
    private Workflow workflowData;
    /**
     * variables and rules stay null when the JSON has no such array. Every method in this class
     * that iterates them checks for null first.
     */
    private ArrayList<Variable> variables;
    private ArrayList<FormRule> rules;

    /**
     * Only the page list is created here. lookupMappings, variables, rules and alerts stay null,
     * so hasLookups returns false on such a form.
     */
    public Form() {
        page = new ArrayList<Page>();
    }

    /**
     * Reads a form definition or a saved submission. Missing scalar keys fall back to the org.json
     * opt defaults: empty string, 0 or false. Pages must be parsed before the workflow, variable,
     * rule and current-user steps, because those call getField and add fields to the first page.
     * Each of those steps has its own try/catch, so one bad block is logged and the others still
     * load. The outer catch logs any other failure with the form name and leaves the object partly
     * filled.
     */
    public Form(JSONObject json) {
        try {
            // Reset for each newly loaded form. The user name and id come from the global state,
            // not from the JSON.
            GlobalState.getInstance().needsLocation = false;
            this.userName = GlobalState.getInstance().currentUserName;
            this.userId = GlobalState.getInstance().currentUserId;

            this.formName = json.optString("formName");
            this.reportTemplatePdf = json.optString("reportTemplatePdf");
            this.isSubForm = json.optBoolean("isSubForm");
            this.formId = json.optInt("formId");
            this.mediaUploadEndpoint = json.optString("mediaUploadEndpoint");
            this.version = json.optInt("version");
            this.deleteOnSubmission = json.optBoolean("deleteOnSubmission");
            this.allowFormSubmissionsWithErrors = json.optBoolean("allowFormSubmissionsWithErrors");
            this.displayReferenceMask = json.optString("displayReferenceMask");
            this.enablePDFVisualValidation = json.optBoolean("enablePDFVisualValidation");
            this.submitEndpoint = json.optString("submitEndpoint");
            this.submissionId = json.optString("submissionId");
            this.updatedAt = json.optString("updatedAt");
            this.formDef = json.optString("formDef");
            // The thumbnail is read from the formThumbnailFileName key, which differs from the
            // field name.
            this.formThumbnail = json.optString("formThumbnailFileName");
            this.emailRecipientsOnSubmit = json.optString("emailRecipientsOnSubmit");
            this.sequenceNumber = json.optInt("sequenceNumber");
            this.dispatchId = json.optInt("dispatchId");
            this.referenceId = json.optString("referenceId");
            this.dispatchMessage = json.optString("dispatchMessage");
            this.displayMaskNameBase = json.optString("displayMaskNameBase");
            this.displayMaskValue = json.optString("displayMaskValue");
            this.readonly = json.optBoolean("readonly");
            this.creationTimeStamp = json.optString("creationTimeStamp");
            this.submissionTimeStamp = json.optString("submissionTimeStamp");
            this.preview = json.optBoolean("preview");
            this.newSubForms = json.optBoolean("newSubForms");
            this.tokenId = json.optString("tokenId");

            // Publishes this form's flag globally. The subform helpers below read the global
            // value, so the last form constructed decides it for all of them.
            GlobalState.getInstance().newSubForms = this.newSubForms;

            this.page = new ArrayList<Page>();

            // Entries that are not JSON objects are skipped, so the page list can be shorter than
            // the JSON array. The lookup mappings below are read the same way.
            JSONArray pages = json.optJSONArray("page");
            if (pages != null) {
                int count = pages.length();
                for (int i = 0; i < count; ++i) {
                    JSONObject pageObject = pages.optJSONObject(i);
                    if (pageObject != null) {
                        Page page = new Page(pageObject);
                        this.page.add(page);
                    }
                }
            }

            // Created even when the JSON has no lookupMappings array, so hasLookups then sees an
            // empty list.
            lookupMappings = new ArrayList<LookupField>();

            JSONArray lookups = json.optJSONArray("lookupMappings");
            if (lookups != null) {
                int count = lookups.length();
                for (int i = 0; i < count; ++i) {
                    JSONObject pageObject = lookups.optJSONObject(i);
                    if (pageObject != null) {
                        LookupField lookupField = new LookupField(pageObject);
                        lookupMappings.add(lookupField);
                    }
                }
            }

            try {
                // A workflow stage is mirrored into a field on the first page, unless a field
                // keyed stage_var already exists (getField compares keys ignoring case). With no
                // pages, get(0) throws and the catch below logs it; in that case workflowData is
                // already set but no stage field is added.
                if (json.has("workflowData") && json.getJSONObject("workflowData") != null) {
                    workflowData = new Workflow(json.getJSONObject("workflowData"));

                    if (!stringIsBlank(workflowData.getStage())) {
                        if (getField("stage_var") == null) {
                            this.getPage().get(0).setStageField(workflowData.getStage());
                        }
                    }
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError("Form", "Constructor - Error loading json for WorkflowData : JSON = " + json + ", Exception = " + ex.getMessage());
            }

            try {
                // variables stays null when the array is absent. When the array is present, even
                // if it is empty, variables becomes a list. Each variable then gets a field on the
                // first page through setVariableField, named after the variable and typed by its
                // data type.
                if (json.optJSONArray("variables") != null) {
                    variables = new ArrayList<Variable>();

                    JSONArray vars = json.optJSONArray("variables");
                    if (vars != null) {
                        int count = vars.length();
                        for (int i = 0; i < count; ++i) {
                            JSONObject varObject = vars.optJSONObject(i);
                            if (varObject != null) {
                                Variable variable = new Variable(varObject);
                                variables.add(variable);
                            }
                        }
                    }
                }

                if (variables != null) {
                    for (Variable variable : variables) {
                        getPage().get(0).setVariableField(variable.getName(), variable.getDataType());
                    }
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError("Form", "Constructor - Error loading json for Variables : JSON = " + json + ", Exception = " + ex.getMessage());
            }

            try {
                // Parsed like the variables. Each form rule then adds a field to the first page,
                // named after the rule, through setFormRuleField.
                if (json.optJSONArray("rules") != null) {
                    rules = new ArrayList<FormRule>();

                    JSONArray vars = json.optJSONArray("rules");
                    if (vars != null) {
                        int count = vars.length();
                        for (int i = 0; i < count; ++i) {
                            JSONObject varObject = vars.optJSONObject(i);
                            if (varObject != null) {
                                FormRule formRule = new FormRule(varObject);
                                rules.add(formRule);
                            }
                        }
                    }
                }

                if (rules != null) {
                    for (FormRule rule : rules) {
                        getPage().get(0).setFormRuleField(rule.getName());
                    }
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError("Form", "Constructor - Error loading json for FormRule : JSON = " + json + ", Exception = " + ex.getMessage());
            }

            try {
                // Alert definitions. A failure part way through is logged, and alerts keeps the
                // entries read before the failure.
                if (json.optJSONArray("alerts") != null) {
                    alerts = new ArrayList<Alert>();

                    JSONArray vars = json.optJSONArray("alerts");
                    if (vars != null) {
                        int count = vars.length();
                        for (int i = 0; i < count; ++i) {
                            JSONObject varObject = vars.optJSONObject(i);
                            if (varObject != null) {
                                alerts.add(new Alert(varObject));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError("Form", "Constructor - Error loading json for alerts : JSON = " + json + ", Exception = " + ex.getMessage());
            }

            // Saved alert results are restored only when the form defines at least one alert. They
            // are appended to the list from getAlertResults, which creates the list if needed.
            // This block has no try/catch of its own, so a failure here jumps to the outer catch
            // and skips the current-user field, isValid and the media folder.
            if (alerts != null && alerts.size() > 0) {
                if (json.optJSONArray("alertResults") != null) {
                    ArrayList<Alert> aList = getAlertResults();

                    JSONArray vars = json.optJSONArray("alertResults");
                    if (vars != null) {
                        int count = vars.length();
                        for (int i = 0; i < count; ++i) {
                            JSONObject varObject = vars.optJSONObject(i);
                            if (varObject != null) {
                                Alert tmp = new Alert(varObject);
                                aList.add(tmp);
                            }
                        }
                    }
                }
            }

            // Adds the current-user field to the first page only when no field keyed
            // CURRENT_USER_VAR (in any case) exists yet.
            if (getField("CURRENT_USER_VAR") == null) {
                getPage().get(0).setCurrentUserField(GlobalState.getInstance().currentUserName);
            }

            isValid = json.optBoolean("isValid");

            // Creates the folder that mediaDirectory later returns: the media storage directory
            // plus the submission id. mkdirs is attempted only when the folder does not exist yet,
            // and its result is not checked.
            String mediaPathStr = Utilities.mediaStorageDirectory() + "/" + getSubmissionId();
            File mediaPath = new File(mediaPathStr);
            if (!mediaPath.exists()) {
                mediaPath.mkdirs();
            }

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("Form", "Form (JSONObject json), Error parsing JSon : FormName = " + (getFormName() != null ? getFormName() : "null"));
        }
    }

    /**
     * Keys every top-level field and every repeating-copy field by its field key, in page and
     * section order. A later field with the same key replaces the earlier entry. Fields inside
     * subforms are not included. The map is a snapshot: build it once and pass it to the
     * set...State methods below.
     */
    public LinkedHashMap<String, Field> getFieldMap() {

        LinkedHashMap<String, Field> fieldMap = new LinkedHashMap<String, Field>();

        for (Page page : getPage()) {

            for (Section section : page.getSection()) {

                for (Field field : section.getField()) {
                    fieldMap.put(field.getFieldKey(), field);
                }

                // Copies are read only when the section is marked repeatable. Their keys end with
                // the copy's appended suffix (see sectionSumFields), which keeps them apart from
                // the base field when the suffix is not blank.
                if (section.isRepeatable()) {
                    if (section.getRepeatingSections() != null) {
                        for (Section rs : section.getRepeatingSections()) {
                            for (Field field : rs.getField()) {
                                fieldMap.put(field.getFieldKey(), field);
                            }
                        }
                    }
                }
            }
        }

        return fieldMap;
    }

    /**
     * Same walk as getFieldMap, but keyed by section key and including repeating copies. When two
     * sections share a key, the last one seen is kept.
     */
    public LinkedHashMap<String, Section> getSectionMap() {

        LinkedHashMap<String, Section> sectionMap = new LinkedHashMap<String, Section>();

        for (Page page : getPage()) {
            for (Section section : page.getSection()) {

                sectionMap.put(section.getSectionKey(), section);

                if (section.isRepeatable()) {
                    if (section.getRepeatingSections() != null) {
                        for (Section r : section.getRepeatingSections()) {
                            sectionMap.put(r.getSectionKey(), r);
                        }
                    }
                }
            }
        }
        return sectionMap;
    }

    /**
     * Looks the key up in the caller's map instead of walking the pages, so a batch of state
     * changes costs one getFieldMap call. Unknown keys are ignored and nothing is logged for them.
     */
    public void setFieldHiddenState(String fieldKey, Boolean value, LinkedHashMap<String, Field> fieldMap) {
        Field field = fieldMap.get(fieldKey);
        if (field != null) {
            field.setHidden(value);

            Utilities.logInfo("Form:setFieldHiddenState", "field hidden state changed: " + fieldKey);
        }
    }

    public void setFieldRequiredState(String fieldKey, Boolean value, LinkedHashMap<String, Field> fieldMap) {
        Field field = fieldMap.get(fieldKey);
        if (field != null) {
            field.setRequired(value);

            Utilities.logInfo("Form:setFieldRequiredState", "field required state changed: " + fieldKey);
        }
    }

    /**
     * Unlike the two setters above, the log line also records the new value.
     */
    public void setFieldEnabledState(String fieldKey, Boolean value, LinkedHashMap<String, Field> fieldMap) {
        Field field = fieldMap.get(fieldKey);
        if (field != null) {
            field.setEnabled(value);

            Utilities.logInfo("Form:setFieldEnabledState", "field enabled state changed: " + fieldKey + ", to = " + value);
        }
    }

    /**
     * Maps each variable name to the keys of Variable-type fields whose default value names that
     * variable, compared ignoring case. A variable that no field references gets no entry. Only
     * the fields of top-level sections are scanned. Example: variable total, and fields v1 and v2
     * with default value TOTAL, give {total: [v1, v2]}. With no variables the map is empty.
     */
    public LinkedHashMap<String, ArrayList<String>> variablesConnectedToFields() {

        LinkedHashMap<String, ArrayList<String>> variableMap = new LinkedHashMap<String, ArrayList<String>>();

        Log.i("=======", "===== Variable Connected to Field ======");
        if (variables != null) {
            for (Variable var : variables) {

                for (Page page : getPage()) {
                    for (Section section : page.getSection()) {
                        for (Field field : section.getField()) {

                            if (field.getFieldType().equalsIgnoreCase("Variable")) {
                                if (!stringIsBlank(field.getDefaultValue())) {
                                    if (field.getDefaultValue().equalsIgnoreCase(var.getName())) {

                                        if (!variableMap.containsKey(var.getName())) {
                                            ArrayList<String> tmpList = new ArrayList<String>();
                                            tmpList.add(field.getFieldKey());
                                            variableMap.put(var.getName(), tmpList);
                                        } else {
                                            ArrayList<String> tmpList = variableMap.get(var.getName());
                                            tmpList.add(field.getFieldKey());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Log.i("=======", "===== END Variable Connected to Fields END ======");

            // Each value list is run through removeDuplicates before the map is returned.
            for (String key : variableMap.keySet()) {
                removeDuplicates(variableMap.get(key));
            }
        }

        return variableMap;
    }

    /**
     * Takes a map from rule or variable name to the keys it reads, as fieldsConnectedToFormRules
     * builds it. Returns, for each name, the other rules or variables whose lists contain that
     * name. Example: rules A and B with input {B: [A, qty]} give {A: [B]}, meaning B reads A.
     * Names are compared ignoring case, but contains is exact, so a list entry must match the
     * name's case.
     */
    public LinkedHashMap<String, ArrayList<String>> formRulesConnectedToRules(LinkedHashMap<String, ArrayList<String>> rulesConnectedToFields) {
        LinkedHashMap<String, ArrayList<String>> ruleRuleMap = new LinkedHashMap<String, ArrayList<String>>();

        Log.i("=======", "===== Rules Connected to Rule ======");
        if (this.rules != null && rulesConnectedToFields != null) {
            for (FormRule r1 : this.rules) {
                for (FormRule r2 : this.rules) {

                    // Skips pairs with the same name, so a rule is never linked to itself.
                    if (!r1.getName().equalsIgnoreCase(r2.getName())) {
                        ArrayList<String> fList = rulesConnectedToFields.get(r2.getName());

                        if (fList != null) {
                            if (fList.contains(r1.getName())) {
                                if (!ruleRuleMap.containsKey(r1.getName())) {
                                    ArrayList<String> tmpList = new ArrayList<String>();
                                    tmpList.add(r2.getName());
                                    ruleRuleMap.put(r1.getName(), tmpList);
                                } else {
                                    ArrayList<String> tmpList = ruleRuleMap.get(r1.getName());
                                    tmpList.add(r2.getName());
                                }
                            }
                        }
                    }
                }
            }

            Log.i("=======", "===== END Rule Connected to Rules END ======");

            for (String key : ruleRuleMap.keySet()) {
                removeDuplicates(ruleRuleMap.get(key));
            }
        } else {
            Log.i("=======", "===== NO Rules Connected to Rule ======");
        }

        Log.i("=======", "===== Variable Connected to Variable ======");
        // Variables are linked the same way and into the same map. A rule and a variable with the
        // same name therefore share one entry.
        if (this.variables != null && rulesConnectedToFields != null) {
            for (Variable v1 : this.variables) {
                for (Variable v2 : this.variables) {
                    if (!v1.getName().equalsIgnoreCase(v2.getName())) {

                        ArrayList<String> fList = rulesConnectedToFields.get(v2.getName());

                        if (fList != null) {
                            if (fList.contains(v1.getName())) {
                                if (!ruleRuleMap.containsKey(v1.getName())) {
                                    ArrayList<String> tmpList = new ArrayList<String>();
                                    tmpList.add(v2.getName());
                                    ruleRuleMap.put(v1.getName(), tmpList);
                                } else {
                                    ArrayList<String> tmpList = ruleRuleMap.get(v1.getName());
                                    tmpList.add(v2.getName());
                                }
                            }
                        }
                    }
                }
            }
            Log.i("=======", "===== END Variable Connected to Variable END ======");

            for (String key : ruleRuleMap.keySet()) {
                removeDuplicates(ruleRuleMap.get(key));
            }

        } else {
            Log.i("=======", "===== NO Variable Connected to Variable ======");
        }

        return ruleRuleMap;
    }

    /**
     * Inverts a name-to-keys map into a key-to-names map. Example: {R1: [a, b], R2: [a]} becomes
     * {a: [R1, R2], b: [R1]}. A null input gives an empty map.
     */
    public LinkedHashMap<String, ArrayList<String>> formRulesConnectedToFields(LinkedHashMap<String, ArrayList<String>> rulesConnectedToFields) {
        LinkedHashMap<String, ArrayList<String>> fieldRuleMap = new LinkedHashMap<String, ArrayList<String>>();

        Log.i("=======", "===== Fields Connected to Rules ======");
        if (rulesConnectedToFields != null) {
            ArrayList<String> ruleList = new ArrayList<String>(rulesConnectedToFields.keySet());
            for (String r1 : ruleList) {
                ArrayList<String> fList = rulesConnectedToFields.get(r1);
                for (String f : fList) {

                    Log.i("********", "======= Field Key : " + f + " ====== Rule Name : " + r1);

                    if (!fieldRuleMap.containsKey(f)) {
                        ArrayList<String> tmpList = new ArrayList<String>();
                        tmpList.add(r1);
                        fieldRuleMap.put(f, tmpList);
                    } else {
                        ArrayList<String> tmpList = fieldRuleMap.get(f);
                        tmpList.add(r1);
                    }
                }
            }
            Log.i("=======", "===== END Rules Connected to Fields END ======");
        } else {
            Log.i("=======", "===== NO Fields Connected to Rules ======");
        }

        for (String key : fieldRuleMap.keySet()) {
            removeDuplicates(fieldRuleMap.get(key));
        }

        return fieldRuleMap;
    }

    /**
     * Builds, for each form rule and each variable, the list of keys its conditions and functions
     * read, and flags each matching field with setUsedInFormRule. Form-rule condition keys are
     * recorded even when no field has that key. For variables, function parameters are recorded
     * only when a field exists, while condition keys are recorded either way. Parameters and
     * conditions of type constant are skipped.
     */
    public LinkedHashMap<String, ArrayList<String>> fieldsConnectedToFormRules() {
        LinkedHashMap<String, ArrayList<String>> ruleFieldsMap = new LinkedHashMap<String, ArrayList<String>>();


        Log.i("********", "===== Fields Connected to Form Rules ======");
        if (this.rules != null) {
            for (FormRule formRule : this.rules) {

                Log.i("********", "===== Form Rule Name : " + formRule.getName() + " ======");

                for (ConditionBlock cb : formRule.getConditionBlocks()) {
                    if (cb.getConditions() != null) {
                        for (Condition condition : cb.getConditions()) {

                            Field field = getField(condition.getKey());
                            if (field != null) {
                                Log.i("********","=====    Field In Form Rule Key : " + field.getFieldKey() + " ======");
                                field.setUsedInFormRule(true);
                            }

                            if (!ruleFieldsMap.containsKey(formRule.getName())) {
                                ArrayList<String> tmpList = new ArrayList<String>();
                                tmpList.add(condition.getKey());
                                ruleFieldsMap.put(formRule.getName(), tmpList);
                            } else {
                                ArrayList<String> tmpList = ruleFieldsMap.get(formRule.getName());
                                tmpList.add(condition.getKey());
                            }
                        }
                    }
                }
            }
            Log.i("=======", "===== END Fields Connected to Form Rules END ======");
        } else {
            Log.i("********", "===== NO Fields Connected to Form Rules ======");
        }

        Log.i("********", "===== Fields Connected to Variables ======");
        if (this.variables != null) {
            for (Variable var : this.variables) {

                Log.i("********", "===== Variables Name : " + var.getName() + " ======");

                if ((var.getInitialFunction() != null) && (var.getInitialFunction().getParameters() != null)) {
                    for (VariableParameter param : var.getInitialFunction().getParameters()) {
                        // The parameter loop, each block's condition list and each block's
                        // condition function have their own try/catch. One bad entry only loses
                        // that part, and the scan goes on.
                        try {
                            if (!"constant".equalsIgnoreCase(param.getType())) {
                                Field field = getField(param.getValue());
                                if (field != null) {
                                    field.setUsedInFormRule(true);

                                    if (!ruleFieldsMap.containsKey(var.getName())) {
                                        ArrayList<String> tmpList = new ArrayList<String>();
                                        tmpList.add(param.getValue());
                                        ruleFieldsMap.put(var.getName(), tmpList);
                                    } else {
                                        ArrayList<String> tmpList = ruleFieldsMap.get(var.getName());
                                        tmpList.add(param.getValue());
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Log.i("********", "===== ERROR Variables InitialFunction ======");
                        }
                    }
                }

                if (var.getConditionBlocks() != null) {
                    for (VariableConditionBlock vcb : var.getConditionBlocks()) {
                        try {
                            if (vcb.getConditions() != null) {
                                for (Condition con : vcb.getConditions()) {
                                    if (!"constant".equalsIgnoreCase(con.getKeyType())) {
                                        Field field = getField(con.getKey());
                                        if (field != null) {
                                            Log.i("********","=====    Field In Variables Key : " + field.getFieldKey() + " ======");
                                            field.setUsedInFormRule(true);
                                        }

                                        if (!ruleFieldsMap.containsKey(var.getName())) {
                                            ArrayList<String> tmpList = new ArrayList<String>();
                                            tmpList.add(con.getKey());
                                            ruleFieldsMap.put(var.getName(), tmpList);
                                        } else {
                                            ArrayList<String> tmpList = ruleFieldsMap.get(var.getName());
                                            tmpList.add(con.getKey());
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Log.i("********", "===== ERROR Condition Blocks ======");
                        }

                        try {
                            if ((vcb.getConditionFunction() != null) && (vcb.getConditionFunction().getParameters() != null)) {
                                for (VariableParameter param : vcb.getConditionFunction().getParameters()) {
                                    if (!"constant".equalsIgnoreCase(param.getType())) {
                                        Field field = getField(param.getValue());
                                        if (field != null) {
                                            field.setUsedInFormRule(true);

                                            if (!ruleFieldsMap.containsKey(var.getName())) {
                                                ArrayList<String> tmpList = new ArrayList<String>();
                                                tmpList.add(param.getValue());
                                                ruleFieldsMap.put(var.getName(), tmpList);
                                            } else {
                                                ArrayList<String> tmpList = ruleFieldsMap.get(var.getName());
                                                tmpList.add(param.getValue());
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Log.i("********", "===== NO Fields Connected to Variables ======");
                        }
                    }
                } else {
                    Log.i("=======", "===== No Block conditions ======");
                }
            }
            Log.i("=======", "===== END Fields Connected to Variables END ======");
        } else {
            Log.i("********", "===== NO Fields Connected to Variables ======");
        }

        for (String key : ruleFieldsMap.keySet()) {
            removeDuplicates(ruleFieldsMap.get(key));
        }

        return ruleFieldsMap;
    }

    /**
     * For each field with a rule script, reads the $key$ tokens in that script and maps each token
     * to the rule fields that mention it. Example: field total with script "if $qty$ > 5" and
     * field tax with "$qty$ * 2" give {qty: [total, tax]}. The rule field and any referenced field
     * found by getField are both flagged with setUsedInRule.
     */
    public LinkedHashMap<String, ArrayList<String>> fieldsConnectedToRules() {

        LinkedHashMap<String, ArrayList<String>> ruleFieldsMap = new LinkedHashMap<String, ArrayList<String>>();

        ArrayList<Field> fields = getRuleFieldsAll();
        if (fields != null) {

            Log.i("********", "===== Fields Connected to Rules ======");

            for (Field field : fields) {

                Log.i("********", "===== Rule Key : " + field.getFieldKey() + " ======");

                field.setUsedInRule(true);

                ArrayList<String> fieldList = getFieldsConnectedToRule(field);
                for (String key : fieldList) {

                    Field field2 = getField(key);
                    if (field2 != null) {
                        Log.i("********","=====    Field In Rule Key : " + field2.getFieldKey() + " ======");
                        field2.setUsedInRule(true);
                    }

                    if (!ruleFieldsMap.containsKey(key)) {
                        ArrayList<String> tmpList = new ArrayList<String>();
                        tmpList.add(field.getFieldKey());
                        ruleFieldsMap.put(key, tmpList);
                    } else {
                        ArrayList<String> tmpList = ruleFieldsMap.get(key);
                        tmpList.add(field.getFieldKey());
                    }
                }
            }
            Log.i("=======", "===== END Fields Connected to Rules END ======");

            for (String key : ruleFieldsMap.keySet()) {
                removeDuplicates(ruleFieldsMap.get(key));
            }

        } else {
            Log.i("********", "===== NO Fields Connected to Rules ======");
        }

        return ruleFieldsMap;
    }

    /**
     * The forward form of fieldsConnectedToRules: each rule field's key maps to the tokens in its
     * own script. The example there gives {total: [qty], tax: [qty]}. The stored list is the same
     * list that getFieldsConnectedToRule returned.
     */
    public LinkedHashMap<String, ArrayList<String>> rulesConnectedToFields() {

        LinkedHashMap<String, ArrayList<String>> ruleFieldsMap = new LinkedHashMap<String, ArrayList<String>>();
        ArrayList<Field> fields = getRuleFieldsAll();

        Log.i("********", "===== Rules Connected to Fields ======");
        if (fields != null) {

            for (Field field : fields) {

                Log.i("********", "===== Rule Key : " + field.getFieldKey() + " ======");

                field.setUsedInRule(true);

                ArrayList<String> fieldList = getFieldsConnectedToRule(field);
                for (String key : fieldList) {
                    Field field2 = getField(key);
                    if (field2 != null) {
                        Log.i("********","=====    Field In Rule Key : " + field2.getFieldKey() + " ======");
                        field2.setUsedInRule(true);
                    }
                }

                ruleFieldsMap.put(field.getFieldKey(), fieldList);
            }
            Log.i("=======", "===== END Rules Connected to Fields END ======");

            for (String key : ruleFieldsMap.keySet()) {
                removeDuplicates(ruleFieldsMap.get(key));
            }

        } else {
            Log.i("********", "===== NO Rules Connected to Fields ======");
        }

        return ruleFieldsMap;
    }

    /**
     * Collects the names written between dollar signs in the rule script, in order of appearance
     * and with repeats. The lazy \w*? stops at the next $, so "$a$+$b$" yields a and then b; an
     * empty pair $$ matches but is dropped. A null script makes the matcher throw, so callers pass
     * fields already chosen for a non-blank script.
     */
    public static ArrayList<String> getFieldsConnectedToRule(Field field) {
        ArrayList<String> fieldsConnectedToRule = new ArrayList<String>();

        String tempScript = field.getRuleScript();
        Pattern MY_PATTERN = Pattern.compile("\\$(\\w*?)\\$");
        Matcher m = MY_PATTERN.matcher(tempScript);
        while (m.find()) {
            String s = m.group().replace("$", "");
            if (s.length() > 0) {
                fieldsConnectedToRule.add(s);
            }
        }
        return fieldsConnectedToRule;
    }

    /**
     * Runs the field's NullEmptyStrings. For a SubFormPicker it also runs it on each field of the
     * subform template and, when the global newSubForms flag is set and the value is a list, on
     * each field of each saved subform page. Those saved pages are treated as lists of sections.
     */
    private void nullFields(Field field) {

        field.NullEmptyStrings();

        if (field.getFieldType().equals("SubFormPicker")) {

            if (field.getSubForm().getSection() != null) {
                for (Section section : field.getSubForm().getSection()) {
                    for (Field f : section.getField()) {
                        f.NullEmptyStrings();
                    }
                }
            }

            if (field.getValue() != null && field.getValue() instanceof ArrayList && GlobalState.getInstance().newSubForms) {

                ArrayList<ArrayList<Section>> subforms = (ArrayList<ArrayList<Section>>) field.getValue();
                for (ArrayList<Section> subpages : subforms) {
                    for (Section s : subpages) {
                        for (Field f : s.getField()) {
                            f.NullEmptyStrings();
                        }
                    }
                }
            }
        } else {
            field.NullEmptyStrings();
        }
    }

    /**
     * Called by formToJSonString before Gson serialization. It visits only the fields of top-level
     * sections, not repeating copies.
     */
    private void NullEmptyStrings() {

        for (Page page : getPage()) {

            for (Section section : page.getSection()) {

                for (Field field : section.getField()) {
                    nullFields(field);
                }
            }
        }
    }

    /**
     * Returns the fields with a non-blank rule script. For each top-level field, any rule fields
     * inside its subform template come first, then the field itself, and each one is flagged with
     * setUsedInRule. Repeating copies are not included. The result is a new list, possibly empty,
     * and never null.
     */
    private ArrayList<Field> getRuleFieldsAll() {
        ArrayList<Field> rulesFields = new ArrayList<Field>();

        for (Page page : getPage()) {

            for (Section section : page.getSection()) {

                for (Field field : section.getField()) {

                    if (field.getFieldType().equals("SubFormPicker")) {

                        for (Section s : field.getSubForm().getSection()) {
                            for (Field f : s.getField()) {
                                if (!stringIsBlank(f.getRuleScript())) {

                                    rulesFields.add(f);
                                    f.setUsedInRule(true);
                                }
                            }
                        }
                    }

                    if (!stringIsBlank(field.getRuleScript())) {

                        rulesFields.add(field);
                        field.setUsedInRule(true);
                    }
                }
            }
        }
        return rulesFields;
    }

    /**
     * Like getRuleFieldsAll, but leaves out subform fields and does not change the usedInRule
     * flags.
     */
    public ArrayList<Field> getRuleFieldsForm() {
        ArrayList<Field> rulesFields = new ArrayList<Field>();

        for (Page page : getPage()) {

            for (Section section : page.getSection()) {

                for (Field field : section.getField()) {

                    if (!stringIsBlank(field.getRuleScript())) {

                        rulesFields.add(field);
                    }
                }
            }
        }
        return rulesFields;
    }

    /**
     * Finds a top-level section by key, ignoring case; repeating copies are not searched.
     * fieldValuesToJson uses it for keys that name a section rather than a visible field.
     */
    private Section getSectionBySectionKey(String sectionKey) {
        for (Page page : getPage()) {
            for (Section section : page.getSection()) {
                if (section.getSectionKey().equalsIgnoreCase(sectionKey)) {
                    return section;
                }
            }
        }
        return null;
    }

    /**
     * Returns the key of the form-level section that holds the field. A field inside a
     * SubFormPicker's template resolves to the section holding the picker, and a field in a
     * repeating copy resolves to that copy's key. Only the inner fields of a SubFormPicker are
     * compared, so the picker's own key is not found here. Keys match ignoring case; returns null
     * when nothing matches.
     */
    public String getFieldSectionKey(String fieldKey) {
        String sectionKey = null;
        for (Page page : getPage()) {
            for (Section section : page.getSection()) {

                // Set before each section's fields are scanned, so a match can return it directly.
                sectionKey = section.getSectionKey();
                for (Field field : section.getField()) {
                    if (field.getFieldType().equals("SubFormPicker")) {

                        for (Section s : field.getSubForm().getSection()) {
                            for (Field f : s.getField()) {
                                if (f.getFieldKey().equalsIgnoreCase(fieldKey)) {
                                    return sectionKey;
                                }
                            }
                        }
                    } else {
                        if (field.getFieldKey().equalsIgnoreCase(fieldKey)) {
                            return sectionKey;
                        }
                    }
                }
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section rs : section.getRepeatingSections()) {

                        sectionKey = rs.getSectionKey();

                        for (Field field : rs.getField()) {
                            if (field.getFieldType().equals("SubFormPicker")) {

                                for (Section s : field.getSubForm().getSection()) {
                                    for (Field f : s.getField()) {
                                        if (f.getFieldKey().equalsIgnoreCase(fieldKey)) {
                                            return sectionKey;
                                        }
                                    }
                                }
                            } else {
                                if (field.getFieldKey().equalsIgnoreCase(fieldKey)) {
                                    return sectionKey;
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
     * Same search as getFieldSectionKey, but returns the section object. For a subform field it
     * returns the subform's own section, not the form section holding the picker.
     */
    public Section getFieldSection(String fieldKey) {
        for (Page page : getPage()) {

            for (Section section : page.getSection()) {

                for (Field field : section.getField()) {

                    if (field.getFieldType().equals("SubFormPicker")) {

                        for (Section s : field.getSubForm().getSection()) {

                            for (Field f : s.getField()) {

                                if (f.getFieldKey().equalsIgnoreCase(fieldKey)) {
                                    return s;
                                }
                            }
                        }
                    } else {

                        if (field.getFieldKey().equalsIgnoreCase(fieldKey)) {
                            return section;
                        }
                    }
                }
                if (section.isRepeatable()) {
                    if (section.getRepeatingSections() != null) {
                        for (Section rs : section.getRepeatingSections()) {

                            for (Field field : rs.getField()) {

                                if (field.getFieldType().equals("SubFormPicker")) {

                                    for (Section s : field.getSubForm().getSection()) {

                                        for (Field f : s.getField()) {

                                            if (f.getFieldKey().equalsIgnoreCase(fieldKey)) {
                                                return s;
                                            }
                                        }
                                    }
                                } else {

                                    if (field.getFieldKey().equalsIgnoreCase(fieldKey)) {
                                        return rs;
                                    }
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
     * Lists field keys per top-level section, for example {site: [name, address]}. Repeating
     * copies and subform fields are left out, and when sections share a key only the last list is
     * kept.
     */
    public JSONObject sectionFieldsFormToJson() throws JSONException {

        JSONObject jsonObject = new JSONObject();

        for (Page page : getPage()) {

            for (Section section : page.getSection()) {

                ArrayList<String> list = new ArrayList<String>();
                for (Field field : section.getField()) {
                    list.add(field.getFieldKey());
                }
                JSONArray jsonArray = new JSONArray(list);
                jsonObject.put(section.getSectionKey(), jsonArray);
            }
        }
        return jsonObject;
    }

    /**
     * Lists field keys per subform template section, for pickers in top-level sections and in
     * repeating copies. A subform section with an empty key is stored under its header instead.
     */
    public JSONObject sectionFieldsSubFormToJson() throws JSONException {

        JSONObject jsonObject = new JSONObject();

        for (Page page : getPage()) {

            for (Section section : page.getSection()) {

                for (Field field : section.getField()) {

                    if (field.getFieldType().equals("SubFormPicker")) {

                        for (Section s : field.getSubForm().getSection()) {
                            ArrayList<String> list = new ArrayList<String>();
                            for (Field f : s.getField()) {
                                list.add(f.getFieldKey());
                            }
                            String key = s.getSectionKey();
                            if (key.length() == 0) {
                                key = s.getSectionHeader();
                            }
                            JSONArray jsonArray = new JSONArray(list);
                            jsonObject.put(key, jsonArray);
                        }
                    }
                }

                if (section.isRepeatable()) {
                    if (section.getRepeatingSections() != null) {
                        for (Section rs : section.getRepeatingSections()) {

                            for (Field field : rs.getField()) {

                                if (field.getFieldType().equals("SubFormPicker")) {

                                    for (Section s : field.getSubForm().getSection()) {
                                        ArrayList<String> list = new ArrayList<String>();
                                        for (Field f : s.getField()) {
                                            list.add(f.getFieldKey());
                                        }
                                        String key = s.getSectionKey();
                                        if (key.length() == 0) {
                                            key = s.getSectionHeader();
                                        }
                                        JSONArray jsonArray = new JSONArray(list);
                                        jsonObject.put(key, jsonArray);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return jsonObject;
    }

    /**
     * Builds a {key: value} object for the given keys. A key whose field is missing, hidden or in
     * a hidden section falls through to the section lookup: if the key names a top-level section,
     * the value is that section's totals from sectionSumFields; otherwise the key is left out.
     * Labels, computed labels and variables are written even when hidden.
     */
    public JSONObject fieldValuesToJson(ArrayList<String> fieldKeys) throws JSONException {

        JSONObject jsonObject = new JSONObject();

        for (String fieldKey : fieldKeys) {

            Field field = getField(fieldKey);

            // The visibility test compares types ignoring case, while the type dispatch below uses
            // exact equals.
            if (field != null && ( (!field.getHidden() && !field.isSectionHidden()) || field.getFieldType().equalsIgnoreCase("TextLabel") || field.getFieldType().equalsIgnoreCase("ComputedLabel") || field.getFieldType().equalsIgnoreCase("Variable"))) {

                String fieldType = field.getFieldType();

                // An acknowledgment with no value is stored as false in the output and on the
                // field itself.
                if (fieldType.equals("RequiredAcknowledgment")) {

                    if (field.getValue() != null) {
                        jsonObject.put(field.getFieldKey(), field.getValue());
                    } else {
                        field.setValue(false);
                        jsonObject.put(field.getFieldKey(), false);
                    }
                } else if (fieldType.equals("TextLabel") || fieldType.equals("SingleLineEntryAlpha")) {

                    // Blank text is written as an empty string instead of being left out.
                    if (!stringIsBlank(field.getValue())) {

                        jsonObject.put(field.getFieldKey(), field.getValue());
                    } else {
                        jsonObject.put(field.getFieldKey(), "");
                    }

                } else if (fieldType.equals("SingleLineEntryNumeric")) {

                    // Numeric text is parsed to a Double, so "12.50" becomes 12.5. Text that
                    // cannot be parsed is logged and the key is left out. Non-string values are
                    // written unchanged.
                    if (!stringIsBlank(field.getValue())) {

                        if (field.getValue() instanceof String) {
                            try {
                                Double dVal = Double.parseDouble((String) field.getValue());
                                jsonObject.put(field.getFieldKey(), dVal);

                            } catch (Exception ex) {
                                Utilities.logException(ex);
                                Utilities.logError("Form", "fieldValuesToJson(): SingleLineEntryNumeric, Error converting value to Double - " + field.getValue() + ", fieldKey = " + field.getFieldKey());
                            }
                        } else {
                            jsonObject.put(field.getFieldKey(), field.getValue());
                        }
                    }

                } else if (fieldType.equals("ListPicker") || fieldType.equals("GlobalListPicker") || fieldType.equals("LookupListPicker")) {

                    // The list may hold plain strings or DataSource entries, and the first element
                    // decides which. DataSource lists are passed through
                    // DataSource.getValuesAsList. An empty list writes nothing.
                    if (field.getValue() != null) {

                        if (((ArrayList) field.getValue()).size() > 0) {

                            ArrayList<String> values = ((ArrayList<String>) field.getValue());
                            if (((ArrayList) field.getValue()).get(0) instanceof DataSource) {
                                values = DataSource.getValuesAsList(((ArrayList<DataSource>) field.getValue()));
                            }

                            JSONArray array = new JSONArray(values);
                            jsonObject.put(field.getFieldKey(), array);
                        }
                    }

                } else if (fieldType.equals("PhotoPicker")) {

                    // Only the first photo name in the list is written.
                    if (field.getValue() != null) {
                        ArrayList<String> alist = (ArrayList<String>) field.getValue();
                        if (alist.size() > 0) {
                            String fileName = alist.get(0);
                            jsonObject.put(field.getFieldKey(), fileName);
                        }
                    }

                } else if (fieldType.equals("LocationPicker")) {

                    // Written as "latitude, longitude", for example "51.5, -0.12". A null or
                    // non-location value throws inside the try, and the key is simply left out.
                    try {
                        FastFieldLocation fl = (FastFieldLocation) field.getValue();
                        String location = fl.getLatitude() + ", " + fl.getLongitude();
                        jsonObject.put(field.getFieldKey(), location);
                    } catch (Exception ex) {
                    }

                } else if (fieldType.equals("MultiPhotoPicker")) {

                    // Writes the number of photos, not the photos themselves. Putting null into an
                    // org.json JSONObject removes the key, so a field with no photos ends up
                    // absent rather than null.
                    if (field.getValue() != null) {
                        if (field.getValue() instanceof JSONArray) {
                            JSONArray array = (JSONArray) field.getValue();

                            if (array != null && array.length() > 0) {
                                jsonObject.put(field.getFieldKey(), array.length());
                            } else {
                                jsonObject.put(field.getFieldKey(), null);
                            }
                        } else if (field.getValue() instanceof ArrayList) {
                            ArrayList<MultiPhoto> mplist = (ArrayList<MultiPhoto>) field.getValue();
                            if (mplist != null && mplist.size() > 0) {
                                jsonObject.put(field.getFieldKey(), mplist.size());
                            } else {
                                jsonObject.put(field.getFieldKey(), null);
                            }
                        } else {
                            jsonObject.put(field.getFieldKey(), null);
                        }
                    } else {
                        jsonObject.put(field.getFieldKey(), null);
                    }

                } else if (fieldType.equals("SubFormPicker")) {

                    // Subform pages are turned into JSON by saveSubFormData without the
                    // exclude-on-sync filter. When a value mask is set, extractSubFormValueMask
                    // turns each page into one display string instead. Nothing is written when no
                    // page produced data.
                    if (field.getValue() != null) {
                        JSONArray subFormData = saveSubFormData(field);
                        if (subFormData.length() > 0) {
                            if (field.getSubForm().getValueMask() != null && !field.getSubForm().getValueMask().isEmpty()) {
                                JSONArray array = extractSubFormValueMask(field, subFormData);
                                jsonObject.put(field.getFieldKey(), array);

                            } else {
                                jsonObject.put(field.getFieldKey(), subFormData);
                            }
                        }
                    }

                } else if (fieldType.equals("FormattedInput")) {
                    if (field.getValue() != null) {
                        // The raw value is merged with the field's display mask by
                        // FormattedInput.fillValueWithMask.
                        jsonObject.put(field.getFieldKey(), FormattedInput.fillValueWithMask(String.valueOf(field.getValue()), field.getDisplayMask()));
                    }

                } else if (fieldType.equals("VideoPicker") ||
                        fieldType.equals("ComputedLabel") ||
                        fieldType.equals("Variable") ||
                        fieldType.equals("BarCodeReader") ||
                        fieldType.equals("NFCReader") ||
                        fieldType.equals("DatePicker") ||
                        fieldType.equals("AudioPicker") ||
                        fieldType.equals("SignatureCapture") ||
                        fieldType.equals("SwitchPicker") ||
                        fieldType.equals("RatingSelector") ||
                        fieldType.equals("MultiLineEntry") ||
                        fieldType.equals("ThreeState")) {

                    if (field.getValue() != null) {
                        jsonObject.put(field.getFieldKey(), field.getValue());
                    }

                } else {

                    // Field types not listed above are logged and left out.
                    Utilities.logError("Utilities:fieldValuesToJson", "invalid fieldType: " + fieldType);
                }

            } else {

                Section section = getSectionBySectionKey(fieldKey);

                if (section != null) {
                    jsonObject.put(fieldKey, sectionSumFields(section));
                }
            }
        }

        return jsonObject;
    }

    /**
     * Reads a numeric value as a double. Numeric text is parsed, and Integer and Double values are
     * converted. Anything else gives 0: blank values, text that cannot be parsed, and other number
     * types. Example: "7.25" gives 7.25, while "abc" is logged and gives 0.0.
     */
    public static double getSingleLineValue(Field field) {

        if (!stringIsBlank(field.getValue())) {

            if (field.getValue() instanceof String) {
                try {
                    return Double.parseDouble((String) field.getValue());

                } catch (Exception ex) {
                    Utilities.logException(ex);
                    Utilities.logError("Form", "fieldValuesToJson(): SingleLineEntryNumeric, Error converting value to Double - " + field.getValue() + ", fieldKey = " + field.getFieldKey());
                }
            } else if (field.getValue() instanceof Integer) {
                return ((Integer) field.getValue()).doubleValue();
            } else if (field.getValue() instanceof Double) {
                return ((Double) field.getValue()).doubleValue();
            }
        }

        return (double) 0;
    }

    /**
     * For each numeric, computed or variable field in the section, adds its value to the values of
     * the matching fields in each repeating copy, and writes {key: sum as text}. A copy's field
     * matches when its key equals the base key plus the copy's appended suffix. Example: qty =
     * "2", with copies qty_1 = 3 and qty_2 hidden, gives [{qty: "5.0"}]. Any failure is logged,
     * and the array built so far is returned.
     */
    private JSONArray sectionSumFields(Section section) {
        JSONArray array = new JSONArray();

        try {
            for (Field field : section.getField()) {

                // sum single line entry, computed label and variables
                if (field.getFieldType().equals("SingleLineEntryNumeric") ||
                        field.getFieldType().equals("ComputedLabel") ||
                        field.getFieldType().equals("Variable")) {

                    double sum = 0;
                    // Computed labels and variables are summed even when hidden; numeric entries
                    // only when visible.
                    if ((!field.isSectionHidden() && !field.getHidden()) || field.getFieldType().equals("ComputedLabel") || field.getFieldType().equals("Variable")) {
                        sum = getSingleLineValue(field);
                    }

                    if (section.isRepeatable() && section.getRepeatingSections() != null) {
                        for (Section s : section.getRepeatingSections()) {
                            for (Field f : s.getField()) {
                                if (f.getFieldKey().equalsIgnoreCase(field.getFieldKey() + s.getAppended())) {
                                    if ((!f.isSectionHidden() && !f.getHidden()) || field.getFieldType().equals("ComputedLabel") || field.getFieldType().equals("Variable")) {
                                        sum = sum + getSingleLineValue(f);
                                    }
                                }
                            }
                        }
                    }

                    JSONObject obj = new JSONObject();
                    obj.put(field.getFieldKey(), Double.toString(sum));
                    array.put(obj);
                }
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("Form", "sectionSumFields() " + ex.getMessage());
        }

        return array;
    }

    /**
     * For each computed label or variable, reads the keys its calculation formula mentions and
     * maps each key to the calculated fields that use it. Both sides are flagged with
     * setUsedInCalc. Example: total with formula "$qty$ * $price$" gives {qty: [total], price:
     * [total]}.
     */
    public LinkedHashMap<String, ArrayList<String>> fieldsConnectedToCalculations() {

        LinkedHashMap<String, ArrayList<String>> calcFieldsMap = new LinkedHashMap<String, ArrayList<String>>();

        ArrayList<Field> calcFields = getCalculatedFieldsAll();

        for (Field field : calcFields) {

            field.setUsedInCalc(true);

            ArrayList<String> fieldList = getFieldsConnectedToCalculatedField(field);
            for (String key : fieldList) {

                Field field2 = getField(key);
                if (field2 != null) {
                    field2.setUsedInCalc(true);
                }

                if (!calcFieldsMap.containsKey(key)) {
                    ArrayList<String> tmpList = new ArrayList<String>();
                    tmpList.add(field.getFieldKey());
                    calcFieldsMap.put(key, tmpList);
                } else {
                    ArrayList<String> tmpList = calcFieldsMap.get(key);
                    tmpList.add(field.getFieldKey());
                }
            }
        }

        for (String key : calcFieldsMap.keySet()) {
            removeDuplicates(calcFieldsMap.get(key));
        }

        return calcFieldsMap;
    }

    /**
     * The forward form of fieldsConnectedToCalculations: each calculated field's key maps to the
     * keys in its own formula. The example there gives {total: [qty, price]}.
     */
    public LinkedHashMap<String, ArrayList<String>> calculationsConnectedToFields() {

        LinkedHashMap<String, ArrayList<String>> calcFieldsMap = new LinkedHashMap<String, ArrayList<String>>();

        ArrayList<Field> calcFields = getCalculatedFieldsAll();

        for (Field field : calcFields) {

            field.setUsedInCalc(true);

            ArrayList<String> fieldList = getFieldsConnectedToCalculatedField(field);
            for (String key : fieldList) {

                Field field2 = getField(key);
                if (field2 != null) {
                    field2.setUsedInCalc(true);
                }
            }

            calcFieldsMap.put(field.getFieldKey(), fieldList);
        }

        for (String key : calcFieldsMap.keySet()) {
            removeDuplicates(calcFieldsMap.get(key));
        }

        return calcFieldsMap;
    }

    /**
     * Collects keys written as $key$ and then, in a second pass, keys written as 'key' in single
     * quotes. So $qty$ * 'rate' yields qty then rate, and dollar keys always come before quoted
     * ones whatever their place in the formula. A null formula gives an empty list.
     */
    public static ArrayList<String> getFieldsConnectedToCalculatedField(Field field) {
        ArrayList<String> fieldsConnectedToCalcField = new ArrayList<String>();

        String tempScript = field.getCalculationFormula();
        if(tempScript != null){
            Pattern MY_PATTERN = Pattern.compile("\\$(\\w*?)\\$");
            Matcher m = MY_PATTERN.matcher(tempScript);
            while (m.find()) {
                String s = m.group().replace("$", "");
                if (s.length() > 0) {
                    fieldsConnectedToCalcField.add(s);
                }
            }
            MY_PATTERN = Pattern.compile("'(\\w*?)'");
            m = MY_PATTERN.matcher(tempScript);
            while (m.find()) {
                String s = m.group().replace("'", "");
                if (s.length() > 0) {
                    fieldsConnectedToCalcField.add(s);
                }
            }
        }
        removeDuplicates(fieldsConnectedToCalcField);
        return fieldsConnectedToCalcField;
    }

    /**
     * Selects computed labels and variables (type compared ignoring case) from top-level sections
     * and their repeating copies. Subform fields are not included.
     */
    private ArrayList<Field> getCalculatedFieldsAll() {

        ArrayList<Field> calcFields = new ArrayList<Field>();

        for (Page page : getPage()) {

            for (Section section : page.getSection()) {

                for (Field field : section.getField()) {

                    String fieldType = field.getFieldType();

                    if (fieldType.equalsIgnoreCase("ComputedLabel") || fieldType.equalsIgnoreCase("Variable")) {
                        calcFields.add(field);
                    }
                }
                if (section.isRepeatable()) {
                    if (section.getRepeatingSections() != null) {
                        for (Section rs : section.getRepeatingSections()) {

                            for (Field field : rs.getField()) {

                                String fieldType = field.getFieldType();

                                if (fieldType.equalsIgnoreCase("ComputedLabel") || fieldType.equalsIgnoreCase("Variable")) {
                                    calcFields.add(field);
                                }
                            }
                        }
                    }
                }
            }
        }
        return calcFields;
    }

    /**
     * Makes the same selection as getCalculatedFieldsAll and is the public way to obtain that
     * list.
     */
    public ArrayList<Field> getCalculatedFieldsForm() {

        ArrayList<Field> calcFields = new ArrayList<Field>();

        for (Page page : getPage()) {

            for (Section section : page.getSection()) {

                for (Field field : section.getField()) {

                    String fieldType = field.getFieldType();

                    if (fieldType.equalsIgnoreCase("ComputedLabel") || fieldType.equalsIgnoreCase("Variable")) {
                        calcFields.add(field);
                    }
                }
                if (section.isRepeatable()) {
                    if (section.getRepeatingSections() != null) {
                        for (Section rs : section.getRepeatingSections()) {

                            for (Field field : rs.getField()) {

                                String fieldType = field.getFieldType();

                                if (fieldType.equalsIgnoreCase("ComputedLabel") || fieldType.equalsIgnoreCase("Variable")) {
                                    calcFields.add(field);
                                }
                            }
                        }
                    }
                }
            }
        }
        return calcFields;
    }

    /**
     * Produces a flat table of contents: each page entry followed by its section entries, all
     * tagged with a zero-based page index. Repeating copies are not listed. A section without a
     * key gets one built from its header: spaces become underscores and the text is lower-cased,
     * so "Site Details" becomes site_details. That key is stored on the section, so later lookups
     * see it.
     */
    public ArrayList<FormIndexItem> retrieveFormIndex() {

        ArrayList<FormIndexItem> formIndex = new ArrayList<FormIndexItem>();

        int pageCounter = 0;
        for (Page page : getPage()) {

            FormIndexItem formPage = new FormIndexItem(null, page.getPageName(), "page", pageCounter);
            formIndex.add(formPage);

            for (Section section : page.getSection()) {

                if (stringIsBlank(section.getSectionKey())) {
                    section.setSectionKey(section.getSectionHeader().replace(" ", "_").toLowerCase());
                }
                FormIndexItem formSection = new FormIndexItem(section.getSectionKey(), section.getSectionHeader(), "section", pageCounter);
                formIndex.add(formSection);
            }

            ++pageCounter;
        }
        return formIndex;
    }

    /**
     * Fills the display reference mask with field values. Each $key$ is replaced by the field's
     * value: date/time text for date pickers, masked text for formatted input, the first element
     * for lists, or nothing for an empty list. Tokens whose value is null stay until the cleanup
     * pass. If no token was filled the result is empty. Example: "Job $job$ at $site$", with job =
     * 12 and site unset, gives "Job 12 at ".
     */
    public String renderFormDisplayMask() {

        String formDisplay = "";

        if (displayReferenceMask != null && !displayReferenceMask.isEmpty()) {
            String maskText = displayReferenceMask;

            boolean found = false;
            ArrayList<String> displayMaskKeys = new ArrayList<String>();

            Pattern MY_PATTERN = Pattern.compile("\\$(\\w*?)\\$");
            Matcher m = MY_PATTERN.matcher(this.displayReferenceMask);
            while (m.find()) {
                String s = m.group().replace("$", "");
                if (s.length() > 0) {
                    displayMaskKeys.add(s);
                }
            }

            for (String key : displayMaskKeys) {

                Object value = getFieldValue(key);

                if (value != null) {

                    String mask = "$" + key + "$";

                    if (value instanceof ArrayList) {

                        ArrayList<Object> list = (ArrayList<Object>) value;

                        if (list != null && list.size() > 0) {

                            Object obj = list.get(0);

                            if (obj instanceof DataSource) {
                                maskText = maskText.replace(mask, ((DataSource) obj).getValue());
                            } else {
                                maskText = maskText.replace(mask, String.valueOf(obj));
                            }

                        } else {
                            maskText = maskText.replace(mask, "");
                        }
                    } else {
                        maskText = maskText.replace(mask, String.valueOf(value));
                    }
                    found = true;
                }
            }

            // Runs only when at least one token was filled. Tokens left over for null fields are
            // then removed.
            if (found) {

                for (String key : displayMaskKeys) {
                    String mask = "$" + key + "$";
                    maskText = maskText.replace(mask, "");
                }

                // characters not allowed in a display reference are replaced by spaces
                formDisplay = maskText.replaceAll("[\\\\?%*|\"<>]", " ");
            }
        }

        return formDisplay;
    }

    /**
     * Serializes the whole form with Gson, so each non-transient field is written, including
     * pages, variables and alerts. Before that it sets newSubForms to true and runs
     * NullEmptyStrings over the fields; both changes stay on this object after the call.
     * serializeSpecialFloatingPointValues lets NaN and infinite doubles be written, which Gson
     * rejects by default.
     */
    public String formToJSonString() {

        Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
        this.setNewSubForms(true);

        NullEmptyStrings();

        return gson.toJson(this);
    }

    /**
     * The same folder the JSON constructor creates for this submission.
     */
    public String mediaDirectory() {
        return Utilities.mediaStorageDirectory() + "/" + getSubmissionId();
    }

    /**
     * Checks each name against the submitted form's media folder and returns the names not found
     * there. For each missing name, if missing.jpg exists in the media folder of the global
     * current form, it is copied into that same current-form folder under the missing name. IO
     * failures are logged, and the name is still returned.
     */
    public ArrayList<String> missingFormMediaFiles(Form submittedForm, ArrayList<String> missingFiles) {
        ArrayList<String> actualMissing = new ArrayList<String>();

        for (String missing : missingFiles) {
            File f = new File(submittedForm.mediaDirectory(), missing);
            if (!f.exists()) {
                actualMissing.add(missing);
                try {
                    String currentFormMediaPath = GlobalState.getInstance().currentForm.mediaDirectory();
                    File source = new File(currentFormMediaPath, "missing.jpg");
                    if (source.exists()) {
                        File destination = new File(GlobalState.getInstance().currentForm.mediaDirectory(), missing);
                        if (!destination.exists()) {
                            destination.createNewFile();
                        }
                        Utilities.copyFile(source, destination);
                    }
                } catch (IOException ex) {
                    Utilities.logException(ex);
                }
            }
        }

        return actualMissing;
    }

    /**
     * Used by clearSignatureMedia for each section of each saved subform page. Only signatures and
     * acknowledgments lose their values.
     */
    private void clearSubformSignatureMedia(Section section) {

        for (Field field : section.getField()) {
            if (field.getFieldType().equals("SignatureCapture")) {
                field.setValue(null);
            }

            if (field.getFieldType().equals("RequiredAcknowledgment")) {
                field.setValue(null);
            }
        }
    }

    /**
     * Clears media values and their modified flags in one subform section, and acknowledgment
     * values too. Unlike clearMedia, it never touches DocumentViewer fields and does not go into
     * further subforms.
     */
    private void clearSubformMedia(Section section) {

        for (Field field : section.getField()) {
            if (field.getFieldType().equals("PhotoPicker") ||
                    field.getFieldType().equals("InlinePhoto") ||
                    field.getFieldType().equals("VideoPicker") ||
                    field.getFieldType().equals("MultiPhotoPicker") ||
                    field.getFieldType().equals("AudioPicker") ||
                    field.getFieldType().equals("SignatureCapture")) {
                field.setValue(null);
                field.setModified(null);
            }

            if (field.getFieldType().equals("RequiredAcknowledgment")) {
                field.setValue(null);
            }
        }
    }

    /**
     * Appends the media file names found in one subform section to mediaFiles. Unlike addMedia, it
     * does not skip hidden fields, and an InlinePhoto without a value adds its default value
     * instead. MultiPhotoPicker values are read as lists of MultiPhoto.
     */
    private void addSubformMedia(Section section, ArrayList<String> mediaFiles) {

        for (Field field : section.getField()) {
            if (field.getFieldType().equals("PhotoPicker")) {

                if (field.getValue() != null) {

                    if (field.getValue() instanceof ArrayList) {
                        for (String s : (ArrayList<String>) field.getValue()) {
                            if (!stringIsBlank(s)) {
                                mediaFiles.add(s);
                            }
                        }
                    } else if (field.getValue() instanceof String) {
                        if (!stringIsBlank(field.getValue())) {
                            mediaFiles.add((String) field.getValue());
                        }
                    }
                }
            } else if (field.getFieldType().equals("InlinePhoto")) {
                // Only annotatable photos that are not excluded on sync are considered. The file
                // must exist in this submission's media folder and be marked modified. Otherwise
                // the value is cleared to an empty string, and formValuesToJSONObject then writes
                // the default value for it.
                if (field.getAllowAnnotation() && !field.getExcludeOnSync()) {
                    if (field.getValue() != null && !stringIsBlank(field.getValue())) {
                        try {
                            File photoFile = new File(Utilities.mediaStorageDirectory() + "/" + this.submissionId, (String) field.getValue());
                            if (photoFile.exists()) {
                                if ((!field.getAllowAnnotation()) || (field.getAllowAnnotation() && field.getModified())) {
                                    mediaFiles.add(String.valueOf(field.getValue()));
                                } else {
                                    field.setValue("");
                                }
                            } else {
                                field.setValue("");
                            }
                        } catch (Exception ex) {
                            field.setValue("");
                        }
                    } else if (!stringIsBlank(field.getDefaultValue())) {
                        mediaFiles.add(field.getDefaultValue());
                    }
                }
            } else if (field.getFieldType().equals("VideoPicker")) {

                if (field.getValue() != null) {
                    if (!stringIsBlank(field.getValue())) {
                        mediaFiles.add(String.valueOf(field.getValue()));
                    }
                }
            } else if (field.getFieldType().equals("MultiPhotoPicker")) {

                if (field.getValue() != null) {

                    for (MultiPhoto mp : (ArrayList<MultiPhoto>) field.getValue()) {
                        if (!stringIsBlank(mp)) {
                            String imgName = mp.getPhoto();
                            mediaFiles.add(imgName);
                        }
                    }
                }
            } else if (field.getFieldType().equals("AudioPicker")) {
                if (field.getValue() != null) {
                    if (!stringIsBlank(field.getValue())) {
                        mediaFiles.add(String.valueOf(field.getValue()));
                    }
                }
            } else if (field.getFieldType().equals("SignatureCapture")) {
                if (field.getValue() != null) {
                    if (!stringIsBlank(field.getValue())) {
                        mediaFiles.add(String.valueOf(field.getValue()));
                    }
                }
            }
        }
    }

    private void addSubformSignatureMedia(Section section, ArrayList<String> mediaFiles) {

        for (Field field : section.getField()) {
            if (field.getFieldType().equals("SignatureCapture")) {
                if (field.getValue() != null) {
                    if (!stringIsBlank(field.getValue())) {
                        mediaFiles.add(String.valueOf(field.getValue()));
                    }
                }
            }
        }
    }

    /**
     * Lists signature file names from a section and from each saved page of its subform pickers.
     * Hidden fields are included.
     */
    private void addSignatureMedia(Section section, ArrayList<String> mediaFiles) {

        for (Field field : section.getField()) {
            if (field.getFieldType().equals("SignatureCapture")) {
                if (field.getValue() != null) {
                    if (!stringIsBlank(field.getValue())) {
                        mediaFiles.add(String.valueOf(field.getValue()));
                    }
                }
            } else if (field.getFieldType().equals("SubFormPicker")) {

                if (field.getSubformPages() != null) {

                    for (SubForm subform : field.getSubformPages()) {

                        for (Section s : subform.getSection()) {

                            addSubformSignatureMedia(s, mediaFiles);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears signature and acknowledgment values in a section and in each saved subform page.
     * Other media is left as it is.
     */
    private void clearSignatureMedia(Section section) {

        for (Field field : section.getField()) {
            if (field.getFieldType().equals("SignatureCapture")) {
                field.setValue(null);
            }

            if (field.getFieldType().equals("RequiredAcknowledgment")) {
                field.setValue(null);
            } else if (field.getFieldType().equals("SubFormPicker")) {

                if (field.getSubformPages() != null) {

                    for (SubForm subform : field.getSubformPages()) {

                        for (Section s : subform.getSection()) {

                            clearSubformSignatureMedia(s);
                        }
                    }
                }
            }
        }

    }

    /**
     * Resets each media field in the section to no value and clears its modified flag. A
     * DocumentViewer is reset only when device upload is allowed. Saved subform pages are cleared
     * through clearSubformMedia.
     */
    private void clearMedia(Section section) {

        for (Field field : section.getField()) {
            if (field.getFieldType().equals("PhotoPicker") ||
                    field.getFieldType().equals("VideoPicker") ||
                    field.getFieldType().equals("MultiPhotoPicker") ||
                    field.getFieldType().equals("AudioPicker") ||
                    field.getFieldType().equals("InlinePhoto") ||
                    field.getFieldType().equals("SignatureCapture") ||
                    (field.getFieldType().equals("DocumentViewer") && field.getAllowDeviceUpload())) {
                field.setValue(null);
                field.setModified(null);
            }

            if (field.getFieldType().equals("RequiredAcknowledgment")) {
                field.setValue(null);
            } else if (field.getFieldType().equals("SubFormPicker")) {

                if (field.getSubformPages() != null) {

                    for (SubForm subform : field.getSubformPages()) {

                        for (Section s : subform.getSection()) {

                            clearSubformMedia(s);
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends the file names referenced by the section's visible media fields, and for subform
     * pickers those of each saved page. A PhotoPicker value may be a list or a single name, and
     * blank names are skipped. DocumentViewer files are listed only when device upload is allowed.
     */
    private void addMedia(Section section, ArrayList<String> mediaFiles) {

        for (Field field : section.getField()) {

            if (!field.isSectionHidden() && !field.getHidden()) {

                String fieldType = field.getFieldType();

                if (fieldType.equals("PhotoPicker")) {

                    if (field.getValue() != null) {

                        if (field.getValue() instanceof ArrayList) {
                            for (String s : (ArrayList<String>) field.getValue()) {
                                if (!stringIsBlank(s)) {
                                    mediaFiles.add(s);
                                }
                            }
                        } else if (field.getValue() instanceof String) {
                            if (!stringIsBlank(field.getValue())) {
                                mediaFiles.add((String) field.getValue());
                            }
                        }
                    }

                } else if (fieldType.equals("VideoPicker")) {

                    if (field.getValue() != null) {
                        if (!stringIsBlank(field.getValue())) {
                            mediaFiles.add(String.valueOf(field.getValue()));
                        }
                    }

                } else if (fieldType.equals("DocumentViewer")) {

                    if (field.getValue() != null) {
                        if (!stringIsBlank(field.getValue())) {
                            if (field.getAllowDeviceUpload()) {
                                mediaFiles.add(String.valueOf(field.getValue()));
                            }
                        }
                    }

                } else if (fieldType.equals("MultiPhotoPicker")) {

                    if (field.getValue() != null) {

                        for (MultiPhoto mp : (ArrayList<MultiPhoto>) field.getValue()) {

                            if (mp != null && !stringIsBlank(mp)) {
                                String imgName = mp.getPhoto();
                                mediaFiles.add(imgName);
                            }
                        }
                    }

                } else if (fieldType.equals("AudioPicker")) {

                    if (field.getValue() != null) {
                        if (!stringIsBlank(field.getValue())) {
                            mediaFiles.add(String.valueOf(field.getValue()));
                        }
                    }

                } else if (fieldType.equals("InlinePhoto")) {

                    // allowAnnotation is true inside this branch, so a file is listed only when it
                    // exists in the submission folder and getModified() is true. Otherwise the
                    // value is blanked.
                    if (field.getAllowAnnotation() && !field.getExcludeOnSync()) {

                        if (field.getValue() != null && !stringIsBlank(field.getValue())) {
                            try {

                                File photoFile = new File(Utilities.mediaStorageDirectory() + "/" + this.submissionId, (String) field.getValue());

                                if (photoFile.exists()) {
                                    if ((!field.getAllowAnnotation()) || (field.getAllowAnnotation() && field.getModified())) {
                                        mediaFiles.add(String.valueOf(field.getValue()));
                                    } else {
                                        field.setValue("");
                                    }
                                } else {
                                    field.setValue("");
                                }
                            } catch (Exception ex) {
                                field.setValue("");
                            }
                        }
                    }

                } else if (fieldType.equals("SignatureCapture")) {

                    if (field.getValue() != null) {
                        if (!stringIsBlank(field.getValue())) {
                            mediaFiles.add(String.valueOf(field.getValue()));
                        }
                    }

                } else if (fieldType.equals("SubFormPicker")) {

                    if (field.getSubformPages() != null) {

                        for (SubForm subform : field.getSubformPages()) {

                            for (Section s : subform.getSection()) {

                                addSubformMedia(s, mediaFiles);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Covers top-level sections only, so media in repeating copies is not listed. The same name
     * can appear more than once.
     */
    public ArrayList<String> formMediaFiles() {
        ArrayList<String> mediaFiles = new ArrayList<String>();

        for (Page page : getPage()) {

            for (Section section : page.getSection()) {

                addMedia(section, mediaFiles);
            }
        }
        return mediaFiles;
    }

    /**
     * Clears media in top-level sections and their saved subform pages; repeating copies are not
     * visited.
     */
    public void clearFormMediaFiles() {
        ArrayList<String> mediaFiles = new ArrayList<String>();

        for (Page page : getPage()) {

            for (Section section : page.getSection()) {

                clearMedia(section);
            }
        }
    }

    /**
     * Clears signatures and acknowledgments the same way, in top-level sections and saved subform
     * pages.
     */
    public void clearSignatureFormMediaFiles() {
        ArrayList<String> mediaFiles = new ArrayList<String>();

        for (Page page : getPage()) {

            for (Section section : page.getSection()) {

                clearSignatureMedia(section);
            }
        }
    }

    /**
     * Collects signature file names from top-level sections and their saved subform pages.
     */
    public ArrayList<String> formSignatureMediaFiles() {
        ArrayList<String> mediaFiles = new ArrayList<String>();

        for (Page page : getPage()) {

            for (Section section : page.getSection()) {

                addSignatureMedia(section, mediaFiles);
            }
        }
        return mediaFiles;
    }

    /**
     * Returns the first field in a subform section whose value refers to the given file name,
     * ignoring case. PhotoPicker values are read as lists here. A MultiPhotoPicker value may be a
     * list of MultiPhoto or a JSONArray of objects with a photo key; an entry that cannot be read
     * is logged and skipped.
     */
    private Field findMissingMediaBySectionSubForm(Section section, String key) {

        for (Field field : section.getField()) {
            if (field.getFieldType().equals("PhotoPicker")) {
                if (field.getValue() != null) {

                    for (String s : (ArrayList<String>) field.getValue()) {
                        if (s.equalsIgnoreCase(key)) {
                            return field;
                        }
                    }
                }
            } else if (field.getFieldType().equals("VideoPicker")) {
                if (field.getValue() != null) {
                    if (String.valueOf(field.getValue()).equalsIgnoreCase(key)) {
                        return field;
                    }
                }
            } else if (field.getFieldType().equals("InlinePhoto")) {
                if (field.getValue() != null) {
                    if (String.valueOf(field.getValue()).equalsIgnoreCase(key)) {
                        return field;
                    }
                }
            } else if (field.getFieldType().equals("MultiPhotoPicker")) {
                if (field.getValue() != null) {
                    if (field.getValue() instanceof ArrayList) {
                        ArrayList<MultiPhoto> jArray = (ArrayList<MultiPhoto>) field.getValue();
                        for (MultiPhoto m : jArray) {
                            try {
                                String s = m.getPhoto();
                                if (s.equalsIgnoreCase(key)) {
                                    return field;
                                }
                            } catch (Exception ex) {
                                Utilities.logException(ex);
                                Utilities.logError("Form", "fieldValuesToJson(): MultiPhotoPicker, Error getting value " + ex.getMessage());
                            }
                        }
                    } else if (field.getValue() instanceof JSONArray) {
                        JSONArray jArray = (JSONArray) field.getValue();
                        for (int i = 0; i < jArray.length(); i++) {
                            try {
                                JSONObject json = jArray.getJSONObject(i);
                                String s = json.getString("photo");
                                if (s.equalsIgnoreCase(key)) {
                                    return field;
                                }
                            } catch (JSONException ex) {
                                Utilities.logException(ex);
                                Utilities.logError("Form", "fieldValuesToJson(): MultiPhotoPicker, Error getting value " + ex.getMessage());
                            }
                        }
                    }
                }
            } else if (field.getFieldType().equals("AudioPicker")) {
                if (field.getValue() != null) {
                    if (String.valueOf(field.getValue()).equalsIgnoreCase(key)) {
                        return field;
                    }
                }
            } else if (field.getFieldType().equals("SignatureCapture")) {
                if (field.getValue() != null) {
                    if (String.valueOf(field.getValue()).equalsIgnoreCase(key)) {
                        return field;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The same search for a form section, where a PhotoPicker value may also be a single name. For
     * a SubFormPicker it searches each saved page's sections and their repeating copies. Returns
     * null when nothing matches.
     */
    private Field findMissingMediaBySection(Section section, String key) {

        Field found_field = null;

        for (Field field : section.getField()) {
            if (field.getFieldType().equals("PhotoPicker")) {
                if (field.getValue() != null) {
                    if (field.getValue() instanceof ArrayList) {
                        for (String s : (ArrayList<String>) field.getValue()) {
                            if (s.equalsIgnoreCase(key)) {
                                return field;
                            }
                        }
                    } else if (field.getValue() instanceof String) {
                        if (((String) field.getValue()).equalsIgnoreCase(key)) {
                            return field;
                        }
                    }
                }
            } else if (field.getFieldType().equals("VideoPicker")) {
                if (field.getValue() != null) {
                    if (String.valueOf(field.getValue()).equalsIgnoreCase(key)) {
                        return field;
                    }
                }
            } else if (field.getFieldType().equals("InlinePhoto")) {
                if (field.getValue() != null) {
                    if (String.valueOf(field.getValue()).equalsIgnoreCase(key)) {
                        return field;
                    }
                }
            } else if (field.getFieldType().equals("MultiPhotoPicker")) {
                if (field.getValue() != null) {
                    if (field.getValue() instanceof ArrayList) {
                        ArrayList<MultiPhoto> jArray = (ArrayList<MultiPhoto>) field.getValue();
                        for (MultiPhoto m : jArray) {
                            try {
                                String s = m.getPhoto();
                                if (s.equalsIgnoreCase(key)) {
                                    return field;
                                }
                            } catch (Exception ex) {
                                Utilities.logException(ex);
                                Utilities.logError("Form", "fieldValuesToJson(): MultiPhotoPicker, Error getting value " + ex.getMessage());
                            }
                        }
                    } else if (field.getValue() instanceof JSONArray) {
                        JSONArray jArray = (JSONArray) field.getValue();
                        for (int i = 0; i < jArray.length(); i++) {
                            try {
                                JSONObject json = jArray.getJSONObject(i);
                                String s = json.getString("photo");
                                if (s.equalsIgnoreCase(key)) {
                                    return field;
                                }
                            } catch (JSONException ex) {
                                Utilities.logException(ex);
                                Utilities.logError("Form", "fieldValuesToJson(): MultiPhotoPicker, Error getting value " + ex.getMessage());
                            }
                        }
                    }
                }
            } else if (field.getFieldType().equals("AudioPicker")) {
                if (field.getValue() != null) {
                    if (String.valueOf(field.getValue()).equalsIgnoreCase(key)) {
                        return field;
                    }
                }
            } else if (field.getFieldType().equals("SignatureCapture")) {
                if (field.getValue() != null) {
                    if (String.valueOf(field.getValue()).equalsIgnoreCase(key)) {
                        return field;
                    }
                }
            } else if (field.getFieldType().equals("SubFormPicker")) {

                if (field.getSubformPages() != null) {

                    for (SubForm f : field.getSubformPages()) {

                        for (Section s : f.getSection()) {

                            // Overwritten for each subform section, so a match returns at once and
                            // a miss leaves null for the next field.
                            found_field = findMissingMediaBySectionSubForm(s, key);
                            if (found_field == null) {
                                if (s.isRepeatable() && s.getRepeatingSections() != null) {
                                    for (Section rs : s.getRepeatingSections()) {
                                        found_field = findMissingMediaBySectionSubForm(rs, key);
                                        if (found_field != null) {
                                            return found_field;
                                        }
                                    }
                                }
                            } else {
                                return found_field;
                            }
                        }
                    }
                }
            }
        }

        return found_field;
    }

    /**
     * Finds which field owns a media file name. It searches each top-level section and then its
     * repeating copies, and returns the first match or null.
     */
    public Field findMissingMedia(String key) {

        Field found_field = null;

        for (Page page : getPage()) {

            for (Section section : page.getSection()) {

                found_field = findMissingMediaBySection(section, key);
                if (found_field == null) {
                    if (section.isRepeatable() && section.getRepeatingSections() != null) {
                        for (Section rs : section.getRepeatingSections()) {
                            found_field = findMissingMediaBySection(rs, key);
                            if (found_field != null) {
                                return found_field;
                            }
                        }
                    }
                } else {
                    return found_field;
                }
            }
        }
        return found_field;
    }

    /**
     * Writes one section's fields into fieldValues and collects their metadata. hasMetaData is
     * passed in and returned so the caller can carry it across many sections; here it only ever
     * changes from false to true. List-picker selections go into formMetaDataObject, and field
     * metadata is appended to fieldMetaDataArray. Any exception is logged, and the values written
     * so far are kept.
     */
    private boolean formValuesToJSONObject(Section section, JSONObject fieldValues, boolean hasMetaData, JSONArray fieldMetaDataArray, JSONObject formMetaDataObject) throws JSONException {

        try {
            for (Field field : section.getField()) {

                String fieldType = field.getFieldType();
                // hidden fields are skipped unless the section includes hidden data; labels are always kept
                if ((!field.getHidden() && !field.isSectionHidden()) || section.includeHiddenData() || fieldType.equalsIgnoreCase("TextLabel") || fieldType.equalsIgnoreCase("ComputedLabel")) {

                    // Subform pickers get their metadata later, from subFormFieldMetaData, and
                    // only when they have data.
                    boolean isSubFormPicker = fieldType.equals("SubFormPicker");
                    if (!isSubFormPicker) {

                        // field level metadata collected into the form metadata
                        if ((field.isCaptureGeoLocation() && field.getLocation() != null)
                                || (field.getHideOnReport() != null && field.getHideOnReport())
                                || (field.isCaptureTimeStamp() && !stringIsBlank(field.getTimestamp()))
                                || (field.isHidden() && section.includeHiddenData())) {

                            JSONObject fieldMetaDataObject = new JSONObject();
                            fieldMetaDataObject.put("fieldKey", field.getFieldKey());
                            hasMetaData = true;

                            if (field.isCaptureGeoLocation() && (field.getLocation() != null)) {
                                JSONObject obj = new JSONObject();
                                FastFieldLocation fl = field.getLocation();
                                // The location is written only when both latitude and longitude
                                // are non-zero. Otherwise the entry keeps just its key and its
                                // other parts.
                                if (fl != null && fl.getLatitude() != 0 && fl.getLongitude() != 0) {
                                    obj.put("horizontal_accuracy", fl.getHorizontal_accuracy());
                                    obj.put("vertical_accuracy", fl.getVertical_accuracy());
                                    obj.put("latitude", fl.getLatitude());
                                    obj.put("longitude", fl.getLongitude());
                                    fieldMetaDataObject.put("location", obj);
                                }
                            }

                            if (field.isCaptureTimeStamp() && !stringIsBlank(field.getTimestamp())) {
                                fieldMetaDataObject.put("timestamp", field.getTimestamp());
                            }

                            if (field.getHideOnReport() != null && field.getHideOnReport()) {
                                fieldMetaDataObject.put("hideOnReport", field.getHideReportTypes() == null ? "" : field.getHideReportTypes());
                            }

                            // A field that is hidden in a section that includes hidden data gets
                            // an entry holding only its key. Unlike subFormFieldMetaDataBySection,
                            // no hidden:true flag is added.
                            fieldMetaDataArray.put(fieldMetaDataObject);
                        }
                    }

                    // Excluded fields still get their metadata above, but no value.
                    if (!field.getExcludeOnSync()) {

                        String fieldKey = field.getFieldKey();
                        // Copy fields carry the copy's suffix in their keys. The suffix is cut off
                        // so each copy's values use the base keys; for example qty_2 with suffix
                        // _2 becomes qty inside that copy's fields object.
                        if (section.isRepeatable() && !stringIsBlank(section.getAppended())) {
                            fieldKey = fieldKey.substring(0, fieldKey.length() - section.getAppended().length());
                        }

                        if (fieldType.equals("RequiredAcknowledgment") || fieldType.equals("SwitchPicker")) {

                            if (field.getValue() != null) {
                                fieldValues.put(fieldKey, field.getValue());
                            }

                        } else if (fieldType.equals("SingleLineEntryAlpha") ||
                                fieldType.equals("WebLink") ||
                                fieldType.equals("BarCodeReader") ||
                                fieldType.equals("NFCReader") ||
                                fieldType.equals("MultiLineEntry")) {

                            if (!stringIsBlank(field.getValue())) {
                                fieldValues.put(fieldKey, field.getValue());
                            }

                        } else if (fieldType.equals("SingleLineEntryNumeric")) {

                            // If plain parsing fails and the text contains a comma, the comma is
                            // read as a decimal point, so "3,5" is written as 3.5. Other text that
                            // cannot be parsed is logged and left out.
                            if (!stringIsBlank(field.getValue())) {

                                if (field.getValue() instanceof String) {
                                    try {
                                        Double dVal = Double.parseDouble((String) field.getValue());
                                        fieldValues.put(fieldKey, dVal);

                                    } catch (Exception ex) {
                                        Utilities.logException(ex);
                                        Utilities.logError("Form", "formValuesToJSONObject(): SingleLineEntryNumeric, Error converting value to Double - " + field.getValue());
                                        try {
                                            String dValStr = (String) field.getValue();
                                            if (dValStr != null) {
                                                if (dValStr.contains(",")) {
                                                    double parsedValue = Double.parseDouble(dValStr.replace(",", "."));
                                                    fieldValues.put(fieldKey, parsedValue);
                                                }
                                            }
                                        } catch (Exception ex2) {
                                            Utilities.logError("Form", "formValuesToJSONObject(): SingleLineEntryNumeric, Error converting value to Double - " + field.getValue());
                                        }
                                    }
                                } else {
                                    fieldValues.put(fieldKey, field.getValue());
                                }
                            }
                        } else if (fieldType.equals("ListPicker") || fieldType.equals("GlobalListPicker") || fieldType.equals("LookupListPicker")) {

                            // The value is read as a list of DataSource. selectedNames holds each
                            // entry's getValue, selectedValues its getName, and selectedScores its
                            // number value as text. The payload value itself is the list of
                            // getValue results.
                            if (field.getValue() != null) {

                                ArrayList<String> values = new ArrayList<String>();
                                ArrayList<String> selectedDescriptions = new ArrayList<String>();
                                ArrayList<String> selectedTerms = new ArrayList<String>();
                                ArrayList<String> selectedScores = new ArrayList<String>();
                                for (DataSource ds : (ArrayList<DataSource>) field.getValue()) {

                                    selectedDescriptions.add(ds.getValue());
                                    selectedTerms.add(ds.getName());
                                    selectedScores.add(String.valueOf(ds.getNumberValue()));

                                    values.add(ds.getValue());
                                }

                                // For global and lookup pickers, the field's data source is set to
                                // null once the selection has been read.
                                if (fieldType.equals("GlobalListPicker") || fieldType.equals("LookupListPicker")) {
                                    field.setDataSource(null);
                                }

                                // selection details of the list picker go into the form metadata
                                try {
                                    JSONObject obj = new JSONObject();
                                    obj.put("selectedNames", new JSONArray(selectedDescriptions));
                                    obj.put("selectedValues", new JSONArray(selectedTerms));
                                    obj.put("selectedScores", new JSONArray(selectedScores));

                                    // Stored under the full field key, suffix included, unlike the
                                    // value below. Copies of a repeating section therefore get
                                    // separate metadata entries.
                                    formMetaDataObject.put(field.getFieldKey(), obj);
                                } catch (Exception ex) {
                                }

                                fieldValues.put(fieldKey, new JSONArray(values));
                            }

                        } else if (fieldType.equals("DatePicker")) {

                            if (!stringIsBlank(field.getValue())) {
                                fieldValues.put(fieldKey, field.getValue());
                            }

                        } else if (fieldType.equals("PhotoPicker")) {

                            if (field.getValue() != null) {

                                if (field.getValue() instanceof ArrayList) {
                                    ArrayList<String> alist = (ArrayList<String>) field.getValue();
                                    if (alist.size() > 0) {
                                        String fileName = alist.get(0);
                                        fieldValues.put(fieldKey, fileName);
                                    }
                                } else if (field.getValue() instanceof String) {
                                    fieldValues.put(fieldKey, field.getValue());
                                }
                            }

                        } else if (fieldType.equals("MultiPhotoPicker")) {

                            if (field.getValue() != null) {

                                // Each photo is written as an object with its comment and photo
                                // name.
                                ArrayList<MultiPhoto> mediaFiles = (ArrayList<MultiPhoto>) field.getValue();
                                if (mediaFiles != null) {
                                    JSONArray array = new JSONArray();
                                    for (MultiPhoto mp : mediaFiles) {
                                        JSONObject obj = new JSONObject();
                                        obj.put("comment", mp.getComment());
                                        obj.put("photo", mp.getPhoto());
                                        array.put(obj);
                                    }

                                    fieldValues.put(fieldKey, array);
                                }
                            }
                        } else if (fieldType.equals("LocationPicker")) {

                            // Unlike in fieldValuesToJson, the location is written as an object
                            // with accuracy values, latitude and longitude.
                            if (field.getValue() != null) {

                                JSONObject obj = new JSONObject();
                                FastFieldLocation fl = (FastFieldLocation) field.getValue();
                                obj.put("horizontal_accuracy", fl.getHorizontal_accuracy());
                                obj.put("vertical_accuracy", fl.getVertical_accuracy());
                                obj.put("latitude", fl.getLatitude());
                                obj.put("longitude", fl.getLongitude());
                                fieldValues.put(fieldKey, obj);
                            }

                        } else if (fieldType.equals("InlinePhoto")) {

                            // An annotated and modified photo is written only if its file exists
                            // in this form's media folder; otherwise its value is cleared and
                            // nothing is written. An unmodified photo, a non-annotatable photo, or
                            // a blank value writes the default value instead.
                            if (!stringIsBlank(field.getValue()) && !field.getExcludeOnSync()) {

                                if (field.getAllowAnnotation() && field.getModified()) {
                                    String filePath = new File(this.mediaDirectory(), (String) field.getValue()).getPath();
                                    File file = new File(filePath);

                                    if (file.exists()) {
                                        fieldValues.put(fieldKey, field.getValue());
                                    } else {
                                        field.setValue("");
                                    }
                                } else {
                                    if (!stringIsBlank(field.getDefaultValue())) {
                                        fieldValues.put(fieldKey, field.getDefaultValue());
                                    }
                                }
                            } else {
                                fieldValues.put(fieldKey, field.getDefaultValue());
                            }

                        } else if (fieldType.equals("AudioPicker")) {

                            if (field.getValue() != null) {

                                fieldValues.put(fieldKey, field.getValue());
                            }
                        } else if (fieldType.equals("TextLabel")) {

                            if (field.getValue() != null) {
                                fieldValues.put(fieldKey, field.getValue());
                            }

                        } else if (fieldType.equals("SignatureCapture")) {

                            if (field.getValue() != null) {

                                fieldValues.put(fieldKey, field.getValue());
                            }

                        } else if (fieldType.equals("DocumentViewer")) {

                            if (field.getValue() != null) {

                                fieldValues.put(fieldKey, field.getValue());

                            } else if (field.getDefaultValue() != null) {

                                fieldValues.put(fieldKey, field.getDefaultValue());
                            }

                        } else if (fieldType.equals("RatingSelector")) {

                            if (field.getValue() != null) {

                                fieldValues.put(fieldKey, field.getValue());
                            }

                        } else if (fieldType.equals("ThreeState")) {

                            if (field.getValue() != null) {

                                fieldValues.put(fieldKey, field.getValue());
                            }

                        } else if (fieldType.equals("ComputedLabel")) {

                            // Android's org.json rejects NaN and infinite doubles with a
                            // JSONException. Writing 0 instead keeps that exception from ending
                            // the whole section.
                            if (field.getValue() != null) {

                                if (field.getValue() instanceof Double && (Double.isInfinite((Double)field.getValue()) || Double.isNaN((Double)field.getValue()))) {

                                    fieldValues.put(fieldKey, 0);

                                } else {

                                    fieldValues.put(fieldKey, field.getValue());
                                }
                            }

                        } else if (fieldType.equals("Variable")) {

                            try {

                                // A field keyed Username (in any case) is never written as a
                                // variable value. When the field has a filter key, the key is
                                // first passed through Utilities.createValidKeyName.
                                if (field.getValue() != null && !field.getFieldKey().equalsIgnoreCase("Username")) {

                                    if (stringIsBlank(field.getFieldFilterKey())) {
                                        fieldValues.put(fieldKey, field.getValue());
                                    } else {
                                        String fixedKey = Utilities.createValidKeyName(fieldKey);
                                        fieldValues.put(fixedKey, field.getValue());
                                    }
                                }

                            } catch (Exception ex) {
                                // On any failure, the variable is reset to 0 on the field itself
                                // and written under the cleaned key.
                                Utilities.logError("Form", "formValuesToJSONObject(), VARIABLE - exception :" + ex.getMessage());

                                field.setValue((double) 0);

                                String fixedKey = Utilities.createValidKeyName(fieldKey);
                                fieldValues.put(fixedKey, field.getValue());
                            }

                        } else if (fieldType.equals("SubFormPicker")) {

                            // Subform data is built with the exclude-on-sync filter on. Page
                            // metadata is added to fieldMetaDataArray only when at least one page
                            // produced data.
                            if (field.getSubformPages() != null && field.getSubformPages().size() > 0) {

                                JSONArray subFormData = saveSubFormData(field, true);
                                if (subFormData.length() > 0) {
                                    if (field.getSubForm().getValueMask() != null && !field.getSubForm().getValueMask().isEmpty()) {
                                        JSONArray array = extractSubFormValueMask(field, subFormData);
                                        fieldValues.put(fieldKey, array);
                                    } else {
                                        fieldValues.put(fieldKey, subFormData);
                                    }

                                    if (subFormFieldMetaData(field, fieldMetaDataArray)) {
                                        hasMetaData = true;
                                    }
                                }
                            }

                        } else if (fieldType.equals("FormattedInput")) {

                            if (!stringIsBlank(field.getValue())) {
                                fieldValues.put(fieldKey, FormattedInput.fillValueWithMask(String.valueOf(field.getValue()), field.getDisplayMask()));
                            }

                        } else if (fieldType.equals("VideoPicker")) {

                            if (field.getValue() != null) {

                                fieldValues.put(fieldKey, field.getValue());
                            }
                        } else {

                            Utilities.logInfo("Utilities:formValuesToJson", "invalid fieldType: " + fieldType);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Utilities.logError("Form", "formValuesToJSONObject(), exception :" + ex.getMessage());
        }

        return hasMetaData;
    }

    /**
     * Builds the submission payload: header values (account, user, form, ids, version, timestamps,
     * display reference), each section's field values, form metadata with device details and field
     * metadata, alert results and workflow stages. The form argument is used only to evaluate
     * alert triggers. Everything else is read from this object.
     */
    public JSONObject formValuesToJSONObject(Form form, Activity activity) throws JSONException {

        JSONObject fieldValues = new JSONObject();
        JSONObject formMetaDataObject = new JSONObject();

        boolean hasMetaData = false;

        try {
            // Device details are gathered once, through the activity, and kept on the form. Any
            // failure here, including a null activity, only leaves deviceMetaData out.
            if (getDeviceInfo() == null) {
                LibraryUtils libraryUtils = new LibraryUtils(activity.getApplicationContext());
                setDeviceInfo(libraryUtils.getDeviceInfo(activity));
            }

            if (getDeviceInfo() != null) {

                JSONObject deviceMetaDataObject = new JSONObject();

                deviceMetaDataObject.put("appType", "Android");
                deviceMetaDataObject.put("appName", getDeviceInfo().getAppName());
                deviceMetaDataObject.put("appVersion", getDeviceInfo().getAppVersion());

                deviceMetaDataObject.put("device", getDeviceInfo().getDevice());
                deviceMetaDataObject.put("sdkInt", getDeviceInfo().getSdkInt());
                deviceMetaDataObject.put("sdkRelease", getDeviceInfo().getRelease());
                deviceMetaDataObject.put("brand", getDeviceInfo().getBrand());
                deviceMetaDataObject.put("manufacturer", getDeviceInfo().getManufacturer());
                deviceMetaDataObject.put("model", getDeviceInfo().getModel());
                deviceMetaDataObject.put("product", getDeviceInfo().getProduct());
                deviceMetaDataObject.put("totalMemoryMb", getDeviceInfo().getTotalMemoryMb());
                deviceMetaDataObject.put("freeMemoryMb", getDeviceInfo().getFreeMemoryMb());
                deviceMetaDataObject.put("totalDiskMb", getDeviceInfo().getTotalDiskMb());
                deviceMetaDataObject.put("freeDiskMb", getDeviceInfo().getFreeDiskMb());

                formMetaDataObject.put("deviceMetaData", deviceMetaDataObject);
            }

        } catch (Exception ex) { }

        formMetaDataObject.put("startFormTimeStamp", this.getCreationTimeStamp());
        formMetaDataObject.put("endFormTimeStamp", this.getSubmissionTimeStamp());

        fieldValues.put("accountId", GlobalState.getInstance().currentAccountId);
        fieldValues.put("isWebForm", false);
        // JSONObject.put replaces an existing key, so the later userId put overwrites this value
        // with the global current user id.
        fieldValues.put("userId", this.getUserId());

        if (!stringIsBlank(getUserName())) {
            fieldValues.put("userName", this.getUserName());
        } else {
            fieldValues.put("userName", GlobalState.getInstance().currentUserName);
        }

        fieldValues.put("formMetaData", formMetaDataObject);
        fieldValues.put("formId", getFormId());

        // An empty name base is filled from the form name, and the change stays on the form.
        if (stringIsBlank(getDisplayMaskNameBase())) {
            setDisplayMaskNameBase(getFormName());
        }
        fieldValues.put("formName", getDisplayMaskNameBase());

        fieldValues.put("submissionId", getSubmissionId());
        fieldValues.put("userId", GlobalState.getInstance().currentUserId);
        fieldValues.put("emailRecipientsOnSubmit", getEmailRecipientsOnSubmit());
        fieldValues.put("dispatchId", getDispatchId());
        fieldValues.put("formVersion", getVersion());
        // Computed now from the current field values through renderFormDisplayMask.
        fieldValues.put("displayReferenceValue", renderFormDisplayMask());
        fieldValues.put("creationTimeStamp", getCreationTimeStamp());
        fieldValues.put("submissionTimeStamp", getSubmissionTimeStamp());
        fieldValues.put("startFormTimeStamp", getCreationTimeStamp());
        fieldValues.put("endFormTimeStamp", getSubmissionTimeStamp());
        fieldValues.put("updatedAt", getSubmissionTimeStamp());
        // Left out only when tokenId is null. A form loaded from JSON has an empty string, not
        // null, when the key was missing.
        if (getTokenId() != null) {
            fieldValues.put("tokenId", getTokenId());
        }

        // A sequence number of 0 counts as unset and is left out.
        if (getSequenceNumber() != 0){
            fieldValues.put("sequenceNumber", getSequenceNumber());
        }

        if(getResubmit()) {
            fieldValues.put("resubmit", true);
        }

        JSONArray fieldMetaDataObject = new JSONArray();
        // get the field values from each section
        for (Page page : getPage()) {
            for (Section section : page.getSection()) {

                // A repeatable base section (blank suffix) is written as an array under its key:
                // its own values first, then one entry per copy with sectionCounter, appended and
                // fields. A repeatable section with a non-blank suffix writes nothing here.
                // Non-repeatable sections write their values straight into the top level.
                if (section.isRepeatable()) {
                    if (Utilities.stringIsBlank(section.getAppended())) {

                        JSONArray repValues = new JSONArray();

                        JSONObject repObj = new JSONObject();
                        JSONObject repObjVals = new JSONObject();

                        hasMetaData = formValuesToJSONObject(section, repObjVals, hasMetaData, fieldMetaDataObject, formMetaDataObject);

                        repObj.put("sectionCounter", section.getSectionCounter());
                        repObj.put("fields", repObjVals);

                        repValues.put(repObj);

                        if (section.getRepeatingSections() != null && section.getRepeatingSections().size() > 0) {
                            for (Section rs : section.getRepeatingSections()) {

                                JSONObject copyObj = new JSONObject();
                                JSONObject copyValues = new JSONObject();

                                hasMetaData = formValuesToJSONObject(rs, copyValues, hasMetaData, fieldMetaDataObject, formMetaDataObject);

                                copyObj.put("sectionCounter", rs.getSectionCounter());
                                copyObj.put("appended", rs.getAppended());
                                copyObj.put("fields", copyValues);
                                repValues.put(copyObj);
                            }
                        }

                        fieldValues.put(section.getSectionKey(), repValues);
                    }
                } else {

                    hasMetaData = formValuesToJSONObject(section, fieldValues, hasMetaData, fieldMetaDataObject, formMetaDataObject);
                }
            }
        }

        // fieldMetaData is attached only when some field produced metadata.
        if (hasMetaData) {
            formMetaDataObject.put("fieldMetaData", fieldMetaDataObject);
        }

        // Alert triggers are evaluated against the form argument, and the results are turned into
        // JSON. Any failure here is swallowed, and the payload then has no alerts key.
        try {
            RuleUtilities ru = new RuleUtilities();
            Form curForm = form;

            ArrayList<Alert> alertResults = curForm.getAlertResults();
            ru.performAllAlertTriggers(form, alertResults);
            JSONArray alertArray = ru.generateAlertJson(alertResults);

            if (alertArray != null) {
                fieldValues.put("alerts", alertArray);
            }
        } catch (Exception ex) {
        }

        // The workflow object is put into the payload first and filled afterwards. org.json keeps
        // the reference, so the later puts still appear in the payload. stages is added only when
        // the workflow has a stage list.
        if (workflowData != null) {

            JSONObject obj = new JSONObject();
            fieldValues.put("workflowData", obj);
            obj.put("stage", workflowData.getStage());
            obj.put("forwardTo", workflowData.getForwardTo());
            obj.put("forwardToEmail", workflowData.getForwardToEmail());

            JSONArray stageArray = new JSONArray();

            if (workflowData.getStages() != null) {

                for (Stage st : workflowData.getStages()) {
                    JSONObject o = new JSONObject();
                    o.put("name", st.getName());
                    o.put("comment", st.getComment());
                    o.put("creationTimeStamp", st.getCreationTimeStamp());
                    o.put("userName", st.getUserName());
                    o.put("userId", st.getUserId());
                    o.put("fullName", st.getFullName());
                    o.put("forwardTo", st.getForwardTo());
                    o.put("forwardToEmail", st.getForwardToEmail());

                    stageArray.put(o);
                }

                obj.put("stages", stageArray);
            }
        }

        return fieldValues;
    }

    /**
     * Writes one subform section's values into obj. With validate set, exclude-on-sync fields are
     * skipped. Fields without a value are always skipped, and hidden fields are skipped unless the
     * section includes hidden data. Copy suffixes are cut from keys as in formValuesToJSONObject.
     * Types not listed are written with their raw value. An error is logged and ends the section
     * part way.
     */
    private void saveSubFormDataBySection(Section section, JSONObject obj, boolean validate) {

        try {

            if (section != null) {

                if (section.getField() != null && section.getField().size() > 0) {

                    for (Field field : section.getField()) {

                        boolean exclude = false;
                        if (validate) {
                            if (field.getExcludeOnSync()) {
                                exclude = true;
                            }
                        }

                        if (field != null && field.getValue() != null && !exclude) {
                            // hidden fields are only kept when the section includes hidden data
                            if (!field.isHidden() || section.includeHiddenData()) {

                                String fieldKey = field.getFieldKey();
                                if (section.isRepeatable() && !Utilities.stringIsBlank(section.getAppended())) {
                                    fieldKey = fieldKey.substring(0, fieldKey.length() - section.getAppended().length());
                                }

                                String fieldType = field.getFieldType();

                                if (fieldType.equals("PhotoPicker")) {
                                    if (field.getValue() instanceof ArrayList) {
                                        ArrayList<String> mediaFiles = (ArrayList<String>) field.getValue();
                                        if (mediaFiles.size() > 0) {
                                            String imageFileName = mediaFiles.get(0);
                                            obj.put(fieldKey, imageFileName);
                                        }
                                    } else if (field.getValue() instanceof String) {
                                        obj.put(fieldKey, field.getValue());
                                    }
                                } else if (fieldType.equals("MultiPhotoPicker")) {

                                    if (field.getValue() != null) {
                                        ArrayList<MultiPhoto> mplist = (ArrayList<MultiPhoto>) field.getValue();
                                        if (mplist != null) {

                                            JSONArray array = new JSONArray();
                                            for (MultiPhoto mp : mplist) {
                                                JSONObject o = new JSONObject();
                                                o.put("comment", mp.getComment());
                                                o.put("photo", mp.getPhoto());
                                                array.put(o);
                                            }
                                            obj.put(fieldKey, array);
                                        }
                                    }
                                } else if (fieldType.equals("LocationPicker")) {

                                    if (field.getValue() != null) {

                                        JSONObject lo = new JSONObject();
                                        FastFieldLocation fl = (FastFieldLocation) field.getValue();
                                        lo.put("horizontal_accuracy", fl.getHorizontal_accuracy());
                                        lo.put("vertical_accuracy", fl.getVertical_accuracy());
                                        lo.put("latitude", fl.getLatitude());
                                        lo.put("longitude", fl.getLongitude());
                                        obj.put(fieldKey, lo);
                                    }

                                } else if (fieldType.equals("SingleLineEntryNumeric")) {

                                    if (!stringIsBlank(field.getValue())) {

                                        if (field.getValue() instanceof String) {
                                            try {
                                                Double dVal = Double.parseDouble((String)field.getValue());
                                                obj.put(fieldKey, dVal);

                                            } catch (Exception ex) {
                                                Utilities.logException(ex);
                                                Utilities.logError("Form", "saveSubFormDataBySection(): SingleLineEntryNumeric, Error converting value to Double - " + field.getValue());
                                            }
                                        } else {
                                            obj.put(fieldKey, field.getValue());
                                        }
                                    }
                                } else if (fieldType.equals("InlinePhoto") && !field.getExcludeOnSync()) {

                                    // A modified annotation is written only when its file exists;
                                    // otherwise its value is blanked and nothing is written. In
                                    // the other cases the default value is written. When validate
                                    // is off, an excluded InlinePhoto skips this branch and is
                                    // written raw by the final else.
                                    if (field.getAllowAnnotation() && field.getModified()) {

                                        if (!stringIsBlank(field.getValue())) {
                                            String filePath = new File(this.mediaDirectory(), (String) field.getValue()).getPath();
                                            File file = new File(filePath);

                                            if (file.exists()) {
                                                obj.put(fieldKey, field.getValue());
                                            } else {
                                                field.setValue("");
                                            }
                                        } else {
                                            obj.put(fieldKey, field.getDefaultValue());
                                        }
                                    } else {
                                        obj.put(fieldKey, field.getDefaultValue());
                                    }

                                } else if (fieldType.equals("RequiredAcknowledgment")) {
                                    if (field.getValue() != null) {
                                        obj.put(fieldKey, field.getValue());
                                    }

                                } else if (fieldType.equals("FormattedInput")) {

                                    if (!stringIsBlank(field.getValue())) {
                                        obj.put(fieldKey, FormattedInput.fillValueWithMask(String.valueOf(field.getValue()), field.getDisplayMask()));
                                    }

                                } else if (fieldType.equals("SingleLineEntryAlpha") ||
                                        fieldType.equals("BarCodeReader") ||
                                        fieldType.equals("NFCReader") ||
                                        fieldType.equals("MultiLineEntry") ||
                                        fieldType.equals("DatePicker")) {

                                    if (!stringIsBlank(field.getValue())) {
                                        obj.put(fieldKey, field.getValue());
                                    }

                                } else if (fieldType.equals("ListPicker") || fieldType.equals("GlobalListPicker") || fieldType.equals("LookupListPicker")) {

                                    if (field.getValue() != null) {

                                        ArrayList<String> values = new ArrayList<String>();
                                        ArrayList<DataSource> dataSource = (ArrayList<DataSource>) field.getValue();
                                        if (dataSource != null && dataSource.size() > 0) {

                                            for (DataSource ds : dataSource) {
                                                values.add(ds.getValue());
                                            }
                                            JSONArray array = new JSONArray(values);
                                            obj.put(fieldKey, array);
                                        }
                                    }

                                } else if (fieldType.equals("Variable")) {

                                    // Uses the same key handling and the same fallback to 0 as the
                                    // variable branch in formValuesToJSONObject, but without the
                                    // Username exclusion.
                                    try {

                                        if (field.getValue() != null) {

                                            if (stringIsBlank(field.getFieldFilterKey())) {
                                                obj.put(fieldKey, field.getValue());
                                            } else {
                                                String fixedKey = Utilities.createValidKeyName(fieldKey);
                                                obj.put(fixedKey, field.getValue());
                                            }
                                        }

                                    } catch (Exception ex) {
                                        Utilities.logError("Form", "formValuesToJSONObject(), VARIABLE - exception :" + ex.getMessage());

                                        field.setValue((double) 0);

                                        String fixedKey = Utilities.createValidKeyName(fieldKey);
                                        obj.put(fixedKey, field.getValue());
                                    }

                                } else {

                                    obj.put(fieldKey, field.getValue());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("Form", "saveSubFormDataBySection() " + ex.getMessage());
        }
    }

    /**
     * Used by fieldValuesToJson, with the exclude-on-sync filter off.
     */
    private JSONArray saveSubFormData(Field field){
        return saveSubFormData(field, false);
    }

    /**
     * Turns each saved subform page into one JSON object, returned in page order. Null pages and
     * pages without sections are skipped, so the array can be shorter than the page list.
     * Repeatable base sections become arrays under their key, as in the main payload. Fields of
     * other sections are merged flat into the page object, so equal keys in two sections overwrite
     * each other.
     */
    private JSONArray saveSubFormData(Field field, boolean validate) {
        JSONArray array = new JSONArray();

        try {

            if (field.getSubformPages() != null) {
                for (SubForm subform : field.getSubformPages()) {

                    if (subform != null && subform.getSection() != null && subform.getSection().size() > 0) {

                        JSONObject subformObj = new JSONObject();

                        for (Section s : subform.getSection()) {

                            if (s.isRepeatable()) {

                                if (Utilities.stringIsBlank(s.getAppended())) {

                                    JSONArray repValues = new JSONArray();

                                    JSONObject repObj = new JSONObject();
                                    JSONObject repObjVals = new JSONObject();

                                    saveSubFormDataBySection(s, repObjVals, validate);

                                    repObj.put("sectionCounter", s.getSectionCounter());
                                    repObj.put("fields", repObjVals);

                                    repValues.put(repObj);

                                    if (s.isRepeatable() && s.getRepeatingSections() != null && s.getRepeatingSections().size() > 0) {
                                        for (Section rs : s.getRepeatingSections()) {

                                            JSONObject copyObj = new JSONObject();
                                            JSONObject copyValues = new JSONObject();

                                            saveSubFormDataBySection(rs, copyValues, validate);

                                            copyObj.put("sectionCounter", rs.getSectionCounter());
                                            copyObj.put("appended", rs.getAppended());
                                            copyObj.put("fields", copyValues);
                                            repValues.put(copyObj);
                                        }
                                    }

                                    subformObj.put(s.getSectionKey(), repValues);
                                }
                            } else {

                                saveSubFormDataBySection(s, subformObj, validate);
                            }
                        }
                        array.put(subformObj);
                    }
                }
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("Form", "saveSubFormData() " + ex.getMessage());
        }

        return array;
    }

    /**
     * Appends a metadata entry for each field that captures location or timestamp, is hidden on
     * reports, or is hidden in a section that includes hidden data. Unlike the main-form check, a
     * capture flag alone is enough, so an entry may hold only fieldKey, and coordinates of zero
     * are still written. Hidden fields are marked hidden:true. Returns true once any entry was
     * added; otherwise returns the incoming flag.
     */
    private boolean subFormFieldMetaDataBySection(Section section, JSONArray subformfieldMetaDataArray, boolean hasMetaData) throws JSONException{

        if (section != null && section.getField() != null && section.getField().size() > 0) {

            for (Field field : section.getField()) {

                if (field.isCaptureGeoLocation() || field.isCaptureTimeStamp() || (field.getHideOnReport() != null && field.getHideOnReport()) || (field.isHidden() && section.includeHiddenData())) {

                    JSONObject fieldMetaDataObject = new JSONObject();
                    fieldMetaDataObject.put("fieldKey", field.getFieldKey());

                    if (field.isCaptureGeoLocation() && (field.getLocation() != null)) {
                        JSONObject obj = new JSONObject();
                        FastFieldLocation fl = field.getLocation();
                        if (fl != null) {
                            obj.put("horizontal_accuracy", fl.getHorizontal_accuracy());
                            obj.put("vertical_accuracy", fl.getVertical_accuracy());
                            obj.put("latitude", fl.getLatitude());
                            obj.put("longitude", fl.getLongitude());

                            fieldMetaDataObject.put("location", obj);
                        }
                    }

                    if (field.isCaptureTimeStamp() && !stringIsBlank(field.getTimestamp())) {
                        fieldMetaDataObject.put("timestamp", field.getTimestamp());
                    }

                    if (field.isHidden() && section.includeHiddenData()) {
                        fieldMetaDataObject.put("hidden", true);
                    }

                    if (field.getHideOnReport() != null && field.getHideOnReport()) {
                        fieldMetaDataObject.put("hideOnReport", field.getHideReportTypes() == null ? "" : field.getHideReportTypes());
                    }

                    subformfieldMetaDataArray.put(fieldMetaDataObject);
                    hasMetaData = true;
                }
            }
        }

        return hasMetaData;
    }

    /**
     * Groups subform metadata per saved page under "<fieldKey>_<n>", where n counts pages from 1,
     * including pages that produced nothing. Example: picker items with three pages, where only
     * page 2 has metadata, gives {fieldKey: items, subformData: [{items_2: [...]}]}. The object is
     * added to fieldMetaDataArray only when some entry was found.
     */
    private boolean subFormFieldMetaData(Field field, JSONArray fieldMetaDataArray) {
        JSONObject fieldMetaDataObject = new JSONObject();
        boolean hasMetaData = false;

        try {
            fieldMetaDataObject.put("fieldKey", field.getFieldKey());

            ArrayList<SubForm> subformPages = field.getSubformPages();
            if (subformPages != null) {
                int pageCounter = 1;

                JSONArray pageDataArray  = new JSONArray();
                // iterate through the subform pages
                for (SubForm page : subformPages) {

                    JSONObject pageDataObject = new JSONObject();
                    JSONArray subformfieldMetaDataArray = new JSONArray();

                    if (page.getSection() != null && page.getSection().size() > 0) {
                        // iterate through all the sections on this page

                        for (Section section : page.getSection()) {

                            // For a repeatable section with a copy list, only the copies are
                            // scanned, not the base section itself. A repeatable section without a
                            // copy list is scanned like a plain one.
                            if (section.isRepeatable() && section.getRepeatingSections() != null) {

                                for (Section rs : section.getRepeatingSections()) {

                                    hasMetaData = subFormFieldMetaDataBySection(rs, subformfieldMetaDataArray, hasMetaData);
                                }

                            } else {
                                hasMetaData = subFormFieldMetaDataBySection(section, subformfieldMetaDataArray, hasMetaData);
                            }
                        }
                    }

                    if(subformfieldMetaDataArray.length() > 0){

                        pageDataObject.put(field.getFieldKey()+"_"+pageCounter,subformfieldMetaDataArray);
                        pageDataArray.put(pageDataObject);
                    }

                    ++pageCounter;
                }
                if(pageDataArray.length() > 0){

                    fieldMetaDataObject.put("subformData", pageDataArray);
                }
            }

            if (hasMetaData) {
                fieldMetaDataArray.put(fieldMetaDataObject);
            }

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("Form", "subFormFieldMetaData() " + ex.getMessage());
        }

        return hasMetaData;
    }

    /**
     * Renders the subform value mask once per page object. Each $key$ whose value in that object
     * exists and is not a JSONArray is replaced with its text, and unfilled tokens are then
     * removed. Pages where no token was filled are dropped, so the result can have fewer entries
     * than subFormData. Example: mask "$name$ x $qty$" with page {name: Pump, qty: 2} gives "Pump
     * x 2".
     */
    private JSONArray extractSubFormValueMask(Field field, JSONArray subFormData) throws JSONException {
        JSONArray array = new JSONArray();

        for (int i = 0; i < subFormData.length(); i++) {
            JSONObject obj = subFormData.getJSONObject(i);

            String displayMaskValue = field.getSubForm().getValueMask();

            boolean found = false;
            ArrayList<String> displayMaskKeys = new ArrayList<String>();

            Pattern MY_PATTERN = Pattern.compile("\\$(\\w*?)\\$");
            Matcher m = MY_PATTERN.matcher(displayMaskValue);
            while (m.find()) {
                String s = m.group().replace("$", "");
                if (s.length() > 0) {
                    displayMaskKeys.add(s);
                }
            }

            for (String key : displayMaskKeys) {
                if (obj.has(key)) {

                    Object value = obj.get(key);

                    if (value != null && !(value instanceof JSONArray)) {
                        String mask = "$" + key + "$";
                        displayMaskValue = displayMaskValue.replace(mask, String.valueOf(value));
                        found = true;
                    }
                }
            }
            if (found) {

                for (String key : displayMaskKeys) {
                    String mask = "$" + key + "$";
                    displayMaskValue = displayMaskValue.replace(mask, "");
                }

                array.put(displayMaskValue);
            }
        }

        return array;
    }

    /**
     * Returns the value of the first field whose key matches exactly (case-sensitive, unlike
     * getField), checking each top-level section and then its copies. Date pickers return
     * DatePicker.getDateOrTime output. Formatted inputs return masked text only at top level; a
     * copy's value is returned raw. Returns null when no field matches or when the value is null.
     */
    private Object getFieldValue(String fieldKey) {

        for (Page page : getPage()) {
            for (Section section : page.getSection()) {
                for (Field f : section.getField()) {
                    if (f.getFieldKey().equals(fieldKey)) {
                        if (f.getFieldType().equalsIgnoreCase("DatePicker")) {
                            return DatePicker.getDateOrTime(f);
                        } else if (f.getFieldType().equalsIgnoreCase("FormattedInput")) {
                            return f.getValue() == null ? null : FormattedInput.fillValueWithMask(String.valueOf(f.getValue()), f.getDisplayMask());
                        } else {
                            return f.getValue();
                        }
                    }
                }

                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section rs : section.getRepeatingSections()) {
                        Iterator<Field> nextRep = rs.getField().iterator();
                        while (nextRep.hasNext()) {
                            Field f = nextRep.next();
                            if (!f.getFieldKey().equals(fieldKey)) {
                                continue;
                            }
                            if (f.getFieldType().equalsIgnoreCase("DatePicker")) {
                                return DatePicker.getDateOrTime(f);
                            } else {
                                return f.getValue();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sets the value on the first exact-key match, in the same order as getFieldValue, and stops.
     * An unknown key changes nothing. Subform fields are not reached; setSubFormField handles
     * those.
     */
    public void setFieldValue(String key, Object value) {

        for (Page page : getPage()) {
            for (Section section : page.getSection()) {
                for (Field field : section.getField()) {
                    if (field.getFieldKey().equals(key)) {
                        field.setValue(value);
                        return;
                    }
                }

                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section rs : section.getRepeatingSections()) {
                        for (Field f : rs.getField()) {
                            if (f.getFieldKey().equals(key)) {
                                f.setValue(value);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the picker by key and uses the global current subform index to choose the saved page.
     * It then sets the value on each field in that page whose trimmed key equals key, in plain
     * sections and in copies. Nothing happens when the picker or the page is missing.
     */
    public void setSubFormField(String subformKey, String key, Object value) {

        Field field = this.getField(subformKey);
        if (field != null) {
            SubForm subform = field.getSubformPage(GlobalState.getInstance().currentSubformIndex);
            if (subform != null) {

                for (Section s : subform.getSection()) {

                    if (s != null) {

                        for (Field f : s.getField()) {
                            if (f != null) {
                                if (f.getFieldKey().trim().equals(key)) {
                                    f.setValue(value);
                                }
                            }
                        }
                    }
                    if (s.isRepeatable()) {
                        if (s.getRepeatingSections() != null) {
                            for (Section rs : s.getRepeatingSections()) {

                                for (Field f : rs.getField()) {
                                    if (f != null) {
                                        if (f.getFieldKey().trim().equals(key)) {
                                            f.setValue(value);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Case-insensitive lookup of the first field with the key, in page order, checking a section's
     * own fields before its copies. Subform fields are not searched. Many methods here rely on it,
     * and each call walks the whole tree again.
     */
    public Field getField(String fieldKey) {

        for (Page page : getPage()) {

            for (Section section : page.getSection()) {
                for (Field field : section.getField()) {
                    if (field.getFieldKey().equalsIgnoreCase(fieldKey)) {
                        return field;
                    }
                }

                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section rs : section.getRepeatingSections()) {
                        for (Field field : rs.getField()) {
                            if (field.getFieldKey().equalsIgnoreCase(fieldKey)) {
                                return field;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first field on the global current subform page whose trimmed key equals key
     * exactly. A section's plain fields are checked before its copies.
     */
    public Field getSubFormField(String subformKey, String key) {

        Field field = this.getField(subformKey);
        if (field != null) {
            SubForm subform = field.getSubformPage(GlobalState.getInstance().currentSubformIndex);
            if (subform != null) {

                for (Section s : subform.getSection()) {

                    if (s != null) {

                        for (Field f : s.getField()) {
                            if (f != null) {
                                if (f.getFieldKey().trim().equals(key)) {
                                    return f;
                                }
                            }
                        }

                        if (s.isRepeatable() && s.getRepeatingSections() != null) {

                            for (Section rs : s.getRepeatingSections()) {

                                for (Field f : rs.getField()) {
                                    if (f != null) {
                                        if (f.getFieldKey().trim().equals(key)) {
                                            return f;
                                        }
                                    }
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
     * Appends to the page list that both constructors create.
     */
    public void addPage(Page page) {
        this.page.add(page);
    }

    public String getReportTemplatePdf() {
        return reportTemplatePdf;
    }

    public void setReportTemplatePdf(String reportTemplatePdf) {
        this.reportTemplatePdf = reportTemplatePdf;
    }

    public boolean getIsSubForm() {
        return isSubForm;
    }

    public void setIsSubForm(boolean isSubForm) {
        this.isSubForm = isSubForm;
    }

    public int getFormId() {
        return formId;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    public String getMediaUploadEndpoint() {
        return mediaUploadEndpoint;
    }

    public void setMediaUploadEndpoint(String mediaUploadEndpoint) {
        this.mediaUploadEndpoint = mediaUploadEndpoint;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean getDeleteOnSubmission() {
        return deleteOnSubmission;
    }

    public void setDeleteOnSubmission(boolean deleteOnSubmission) {
        this.deleteOnSubmission = deleteOnSubmission;
    }

    public boolean getAllowFormSubmissionsWithErrors() {
        return allowFormSubmissionsWithErrors;
    }

    public void setAllowFormSubmissionsWithErrors(boolean allowFormSubmissionsWithErrors) {
        this.allowFormSubmissionsWithErrors = allowFormSubmissionsWithErrors;
    }

    public String getDisplayReferenceMask() {
        return displayReferenceMask;
    }

    public void setDisplayReferenceMask(String displayReferenceMask) {
        this.displayReferenceMask = displayReferenceMask;
    }

    public boolean getEnablePDFVisualValidation() {
        return enablePDFVisualValidation;
    }

    public void setEnablePDFVisualValidation(boolean enablePDFVisualValidation) {
        this.enablePDFVisualValidation = enablePDFVisualValidation;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getSubmitEndpoint() {
        return submitEndpoint;
    }

    public void setSubmitEndpoint(String submitEndpoint) {
        this.submitEndpoint = submitEndpoint;
    }

    public boolean getReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public ArrayList<Page> getPage() {
        return page;
    }

    public void setPage(ArrayList<Page> page) {
        this.page = page;
    }

    public boolean getIsValid() {
        return isValid;
    }

    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    public String getSubmissionId() {
        return submissionId;
    }

    public void setSubmissionId(String submissionId) {
        this.submissionId = submissionId;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getFormDef() {
        return formDef;
    }

    public void setFormDef(String formDef) {
        this.formDef = formDef;
    }

    public String getFormThumbnail() {
        return formThumbnail;
    }

    public void setFormThumbnail(String formThumbnail) {
        this.formThumbnail = formThumbnail;
    }

    /**
     * Private; within this class only formValuesToJSONObject reads it, for the
     * emailRecipientsOnSubmit entry.
     */
    private String getEmailRecipientsOnSubmit() {
        return emailRecipientsOnSubmit;
    }

    public void setEmailRecipientsOnSubmit(String emailRecipientsOnSubmit) {
        this.emailRecipientsOnSubmit = emailRecipientsOnSubmit;
    }

    public int getDispatchId() {
        return dispatchId;
    }

    public void setDispatchId(int dispatchId) {
        this.dispatchId = dispatchId;
    }

    public String getDispatchMessage() {
        return dispatchMessage;
    }

    public void setDispatchMessage(String dispatchMessage) {
        this.dispatchMessage = dispatchMessage;
    }

    public String getDisplayMaskNameBase() {
        return displayMaskNameBase;
    }

    public void setDisplayMaskNameBase(String displayMaskNameBase) {
        this.displayMaskNameBase = displayMaskNameBase;
    }

    public String getDisplayMaskValue() {
        return displayMaskValue;
    }

    public void setDisplayMaskValue(String displayMaskValue) {
        this.displayMaskValue = displayMaskValue;
    }

    public ArrayList<LookupField> getLookupMappings() {
        return lookupMappings;
    }

    public void setLookupMappings(ArrayList<LookupField> lookupMappings) {
        this.lookupMappings = lookupMappings;
    }

    public boolean hasLookups() {
        return ((lookupMappings != null && lookupMappings.size() > 0));
    }

    private DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    private void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    private String getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp(String creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    private String getSubmissionTimeStamp() {
        return submissionTimeStamp;
    }

    public void setSubmissionTimeStamp(String submissionTimeStamp) {
        this.submissionTimeStamp = submissionTimeStamp;
    }

    public boolean isNewSubForms() {
        return newSubForms;
    }

    private void setNewSubForms(boolean newSubForms) {
        this.newSubForms = newSubForms;
    }

    public long getSize() {
        return size;
    }

    private int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public Workflow getWorkflow() {
        return workflowData;
    }

    public void setWorkflow(Workflow workflowData) {
        this.workflowData = workflowData;
    }

    private String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    private int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getDispatchStatus() {
        return dispatchStatus;
    }

    public void setDispatchStatus(String dispatchStatus) {
        this.dispatchStatus = dispatchStatus;
    }

    public ArrayList<Variable> getVariables() {
        return this.variables;
    }

    public void setVariables(ArrayList<Variable> variables) {
        this.variables = variables;
    }

    /**
     * Inserts the section right after the first section whose key equals lastSectionKey exactly,
     * on the first page that has one. Example: keys [a, b, c] with lastSectionKey b give position
     * 2, so the order becomes [a, b, new, c]. The method returns right after the insert. No match
     * leaves the form unchanged.
     */
    public void addSectionAfter(String lastSectionKey, Section section) {

        for (Page page : getPage()) {
            int position = 0;
            for (Section s : page.getSection()) {
                if (s.getSectionKey().equals(lastSectionKey)) {
                    ++position;
                    page.addSection(position, section);
                    return;
                }
                ++position;
            }
        }
    }

    /**
     * Removes the first section, on any page, whose key equals the given section's key exactly,
     * even if it is a different object. The method returns straight after the removal, so the loop
     * does not continue over the changed list.
     */
    public void removeSection(Section section) {

        for (Page page : getPage()) {
            int position = 0;
            for (Section s : page.getSection()) {
                if (s.getSectionKey().equals(section.getSectionKey())) {
                    page.getSection().remove(position);
                    return;
                }
                ++position;
            }
        }
    }

    private Boolean getResubmit() {
        return resubmit;
    }

    public void setResubmit(Boolean resubmit) {
        this.resubmit = resubmit;
    }

    public ArrayList<FormRule> getRules() {
        return rules;
    }

    public void setRules(ArrayList<FormRule> rules) {
        this.rules = rules;
    }

    /**
     * Disables the fields of top-level sections and their repeating copies, and through
     * makeSubformReadOnly the fields of subform pickers, including pickers inside copies. The five
     * media types named in the checks keep their enabled state. A picker itself is not disabled;
     * only its subform fields are.
     */
    public void makeReadOnly() {

        for (Page page : getPage()) {

            for (Section section : page.getSection()) {

                if (section.isRepeatable()) {
                    if (section.getRepeatingSections() != null) {
                        for (Section rs : section.getRepeatingSections()) {
                            for (Field field : rs.getField()) {
                                if (field.getFieldType().equals("SubFormPicker")) {
                                    makeSubformReadOnly(field);
                                } else {
                                    if (!field.getFieldType().equals("MultiPhotoPicker") && !field.getFieldType().equals("PhotoPicker") && !field.getFieldType().equals("AudioPicker") && !field.getFieldType().equals("DocumentViewer") && !field.getFieldType().equals("VideoPicker")) {
                                        field.setEnabled(false);
                                    }
                                }
                            }
                        }
                    }
                }

                for (Field field : section.getField()) {
                    if (field.getFieldType().equals("SubFormPicker")) {
                        makeSubformReadOnly(field);
                    } else {
                        // media fields stay enabled
                        if (!field.getFieldType().equals("MultiPhotoPicker") && !field.getFieldType().equals("PhotoPicker") && !field.getFieldType().equals("AudioPicker") && !field.getFieldType().equals("DocumentViewer") && !field.getFieldType().equals("VideoPicker")) {
                            field.setEnabled(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Disables non-media fields in the picker's subform template, including its repeating copies.
     * When the global newSubForms flag is set and the value is a list, it also disables them in
     * each saved page's sections, read as lists of sections. Copies inside saved pages are not
     * visited.
     */
    private void makeSubformReadOnly(Field field) {

        if (field.getSubForm().getSection() != null) {
            for (Section s : field.getSubForm().getSection()) {

                if (s.isRepeatable()) {
                    if (s.getRepeatingSections() != null) {
                        for (Section rs : s.getRepeatingSections()) {
                            for (Field f : rs.getField()) {
                                if (!f.getFieldType().equals("MultiPhotoPicker") && !f.getFieldType().equals("PhotoPicker") && !f.getFieldType().equals("AudioPicker") && !f.getFieldType().equals("DocumentViewer") && !f.getFieldType().equals("VideoPicker")) {
                                    f.setEnabled(false);
                                }
                            }
                        }
                    }
                }

                for (Field f : s.getField()) {
                    if (!f.getFieldType().equals("MultiPhotoPicker") && !f.getFieldType().equals("PhotoPicker") && !f.getFieldType().equals("AudioPicker") && !f.getFieldType().equals("DocumentViewer") && !f.getFieldType().equals("VideoPicker")) {
                        f.setEnabled(false);
                    }
                }
            }
        }

        if (field.getValue() != null && field.getValue() instanceof ArrayList && GlobalState.getInstance().newSubForms) {

            ArrayList<ArrayList<Section>> subformPages = (ArrayList<ArrayList<Section>>) field.getValue();

            for (ArrayList<Section> sections : subformPages) {
                for (Section s : sections) {
                    for (Field f : s.getField()) {
                        // skip attachments
                        if (!f.getFieldType().equals("MultiPhotoPicker") && !f.getFieldType().equals("PhotoPicker") && !f.getFieldType().equals("AudioPicker") && !f.getFieldType().equals("DocumentViewer") && !f.getFieldType().equals("VideoPicker")) {
                            f.setEnabled(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects DocumentViewer and InlinePhoto fields that do not allow device upload, from
     * top-level sections and subform templates. Repeating copies are not included.
     */
    public ArrayList<Field> preLoadFields() {

        ArrayList<Field> fields = new ArrayList<Field>();

        for (Page page : getPage()) {

            for (Section section : page.getSection()) {

                for (Field field : section.getField()) {

                    if (field.getFieldType().equals("DocumentViewer") || field.getFieldType().equals("InlinePhoto")) {

                        if (!field.getAllowDeviceUpload()) {
                            fields.add(field);
                        }
                    } else if (field.getFieldType().equals("SubFormPicker")) {

                        preLoadSubFormFields(field, fields);
                    }
                }
            }
        }

        return fields;
    }

    /**
     * Only the plain sections of the subform template are scanned; their repeating copies are not.
     */
    private void preLoadSubFormFields(Field field, ArrayList<Field> fields) {
        if (field.getSubForm().getSection() != null) {
            for (Section s : field.getSubForm().getSection()) {

                for (Field f : s.getField()) {

                    if (f.getFieldType().equals("DocumentViewer") || f.getFieldType().equals("InlinePhoto")) {

                        if (!f.getAllowDeviceUpload()) {
                            fields.add(f);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the list on first use, so callers can add to the returned list and the additions
     * stay on the form.
     */
    public ArrayList<Alert> getAlertResults() {
        if (this.alertResults == null) {
            this.alertResults = new ArrayList<Alert>();
        }
        return this.alertResults;
    }

    /**
     * Adds the alert unless the list already holds one with the same code, ignoring case.
     */
    public static void addAlertResult(ArrayList<Alert> resultList, Alert alert) {

        if (resultList == null) {
            resultList = new ArrayList<Alert>();
        }

        if (resultList.size() > 0) {
            boolean found = false;
            for (Alert a : resultList) {

                if (a.getCode().equalsIgnoreCase(alert.getCode())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                resultList.add(alert);
            }
        } else {
            resultList.add(alert);
        }
    }

    /**
     * Removes the first alert whose code matches, ignoring case, through the iterator so the list
     * can change during the loop. A null list, an empty list or a null alert changes nothing.
     */
    public static void removeAlertResult(ArrayList<Alert> resultList, Alert alert) {

        if (resultList != null) {
            if (resultList.size() > 0) {
                if (alert != null) {

                    Iterator<Alert> i = resultList.iterator();
                    while (i.hasNext()) {

                        Alert a = i.next();

                        if (a.getCode().equalsIgnoreCase(alert.getCode())) {
                            i.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The next getAlertResults call starts a new, empty list.
     */
    public void clearAlertResults() {
        this.alertResults = null;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }
}
