package com.sydadex.fastfield.fieldmodels;

/**
 * Kind of a failed submit, chosen from the failure's status code, which picks the message shown.
 */
public enum ErrorType {
    MEDIA,
    DIRECT_POST,
    CLIENT_PROTOCOL_AUTH,
    AUTHENTICATION,
    SESSION_BAD,
    FORM_DATA,
    OTHER
}
