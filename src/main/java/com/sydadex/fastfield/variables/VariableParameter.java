package com.sydadex.fastfield.variables;

import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONObject;

/**
 * One argument of a variable function. type says what value holds: "field" or "Variable" (a key
 * whose current value is read) or "constant" (the literal itself). The three scores are used by
 * YesNoNAScore for a yes, no and NA answer of the field. Numbers in the JSON are kept as text.
 */
public class VariableParameter {
    private String type;
    private String value;
    private String yesScore;
    private String noScore;
    private String naScore;

    /**
     * Missing keys give "".
     */
    public VariableParameter(JSONObject json) {
        try {
            type = json.optString("type");
            value = json.optString("value");
            yesScore = json.optString("yesScore");
            noScore = json.optString("noScore");
            naScore = json.optString("naScore");
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("VariableParameter", "Constructor - Error loading json for VariableParameter : JSON = " + json + ", Exception = " + ex.getMessage());
        }
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getYesScore() {
        return yesScore;
    }

    public String getNoScore() {
        return noScore;
    }

    public String getNaScore() {
        return naScore;
    }
}
