/*
 * Holds one stored geofence's fields, filled by Gson in the service, and builds the Play services
 * Geofence registered for it.
 */
package com.dalnovan.app.geofencing;

import android.support.annotation.NonNull;

import com.google.android.gms.location.Geofence;

public class NamedGeofence implements Comparable {
    public String id;
    public String name;
    public String address;
    public String availabilityId;
    public String sponsoredBy;
    public String sponsorMessage;
    public String sponsorLogo;
    public double latitude;
    public double longitude;
    public float radius;

    public Geofence geofence() {


        // The request ID is id, which the service matches against triggering IDs. The region
        // watches only enter and exit and never expires.
        return new Geofence.Builder().setRequestId(id)
                      .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                      .setCircularRegion(latitude, longitude, radius).setExpirationDuration(Geofence.NEVER_EXPIRE).build();

    }

    @Override
    public int compareTo(@NonNull Object another) {
        NamedGeofence other = (NamedGeofence) another;
        // Orders by name; the cast throws for any non-NamedGeofence argument.
        return this.name.compareTo(other.name);
    }
}
