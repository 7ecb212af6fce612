package com.sydadex.fastfield.fields;

/**
 * Implemented by the activity that hosts the sections. The add and remove controls of a
 * repeatable section call it with the section model (a fieldmodels.Section).
 */
public interface SectionListener {

    /**
     * Inserts the new section after the views of the section whose key is given.
     */
    void addSection(String prevKey, Object section);

    /**
     * Removes the section with the given key, its field views and its model entries.
     */
    void removeSection(String key, Object section);

    /**
     * False when a field key of the next copy of the section is already used in the form.
     */
    boolean namesUnique(Object section);
}
