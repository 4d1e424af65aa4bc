/*
 * A plain Gson data holder. Each of the five fields is read from the JSON key of the same name and
 * handed back unchanged through its getter and setter. Nothing here parses, checks or converts the
 * text values.
 */
package com.dalnovan.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The latest version data from checkAppVersion, also kept in the app_version_data table. All
 * values are text: isUpdate and forceUpdate "0"/"1", the dates in epoch seconds, appVersion
 * dotted numbers.
 */
public class AppVersionDataModel {
    /**
     * Expose only matters when the Gson instance is built with
     * excludeFieldsWithoutExposeAnnotation; a plain Gson maps each field through SerializedName
     * alone.
     */
    @SerializedName("isUpdate")
    @Expose
    private String isUpdate;
    @SerializedName("forceUpdate")
    @Expose
    private String forceUpdate;
    @SerializedName("forceUpdateEffectiveDate")
    @Expose
    private String forceUpdateEffectiveDate;
    @SerializedName("appVersion")
    @Expose
    private String appVersion;
    @SerializedName("timestamp")
    @Expose
    private String timestamp;

    /**
     * Returns the text as received. It is null when the key was absent from the JSON, because Gson
     * leaves missing fields at their default.
     */
    public String getIsUpdate() {
        return isUpdate;
    }

    public void setIsUpdate(String isUpdate) {
        this.isUpdate = isUpdate;
    }

    public String getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(String forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getForceUpdateEffectiveDate() {
        return forceUpdateEffectiveDate;
    }

    public void setForceUpdateEffectiveDate(String forceUpdateEffectiveDate) {
        this.forceUpdateEffectiveDate = forceUpdateEffectiveDate;
    }

    /**
     * Kept as dotted text. Compared as plain strings, "2.10" sorts before "2.9", so any ordering
     * of versions needs each part taken as a number.
     */
    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
