// Stand-in for Google Places' PlaceAutocomplete: there is no place search here. IntentBuilder
// builds an intent for a place-search screen and, like the real one without Play services, throws
// GooglePlayServicesNotAvailableException when no installed activity answers it. getPlace and
// getStatus read back the result intent that such a screen (or a test) returns: the place as the
// EXTRA_LATITUDE/EXTRA_LONGITUDE doubles, an error as the EXTRA_STATUS parcelable Status.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlaceAutocomplete {
    public static final int MODE_FULLSCREEN = 1;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_TYPE_FILTER = "type_filter";
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    public static final String EXTRA_STATUS = "status";

    public static Place getPlace(Context context, Intent intent) {
        final LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0d),
                intent.getDoubleExtra(EXTRA_LONGITUDE, 0d));
        return new Place() {
            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static Status getStatus(Context context, Intent intent) {
        Status status = intent == null ? null : (Status) intent.getParcelableExtra(EXTRA_STATUS);
        return status != null ? status : new Status(CommonStatusCodes.ERROR, "Place search failed");
    }

    public static class IntentBuilder {
        private final Intent mIntent;

        public IntentBuilder(int mode) {
            mIntent = new Intent(ACTION_PICK_PLACE).putExtra(EXTRA_MODE, mode);
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            mIntent.putExtra(EXTRA_TYPE_FILTER, filter.getTypeFilter());
            return this;
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            if (activity.getPackageManager().resolveActivity(mIntent, 0) == null) {
                throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
            }
            return new Intent(mIntent);
        }
    }
}
