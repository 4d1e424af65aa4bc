/*
 * A mutable Serializable bean; every value is stored exactly as its setter receives it. Money
 * values (amount, tax, taxPercentage, totalAmount, couponDiscount) are all strings, so any sum,
 * rounding or display format is left to the caller. Its fields are only Strings, an int and a
 * boolean, so the whole purchase serializes in one piece and can travel as a single extra.
 */
package com.dalnovan.app.model;

import java.io.Serializable;

/**
 * A bought deal from the purchase history; transactionType is the searched status (1 success,
 * 2 failed, 4 pending).
 */
public class PurchasedMyDalaDeals implements Serializable {
    private String productId;
    private String cityName;
    private String eventId;
    private String description;
    private String title;
    private String imageUrl;
    /**
     * Text like tax and totalAmount. No value here is computed from another, so totalAmount is
     * whatever was set, not a sum.
     */
    private String amount;
    private String category;
    private String categoryName;
    private String location;
    private String termsAndConditions;
    private String expiryDate;
    private String transactionId;
    /**
     * Dates such as purchaseDate and expiryDate are text in the format received; nothing here
     * parses or compares them.
     */
    private String purchaseDate;
    private String tax;
    /**
     * Held apart from tax; this class does not derive the percentage from the amount or the
     * reverse.
     */
    private String taxPercentage;
    private String totalAmount;
    private String highlights;
    private String invoiceId;
    private String voucherNumber;
    private String couponDiscount;
    /**
     * An int that defaults to 0, which is none of the statuses 1, 2 or 4. A purchase whose setter
     * was never called therefore matches no searched status.
     */
    private int transactionType;
    /**
     * false by default, so a purchase counts as an item row unless it is marked as a header.
     */
    private boolean sectionHeader;

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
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

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCategory() {
        return category;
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

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public String getTax() {
        return tax;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public String getTaxPercentage() {
        return taxPercentage;
    }

    public void setTaxPercentage(String taxPercentage) {
        this.taxPercentage = taxPercentage;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getHighlights() {
        return highlights;
    }

    public void setHighlights(String highlights) {
        this.highlights = highlights;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getVoucherNumber() {
        return voucherNumber;
    }

    public void setVoucherNumber(String voucherNumber) {
        this.voucherNumber = voucherNumber;
    }

    public String getCouponDiscount() {
        return couponDiscount;
    }

    public void setCouponDiscount(String couponDiscount) {
        this.couponDiscount = couponDiscount;
    }

    /**
     * Returned as the int that was set; for example, a failed purchase gives 2 and a pending one
     * gives 4.
     */
    public int getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    public boolean isSectionHeader() {
        return sectionHeader;
    }

    public void setSectionHeader(boolean sectionHeader) {
        this.sectionHeader = sectionHeader;
    }
}
