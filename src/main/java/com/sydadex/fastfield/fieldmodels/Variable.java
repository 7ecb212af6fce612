package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.variables.VariableConditionBlock;
import com.sydadex.fastfield.variables.VariableFunction;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A computed form variable. The form gives it a hidden field keyed by name; RuleUtilities writes
 * the initial function's result there, then the result of the first block that matches.
 * dataType is one of numeric, date, alphanumeric or boolean and picks the kind of function run.
 */
public class Variable {
    private String name;
    private String dataType;
    private VariableFunction initialFunction;
    private ArrayList<VariableConditionBlock> conditionBlocks;
    /**
     * Set at runtime between resets of the rules; not stored.
     */
    private transient boolean executed;

    /**
     * Missing name and dataType give "". initialFunction stays null when its key is missing or not
     * an object; conditionBlocks is always a list.
     */
    public Variable(JSONObject json) {
        conditionBlocks = new ArrayList<>();
        try {
            name = json.optString("name");
            dataType = json.optString("dataType");

            JSONObject f = json.optJSONObject("initialFunction");
            if (f != null) {
                initialFunction = new VariableFunction(f);
            }

            JSONArray blocks = json.optJSONArray("conditionBlocks");
            if (blocks != null) {
                for (int i = 0, nBlocks = blocks.length(); i < nBlocks; i++) {
                    JSONObject bJson = blocks.optJSONObject(i);
                    if (bJson != null) {
                        conditionBlocks.add(new VariableConditionBlock(bJson));
                    }
                }
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("Variable", "Constructor - Error loading json for Variable : JSON = " + json + ", Exception = " + ex.getMessage());
        }
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }

    public VariableFunction getInitialFunction() {
        return initialFunction;
    }

    public ArrayList<VariableConditionBlock> getConditionBlocks() {
        return conditionBlocks;
    }

    public boolean isExecuted() {
        return executed;
    }

    public void setExecuted(boolean executed) {
        this.executed = executed;
    }
}
