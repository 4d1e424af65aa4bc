/*
 * A mutable bean with one getter and setter per field. Every value except colorCode is a string,
 * including the viewed and synced flags. isSection always returns false, which lets a list holding
 * both kinds of NotificationItem tell these rows apart from NotificationHeaderItem headers.
 */
package com.dalnovan.app.model;

/**
 * A notification kept in the app's list: a SERVICE expiry notice or a LOCATION (nearby hotspot)
 * notice. generatedTimestamp is in ms and colorCode is one of Constants.COLOR_CODE_*.
 */
public class Notification implements NotificationItem {
    /**
     * A millisecond count kept as text. Parse it with Long.parseLong, since counts above
     * 2147483647 do not fit in an int.
     */
    private String generatedTimestamp;
    private String title;
    private String contentText;
    private String availabilityId;
    /**
     * Text flags like isSynced, stored exactly as set; no value is checked or converted here.
     */
    private String isViewed;
    private String isSynced;
    private String notificationType;
    private String latitude;
    private String longitude;
    /**
     * An int that stays 0 until setColorCode is called.
     */
    private int colorCode;

    public String getGeneratedTimestamp() {
        return generatedTimestamp;
    }

    public void setGeneratedTimestamp(String generatedTimestamp) {
        this.generatedTimestamp = generatedTimestamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public String getAvailabilityId() {
        return availabilityId;
    }

    public void setAvailabilityId(String availabilityId) {
        this.availabilityId = availabilityId;
    }

    public String getIsViewed() {
        return isViewed;
    }

    public void setIsViewed(String isViewed) {
        this.isViewed = isViewed;
    }

    public String getIsSynced() {
        return isSynced;
    }

    public void setIsSynced(String isSynced) {
        this.isSynced = isSynced;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public int getColorCode() {
        return colorCode;
    }

    public void setColorCode(int colorCode) {
        this.colorCode = colorCode;
    }

    /**
     * Always false: a Notification is always an item row, never a section header.
     */
    @Override
    public boolean isSection() {
        return false;
    }
}
