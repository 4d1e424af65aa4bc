/*
 * Shows a help screen on fixing a device connected to a different WiFi network, and reports a
 * screen view to the application's analytics tracker when it is created. Its one action opens the
 * system WiFi settings.
 */
package com.dalnovan.app.view;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;

public class FaqAutoWifiLoginActivity extends AppCompatActivity {

    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_auto_wifi_login);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);
        getSupportActionBar().setTitle(R.string.str_how_to_fix);

        // Obtain the shared Tracker instance.
        Dalnovan application = (Dalnovan) getApplication();
        // The tracker comes from the Dalnovan application object, so it is the one shared by every
        // screen that uses getDefaultTracker.
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("How to fix connected to other WiFi");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        int id = item.getItemId();
        // The toolbar's home arrow closes this screen; any other item goes to the default
        // handling.
        if (id == android.R.id.home) {
            finish();
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Takes a View so it can be bound as a click handler. It starts the system's WiFi settings
     * screen and leaves this screen on the back stack.
     */
    public void onOpenWifiSettings(View view) {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
