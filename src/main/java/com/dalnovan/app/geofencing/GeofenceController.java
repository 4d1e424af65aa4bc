package com.dalnovan.app.geofencing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.util.Constants;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers and removes the app's geofences with Play services. Each fence is also kept as
 * NamedGeofence JSON, keyed by its id, in the Constants.SharedPrefs.Geofences preferences, where
 * LocationNotificationIntentService looks up the fences it is told about. The stored list is
 * updated when a request is made; the listener hears whether Play services took it.
 */
public class GeofenceController {

    private final String TAG = GeofenceController.class.getName();

    private static GeofenceController INSTANCE;

    private Context mCtx;
    private Gson gson;
    private SharedPreferences prefs;

    public static synchronized GeofenceController getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GeofenceController();
        }
        return INSTANCE;
    }

    /**
     * May be called again at any time; it only takes the application context and the stored list.
     */
    public void init(Context context) {
        mCtx = context.getApplicationContext();
        gson = new Gson();
        prefs = mCtx.getSharedPreferences(Constants.SharedPrefs.Geofences, Context.MODE_PRIVATE);
    }

    /**
     * Stores the fences and registers them with Play services; onGeofencesAdded follows once they
     * are registered.
     */
    public void addGeofences(final ArrayList<NamedGeofence> namedGeofences, GeofenceControllerListener listener) {
        SharedPreferences.Editor editor = prefs.edit();
        for (NamedGeofence namedGeofence : namedGeofences) {
            editor.putString(namedGeofence.id, gson.toJson(namedGeofence));
        }
        editor.commit();

        new GeofenceOperation(listener) {
            @Override
            PendingResult<Status> request(GoogleApiClient client) {
                List<Geofence> geofences = new ArrayList<>();
                for (NamedGeofence namedGeofence : namedGeofences) {
                    geofences.add(namedGeofence.geofence());
                }
                GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                        .addGeofences(geofences)
                        .build();
                return LocationServices.GeofencingApi.addGeofences(client, geofencingRequest, getGeofencePendingIntent());
            }

            @Override
            void onSuccess(GeofenceControllerListener listener) {
                listener.onGeofencesAdded();
            }
        }.start();
    }

    /**
     * Empties the stored list and removes every fence registered with this app's PendingIntent;
     * onGeofencesRemoved follows once Play services has removed them.
     */
    public void removeAllGeofences(GeofenceControllerListener listener) {
        prefs.edit().clear().commit();

        new GeofenceOperation(listener) {
            @Override
            PendingResult<Status> request(GoogleApiClient client) {
                return LocationServices.GeofencingApi.removeGeofences(client, getGeofencePendingIntent());
            }

            @Override
            void onSuccess(GeofenceControllerListener listener) {
                listener.onGeofencesRemoved();
            }
        }.start();
    }

    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(mCtx, LocationNotificationIntentService.class);
        return PendingIntent.getService(mCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * One request: connects its own client, sends the request once connected, and reports the
     * outcome to the listener. Any failure on the way reaches the listener as onError.
     */
    private abstract class GeofenceOperation implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

        private final GeofenceControllerListener listener;
        private GoogleApiClient client;

        GeofenceOperation(GeofenceControllerListener listener) {
            this.listener = listener;
        }

        abstract PendingResult<Status> request(GoogleApiClient client);

        abstract void onSuccess(GeofenceControllerListener listener);

        void start() {
            try {
                // Without Play services the client would only fail later, off this call.
                int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mCtx);
                if (availability != ConnectionResult.SUCCESS) {
                    reportError("Google Play services not available: " + availability);
                    return;
                }
                client = new GoogleApiClient.Builder(mCtx)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                client.connect();
            } catch (Exception e) {
                reportError("Unable to connect to Google API Client: " + e.getMessage());
            }
        }

        @Override
        public void onConnected(@Nullable Bundle bundle) {
            try {
                request(client).setResultCallback(this);
            } catch (Exception e) {
                // A missing location permission comes here as a SecurityException.
                client.disconnect();
                reportError("Geofence request failed: " + e.getMessage());
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            reportError("Google API Client connection suspended: " + cause);
        }

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            reportError("Google API Client connection failed: " + connectionResult.getErrorCode());
        }

        @Override
        public void onResult(@NonNull Status status) {
            client.disconnect();
            if (status.isSuccess()) {
                if (listener != null)
                    onSuccess(listener);
            } else {
                reportError("Geofence request failed with status: " + status.getStatusCode());
            }
        }

        /**
         * Always posted to the main thread, never called back from inside the caller's own call:
         * DatabaseHelper.onUpgrade asks from within the database opening and logs the error into
         * the same database.
         */
        private void reportError(String message) {
            final CodeLog codeLog = new CodeLog(TAG, message);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onError(codeLog);
                }
            });
        }
    }

    public interface GeofenceControllerListener {
        void onGeofencesAdded();

        void onGeofencesRemoved();

        void onError(CodeLog codeLog);
    }
}
