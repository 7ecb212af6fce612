/*
 * Holds one form page as an ordered list of sections built from JSON. While parsing, each
 * repeatable section with a non-blank appended suffix gets a parent key made by stripping that
 * suffix from its own key. It is then linked both ways to the first earlier section with that key.
 * The set...Field methods build a Field of type Variable with a fixed filter key and append it to
 * section 0, so they need at least one section to exist.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Page {

	/**
	 * Used as the field keys of the fields added by setCurrentUserField and setStageField.
	 */
	public static final String CURRENT_USER_VAR = "CURRENT_USER_VAR";
	public static final String STAGE_VAR = "stage_var";

	private String pageName;
	/**
	 * Starts empty so addSection works after either constructor.
	 */
	private ArrayList<Section> section = new ArrayList<Section>();

	public Page () {
		super();
	}

	/**
	 * Sections are added in array order, and entries that are not objects are skipped. pageName is
	 * read last and is empty when absent.
	 */
	public Page (JSONObject pageObj)
	{
		JSONArray sectionArray = pageObj.optJSONArray("section");
		if (sectionArray != null) {
			int len = sectionArray.length();
			for (int j = 0; j < len; j++) {
				JSONObject sectionJSONObj = sectionArray.optJSONObject(j);
				if (sectionJSONObj != null) {
					Section s = new Section(sectionJSONObj);
					section.add(s);
					// Only sections already added can be found as parents. If a parent is listed
					// after its child, no link is made, though the child still records the parent
					// key. For example, key "S1_1" with appended "_1" gives parent key "S1".
					if (s.isRepeatable() && !Utilities.stringIsBlank(s.getAppended())) {
						String parentKey = s.getSectionKey().substring(0, s.getSectionKey().length() - s.getAppended().length());
						s.setParentSectionKey(parentKey);
						for (Section si : section) {
							if (parentKey.equals(si.getSectionKey())) {
								s.setParent(si);
								si.addChild(s);
								// Stops at the first match, so a child is linked to one parent
								// even if several sections share the parent key.
								break;
							}
						}
					}
				}
			}
		}

		pageName = pageObj.optString("pageName");
	}

	public void addSection(Section s)
	{
		section.add(s);
	}

	public void addSection(int index, Section s)
	{
		section.add(index, s);
	}

	public ArrayList<Section> getSection()
	{
		return section;
	}

	public void setSection(ArrayList<Section> section)
	{
		this.section = section;
	}

	public String getPageName()
	{
		return pageName;
	}

	public void setPageName(String pageName)
	{
		this.pageName = pageName;
	}

	public void setStageField(String stage)
	{
		// ArrayList.get(0) below throws IndexOutOfBoundsException on a page with no sections.
		Field stageField = new Field();

		stageField.setFieldKey(Page.STAGE_VAR);
		stageField.setFieldName("stage variable");
		stageField.setFieldType("Variable");
		stageField.setFieldFilterKey("StageVariable");
		stageField.setValue(stage);
		section.get(0).addField(stageField);
	}

	public void setCurrentUserField(String currentUser)
	{
		Field currentUserField = new Field();

		currentUserField.setFieldKey(Page.CURRENT_USER_VAR);
		currentUserField.setFieldName("current user variable");
		currentUserField.setFieldType("Variable");
		currentUserField.setFieldFilterKey("UserVariable");
		currentUserField.setValue(currentUser);
		section.get(0).addField(currentUserField);
	}

	public void setFormRuleField(String varKey) {
		Field formRuleField = new Field();

		formRuleField.setFieldKey(varKey);
		formRuleField.setFieldName(varKey);
		formRuleField.setFieldType("Variable");
		formRuleField.setFieldFilterKey("FormRule");
		formRuleField.setFilterKeyColumn("Boolean");
		// Flagged to be excluded on sync and starts as the boolean false, with a Boolean filter
		// column.
		formRuleField.setExcludeOnSync(true);
		formRuleField.setValue(false);
		section.get(0).addField(formRuleField);
	}

	public void setVariableField(String varKey, String varType) {
		Field varField = new Field();
		varField.setFieldKey(varKey);
		varField.setFieldName(varKey);
		varField.setFieldType("Variable");
		varField.setFieldFilterKey("Variable");

		// A null varType throws NullPointerException from the string switch. An unrecognised
		// varType is logged and falls back to the TEXT column.
		switch (varType) {
			case "numeric":
				varField.setFilterKeyColumn("SingleLineEntryNumeric");
				break;
			case "date":
				varField.setFilterKeyColumn("DatePicker");
				break;
			case "alphanumeric":
				varField.setFilterKeyColumn("TEXT");
				break;
			case "boolean":
				varField.setFilterKeyColumn("Boolean");
				break;
			default:
				varField.setFilterKeyColumn("TEXT");
				Utilities.logError("Page", "setVariableField() : Unknown DataType Type :" + varType);
		}

		// Every variable starts as the boolean false, whichever varType chose the filter column.
		varField.setValue(false);
		section.get(0).addField(varField);

	}
}
