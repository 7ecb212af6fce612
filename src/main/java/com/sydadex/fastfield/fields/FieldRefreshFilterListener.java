package com.sydadex.fastfield.fields;

import com.sydadex.fastfield.fieldmodels.Field;

/**
 * A view whose choices are filtered by another field's value. It redraws with the new filter
 * value, which is null when the filtering field was cleared.
 */
public interface FieldRefreshFilterListener {

    void render(Field field, String filterValue);
}
