/*
 * Built once from server JSON, then copied between components through a Parcel. writeToParcel and
 * the Parcel constructor must handle the seven fields in the same order and with the same types,
 * because a Parcel carries no field names. There are no setters, so values change only by building
 * a new instance.
 */
package com.sydadex.fastfield.fieldmodels;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * An account a floating user can switch to. Parcelable so the list can travel in the account
 * selector's arguments.
 */
public class FloatingUserAccount implements Parcelable {
    private int accountId;
    private String accountName;
    private int userId;
    private boolean homeAccount;
    private boolean selected;
    private boolean hasDataPostUrlOverride;
    private boolean hasMediaPostUrlOverride;

    /**
     * Two of the boolean keys differ from the field names, "isHomeAccount" and "isSelected".
     * Missing keys give 0 or false, and a missing name gives "".
     */
    public FloatingUserAccount(JSONObject json) {
        accountId = json.optInt("accountId");
        accountName = json.optString("accountName");
        userId = json.optInt("userId");
        homeAccount = json.optBoolean("isHomeAccount");
        selected = json.optBoolean("isSelected");
        hasDataPostUrlOverride = json.optBoolean("hasDataPostUrlOverride");
        hasMediaPostUrlOverride = json.optBoolean("hasMediaPostUrlOverride");
    }

    /**
     * Reads in exactly the order writeToParcel writes. One read out of step would shift every
     * later value. Any nonzero byte counts as true.
     */
    protected FloatingUserAccount(Parcel in) {
        accountId = in.readInt();
        accountName = in.readString();
        userId = in.readInt();
        homeAccount = in.readByte() != 0;
        selected = in.readByte() != 0;
        hasDataPostUrlOverride = in.readByte() != 0;
        hasMediaPostUrlOverride = in.readByte() != 0;
    }

    /**
     * Android looks this field up by name when unparcelling, so it must stay public, static, final
     * and named CREATOR.
     */
    public static final Creator<FloatingUserAccount> CREATOR = new Creator<FloatingUserAccount>() {
        @Override
        public FloatingUserAccount createFromParcel(Parcel in) {
            return new FloatingUserAccount(in);
        }

        @Override
        public FloatingUserAccount[] newArray(int size) {
            return new FloatingUserAccount[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(accountId);
        dest.writeString(accountName);
        dest.writeInt(userId);
        // Each boolean goes as one byte, 1 or 0, to match the byte reads in the Parcel
        // constructor.
        dest.writeByte((byte) (homeAccount ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (hasDataPostUrlOverride ? 1 : 0));
        dest.writeByte((byte) (hasMediaPostUrlOverride ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isHomeAccount() {
        return homeAccount;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isHasDataPostUrlOverride() {
        return hasDataPostUrlOverride;
    }

    public boolean isHasMediaPostUrlOverride() {
        return hasMediaPostUrlOverride;
    }
}
