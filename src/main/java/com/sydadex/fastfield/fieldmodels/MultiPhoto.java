package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONObject;

/**
 * One photo of a multi-photo field: its file name and the comment typed for it. The keys are the
 * ones the submission writes, {"photo","comment"}.
 */
public class MultiPhoto {
    private String photo;
    private String comment;

    public MultiPhoto() {
    }

    /**
     * Missing keys give "".
     */
    public MultiPhoto(JSONObject json) {
        try {
            photo = json.optString("photo");
            comment = json.optString("comment");
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("MultiPhoto", "Constructor - Error loading json for MultiPhoto : JSON = " + json + ", Exception = " + ex.getMessage());
        }
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
