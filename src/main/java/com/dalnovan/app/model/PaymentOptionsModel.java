/*
 * Carries the payment choices for a checkout as read from JSON: a wallet balance, a bank list, a
 * saved card entry, and total, tax amount and tax rate strings. Each field is mapped by
 * @SerializedName and marked @Expose for Gson. The fields are declared in two groups around the
 * first accessors, and that placement does not affect mapping.
 */
package com.dalnovan.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PaymentOptionsModel implements Serializable {
    @SerializedName("walletBalance")
    @Expose
    private WalletBalanceModel walletBalance;
    /**
     * Explicitly null, so when the JSON has no bankList key, getBankList returns null rather than
     * an empty list.
     */
    @SerializedName("bankList")
    @Expose
    private ArrayList<BankListModel> bankList = null;

    public ArrayList<BankListModel> getBankList() {
        return bankList;
    }

    public void setBankList(ArrayList<BankListModel> bankList) {
        this.bankList = bankList;
    }

    public SavedCardModel getSavedCardList() {
        return savedCardList;
    }

    public void setSavedCardList(SavedCardModel savedCardList) {
        this.savedCardList = savedCardList;
    }

    /**
     * The savedCardList key maps to one SavedCardModel object, not to a collection.
     */
    @SerializedName("savedCardList")
    @Expose
    private SavedCardModel savedCardList;
    /**
     * Totals and tax are text, so parse them before comparing or adding.
     */
    @SerializedName("totalAmount")
    @Expose
    private String totalAmount;
    @SerializedName("totalTaxAmount")
    @Expose
    private String totalTaxAmount;
    @SerializedName("totalTaxRate")
    @Expose
    private String totalTaxRate;

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(String totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getTotalTaxRate() {
        return totalTaxRate;
    }

    public void setTotalTaxRate(String totalTaxRate) {
        this.totalTaxRate = totalTaxRate;
    }

    public WalletBalanceModel getWalletBalance() {
        return walletBalance;
    }

    public void setWalletBalance(WalletBalanceModel walletBalance) {
        this.walletBalance = walletBalance;
    }

}
