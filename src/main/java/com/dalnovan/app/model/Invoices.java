/*
 * Holds one invoice line of a plan order as plain text fields, plus a boolean selection flag that
 * neither constructor sets. Instances are either built empty and filled by setters, or built in
 * one call through the fourteen-argument constructor. That constructor's parameter order must
 * match the field order exactly, because every argument is a String and a swapped pair still
 * compiles. No annotations or serialization are declared, and no amounts are computed here, so
 * every figure is only as consistent as whoever supplied it.
 */
package com.dalnovan.app.model;

public class Invoices {
    private String billingCycle;
    private String installationAmt;
    private String installationDiscountAmt;
    private String orderId;
    private String planName;
    private String prodAmt;
    private String prodDiscountAmt;
    private String prodId;
    private String taxAmt;
    private String taxPercentage;
    /**
     * totalAmt and totalAmtBeforeTax are stored as supplied, and nothing here checks that they
     * agree with the product, installation, discount and tax fields.
     */
    private String totalAmt;
    private String totalAmtBeforeTax;
    private String validity;
    private String prodName;
    /**
     * Starts false and is left alone by both constructors, so only setIsSelected changes it.
     */
    private boolean isSelected;

    public Invoices() {
    }

    /**
     * prodName is the last argument even though prodId and planName come earlier, so check each
     * position against the field list when calling.
     */
    public Invoices(String billingCycle, String installationAmt, String installationDiscountAmt, String orderId, String planName, String prodAmt, String prodDiscountAmt, String prodId, String taxAmt, String taxPercentage, String totalAmt, String totalAmtBeforeTax, String validity, String prodName) {
        this.billingCycle = billingCycle;
        this.installationAmt = installationAmt;
        this.installationDiscountAmt = installationDiscountAmt;
        this.orderId = orderId;
        this.planName = planName;
        this.prodAmt = prodAmt;
        this.prodDiscountAmt = prodDiscountAmt;
        this.prodId = prodId;
        this.taxAmt = taxAmt;
        this.taxPercentage = taxPercentage;
        this.totalAmt = totalAmt;
        this.totalAmtBeforeTax = totalAmtBeforeTax;
        this.validity = validity;
        this.prodName = prodName;
    }

    public String getBillingCycle() {
        return billingCycle;
    }

    public void setBillingCycle(String billingCycle) {
        this.billingCycle = billingCycle;
    }

    public String getInstallationAmt() {
        return installationAmt;
    }

    public void setInstallationAmt(String installationAmt) {
        this.installationAmt = installationAmt;
    }

    public String getInstallationDiscountAmt() {
        return installationDiscountAmt;
    }

    public void setInstallationDiscountAmt(String installationDiscountAmt) {
        this.installationDiscountAmt = installationDiscountAmt;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getProdAmt() {
        return prodAmt;
    }

    public void setProdAmt(String prodAmt) {
        this.prodAmt = prodAmt;
    }

    public String getProdDiscountAmt() {
        return prodDiscountAmt;
    }

    public void setProdDiscountAmt(String prodDiscountAmt) {
        this.prodDiscountAmt = prodDiscountAmt;
    }

    public String getProdId() {
        return prodId;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    public String getTaxAmt() {
        return taxAmt;
    }

    public void setTaxAmt(String taxAmt) {
        this.taxAmt = taxAmt;
    }

    public String getTaxPercentage() {
        return taxPercentage;
    }

    public void setTaxPercentage(String taxPercentage) {
        this.taxPercentage = taxPercentage;
    }

    public String getTotalAmt() {
        return totalAmt;
    }

    public void setTotalAmt(String totalAmt) {
        this.totalAmt = totalAmt;
    }

    public String getTotalAmtBeforeTax() {
        return totalAmtBeforeTax;
    }

    public void setTotalAmtBeforeTax(String totalAmtBeforeTax) {
        this.totalAmtBeforeTax = totalAmtBeforeTax;
    }

    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public String getProdName() {
        return prodName;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
