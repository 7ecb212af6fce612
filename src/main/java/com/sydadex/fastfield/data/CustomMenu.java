package com.sydadex.fastfield.data;

import org.json.JSONObject;

/**
 * One entry of the account's custom menu file ({"customMenus":[...]}): a menu that starts a form
 * (menuType "form") or opens a web page (menuType "url"). menuIndex is the left-menu id the entry
 * got when the menu was built, -1 while it is not shown.
 */
public class CustomMenu {
    private String menuName;
    private String menuType;
    private int formId;
    private String url;
    private int menuIndex = -1;

    public CustomMenu(JSONObject json) {
        menuName = json.optString("menuName");
        menuType = json.optString("menuType");
        formId = json.optInt("formId");
        url = json.optString("url");
    }

    public String getMenuName() {
        return menuName;
    }

    public String getMenuType() {
        return menuType;
    }

    public int getFormId() {
        return formId;
    }

    public String getUrl() {
        return url;
    }

    public int getMenuIndex() {
        return menuIndex;
    }

    public void setMenuIndex(int menuIndex) {
        this.menuIndex = menuIndex;
    }
}
