package com.sydadex.fastfield.fields;

/**
 * Implemented by the activity that hosts the field views. A view reports each new value, or null
 * when it is cleared, under its field key.
 */
public interface FieldListener {

    void onValueChanged(String fieldKey, Object fieldValue);
}
