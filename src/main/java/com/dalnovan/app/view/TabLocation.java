/*
 * Builds the rows of a location list from the stored locations and the device's current position,
 * then hands them to LocationListAdapter. If there is no position, every stored row is kept in
 * stored order with distance -1. If there is one, each row whose coordinates parse gets a distance
 * in km and a colour code, rows that fail to parse are logged and dropped, and the rest are sorted
 * nearest first.
 */
package com.dalnovan.app.view;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalnovan.app.R;
import com.dalnovan.app.adapters.LocationListAdapter;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocationHelper;
import com.dalnovan.app.model.Locations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The list tab of LocationsFragment: the stored locations, nearest first with their distance in
 * km when the current location is known, else in stored order without distances.
 */
public class TabLocation extends Fragment {

    private static final String TAG = "TabLocation";

    private Context mCtx;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tab_location, container, false);
        // This must be set before populateLocationsList, which reads mCtx to reach the database.
        mCtx = getActivity();

        ListView listLocations = (ListView) rootView.findViewById(R.id.listLocations);
        // The empty label also appears when every row was dropped for coordinates that would not
        // parse.
        listLocations.setEmptyView(rootView.findViewById(R.id.lblNoLocations));

        Location currentLocation = new LocationHelper(mCtx).getLocation();
        ArrayList<Locations> locationsArrayList = populateLocationsList(currentLocation);
        listLocations.setAdapter(new LocationListAdapter(mCtx, locationsArrayList));

        return rootView;
    }

    private ArrayList<Locations> populateLocationsList(Location currentLocation) {
        ArrayList<Locations> storedLocations = DatabaseHelper.getHelper(mCtx).getLocations();
        // With no position nothing is parsed, so rows with unreadable coordinates stay in the list
        // here.
        if (currentLocation == null) {
            // -1 hides the distance in the rows.
            for (Locations locationsObj : storedLocations) {
                locationsObj.setDistance(-1);
            }
            return storedLocations;
        }

        ArrayList<Locations> locationsArrayList = new ArrayList<>();
        for (Locations locationsObj : storedLocations) {
            try {
                Location destLocation = new Location("DestinationLocation");
                destLocation.setLatitude(Double.parseDouble(locationsObj.getLatitude()));
                destLocation.setLongitude(Double.parseDouble(locationsObj.getLongitude()));
                // distanceTo returns metres, so 3456 m becomes 3.456 km.
                double distance = currentLocation.distanceTo(destLocation) / 1000;
                // Locale.ENGLISH keeps '.' as the decimal separator that parseDouble needs, so
                // 3.456 formats to "3.46" and is stored as 3.46. The colour code below uses the
                // unrounded value, so 1.999 km shows as 2.0 but still gets code 1.
                locationsObj.setDistance(Double.parseDouble(String.format(Locale.ENGLISH, "%.2f", distance)));
                // Same colour codes as the tag-location list: within 2, 5 and 10 km, and beyond.
                if (distance < 2)
                    locationsObj.setDistanceIndicatorCode(1);
                else if (distance < 5)
                    locationsObj.setDistanceIndicatorCode(3);
                else if (distance < 10)
                    locationsObj.setDistanceIndicatorCode(2);
                else
                    locationsObj.setDistanceIndicatorCode(4);
                // A row reaches the list only if both coordinates parsed. A failed latitude parse
                // skips the row before any of its fields change.
                locationsArrayList.add(locationsObj);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid double found. Ignoring.\n" + locationsObj.getLatitude() + locationsObj.getLongitude());
            }
        }

        // Double.compare sorts the rounded distances in ascending order. Because Collections.sort
        // is stable, rows that round to the same distance keep their stored order.
        Collections.sort(locationsArrayList, new Comparator<Locations>() {
            public int compare(Locations l1, Locations l2) {
                return Double.compare(l1.getDistance(), l2.getDistance());
            }
        });
        return locationsArrayList;
    }
}
