package com.sydadex.fastfield.fields;

/**
 * A view that rules can enable, disable or clear.
 */
public interface FieldRuleListener {

    void setEnabled(Boolean enabled);

    void clearValue();
}
