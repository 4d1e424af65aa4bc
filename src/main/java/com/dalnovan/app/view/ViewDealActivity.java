/*
 * Shows one deal passed in through intent extras: title, price, expiry, description, location, a
 * background image and bulleted highlights and terms. The image URL is read from the "image3" key
 * of a JSON string extra, and Picasso falls back to a placeholder drawable if parsing or loading
 * fails. Highlights and terms are split on ". " into bullet lines separated by blank lines. The
 * buy button forwards the same extras to EnterEmailIdActivity for a result. When that returns
 * RESULT_OK or 3000, this screen passes the code back to its own caller and closes. Analytics
 * events are logged on load, back taps and buy taps.
 */
package com.dalnovan.app.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovan.app.R;
import com.dalnovan.app.model.MyDalaDeals;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.TrackEventsUtil;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewDealActivity extends AppCompatActivity {
    private MyDalaDeals myDalaDeal;
    /**
     * These raw extras are kept so onBuyDeal can forward them unchanged to the next screen.
     */
    private String images, latitude, longitude;

    /**
     * Request code used when starting the email screen and matched in onActivityResult.
     */
    private static final int REQUEST_EXIT = 1;

    /**
     * Set early in onCreate; the tracking calls and onBuyDeal rely on it afterwards.
     */
    private Context mCtx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_deal);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);
        getSupportActionBar().setTitle(R.string.str_joispot_deals);

        mCtx = ViewDealActivity.this;

        // Two load events are logged per open: this one and the one at the end of onCreate. The
        // second runs whether or not the intent block runs.
        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Deals Details Screen", "P0010", -1);

        Intent intent = getIntent();

        if(intent != null) {
            // The "dealObj" key must match what the sender used; onBuyDeal reuses the same key
            // when forwarding.
            myDalaDeal = (MyDalaDeals) intent.getSerializableExtra("dealObj");
            images = intent.getStringExtra("images");
            latitude = intent.getStringExtra("latitude");
            longitude = intent.getStringExtra("longitude");

            TextView lblTitle = (TextView) findViewById(R.id.lblTitle);
            TextView lblBuyFor = (TextView) findViewById(R.id.lblBuyFor);
            TextView lblExpiryDate = (TextView) findViewById(R.id.lblExpiryDate);
            ImageView imgDealBackground = (ImageView) findViewById(R.id.imgDealBackground);
            TextView lblDescription = (TextView) findViewById(R.id.lblDescription);
            TextView lblLocationAddress = (TextView) findViewById(R.id.lblLocationAddress);
            TextView lblHighlights = (TextView) findViewById(R.id.lblHighlights);
            TextView lblTermsAndConditions = (TextView) findViewById(R.id.lblTermsAndConditions);

            Picasso picassoObj = Picasso.with(mCtx);

            try {
                // Invalid JSON, or JSON with no "image3" key, raises JSONException and falls
                // through to the placeholder.
                JSONObject reader = new JSONObject(images);
                // The placeholder shows while loading and also replaces the image if the download
                // fails.
                picassoObj.load(reader.getString("image3")).placeholder(R.drawable.ic_deals_placeholder).error(R.drawable.ic_deals_placeholder).into(imgDealBackground);
            } catch (JSONException e) {
                picassoObj.load(R.drawable.ic_deals_placeholder).into(imgDealBackground);
            }

            // Example: "Free Wi-Fi. Valid daily. Dine-in only." splits into three parts and
            // becomes "● Free Wi-Fi\n\n● Valid daily\n\n● Dine-in only.". The final period
            // survives because no space follows it. An empty string yields one part, giving a lone
            // "● ".
            String[] highlightsArray = myDalaDeal.getHighlights().split("\\. ");
            String highlights = "";

            for (int i = 0; i < highlightsArray.length; i++) {
                // The last bullet gets no trailing blank lines, so the text ends without empty
                // space.
                if (i == highlightsArray.length - 1) {
                    highlights += "\u25CF " + highlightsArray[i];
                } else {
                    highlights += "\u25CF " + highlightsArray[i] + "\n\n";
                }
            }

            String termsAndConditions = myDalaDeal.getTermsAndConditions();
            // Same bullet formatting as the highlights above.
            String[] termsArray = termsAndConditions.split("\\. ");
            termsAndConditions = "";

            for (int i = 0; i < termsArray.length; i++) {
                if (i == termsArray.length - 1) {
                    termsAndConditions += "\u25CF " + termsArray[i];
                } else {
                    termsAndConditions += "\u25CF " + termsArray[i] + "\n\n";
                }
            }

            lblTitle.setText(myDalaDeal.getTitle());
            // Both resource strings are format patterns that take the amount and the expiry date
            // as their arguments.
            lblBuyFor.setText(String.format(getString(R.string.str_buy_for), myDalaDeal.getAmount()));
            lblExpiryDate.setText(String.format(getString(R.string.str_valid_till), myDalaDeal.getExpiryDate()));
            lblDescription.setText(myDalaDeal.getDescription());
            lblLocationAddress.setText(myDalaDeal.getLocation() + ", " + myDalaDeal.getCityName());
            lblHighlights.setText(highlights);
            lblTermsAndConditions.setText(termsAndConditions);
        }

        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Joispot Deals", "P0009", -1);
    }

    /**
     * Every menu item is reported as handled. The up arrow closes the screen and then logs a back
     * tap.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Back tapped", "B0027", -1);
                return true;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK and code 3000 from the email screen close this one; any other result
        // leaves the deal on screen. setResult runs before finish so the caller receives the same
        // code.
        if(requestCode == REQUEST_EXIT && (resultCode == Activity.RESULT_OK || resultCode == Constants.RESULT_SESSION_EXPIRED)) {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * Its signature fits a click handler bound from the layout.
     */
    public void onBuyDeal(View view) {
        Intent intent = new Intent(mCtx, EnterEmailIdActivity.class);
        intent.putExtra("dealObj", myDalaDeal);
        intent.putExtra("images", images);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        // The outcome of the email screen comes back through onActivityResult with REQUEST_EXIT.
        startActivityForResult(intent, REQUEST_EXIT);

        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Buy deal tapped", "B0026", -1);
    }
}
