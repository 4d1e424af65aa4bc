// Stand-in for Google Places' Place: a place picked in the place search; only its position.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    LatLng getLatLng();
}
