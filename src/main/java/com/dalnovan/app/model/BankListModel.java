package com.dalnovan.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A bank offered for net banking: the name shown and the code sent with the payment.
 */
public class BankListModel implements Serializable {
    @SerializedName("bankName")
    @Expose
    private String bankName;
    @SerializedName("bankCode")
    @Expose
    private String bankCode;

    public String getBankName() {
        return bankName;
    }

    public String getBankCode() {
        return bankCode;
    }
}
