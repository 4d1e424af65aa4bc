// Stand-in for Google Maps' CameraUpdate: a camera move (a target, a zoom or bounds with padding)
// that GoogleMap keeps; nothing moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }

    /** The point moved to, or null. */
    public LatLng getTarget() {
        return mTarget;
    }

    /** The zoom set, or NaN. */
    public float getZoom() {
        return mZoom;
    }

    /** The bounds fitted, or null. */
    public LatLngBounds getBounds() {
        return mBounds;
    }

    public int getPadding() {
        return mPadding;
    }
}
