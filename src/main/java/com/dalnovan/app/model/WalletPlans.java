package com.dalnovan.app.model;

/**
 * An amount plan offered for adding money to the wallet.
 */
public class WalletPlans {
    private String planId;
    private String planName;

    public WalletPlans(String planName) {
        this.planName = planName;
    }

    public WalletPlans(String planId, String planName) {
        this.planId = planId;
        this.planName = planName;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }
}
