package com.sydadex.fastfield.variables;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A function that computes a variable's value: its type (AddNumbers, ConcatenateFields,
 * DateDiffInDays, ... as listed in RuleUtilities) and its arguments in order.
 */
public class VariableFunction {
    private String functionType;
    private ArrayList<VariableParameter> parameters;

    /**
     * parameters is always a list, empty when the key is missing; entries that are not JSON
     * objects are skipped.
     */
    public VariableFunction(JSONObject json) {
        parameters = new ArrayList<>();
        try {
            functionType = json.optString("functionType");
            JSONArray p = json.optJSONArray("parameters");
            if (p != null) {
                for (int i = 0, nParams = p.length(); i < nParams; i++) {
                    JSONObject pJson = p.optJSONObject(i);
                    if (pJson != null) {
                        parameters.add(new VariableParameter(pJson));
                    }
                }
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("VariableFunction", "Constructor - Error loading json for VariableFunction : JSON = " + json + ", Exception = " + ex.getMessage());
        }
    }

    public String getFunctionType() {
        return functionType;
    }

    public ArrayList<VariableParameter> getParameters() {
        return parameters;
    }
}
