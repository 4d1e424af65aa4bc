// Stand-in for Facebook Audience Network's AdSize: the banner sizes the app asks for.
package com.facebook.ads;

public final class AdSize {
    public static final AdSize BANNER_HEIGHT_90 = new AdSize();

    private AdSize() {
    }
}
