/*
 * Lets the user pick the app language from English, Hindi and Marathi. On creation it reads the
 * stored language through LocaleHelper and marks one of three selector views as on, with the other
 * two off. Each language has two click targets, its row container and its selector view, and both
 * call updateViews with the same code and send the same tracking event. updateViews saves the
 * choice, raises SettingsActivity.closeActivity and finishes, so the screen closes as soon as any
 * language is tapped.
 */
package com.dalnovan.app.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalnovan.app.R;
import com.dalnovan.app.helper.LocaleHelper;
import com.dalnovan.app.util.TrackEventsUtil;

public class AppLanguagePreferenceActivity extends AppCompatActivity {

    private static String TAG = "AppLanguagePrefActivity";
    private Context mCtx;
    /**
     * Language code read once in onCreate and used only to choose the initial selector state; it
     * is never updated, because picking a language finishes the activity.
     */
    private String persistLang;
    /**
     * Row containers, each a click target for the same language as the selector view in its row.
     */
    private RelativeLayout layEngContainer, layHindiContainer, layMarathiContainer;
    private View viewSelectorEng, viewSelectorHin, viewSelectorMar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_custom_lang);
        // The activity itself, used below for drawables and event tracking.
        mCtx = this;
        viewSelectorEng = (View) findViewById(R.id.viewSelectorEng);
        viewSelectorHin = (View) findViewById(R.id.viewSelectorHin);
        viewSelectorMar = (View) findViewById(R.id.viewSelectorMar);
        layEngContainer = (RelativeLayout) findViewById(R.id.layEngContainer);
        layHindiContainer = (RelativeLayout) findViewById(R.id.layHindiContainer);
        layMarathiContainer = (RelativeLayout) findViewById(R.id.layMarathiContainer);

        // setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // The up arrow is handled in onOptionsItemSelected, which finishes without changing the
        // language.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);
        getSupportActionBar().setTitle(R.string.str_app_language);

        persistLang = LocaleHelper.getLanguage(mCtx);
        Log.d(TAG, "persistLang: " + persistLang);
        // Matching ignores case, so "MR" also selects Marathi. Any other value, such as en, falls
        // through to the English branch, so exactly one selector is always drawn as on.
        if (persistLang.equalsIgnoreCase("mr")) {
            Log.d(TAG, "persistLang: " + persistLang);
            viewSelectorMar.setBackground(ContextCompat.getDrawable(mCtx, R.drawable.radio_on_edit_profile));
            viewSelectorHin.setBackground(ContextCompat.getDrawable(mCtx, R.drawable.radio_off_app_lang_settings));
            viewSelectorEng.setBackground(ContextCompat.getDrawable(mCtx, R.drawable.radio_off_app_lang_settings));
        } else if (persistLang.equalsIgnoreCase("hi")) {
            Log.d(TAG, "persistLang: " + persistLang);
            viewSelectorHin.setBackground(ContextCompat.getDrawable(mCtx, R.drawable.radio_on_edit_profile));
            viewSelectorMar.setBackground(ContextCompat.getDrawable(mCtx, R.drawable.radio_off_app_lang_settings));
            viewSelectorEng.setBackground(ContextCompat.getDrawable(mCtx, R.drawable.radio_off_app_lang_settings));
        } else {
            Log.d(TAG, "persistLang: " + persistLang);
            viewSelectorEng.setBackground(ContextCompat.getDrawable(mCtx, R.drawable.radio_on_edit_profile));
            viewSelectorHin.setBackground(ContextCompat.getDrawable(mCtx, R.drawable.radio_off_app_lang_settings));
            viewSelectorMar.setBackground(ContextCompat.getDrawable(mCtx, R.drawable.radio_off_app_lang_settings));

        }
        // Every language has two listeners, on the row and on its selector, with identical bodies,
        // so a change to one handler needs the same change in its twin.
        layHindiContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // updateViews calls finish first, but the log and tracking call below still run,
                // because finish only schedules the close and does not return from this method.
                updateViews("hi");
                Log.d(TAG, "updateViews : hi");
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Select Hindi Language", "B0099", -1);
            }
        });
        viewSelectorHin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateViews("hi");
                Log.d(TAG, "updateViews : hi");
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Select Hindi Language", "B0099", -1);
            }
        });
        layMarathiContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateViews("mr");
                Log.d(TAG, "updateViews : mr");
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Select Marathi Language", "B0100", -1);
            }
        });
        viewSelectorMar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateViews("mr");
                Log.d(TAG, "updateViews : mr");
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Select Marathi Language", "B0100", -1);
            }
        });
        layEngContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateViews("en");
                Log.d(TAG, "updateViews : en");
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Select English Language", "B0098", -1);
            }
        });
        viewSelectorEng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateViews("en");
                Log.d(TAG, "updateViews : en");
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Select English Language", "B0098", -1);
            }
        });
        // Sent once per onCreate, so it fires again whenever the activity is recreated.
        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Language Screen", "P0033", -1);
    }

    /**
     * Saves the code through LocaleHelper using the application context, sets the static
     * SettingsActivity.closeActivity flag, then finishes. The flag is set before finish, so it is
     * already true when this screen closes. Tapping the language that is already active still runs
     * all three steps.
     */
    private void updateViews(String languageCode) {
        LocaleHelper.setLocale(getApplicationContext(), languageCode);
        SettingsActivity.closeActivity = true;
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes the screen without calling updateViews, so the stored language and
                // SettingsActivity.closeActivity stay as they were.
                finish();
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Back tapped", "B0101", -1);
                return true;

            default:
                return true;
        }
    }
}
