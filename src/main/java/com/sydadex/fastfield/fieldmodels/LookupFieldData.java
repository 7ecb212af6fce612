/*
 * Pairs a form field key with a lookup list column name. LookupField builds one of these for each
 * valid entry in its searchMappings and displayMappings arrays; both values are set in the
 * constructor and can be replaced through setters.
 */
package com.sydadex.fastfield.fieldmodels;

public class LookupFieldData {
    private String fieldKey;
    private String columnName;

    public LookupFieldData(String fieldKey, String columnName) {
        this.fieldKey = fieldKey;
        this.columnName = columnName;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumn(String columnName) {
        this.columnName = columnName;
    }
}
