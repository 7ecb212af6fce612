/*
 * Builds a rule action from a JSON object: an action string, an optional list of target keys and
 * an optional list of Alert objects, exposed through plain getters and setters. Parsing happens
 * once in the constructor, and later changes go through the setters.
 */
package com.sydadex.fastfield.rules;

import com.sydadex.fastfield.fieldmodels.Alert;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Action {
	private String action;
	private ArrayList<String> targetKeys;
	private ArrayList<Alert> alerts;
	
	public Action(JSONObject json) {
		try {
			// Load pre-action from json
			action = json.optString("action");
			// A missing targetKeys array leaves the list null rather than empty, so callers must
			// check for null; alerts behaves the same way.
			JSONArray tKeys = json.optJSONArray("targetKeys");
			if (tKeys != null) {
				targetKeys = new ArrayList<>();
				for (int i = 0, nKeys = tKeys.length(); i < nKeys; i++)
					targetKeys.add(tKeys.optString(i));
			}

			JSONArray a = json.optJSONArray("alerts");
			if (a != null) {
				alerts = new ArrayList<>();
				for (int i = 0, nAlerts = a.length(); i < nAlerts; i++) {
					JSONObject aJson = a.optJSONObject(i);
					// Entries that are not JSON objects are skipped, so alerts may hold fewer
					// items than the array.
					if (aJson != null)
						alerts.add(new Alert(aJson));
				}
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
			Utilities.logError("PreAction", "Constructor - Error loading json for PreAction : JSON = " +
			json + ", Exception = " + ex.getMessage());
		}
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public ArrayList<String> getTargetKeys() {
		return targetKeys;
	}

	public void setTargetKeys(ArrayList<String> targetKeys) {
		this.targetKeys = targetKeys;
	}

	public ArrayList<Alert> getAlerts() {
		return alerts;
	}

	public void setAlerts(ArrayList<Alert> alerts) {
		this.alerts = alerts;
	}
}
