package com.sydadex.fastfield.fieldmodels;

/**
 * One remote lookup mapping: the field whose value is searched on (or filled from the result)
 * and that value. The member names match the keys LookupField reads, {"fieldKey","value"}.
 */
public class LookupRemoteFieldData {
    private String fieldKey;
    private String value;

    public LookupRemoteFieldData(String fieldKey, String value) {
        this.fieldKey = fieldKey;
        this.value = value;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
