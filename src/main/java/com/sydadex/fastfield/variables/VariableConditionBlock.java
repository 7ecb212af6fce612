package com.sydadex.fastfield.variables;

import com.sydadex.fastfield.rules.Condition;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One block of a variable: how its conditions combine ("all", "any", or "always" for the else
 * block) and the function whose result the variable takes when the block matches.
 */
public class VariableConditionBlock {
    private String matchType;
    private ArrayList<Condition> conditions;
    private VariableFunction conditionFunction;

    /**
     * conditions is always a list, empty when the key is missing. conditionFunction stays null
     * when its key is missing or not an object.
     */
    public VariableConditionBlock(JSONObject json) {
        conditions = new ArrayList<>();
        try {
            matchType = json.optString("matchType");
            JSONArray c = json.optJSONArray("conditions");
            if (c != null) {
                for (int i = 0, nConditions = c.length(); i < nConditions; i++) {
                    JSONObject cJson = c.optJSONObject(i);
                    if (cJson != null) {
                        conditions.add(new Condition(cJson));
                    }
                }
            }

            JSONObject f = json.optJSONObject("conditionFunction");
            if (f != null) {
                conditionFunction = new VariableFunction(f);
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("VariableConditionBlock", "Constructor - Error loading json for VariableConditionBlock : JSON = " + json + ", Exception = " + ex.getMessage());
        }
    }

    public String getMatchType() {
        return matchType;
    }

    public ArrayList<Condition> getConditions() {
        return conditions;
    }

    public VariableFunction getConditionFunction() {
        return conditionFunction;
    }
}
