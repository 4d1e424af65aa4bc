package com.dalnovan.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The wallet part of the payment options: the balance as numeric text.
 */
public class WalletBalanceModel implements Serializable {
    @SerializedName("totalAmount")
    @Expose
    private String totalAmount;

    public String getTotalAmount() {
        return totalAmount;
    }
}
