package com.sydadex.fastfield.fields;

import com.sydadex.fastfield.fieldmodels.Field;

/**
 * A view that can redraw itself from its field model, for example after a rule changed a color or
 * a label, or a calculation changed the value.
 */
public interface FieldRefreshListener {

    void render(Field field);
}
