/*
 * Holds one broadband plan entry as it is read from or written to JSON. Each field carries
 * @SerializedName, which gives its snake_case key and lets Gson map that key to the camelCase
 * field. Each field also carries @Expose, so Gson keeps it even when set to handle only exposed
 * fields. Every value, including amounts, percentages and ids, is kept as a String exactly as
 * given, so callers must parse before doing arithmetic and must handle null for any key the JSON
 * lacks. Being Serializable, a whole plan can be passed as one serialized object, and the
 * accessors only read and write fields with no checks or conversion.
 */
package com.dalnovan.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * No constructor is declared, so the implicit no-argument one leaves every field null until Gson
 * or a setter fills it.
 */
public class BroadbandPlans implements Serializable {
    @SerializedName("plan_name")
    @Expose
    private String planName;
    @SerializedName("group_name")
    @Expose
    private String groupName;
    @SerializedName("billing_cycle")
    @Expose
    private String billingCycle;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("product_id")
    @Expose
    private String productId;
    /**
     * productAmount, setupAmount and renewAmount are kept as text with no format check, so a value
     * such as "499.00" and an empty string are stored alike and the caller must parse them.
     */
    @SerializedName("product_amount")
    @Expose
    private String productAmount;
    @SerializedName("setup_amount")
    @Expose
    private String setupAmount;
    @SerializedName("renew_amount")
    @Expose
    private String renewAmount;
    /**
     * This plain tax pair sits beside separate registration and renewal pairs, and nothing here
     * computes one from another.
     */
    @SerializedName("tax_amount")
    @Expose
    private String taxAmount;
    @SerializedName("tax_percentage")
    @Expose
    private String taxPercentage;
    /**
     * The registration trio of tax amount, tax percentage and total is stored as given, and the
     * class does not check that the total equals any sum of the amounts.
     */
    @SerializedName("tax_amount_registration")
    @Expose
    private String taxAmountRegistration;
    @SerializedName("tax_percentage_registration")
    @Expose
    private String taxPercentageRegistration;
    @SerializedName("total_registration_amount")
    @Expose
    private String totalRegistrationAmount;
    /**
     * The renewal trio follows the same rule: totalRenewalAmount is stored as received, not
     * derived from renewAmount and the tax fields.
     */
    @SerializedName("tax_amount_renewal")
    @Expose
    private String taxAmountRenewal;
    @SerializedName("tax_percentage_renewal")
    @Expose
    private String taxPercentageRenewal;
    @SerializedName("total_renewal_amount")
    @Expose
    private String totalRenewalAmount;
    /**
     * speedName, planType and unitSize are free text, and no fixed set of values is enforced here.
     */
    @SerializedName("speed_name")
    @Expose
    private String speedName;
    @SerializedName("plan_type")
    @Expose
    private String planType;
    /**
     * planPriceId, planId, cycleId and productId are string ids, so compare them with equals
     * rather than ==.
     */
    @SerializedName("plan_price_id")
    @Expose
    private String planPriceId;
    @SerializedName("plan_id")
    @Expose
    private String planId;
    @SerializedName("cycle_id")
    @Expose
    private String cycleId;
    @SerializedName("unit_size")
    @Expose
    private String unitSize;

    /**
     * Each getter returns the stored reference with no default, so a key missing from the JSON
     * reaches the caller as null.
     */
    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getBillingCycle() {
        return billingCycle;
    }

    public void setBillingCycle(String billingCycle) {
        this.billingCycle = billingCycle;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductAmount() {
        return productAmount;
    }

    public void setProductAmount(String productAmount) {
        this.productAmount = productAmount;
    }

    public String getSetupAmount() {
        return setupAmount;
    }

    public void setSetupAmount(String setupAmount) {
        this.setupAmount = setupAmount;
    }

    public String getRenewAmount() {
        return renewAmount;
    }

    public void setRenewAmount(String renewAmount) {
        this.renewAmount = renewAmount;
    }

    public String getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(String taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getTaxPercentage() {
        return taxPercentage;
    }

    public void setTaxPercentage(String taxPercentage) {
        this.taxPercentage = taxPercentage;
    }

    public String getTaxAmountRegistration() {
        return taxAmountRegistration;
    }

    public void setTaxAmountRegistration(String taxAmountRegistration) {
        this.taxAmountRegistration = taxAmountRegistration;
    }

    public String getTaxPercentageRegistration() {
        return taxPercentageRegistration;
    }

    public void setTaxPercentageRegistration(String taxPercentageRegistration) {
        this.taxPercentageRegistration = taxPercentageRegistration;
    }

    public String getTotalRegistrationAmount() {
        return totalRegistrationAmount;
    }

    public void setTotalRegistrationAmount(String totalRegistrationAmount) {
        this.totalRegistrationAmount = totalRegistrationAmount;
    }

    public String getTaxAmountRenewal() {
        return taxAmountRenewal;
    }

    public void setTaxAmountRenewal(String taxAmountRenewal) {
        this.taxAmountRenewal = taxAmountRenewal;
    }

    public String getTaxPercentageRenewal() {
        return taxPercentageRenewal;
    }

    public void setTaxPercentageRenewal(String taxPercentageRenewal) {
        this.taxPercentageRenewal = taxPercentageRenewal;
    }

    public String getTotalRenewalAmount() {
        return totalRenewalAmount;
    }

    public void setTotalRenewalAmount(String totalRenewalAmount) {
        this.totalRenewalAmount = totalRenewalAmount;
    }

    public String getSpeedName() {
        return speedName;
    }

    public void setSpeedName(String speedName) {
        this.speedName = speedName;
    }

    public String getPlanType() {
        return planType;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    public String getPlanPriceId() {
        return planPriceId;
    }

    public void setPlanPriceId(String planPriceId) {
        this.planPriceId = planPriceId;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getCycleId() {
        return cycleId;
    }

    public void setCycleId(String cycleId) {
        this.cycleId = cycleId;
    }

    public String getUnitSize() {
        return unitSize;
    }

    public void setUnitSize(String unitSize) {
        this.unitSize = unitSize;
    }
}
