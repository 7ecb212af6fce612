package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One item of a list picker: the text shown (name), the value stored, the value a parent field
 * filters on (filterValue) and its score (numberValue). The member names are also the JSON keys,
 * so a list written by Gson (saved form, memory field) reads back through the JSON constructor
 * or Gson.
 */
public class DataSource {
    private String name;
    private String value;
    private String filterValue;
    private Double numberValue;

    public DataSource() {
    }

    /**
     * A single value handed over without its list: it is both the name and the value.
     */
    public DataSource(String value) {
        this.name = value;
        this.value = value;
    }

    /**
     * numberValue stays null when the key is missing or not a number; the other keys give "" when
     * missing.
     */
    public DataSource(JSONObject json) {
        try {
            name = json.optString("name");
            value = json.optString("value");
            filterValue = json.optString("filterValue");
            double number = json.optDouble("numberValue");
            if (!Double.isNaN(number)) {
                numberValue = number;
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("DataSource", "Constructor - Error loading json for DataSource : JSON = " + json + ", Exception = " + ex.getMessage());
        }
    }

    /**
     * The stored values of the items, in list order.
     */
    public static ArrayList<String> getValuesAsList(ArrayList<DataSource> dataSources) {
        ArrayList<String> values = new ArrayList<String>();
        if (dataSources != null) {
            for (DataSource ds : dataSources) {
                values.add(ds.getValue());
            }
        }
        return values;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public Double getNumberValue() {
        return numberValue;
    }

    public void setNumberValue(double numberValue) {
        this.numberValue = numberValue;
    }

    /**
     * Items are equal when name, value and filter value match, null counting as "". A selection
     * read back from a saved form is then found in the list it was picked from, and duplicates of
     * a list row are dropped by removeDataSourceDuplicates. The score is left out, since pickers
     * fill a missing score with 0.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DataSource)) {
            return false;
        }
        DataSource other = (DataSource) obj;
        return sameText(name, other.name) && sameText(value, other.value) && sameText(filterValue, other.filterValue);
    }

    @Override
    public int hashCode() {
        int hash = textOf(name).hashCode();
        hash = 31 * hash + textOf(value).hashCode();
        hash = 31 * hash + textOf(filterValue).hashCode();
        return hash;
    }

    private static boolean sameText(String a, String b) {
        return textOf(a).equals(textOf(b));
    }

    private static String textOf(String text) {
        return text == null ? "" : text;
    }
}
