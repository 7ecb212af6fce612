package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONObject;

/**
 * A captured position: latitude and longitude in degrees and the accuracy radii in metres. The
 * member names are the JSON keys the submission and the saved form use, so a location written by
 * Gson reads back through the JSON constructor.
 */
public class FastFieldLocation {
    private double latitude;
    private double longitude;
    private Float horizontal_accuracy;
    private Float vertical_accuracy;

    public FastFieldLocation() {
    }

    /**
     * Missing coordinates are 0; a missing or non-numeric accuracy stays null.
     */
    public FastFieldLocation(JSONObject json) {
        try {
            latitude = json.optDouble("latitude", 0);
            longitude = json.optDouble("longitude", 0);
            double accuracy = json.optDouble("horizontal_accuracy");
            if (!Double.isNaN(accuracy)) {
                horizontal_accuracy = (float) accuracy;
            }
            accuracy = json.optDouble("vertical_accuracy");
            if (!Double.isNaN(accuracy)) {
                vertical_accuracy = (float) accuracy;
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("FastFieldLocation", "Constructor - Error loading json for location : JSON = " + json + ", Exception = " + ex.getMessage());
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Float getHorizontal_accuracy() {
        return horizontal_accuracy;
    }

    public void setHorizontal_accuracy(Float horizontal_accuracy) {
        this.horizontal_accuracy = horizontal_accuracy;
    }

    public Float getVertical_accuracy() {
        return vertical_accuracy;
    }

    public void setVertical_accuracy(Float vertical_accuracy) {
        this.vertical_accuracy = vertical_accuracy;
    }
}
