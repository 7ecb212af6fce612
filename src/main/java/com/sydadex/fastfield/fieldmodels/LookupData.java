package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * Definition of an account's lookup list: its id and name, the JSON path text of its CSV file,
 * its version and the comma-separated column names of its table.
 */
public class LookupData {
    private int accountId;
    private String listId;
    private String name;
    private String path;
    private int version;
    private String dbColumnNames;

    public LookupData() {
    }

    public LookupData(JSONObject json) {
        accountId = json.optInt("accountId");
        listId = json.optString("listId");
        name = json.optString("name");
        path = json.optString("path");
        version = json.optInt("version");
        dbColumnNames = json.optString("dbColumnNames");
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getListId() {
        return listId;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getDbColumnNames() {
        return dbColumnNames;
    }
}
