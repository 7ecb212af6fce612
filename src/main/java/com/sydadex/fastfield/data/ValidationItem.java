/*
 * Holds one validation error: a type string, the field key, the error text and a page index.
 * toString returns only the error text, so string conversion shows just the message.
 */
package com.sydadex.fastfield.data;

public class ValidationItem {
    public String type = "field";
    public String fieldKey;
    public String validationErrorText;
    public int pageIndex;

    public ValidationItem(String type, String fieldKey, String validationErrorText, int pageIndex) {
        this.type = type;
        this.fieldKey = fieldKey;
        this.validationErrorText = validationErrorText;
        this.pageIndex = pageIndex;
    }

    @Override
    public String toString() {
        return validationErrorText;
    }
}
