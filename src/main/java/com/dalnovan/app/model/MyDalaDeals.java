/*
 * A mutable bean filled through setters and read through getters; nothing here validates or
 * derives a value. Java serialization writes every field except image. A deal read back from an
 * extra therefore has a null image until the receiver sets it again.
 */
package com.dalnovan.app.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A deal offered in the deals list. It travels between screens as the Serializable extra
 * "dealObj"; its image JSON is transient, so screens pass it on as the "images" extra instead.
 * sectionHeader, listView and refreshRequired only steer the list's rows.
 */
public class MyDalaDeals implements Serializable {
    private String cityName;
    private String eventId;
    private String description;
    private String title;
    /**
     * transient keeps serialization from visiting this field. Android's JSONObject is not
     * Serializable, so without it, writing the deal would throw NotSerializableException.
     */
    private transient JSONObject image;
    /**
     * A whole int, so a fractional price such as 99.50 cannot be held here.
     */
    private int amount;
    private String category;
    private String categoryName;
    private String location;
    private String highlights;
    private String termsAndConditions;
    private String expiryDate;
    /**
     * These three flags start false, so a deal built without calling their setters is an ordinary
     * row that needs no refresh.
     */
    private boolean sectionHeader;
    private boolean listView;
    private boolean refreshRequired;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns null on a deal that went through serialization, since image is not written with the
     * rest of the object.
     */
    public JSONObject getImage() {
        return image;
    }

    public void setImage(JSONObject image) {
        this.image = image;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getHighlights() {
        return highlights;
    }

    public void setHighlights(String highlights) {
        this.highlights = highlights;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public boolean isSectionHeader() {
        return sectionHeader;
    }

    public void setSectionHeader(boolean sectionHeader) {
        this.sectionHeader = sectionHeader;
    }

    public boolean isListView() {
        return listView;
    }

    public void setListView(boolean listView) {
        this.listView = listView;
    }

    public boolean isRefreshRequired() {
        return refreshRequired;
    }

    public void setRefreshRequired(boolean refreshRequired) {
        this.refreshRequired = refreshRequired;
    }
}
