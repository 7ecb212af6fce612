/*
 * Applies rule logic to one subform page: field triggers, boolean form rules built from condition
 * blocks, and computed variables. Triggers run from executeTrigger through conditionCheck to
 * performAction, which finds the target view in mFormFields and changes both the Field model and
 * that view. Form rules and variables run from runFormRule or runVariable through condition blocks
 * and evaluateCondition. Each stores its result as the value of the field that shares its name,
 * then re-runs the dependents listed in mAssociatedRules. Executed flags stop a rule or variable
 * from running again until resetAllFormRules clears them, and that call also starts a fresh debug
 * list.
 */
package com.sydadex.fastfield.utility;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.sydadex.fastfield.data.RuleDebugItem;
import com.sydadex.fastfield.fieldmodels.Alert;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.FormRule;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.fieldmodels.Trigger;
import com.sydadex.fastfield.fieldmodels.Variable;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.FieldRuleListener;
import com.sydadex.fastfield.rules.Action;
import com.sydadex.fastfield.rules.Condition;
import com.sydadex.fastfield.rules.ConditionBlock;
import com.sydadex.fastfield.variables.VariableConditionBlock;
import com.sydadex.fastfield.variables.VariableFunction;
import com.sydadex.fastfield.variables.VariableParameter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * An instance is bound to one subform page, chosen by mField.getSubformPage(mItemIndex). Every
 * trigger-side lookup walks that page's sections and then their repeating sections.
 */
public class SubformRuleUtilities {

    /**
     * Maps field and section keys to their rendered views. Actions cast these views to
     * FieldRuleListener, FieldRefreshListener or FieldRefreshFilterListener, so any view an action
     * reaches must implement the matching interface.
     */
    private LinkedHashMap<String, View> mFormFields;
    /**
     * Maps a rule or variable name to the names that must be recomputed after it. runFormRule and
     * runVariable look it up by the rule or variable name, and runVariable skips the lookup when
     * the map is null.
     */
    private LinkedHashMap<String, ArrayList<String>> mAssociatedRules;

    /**
     * Together with mItemIndex, selects the page searched by getSectionBySectionKey,
     * getSubFormField and getReferencedFilterFields. If getSubformPage returns null, those lookups
     * find nothing.
     */
    private Field mField;
    private int mItemIndex;
    /**
     * Supplies the rules, variables and fields for the form-rule and variable code, while trigger
     * lookups use the page taken from mField.
     */
    private SubForm subform;
    /**
     * Set to false at the start of each runVariable and to true once a condition block fires. It
     * only sets the status of function debug items.
     */
    private boolean success = false;
    /**
     * Starts null and is created only by resetAllFormRules or setRuleDebugItems, one of which must
     * run before a debug item is added in DEV_MODE.
     */
    private ArrayList<RuleDebugItem> ruleDebugItems;
    /**
     * Only stores the references it is given; no rule runs until one of the run methods is called.
     */
    public SubformRuleUtilities(LinkedHashMap<String, View> formFields, Field field,
                                int itemIndex, SubForm subForm,
                                LinkedHashMap<String, ArrayList<String>> associatedRules) {
        mFormFields = formFields;
        mField = field;
        mItemIndex = itemIndex;
        subform = subForm;
        mAssociatedRules = associatedRules;
    }

    /**
     * Replays every trigger on the page with each field's current value, so dependent visibility
     * and state follow the data. It does nothing unless isBatchEdit is true, and a null Boolean
     * fails when unboxed.
     */
    public void performAllTriggers(Boolean isBatchEdit) {

        if (isBatchEdit) {
            SubForm currentSubForm = mField.getSubformPage(mItemIndex);
            if (currentSubForm != null) {
                for (Section section : currentSubForm.getSection()) {
                    for (Field field : section.getField()) {
                        if (field.hasTriggers())
                            executeTrigger(field, field.getValue());
                    }

                    // Repeating copies are kept on their template section, so their fields are
                    // visited in a separate loop.
                    if (section.isRepeatable() && section.getRepeatingSections() != null) {
                        for (Section repeatingSection : section.getRepeatingSections()) {
                            for (Field field : repeatingSection.getField()) {
                                if (field.hasTriggers())
                                    executeTrigger(field, field.getValue());
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Evaluates each trigger of the field against newValue, which is first turned into a list of
     * strings. On a match it applies the trigger's action to every target key, otherwise its else
     * action.
     */
    public void executeTrigger(Field field, Object newValue) {

        for (Trigger trigger : field.getTriggers()) {

            // A trigger with no values is skipped entirely: neither its action nor its else action
            // runs.
            if (trigger == null || trigger.getValues() == null) continue;

            boolean didMatch = false;

            // A hidden field counts as empty, so its triggers take the else action just as a null
            // value does.
            if (newValue != null && !field.getHidden()) {

                // Lists are compared by content: string lists as they are, DataSource lists
                // through DataSource.getValuesAsList. An empty list, or a list of any other
                // element type, never matches and so takes the else action.
                if (newValue instanceof ArrayList) {
                    ArrayList<String> valueList;

                    if (((ArrayList) newValue).size() > 0) {
                        if (((ArrayList) newValue).get(0) instanceof String) {
                            valueList = (ArrayList) newValue;
                        } else if (((ArrayList) newValue).get(0) instanceof DataSource) {
                            valueList = DataSource.getValuesAsList((ArrayList) newValue);
                        } else {
                            valueList = null;
                        }
                        if (valueList != null && conditionCheck(valueList, trigger))
                            didMatch = true;
                    }
                } else if (newValue instanceof Boolean) {
                    // Scalars become a one-element list of their text, e.g. Boolean true becomes
                    // "true" and Double 2.0 becomes "2.0". Trigger values must be written in that
                    // form to match.
                    ArrayList<String> valueList = new ArrayList<>();
                    valueList.add(newValue.toString());
                    if (conditionCheck(valueList, trigger))
                        didMatch = true;
                } else if (newValue instanceof String) {
                    ArrayList<String> valueList = new ArrayList<>();
                    valueList.add((String) newValue);
                    if (conditionCheck(valueList, trigger))
                        didMatch = true;
                } else if (newValue instanceof Double) {
                    ArrayList<String> valueList = new ArrayList<>();
                    valueList.add(newValue.toString());
                    if (conditionCheck(valueList, trigger))
                        didMatch = true;
                } else if (newValue instanceof Integer) {
                    ArrayList<String> valueList = new ArrayList<>();
                    valueList.add(newValue.toString());
                    if (conditionCheck(valueList, trigger))
                        didMatch = true;
                } else {
                    // Any other value type logs an error and returns, which also skips the
                    // remaining triggers of this field.
                    Utilities.logError("SubformRuleUtilities", "executeTrigger() : Error determining input type");
                    return;
                }


                if (didMatch) {
                    performAction(trigger.getTargetKeys(), trigger.getAction());
                } else {
                    // The else action runs only when it is non-empty, so a trigger without one
                    // leaves its targets untouched on a mismatch.
                    if (trigger.getElseAction() != null && trigger.getElseAction().length() > 0) {
                        performAction(trigger.getTargetKeys(), trigger.getElseAction());
                    }
                }

            } else {
                // null check or if field is hidden. Let's perform else condition.
                if (trigger.getElseAction() != null && trigger.getElseAction().length() > 0) {
                    performAction(trigger.getTargetKeys(), trigger.getElseAction());
                }
            }
        }
    }

    /**
     * Compares field values with trigger values, ignoring case. containsall needs every trigger
     * value present, notequals and notcontains need none present, and equals and containsany need
     * at least one. Example: field ["A","b"] against values ["a","B"] passes containsall and
     * equals but fails notequals. With no trigger values, containsall and notequals pass while
     * equals fails. An unknown or null condition is logged and gives false.
     */
    public boolean conditionCheck(ArrayList<String> fieldValue, Trigger trigger) {
        boolean result = false;

        if (trigger.getCondition() != null) {
            if (trigger.getCondition().equalsIgnoreCase("containsall")) {
                for (String val : trigger.getValues()) {
                    boolean found = false;
                    for (String fVal : fieldValue) {
                        if (fVal.equalsIgnoreCase(val)) {
                            found = true;
                            break;
                        }
                    }
                    // One missing trigger value fails the whole check at once.
                    if (!found) return false;
                }
                result = true;
            } else if (trigger.getCondition().equalsIgnoreCase("notequals") || trigger.getCondition().equalsIgnoreCase("notcontains")) {
                // Condition is !=
                for (String val : trigger.getValues()) {
                    boolean found = false;
                    for (String fVal : fieldValue) {
                        if (fVal.equalsIgnoreCase(val)) {
                            found = true;
                            break;
                        }
                    }
                    // If one value is found return false. All values needs to find no match.
                    if (found) return false;
                }
                // Didn't find any values in the list, return true.
                result = true;
            } else if (trigger.getCondition().equalsIgnoreCase("equals") || trigger.getCondition().equalsIgnoreCase("containsany")) {
                // The break only leaves the inner loop, so the scan goes on, but result can only
                // move from false to true.
                for (String fVal : fieldValue) {
                    for (String val : trigger.getValues()) {
                        if (fVal.equalsIgnoreCase(val)) {
                            result = true;
                            break;
                        }
                    }
                }
            } else {
                Utilities.logError("SubformRuleUtilities", "conditionCheck() : Condition not found = " + trigger.getCondition());
            }
        } else {
            Utilities.logError("SubformRuleUtilities", "conditionCheck() : Condition null ");
        }
        return result;
    }

    /**
     * Applies one action word to one key. Section keys are resolved first, so when a section and a
     * field share a key, the section handling wins. Nothing happens if the key has no view in
     * mFormFields. Sections accept only the hide and show words. Fields accept the full set below:
     * whole words are compared ignoring case, but the bgcolor#, fontcolor#, setalert and labeltext
     * forms are matched case-sensitively. The action must be non-null for field targets, since the
     * contains checks read it.
     */
    public void performAction(String FieldKey, String action) {
        boolean isSection = false;
        Section section = getSectionBySectionKey(FieldKey);
        if (section != null) isSection = true;

        // The view map is the gate: a key that has a model but no registered view gets no change
        // at all.
        View view = mFormFields.get(FieldKey);
        if (view != null) {
            if (isSection) {
                if ("sectionhidden".equalsIgnoreCase(action) ||
                        "hidden".equalsIgnoreCase(action) ||
                        "HIDE".equalsIgnoreCase(action)) {
                    hideSectionFields(section, view);
                } else if ("sectionvisible".equalsIgnoreCase(action) ||
                        "visible".equalsIgnoreCase(action) ||
                        "show".equalsIgnoreCase(action)) {
                    showSectionFields(section, view);
                } else {
                    Utilities.logInfo("SubformRuleUtilities:performRuleAction", "unknown action: " + action);
                }
            } else {
                if ("hidden".equalsIgnoreCase(action) ||
                        "HIDE".equalsIgnoreCase(action)) {
                    hideField(FieldKey, view);
                } else if ("visible".equalsIgnoreCase(action) ||
                        "show".equalsIgnoreCase(action)) {
                    showField(FieldKey, view);
                } else if ("required".equalsIgnoreCase(action)) {
                    requiredField(FieldKey, view);
                } else if ("notrequired".equalsIgnoreCase(action)) {
                    notRequiredField(FieldKey, view);
                } else if ("enabled".equalsIgnoreCase(action) ||
                        "enable".equalsIgnoreCase(action)) {
                    enableField(FieldKey, view);
                } else if ("disabled".equalsIgnoreCase(action) ||
                        "disable".equalsIgnoreCase(action)) {
                    disableField(FieldKey, view);
                } else if ("resetbgcolor".equalsIgnoreCase(action)) {
                    // An empty colour string makes bgColor and fontColor clear the stored colour
                    // instead of setting one.
                    bgColor(FieldKey, "", view);
                } else if ("resetfontcolor".equalsIgnoreCase(action)) {
                    fontColor(FieldKey, "", view);
                } else if (action.contains("bgcolor#")) {
                    // The whole action is passed on, and bgColor keeps the text from '#' onward,
                    // e.g. "bgcolor#FF0000" stores "#FF0000".
                    bgColor(FieldKey, action, view);
                } else if (action.contains("fontcolor#")) {
                    fontColor(FieldKey, action, view);
                } else if (action.contains("setalert")) {
                    // setalert picks an AlertColor by the text after '#', and clearalert reuses
                    // that path with "#NONE".
                    setAlert(FieldKey, action, view);
                } else if ("clearalert".equalsIgnoreCase(action)) {
                    setAlert(FieldKey, "#NONE", view);
                } else if (action.contains("labeltext")) {
                    setLabelText(FieldKey, action, view);
                } else if (action.toLowerCase().contains("hideonreport")) {
                    // hideonreport and showonreport are matched anywhere in the lowercased action.
                    // They change only the report flags, not the view.
                    hideOnReport(FieldKey);
                } else if (action.toLowerCase().contains("showonreport"
                        .toLowerCase())) {
                    showOnReport(FieldKey);
                } else {
                    Utilities.logInfo("SubformRuleUtilities:performRuleAction", "unknown action: " + action);
                }
            }
        }

    }

    /**
     * Parses a pipe-separated list of key:action pairs and applies each through performAction,
     * e.g. "Notes:hidden|Total:required" hides Notes and marks Total required. Pairs without a
     * colon are skipped. Text after a second colon is dropped, so "Total:bgcolor#FF:x" applies
     * "bgcolor#FF". A blank string or "nan" does nothing.
     */
    public void performRuleAction(String actionString) {

        String[] actions;
        String[] fields;

        if (!Utilities.stringIsBlank(actionString) && !actionString.equalsIgnoreCase("nan")) {

            if (actionString.length() == 0)
                return;

            // Without a pipe, the whole string is one pair. split takes a regex, which is why the
            // pipe is escaped.
            if (actionString.contains("|"))
                actions = actionString.split("\\|");
            else {
                actions = new String[]{actionString};
            }

            for (String action : actions) {
                fields = action.split(":");

                if (fields.length > 1) {
                    performAction(fields[0], fields[1]);
                }
            }
        }
    }

    /**
     * Sends one action to every key in order; a null list does nothing.
     */
    public void performAction(ArrayList<String> fieldKeys, String TargetAction) {
        if (fieldKeys != null) {
            for (String fieldKey : fieldKeys) {
                performAction(fieldKey, TargetAction);
            }
        }
    }

    /**
     * Changes model and view only when the field is currently enabled, so repeated disable actions
     * do nothing. The view must implement FieldRuleListener.
     */
    private void disableField(String fieldKey, View view) {
        Field rField = getSubFormField(fieldKey);
        if (rField != null) {
            if (rField.getEnabled()) {
                rField.setEnabled(false);
                ((FieldRuleListener) view).setEnabled(false);
            }
        }
    }


    /**
     * Keeps the field off reports by setting the flag and clearing the per-type list; the
     * on-screen view is not touched.
     */
    private void hideOnReport(String targetField) {
        Field field = getSubFormField(targetField);
        if (field != null) {
            try {
                field.setHideOnReport(true);
                field.setHideReportTypes("");
            } catch (Exception ex) {
                Log.i("SubformRuleUtilities", "hideOnReport(), Exception : " + ex.getMessage());
            }
        }
    }

    /**
     * Clears the hide flag and the per-type list; the on-screen view is not touched.
     */
    private void showOnReport(String targetField) {
        Field field = getSubFormField(targetField);

        if (field != null) {
            try {
                field.setHideOnReport(false);
                field.setHideReportTypes("");

            } catch (Exception ex) {
                Log.i("SubformRuleUtilities", "showOnReport(), Exception : " + ex.getMessage());
            }

        }
    }

    /**
     * Stores a background colour on the model and re-renders the view through
     * FieldRefreshListener. A blank theColor resets it to an empty string; otherwise the text from
     * the first '#' on is kept, '#' included. Any failure, such as a view that does not implement
     * the listener, is caught and logged as a bad colour.
     */
    private void bgColor(String targetField, String theColor, View view) {

        Field field = getSubFormField(targetField);

        if (field != null) {
            try {
                if (Utilities.stringIsBlank(theColor)) {
                    field.setBgColor("");
                } else {
                    int index = theColor.indexOf("#");
                    field.setBgColor(theColor.substring(index));
                }

                FieldRefreshListener list;
                list = (FieldRefreshListener) view;
                list.render(field);
            } catch (Exception ex) {
                Log.i("SubformRuleUtilities", "bgColor(), Incorrect color specified : " + theColor);
            }
        }
    }

    /**
     * Reads the text after the first '#' as an AlertColor name and applies both its background and
     * font colours. When AlertColor.getColor returns null, the colours stay as they were, but the
     * field is still re-rendered. Without a '#', indexOf gives -1 and the whole string is used as
     * the name.
     */
    private void setAlert(String targetField, String theColor, View view) {

        Field field = getSubFormField(targetField);

        if (field != null) {
            try {
                AlertColor color = null;
                int index = theColor.indexOf("#");
                color = AlertColor.getColor(theColor.substring(index + 1));
                if (color != null) {
                    field.setBgColor(color.getBgColor());
                    field.setFontColor(color.getFontColor());
                }
                FieldRefreshListener list;
                list = (FieldRefreshListener) view;
                list.render(field);
            } catch (Exception ex) {
                Log.i("SubformRuleUtilities", "bgColor(), Incorrect color specified : " + theColor);
            }
        }
    }

    /**
     * Takes the text after the first '#' as the new label, e.g. "labeltext#Total cost" sets "Total
     * cost". A blank label keeps the old name, yet the view is re-rendered either way.
     */
    private void setLabelText(String targetField, String theLabel, View view) {


        Field field = getSubFormField(targetField);

        if (field != null) {
            try {
                int index = theLabel.indexOf("#");
                String label = theLabel.substring(index + 1);
                if (!Utilities.stringIsBlank(label))
                    field.setFieldName(label);

                FieldRefreshListener list;
                list = (FieldRefreshListener) view;
                list.render(field);
            } catch (Exception ex) {
                Log.i("SubformRuleUtilities", "setLabelText(), No label specified : " + theLabel);
            }
        }
    }

    /**
     * Same rules as bgColor, applied to the font colour: blank resets it, otherwise the text from
     * '#' onward is kept.
     */
    private void fontColor(String targetField, String theColor, View view) {

        Field field = getSubFormField(targetField);

        if (field != null) {
            try {

                if (Utilities.stringIsBlank(theColor)) {
                    field.setFontColor("");
                } else {
                    int index = theColor.indexOf("#");
                    field.setFontColor(theColor.substring(index));
                }
                FieldRefreshListener list;
                list = (FieldRefreshListener) view;
                list.render(field);
            } catch (Exception ex) {
                Log.i("SubformRuleUtilities", "fontColor(), Incorrect color specified : " + theColor);
            }
        }

    }

    /**
     * Mirrors disableField: acts only when the field is currently disabled, then updates model and
     * view.
     */
    private void enableField(String fieldKey, View view) {
        Field rField = getSubFormField(fieldKey);

        if (rField != null) {
            if (!rField.getEnabled()) {
                rField.setEnabled(true);
                ((FieldRuleListener) view).setEnabled(true);
            }
        }
    }

    /**
     * Only the model flag changes; nothing is re-rendered here.
     */
    private void notRequiredField(String fieldKey, View view) {
        Field rField = getSubFormField(fieldKey);

        if (rField != null) {
            if (rField.getRequired()) {
                rField.setRequired(false);
            }
        }
    }

    /**
     * Only the model flag is set; nothing is re-rendered here.
     */
    private void requiredField(String fieldKey, View view) {
        Field rField = getSubFormField(fieldKey);

        if (rField != null) {
            if (!rField.getRequired()) {
                rField.setRequired(true);
            }
        }
    }

    /**
     * Shows a field only if it is hidden and its section is not hidden, so a show action cannot
     * reveal a field inside a hidden section.
     */
    private void showField(String fieldKey, View fieldView) {

        Field rField = getSubFormField(fieldKey);

        if (rField != null) {
            if (rField.getHidden() && !rField.isSectionHidden()) {
                if (fieldView.getVisibility() != View.VISIBLE) {
                    ViewGroup viewGroup = (ViewGroup) fieldView;
                    // Descendant focus is blocked while the view becomes visible and then
                    // restored, so its children do not take focus as it appears.
                    viewGroup.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    fieldView.setVisibility(View.VISIBLE);
                    viewGroup.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
                rField.setHidden(false);
            }
        }
    }

    /**
     * Hides a visible field in both model and view, then clears and re-renders every field whose
     * filter key names this field.
     */
    private void hideField(String fieldKey, View fieldView) {

        Field rField = getSubFormField(fieldKey);

        if (rField != null) {
            if (!rField.getHidden()) {
                rField.setHidden(true);
                fieldView.setVisibility(View.GONE);
                // Rerender the filter (if any)
                clearReferencedFilterFields(fieldKey);
                Log.i("hideField", fieldKey);
            }

        }
    }

    /**
     * Hides the section view and every field in it, and clears the fields filtered by each field
     * it newly hides. Every field, whether already hidden or not, is marked sectionHidden, which
     * stops showField until the section is shown again. Repeating copies are hidden recursively,
     * each with the view registered under its own section key.
     */
    private void hideSectionFields(Section section, View sectionView) {

        sectionView.setVisibility(View.GONE);

        for (Field currField : section.getField()) {
            if (currField != null) {
                if (!currField.getHidden()) {
                    currField.setHidden(true);
                    View fieldView = mFormFields.get(currField.getFieldKey());
                    if (fieldView != null) {
                        fieldView.setVisibility(View.GONE);
                    }
                    // Rerender the filter (if any)
                    clearReferencedFilterFields(currField.getFieldKey());
                    Log.i("hideField - Section", currField.getFieldKey());
                }
            }
            // Applied even to fields that were already hidden, so the section state is recorded on
            // all of them.
            if (currField != null) currField.setSectionHidden(true);
        }

        if (section.isRepeatable() && section.getRepeatingSections() != null) {
            for (Section repeatingSection : section.getRepeatingSections()) {
                View fieldView = mFormFields.get(repeatingSection.getSectionKey());
                hideSectionFields(repeatingSection, fieldView);
            }
        }
    }

    /**
     * Reverses hideSectionFields: shows the section view, unhides each hidden field and its view,
     * clears sectionHidden on all fields, and recurses into repeating copies. Fields hidden by
     * their own rule before the section was hidden become visible too, because the flags do not
     * record why a field was hidden.
     */
    private void showSectionFields(Section section, View sectionView) {

        sectionView.setVisibility(View.VISIBLE);
        for (Field currField : section.getField()) {
            if (currField.getHidden()) {
                currField.setHidden(false);
                View fieldView = mFormFields.get(currField.getFieldKey());
                if (fieldView != null && fieldView.getVisibility() != View.VISIBLE) {
                    ViewGroup viewGroup = (ViewGroup) fieldView;
                    viewGroup.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    fieldView.setVisibility(View.VISIBLE);
                    viewGroup.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
            }
            currField.setSectionHidden(false);
        }

        if (section.isRepeatable() && section.getRepeatingSections() != null) {
            for (Section repeatingSection : section.getRepeatingSections()) {
                View fieldView = mFormFields.get(repeatingSection.getSectionKey());
                showSectionFields(repeatingSection, fieldView);
            }
        }
    }

    /**
     * Finds a section on the current page by key, ignoring case. Returns null when there is no
     * page or no match.
     */
    public Section getSectionBySectionKey(String sectionKey) {

        SubForm currentSubForm = mField.getSubformPage(mItemIndex);
        if (currentSubForm != null) {

            for (Section section : currentSubForm.getSection()) {
                if (section.getSectionKey().equalsIgnoreCase(sectionKey))
                    return section;

                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    // Repeating copies are searched right after their template, before the next
                    // top-level section.
                    for (Section repeatingSection : section.getRepeatingSections()) {
                        if (repeatingSection.getSectionKey().equalsIgnoreCase(sectionKey))
                            return repeatingSection;
                    }
                }
            }
        }

        return null;
    }





    /**
     * Finds a field on the current page by comparing the trimmed field key with fieldKey exactly,
     * so unlike the section lookup, case matters. The first match in page order wins: a section's
     * own fields, then its repeating copies, then the next section. Duplicate keys in repeating
     * copies therefore resolve to the earliest one.
     */
    private Field getSubFormField(String fieldKey) {

        Field foundField;
        SubForm currentSubForm = mField.getSubformPage(mItemIndex);
        if (currentSubForm != null) {
            for (Section section : currentSubForm.getSection()) {
                for (Field field : section.getField()) {
                    if (field != null && field.getFieldKey().trim().equals(fieldKey)) {
                        foundField = field;
                        return foundField;
                    }
                }
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section repeatingSection : section.getRepeatingSections()) {
                        for (Field field : repeatingSection.getField()) {
                            if (field != null && field.getFieldKey().trim().equals(fieldKey)) {
                                foundField = field;
                                return foundField;
                            }
                        }
                    }
                }
            }

        }

        return null;
    }

    /**
     * Sets each dependent filter field's value to null and re-renders its view with a null filter.
     * That view must be registered and must implement FieldRefreshFilterListener.
     */
    private void clearReferencedFilterFields(String fieldKey) {
        ArrayList<Field> referencedFields = getReferencedFilterFields(fieldKey);
        for (Field filterField : referencedFields) { // Clear this filter field
            Utilities.logInfo("SubformRuleUtilities:clearReferencedFilterFields", "processing filter field: " + filterField.getFieldKey());
            filterField.setValue(null);
            ((FieldRefreshFilterListener) mFormFields.get(filterField.getFieldKey())).render(filterField, null);
        }
    }


    /**
     * Collects the fields on the current page, repeating copies included, whose filter key equals
     * fieldKey ignoring case. Returns an empty list, not null, when none match.
     */
    public ArrayList<Field> getReferencedFilterFields(String fieldKey) {

        ArrayList<Field> filterFields = new ArrayList<Field>();

        SubForm currentSubForm = mField.getSubformPage(mItemIndex);

        if (currentSubForm != null) {
            for (Section section : currentSubForm.getSection()) {
                for (Field field : section.getField()) {

                    // Fields without a filter key are skipped before the comparison.
                    if (field.getFieldFilterKey() != null && !field.getFieldFilterKey().isEmpty()) {
                        if (field.getFieldFilterKey().equalsIgnoreCase(fieldKey)) {
                            filterFields.add(field);
                        }
                    }
                }

                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section repeatingSection : section.getRepeatingSections()) {
                        for (Field field : repeatingSection.getField()) {

                            if (field.getFieldFilterKey() != null && !field.getFieldFilterKey().isEmpty()) {
                                if (field.getFieldFilterKey().equalsIgnoreCase(fieldKey)) {
                                    filterFields.add(field);
                                }
                            }
                        }
                    }
                }
            }
        }
        return filterFields;
    }


    /*
        FORM RULES
     */

    public void runAllFormRules() {
        // Runs every rule not yet executed, in list order. Rules already reached through a
        // dependency chain are skipped, because runFormRule has marked them.
        if (subform != null && subform.getRules() != null) {
            for (FormRule rule : subform.getRules()) {
                if (!rule.isExecuted())
                    runFormRule(rule);
            }
        }
    }

    /**
     * Runs a rule once. Preactions run first, then condition blocks in order until one returns
     * true. The boolean is stored as the value of the field named after the rule, the rule is
     * marked executed, and the dependents listed under its name run next. Calling it again before
     * a reset returns the stored field value. Exceptions are logged, and the result reached so far
     * is returned.
     */
    public boolean runFormRule(FormRule rule) {
        boolean result = false;

        try {
            if (rule != null && !rule.isExecuted()) {
                executeActions(rule.getPreactions());
                for (ConditionBlock conBlock : rule.getConditionBlocks()) {
                    // An "always" block returns false, so it runs its actions but never ends the
                    // search; a later block can still decide the result.
                    result = executeConditionBlock(conBlock);

                    if (result) {
                        break;
                    }
                }
                // Without a field of the same name the result is only logged, but the rule is
                // still marked executed.
                Field field = subform.getField(rule.getName());
                if (field != null) {
                    field.setValue(result);
                } else {
                    Utilities.logError("SubformRuleUtilities", "Error in runFormRule(), Rule not found in field list, rule name = " + rule.getName());
                }
                // Marked before the dependents run, so a chain that leads back to this rule reads
                // the stored value instead of recursing.
                rule.setExecuted(true);

                // Rules computed List
                ArrayList<String> keyList = mAssociatedRules.get(rule.getName());
                // Dependents run after the result is stored, so conditions that read this rule's
                // field see the new value.
                if (keyList != null) {
                    for (String key : keyList) {
                        runFormRuleByName(key);
                    }
                }
            } else {
                // Cached path: the field value set on the first run is cast to boolean.
                return (boolean) subform.getField(rule.getName()).getValue();
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("SubformRuleUtilities", "Error in runFormRule(),  rule name = " + rule.getName() + ", Expection : " + ex.getMessage());
        }

        return result;
    }

    /**
     * Clears the executed flags on the given subform's rules and variables and starts an empty
     * debug list. Call it before re-running, so changed inputs are evaluated again. It acts on the
     * argument, not on the subform field.
     */
    public void resetAllFormRules(SubForm subform) {
        ruleDebugItems = new ArrayList<>();
        if (subform != null) {
            if (subform.getRules() != null) {
                for (FormRule rule : subform.getRules()) {
                    rule.setExecuted(false);
                }
            }

            if (subform.getVariables() != null) {
                for (Variable variable : subform.getVariables()) {
                    variable.setExecuted(false);
                }
            }
        }
    }

    /**
     * Runs the first rule whose name matches, ignoring case; no match does nothing.
     */
    public void runFormRuleByName(String ruleKey) {
        if (subform != null && subform.getRules() != null) {
            for (FormRule rule : subform.getRules()) {
                if (rule.getName().equalsIgnoreCase(ruleKey)) {
                    runFormRule(rule);
                    return;
                }
            }
        }

    }

    /**
     * Returns the result of the rule named like the field key, running it if needed, or false when
     * no rule has that name.
     */
    public boolean getFormRuleResult(Field field) {
        if (subform != null && subform.getRules() != null) {
            for (FormRule rule : subform.getRules()) {
                if (rule.getName().equalsIgnoreCase(field.getFieldKey())) {
                    return runFormRule(rule);
                }
            }
        }

        return false;
    }

    /**
     * Evaluates a block's conditions and runs its actions when they hold. "any" stops at the first
     * true condition and "all" at the first false one; either way the result is the last condition
     * evaluated. So [true, false, true] under "all" gives false, and any other match type returns
     * the last condition's result. A block with no conditions gives false. "always" runs its
     * actions and returns false.
     */
    private boolean executeConditionBlock(ConditionBlock conBlock) {
        boolean result = false;

        if (!conBlock.getMatchType().equalsIgnoreCase("always")) {
            for (Condition condition : conBlock.getConditions()) {
                boolean ruleResult = evaluateCondition(condition);

                if ((ruleResult && conBlock.getMatchType().equalsIgnoreCase("any")) || (!ruleResult && conBlock.getMatchType().equalsIgnoreCase("all"))) {
                    result = ruleResult;
                    break;
                }

                result = ruleResult;
            }

            if (result) {
                executeActions(conBlock.getActions());
            }
        } else {
            executeActions(conBlock.getActions());
        }

        return result;
    }

    /**
     * Evaluates one condition against the subform field named by its key. A FormRule field first
     * takes its rule's result, which the value checks below may replace when the field has a
     * value. The comparison is chosen by field type: numeric, computed label, date, boolean, or
     * list and string by default. Two debug lines record the condition and the compared values. A
     * missing field leaves false; an exception leaves whatever result held when it was thrown.
     */
    private boolean evaluateCondition(Condition cond) {

        boolean result = false;
        String leftValue = null, rightValue = null, debugVal = "";
        try {

            if (cond.getKey() == null) {
                return false;
            }
            Field field = subform.getField(cond.getKey());

            if (field != null) {
                if (field.getFieldFilterKey() != null) {
                    if (field.getFieldFilterKey().equalsIgnoreCase("FormRule")) {
                        result = getFormRuleResult(field);
                    }
                }
                if (field.getValue() != null) {
                    // For Variable fields, the switch uses filterKeyColumn in place of the field
                    // type.
                    switch (field.getFieldType().equalsIgnoreCase("Variable") ? field.getFilterKeyColumn() : field.getFieldType()) {
                        // NUMERIC COMPARISON
                        case "SingleLineEntryNumeric": {
                            Double fieldVal = fieldValueAsDouble(field);
                            Double condVal = condValueAsDouble(cond.getValues());

                            // Only the first condition value is used. If either side fails to
                            // parse, the result keeps its earlier value. With field 7 and
                            // condition ["5"], "gt" is true and "le" is false.
                            if (condVal != null && fieldVal != null) {
                                switch (cond.getEvalType()) {
                                    case "eq":
                                        if (fieldVal.doubleValue() == condVal.doubleValue())
                                            result = true;
                                        else
                                            result = false;
                                        break;
                                    case "ne":
                                        if (fieldVal.doubleValue() != condVal.doubleValue())
                                            result = true;
                                        else
                                            result = false;
                                        break;
                                    case "gt":
                                        if (fieldVal > condVal)
                                            result = true;
                                        else
                                            result = false;
                                        break;
                                    case "ge":
                                        if (fieldVal >= condVal)
                                            result = true;
                                        else
                                            result = false;
                                        break;
                                    case "lt":
                                        if (fieldVal < condVal)
                                            result = true;
                                        else
                                            result = false;
                                        break;
                                    case "le":
                                        if (fieldVal <= condVal)
                                            result = true;
                                        else
                                            result = false;
                                        break;
                                    case "notnull":
                                        // notnull is true once both sides have parsed, because a
                                        // null field value never reaches this branch.
                                        result = true;
                                        break;
                                    default:
                                        Utilities.logError("RuleUtilities", "evaluateCondition(): Unknown Eval Type for Numeric Check : " + cond.getEvalType() +
                                                ", FieldVal = " + field.getValue() + ", condVal = " + condVal + ", fieldKey = " + field.getFieldKey());
                                        break;
                                }
                            }
                            debugVal = fieldVal + " " + RuleUtilities.getFunctionReadable(cond.getEvalType()) + " " + condVal;
                            break;

                        }
                        // NUMERIC COMPARISON
                        case "ComputedLabel": {
                            // A computed label is compared as a number when its filtered text is
                            // numeric; otherwise it is compared as text, with only eq, ne and
                            // notnull.
                            if (Utilities.isNumeric(field.getFilteredValue())) {
                                Double fieldVal = fieldValueAsDouble(field);
                                Double condVal = condValueAsDouble(cond.getValues());

                                switch (cond.getEvalType()) {
                                    case "eq":
                                        if (fieldVal.doubleValue() == condVal.doubleValue())
                                            result = true;
                                        else
                                            result = false;
                                        break;
                                    case "ne":
                                        if (fieldVal.doubleValue() != condVal.doubleValue())
                                            result = true;
                                        else
                                            result = false;
                                        break;
                                    case "gt":
                                        if (fieldVal > condVal)
                                            result = true;
                                        else
                                            result = false;
                                        break;
                                    case "ge":
                                        if (fieldVal >= condVal)
                                            result = true;
                                        else
                                            result = false;
                                        break;
                                    case "lt":
                                        if (fieldVal < condVal)
                                            result = true;
                                        else
                                            result = false;
                                        break;
                                    case "le":
                                        if (fieldVal <= condVal)
                                            result = true;
                                        else
                                            result = false;
                                        break;
                                    case "notnull":
                                        result = true;
                                        break;
                                    default:
                                        Utilities.logError("RuleUtilities", "evaluateCondition(): Unknown Eval Type for Computed Check Numeric: " + cond.getEvalType() +
                                                ", FieldVal = " + field.getValue() + ", condVal = " + condVal + ", fieldKey = " + field.getFieldKey());
                                        break;

                                }
                                debugVal = fieldVal + " " + RuleUtilities.getFunctionReadable(cond.getEvalType()) + " " + condVal;
                            } else {
                                switch (cond.getEvalType()) {
                                    case "eq":
                                        result = RuleUtilities.stringEquals(field, cond.getValues());
                                        break;
                                    case "ne":
                                        result = !RuleUtilities.stringEquals(field, cond.getValues());
                                        break;
                                    case "notnull":
                                        result = true;
                                        break;
                                    default:
                                        Utilities.logError("RuleUtilities", "evaluateCondition(): Unknown Eval Type for Computed Check String: " + cond.getEvalType() +
                                                ", FieldVal = " + field.getValue() + ", fieldKey = " + field.getFieldKey());
                                        break;

                                }
                                debugVal = empty((String) field.getValue()) + " " + RuleUtilities.getFunctionReadable(cond.getEvalType()) + " " +
                                        Utilities.commaDelimitedList(cond.getValues());
                            }
                            break;

                        }
                        // DATE COMPARISON
                        case "DatePicker": {
                            // A blank field value skips the whole date comparison and keeps the
                            // earlier result.
                            String fieldVal = field.getFilteredValue();

                            GregorianCalendar fieldDate = new GregorianCalendar();
                            GregorianCalendar condDate = new GregorianCalendar();

                            if (!Utilities.stringIsBlank(fieldVal)) {
                                DateFormat df;
                                // Time fields parse with "HH:mm" after ISO8601Parser.parse24Hours
                                // converts the field text; date fields use "yyyy-MM-dd".
                                if (field.getAllowTime()) {
                                    df = new SimpleDateFormat("HH:mm");
                                    fieldDate.setTime(df.parse(ISO8601Parser.parse24Hours(fieldVal)));
                                } else {
                                    df = new SimpleDateFormat("yyyy-MM-dd");
                                    fieldDate.setTime(df.parse(fieldVal));
                                }

                                // Only the first condition value is parsed, and it must use the
                                // same format as the field.
                                condDate.setTime(df.parse(cond.getValues().get(0)));

                                if (field.getAllowTime()) {
                                    // Zero out date values to just compare time components
                                    int YEAR_ZERO = 1981;
                                    // Both calendars get the same year, month and day, so only the
                                    // time of day decides the comparison.
                                    fieldDate.set(GregorianCalendar.YEAR, YEAR_ZERO);
                                    fieldDate.set(GregorianCalendar.DATE, 1);
                                    fieldDate.set(GregorianCalendar.MONTH, 3);
                                    condDate.set(GregorianCalendar.YEAR, YEAR_ZERO);
                                    condDate.set(GregorianCalendar.DATE, 1);
                                    condDate.set(GregorianCalendar.MONTH, 3);
                                } else {
                                    // Zero out time values to just compare date components
                                    fieldDate.set(GregorianCalendar.HOUR, 0);
                                    // The time fields are zeroed on both calendars, so only the
                                    // date decides the comparison.
                                    fieldDate.set(GregorianCalendar.MINUTE, 0);
                                    fieldDate.set(GregorianCalendar.SECOND, 0);
                                    condDate.set(GregorianCalendar.HOUR, 0);
                                    condDate.set(GregorianCalendar.MINUTE, 0);
                                    condDate.set(GregorianCalendar.SECOND, 0);
                                }
                                leftValue = df.format(fieldDate.getTime());
                                rightValue = df.format(condDate.getTime());

                                // eq means neither before nor after. ge and le reduce to
                                // not-before and not-after, so equal values pass both. An unknown
                                // eval type leaves the result as it was.
                                switch (cond.getEvalType()) {
                                    case "eq":
                                        if (!fieldDate.before(condDate) && !fieldDate.after(condDate))
                                            result = true;
                                        else
                                            result = false;
                                        break;
                                    case "ne":
                                        if (!fieldDate.before(condDate) && !fieldDate.after(condDate))
                                            result = false;
                                        else
                                            result = true;
                                        break;
                                    case "gt":
                                        if (fieldDate.after(condDate))
                                            result = true;
                                        else
                                            result = false;
                                        break;
                                    case "ge":
                                        if (fieldDate.after(condDate) || (!fieldDate.before(condDate)))
                                            result = true;
                                        else
                                            result = false;
                                        break;
                                    case "lt":
                                        if (fieldDate.before(condDate))
                                            result = true;
                                        else
                                            result = false;
                                        break;
                                    case "le":
                                        if (fieldDate.before(condDate) || (!fieldDate.after(condDate)))
                                            result = true;
                                        else
                                            result = false;
                                        break;
                                    case "notnull":
                                        result = true;
                                        break;
                                    default:
                                        // leave result unchanged
                                }
                                debugVal = empty(leftValue) + " " + RuleUtilities.getFunctionReadable(cond.getEvalType()) + " " + rightValue;
                            }
                            break;

                        }
                        // BOOLEAN COMPARISON
                        case "Boolean": {

                            debugVal = field.getValue() + " " + RuleUtilities.getFunctionReadable(cond.getEvalType()) + " " +
                                    cond.getValues().get(0).equalsIgnoreCase("1");

                            // A condition value of "1" means true and anything else false. The
                            // field value must be a Boolean, or the cast throws and the outer
                            // catch logs it.
                            boolean fieldVal = (boolean) field.getValue();
                            boolean condVal = cond.getValues().get(0).equalsIgnoreCase("1");

                            if (fieldVal == condVal)
                                result = true;
                            else
                                result = false;

                            break;
                        }
                        // ALL COMPARISONS
                        default:
                            // Set and text comparisons go to RuleUtilities: eq and ne for
                            // equality, in and nin for containment, one, all and none for list
                            // membership. Other eval types leave the result unchanged.
                            switch (cond.getEvalType()) {
                                case "eq":
                                    result = RuleUtilities.stringEquals(field, cond.getValues());
                                    break;
                                case "ne":
                                    result = !RuleUtilities.stringEquals(field, cond.getValues());
                                    break;
                                case "in":
                                    result = RuleUtilities.stringContains(field, cond.getValues());
                                    break;
                                case "nin":
                                    result = !RuleUtilities.stringContains(field, cond.getValues());
                                    break;
                                case "one":
                                    result = RuleUtilities.containsAny(field, cond.getValues());
                                    break;
                                case "all":
                                    result = RuleUtilities.containsAll(field, cond.getValues());
                                    break;
                                case "none":
                                    result = !RuleUtilities.containsAny(field, cond.getValues());
                                    break;
                                case "notnull":
                                    // A list counts as present when it is non-empty; any other
                                    // value counts when it is not blank.
                                    if ((field.getValue() instanceof ArrayList && ((ArrayList) field.getValue()).size() > 0) ||
                                            !Utilities.stringIsBlank(field.getValue()))
                                        result = true;
                                    break;
                            }
                            debugVal = empty(field.getFilteredValue()) + " " + RuleUtilities.getFunctionReadable(cond.getEvalType()) + " " +
                                    Utilities.commaDelimitedList(cond.getValues());
                            break;

                    }
                } else {
                    debugVal = "NULL " + RuleUtilities.getFunctionReadable(cond.getEvalType()) + " " +
                            Utilities.commaDelimitedList(cond.getValues());
                    // With no field value, only the negative checks ne, nin and none become true.
                    // Every other type, notnull included, keeps the earlier result, which is
                    // usually false.
                    switch (cond.getEvalType()) {
                        case "ne":
                        case "nin":
                        case "none":
                            // NOT EQUAL or NOT IN OR NONE
                            //
                            // If field value not present these conditions will always be true.
                            //
                            result = true;
                            break;
                        default:
                            // all other conditions keep their current result
                            break;
                    }
                }
            } else {
                Utilities.logError("RuleUtilities", "evaluateCondition(): Field null " + cond.getKey());
            }

            // Debug lines are added only when evaluation finishes; an exception skips them.
            addRuleDebugItem("Condition", "If (" + cond.getKey() + " " + RuleUtilities.getFunctionReadable(cond.getEvalType()) + " " +
                    Utilities.commaDelimitedList(cond.getValues()) + ") [" + String.valueOf(result).toUpperCase() + "]", result);
            addRuleDebugItem("Condition", "     " + debugVal, result);

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("RuleUtilities", "evaluateCondition(),  cond.getKey() = " + cond.getKey());
        }

        return result;
    }

    /**
     * Parses only the first condition value, e.g. ["12.5", "3"] gives 12.5. A null or empty list,
     * or text that does not parse, gives null.
     */
    public static Double condValueAsDouble(ArrayList<String> values) {
        if (values != null && values.size() > 0) {
            try {
                return Double.parseDouble(values.get(0));
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Converts a field value for numeric checks: a Boolean to 1.0 or 0.0, a String by parsing,
     * Integer and Double directly. Lists, blank values, unknown types and text that does not parse
     * give null; the last two are logged.
     */
    public static Double fieldValueAsDouble(Field field) {

        Double fieldVal = null;

        if (field.getValue() != null) {
            try {
                // Blank values are rejected before the type checks, so an empty string yields null
                // rather than a parse error.
                if (!Utilities.stringIsBlank(field.getValue())) {

                    if (field.getValue() instanceof ArrayList) {
                        // Not a value we can use in a numeric comparison
                        return null;

                    } else if (field.getValue() instanceof Boolean) {
                        if ((boolean) field.getValue())
                            fieldVal = 1.0;
                        else
                            fieldVal = 0.0;
                    } else if (field.getValue() instanceof String) {
                        try {
                            fieldVal = Double.parseDouble((String) field.getValue());
                        } catch (Exception ex) {
                            Utilities.logException(ex);
                            Utilities.logError("RuleUtilities", "fieldValueAsDouble(): Error converting String value to Double - " +
                                    field.getValue() + ", fieldKey = " + field.getFieldKey());
                        }
                    } else if (field.getValue() instanceof Double) {
                        fieldVal = (Double) field.getValue();
                    } else if (field.getValue() instanceof Integer) {
                        fieldVal = ((Integer) field.getValue()).doubleValue();
                    } else {
                        Utilities.logError("RuleUtilities", "fieldValueAsDouble() : Error determining input data type (String, Integer, etc)");
                    }
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError("RuleUtilities", "fieldValueAsDouble(): Error converting String value to Double - " + field.getValue() + ", fieldKey = " + field.getFieldKey());
            }
        }

        return fieldVal;
    }


    /**
     * Turns a field value into strings the way executeTrigger does: string lists kept, DataSource
     * lists converted, scalars wrapped as their text. Null, empty lists, other element types and
     * unknown types give null.
     */
    public static ArrayList<String> fieldValueAsStringArray(Field field) {

        ArrayList<String> val = null;

        if (field.getValue() != null) {

            if (field.getValue() instanceof ArrayList) {
                // Field values can be either differnet kinds of objects, we're baldy hacking them to all be strings here...
                if (((ArrayList) field.getValue()).size() > 0) {
                    if (((ArrayList) field.getValue()).get(0) instanceof String) {
                        val = (ArrayList) field.getValue();
                    } else if (((ArrayList) field.getValue()).get(0) instanceof DataSource) {
                        val = DataSource.getValuesAsList((ArrayList) field.getValue());
                    }
                }
            } else if (field.getValue() instanceof Boolean) {
                val = new ArrayList<>();
                val.add(field.getValue().toString());
            } else if (field.getValue() instanceof String) {
                val = new ArrayList<>();
                val.add((String) field.getValue());
            } else if (field.getValue() instanceof Double) {
                val = new ArrayList<>();
                val.add(field.getValue().toString());
            } else if (field.getValue() instanceof Integer) {
                val = new ArrayList<>();
                val.add(field.getValue().toString());
            } else {
                Utilities.logError("RuleUtilities", "fieldValueAsStringArray() : Error determining input data type (String, Integer, etc)");
            }
        }

        return val;
    }


    /**
     * Maps the exact words setColorGreen, setColorBlue, setColorYellow and setColorRed to SUCCESS,
     * INFO, WARNING and ERROR, then applies both colours and re-renders the view. Any other word,
     * clearColor included, applies AlertColor.NONE. The field is looked up in the subform, not on
     * the page.
     */
    private void setColor(String targetField, String theColor, View sectionView) {

        Field field = subform.getField(targetField);

        if (field != null) {
            try {
                // NONE is the starting value, and it is what gets applied when no case matches.
                AlertColor color = AlertColor.NONE;

                switch (theColor) {
                    case "setColorGreen":
                        color = AlertColor.SUCCESS;
                        break;
                    case "setColorBlue":
                        color = AlertColor.INFO;
                        break;
                    case "setColorYellow":
                        color = AlertColor.WARNING;
                        break;
                    case "setColorRed":
                        color = AlertColor.ERROR;
                        break;
                }
                if (color != null) {
                    field.setBgColor(color.getBgColor());
                    field.setFontColor(color.getFontColor());

                }
                FieldRefreshListener list;
                list = (FieldRefreshListener) sectionView;
                list.render(field);
            } catch (Exception ex) {
                Log.i("RuleUtilities", "setColor(), Incorrect color specified : " + theColor);
            }
        }

    }

    /**
     * Form-rule version of performAction. Sections are found through the subform instead of the
     * page, setColor and clearColor take the place of setalert and clearalert, and each call is
     * logged. A key without a registered view is ignored.
     */
    public void performFormRuleAction(String FieldKey, String action) {
        boolean isSection = false;
        Section section = subform.getSection(FieldKey);
        if (section != null) isSection = true;

        View view = mFormFields.get(FieldKey);
        if (view != null) {
            if (isSection) {
                if ("sectionhidden".equalsIgnoreCase(action) ||
                        "hidden".equalsIgnoreCase(action) ||
                        "HIDE".equalsIgnoreCase(action)) {
                    hideSectionFields(section, view);
                } else if ("sectionvisible".equalsIgnoreCase(action) ||
                        "visible".equalsIgnoreCase(action) ||
                        "show".equalsIgnoreCase(action)) {
                    showSectionFields(section, view);
                } else {
                    Log.i("SubformRuleUtilities", ":performFormRuleAction() : unknown action: " + action);
                }
                // Logged for sections whatever the action, unknown ones included.
                Log.i("SubformRuleUtilities", ":performFormRuleAction() : Set Section UI and Data for " + FieldKey + " to " + action);
            } else {
                if ("hidden".equalsIgnoreCase(action) ||
                        "HIDE".equalsIgnoreCase(action)) {
                    hideField(FieldKey, view);
                } else if ("visible".equalsIgnoreCase(action) ||
                        "show".equalsIgnoreCase(action)) {
                    showField(FieldKey, view);
                } else if ("required".equalsIgnoreCase(action)) {
                    requiredField(FieldKey, view);
                } else if ("notrequired".equalsIgnoreCase(action)) {
                    notRequiredField(FieldKey, view);
                } else if ("enabled".equalsIgnoreCase(action) ||
                        "enable".equalsIgnoreCase(action)) {
                    enableField(FieldKey, view);
                } else if ("disabled".equalsIgnoreCase(action) ||
                        "disable".equalsIgnoreCase(action)) {
                    disableField(FieldKey, view);
                } else if ("resetbgcolor".equalsIgnoreCase(action)) {
                    bgColor(FieldKey, "", view);
                } else if ("resetfontcolor".equalsIgnoreCase(action)) {
                    fontColor(FieldKey, "", view);
                } else if (action.contains("bgcolor#")) {
                    bgColor(FieldKey, action, view);
                } else if (action.contains("fontcolor#")) {
                    fontColor(FieldKey, action, view);
                } else if (action.contains("setColor")) {
                    // Matched case-sensitively on "setColor", and setColor itself needs one of its
                    // exact words.
                    setColor(FieldKey, action, view);
                } else if ("clearColor".equalsIgnoreCase(action)) {
                    setColor(FieldKey, "clearColor", view);
                } else if (action.contains("labeltext")) {
                    setLabelText(FieldKey, action, view);
                } else if (action.toLowerCase().contains("hideonreport")) {
                    hideOnReport(FieldKey);
                } else if (action.toLowerCase().contains("showonreport"
                        .toLowerCase())) {
                    showOnReport(FieldKey);
                } else {
                    Log.i("SubformRuleUtilities", "performFormRuleAction() :unknown action: " + action);
                }

                Log.i("SubformRuleUtilities", "performFormRuleAction() : Set UI and value for " + FieldKey + " to " + action);
            }
        }
    }




    /**
     * Applies each action's word to every target key through performFormRuleAction; an action
     * without targets changes nothing.
     */
    private void executeActions(ArrayList<Action> actions) {
        if (actions != null) {
            for (Action action : actions) {
                if (action.getTargetKeys() != null) {
                    for (String target : action.getTargetKeys()) {
                        performFormRuleAction(target, action.getAction());
                    }
                }

                if (action.getAlerts() != null) {
                    for (Alert alert : action.getAlerts()) {
                        // TODO implement alerts here
                    }
                }
            }
        }
    }

    /**
     * Runs the first variable whose name matches, ignoring case; no match does nothing.
     */
    public void runVariableByName(String ruleKey) {
        if (subform != null && subform.getVariables() != null) {
            for (Variable variable : subform.getVariables()) {
                if (variable.getName().equalsIgnoreCase(ruleKey)) {
                    runVariable(variable);
                    return;
                }
            }
        }

    }

    /**
     * Computes a variable once and stores it as the value of the field named after it. The initial
     * function's result is stored first. If the variable has condition blocks, the first block
     * that returns non-null replaces it, the variable is marked executed, and its dependents run.
     * The return value is the field's value, and later calls return that same value.
     */
    public Object runVariable(Variable variable) {

        Object result = null;

        if (variable != null && !variable.isExecuted()) {

            if (variable.getName().equalsIgnoreCase("add 20 to 30 if Morgan, else Add Numerc 1 to Numeric 2")) {
                System.out.println();
            }
            // The debug entry comes first, so the function lines below appear under it.
            addRuleDebugItem("Variable", "Variable (" + variable.getDataType() + ") : " + variable.getName());

            Field field = getSubFormField(variable.getName());

            // Reset for each variable, so the debug items of its initial function show as not
            // matched.
            success = false;
            // Stored before the blocks run, so conditions that read this variable's own field see
            // the initial value.
            result = executeFunction(variable.getDataType(), variable.getInitialFunction());
            field.setValue(result);
            if (variable.getConditionBlocks() != null) {
                // With an empty block list this false is stored. If no block returns a value, null
                // is stored in place of the initial value.
                result = false;
                for (VariableConditionBlock conBlock : variable.getConditionBlocks()) {
                    // Each block is tried in order with the variable's data type.
                    result = executeVariableConditionBlock(variable.getDataType(), conBlock);

                    // The first block that yields a value decides the variable's value
                    if (result != null)
                        break;
                }
                field.setValue(result);

                // Only variables with condition blocks are flagged here, so one without blocks is
                // recomputed on each run.
                variable.setExecuted(true);

                // Variable computed List
                if (mAssociatedRules != null) {
                    // Dependents run after this variable's field holds its final value, so they
                    // read the new value.
                    ArrayList<String> keyList = mAssociatedRules.get(variable.getName());
                    if (keyList != null) {
                        for (String key : keyList) {
                            runVariableByName(key);
                        }
                    }
                }

            } else {
                addRuleDebugItem("Condition", "No CONDITIONS for this Variable");
            }

            result = field.getValue();

        } else {
            // Already executed: the stored field value is returned without evaluating again.
            Field field = getSubFormField(variable.getName());
            result = field.getValue();
        }

        return result;
    }

    /**
     * Returns the block's function result when its conditions hold, or null otherwise. An "always"
     * block always fires, so it acts as a final else. success is set before the function runs, so
     * its debug lines show as matched.
     */
    private Object executeVariableConditionBlock(String dataType, VariableConditionBlock conBlock) {
        addRuleDebugItem("Block", "Condition Block: " + conBlock.getMatchType().toUpperCase());

        if (!conBlock.getMatchType().equalsIgnoreCase("always")) {
            boolean ruleResult = false;
            for (Condition condition : conBlock.getConditions()) {

                ruleResult = evaluateCondition(condition);

                // Same early stop as executeConditionBlock: "any" stops on true, "all" stops on
                // false.
                if ((ruleResult && conBlock.getMatchType().equalsIgnoreCase("any")) || (!ruleResult && conBlock.getMatchType().equalsIgnoreCase("all"))) {
                    break;
                }
            }

            // ruleResult holds the last condition evaluated; with no conditions it stays false and
            // no function runs.
            if (ruleResult) {
                success = true;
                return executeFunction(dataType, conBlock.getConditionFunction());
            }
        } else {
            addRuleDebugItem("Condition", "Else [TRUE]", true);
            success = true;
            return executeFunction(dataType, conBlock.getConditionFunction());
        }

        return null;
    }

    /**
     * Dispatches on the variable's data type. A null function, a blank function type, an unknown
     * data type or an exception gives null, and the result is written to a debug line.
     */
    private Object executeFunction(String dataType, VariableFunction function) {
        Object result = null;
        if (function != null) {

            addRuleDebugItem("Function", "Function (" + function.getFunctionType() + ")", success);


            try {
                if (!Utilities.stringIsBlank(function.getFunctionType())) {
                    // The data type must be one of these exact lower-case words, because a switch
                    // on a String is case-sensitive.
                    switch (dataType) {
                        case "numeric":
                            result = numericOperations(function);
                            break;
                        case "date":
                            result = dateOperations(function);
                            break;
                        case "boolean":
                            result = booleanOperations(function);
                            break;
                        case "alphanumeric":
                            result = textOperations(function);
                            break;
                        default:
                            Utilities.logError("RuleUtilities", "executeFunction() : Unknown DataType Type :" + function.getFunctionType());
                    }
                } else {
                    Utilities.logError("RuleUtilities", "executeFunction(), Variable DataType null or empty");
                }
            } catch (Exception ex) {
                Utilities.logError("RuleUtilities", "executeFunction() : exception :" + ex.getMessage());
            }
            addRuleDebugItem("Function", "     Result = " + result, success);
        }
        return result;
    }


    /**
     * Adds up the number values of all DataSource items selected in the named field, e.g. picks
     * scoring 2 and 3 give 5.0. Only "field" parameters are accepted; any other type, a missing
     * field or an empty selection gives 0.0.
     */
    public Double sumListScore(VariableParameter param) {
        Double result = 0.0;
        if (param != null) {
            if (param.getType().equalsIgnoreCase("field")) {
                Field field = subform.getField(param.getValue());
                if (field != null && !Utilities.stringIsBlank(field.getValue())) {
                    // The field value is read as a list of DataSource items, and each adds its
                    // getNumberValue.
                    ArrayList<DataSource> source = (ArrayList<DataSource>) field.getValue();
                    if (source != null) {
                        for (DataSource def : source) {
                            result += def.getNumberValue();
                            addRuleDebugItem("Function", "     " + param.getValue() + " (" + def.getName() + ") : " + def.getNumberValue(), success);
                        }
                    }
                } else {
                    addRuleDebugItem("Function", "     " + param.getValue() + " : " + "None Selected ", success);
                }
            } else {
                Utilities.logError("RuleUtilities", "getNumericValue() : Invalid parameter type for ListScore : " + param.getType());
            }
        }
        return result;
    }

    /**
     * Reads a number from a field, a variable field or a constant. Integer, Long, Double and
     * numeric String values convert. Any other value, a blank or missing field, text that does not
     * parse, an unknown parameter type or a null parameter gives 0.0, so it never returns null.
     */
    public Double getNumericValue(VariableParameter param) {
        Double result = 0.0;
        if (param != null) {
            if (param.getType().equalsIgnoreCase("field") || param.getType().equalsIgnoreCase("Variable")) {
                Field field = subform.getField(param.getValue());
                if (field != null && !Utilities.stringIsBlank(field.getValue())) {


                    if (field.getValue() instanceof Integer) {
                        result = ((Integer) field.getValue()).doubleValue();
                    } else if (field.getValue() instanceof Long) {
                        result = ((Long) field.getValue()).doubleValue();
                    } else if (field.getValue() instanceof Double) {
                        result = (Double) field.getValue();
                    } else if (field.getValue() instanceof String) {
                        Double number = null;
                        try {
                            number = Double.parseDouble((String) field.getValue());
                            result = number;
                        } catch (Exception ex) {
                        }
                    }
                    addRuleDebugItem("Function", "     " + getTypeOrValue(param) + " : " + result, success);
                } else {
                    addRuleDebugItem("Function", "     " + getTypeOrValue(param) + " : " + "NULL (0)", success);
                }
            } else if (param.getType().equalsIgnoreCase("constant")) {
                try {
                    result = Double.parseDouble(param.getValue());
                } catch (Exception ex) {
                    // do nothing
                }
                addRuleDebugItem("Function", "     " + getTypeOrValue(param) + " : " + result, success);
            } else {
                Utilities.logError("RuleUtilities", "getNumericValue() : unknown parameter type");
            }
        }

        return result;
    }

    /**
     * A constant in yyyy-MM-dd form is set to midnight in the default zone and printed in the full
     * timestamp format that the date functions parse. A field parameter returns the field's text
     * unchanged. Any parse failure gives an empty string.
     */
    private String getDateValue(VariableParameter param) {
        try {
            if (param.getType().equalsIgnoreCase("constant")) {
                addRuleDebugItem("Function", "     " + param.getType() + " : " + param.getValue(), false);
                DateTime date = DateTimeFormat.forPattern("yyyy-MM-dd").parseDateTime(param.getValue()).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
                return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").print(date);

            } else {
                return getTextValue(param);
            }


        } catch (Exception ex) {
            Utilities.logError("RuleUtilities", "getDateValue() : exception :" + ex.getMessage());
            return "";
        }
    }


    /**
     * Constants return their raw text. Field parameters return the field value as text, or an
     * empty string when the field is missing, blank or hidden, so a hidden field never feeds a
     * calculation.
     */
    private String getTextValue(VariableParameter param) {
        if (param.getType().equalsIgnoreCase("constant")) {
            addRuleDebugItem("Function", "     " + param.getType() + " : " + param.getValue(), false);
            return param.getValue();
        } else {
            Field field = subform.getField(param.getValue());
            if (field != null && !Utilities.stringIsBlank(field.getValue())) {
                if (!field.isHidden()) {
                    addRuleDebugItem("Function", "     " + getTypeOrValue(param) + " : " + field.getValue(), false);
                    return String.valueOf(field.getValue());
                } else {
                    addRuleDebugItem("Function", "     " + getTypeOrValue(param) + "[HIDDEN - NOT USED] : " + field.getValue(), false);
                    return "";
                }
            } else {
                addRuleDebugItem("Function", "     " + getTypeOrValue(param) + " : " + "NULL", false);
            }
        }
        return "";
    }

    /**
     * ConcatenateFields joins the parameter texts with no separator, e.g. "ab" and "12" give
     * "ab12". SetValue takes the first parameter, and CurrentUser reads the field
     * CURRENT_USER_VAR. A missing user field, an unknown function type or an error leaves an empty
     * string.
     */
    private Object textOperations(VariableFunction function) {
        Object result = "";


        try {
            if (!Utilities.stringIsBlank(function.getFunctionType())) {

                switch (function.getFunctionType()) {
                    case "ConcatenateFields": {
                        StringBuilder strResult = new StringBuilder();
                        for (VariableParameter param : function.getParameters()) {
                            strResult.append(getTextValue(param));
                        }
                        result = strResult.toString();
                        break;
                    }

                    case "SetValue":
                        result = getTextValue(function.getParameters().get(0));
                        break;
                    case "CurrentUser": {
                        Field currentUser =  subform.getField("CURRENT_USER_VAR");
                        if(currentUser != null)
                        {
                            result = currentUser.getValue();
                            addRuleDebugItem("Function", "     " + "CurrentUser" + " : " + currentUser.getValue(), false);
                        }
                        else
                        {
                            addRuleDebugItem("Function", "     " + "CurrentUser" + " : " + "NOT FOUND", false);
                        }
                        break;
                    }
                    default:

                        Utilities.logError("RuleUtilities", "textOperations() : Unknown function type");
                }
            } else {
                Utilities.logError("RuleUtilities", "textOperations() : function type empty");
            }
        } catch (Exception ex) {
            Utilities.logError("RuleUtilities", "textOperations() : exception :" + ex.getMessage());
        }
        return result;
    }

    /**
     * Date functions work on strings in the yyyy-MM-dd'T'HH:mm:ss.SSSZZ format. SetValue and
     * CurrentDate produce such a string directly. The Add functions parse the first parameter and
     * add the second, truncated to an int, so 2.9 days adds 2. A blank date, too few parameters or
     * a parse failure leaves an empty string.
     */
    private Object dateOperations(VariableFunction function) {
        String result = "";

        try {
            if (!Utilities.stringIsBlank(function.getFunctionType())) {


                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");

                switch (function.getFunctionType()) {
                    case "SetValue":
                        result = getDateValue(function.getParameters().get(0));
                        break;
                    case "CurrentDate": {
                        DateTime date = new DateTime();
                        result = formatter.print(date);
                        break;
                    }
                    default: {
                        ArrayList<VariableParameter> params = function.getParameters();
                        if (params == null || params.size() < 2) {
                            Utilities.logError("RuleUtilities", "dateOperations() : Not enough parameters for Date functions");
                            break;
                        }
                        String dateString = getTextValue(function.getParameters().get(0));
                        // getNumericValue returns 0.0 rather than null, so a missing number adds
                        // nothing.
                        Double numberToAdd = getNumericValue(function.getParameters().get(1));

                        if (numberToAdd == null || Utilities.stringIsBlank(dateString)) {
                            break;
                        }

                        // The date string must match the full timestamp format; otherwise parsing
                        // throws, the catch logs it, and the result stays empty.
                        DateTime date = formatter.parseDateTime(dateString);

                        switch (function.getFunctionType()) {
                            case "AddDaysToDate":
                                date = date.plusDays(numberToAdd.intValue());
                                break;
                            case "AddMonthsToDate":
                                date = date.plusMonths(numberToAdd.intValue());
                                break;
                            case "AddYearsToDate":
                                date = date.plusYears(numberToAdd.intValue());
                                break;
                            case "AddHoursToDate":
                                date = date.plusHours(numberToAdd.intValue());
                                break;
                            case "AddMinutesToDate":
                                date = date.plusMinutes(numberToAdd.intValue());
                                break;
                            // An unknown Add function name leaves the date as parsed, and it is
                            // printed back unchanged.
                            default:
                                Utilities.logError("RuleUtilities", "dateOperations() : Unknown function type");
                        }

                        result = formatter.print(date);
                        break;
                    }
                }
            } else {
                Utilities.logError("RuleUtilities", "dateOperations() : function type empty");
            }
        } catch (Exception ex) {
            Utilities.logError("RuleUtilities", "dateOperations() : exception :" + ex.getMessage());
        }
        return result;
    }

    /**
     * ListContainsValue splits the second parameter on commas and trims the spaces around them,
     * e.g. "a , b" becomes ["a", "b"]. It is true only when the field named by the first parameter
     * contains all of those values. Other functions, parameter types and errors give false.
     */
    private Object booleanOperations(VariableFunction function) {
        Boolean result = false;
        try {
            if (!Utilities.stringIsBlank(function.getFunctionType())) {


                switch (function.getFunctionType()) {
                    case "ListContainsValue": {
                        VariableParameter param1 = function.getParameters().get(0);
                        VariableParameter param2 = function.getParameters().get(1);
                        if (param1.getType().equalsIgnoreCase("field")) {
                            Field field = subform.getField(param1.getValue());
                            if (field != null && !Utilities.stringIsBlank(field.getValue())) {
                                List<String> list = Arrays.asList(param2.getValue().split("\\s*,\\s*"));
                                if (list != null)
                                    result = RuleUtilities.containsAll(field, new ArrayList<String>(list));
                            }
                            addRuleDebugItem("Function", "     " + getTypeOrValue(param1) + " : " + field.getValue(), false);
                        } else {
                            Utilities.logError("RuleUtilities", "booleanOperations() : Unsupported parameter type : " + param1.getType());
                        }
                        addRuleDebugItem("Function", "     " + getTypeOrValue(param2) + " : " + param2.getValue(), false);
                        break;

                    }
                    default: {
                        Utilities.logError("RuleUtilities", "booleanOperations() : unknown function type : " + function.getFunctionType());
                        break;
                    }
                }
            } else {
                Utilities.logError("RuleUtilities", "booleanOperations() : function type empty");
            }
        } catch (Exception ex) {
            Utilities.logError("RuleUtilities", "booleanOperations() : exception :" + ex.getMessage());
        }
        return result;
    }

    /**
     * Debug label for a parameter: the word constant for constants, otherwise the key it refers
     * to.
     */
    private String getTypeOrValue(VariableParameter param) {
        return param.getType().equalsIgnoreCase("constant") ? param.getType() : param.getValue();
    }

    /**
     * Every outcome is a Double, and NaN or infinity is replaced by 0.0 at the end. A thrown
     * exception is logged and the partial result is kept.
     */
    private Object numericOperations(VariableFunction function) {
        Double result = 0.0;
        boolean first = true;
        try {
            if (!Utilities.stringIsBlank(function.getFunctionType())) {

                switch (function.getFunctionType()) {
                    case "AddNumbers":
                        for (VariableParameter param : function.getParameters()) {
                            result += getNumericValue(param);
                        }
                        break;
                    case "SetValue":
                        result = getNumericValue(function.getParameters().get(0));
                        break;
                    // The first parameter is the starting value and the others are subtracted in
                    // order, e.g. 10, 3, 2 give 5.0.
                    case "SubtractNumbers":
                        for (VariableParameter param : function.getParameters()) {
                            if (first) {
                                result = getNumericValue(param);
                                first = false;
                            } else {
                                result -= getNumericValue(param);
                            }
                        }
                        break;
                    case "MultiplyNumbers":
                        for (VariableParameter param : function.getParameters()) {
                            if (first) {
                                result = getNumericValue(param);
                                first = false;
                            } else {
                                result *= getNumericValue(param);
                            }
                        }
                        break;
                    // A zero divisor sets the running result to 0.0, and later divisors keep it
                    // there, e.g. 10, 0, 5 give 0.0.
                    case "DivideNumbers":
                        for (VariableParameter param : function.getParameters()) {
                            if (first) {
                                result = getNumericValue(param);
                                first = false;
                            } else {
                                Double number = getNumericValue(param);
                                if (number != 0) {
                                    result /= number;
                                } else {
                                    result = 0.0;
                                }
                            }
                        }
                        break;
                    case "CurrentDay":
                        result = (double)(new GregorianCalendar().get(GregorianCalendar.DATE));
                        break;
                    case "CurrentMonth":
                        // Calendar months count from 0, hence the +1.
                        result = (double)(new GregorianCalendar().get(GregorianCalendar.MONTH) + 1);
                        break;
                    case "CurrentYear":
                        result = (double)(new GregorianCalendar().get(GregorianCalendar.YEAR));
                        break;
                    // Rounds half to even at the given number of decimals, e.g. 2.5 to 0 digits
                    // gives 2.0 and 3.5 gives 4.0. An input of 0 returns 0.0 directly.
                    case "RoundNumber":
                        Double input = getNumericValue(function.getParameters().get(0));
                        // The second parameter, truncated to an int, is the number of decimals; a
                        // negative count rounds to tens, hundreds and so on.
                        int digits = getNumericValue(function.getParameters().get(1)).intValue();
                        if (input != 0) {
                            result = new BigDecimal(input).setScale(digits, RoundingMode.HALF_EVEN).doubleValue();
                        } else {
                            result = 0.0;
                        }
                        break;
                    // Returns the magnitude of the first parameter; a zero value is returned
                    // unchanged.
                    case "AbsoluteNumber":
                        result = getNumericValue(function.getParameters().get(0));
                        if (result != null && result != 0) {
                            result = Math.abs(result);
                        }
                        break;
                    // Adds sumListScore for each parameter, each naming a field of scored
                    // selections.
                    case "ListScore":
                        for (VariableParameter param : function.getParameters()) {
                            result += sumListScore(param);
                        }
                        break;

                    // Parses both parameters as full timestamps and counts whole units from the
                    // first to the second, truncated. A second date earlier than the first gives a
                    // negative count. Dates 36 hours apart give 1 for days and 36 for hours. A
                    // blank date leaves 0.0 and writes both values to the debug list.
                    case "DateDiffInDays":
                    case "DateDiffInMonths":
                    case "DateDiffInYears":
                    case "DateDiffInHours":
                    case "DateDiffInMinutes": {
                        ArrayList<VariableParameter> params = function.getParameters();
                        if (params == null || params.size() < 2) {
                            Utilities.logError("RuleUtilities", "numericOperations() : Not enough parameters for Date functions");
                            break;
                        }

                        String dateString1 = getTextValue(function.getParameters().get(0));
                        String dateString2 = getTextValue(function.getParameters().get(1));

                        if (Utilities.stringIsBlank(dateString1) || Utilities.stringIsBlank(dateString2)) {
                            addRuleDebugItem("Function", "     " + getTypeOrValue(function.getParameters().get(0)) + " : " + dateString1, success);
                            addRuleDebugItem("Function", "     " + getTypeOrValue(function.getParameters().get(1)) + " : " + dateString2, success);
                            break;
                        }

                        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");

                        DateTime date1 = formatter.parseDateTime(dateString1);
                        DateTime date2 = formatter.parseDateTime(dateString2);

                        addRuleDebugItem("Function", "     " + getTypeOrValue(function.getParameters().get(0)) + " : " + formatter.print(date1), true);
                        addRuleDebugItem("Function", "     " + getTypeOrValue(function.getParameters().get(1)) + " : " + formatter.print(date2), true);

                        switch (function.getFunctionType()) {
                            case "DateDiffInDays":
                                int days = Days.daysBetween(date1, date2).getDays();
                                result = (double)days;
                                break;
                            case "DateDiffInMonths":
                                int months = Months.monthsBetween(date1, date2).getMonths();
                                result = (double)months;
                                break;
                            case "DateDiffInYears":
                                int years = Years.yearsBetween(date1, date2).getYears();
                                result = (double)years;
                                break;
                            case "DateDiffInHours": {
                                int hours = Hours.hoursBetween(date1, date2).getHours();
                                result = (double)hours;
                                break;
                            }
                            case "DateDiffInMinutes": {
                                int minutes = Minutes.minutesBetween(date1, date2).getMinutes();
                                result = (double)minutes;
                                break;
                            }
                        }
                        break;
                    }
                    // Takes the day of the month, the month (1 to 12) or the year from the
                    // timestamp text of the first parameter. A blank parameter or a blank value
                    // leaves 0.0.
                    case "Day":
                    case "Month":
                    case "Year":
                        {
                            VariableParameter param = function.getParameters().get(0);
                            String textString = null;
                            // The parameter's own value, either a field key or a constant, must be
                            // non-blank before its text is read.
                            if (param != null && !Utilities.stringIsBlank(param.getValue())) {
                                textString = getTextValue(param);

                                if (!Utilities.stringIsBlank(textString)) {
                                    DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
                                    DateTime textDate = formatter.parseDateTime(textString);

                                    switch (function.getFunctionType()) {
                                        case "Day":
                                            result = (double)textDate.getDayOfMonth();
                                            break;
                                        case "Month":
                                            result = (double)textDate.getMonthOfYear();
                                            break;
                                        case "Year":
                                            result = (double)textDate.getYear();
                                            break;
                                    }
                                }
                                addRuleDebugItem("Function", "     " + getTypeOrValue(param) + " : " + (textString == null ? "NULL" : textString), success);
                            }
                        }
                        break;
                    default:
                        Utilities.logError("RuleUtilities", "numericOperations() : unknown function type : " + function.getFunctionType());
                }
            } else {
                Utilities.logError("RuleUtilities", "numericOperations() : function type empty");
            }
        } catch (Exception ex) {
            Utilities.logError("RuleUtilities", "numericOperations() : exception :" + ex.getMessage());
        }

        // Parsed text such as "NaN" or "Infinity", or arithmetic that overflows, can give a
        // non-finite value; both cases become 0.0, and so does any failure inside this check.
        try {
            if (result.isNaN() || result.isInfinite())
                result = 0.0;
        } catch (Exception ex) {
            result = 0.0;
        }
        return result;
    }

    /**
     * Runs each variable not yet executed, in list order; variables already reached as dependents
     * are skipped.
     */
    public void runAllVariables() {
        if (subform != null && subform.getVariables() != null) {
            for (Variable variable : subform.getVariables()) {
                if (!variable.isExecuted())
                    runVariable(variable);
            }
        }
    }

    /**
     * Shows a blank value as two quote characters, so debug lines make an empty value visible.
     */
    public static String empty(String val) {
        return Utilities.stringIsBlank(val) ? "\"\"" : val;
    }

    public ArrayList<RuleDebugItem> getRuleDebugItems() {
        return ruleDebugItems;
    }

    public void setRuleDebugItems(ArrayList<RuleDebugItem> ruleDebugItems) {
        this.ruleDebugItems = ruleDebugItems;
    }

    /**
     * Debug items are kept only in DEV_MODE, and the list must already exist. This overload
     * records the status as false.
     */
    private void addRuleDebugItem(String name, String message) {
        if (Constants.DEV_MODE)
            ruleDebugItems.add(new RuleDebugItem(name, message, false));
    }

    private void addRuleDebugItem(String name, String message, boolean status) {
        if (Constants.DEV_MODE)
            ruleDebugItems.add(new RuleDebugItem(name, message, status));
    }
}
