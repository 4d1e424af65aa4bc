/*
 * A Gson wrapper whose one list is read from the "binDetails" key. The list is null when that key
 * is absent, so check it before iterating.
 */
package com.dalnovan.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The saved cards part of the payment options.
 */
public class SavedCardModel implements Serializable {
    @SerializedName("binDetails")
    @Expose
    private ArrayList<BinDetailsModel> binDetails;

    public ArrayList<BinDetailsModel> getBinDetails() {
        return binDetails;
    }

    public void setBinDetails(ArrayList<BinDetailsModel> binDetails) {
        this.binDetails = binDetails;
    }
}
