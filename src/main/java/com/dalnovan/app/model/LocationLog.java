/*
 * An immutable record: every value is set once through the constructor and only read back, and all
 * five are strings.
 */
package com.dalnovan.app.model;

/**
 * One logged position of the user, kept in the location_log table until it is synced.
 */
public class LocationLog {
    private String latitude;
    private String longitude;
    private String timestamp;
    private String userId;
    /**
     * A text flag, not a boolean; the constructor stores whatever string it is given and nothing
     * here checks it.
     */
    private String isSynced;

    public LocationLog(String latitude, String longitude, String timestamp, String userId, String isSynced) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
        this.userId = userId;
        this.isSynced = isSynced;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public String getIsSynced() {
        return isSynced;
    }
}
