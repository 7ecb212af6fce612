/*
 * Models one form section: an ordered list of Field objects plus header, description and key,
 * built from JSON or by hand. A section marked repeatable acts as a template, and copySection
 * clones it into numbered copies whose keys and field keys take a "_N" suffix taken from the
 * template's counter. The template keeps those copies, and their keys in the same order, through
 * addChild, and each copy points back to it through parent. Variable fields hold values that are
 * not rendered, so getVisualFields filters them out when it builds what is displayed.
 */
package com.sydadex.fastfield.fieldmodels;

import android.util.Log;
import android.view.View;

import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.utility.AlertColor;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Section {
    /**
     * Default for maxSections when a section is built with the no-arg constructor; the JSON
     * constructors overwrite it.
     */
    public static final int UNLIMITED = 100;
    public static final int TOO_MANY = 1000;

    public static final int MAX_SECTION_FIELDS = 6;
    private String sectionDescription;
    private ArrayList<Field> field;
    private String sectionHeader;
    private String sectionKey;
    /**
     * The JSON constructors replace this default; optBoolean yields false when the key is absent.
     */
    private Boolean isRepeatable = true;
    private transient String parentSectionKey; // For repeatable sections
    private Boolean includeHiddenData;
    /**
     * Number used to suffix the next copy; copySection reads it but does not increase it, so
     * callers must call incrementSectionCount between copies.
     */
    private int sectionCounter = 0;
    private int maxSections = UNLIMITED;
    /**
     * Suffix such as "_2" that copies add to their own key and to their field keys; it is empty on
     * a template.
     */
    private String appended = "";
    private Boolean parentCopy = false;
    private ArrayList<String> subSectionKeys;

    // Repeating Sections
    private transient Section parent; // the section this one was copied from
    /**
     * Copies built from this section, kept at the same indexes as subSectionKeys by both addChild
     * overloads.
     */
    private transient ArrayList<Section> repeatingSections;

    public Section() {
        field = new ArrayList<Field>();
    }

    /**
     * Errors while parsing are logged and leave the section partly filled rather than being
     * thrown.
     */
    public Section(JSONObject sectionObject) {
        try {
            sharedJson(sectionObject);
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("Section", "Section, Error parsing JSON ");
        }
    }

    public Section(JSONObject sectionObject, Section parentRef) {
        sharedJson(sectionObject);
        parent = parentRef;
    }

    private void sharedJson(JSONObject sectionObject) {
        try {
            field = new ArrayList<Field>();
            // A missing or non-array "field" entry leaves the section with an empty list, and
            // non-object entries in the array are skipped.
            JSONArray fields = sectionObject.optJSONArray("field");
            if (fields != null) {
                int size = fields.length();
                for (int i = 0; i < size; i++) {
                    JSONObject fieldJson = fields.optJSONObject(i);
                    if (fieldJson != null) {
                        Field field = new Field(fieldJson);
                        // Drops Variable fields that carry a non-blank filter key, such as those
                        // setFormRuleField and setVariableField create, so they are rebuilt by
                        // those methods instead of coming from the form JSON; Variable fields with
                        // a blank filter key are kept.
                        if (field.getFieldType().equalsIgnoreCase("Variable") &&
                                (!field.getFieldType().equalsIgnoreCase("Variable") || ! Utilities.stringIsBlank(field.getFieldFilterKey()))) {
                            Log.e("Variable", "Not adding Variable from Form : " + field.getFieldKey());
                        } else {
                            this.field.add(field);
                        }
                    }
                }
            }

            sectionDescription = sectionObject.optString("sectionDescription");
            sectionHeader = sectionObject.optString("sectionHeader");
            sectionKey = sectionObject.optString("sectionKey");
            isRepeatable = sectionObject.optBoolean("isRepeatable");
            includeHiddenData = sectionObject.optBoolean("includeHiddenData");
            sectionCounter = sectionObject.optInt("sectionCounter");
            // optInt gives 0 for a missing key, so a JSON section without maxSections ends with 0,
            // not UNLIMITED.
            maxSections = sectionObject.optInt("maxSections");
            appended = sectionObject.optString("appended");

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("Section", "Section - sharedJson(), Error parsing JSON ");
        }
    }

    /**
     * Callers pass the template key, and this section's suffix is added before comparing, e.g.
     * "qty" matches field "qty_2" in a copy with appended "_2".
     */
    public boolean fieldInSection(String fieldKey) {
        if (getField() != null) {
            for (Field f : getField()) {
                if (f.getFieldKey().equals(fieldKey + getAppended())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addField(Field field) {
        this.field.add(field);
    }

    public ArrayList<Field> getField() {
        return field;
    }

    /**
     * When no field is a Variable, the section's own list is returned, so changes to the result
     * change the section; otherwise a new filtered list is returned.
     */
    public ArrayList<Field> getVisualFields() {
        boolean containsVariable = false;
        for (Iterator<Field> i = field.iterator(); i.hasNext(); ) {
            Field field = i.next();
            String fieldType = field.getFieldType();
            if (fieldType.equalsIgnoreCase("Variable")) {
                containsVariable = true;
                break;
            }
        }

        if (containsVariable) {
            ArrayList<Field> fields = new ArrayList<Field>();
            for (Iterator<Field> i = field.iterator(); i.hasNext(); ) {
                Field field = i.next();
                String fieldType = field.getFieldType();
                if (!fieldType.equalsIgnoreCase("Variable")) {
                    fields.add(field);
                }
            }
            return fields;
        }
        return field;
    }

    public void setField(ArrayList<Field> field) {
        this.field = field;
    }

    public String getSectionDescription() {
        return sectionDescription;
    }

    public void setSectionDescription(String sectionDescription) {
        this.sectionDescription = sectionDescription;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }

    public void setSectionHeader(String sectionHeader) {
        this.sectionHeader = sectionHeader;
    }

    public String getSectionKey() {
        return sectionKey;
    }

    public void setSectionKey(String sectionKey) {
        this.sectionKey = sectionKey;
    }

    /**
     * Each field's view is looked up by its key in fieldLookup, cast to FieldRefreshListener and
     * re-rendered with the new colours.
     */
    public void setColor(AlertColor ac, LinkedHashMap<String, View> fieldLookup) {
        for (Field f : field) {
            if (f != null) {
                f.setBgColor(ac.getBgColor());
                f.setFontColor(ac.getFontColor());
                FieldRefreshListener fl = (FieldRefreshListener) fieldLookup.get(f.getFieldKey());
                fl.render(f);
            }
        }
    }

    public Boolean isRepeatable() {
        return isRepeatable == null ? false : isRepeatable;
    }

    public void setRepeatable(Boolean repeatable) {
        isRepeatable = repeatable;
    }

    public Boolean includeHiddenData() {
        return includeHiddenData != null ? includeHiddenData.booleanValue() : false;
    }

    public void setIncludeHiddenData(Boolean includeHiddenData) {
        this.includeHiddenData = includeHiddenData;
    }

    public String getParentSectionKey() {
        return parentSectionKey;
    }

    public void setParentSectionKey(String parentSectionKey) {
        this.parentSectionKey = parentSectionKey;
    }

    public void incrementSectionCount() {
        this.sectionCounter += 1;
    }

    /**
     * For example, with sectionCounter 2, key "insp", header "Items" and description "Desc", the
     * copy gets appended "_2", key "insp_2", header "Items (3)" and description "Desc(2)". The
     * header shows the counter plus one, and the other values show the counter itself.
     * includeHiddenData and maxSections are not copied and keep the no-arg defaults.
     */
    public static Section copySection(Section section, boolean addHashToKey, boolean parentCopy) {
        Section s = new Section();
        s.setParentCopy(parentCopy);
        s.setField(new ArrayList<Field>());
        for (Field f : section.getField()) {
            // Fields keyed CURRENT_USER_VAR or stage_var, compared ignoring case, are not cloned
            // into copies.
            if (f == null || f.getFieldKey().equalsIgnoreCase("CURRENT_USER_VAR") || f.getFieldKey().equalsIgnoreCase("stage_var")) {
                continue;
            }
            // The whole source list is passed along with the counter so Field.copyAndRenameField
            // can rename the field for this copy.
            s.getField().add(Field.copyAndRenameField(f, section.sectionCounter, section.getField(), addHashToKey));
        }

        if (!Utilities.stringIsBlank(section.sectionDescription)) {
            s.sectionDescription = section.sectionDescription + "(" + section.sectionCounter + ")";
        }
        s.appended = "_" + section.sectionCounter;
        s.sectionCounter = section.sectionCounter;
        // Parentheses plus the counter plus one give a display number that starts at 1 for counter
        // 0.
        s.sectionHeader = section.sectionHeader + " (" + (section.sectionCounter + 1) + ")";
        s.sectionKey = section.sectionKey + s.appended;
        s.parentSectionKey = section.sectionKey;
        s.isRepeatable = section.isRepeatable;
        s.parent = section;
        return s;
    }

    public void addChild(Section section) {
        if (repeatingSections == null) {
            repeatingSections = new ArrayList<Section>();
        }
        repeatingSections.add(section);

        // Add sub section keys
        if (subSectionKeys == null) {
            subSectionKeys = new ArrayList<String>();
        }
        subSectionKeys.add(section.getSectionKey());
    }

    /**
     * Inserts at index i in both lists; like ArrayList.add, an index beyond the current size
     * throws.
     */
    public void addChild(Section section, int i) {
        if (repeatingSections == null) {
            repeatingSections = new ArrayList<Section>();
        }
        repeatingSections.add(i, section);

        // Add sub section keys
        if (subSectionKeys == null) {
            subSectionKeys = new ArrayList<String>();
        }
        subSectionKeys.add(i, section.getSectionKey());
    }

    public ArrayList<Section> getRepeatingSections() {
        return repeatingSections;
    }

    public void setRepeatingSections(ArrayList<Section> repeatingSections) {
        this.repeatingSections = repeatingSections;
    }

    public Section getParent() {
        return parent;
    }

    public void setParent(Section parent) {
        this.parent = parent;
    }

    /**
     * Returns the zero-based index of the first child whose key matches, ignoring case; when the
     * section is not repeatable, has no children or has no match, the result is 0, the same as for
     * the first child.
     */
    public int getPosition(String sectionKey) {
        int position = 0;
        if (isRepeatable) {
            if (getRepeatingSections() != null) {
                for (Section s : getRepeatingSections()) {
                    if (s.getSectionKey().equalsIgnoreCase(sectionKey)) {
                        return position;
                    }
                    position++;
                }
            }
        }
        return 0;
    }

    public int getSectionCounter() {
        return sectionCounter;
    }

    public void setSectionCounter(int sectionCounter) {
        this.sectionCounter = sectionCounter;
    }

    public int getMaxSections() {
        return maxSections;
    }

    public void setMaxSections(int maxSections) {
        this.maxSections = maxSections;
    }

    /**
     * Returns "" in place of null so key concatenation never produces the text "null".
     */
    public String getAppended() {
        if (appended == null) {
            return "";
        }
        return appended;
    }

    public void setAppended(String appended) {
        this.appended = appended;
    }

    public ArrayList<String> getSubSectionKeys() {
        return subSectionKeys;
    }

    public void setSubSectionKeys(ArrayList<String> subSectionKeys) {
        this.subSectionKeys = subSectionKeys;
    }

    /**
     * The field holds the result of a form rule under formKey, starting at false; its filter key
     * "FormRule" marks it as a generated variable.
     */
    public void setFormRuleField(String formKey) {
        // Creates a new field to store the formRule result

        Field fld = new Field();
        fld.setFieldKey(formKey);
        fld.setFieldName(formKey);
        fld.setFieldType("Variable");
        fld.setFieldFilterKey("FormRule");
        fld.setValue(false);
        addField(fld);
    }

    public void setVariableField(String varKey, String varDataType) {
        // Creates a new field to store a form variable
        Field fld = new Field();
        fld.setFieldKey(varKey);
        fld.setFieldName(varKey);
        fld.setFieldType("Variable");
        fld.setFieldFilterKey("Variable");
        // Maps the variable's data type to the field type stored as its filter-key column.
        switch (varDataType)
        {
            case "alphanumeric":
                fld.setFilterKeyColumn("TEXT");
                break;
            case "boolean":
                fld.setFilterKeyColumn("Boolean");
                break;
            case "numeric":
                fld.setFilterKeyColumn("SingleLineEntryNumeric");
                break;
            case "date":
                fld.setFilterKeyColumn("DatePicker");
                break;

            // An unrecognised type is logged and falls back to TEXT, so the variable is still
            // added.
            default:
                fld.setFilterKeyColumn("TEXT");
                Utilities.logError("Page", "setVariableField() : Unknown DataType Type :" + varDataType);
        }
        // Every new variable starts at false whatever its data type.
        fld.setValue(false);
        addField(fld);
    }

    public Boolean isParentCopy() {
        return parentCopy;
    }

    public void setParentCopy(Boolean parentCopy) {
        this.parentCopy = parentCopy;
    }

}
