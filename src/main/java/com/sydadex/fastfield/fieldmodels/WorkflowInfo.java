package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * A user a workflow form can be forwarded to at its next stage.
 */
public class WorkflowInfo {
    private int userId;
    private String email;
    private String fullName;

    public WorkflowInfo(JSONObject json) {
        userId = json.optInt("userId");
        email = json.optString("email");
        fullName = json.optString("fullName");
    }

    public int getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }
}
