package com.dalnovan.app.model;

/**
 * What a map marker's info window shows for a location; a distance of -1 means it is not known.
 */
public class LocationInfoMarker {
    private String locationHeader;
    private String locationAddress;
    private double distance;

    public LocationInfoMarker(String locationHeader, String locationAddress, double distance, String latitude, String longitude) {
        this.locationHeader = locationHeader;
        this.locationAddress = locationAddress;
        this.distance = distance;
    }

    public String getLocationHeader() {
        return locationHeader;
    }

    public String getLocationAddress() {
        return locationAddress;
    }

    public double getDistance() {
        return distance;
    }
}
