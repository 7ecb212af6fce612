/*
 * Holds one parsed server reply in one of three shapes, chosen by the constructor that built it.
 * The JSON constructor with listDefinitions fills only the two list fields, and without it fills
 * only the flat login fields. The (code, data) constructor fills only the code and the two-factor
 * fields. Any field a constructor does not touch keeps its Java default (null, 0 or false), so a
 * caller must know which constructor made an instance before reading a getter. For example,
 * getGlobalLists() is null for a login result. Setters exist only for the code, session, ids and
 * names, so a login rebuilt from storage can carry only those values.
 */
package com.sydadex.fastfield.gatekeeper;

import com.sydadex.fastfield.fieldmodels.DataPostOverride;

import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.fieldmodels.LookupData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of a login (the data of api/authenticate or api/sessiontoken), of the two-factor
 * settings call, or of the account's global and lookup list definitions. A login read from the
 * local user table is built empty and filled through the setters.
 */
public class AuthenticateResult {
    /**
     * The data post security method that sends Basic credentials, compared ignoring case.
     */
    public static final String BASIC_AUTH = "BASIC_AUTH";

    /**
     * Only set by the (code, data) constructor or setCode; it stays 0 for instances built from the
     * JSON constructor alone.
     */
    private int code;
    private String sessionToken;
    private String sessionExpiration;
    private int userId;
    private int accountId;
    private String userName;
    private String email;
    private String firstName;
    private String lastName;
    private boolean formsMenuHidden;
    private boolean libraryMenuHidden;
    private boolean inBoxMenuHidden;
    private boolean syncMenuHidden;
    private boolean submittedMenuHidden;
    private boolean kioskMenuHidden;
    private boolean switchAccountsMenuHidden;
    private String defaultDateFormat;
    private String customMenuFile;
    private int customMenuVersion;
    private String termsUrl;
    /**
     * Holds the server value as is whenever the key is present, so -1 appears only when the login
     * reply left the key out.
     */
    private int daysToKeepSubmittedForms;
    private boolean hasTwoFactor;
    /**
     * Null for list-definition and code-only results, since only the login branch builds it.
     */
    private DataPostOverride dataPostOverride;
    private boolean hasGA;
    private boolean hasSMS;
    private boolean hasBU;
    /**
     * Null when the (code, data) constructor gets null data, but an empty string when data is
     * given without the key, because optString falls back to "".
     */
    private String smsLastFour;
    /**
     * Null, not empty, when the reply had no globalLists array or the instance is not a list
     * result, so callers must check before iterating.
     */
    private ArrayList<GlobalListData> globalLists;
    private ArrayList<LookupData> lookupLists;

    public AuthenticateResult() {
    }

    /**
     * With listDefinitions the data holds the globalLists and lookupLists arrays; otherwise it
     * holds the session and user of a login.
     */
    public AuthenticateResult(JSONObject data, boolean listDefinitions) {
        if (listDefinitions) {
            // optJSONArray returns null for a missing key or a value that is not an array; the
            // list then stays null rather than empty.
            JSONArray globals = data.optJSONArray("globalLists");
            if (globals != null) {
                globalLists = new ArrayList<>();
                for (int i = 0; i < globals.length(); i++) {
                    JSONObject obj = globals.optJSONObject(i);
                    // Elements that are not objects are skipped, so the list can be shorter than
                    // the JSON array. For example, [{..}, 5, {..}] gives two entries.
                    if (obj != null) {
                        globalLists.add(new GlobalListData(obj));
                    }
                }
            }
            JSONArray lookups = data.optJSONArray("lookupLists");
            if (lookups != null) {
                lookupLists = new ArrayList<>();
                for (int i = 0; i < lookups.length(); i++) {
                    JSONObject obj = lookups.optJSONObject(i);
                    if (obj != null) {
                        lookupLists.add(new LookupData(obj));
                    }
                }
            }
        } else {
            // optString gives "" for a missing key, so an absent token reads as an empty string,
            // not null.
            sessionToken = data.optString("sessionToken");
            sessionExpiration = data.optString("sessionExpiration");
            // optInt gives 0 when the key is missing or not a number, so 0 also stands for no id.
            userId = data.optInt("userId");
            accountId = data.optInt("accountId");
            userName = data.optString("userName");
            email = data.optString("email");
            firstName = data.optString("firstName");
            lastName = data.optString("lastName");
            // optBoolean defaults to false, so a menu flag the server leaves out keeps that menu
            // shown.
            formsMenuHidden = data.optBoolean("formsMenuHidden");
            libraryMenuHidden = data.optBoolean("libraryMenuHidden");
            inBoxMenuHidden = data.optBoolean("inBoxMenuHidden");
            syncMenuHidden = data.optBoolean("syncMenuHidden");
            submittedMenuHidden = data.optBoolean("submittedMenuHidden");
            kioskMenuHidden = data.optBoolean("kioskMenuHidden");
            switchAccountsMenuHidden = data.optBoolean("switchAccountsMenuHidden");
            defaultDateFormat = data.optString("defaultDateFormat");
            customMenuFile = data.optString("customMenuFile");
            customMenuVersion = data.optInt("customMenuVersion");
            termsUrl = data.optString("termsUrl");
            // -1 (keep submitted forms) when the account sets no limit; 0 would delete them all.
            daysToKeepSubmittedForms = data.optInt("daysToKeepSubmittedForms", -1);
            hasTwoFactor = data.optBoolean("hasTwoFactor");
            // The whole login object is passed in rather than a nested one.
            dataPostOverride = new DataPostOverride(data);
        }
    }

    /**
     * A login that is not complete yet (two-factor needed, password expired) or the two-factor
     * settings: the code plus the two-factor methods the user has. data may be null.
     */
    public AuthenticateResult(int code, JSONObject data) {
        // The code is kept even when data is null.
        this.code = code;
        // With null data the three flags stay false and smsLastFour stays null.
        if (data != null) {
            hasGA = data.optBoolean("hasGA");
            hasSMS = data.optBoolean("hasSMS");
            hasBU = data.optBoolean("hasBU");
            smsLastFour = data.optString("smsLastFour");
        }
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getSessionExpiration() {
        return sessionExpiration;
    }

    public void setSessionExpiration(String sessionExpiration) {
        this.sessionExpiration = sessionExpiration;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public boolean isFormsMenuHidden() {
        return formsMenuHidden;
    }

    public boolean isLibraryMenuHidden() {
        return libraryMenuHidden;
    }

    public boolean isInBoxMenuHidden() {
        return inBoxMenuHidden;
    }

    public boolean isSyncMenuHidden() {
        return syncMenuHidden;
    }

    public boolean isSubmittedMenuHidden() {
        return submittedMenuHidden;
    }

    public boolean isKioskMenuHidden() {
        return kioskMenuHidden;
    }

    public boolean isSwitchAccountsMenuHidden() {
        return switchAccountsMenuHidden;
    }

    public String getDefaultDateFormat() {
        return defaultDateFormat;
    }

    public String getCustomMenuFile() {
        return customMenuFile;
    }

    public int getCustomMenuVersion() {
        return customMenuVersion;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    /**
     * -1 when the login reply had no limit; otherwise 0 or more as sent.
     */
    public int getDaysToKeepSubmittedForms() {
        return daysToKeepSubmittedForms;
    }

    public boolean getHasTwoFactor() {
        return hasTwoFactor;
    }

    /** The account's direct-post settings, sent with a complete login. */
    public DataPostOverride getDataPostOverride() {
        return dataPostOverride;
    }

    public boolean getHasGA() {
        return hasGA;
    }

    public boolean getHasSMS() {
        return hasSMS;
    }

    public boolean getHasBU() {
        return hasBU;
    }

    public String getSmsLastFour() {
        return smsLastFour;
    }

    /**
     * Returns the field itself, so changes a caller makes to the list are seen by every later
     * caller.
     */
    public ArrayList<GlobalListData> getGlobalLists() {
        return globalLists;
    }

    public ArrayList<LookupData> getLookupLists() {
        return lookupLists;
    }
}
