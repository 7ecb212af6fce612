package com.sydadex.fastfield.fieldmodels;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A form library (group of forms) with its form count. Its forms are loaded separately and set
 * through setForms.
 */
public class LibraryGroup {
    private int libraryId;
    private String libraryName;
    private int count;
    private ArrayList<FormSimple> forms;

    public LibraryGroup() {
    }

    public LibraryGroup(JSONObject json) {
        libraryId = json.optInt("libraryId");
        libraryName = json.optString("libraryName");
        count = json.optInt("count");
    }

    /**
     * The form at position; the forms must have been set.
     */
    public FormSimple get(int position) {
        return forms.get(position);
    }

    public int getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(int libraryId) {
        this.libraryId = libraryId;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ArrayList<FormSimple> getForms() {
        return forms;
    }

    public void setForms(ArrayList<FormSimple> forms) {
        this.forms = forms;
    }
}
