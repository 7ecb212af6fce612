package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * A form as listed (library, library group, instance lists): its id, name, version, thumbnail key
 * and date, without the definition. Instances also carry their instance id, and the parsed
 * definition when loaded with full objects.
 */
public class FormSimple {
    private String instanceId;
    private int accountId;
    private int formId;
    private String formName;
    private boolean isSubForm;
    private int version;
    private String formThumbnail;
    private String updatedAt;
    private Form formDef;

    public FormSimple() {
    }

    public FormSimple(JSONObject json) {
        formId = json.optInt("formId");
        formName = json.optString("formName");
        version = json.optInt("version");
        formThumbnail = json.optString("formThumbnailFileName");
        updatedAt = json.optString("updatedAt");
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getFormId() {
        return formId;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setIsSubForm(boolean isSubForm) {
        this.isSubForm = isSubForm;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getFormThumbnail() {
        return formThumbnail;
    }

    public void setFormThumbnail(String formThumbnail) {
        this.formThumbnail = formThumbnail;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setFormDef(Form formDef) {
        this.formDef = formDef;
    }

    /**
     * Known only when the definition was loaded; false otherwise.
     */
    public boolean isPreview() {
        return formDef != null && formDef.isPreview();
    }
}
