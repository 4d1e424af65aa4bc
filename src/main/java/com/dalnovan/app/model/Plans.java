/*
 * Holds a plan summary with ids, type, group, speed, name, billing cycle, amount, status and tax
 * values, all as Strings with plain getters and setters. Unlike the annotated broadband plan
 * class, it declares no JSON annotations and is not Serializable. Java serialization of an
 * instance therefore throws NotSerializableException as the class stands.
 */
package com.dalnovan.app.model;

public class Plans {
    /**
     * Ids are strings, so compare them with equals, and the implicit no-argument constructor
     * leaves every field null until setters run.
     */
    private String planId;
    private String cycleId;
    private String productId;
    private String planType;
    private String groupName;
    private String speedName;
    private String planName;
    private String billingCycle;
    /**
     * productAmount, taxPercentage and taxAmount are not linked, so setting one leaves the others
     * unchanged and callers must keep them consistent.
     */
    private String productAmount;
    private String planStatus;
    private String taxPercentage;
    private String taxAmount;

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

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPlanType() {
        return planType;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getSpeedName() {
        return speedName;
    }

    public void setSpeedName(String speedName) {
        this.speedName = speedName;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getBillingCycle() {
        return billingCycle;
    }

    public void setBillingCycle(String billingCycle) {
        this.billingCycle = billingCycle;
    }

    public String getProductAmount() {
        return productAmount;
    }

    public void setProductAmount(String productAmount) {
        this.productAmount = productAmount;
    }

    public String getPlanStatus() {
        return planStatus;
    }

    public void setPlanStatus(String planStatus) {
        this.planStatus = planStatus;
    }

    public String getTaxPercentage() {
        return taxPercentage;
    }

    public void setTaxPercentage(String taxPercentage) {
        this.taxPercentage = taxPercentage;
    }

    public String getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(String taxAmount) {
        this.taxAmount = taxAmount;
    }
}
