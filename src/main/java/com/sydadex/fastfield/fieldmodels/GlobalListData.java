package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * Definition of an account's global list. path is the JSON text sent to the media download call
 * to fetch the list's CSV file; the version tells when the local copy is outdated.
 */
public class GlobalListData {
    private int accountId;
    private String id;
    private String listName;
    private String path;
    private int version;
    private String createDate;
    private String updateDate;

    public GlobalListData() {
    }

    /**
     * The id is read from "id", or from "listId" when "id" is absent.
     */
    public GlobalListData(JSONObject json) {
        accountId = json.optInt("accountId");
        id = json.optString("id", json.optString("listId"));
        listName = json.optString("listName");
        path = json.optString("path");
        version = json.optInt("version");
        createDate = json.optString("createDate");
        updateDate = json.optString("updateDate");
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getListName() {
        return listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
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

    public String getCreateDate() {
        return createDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }
}
