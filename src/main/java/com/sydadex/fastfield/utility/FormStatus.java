package com.sydadex.fastfield.utility;

/**
 * The state of a saved form instance, stored as its code in the FormInstance.FormStatus column.
 * SUBMITTED must stay 4: DBAdapter.formInstanceExists counts "FormStatus=4" as already submitted.
 */
public enum FormStatus {
    IN_PROGRESS(1),
    SYNC(2),
    SUBMITTED(4),
    PREVIEWED(8);

    private int statusCode;

    private FormStatus(int code) {
        statusCode = code;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * An unknown code, such as 0 for a row without a status, gives null.
     */
    public static FormStatus getByStatusCode(int code) {
        for (FormStatus status : values()) {
            if (status.statusCode == code) {
                return status;
            }
        }
        return null;
    }
}
