/*
 * Turns one lookup mapping from JSON into one of two configurations, chosen by the isRemote flag.
 * A remote configuration holds a URL, auth flags, a remote id and field-key/value pairs. A local
 * configuration holds a list id plus search and display pairs that link field keys to columns. The
 * fields of the branch not taken stay null after construction. Credentials sit in a
 * RemoteLookupAuth holder that the instance creates only when a credential setter is first called.
 * The static isFieldInLookup checks whether a form field key takes part in the lookup, trimming a
 * repeatable section's suffix so repeated copies match their base key.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.data.RemoteLookupAuth;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LookupField {
    private String mappingName;
    private String lookupListId;
    private ArrayList<LookupFieldData> searchMappings;
    private ArrayList<LookupFieldData> displayMappings;
    private ArrayList<LookupRemoteFieldData> remoteFieldMappings;
    private String lookupRemoteId;
    /**
     * Starts as false so a field built without JSON, or with the flag missing, is treated as a
     * local lookup.
     */
    private Boolean isRemote = false;
    private String remoteUrl;
    private Boolean isBasicAuth = false;
//basic auth
    private RemoteLookupAuth remoteAuth;
//auth token
    private Boolean isTokenAuth;

    /**
     * Reads only the keys for the chosen mode. A remote mapping leaves lookupListId,
     * searchMappings and displayMappings null. A local one leaves remoteUrl, lookupRemoteId,
     * remoteFieldMappings and isTokenAuth null. Each array entry is parsed inside its own try, so
     * one bad entry is logged and skipped without losing the rest.
     */
    public LookupField(JSONObject lookupMappingsJSONObj) {
        try {
            mappingName = lookupMappingsJSONObj.optString("mappingName", "");

            // optBoolean gives false when the key is absent or not a boolean, which sends parsing
            // down the local-list branch.
            isRemote = lookupMappingsJSONObj.optBoolean("isRemote", false);
            if (isRemote()) {
                // optString with no default gives an empty string rather than null when the key is
                // missing, and the same holds for lookupRemoteId below.
                remoteUrl = lookupMappingsJSONObj.optString("remoteUrl");
                isBasicAuth = lookupMappingsJSONObj.optBoolean("isBasicAuth", false);
                isTokenAuth = lookupMappingsJSONObj.optBoolean("isTokenAuth", false);
                lookupRemoteId = lookupMappingsJSONObj.optString("lookupRemoteId");


                // A missing or non-array value leaves remoteFieldMappings null, which
                // isFieldInLookup treats as no match. An empty array gives an empty list instead.
                JSONArray remoteFieldMappingsArray = lookupMappingsJSONObj.optJSONArray("remoteFieldMappings");
                if (remoteFieldMappingsArray != null) {
                    remoteFieldMappings = new ArrayList<>();
                    int len = remoteFieldMappingsArray.length();
                    for (int i = 0; i < len; i++) {
                        // optJSONObject returns null for entries that are not objects, so those
                        // are skipped quietly without any log line.
                        JSONObject remoteFieldMapping = remoteFieldMappingsArray.optJSONObject(i);
                        if (remoteFieldMapping != null) {
                            try {
                                // The value is normalised to text. A String is kept as it is, a
                                // Double such as 2.5 becomes "2.5", and an Integer such as 7
                                // becomes "7". Any other type, including JSON null, a Long or a
                                // boolean, leaves this empty string.
                                String fieldValue = "";
                                if (remoteFieldMapping.has("value")) {
                                    if (remoteFieldMapping.get("value") != null) {
                                        if (remoteFieldMapping.get("value") instanceof String) {
                                            fieldValue = remoteFieldMapping.optString("value", "");
                                        } else if (remoteFieldMapping.get("value") instanceof Double) {
                                            fieldValue = Double.toString(remoteFieldMapping.optDouble("value"));
                                        } else if (remoteFieldMapping.get("value") instanceof Integer) {
                                            fieldValue = Integer.toString(remoteFieldMapping.optInt("value"));
                                        }
                                    }
                                }
                                // optString gives an empty fieldKey when the key is absent, so
                                // such an entry is still added; the local mappings below drop an
                                // entry in that case.
                                remoteFieldMappings.add(new LookupRemoteFieldData(remoteFieldMapping.optString("fieldKey"), fieldValue));
                            } catch (Exception e) {
                                Utilities.logException(e);
                                Utilities.logError("LookupField", "Constructor - Error loading Remote Lookup list data (in remoteFieldMappings), Mapping Name = " + (mappingName != null ? mappingName : "mapping null") + " : " + e.getMessage());
                            }
                        }
                    }
                }
            }
            else {
                lookupListId = lookupMappingsJSONObj.optString("lookupListId");

                // For local lookups isFieldInLookup consults only this list, never
                // displayMappings, so a field that appears only in display mappings is reported as
                // not in the lookup.
                JSONArray searchMappingsArray = lookupMappingsJSONObj.optJSONArray("searchMappings");
                if (searchMappingsArray != null) {
                    searchMappings = new ArrayList<>();
                    int len1 = searchMappingsArray.length();
                    for (int i = 0; i < len1; i++) {
                        JSONObject searchMapping = searchMappingsArray.optJSONObject(i);
                        if (searchMapping != null) {
                            try {
                                // getString throws when fieldKey or columnName is missing. The
                                // entry is then logged with the mapping name and list id and left
                                // out, and the loop carries on with the next entry.
                                searchMappings.add(new LookupFieldData(searchMapping.getString("fieldKey"), searchMapping.getString("columnName")));
                            } catch (Exception e) {
                                Utilities.logException(e);
                                Utilities.logError("LookupField", "Constructor - Error loading lookup list data (in searchMappings), Mapping Name = " + (mappingName != null ? mappingName : "mapping null") + " lookupListId = " + (lookupListId != null ? lookupListId : "lookupListId null") + " : " + e.getMessage());
                            }
                        }
                    }
                }
                JSONArray displayMappingsArray = lookupMappingsJSONObj.optJSONArray("displayMappings");
                if (displayMappingsArray != null) {
                    int len2 = displayMappingsArray.length();
                    // The list is created before the loop, so an empty or fully invalid array
                    // still gives an empty list rather than null.
                    displayMappings = new ArrayList<>();
                    for (int i = 0; i < len2; i++) {
                        JSONObject displayMapping = displayMappingsArray.optJSONObject(i);
                        if (displayMapping != null) {
                            try {
                                displayMappings.add(new LookupFieldData(displayMapping.getString("fieldKey"), displayMapping.getString("columnName")));
                            } catch (Exception e) {
                                Utilities.logException(e);
                                Utilities.logError("LookupField", "Constructor - Error loading lookup list data (in displayMappings), Mapping Name = " + (mappingName != null ? mappingName : "mapping null") + " lookupListId = " + (lookupListId != null ? lookupListId : "lookupListId null") + " : " + e.getMessage());
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            // Anything that escapes the per-entry handlers ends up here, such as a null argument
            // failing at the first optString. The object keeps whatever was assigned before the
            // failure and is still returned to the caller.
            Utilities.logException(e);
            Utilities.logError("LookupField", "Constructor - Error loading lookup list data : " + e.getMessage());
        }
    }

    public String getMappingName() {
        return mappingName;
    }

    public void setMappingName(String mappingName) {
        this.mappingName = mappingName;
    }

    public String getLookupListId() {
        return lookupListId;
    }

    public void setLookupListId(String lookupListId) {
        this.lookupListId = lookupListId;
    }

    public ArrayList<LookupFieldData> getSearchMappings() {
        return searchMappings;
    }

    public void setSearchMappings(ArrayList<LookupFieldData> searchMappings) {
        this.searchMappings = searchMappings;
    }

    public ArrayList<LookupFieldData> getDisplayMappings() {
        return displayMappings;
    }

    public void setDisplayMappings(ArrayList<LookupFieldData> displayMappings) {
        this.displayMappings = displayMappings;
    }

    public ArrayList<LookupRemoteFieldData> getRemoteFieldMappings() {
        return remoteFieldMappings;
    }

    public void setRemoteFieldMappings(ArrayList<LookupRemoteFieldData> remoteFieldMappings) {
        this.remoteFieldMappings = remoteFieldMappings;
    }

    public String getLookupRemoteId() {
        return lookupRemoteId;
    }

    public void setLookupRemoteId(String lookupRemoteId) {
        this.lookupRemoteId = lookupRemoteId;
    }

    public Boolean isRemote() {
        return isRemote;
    }

    public void setRemote(Boolean remote) {
        isRemote = remote;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public Boolean isBasicAuth() {
        return isBasicAuth;
    }

    public void setBasicAuth(Boolean basicAuth) {
        isBasicAuth = basicAuth;
    }

    /**
     * The constructor never reads credentials from JSON. The credential getters return null until
     * a credential setter or setRemoteAuth supplies a holder.
     */
    public String getUserName() {
        if (remoteAuth != null) {
            return remoteAuth.getUserName();
        }
        return null;
    }

    public void setUserName(String userName) {
        if (remoteAuth == null) {
            // The holder is created on first use and then reused, so setting one credential keeps
            // any others already stored in it.
            remoteAuth = new RemoteLookupAuth();
        }
        remoteAuth.setUserName(userName);
    }

    public String getPassword() {
        if (remoteAuth != null) {
            return remoteAuth.getPassword();
        }
        return null;
    }

    public void setPassword(String password) {
        if (remoteAuth == null) {
            remoteAuth = new RemoteLookupAuth();
        }
        remoteAuth.setPassword(password);
    }

    public Boolean isTokenAuth() {
        return isTokenAuth;
    }

    public void setTokenAuth(Boolean tokenAuth) {
      isTokenAuth = tokenAuth;
    }

    public String getTokenAuthKey() {
        if (remoteAuth != null) {
            return remoteAuth.getTokenAuthKey();
        }
        return null;
    }

    public void setTokenAuthKey(String tokenAuthKey) {
        if (remoteAuth == null) {
            remoteAuth = new RemoteLookupAuth();
        }
        remoteAuth.setTokenAuthKey(tokenAuthKey);
    }

    public String getTokenAuthValue() {
        if (remoteAuth != null) {
            return remoteAuth.getTokenAuthValue();
        }
        return null;
    }

    public void setTokenAuthValue(String tokenAuthValue) {
        if (remoteAuth == null) {
            remoteAuth = new RemoteLookupAuth();
        }
        remoteAuth.setTokenAuthValue(tokenAuthValue);
    }

    /**
     * Returns the same holder the credential getters read, so changes made through it show up in
     * those getters.
     */
    public RemoteLookupAuth getRemoteAuth() {
        return remoteAuth;
    }

    public void setRemoteAuth(RemoteLookupAuth remoteAuth) {
        this.remoteAuth = remoteAuth;
    }

    /**
     * Requires a non-null lookupField and, whenever there are mappings to check, a current form in
     * GlobalState. Returns true at the first mapping whose key equals the compared key, ignoring
     * case. A null list, an empty list or no match returns false.
     */
    public static boolean isFieldInLookup(LookupField lookupField, String fieldKey) {
        if (lookupField.isRemote()) {
            if (lookupField.getRemoteFieldMappings() == null) {
                return false;
            }
            for(LookupRemoteFieldData lookupRemoteFieldData : lookupField.getRemoteFieldMappings())
            {
                // The section depends only on fieldKey, so every pass through the loop arrives at
                // the same compareKey.
                Section section = GlobalState.getInstance().currentForm.getFieldSection(fieldKey);
                String compareKey = fieldKey;
                if (section != null && section.isRepeatable() && section.getAppended() != null) {
                    // For a repeatable section the appended suffix is cut off the end, so every
                    // repeated copy matches the base mapping key. For example, with appended "_2"
                    // the key "Notes_2" becomes "Notes", and "notes" in a mapping still matches
                    // because case is ignored.
                    compareKey = fieldKey.substring(0, fieldKey.length() - section.getAppended().length());
                }

                if(lookupRemoteFieldData.getFieldKey().equalsIgnoreCase(compareKey))
                {
                    return true;
                }
            }
        }
        else if (lookupField.getSearchMappings() != null ) {
            // Uses the same suffix trimming and case-insensitive compare as the remote branch.
            for(LookupFieldData lookupFieldData : lookupField.getSearchMappings())
            {
                Section section = GlobalState.getInstance().currentForm.getFieldSection(fieldKey);
                String compareKey = fieldKey;
                if (section != null && section.isRepeatable() && section.getAppended() != null) {
                    compareKey = fieldKey.substring(0, fieldKey.length() - section.getAppended().length());
                }

                if(lookupFieldData.getFieldKey().equalsIgnoreCase(compareKey))
                {
                    return true;
                }
            }
        }
        return false;
    }



}
