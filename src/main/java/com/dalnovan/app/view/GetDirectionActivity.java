/*
 * Fills a details screen for one location from the starting intent's extras and opens the maps app
 * with directions to it. The header, address and distance go straight into labels. The latitude
 * and longitude are kept in fields so the button's click listener can read them later.
 */
package com.dalnovan.app.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalnovan.app.R;

/**
 * Shows one location from the list (header, address and distance) with a button that opens the
 * directions to it in the maps app.
 */
public class GetDirectionActivity extends AppCompatActivity {

    /**
     * These stay as the strings the intent carried and go into the maps URL without being parsed,
     * so any value given is passed on as is.
     */
    private String latitude;
    private String longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_direction);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.str_classes_get_direction));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);

        Intent intent = getIntent();
        latitude = intent.getStringExtra("latitude");
        longitude = intent.getStringExtra("longitude");
        // -1 means no distance was worked out, as in the list it came from.
        double distance = intent.getDoubleExtra("distance", -1);

        TextView lblLocationHeader = (TextView) findViewById(R.id.lblLocationHeader);
        lblLocationHeader.setText(intent.getStringExtra("locationHeader"));
        TextView lblLocationAddress = (TextView) findViewById(R.id.lblLocationAddress);
        lblLocationAddress.setText(intent.getStringExtra("locationAddress"));
        TextView lblDistance = (TextView) findViewById(R.id.lblDistance);
        // The exact comparison works because a missing extra yields the same -1 default, so an
        // intent without "distance" also hides the label.
        if (distance == -1) {
            lblDistance.setVisibility(View.GONE);
        } else {
            // String.valueOf does no rounding or padding here: 1.5 shows as "1.5", not "1.50",
            // inside the formatted string resource.
            lblDistance.setText(getString(R.string.str_classes_distance_km, String.valueOf(distance)));
        }

        Button btnGetDirection = (Button) findViewById(R.id.btnGetDirection);
        btnGetDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only daddr, the destination, is set, so the maps app chooses the start point.
                // For example, latitude 12.97 and longitude 77.59 give daddr=12.97,77.59.
                Intent mapsIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr=" + latitude + "," + longitude));
                startActivity(mapsIntent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every item, so every menu item counts as handled, but only the home
        // arrow does anything.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
