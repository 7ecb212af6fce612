package com.sydadex.fastfield.rules;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One test of a rule or variable block: the key of the field tested, what that key is ("field",
 * or "constant" for a literal), the eval type code (eq, ne, gt, in, notnull, veq, ... as in
 * RuleUtilities) and the values compared against. Values are kept as text; numbers in the JSON
 * become their string form, for example 5 gives "5".
 */
public class Condition {
	private String key;
	private String keyType;
	private String evalType;
	private ArrayList<String> values;

	/**
	 * values is always a list, empty when the key is missing or not an array.
	 */
	public Condition(JSONObject json) {
		values = new ArrayList<>();
		try {
			key = json.optString("key");
			keyType = json.optString("keyType");
			evalType = json.optString("evalType");
			JSONArray v = json.optJSONArray("values");
			if (v != null) {
				for (int i = 0, nValues = v.length(); i < nValues; i++)
					values.add(v.optString(i));
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
			Utilities.logError("Condition", "Constructor - Error loading json for Condition : JSON = " +
			json + ", Exception = " + ex.getMessage());
		}
	}

	public String getKey() {
		return key;
	}

	public String getKeyType() {
		return keyType;
	}

	public String getEvalType() {
		return evalType;
	}

	public ArrayList<String> getValues() {
		return values;
	}
}
