package com.sydadex.fastfield.fieldmodels;

/**
 * One entry of a subform's "fieldMetaData" list, in the shape Form writes for the submission:
 * the field key, where and when its value was captured, whether it was hidden and the report
 * types it is hidden on. The members are carried by Gson with the subform that holds them.
 */
public class FieldMetaData {
    private String fieldKey;
    private FastFieldLocation location;
    private String timestamp;
    private Boolean hidden;
    private String hideOnReport;
}
