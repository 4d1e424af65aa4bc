package com.dalnovan.app.util;

import android.content.Context;

import com.dalnovan.app.application.Dalnovan;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends analytics hits through the application's shared Tracker. Callers run on the main thread,
 * on background tasks and on WebView bridge threads, so both methods are synchronized; the Context
 * may be null, since the tracker is taken from the application object.
 */
public class TrackEventsUtil {

    /**
     * Sends one event hit. The value is -1 for screens and taps, and 100/200/300/400 for a request
     * started, succeeded, failed at the server or failed in transport.
     */
    public static synchronized void trackEvent(Context context, String category, String action, String label, long value) {
        Tracker tracker = getTracker();
        if (tracker == null)
            return;

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    /**
     * Sends one screen-view hit under the given screen name.
     */
    public static synchronized void trackScreen(Context context, String screenName) {
        Tracker tracker = getTracker();
        if (tracker == null)
            return;

        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private static Tracker getTracker() {
        Dalnovan application = Dalnovan.getInstance();
        return application == null ? null : application.getDefaultTracker();
    }
}
