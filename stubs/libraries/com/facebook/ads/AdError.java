// Stand-in for Facebook Audience Network's AdError: the reason an ad failed to load.
package com.facebook.ads;

public class AdError {
    static final AdError NO_FILL = new AdError();

    private AdError() {
    }
}
