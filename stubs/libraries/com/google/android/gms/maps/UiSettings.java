// Stand-in for Google Maps' UiSettings: keeps the map controls the app turns on; shows none.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean mMyLocationButtonEnabled;
    private boolean mCompassEnabled;
    private boolean mRotateGesturesEnabled;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGesturesEnabled = enabled;
    }
}
