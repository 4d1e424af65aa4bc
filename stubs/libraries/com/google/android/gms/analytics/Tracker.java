// Stand-in for Google Analytics' Tracker: keeps every hit it is sent, with the screen name set at
// the time under "&cd", so that a test can see what was tracked; sends nothing anywhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String mTrackingId;
    private final List<Map<String, String>> mSentHits = new ArrayList<>();
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public synchronized void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public synchronized String getScreenName() {
        return mScreenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", mTrackingId);
        if (mScreenName != null && !hit.containsKey("&cd")) {
            hit.put("&cd", mScreenName);
        }
        mSentHits.add(hit);
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(mSentHits);
    }
}
