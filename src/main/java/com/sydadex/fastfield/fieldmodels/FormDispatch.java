/*
 * Filled either from a JSON row by the JSON constructor, or field by field through setters after
 * the no-argument constructor.
 */
package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * A dispatch in the inbox list: the dispatch id (also the recipient id), the form it sends and
 * the sender's message and reference.
 */
public class FormDispatch {
    private int dispatchId;
    private int accountId;
    private int formId;
    private String formName;
    private int version;
    private String dispatchMessage;
    private String referenceId;
    /**
     * Kept as the text the server sent, and nothing here parses it as a time.
     */
    private String updatedAt;

    public FormDispatch() {
    }

    /**
     * Reads dispatchId from "id" and dispatchMessage from "message". accountId is not read here,
     * so it stays 0 unless setAccountId is called. Missing numbers give 0 and missing strings give
     * "".
     */
    public FormDispatch(JSONObject json) {
        dispatchId = json.optInt("id");
        formId = json.optInt("formId");
        formName = json.optString("formName");
        version = json.optInt("version");
        dispatchMessage = json.optString("message");
        referenceId = json.optString("referenceId");
        updatedAt = json.optString("updatedAt");
    }

    public int getDispatchId() {
        return dispatchId;
    }

    public void setDispatchId(int dispatchId) {
        this.dispatchId = dispatchId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getDispatchMessage() {
        return dispatchMessage;
    }

    public void setDispatchMessage(String dispatchMessage) {
        this.dispatchMessage = dispatchMessage;
    }

    /**
     * Takes any string, null included, whereas the JSON constructor gives "" for a missing
     * reference.
     */
    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
