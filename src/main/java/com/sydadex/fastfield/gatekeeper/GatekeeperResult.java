package com.sydadex.fastfield.gatekeeper;

import org.json.JSONObject;

/**
 * The envelope every Gatekeeper call answers with: {"code": 200, "error": "text", "data": {...}}.
 * The code is the status the server reports in the body, which callers compare (200, 201, 408,
 * 409, 410), not the HTTP status of the call.
 */
public class GatekeeperResult {
    private int code;
    private String error;
    private JSONObject data;
    private String ssoUrl;

    public GatekeeperResult() {
    }

    public GatekeeperResult(JSONObject json) {
        this(json, false);
    }

    /**
     * With isSetup the SSO setup reply is read as well: its URL is either data itself, when data
     * is a string, or data.ssoUrl. A data that is not an object leaves getData() null.
     */
    public GatekeeperResult(JSONObject json, boolean isSetup) {
        code = json.optInt("code");
        error = json.optString("error");
        data = json.optJSONObject("data");

        if (isSetup) {
            Object setupData = json.opt("data");
            if (setupData instanceof String) {
                ssoUrl = (String) setupData;
            } else if (data != null) {
                ssoUrl = data.optString("ssoUrl");
            }
        }
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getSsoUrl() {
        return ssoUrl;
    }
}
