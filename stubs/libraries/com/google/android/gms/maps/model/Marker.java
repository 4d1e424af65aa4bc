// Stand-in for Google Maps' Marker: a marker GoogleMap keeps, with the position and icon it was
// added with; drawn nowhere.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng mPosition;
    private final BitmapDescriptor mIcon;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mIcon = options.getIcon();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
