package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.rules.Action;
import com.sydadex.fastfield.rules.ConditionBlock;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A form rule. The form gives it a hidden Boolean field keyed by name; RuleUtilities runs the
 * pre-actions, then tries the blocks in order and stores whether one matched.
 */
public class FormRule {
    private String name;
    private ArrayList<Action> preactions;
    private ArrayList<ConditionBlock> conditionBlocks;
    /**
     * Set at runtime between resets of the rules; not stored.
     */
    private transient boolean executed;

    /**
     * A missing name gives "". Both lists are always present, empty when their key is missing;
     * entries that are not JSON objects are skipped.
     */
    public FormRule(JSONObject json) {
        preactions = new ArrayList<>();
        conditionBlocks = new ArrayList<>();
        try {
            name = json.optString("name");

            JSONArray a = json.optJSONArray("preactions");
            if (a != null) {
                for (int i = 0, nActions = a.length(); i < nActions; i++) {
                    JSONObject aJson = a.optJSONObject(i);
                    if (aJson != null) {
                        preactions.add(new Action(aJson));
                    }
                }
            }

            JSONArray blocks = json.optJSONArray("conditionBlocks");
            if (blocks != null) {
                for (int i = 0, nBlocks = blocks.length(); i < nBlocks; i++) {
                    JSONObject bJson = blocks.optJSONObject(i);
                    if (bJson != null) {
                        conditionBlocks.add(new ConditionBlock(bJson));
                    }
                }
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("FormRule", "Constructor - Error loading json for FormRule : JSON = " + json + ", Exception = " + ex.getMessage());
        }
    }

    public String getName() {
        return name;
    }

    public ArrayList<Action> getPreactions() {
        return preactions;
    }

    public ArrayList<ConditionBlock> getConditionBlocks() {
        return conditionBlocks;
    }

    public boolean isExecuted() {
        return executed;
    }

    public void setExecuted(boolean executed) {
        this.executed = executed;
    }
}
