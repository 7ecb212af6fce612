/*
 * Copies a fixed set of string entries from a key/value map into named fields that are exposed
 * through getters and setters. The constructor reads each entry once and keeps no reference to the
 * map afterwards. Keys missing from the map leave their fields null. getAutoOpenBoolean derives a
 * Boolean from the AutoOpen text, while getAutoOpen returns that text as it is.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import java.util.Map;

public class Notification {
    private String AddressLine1;
    private String AddressLine2;
    private String AutoOpen;
    private String City;
    private String DispatchId;
    private String EntityId;
    private String FormId;
    private String MessageType;
    private String MessageUrgency;
    private String ReferenceId;
    private String SenderEmail;
    private String SenderFirstName;
    private String SenderLastName;
    private String SenderPhone;
    private String State;
    private String UserMessage;
    private String Zip;
    private String UserName;

    /**
     * The map must not be null. Each field takes the entry of the same name, except DispatchId,
     * which is filled from the "DispatchRecipientId" entry. Entries with any other key are
     * ignored.
     */
    public Notification(Map<String,String> map) {
        State = map.get("State");
        SenderLastName = map.get("SenderLastName");
        ReferenceId = map.get("ReferenceId");
        FormId = map.get("FormId");
        SenderFirstName = map.get("SenderFirstName");
        EntityId = map.get("EntityId");
        Zip = map.get("Zip");
        MessageType = map.get("MessageType");
        DispatchId = map.get("DispatchRecipientId");
        SenderPhone = map.get("SenderPhone");
        AddressLine1 = map.get("AddressLine1");
        AddressLine2 = map.get("AddressLine2");
        City = map.get("City");
        UserMessage = map.get("UserMessage");
        SenderEmail = map.get("SenderEmail");
        MessageUrgency = map.get("MessageUrgency");
        AutoOpen = map.get("AutoOpen");
        UserName = map.get("UserName");
    }

    /**
     * A missing or blank AutoOpen gives false. Otherwise Boolean.parseBoolean returns true only
     * for "true" in any letter case, so "TRUE" gives true while "yes" or "1" gives false.
     */
    public Boolean getAutoOpenBoolean() {
        if (!Utilities.stringIsBlank(AutoOpen)) {
            try {
                return Boolean.parseBoolean(AutoOpen);
            } catch (Exception e) { }
        }
        return false;
    }

    public String getState() { return State; }
    public void setState(String state) { State = state; }

    public String getSenderLastName() { return SenderLastName; }
    public void setSenderLastName(String senderLastName) { SenderLastName = senderLastName; }

    public String getReferenceId() { return ReferenceId; }
    public void setReferenceId(String referenceId) { ReferenceId = referenceId; }

    public String getFormId() { return FormId; }
    public void setFormId(String formId) { FormId = formId; }

    public String getSenderFirstName() { return SenderFirstName; }
    public void setSenderFirstName(String senderFirstName) { SenderFirstName = senderFirstName; }

    public String getEntityId() { return EntityId; }
    public void setEntityId(String entityId) { EntityId = entityId; }

    public String getZip() { return Zip; }
    public void setZip(String zip) { Zip = zip; }

    public String getMessageType() { return MessageType; }
    public void setMessageType(String messageType) { MessageType = messageType; }

    /**
     * Holds the value that came from the map's "DispatchRecipientId" entry, or the value last
     * passed to setDispatchId.
     */
    public String getDispatchId() { return DispatchId; }
    public void setDispatchId(String dispatchId) { DispatchId = dispatchId; }

    public String getSenderPhone() { return SenderPhone; }
    public void setSenderPhone(String senderPhone) { SenderPhone = senderPhone; }

    public String getAddressLine1() { return AddressLine1; }
    public void setAddressLine1(String addressLine1) { AddressLine1 = addressLine1; }

    public String getAddressLine2() { return AddressLine2; }
    public void setAddressLine2(String addressLine2) { AddressLine2 = addressLine2; }

    public String getCity() { return City; }
    public void setCity(String city) { City = city; }

    public String getUserMessage() { return UserMessage; }
    public void setUserMessage(String userMessage) { UserMessage = userMessage; }

    public String getSenderEmail() { return SenderEmail; }
    public void setSenderEmail(String senderEmail) { SenderEmail = senderEmail; }

    public String getMessageUrgency() { return MessageUrgency; }
    public void setMessageUrgency(String messageUrgency) { MessageUrgency = messageUrgency; }

    /**
     * The raw text is returned unchanged, and may be null.
     */
    public String getAutoOpen() { return AutoOpen; }
    public void setAutoOpen(String autoOpen) { AutoOpen = autoOpen; }

    public String getUserName() { return UserName; }
    public void setUserName(String userName) { UserName = userName; }
}
