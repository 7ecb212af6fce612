/*
 * Reads six string settings from one JSON object in the constructor and then only hands them out
 * through getters. No setter exists, so an instance keeps the values of the JSON it was built
 * from.
 */
package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * An account's direct-post settings: where submissions and media go instead of the S3 upload,
 * and how to authenticate there. Keys that are absent or JSON null give null.
 */
public class DataPostOverride {
    private String dataPostURLOverride;
    private String mediaPostURLOverride;
    private String dataPostSecurityMethod;
    private String dataPostUserName;
    private String dataPostPassword;
    private String dataPostAPIKey;

    /**
     * Every field is filled here. Null means the key was absent or JSON null, while a key present
     * with blank text gives "", so callers must test for both.
     */
    public DataPostOverride(JSONObject json) {
        dataPostURLOverride = optNullableString(json, "dataPostURLOverride");
        mediaPostURLOverride = optNullableString(json, "mediaPostURLOverride");
        dataPostSecurityMethod = optNullableString(json, "dataPostSecurityMethod");
        dataPostUserName = optNullableString(json, "dataPostUserName");
        dataPostPassword = optNullableString(json, "dataPostPassword");
        dataPostAPIKey = optNullableString(json, "dataPostAPIKey");
    }

    /**
     * isNull is true for a missing key and for JSON null alike, so neither reaches optString,
     * which gives "" for a missing key and may give the text "null" for JSON null. A number or
     * boolean under the key comes back as its text.
     */
    private static String optNullableString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public String getDataPostURLOverride() {
        return dataPostURLOverride;
    }

    public String getMediaPostURLOverride() {
        return mediaPostURLOverride;
    }

    public String getDataPostSecurityMethod() {
        return dataPostSecurityMethod;
    }

    public String getDataPostUserName() {
        return dataPostUserName;
    }

    public String getDataPostPassword() {
        return dataPostPassword;
    }

    public String getDataPostAPIKey() {
        return dataPostAPIKey;
    }
}
