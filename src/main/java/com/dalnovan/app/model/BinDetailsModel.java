package com.dalnovan.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A saved card: its id for paying or deleting, its bank and type, and the first six digits
 * (cardBin) shown masked.
 */
public class BinDetailsModel implements Serializable {
    @SerializedName("savedCardId")
    @Expose
    private String savedCardId;
    @SerializedName("bankName")
    @Expose
    private String bankName;
    @SerializedName("cardType")
    @Expose
    private String cardType;
    @SerializedName("cardBin")
    @Expose
    private String cardBin;

    public String getSavedCardId() {
        return savedCardId;
    }

    public String getBankName() {
        return bankName;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardBin() {
        return cardBin;
    }
}
