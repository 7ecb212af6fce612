package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * An alert a rule or trigger raises on the form, identified by its code; the form's raised alerts
 * are sent with the submission as {"code","description","alertType"}.
 */
public class Alert {
    private String code;
    private String description;
    private String alertType;

    public Alert(JSONObject json) {
        code = json.optString("code");
        description = json.optString("description");
        alertType = json.optString("alertType");
    }

    public Alert(Alert source) {
        code = source.code;
        description = source.description;
        alertType = source.alertType;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getAlertType() {
        return alertType;
    }
}
