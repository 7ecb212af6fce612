package com.sydadex.fastfield.rules;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One block of a form rule: how its conditions combine ("all", "any", or "always" for the else
 * block that needs none) and the actions run when it matches (their else-halves when it does
 * not).
 */
public class ConditionBlock {
	private String matchType;
	private ArrayList<Condition> conditions;
	private ArrayList<Action> actions;

	/**
	 * Both lists are always present, empty when their key is missing; entries that are not JSON
	 * objects are skipped.
	 */
	public ConditionBlock(JSONObject json) {
		conditions = new ArrayList<>();
		actions = new ArrayList<>();
		try {
			matchType = json.optString("matchType");
			JSONArray c = json.optJSONArray("conditions");
			if (c != null) {
				for (int i = 0, nConditions = c.length(); i < nConditions; i++) {
					JSONObject cJson = c.optJSONObject(i);
					if (cJson != null)
						conditions.add(new Condition(cJson));
				}
			}

			JSONArray a = json.optJSONArray("actions");
			if (a != null) {
				for (int i = 0, nActions = a.length(); i < nActions; i++) {
					JSONObject aJson = a.optJSONObject(i);
					if (aJson != null)
						actions.add(new Action(aJson));
				}
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
			Utilities.logError("ConditionBlock", "Constructor - Error loading json for ConditionBlock : JSON = " +
			json + ", Exception = " + ex.getMessage());
		}
	}

	public String getMatchType() {
		return matchType;
	}

	public ArrayList<Condition> getConditions() {
		return conditions;
	}

	public ArrayList<Action> getActions() {
		return actions;
	}
}
