/*
 * Holds one trigger read from JSON: a condition, the values it is compared with, the keys it
 * targets, an action and an else-action, and optional alerts. The JSON constructor and copy both
 * catch and log any exception and return a partly filled object instead of failing.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class Trigger {

    private String condition;
    private ArrayList<String> values;
    private ArrayList<String> targetKeys;
    private String action;
    private String elseAction;
    private ArrayList<Alert> actionAlerts;

    public Trigger() {
    }

    /**
     * The list fields stay null when their JSON arrays are absent, so callers must allow for null
     * lists. The three strings are read last, so if building a list throws, they remain null
     * instead of empty.
     */
    public Trigger(JSONObject jTrigger) {
        try {
            JSONArray jValues = jTrigger.optJSONArray("values");
            if (jValues != null) {
                this.values = new ArrayList<>();
                int valuesLength = jValues.length();
                for (int i = 0; i < valuesLength; i++) {
                    // Every element is kept through optString, so the list has the same length as
                    // the JSON array.
                    String value = jValues.optString(i);
                    values.add(value);
                }
            }

            JSONArray jTargetKeys = jTrigger.optJSONArray("targetKeys");
            if (jTargetKeys != null) {
                this.targetKeys = new ArrayList<>();
                int targetKeysLength = jTargetKeys.length();
                for (int i = 0; i < targetKeysLength; i++) {
                    String targetKey = jTargetKeys.optString(i);
                    targetKeys.add(targetKey);
                }
            }

            JSONArray jActionAlerts = jTrigger.optJSONArray("actionAlerts");
            if (jActionAlerts != null) {
                this.actionAlerts = new ArrayList<>();
                int actionAlertsLength = jActionAlerts.length();
                for (int i = 0; i < actionAlertsLength; i++) {
                    JSONObject jActionAlert = jActionAlerts.optJSONObject(i);
                    // Entries that are not JSON objects are skipped, so alert positions can differ
                    // from the JSON array positions.
                    if (jActionAlert != null) {
                        Alert alert = new Alert(jActionAlert);
                        actionAlerts.add(alert);
                    }
                }
            }

            this.condition = jTrigger.optString("condition");
            this.action = jTrigger.optString("action");
            this.elseAction = jTrigger.optString("elseAction");
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("Trigger", "Error Constructor for Trigger " + Arrays.toString(ex.getStackTrace()));
        }
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public void setValues(ArrayList<String> values) {
        this.values = values;
    }

    public ArrayList<String> getTargetKeys() {
        return targetKeys;
    }

    public void setTargetKeys(ArrayList<String> targetKeys) {
        this.targetKeys = targetKeys;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getElseAction() {
        return elseAction;
    }

    public void setElseAction(String elseAction) {
        this.elseAction = elseAction;
    }

    public ArrayList<Alert> getActionAlerts() {
        return actionAlerts;
    }

    public void setActionAlerts(ArrayList<Alert> actionAlerts) {
        this.actionAlerts = actionAlerts;
    }

    /**
     * Builds new lists for the copy, and a new Alert from each source alert, so adding to or
     * removing from the copy's lists leaves the source unchanged. Strings are shared, since they
     * are immutable. A null source throws inside the try, and the exception is logged and an empty
     * Trigger is returned.
     */
    public static Trigger copy(Trigger source) {
        Trigger copyObj = new Trigger();

        try {
            if (source.values != null) {
                copyObj.values = new ArrayList<>();
                // The value and target-key lists hold only strings, so copying the references with
                // addAll is enough.
                copyObj.values.addAll(source.values);
            }

            if (source.targetKeys != null) {
                copyObj.targetKeys = new ArrayList<>();
                copyObj.targetKeys.addAll(source.targetKeys);
            }

            if (source.actionAlerts != null) {
                copyObj.actionAlerts = new ArrayList<>();
                for (Alert alert : source.actionAlerts) {
                    Alert copyAlert = new Alert(alert);
                    copyObj.actionAlerts.add(copyAlert);
                }
            }

            copyObj.condition = source.condition;
            copyObj.action = source.action;
            copyObj.elseAction = source.elseAction;
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("Trigger", "Error copy(Trigger source) in Trigger " + Arrays.toString(ex.getStackTrace()));
        }

        return copyObj;
    }
}
