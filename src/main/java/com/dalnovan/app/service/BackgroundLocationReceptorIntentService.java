/*
 * Wakes on a wakeful intent, takes one high-accuracy location fix and decides whether the
 * geofences around the user must be rebuilt. onHandleIntent builds the location request and
 * connects the Google API client; onConnected asks for updates through locationListener, which
 * drops the updates after its first fix and compares it with the location saved in
 * SharedPreferences. A move of 10 km or more removes all geofences, and the geofence listener then
 * registers the nearby stored locations and saves the new fix. No stored location goes straight to
 * registration. The fields set in onHandleIntent are shared by these callbacks, and every end of
 * the chain calls completeWakefulIntent.
 */
package com.dalnovan.app.service;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.dalnovan.app.geofencing.GeofenceController;
import com.dalnovan.app.geofencing.NamedGeofence;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.receivers.BackgroundLocationReceptor;

import java.util.ArrayList;

public class BackgroundLocationReceptorIntentService extends IntentService
implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "BgLocationReceptorIS";
    /**
     * The fields below are set in onHandleIntent and read later by the asynchronous connection,
     * location and geofence callbacks, so they must be assigned before connect() is called.
     */
    private Context mContext;
    private DatabaseHelper dbHelper;
    private Intent intent;
    private SharedPreferences sharedPrefs;
    private Gson gson;
    // Client used to interact with Google APIs.
    private GoogleApiClient mGoogleApiClient;
    private Location mCurrentLocation;
    /**
     * The last location at which geofences were registered, as stored JSON; null until the first
     * registration succeeds.
     */
    private Locations mPrevLocation;
    private LocationRequest mLocationRequest;

    public BackgroundLocationReceptorIntentService() {
        super("BackgroundLocationReceptorIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            this.intent = intent;
            mContext = this;
            dbHelper = DatabaseHelper.getHelper(mContext);
            gson = new Gson();
            // On the first run the key is absent, so prefsJSON is null and Gson returns null,
            // which sends the first fix down the first-registration path.
            sharedPrefs = mContext.getSharedPreferences("LastLocation", Context.MODE_PRIVATE);
            String prefsJSON = sharedPrefs.getString("lastLocation", null);
            mPrevLocation = gson.fromJson(prefsJSON, Locations.class);
            GeofenceController.getInstance().init(mContext);
            // Kick off the request to build GoogleApiClient.
            mLocationRequest = new LocationRequest();
            // Updates at most every 180000 ms (three minutes), and only after a move of at least
            // 10000 m, the same 10 km used as the re-registration threshold below.
            mLocationRequest.setInterval(180000);
            mLocationRequest.setFastestInterval(180000);
            mLocationRequest.setSmallestDisplacement(10000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            // Connection is asynchronous; the work continues in onConnected or onConnectionFailed.
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Either the fine or the coarse location permission is enough to ask for updates; without
        // both, the client is disconnected and the wakeful intent completed without touching
        // geofences.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // This value is replaced by the first fix delivered to locationListener, which is the
            // one used for the distance check.
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, locationListener);
        } else {
            mGoogleApiClient.disconnect();
            BackgroundLocationReceptor.completeWakefulIntent(intent);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Updates are removed at once, so only one fix is handled per run.
            dbHelper.insertCodeLog(new CodeLog(TAG, "In onLocationChanged"));
            // Removing location updates
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
            mCurrentLocation = location;
            if (mPrevLocation != null) {
                Location mLastLocation = new Location("LastLocation");
                // The stored strings were written with String.valueOf in onGeofencesAdded, so they
                // parse back to the same doubles.
                mLastLocation.setLatitude(Double.parseDouble(mPrevLocation.getLatitude()));
                mLastLocation.setLongitude(Double.parseDouble(mPrevLocation.getLongitude()));
                float distance = mCurrentLocation.distanceTo(mLastLocation);
                // distanceTo returns metres; for example, a fix 10500 m from the stored point
                // rebuilds the geofences, while one 9000 m away keeps the current set and ends the
                // run.
                if (distance >= 10000) {
                    dbHelper.insertCodeLog(new CodeLog(TAG, "Current location greater than 10km of previous one"));
                    // Removal is asynchronous; onGeofencesRemoved then registers the geofences for
                    // the new position.
                    GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);
                } else {
                    dbHelper.insertCodeLog(new CodeLog(TAG, "Current location within 10km of previous one"));
                    BackgroundLocationReceptor.completeWakefulIntent(intent);
                }
            } else {
                dbHelper.insertCodeLog(new CodeLog(TAG, "Current location is null. First time registration"));
                // With no nearby locations, no location is saved on this path, so the next run is
                // again treated as first registration.
                registerNearbyGeofences();
            }
        }
    };

    /**
     * Receives the results of the asynchronous add and remove calls; each callback either moves to
     * the next step or ends the run.
     */
    private GeofenceController.GeofenceControllerListener geofenceControllerListener = new GeofenceController.GeofenceControllerListener() {
        /**
         * Called when the geofences getGeofences get added.
         */
        @Override
        public void onGeofencesAdded() {
            dbHelper.insertCodeLog(new CodeLog(TAG, "Geofencing registration successful"));
            if (mPrevLocation == null)
                mPrevLocation = new Locations();
            // The saved point is the fix that triggered this registration, so the next run
            // measures its distance from here.
            mPrevLocation.setLatitude(String.valueOf(mCurrentLocation.getLatitude()));
            mPrevLocation.setLongitude(String.valueOf(mCurrentLocation.getLongitude()));
            String prefsJSON = gson.toJson(mPrevLocation, Locations.class);
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            prefsEditor.putString("lastLocation", prefsJSON);
            // commit writes synchronously, so the location is stored before the wakeful intent is
            // completed below.
            prefsEditor.commit();
            dbHelper.insertCodeLog(new CodeLog(TAG, "Wrote current location to SharedPreferences"));
            mGoogleApiClient.disconnect();
            dbHelper.insertCodeLog(new CodeLog(TAG, "Disconnected Google API Client"));
            BackgroundLocationReceptor.completeWakefulIntent(intent);
        }

        /**
         * Called when the geofences getGeofences get removed.
         */
        @Override
        public void onGeofencesRemoved() {
            dbHelper.insertCodeLog(new CodeLog(TAG, "Geofencing de-registration successful"));
            registerNearbyGeofences();
        }

        /**
         * Called when a geofence operation reports an error.
         */
        @Override
        public void onError(CodeLog codeLog) {
            // Errors are logged and the wake lock is released; the previous location is not
            // updated.
            dbHelper.insertCodeLog(codeLog);
            mGoogleApiClient.disconnect();
            BackgroundLocationReceptor.completeWakefulIntent(intent);
        }
    };

    /**
     * Registers the stored locations near the current fix as geofences, skipping a location whose
     * latitude or longitude does not parse instead of aborting the whole batch. With none near,
     * the client is disconnected and the wake lock released.
     */
    private void registerNearbyGeofences() {
        // Looks up stored locations using the current fix's latitude and longitude.
        ArrayList<Locations> mLocationsList = dbHelper.getLocationsForGeofencings(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
        if (mLocationsList.size() > 0) {
            ArrayList<NamedGeofence> mGeofences = new ArrayList<>();
            for (Locations locationObj : mLocationsList) {
                try {
                    NamedGeofence namedGeofence = new NamedGeofence();
                    namedGeofence.id = locationObj.getAvailability_id();
                    // The name joins the first address line and landmark with a space; the address
                    // adds the second line, city and pincode in that order.
                    namedGeofence.name = locationObj.getAddress_one() + " " + locationObj.getLandmark();
                    namedGeofence.address = locationObj.getAddress_one() + " " + locationObj.getAddress_two() + " " + locationObj.getLandmark() + " " + locationObj.getCity() + " " + locationObj.getPincode();
                    namedGeofence.latitude = Double.parseDouble(locationObj.getLatitude());
                    namedGeofence.longitude = Double.parseDouble(locationObj.getLongitude());
                    namedGeofence.availabilityId = locationObj.getAvailability_id();
                    namedGeofence.sponsoredBy = locationObj.getSponsoredBy();
                    namedGeofence.sponsorMessage = locationObj.getSponsorMessage();
                    namedGeofence.sponsorLogo = locationObj.getSponsorLogo();
                    // Every geofence is given the same radius of 100.
                    namedGeofence.radius = 100;
                    mGeofences.add(namedGeofence);
                } catch (Exception e) {
                    // Skip locations that cannot be turned into a geofence.
                }
            }
            // The list may be empty here if every location was skipped; it is still passed on and
            // the listener callbacks end the run.
            GeofenceController.getInstance().addGeofences(mGeofences, geofenceControllerListener);
        } else {
            mGoogleApiClient.disconnect();
            BackgroundLocationReceptor.completeWakefulIntent(intent);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only the error code is logged; no retry is made and the wake lock is released here.
        dbHelper.insertCodeLog(new CodeLog(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode()));
        BackgroundLocationReceptor.completeWakefulIntent(intent);
    }
}
