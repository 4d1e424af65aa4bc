// Stand-in for Google Mobile Ads' AdListener: the ad callbacks, empty until overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
