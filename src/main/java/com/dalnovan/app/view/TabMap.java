/*
 * Shows stored locations as map markers in a tab, with a toggle between all locations and nearby
 * ones. When the tab becomes visible, setupMap reads the device location, then a background
 * LocationsLoader reads locations from the database and sets each one's distance in km, or -1 when
 * no location is known. The list then reaches onMapReady through getMapAsync, which draws the
 * markers, keeps each marker's details in mMarkersHashMap for the info-window adapter, and fits
 * the camera to the bounds built during loading. The static flags loadAllLocations and reloadMap
 * carry the toggle state between reloads and are reset when the tab is hidden.
 */
package com.dalnovan.app.view;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.model.LocationInfoMarker;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.util.TrackEventsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Registers itself with LocationManager in getLocation to receive fixes, and with the map fragment
 * in invokeMapReadyListener to receive the map once it is ready.
 */
public class TabMap extends Fragment implements LocationListener, OnMapReadyCallback {

    private static String Tag = "TabMap";

    /**
     * Minimum movement in metres between two location updates, passed to requestLocationUpdates.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 Meters
    /**
     * Minimum time between location updates in milliseconds: 1000 * 60 * 1 = 60000, so one minute.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1;
    // Tracker
    private Tracker mTracker;
    /**
     * The last coordinates seen; onLocationChanged compares a new fix against them and moves the
     * camera only when the position differs.
     */
    double latitude;
    double longitude;
    /**
     * Kept across onCreateView calls so an old view can be detached from its former parent before
     * a new one is inflated.
     */
    View rootView;
    ProgressDialog prgDialog;
    private SupportMapFragment mapFragment;
    /**
     * Static, so every instance of this fragment shares these flags; loadAllLocations true loads
     * every stored location, false loads only those from getNearbyLocations.
     */
    public static boolean reloadMap = false;
    public static boolean loadAllLocations = true;
    /**
     * The fix found by the last getLocation call; it persists between calls, so a stored fix stops
     * the GPS branch in getLocation from running.
     */
    Location location; // location
    private GoogleMap googleMap;
    LocationManager locationManager;
    Location currentLocation;
    /**
     * Maps each drawn marker to the text its info window shows; it is cleared whenever the map's
     * markers are cleared.
     */
    private HashMap<Marker, LocationInfoMarker> mMarkersHashMap = new HashMap<Marker, LocationInfoMarker>();
    /**
     * Volatile because initializeMapWithDistance replaces it on the loader's background thread
     * while onMapReady and onLocationChanged read it on the main thread.
     */
    private volatile LatLngBounds.Builder builder = new LatLngBounds.Builder();
    /**
     * Set by invokeMapReadyListener just before getMapAsync, so onMapReady draws exactly the list
     * the loader returned.
     */
    private ArrayList<Locations> locationsArrayList;
    /**
     * Assigned in onCreateView and onResume; the permission checks in getLocation,
     * onLocationChanged and onMapReady read it.
     */
    private Context mCtx;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(Tag, "onCreate");

        // Created once and reused: setupMap shows it and LocationsLoader.onPostExecute dismisses
        // it. It cannot be cancelled, so the user waits until loading ends.
        prgDialog = new ProgressDialog(getActivity());
        prgDialog.setMessage("Fetching locations. Please wait...");
        prgDialog.setCancelable(false);

        // Calling getLocation here also registers this fragment for location updates as early as
        // possible.
        getLocation();

        Dalnovan application = Dalnovan.getInstance();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A view from an earlier onCreateView may still be attached to its old parent, so it is
        // detached before a fresh view replaces it.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        // If inflation fails, rootView keeps its earlier value, which may be null, and that value
        // is returned.
        try {
            rootView = inflater.inflate(R.layout.tab_map, container, false);
        } catch (InflateException e) {
            Log.e("TabMap", "Inflate exception caught");
            e.printStackTrace();
        }

        mCtx = getActivity();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The map is a child fragment, looked up by its container id first so that a recreated
        // fragment reuses the existing map fragment instead of adding a second one.
        FragmentManager fragmentManager = getChildFragmentManager();
        mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map_list);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fragmentManager.beginTransaction().replace(R.id.map_list, mapFragment).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop removes the location updates, so onStart registers them again.
        getLocation();
    }

    @Override
    public void onResume() {
        super.onResume();
        mCtx = getActivity();

        // Set screen name.
        mTracker.setScreenName("Locations map screen");
        // Sends a screen-view hit each time the fragment resumes.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (locationManager != null) {
            // Stops location updates while the fragment is stopped; onStart restores them.
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Runs as the tab is shown or hidden. Showing it reloads the map; hiding it resets the view to
     * all locations and clears reloadMap.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            setupMap();
        } else {
            loadAllLocations = true;
            reloadMap = false;
        }
    }

    /**
     * Picks the loading mode from the current fix: with a fix the loader computes distances,
     * without one every distance is set to -1.
     */
    public void setupMap() {
        Log.d(Tag, "Inside setupMap");
        prgDialog.show();
        boolean loadWithLocation = true;
        currentLocation = getLocation();
        // Without a known location, load the locations without distances
        if (currentLocation == null) {
            Log.d(Tag, "Inside setupMap currentLocation == null");
            loadWithLocation = false;
        }
        // Load the locations in the background
        LocationsLoader locationsLoader = new LocationsLoader();
        // The single Boolean is read as loadLocations[0] in doInBackground.
        locationsLoader.execute(new Boolean[]{loadWithLocation});
    }

    /**
     * Runs the database reads off the main thread; onPostExecute then runs on the main thread to
     * show the result.
     */
    private class LocationsLoader extends AsyncTask<Boolean, Integer, ArrayList<Locations>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Locations> doInBackground(Boolean... loadLocations) {
            // true selects the distance-computing load, which needs currentLocation set; setupMap
            // passes true only when it is non-null.
            if (loadLocations[0])
                return initializeMapWithDistance();
            else
                return initializeMap();
        }

        @Override
        protected void onPostExecute(ArrayList<Locations> locationsArray) {
            super.onPostExecute(locationsArray);
            // A non-empty list goes to the map. An empty one hides the tabs and pager and shows
            // the activity's no-data container instead.
            if (locationsArray.size() > 0) {
                invokeMapReadyListener(locationsArray);
            } else {

                View v = getActivity().findViewById(R.id.tabs);
                v.setVisibility(View.GONE);
                getActivity().findViewById(R.id.pager).setVisibility(View.GONE);

                LinearLayout layNoData = (LinearLayout) getParentFragment().getActivity().findViewById(R.id.layNoDataContainer);
                layNoData.setVisibility(View.VISIBLE);
            }
            // Any exception thrown while dismissing the dialog is ignored.
            try {
                prgDialog.dismiss();
            } catch (Exception e) {
                // Just dismiss
            }
        }

    }

    /**
     * Loads every stored location and sets its distance to -1, the value the info window treats as
     * unknown and hides.
     */
    public ArrayList<Locations> initializeMap() {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity());
        ArrayList<Locations> locationsArrayList = dbHelper.getLocations();
        if (locationsArrayList.size() > 0) {
            for (int index = 0; index < locationsArrayList.size(); index++) {
                Locations locationsObj = locationsArrayList.get(index);
                locationsObj.setDistance(-1);
            }
        }

        return locationsArrayList;
    }

    /**
     * Loads either all locations or the nearby ones, depending on loadAllLocations. Each gets its
     * distance from currentLocation in km, rounded to two decimals: 1534.7 m becomes 1.5347,
     * formatted as "1.53", and stored as 1.53. It also wires the view toggle and replaces the
     * camera bounds builder.
     */
    public ArrayList<Locations> initializeMapWithDistance() {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getActivity());
        int locationCount = 0;
        ArrayList<Locations> locationsArrayList = new ArrayList<Locations>();
        // The nearby branch passes the radius "10" to getNearbyLocations; its unit is defined
        // there.
        if (loadAllLocations) {
            ArrayList<Locations> locations = dbHelper.getLocations();
            for (int i = 0; i < locations.size(); i++) {
                Locations locationsObj = locations.get(i);
                try {

                    Location destLocation = new Location("DestinationLocation");
                    destLocation.setLatitude(Double.parseDouble(locationsObj.getLatitude()));
                    destLocation.setLongitude(Double.parseDouble(locationsObj.getLongitude()));

                    double distanceForCurrentLocation = currentLocation.distanceTo(destLocation) / 1000;

                    // Formatting with Locale.ENGLISH keeps '.' as the decimal separator, so
                    // Double.parseDouble can read the rounded string back.
                    locationsObj.setDistance(Double.parseDouble(String.format(Locale.ENGLISH, "%.2f", distanceForCurrentLocation)));
                    if (distanceForCurrentLocation < 2)
                        locationCount++;
                    locationsArrayList.add(locationsObj);
                    locations.set(i, locationsObj);
                } catch (NumberFormatException e) {
                    // A row with unparseable coordinates is logged and left out of the returned
                    // list.
                    Log.e("TabMap: LATLONG PARSING", "Invalid double found. Ignoring.\n" + locationsObj.getLatitude() + locationsObj.getLongitude());
                }
            }
        } else {
            ArrayList<Locations> locations = dbHelper.getNearbyLocations(currentLocation.getLatitude(), currentLocation.getLongitude(), "10");
            for (int i = 0; i < locations.size(); i++) {
                Locations locationsObj = locations.get(i);
                try {

                    Location destLocation = new Location("DestinationLocation");
                    destLocation.setLatitude(Double.parseDouble(locationsObj.getLatitude()));
                    destLocation.setLongitude(Double.parseDouble(locationsObj.getLongitude()));

                    double distanceForCurrentLocation = currentLocation.distanceTo(destLocation) / 1000;

                    locationsObj.setDistance(Double.parseDouble(String.format(Locale.ENGLISH, "%.2f", distanceForCurrentLocation)));
                    if (distanceForCurrentLocation < 2)
                        locationCount++;
                    locationsArrayList.add(locationsObj);
                    locations.set(i, locationsObj);
                } catch (NumberFormatException e) {
                    Log.e("TabMap: LATLONG PARSING", "Invalid double found. Ignoring.\n" + locationsObj.getLatitude() + locationsObj.getLongitude());
                }
            }
        }
        // This method runs on the loader's background thread, so the view changes are posted to
        // the UI thread. If the fragment is detached, getActivity is null and the step is skipped.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        RelativeLayout layNearbyLocations = (RelativeLayout) rootView.findViewById(R.id.layNearbyLocationsContainer);
                        layNearbyLocations.setVisibility(View.VISIBLE);

                        RadioGroup grpLocationToggle = (RadioGroup) rootView.findViewById(R.id.rdoGrpLocationViewToggle);
                        // The listener is removed before check(), because check() fires
                        // onCheckedChanged, which would call setupMap again and restart the load
                        // in a loop.
                        grpLocationToggle.setOnCheckedChangeListener(null);
                        if (loadAllLocations) {
                            grpLocationToggle.check(R.id.rdoAllLocations);
                        } else {
                            grpLocationToggle.check(R.id.rdoNearbyLocations);
                        }
                        // A user tap sets the mode flag, records an analytics event, marks
                        // reloadMap and reloads through setupMap, which leads back here and
                        // re-wires this listener.
                        grpLocationToggle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                switch (checkedId) {
                                    case R.id.rdoNearbyLocations:
                                        loadAllLocations = false;
                                        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Nearby Locations tapped", "B0040", -1);
                                        break;
                                    case R.id.rdoAllLocations:
                                        loadAllLocations = true;
                                        TrackEventsUtil.trackEvent(mCtx, "Button tap", "All Locations tapped", "B0041", -1);
                                        break;
                                }
                                reloadMap = true;
                                setupMap();
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            });
        }

        // Include the nearby locations in the map bounds
        LatLngBounds.Builder nearbyBuilder = new LatLngBounds.Builder();
        // The bounds always come from the nearby locations, whatever the toggle shows, so the
        // camera fits the user's area even in the all-locations view. A new builder each time
        // keeps points from earlier loads out of the bounds.
        ArrayList<Locations> nearbyLocations = dbHelper.getNearbyLocations(currentLocation.getLatitude(), currentLocation.getLongitude(), "10");
        for (Locations loc : nearbyLocations) {
            // As in the loops above, a coordinate that fails to parse here is logged and skipped.
            try {
                LatLng latLng = new LatLng(Double.parseDouble(loc.getLatitude()), Double.parseDouble(loc.getLongitude()));
                nearbyBuilder.include(latLng);
            } catch (NumberFormatException e) {
                Log.e("TabMap: LATLONG PARSING", "Invalid double found. Ignoring.\n" + loc.getLatitude() + loc.getLongitude());
            }
        }
        builder = nearbyBuilder;

        return locationsArrayList;
    }

    /**
     * Returns null when neither provider is enabled or when either location permission is missing.
     * Otherwise it registers this fragment for updates and returns the last known fix, trying the
     * network provider first. If an exception is thrown, it returns whatever the location field
     * already holds.
     */
    public Location getLocation() {
        try {
            Log.d(Tag, "Inside try getLocation");
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled && !isNetworkEnabled) {
                return null;
            } else {

                // Check permission
                if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }

                // The network provider is asked first; its last known fix overwrites the location
                // field, even with null.
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Log.d(Tag, "isNetworkEnabled");
                    Log.d("Network", "Network");
                    if (locationManager != null) {
                        Log.d(Tag, "locationManager != null");
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            Log.d(Tag, "location != null");
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            Log.d(Tag, "latitude :" + latitude);
                            Log.d(Tag, "longitude :" + longitude);
                        }
                    }
                }

                if (isGPSEnabled) {
                    Log.d(Tag, "latitude :" + isGPSEnabled);
                    // GPS is used only when the location field is still null. A fix stored by an
                    // earlier call therefore skips this branch and is returned as is.
                    if (location == null) {
                        Log.d(Tag, "latitude :" + isGPSEnabled);
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        Log.d("GPS Enabled", "GPS Enabled");
                        if (locationManager != null) {
                            Log.d(Tag, "locationManager!=null :");
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                                Log.d(Tag, "latitude :" + latitude);
                                Log.d(Tag, "longitude :" + longitude);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return location;
    }

    /**
     * A null fix centres the map on fixed fallback coordinates at zoom 10. A fix that differs from
     * the stored one fits the camera to the nearby bounds, or centres on the fix when building the
     * bounds fails. Updates are then removed while both permissions are held, so one registration
     * moves the camera once.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(10));
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(19.076, 72.8777)));
        } else {
            if (latitude != location.getLatitude() || longitude != location.getLongitude()) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                if (googleMap != null) {
                    try {
                        // The padding of 30 is in pixels. build() throws when no point was
                        // included, which sends control to the catch below.
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 30);
                        googleMap.moveCamera(cu);
                    } catch (Exception e) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(),
                                location.getLongitude())));
                    }
                    // Check permission
                    if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationManager.removeUpdates(this);
                    }
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * A newly enabled provider re-registers for updates and drops the map reference and marker
     * details; googleMap is set again only by the next onMapReady.
     */
    @Override
    public void onProviderEnabled(String provider) {
        getLocation();
        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
            mMarkersHashMap.clear();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
            mMarkersHashMap.clear();
        }
    }

    /**
     * The list must be stored before getMapAsync, because onMapReady reads it from this field.
     */
    private void invokeMapReadyListener(ArrayList<Locations> locationsArrayList) {
        this.locationsArrayList = locationsArrayList;
        mapFragment.getMapAsync(this);

    }

    /**
     * Clears earlier markers and their info, turns on the my-location layer only when both
     * permissions are granted, then draws one marker per parseable location and positions the
     * camera.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        if (googleMap == null) {
            Log.d(Tag, "onMapReady googleMap == null :");
            Toast.makeText(getParentFragment().getActivity(), "Sorry! unable to create map", Toast.LENGTH_SHORT).show();
            Log.d("Google Map", "Sorry! unable to create map");
        } else {
            Log.d("Google Map", "Found Google Map");
            googleMap.clear();
            mMarkersHashMap.clear();

            // Check permission
            if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            }

            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.getUiSettings().setRotateGesturesEnabled(true);
            for (int i = 0; i < locationsArrayList.size(); i++) {
                Locations l = locationsArrayList.get(i);
                try {
                    LatLng ll = new LatLng(Double.parseDouble(l.getLatitude()), Double.parseDouble(l.getLongitude()));
                    // Red markers only for inactive locations in the nearby view
                    BitmapDescriptor iconpin = null;
                    // A purple pin is used in the all-locations view, or when the status equals
                    // "1" in any letter case; otherwise the pin is red.
                    if (l.getLocationStatus().equalsIgnoreCase("1") || loadAllLocations)
                        iconpin = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_purple);
                    else
                        iconpin = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red);
                    Marker marker = googleMap.addMarker(new MarkerOptions().position(ll).icon(iconpin));
                    LocationInfoMarker locationInfoMarker = new LocationInfoMarker(l.getAddress_one(), l.getAddress_two() + " " + l.getLandmark() + " " + l.getPincode(), l.getDistance(), l.getLatitude(), l.getLongitude());
                    mMarkersHashMap.put(marker, locationInfoMarker);
                    // The same adapter type is installed on each pass, so the effect matches
                    // setting it once.
                    googleMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
                } catch (NumberFormatException e) {
                    Log.e("TabMap: LATLONG PARSING", "Invalid double found. Ignoring.\n" + l.getLatitude() + l.getLongitude());
                }
            }

            Location currLocation = getLocation();
            if (currLocation != null) {
                try {
                    LatLngBounds bounds = builder.build();
                    // 35 dp converted to pixels for the current screen density; at density 2.0 it
                    // becomes 70 px.
                    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                    googleMap.moveCamera(cu);
                } catch (Exception e) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(currLocation
                            .getLatitude(), currLocation.getLongitude())));
                }
            } else {
                // Without a fix, the camera falls back to fixed coordinates at zoom 10.
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(10));
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(19.076, 72.8777)));
            }

            // Open directions to the tapped location
            googleMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {

                @Override
                public void onInfoWindowClick(Marker marker) {

                    // Directions open only when a current fix exists. An ACTION_VIEW intent
                    // carries the marker's coordinates as the destination address; otherwise a
                    // toast asks the user to turn location on.
                    Location currLocation = getLocation();
                    if (currLocation != null) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?daddr="
                                        + marker.getPosition().latitude + ","
                                        + marker.getPosition().longitude));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(),
                                "Cannot determine your current location. Please turn on location and try again.",
                                Toast.LENGTH_LONG).show();
                    }
                }
            });

        }
    }

    /**
     * getInfoWindow returns null so the map keeps its default window frame, and getInfoContents
     * supplies the inner view.
     */
    private class MarkerInfoWindowAdapter implements InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {

            // A new view is inflated, with no parent, each time a window opens.
            View v = getActivity().getLayoutInflater().inflate(R.layout.layout_info_window, null);

            // Every marker on the map is put into mMarkersHashMap in onMapReady, so the lookup
            // finds its info; the map is emptied whenever the markers are cleared.
            LocationInfoMarker locationInfoMarker = mMarkersHashMap.get(marker);

            TextView lblLocationHeader = (TextView) v.findViewById(R.id.lblLocationHeader);
            lblLocationHeader.setText(locationInfoMarker.getLocationHeader());

            TextView tvLocation = (TextView) v.findViewById(R.id.txt_loc_address);
            tvLocation.setText(locationInfoMarker.getLocationAddress());

            TextView tvDistance = (TextView) v.findViewById(R.id.txt_dist);
            // Distances are shown in km. The value -1 marks an unknown distance; INVISIBLE hides
            // the text but keeps its space in the layout.
            tvDistance.setText(locationInfoMarker.getDistance() + " km");

            if (locationInfoMarker.getDistance() == -1d)
                tvDistance.setVisibility(View.INVISIBLE);

            return v;
        }

    }

}
