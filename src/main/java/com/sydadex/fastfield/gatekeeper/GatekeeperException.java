package com.sydadex.fastfield.gatekeeper;

import com.sydadex.fastfield.utility.LibraryUtils;

/**
 * Failure of a Gatekeeper (or direct post) call. The status code is the HTTP status or the
 * envelope code that caused it, or one of the local login codes of LibraryUtils (1000 and up);
 * 0 when there is none. A wrapped failure that is not a Gatekeeper one (no connection, a parse error)
 * is AUTHENTICATE_OTHER, so a caller such as SettingsActivity never reads it as success.
 */
public class GatekeeperException extends Exception {
    private int statusCode;
    private String errorMessage;

    public GatekeeperException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public GatekeeperException(String errorMessage, int statusCode) {
        super(errorMessage);
        this.errorMessage = errorMessage;
        this.statusCode = statusCode;
    }

    /**
     * Wrapping another GatekeeperException keeps its status code and error message, so a status
     * thrown inside a try survives the catch that wraps it again.
     */
    public GatekeeperException(Exception e) {
        super(e);
        if (e instanceof GatekeeperException) {
            this.statusCode = ((GatekeeperException) e).getStatusCode();
            this.errorMessage = ((GatekeeperException) e).getErrorMessage();
        } else {
            this.statusCode = LibraryUtils.AUTHENTICATE_OTHER;
            this.errorMessage = e.getMessage();
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
