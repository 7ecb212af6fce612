package com.sydadex.fastfield.data;

/**
 * One line of the form index: a page (fieldKey null) or a section of a page. toString yields
 * the page or section name.
 */
public class FormIndexItem {
    public String type;
    public String fieldKey;
    public String fieldName;
    public int pageIndex;

    public FormIndexItem(String fieldKey, String fieldName, String type, int pageIndex) {
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
        this.type = type;
        this.pageIndex = pageIndex;
    }

    @Override
    public String toString() {
        return fieldName;
    }
}
