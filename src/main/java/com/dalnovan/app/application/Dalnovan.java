package com.dalnovan.app.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalnovan.app.R;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocaleHelper;
import com.dalnovan.app.job.AutoWeeklyAppUpdation;
import com.evernote.android.job.JobManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.karumi.dexter.Dexter;

import java.io.File;

/**
 * The application object: holds the one analytics tracker, sets up Dexter and the job manager,
 * applies the saved language and wipes the app's local data on logout.
 */
public class Dalnovan extends Application {

    private static final String TAG = "Dalnovan";

    private static Dalnovan instance;

    private Tracker mTracker;

    public static Dalnovan getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Dexter 2's static API needs the application context before any permission check.
        Dexter.initialize(this);

        JobManager.create(this).addJobCreator(new AutoWeeklyAppUpdation());

        // AutoStart reads the switches before Settings may ever have been opened, so their defaults are written here.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    }

    /**
     * Gets the default Tracker for this Application, made on first use and shared after that.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getString(R.string.str_classes_ga_tracking_id));
        }
        return mTracker;
    }

    /**
     * Deletes the app's databases, shared preferences, files and cache. Returns true only when all
     * of them are gone.
     */
    public boolean clearApplicationData() {
        boolean result = true;

        // The open helper is closed first, so no connection keeps writing to a deleted file.
        DatabaseHelper.getHelper(this).close();

        File dataDir = getFilesDir().getParentFile();
        File sharedPrefsDir = new File(dataDir, "shared_prefs");
        File[] prefsFiles = sharedPrefsDir.listFiles();
        if (prefsFiles != null) {
            for (File prefsFile : prefsFiles) {
                String name = prefsFile.getName();
                if (name.endsWith(".xml")) {
                    // Clearing through the editor also empties the copy kept in memory, which
                    // deleting the file alone would leave in place.
                    SharedPreferences sharedPrefs = getSharedPreferences(name.substring(0, name.length() - 4), MODE_PRIVATE);
                    sharedPrefs.edit().clear().commit();
                }
            }
        }

        for (String dirName : new String[]{"databases", "shared_prefs", "files", "cache"}) {
            File[] children = new File(dataDir, dirName).listFiles();
            if (children != null) {
                for (File child : children) {
                    result &= deleteRecursively(child);
                }
            }
        }

        Log.d(TAG, "clearApplicationData: " + result);
        return result;
    }

    private static boolean deleteRecursively(File file) {
        boolean result = true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                result &= deleteRecursively(child);
            }
        }
        return file.delete() && result;
    }
}
