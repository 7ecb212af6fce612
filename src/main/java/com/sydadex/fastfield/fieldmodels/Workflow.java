package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The workflow a dispatched form is on ("workflowData"): the current stage, the stages recorded
 * so far, who the submission is forwarded to, and the step number out of the total. The member
 * names are the JSON keys, so the saved form reads back the same way.
 */
public class Workflow {
    private String stage;
    private ArrayList<Stage> stages;
    private int forwardTo;
    private String forwardToEmail;
    private int current;
    private int total;

    /**
     * stages stays null when the key is missing or not an array; entries that are not objects are
     * skipped. Missing scalar keys give "" or 0.
     */
    public Workflow(JSONObject json) {
        try {
            stage = json.optString("stage");
            forwardTo = json.optInt("forwardTo");
            forwardToEmail = json.optString("forwardToEmail");
            current = json.optInt("current");
            total = json.optInt("total");

            JSONArray jStages = json.optJSONArray("stages");
            if (jStages != null) {
                stages = new ArrayList<>();
                for (int i = 0, nStages = jStages.length(); i < nStages; i++) {
                    JSONObject s = jStages.optJSONObject(i);
                    if (s != null) {
                        stages.add(new Stage(s.optString("name"), s.optString("comment"), s.optString("creationTimeStamp"),
                                s.optString("userName"), s.optInt("userId"), s.optString("fullName"),
                                s.optInt("forwardTo"), s.optString("forwardToEmail")));
                    }
                }
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("Workflow", "Constructor - Error loading json for Workflow : JSON = " + json + ", Exception = " + ex.getMessage());
        }
    }

    public String getStage() {
        return stage;
    }

    public ArrayList<Stage> getStages() {
        return stages;
    }

    public void setStages(ArrayList<Stage> stages) {
        this.stages = stages;
    }

    public int getForwardTo() {
        return forwardTo;
    }

    public void setForwardTo(int forwardTo) {
        this.forwardTo = forwardTo;
    }

    public String getForwardToEmail() {
        return forwardToEmail;
    }

    public void setForwardToEmail(String forwardToEmail) {
        this.forwardToEmail = forwardToEmail;
    }

    public int getCurrent() {
        return current;
    }

    public int getTotal() {
        return total;
    }
}
