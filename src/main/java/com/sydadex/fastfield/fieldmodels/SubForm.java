/*
 * Builds a form model from a JSON object. It reads scalar properties, a list of sections and
 * lookup mappings, and optional rules, variables and alerts, skipping array entries that are not
 * objects. Rule and variable names are registered as extra fields on the first section, so they
 * can be addressed by key like ordinary fields. After loading, fieldsConnectedToFormRules maps
 * each rule or variable to the field keys it reads, formRulesConnectedToFields inverts that into a
 * field-to-rule event map, and formRulesConnectedToRules uses those events to link rules and
 * variables to each other. getFieldMap and getSectionMap flatten top-level and repeating sections
 * into keyed lookups.
 */
package com.sydadex.fastfield.fieldmodels;

import android.util.Log;

import com.sydadex.fastfield.rules.Condition;
import com.sydadex.fastfield.rules.ConditionBlock;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.variables.VariableConditionBlock;
import com.sydadex.fastfield.variables.VariableParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubForm {

    private int formId;
    private boolean isSubForm;
    private String formName;
    private String displayMask;
    private String valueMask;
    private ArrayList<Section> section;
    private String fieldKey;
    private String fieldName;
    private String template;
    /**
     * Non-null, possibly empty, after the JSON constructor; null after the no-argument
     * constructor.
     */
    private ArrayList<LookupField> lookupMappings;
    private ArrayList<Variable> variables;
    /**
     * Stays null when the JSON has no "rules" array; the graph methods below check for null before
     * iterating.
     */
    private ArrayList<FormRule> rules;
    private ArrayList<Alert> alerts;

    /**
     * Leaves every list null; subFormFromSectionList starts from this and sets only the sections.
     */
    public SubForm() {
    }

    public SubForm(JSONObject jSubForm) {

        // The opt getters return 0, false or an empty string for absent keys, so missing scalars
        // never make construction fail.
        this.formId = jSubForm.optInt("formId");
        this.isSubForm = jSubForm.optBoolean("isSubForm");
        this.formName = jSubForm.optString("formName");
        this.displayMask = jSubForm.optString("displayMask");
        this.valueMask = jSubForm.optString("valueMask");

        this.section = new ArrayList<>();
        JSONArray jSectionList = jSubForm.optJSONArray("section");
        // Non-object entries are skipped, so a section's index in this list can differ from its
        // position in the JSON array.
        if (jSectionList != null && jSectionList.length() > 0) {
            int sectionLength = jSectionList.length();
            for (int i = 0; i < sectionLength; i++) {
                JSONObject jSection = jSectionList.optJSONObject(i);
                if (jSection != null) {
                    this.section.add(new Section(jSection));
                }
            }
        }

        this.fieldKey = jSubForm.optString("fieldKey");
        this.fieldName = jSubForm.optString("fieldName");
        this.template = jSubForm.optString("template");

        this.lookupMappings = new ArrayList<>();
        JSONArray jLookupMappings = jSubForm.optJSONArray("lookupMappings");
        // Unlike the rule, variable and alert blocks below, this loop is not inside a try, so an
        // exception thrown by LookupField leaves the constructor.
        if (jLookupMappings != null) {
            int lookupMappingsLength = jLookupMappings.length();
            for (int i = 0; i < lookupMappingsLength; i++) {
                JSONObject jLookupMapping = jLookupMappings.optJSONObject(i);
                if (jLookupMapping != null) {
                    this.lookupMappings.add(new LookupField(jLookupMapping));
                }
            }
        }

        // Any failure while parsing or registering rules is swallowed here, and the form loads
        // without them; if a later entry throws, rules may hold only the entries parsed before it.
        try {
            if (jSubForm.optJSONArray("rules") != null) {
                this.rules = new ArrayList<>();
                JSONArray jFormRules = jSubForm.optJSONArray("rules");
                if (jFormRules != null) {
                    int formRulesLength = jFormRules.length();
                    for (int i = 0; i < formRulesLength; i++) {
                        JSONObject jFormRule = jFormRules.optJSONObject(i);
                        if (jFormRule != null) {
                            this.rules.add(new FormRule(jFormRule));
                        }
                    }
                }
                // Each rule name becomes a field on the first section so other code can look up
                // rule results by key; with an empty section list get(0) throws and the
                // surrounding catch ends this block silently.
                if (getSection() != null && getSection().get(0) != null) {
                    for (FormRule formRule : rules) {
                        getSection().get(0).setFormRuleField(formRule.getName());
                    }
                }
            }
        } catch (Exception e) {
            //No form rules
        }

        try {
            if (jSubForm.optJSONArray("variables") != null) {
                this.variables = new ArrayList<>();
                JSONArray jVariables = jSubForm.optJSONArray("variables");
                if (jVariables != null) {
                    int variablesLength = jVariables.length();
                    for (int i = 0; i < variablesLength; i++) {
                        JSONObject jVariable = jVariables.optJSONObject(i);
                        if (jVariable != null) {
                            this.variables.add(new Variable(jVariable));
                        }
                    }
                }
                // Each variable's name and data type becomes a field on the first section, as with
                // rules; a failure here is logged together with the whole JSON instead of being
                // ignored.
                for (Variable variable : variables) {
                    getSection().get(0).setVariableField(variable.getName(), variable.getDataType());
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("Form", "Constructor - Error loading json for Variables : JSON = " + jSubForm + ", Exception = " + e.getMessage());
        }

        // Alerts are kept only on the form; unlike rules and variables, they are not registered on
        // any section.
        try {
            if (jSubForm.optJSONArray("alerts") != null) {
                this.alerts = new ArrayList<>();
                JSONArray jAlerts = jSubForm.optJSONArray("alerts");
                if (jAlerts != null) {
                    int alertsLength = jAlerts.length();
                    for (int i = 0; i < alertsLength; i++) {
                        JSONObject jAlert = jAlerts.optJSONObject(i);
                        if (jAlert != null) {
                            this.alerts.add(new Alert(jAlert));
                        }
                    }
                }
            }
        } catch (Exception e) {
            //No alerts
        }
    }

    // clear the values of media fields, including those in repeating sections
    public static void fixMediaFields(SubForm form) {
        // Repeating copies of a section are cleared before the section's own fields. Both loops
        // compare the same five type names with case-sensitive equals, so a type written in
        // different case is left as it is. Every field must return a non-null type, or equals
        // throws.
        for (Section section : form.section) {
            // loop rep fields
            if (section.isRepeatable() && section.getRepeatingSections() != null && section.getRepeatingSections().size() > 0) {
                for (Section repSection : section.getRepeatingSections()) {
                    for (Field f : repSection.getField()) {
                        String movie = f.getFieldType();
                        if (movie.equals("MultiPhotoPicker") || movie.equals("PhotoPicker") || movie.equals("VideoPicker") || movie.equals("AudioPicker") || movie.equals("SignatureCapture")) {
                            f.setValue(null);
                        }
                    }
                }
            }
            // loop fields
            for (Field f : section.getField()) {
                String movie = f.getFieldType();
                if (movie.equals("MultiPhotoPicker") || movie.equals("PhotoPicker") || movie.equals("VideoPicker") || movie.equals("AudioPicker") || movie.equals("SignatureCapture")) {
                    f.setValue(null);
                }
            }
        }
    }

    /**
     * Builds a form from a bare section array, linking each repeatable section that has an
     * appended suffix to its parent section. Rule and variable names are registered only on the
     * section at JSON index 0, so if that element is not an object, none are registered.
     */
    public static SubForm subFormFromSectionList(JSONArray jSectionList, ArrayList<FormRule> rules, ArrayList<Variable> variables) {
        SubForm subForm = new SubForm();

        ArrayList<Section> sectionList = new ArrayList<>();

        if (jSectionList != null && jSectionList.length() > 0) {
            int sectionLength = jSectionList.length();
            for (int i = 0; i < sectionLength; i++) {
                JSONObject jSection = jSectionList.optJSONObject(i);
                if (jSection != null) {
                    Section section = new Section(jSection);
                    sectionList.add(section);
                    // set parent
                    if (section.isRepeatable() && !Utilities.stringIsBlank(section.getAppended())) {
                        // The parent key is the section key with the appended suffix cut off; for
                        // example, key "Inspection_2" with appended "_2" gives "Inspection". Only
                        // sections already added can be found, so a parent must come before its
                        // children in the array.
                        String parentKey = section.getSectionKey().substring(0, section.getSectionKey().length() - section.getAppended().length());
                        section.setParentSectionKey(parentKey);
                        for (Section s : sectionList) {
                            if (parentKey.equals(s.getSectionKey())) {
                                section.setParent(s);
                                s.addChild(section);
                                break;
                            }
                        }
                    }
                    if (rules != null & i == 0) {
                        for (FormRule formRule : rules) {
                            section.setFormRuleField(formRule.getName());
                        }
                    }
                    if (variables != null & i == 0) {
                        for (Variable variable : variables) {
                            section.setVariableField(variable.getName(), variable.getDataType());
                        }
                    }
                }
            }
            // When the array is null or empty, setSection is never called and getSection() returns
            // null.
            subForm.setSection(sectionList);
        }

        return subForm;
    }

    public int getFormId() {
        return formId;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    public boolean getIsSubForm() {
        return this.isSubForm;
    }

    public void setIsSubForm(boolean isSubForm) {
        this.isSubForm = isSubForm;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getDisplayMask() {
        return displayMask;
    }

    public void setDisplayMask(String displayMask) {
        this.displayMask = displayMask;
    }

    public String getValueMask() {
        return valueMask;
    }

    public void setValueMask(String valueMask) {
        this.valueMask = valueMask;
    }

    public ArrayList<Section> getSection() {
        return section;
    }

    public void setSection(ArrayList<Section> section) {
        this.section = section;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public ArrayList<LookupField> getLookupMappings() {
        return lookupMappings;
    }

    public void setLookupMappings(ArrayList<LookupField> lookupMappings) {
        this.lookupMappings = lookupMappings;
    }

    /**
     * The backing field is declared below among the accessors; neither constructor fills it, so it
     * is null until setFieldMetaData is called.
     */
    public ArrayList<FieldMetaData> getFieldMetaData() {
        return fieldMetaData;
    }

    public void setFieldMetaData(ArrayList<FieldMetaData> fieldMetaData) {
        this.fieldMetaData = fieldMetaData;
    }

    public ArrayList<FormRule> getRules() {
        return rules;
    }

    public void setRules(ArrayList<FormRule> rules) {
        this.rules = rules;
    }

    private ArrayList<FieldMetaData> fieldMetaData;

    public ArrayList<Alert> getAlerts() {
        return alerts;
    }

    public void setAlerts(ArrayList<Alert> alerts) {
        this.alerts = alerts;
    }

    /**
     * Searches the fields of top-level sections in order, ignoring case, and returns the first
     * match or null. Fields inside repeating sections are not searched, unlike in getFieldMap. The
     * section list must be set.
     */
    public Field getField(String fieldKey) {
        for (Section section : getSection()) {
            if (section != null) {
                for (Field field : section.getField()) {
                    if (field != null && field.getFieldKey().equalsIgnoreCase(fieldKey)) {
                        return field;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same first-match, case-insensitive search, over top-level section keys only.
     */
    public Section getSection(String sectionKey) {
        for (Section section : getSection()) {
            if (section != null && section.getSectionKey().equalsIgnoreCase(sectionKey)) {
                return section;
            }
        }
        return null;
    }

    /**
     * Returns a map from each rule or variable name to the field keys it reads, and flags each
     * matching field as used in a form rule. Rule condition keys are recorded even when no field
     * matches. Variable parameters are recorded only when a field matches, while variable
     * condition keys are recorded either way unless their key type is constant. Rules and
     * variables share one map, so a variable named like a rule appends to that rule's list.
     */
    public LinkedHashMap<String, ArrayList<String>> fieldsConnectedToFormRules() {
        LinkedHashMap<String, ArrayList<String>> fieldsMap = new LinkedHashMap<>();

        Log.i("********", "===== Fields Connected to Form Rules ======");

        if (this.rules != null) {
            for (FormRule formRule : this.rules) {
                Log.i("********", "===== Form Rule Name : " + formRule.getName() + " ======");

                // Only the conditions list is checked for null, so every rule must return a
                // non-null list of condition blocks.
                for (ConditionBlock conditionBlock : formRule.getConditionBlocks()) {
                    if (conditionBlock.getConditions() != null) {
                        for (Condition condition : conditionBlock.getConditions()) {
                            // getField ignores repeating sections, so a condition on a field
                            // inside a repeat copy is recorded by key but not flagged.
                            Field field = this.getField(condition.getKey());
                            if (field != null) {
                                Log.i("********", "=====    Field In Form Rule Key : " + field.getFieldKey() + " ======");
                                field.setUsedInFormRule(true);
                            }
                            // Keys are grouped per rule name in first-seen order; a second rule
                            // with the same name appends to the first rule's list.
                            if (!fieldsMap.containsKey(formRule.getName())) {
                                ArrayList<String> formFields = new ArrayList<>();
                                formFields.add(condition.getKey());
                                fieldsMap.put(formRule.getName(), formFields);
                            } else {
                                fieldsMap.get(formRule.getName()).add(condition.getKey());
                            }
                        }
                    }
                }
            }
            Log.i("=======", "===== END Fields Connected to Form Rules END ======");
            // Only the lists present at this point, those of rules, are deduplicated; keys added
            // below for variables stay as collected, duplicates included.
            for (String key : fieldsMap.keySet()) {
                Utilities.removeDuplicates(fieldsMap.get(key));
            }
        } else {
            Log.i("********", "===== NO Fields Connected to Form Rules ======");
        }

        Log.i("********", "===== Fields Connected to Variables ======");

        if (this.variables != null) {
            for (Variable variable : this.variables) {
                Log.i("********", "===== Variables Name : " + variable.getName() + " ======");

                if (variable.getInitialFunction() != null) {
                    if (variable.getInitialFunction().getParameters() != null) {
                        for (VariableParameter parameter : variable.getInitialFunction().getParameters()) {
                            // Each parameter has its own try, so one failing parameter skips only
                            // itself and the rest are still processed.
                            try {
                                // Parameters typed as constant are skipped; only the others are
                                // looked up as field keys.
                                if (!"constant".equalsIgnoreCase(parameter.getType())) {
                                    Field field = this.getField(parameter.getValue());
                                    if (field != null) {
                                        field.setUsedInFormRule(true);
                                        if (!fieldsMap.containsKey(variable.getName())) {
                                            ArrayList<String> formFields = new ArrayList<>();
                                            formFields.add(parameter.getValue());
                                            fieldsMap.put(variable.getName(), formFields);
                                        } else {
                                            fieldsMap.get(variable.getName()).add(parameter.getValue());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.i("********", "===== ERROR Variables InitialFunction ======");
                            }
                        }
                    }
                }

                if (variable.getConditionBlocks() != null) {
                    for (VariableConditionBlock conditionBlock : variable.getConditionBlocks()) {
                        // Conditions and the condition function have separate try blocks, so a
                        // failure in one still lets the other be processed for the same block.
                        try {
                            if (conditionBlock.getConditions() != null) {
                                for (Condition condition : conditionBlock.getConditions()) {
                                    if (!"constant".equalsIgnoreCase(condition.getKeyType())) {
                                        Field field = this.getField(condition.getKey());
                                        if (field != null) {
                                            Log.i("********", "=====    Field In Variables Key : " + field.getFieldKey() + " ======");
                                            field.setUsedInFormRule(true);
                                        }
                                        if (!fieldsMap.containsKey(variable.getName())) {
                                            ArrayList<String> formFields = new ArrayList<>();
                                            formFields.add(condition.getKey());
                                            fieldsMap.put(variable.getName(), formFields);
                                        } else {
                                            fieldsMap.get(variable.getName()).add(condition.getKey());
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.i("********", "===== ERROR Condition Blocks ======");
                        }
                        try {
                            if (conditionBlock.getConditionFunction() != null) {
                                if (conditionBlock.getConditionFunction().getParameters() != null) {
                                    for (VariableParameter parameter : conditionBlock.getConditionFunction().getParameters()) {
                                        if (!"constant".equalsIgnoreCase(parameter.getType())) {
                                            Field field = this.getField(parameter.getValue());
                                            if (field != null) {
                                                field.setUsedInFormRule(true);
                                                if (!fieldsMap.containsKey(variable.getName())) {
                                                    ArrayList<String> formFields = new ArrayList<>();
                                                    formFields.add(parameter.getValue());
                                                    fieldsMap.put(variable.getName(), formFields);
                                                } else {
                                                    fieldsMap.get(variable.getName()).add(parameter.getValue());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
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

        return fieldsMap;
    }

    /**
     * Inverts the map from fieldsConnectedToFormRules so that each field key maps to the rule or
     * variable names that read it, in first-seen order. For example, {R1:[a,b], R2:[a]} gives
     * {a:[R1,R2], b:[R1]}. The argument must be non-null.
     */
    public LinkedHashMap<String, ArrayList<String>> formRulesConnectedToFields(LinkedHashMap<String, ArrayList<String>> fieldsMap) {
        LinkedHashMap<String, ArrayList<String>> eventsMap = new LinkedHashMap<>();
        ArrayList<String> formRules = new ArrayList<>(fieldsMap.keySet());

        Log.i("=======", "===== Fields Connected to Rules ======");

        if (fieldsMap != null) {
            for (String formRuleName : formRules) {
                for (String fieldNames : fieldsMap.get(formRuleName)) {
                    Log.i("********", "======= Field Key : " + fieldNames + " ====== Rule Name : " + formRuleName);
                    if (!eventsMap.containsKey(fieldNames)) {
                        ArrayList<String> myRuleNames = new ArrayList<>();
                        myRuleNames.add(formRuleName);
                        eventsMap.put(fieldNames, myRuleNames);
                    } else {
                        eventsMap.get(fieldNames).add(formRuleName);
                    }
                }
            }
            Log.i("=======", "===== END Rules Connected to Fields END ======");
            // Removes repeats that arise when one name lists the same field key more than once.
            for (String key : eventsMap.keySet()) {
                Utilities.removeDuplicates(eventsMap.get(key));
            }
        } else {
            Log.i("=======", "===== NO Fields Connected to Rules ======");
        }

        return eventsMap;
    }

    /**
     * Maps each variable name to the keys of top-level fields of type Variable whose default value
     * equals that name, ignoring case. Fields in repeating sections are not scanned, and the
     * result is empty when there are no variables.
     */
    public LinkedHashMap<String, ArrayList<String>> variablesConnectedToFields() {
        LinkedHashMap<String, ArrayList<String>> fieldsWithVariablesMap = new LinkedHashMap<>();

        Log.i("=======", "===== Rules Connected to Rule ======");

        if (this.variables != null) {
            for (Variable variable : this.variables) {
                for (Section section : this.section) {
                    for (Field field : section.getField()) {
                        // The blank check is done before the comparison, so fields with no default
                        // value are skipped.
                        if (field.getFieldType().equalsIgnoreCase("Variable") && !Utilities.stringIsBlank(field.getDefaultValue()) && field.getDefaultValue().equalsIgnoreCase(variable.getName())) {
                            if (!fieldsWithVariablesMap.containsKey(variable.getName())) {
                                ArrayList<String> formFields = new ArrayList<>();
                                formFields.add(field.getFieldKey());
                                fieldsWithVariablesMap.put(variable.getName(), formFields);
                            } else {
                                fieldsWithVariablesMap.get(variable.getName()).add(field.getFieldKey());
                            }
                        }
                    }
                }
            }
        }

        return fieldsWithVariablesMap;
    }

    /**
     * Because rule names are registered as field keys, eventsMap can list rules under another
     * rule's name. When rule B's entry contains A, target A maps to B. For example, eventsMap
     * {B:[A]} with rules A and B gives {A:[B]}. Pairs with equal names, ignoring case, are
     * skipped, so a rule is never linked to itself. Variables then get the same pass into the same
     * result map.
     */
    public LinkedHashMap<String, ArrayList<String>> formRulesConnectedToRules(LinkedHashMap<String, ArrayList<String>> eventsMap) {
        LinkedHashMap<String, ArrayList<String>> rulesConnectedToRuleMap = new LinkedHashMap<>();

        Log.i("=======", "===== Rules Connected to Rule ======");

        if (this.rules != null && eventsMap != null) {
            for (FormRule targetRule : this.rules) {
                for (FormRule rule : this.rules) {
                    if (!targetRule.getName().equalsIgnoreCase(rule.getName())) {
                        ArrayList<String> formRuleList = eventsMap.get(rule.getName());
                        if (formRuleList != null && formRuleList.contains(targetRule.getName())) {
                            if (!rulesConnectedToRuleMap.containsKey(targetRule.getName())) {
                                ArrayList<String> myRuleNames = new ArrayList<>();
                                myRuleNames.add(rule.getName());
                                rulesConnectedToRuleMap.put(targetRule.getName(), myRuleNames);
                            } else {
                                rulesConnectedToRuleMap.get(targetRule.getName()).add(rule.getName());
                            }
                        }
                    }
                }
            }
            Log.i("=======", "===== END Rule Connected to Rules END ======");

            Log.i("=======", "===== Variable Connected to Variable ======");
            // This block sits inside the rules branch, so variables are linked only when the form
            // also has rules.
            if (this.variables != null && eventsMap != null) {
                for (Variable targetVariable : this.variables) {
                    for (Variable variable : this.variables) {
                        if (!targetVariable.getName().equalsIgnoreCase(variable.getName())) {
                            ArrayList<String> formRuleList = eventsMap.get(variable.getName());
                            if (formRuleList != null && formRuleList.contains(targetVariable.getName())) {
                                if (!rulesConnectedToRuleMap.containsKey(targetVariable.getName())) {
                                    ArrayList<String> myRuleNames = new ArrayList<>();
                                    myRuleNames.add(variable.getName());
                                    rulesConnectedToRuleMap.put(targetVariable.getName(), myRuleNames);
                                } else {
                                    rulesConnectedToRuleMap.get(targetVariable.getName()).add(variable.getName());
                                }
                            }
                        }
                    }
                }
                Log.i("=======", "===== END Variable Connected to Variable END ======");
            } else {
                Log.i("=======", "===== NO Variable Connected to Variable ======");
            }

            // Deduplication runs once, after both the rule and the variable passes have filled the
            // map.
            for (String key : rulesConnectedToRuleMap.keySet()) {
                Utilities.removeDuplicates(rulesConnectedToRuleMap.get(key));
            }
        } else {
            Log.i("=======", "===== NO Rules Connected to Rule ======");
        }

        return rulesConnectedToRuleMap;
    }

    /**
     * Flattens the fields of top-level and repeating sections into one map keyed by field key. A
     * later field with an existing key replaces the earlier value but keeps the key's first
     * insertion position, as LinkedHashMap does.
     */
    public LinkedHashMap<String, Field> getFieldMap() {
        LinkedHashMap<String, Field> fieldMap = new LinkedHashMap<>();
        for (Section section : this.section) {
            for (Field field : section.getField()) {
                fieldMap.put(field.getFieldKey(), field);
            }
            if (section.isRepeatable() && section.getRepeatingSections() != null) {
                for (Section repSection : section.getRepeatingSections()) {
                    for (Field field : repSection.getField()) {
                        fieldMap.put(field.getFieldKey(), field);
                    }
                }
            }
        }
        return fieldMap;
    }

    /**
     * Same flattening for sections: top-level sections and their repeating copies, keyed by
     * section key, with later duplicates replacing earlier values.
     */
    public LinkedHashMap<String, Section> getSectionMap() {
        LinkedHashMap<String, Section> sectionMap = new LinkedHashMap<>();
        for (Section section : this.section) {
            sectionMap.put(section.getSectionKey(), section);
            if (section.isRepeatable() && section.getRepeatingSections() != null) {
                for (Section repSection : section.getRepeatingSections()) {
                    sectionMap.put(repSection.getSectionKey(), repSection);
                }
            }
        }
        return sectionMap;
    }

    public ArrayList<Variable> getVariables() {
        return variables;
    }

    public void setVariables(ArrayList<Variable> variables) {
        this.variables = variables;
    }
}
