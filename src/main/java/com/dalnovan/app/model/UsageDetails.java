/*
 * Holds one usage session as Strings: start time, download, upload and total data, used time, MAC
 * address and product id. It also holds a selected flag. An instance can be created empty and
 * filled by setters, or filled all at once through the seven-argument constructor, which never
 * sets selected.
 */
package com.dalnovan.app.model;

public class UsageDetails {
    private String startTime;
    private String downloadData;
    private String uploadData;
    private String usedTime;
    private String macAddress;
    private String totalData;
    private String productId;
    /**
     * Explicitly false, matching the primitive default, and it is the only field the constructor
     * does not take, so it changes only through setSelected.
     */
    private boolean selected = false;

    public UsageDetails() {
    }

    /**
     * All seven arguments are Strings assigned in order, so swapping downloadData and uploadData
     * compiles and silently mislabels the data.
     */
    public UsageDetails(String startTime, String downloadData, String uploadData, String usedTime, String macAddress, String totalData, String productId) {
        this.startTime = startTime;
        this.downloadData = downloadData;
        this.uploadData = uploadData;
        this.usedTime = usedTime;
        this.macAddress = macAddress;
        this.totalData = totalData;
        this.productId = productId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getDownloadData() {
        return downloadData;
    }

    public void setDownloadData(String downloadData) {
        this.downloadData = downloadData;
    }

    public String getUploadData() {
        return uploadData;
    }

    public void setUploadData(String uploadData) {
        this.uploadData = uploadData;
    }

    public String getUsedTime() {
        return usedTime;
    }

    public void setUsedTime(String usedTime) {
        this.usedTime = usedTime;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getTotalData() {
        return totalData;
    }

    public void setTotalData(String totalData) {
        this.totalData = totalData;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
