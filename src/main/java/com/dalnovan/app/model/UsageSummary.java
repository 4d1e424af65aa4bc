/*
 * Summarises data use for an account and product: download, upload and total data, the allotted
 * total transfer and a package name. All of them are kept as Strings with plain accessors.
 */
package com.dalnovan.app.model;

public class UsageSummary {
    /**
     * No constructor is declared, so a new instance starts with every field null until setters
     * run.
     */
    private String accountId;
    private String downloadData;
    private String uploadData;
    private String totalData;
    private String productId;
    /**
     * Allotted and used totals are both text, so finding the remaining allowance means parsing
     * totalData and this value first, and this class compares nothing.
     */
    private String allottedTotalDataTransfer;
    private String packageName;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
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

    public String getAllottedTotalDataTransfer() {
        return allottedTotalDataTransfer;
    }

    public void setAllottedTotalDataTransfer(String allottedTotalDataTransfer) {
        this.allottedTotalDataTransfer = allottedTotalDataTransfer;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

}
