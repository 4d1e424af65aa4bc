/*
 * Describes one location record: address parts, coordinates, availability, sponsor and vendor
 * details, host name and bssid, an admin area, and a distance with an integer indicator code.
 * Field names mix snake_case and camelCase, and each accessor keeps its field's spelling, for
 * example getNode_id beside getUpdatedOn, so callers must use the names as they stand. There are
 * no annotations and no explicit constructor, so every object field starts null and the two
 * numeric fields start at zero. Serializable lets a whole record be passed between components
 * through Java serialization, and the getters return fields unchanged.
 */
package com.dalnovan.app.model;

import java.io.Serializable;

public class Locations implements Serializable {
    /**
     * Java serialization matches stored data by field name, so renaming any of these fields breaks
     * reading instances that were serialized under the old names.
     */
    private String node_id;
    private String availability_id;
    private String address_one;
    private String address_two;
    private String availability_type;
    private String city;
    private String landmark;
    private String pincode;
    private String product_id;
    private String states;
    private String country;
    /**
     * Longitude and latitude are strings, so they must be parsed, for example with
     * Double.parseDouble, before any distance work. A null value there throws NullPointerException
     * and a non-numeric one throws NumberFormatException at the caller, not here.
     */
    private String longitude;
    private String latitude;
    private String updatedOn;
    private String sponsoredBy;
    private String sponsorMessage;
    private String sponsorLogo;
    /**
     * Unlike the string fields, distance is a primitive double that starts at 0.0, so an unset
     * distance cannot be told apart from a real zero.
     */
    private double distance;
    /**
     * Also primitive and starting at 0, and this class enforces no range or meaning for the codes.
     */
    private int distanceIndicatorCode;
    private String locationStatus;
    private String locationHostName;
    /**
     * Stored as any string with no format check, as is locationHostName.
     */
    private String bssid;
    private String adminAreaId;
    private String adminAreaName;
    private String sponsorLink;
    /**
     * sponsorLink and vendorLink, like sponsorLogo, are plain strings with no link validation.
     */
    private String vendorLink;

    public String getAddress_one() {
        return address_one;
    }

    public void setAddress_one(String address_one) {
        this.address_one = address_one;
    }

    public String getAddress_two() {
        return address_two;
    }

    public void setAddress_two(String address_two) {
        this.address_two = address_two;
    }

    public String getAvailability_id() {
        return availability_id;
    }

    public void setAvailability_id(String availability_id) {
        this.availability_id = availability_id;
    }

    public String getAvailability_type() {
        return availability_type;
    }

    public void setAvailability_type(String availability_type) {
        this.availability_type = availability_type;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLandmark() {
        return landmark;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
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

    public String getNode_id() {
        return node_id;
    }

    public void setNode_id(String node_id) {
        this.node_id = node_id;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getStates() {
        return states;
    }

    public void setStates(String states) {
        this.states = states;
    }

    /**
     * Returns the raw double, so any rounding or unit handling is left to the caller.
     */
    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(String updatedOn) {
        this.updatedOn = updatedOn;
    }

    public String getSponsoredBy() {
        return sponsoredBy;
    }

    public void setSponsoredBy(String sponsoredBy) {
        this.sponsoredBy = sponsoredBy;
    }

    public String getSponsorMessage() {
        return sponsorMessage;
    }

    public void setSponsorMessage(String sponsorMessage) {
        this.sponsorMessage = sponsorMessage;
    }

    public String getSponsorLogo() {
        return sponsorLogo;
    }

    public void setSponsorLogo(String sponsorLogo) {
        this.sponsorLogo = sponsorLogo;
    }

    public int getDistanceIndicatorCode() {
        return distanceIndicatorCode;
    }

    public void setDistanceIndicatorCode(int distanceIndicatorCode) {
        this.distanceIndicatorCode = distanceIndicatorCode;
    }

    public String getLocationStatus() {
        return locationStatus;
    }

    public void setLocationStatus(String locationStatus) {
        this.locationStatus = locationStatus;
    }

    public String getLocationHostName() {
        return locationHostName;
    }

    public void setLocationHostName(String locationHostName) {
        this.locationHostName = locationHostName;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getAdminAreaId() {
        return adminAreaId;
    }

    public void setAdminAreaId(String adminAreaId) {
        this.adminAreaId = adminAreaId;
    }

    public String getAdminAreaName() {
        return adminAreaName;
    }

    public void setAdminAreaName(String adminAreaName) {
        this.adminAreaName = adminAreaName;
    }

    public String getSponsorLink() {
        return sponsorLink;
    }

    public void setSponsorLink(String sponsorLink) {
        this.sponsorLink = sponsorLink;
    }

    public String getVendorLink() {
        return vendorLink;
    }

    public void setVendorLink(String vendorLink) {
        this.vendorLink = vendorLink;
    }


}
