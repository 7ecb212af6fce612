package com.sydadex.fastfield.fieldmodels;

/**
 * One step recorded on a workflow: the stage name, the comment left, when and by whom it was
 * submitted, and who it was forwarded to. The member names are the keys of a "stages" entry in
 * the submission and the saved form.
 */
public class Stage {
    private String name;
    private String comment;
    private String creationTimeStamp;
    private String userName;
    private int userId;
    private String fullName;
    private int forwardTo;
    private String forwardToEmail;

    public Stage(String name, String comment, String creationTimeStamp, String userName, int userId,
                 String fullName, int forwardTo, String forwardToEmail) {
        this.name = name;
        this.comment = comment;
        this.creationTimeStamp = creationTimeStamp;
        this.userName = userName;
        this.userId = userId;
        this.fullName = fullName;
        this.forwardTo = forwardTo;
        this.forwardToEmail = forwardToEmail;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp(String creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public int getForwardTo() {
        return forwardTo;
    }

    public void setForwardTo(int forwardTo) {
        this.forwardTo = forwardTo;
    }

    public String getForwardToEmail() {
        return forwardToEmail;
    }

    public void setForwardToEmail(String forwardToEmail) {
        this.forwardToEmail = forwardToEmail;
    }
}
