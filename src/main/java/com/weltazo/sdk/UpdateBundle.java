package com.weltazo.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * This is a data object containing the update recommendation for the application.
 */
@Keep
public class UpdateBundle implements Parcelable {

    /**
     * The update flag types
     */
    @Keep public static enum UpdateFlag {

        /**
         * The current version is still valid. No update is needed.
         */
        @SerializedName("no") NO_NEEDED,

        /**
         * An update is available, but it is not mandatory to update your application.
         */
        @SerializedName("recommended") RECOMMENDED,

        /**
         * An update is mandatory. Please update your application.
         */
        @SerializedName("required") REQUIRED
    }

    /**
     * Creator required by the Parcelable contract; it rebuilds bundles through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<UpdateBundle> CREATOR =
            new Parcelable.Creator<UpdateBundle>() {
                public UpdateBundle createFromParcel(Parcel in) {
                    return new UpdateBundle(in);
                }
                public UpdateBundle[] newArray(int size) {
                    return new UpdateBundle[size];
                }
            };

    /**
     * The update recommendation
     */
    private UpdateFlag updateFlag;

    /**
     * A message describing the update.
     */
    private String message;

    /**
     * The URL for the update.
     */
    private String updateUrl;

    public UpdateBundle(final UpdateFlag updateFlag, final String message, final String updateUrl) {
        this.updateFlag = updateFlag;
        this.message = message;
        this.updateUrl = updateUrl;
    }

    /**
     * Reads in the same order writeToParcel writes: flag name, message, URL. valueOf throws unless
     * the name matches a current enum constant.
     */
    private UpdateBundle(final Parcel source) {
        this.updateFlag = UpdateFlag.valueOf(source.readString());
        this.message = source.readString();
        this.updateUrl = source.readString();
    }

    public UpdateFlag getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(final UpdateFlag updateFlag) {
        this.updateFlag = updateFlag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(final String updateUrl) {
        this.updateUrl = updateUrl;
    }

    /**
     * Only REQUIRED counts as mandatory; RECOMMENDED and NO_NEEDED return false.
     */
    public boolean isUpdateMandatory() {
        return updateFlag == UpdateFlag.REQUIRED;
    }

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public String toString() {
        return "Update flag: " + updateFlag.name()
                + "\nMessage: " + message
                + "\nURL: " + updateUrl;
    }

    /**
     * Writes the enum's Java name (for example "REQUIRED"), not its JSON name "required". Keep
     * this order in step with the Parcel constructor. updateFlag must be non-null here and in
     * toString.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(updateFlag.name());
        dest.writeString(message);
        dest.writeString(updateUrl);
    }

}
