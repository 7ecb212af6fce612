package com.sydadex.fastfield.fieldmodels;

/**
 * Outcome of switching a floating user's account, with the new account's post override when it
 * has one.
 */
public class FloatingUserSwitchResult {
    private boolean success;
    private DataPostOverride dataPostOverride;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public DataPostOverride getDataPostOverride() {
        return dataPostOverride;
    }

    public void setDataPostOverride(DataPostOverride dataPostOverride) {
        this.dataPostOverride = dataPostOverride;
    }
}
