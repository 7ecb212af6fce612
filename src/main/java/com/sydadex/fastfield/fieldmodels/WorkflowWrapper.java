package com.sydadex.fastfield.fieldmodels;

import java.util.ArrayList;

/**
 * Who a workflow form goes to next: either a list of recipients to choose from, or (with
 * useFieldForUsername) the key of the form field that holds the next email.
 */
public class WorkflowWrapper {
    private boolean useFieldForUsername;
    private String fieldKey;
    private ArrayList<WorkflowInfo> recipients;

    public boolean isUseFieldForUsername() {
        return useFieldForUsername;
    }

    public void setUseFieldForUsername(boolean useFieldForUsername) {
        this.useFieldForUsername = useFieldForUsername;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public ArrayList<WorkflowInfo> getRecipients() {
        return recipients;
    }

    public void setRecipients(ArrayList<WorkflowInfo> recipients) {
        this.recipients = recipients;
    }
}
