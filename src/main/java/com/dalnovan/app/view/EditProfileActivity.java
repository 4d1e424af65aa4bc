/*
 * Lets a signed-in user view and edit their profile. onCreate loads the stored UserDetail and
 * fetches the profile fields from the server to fill the form. Later handlers post first and last
 * name, password, gender and birth date, a new email, an OTP-verified mobile number or a new photo
 * back through AndroidAsyncHttp. Every request carries k and c from that UserDetail plus the
 * persisted language, shows the shared prgDialog while it runs, and sends a server timeout result
 * to logoutUserAndShowAlertDialog. Photos go from camera or gallery to onActivityResult, then
 * ImageProcessor (scale and re-encode off the UI thread), uploadImage and updateProfileImage,
 * while banner and timed fullscreen ads load into WebViews once a connectivity probe succeeds.
 */
package com.dalnovan.app.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.geofencing.GeofenceController;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocationHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.network.AndroidAsyncHttp;
import com.dalnovan.app.receivers.Alarm;
import com.dalnovan.app.receivers.BackgroundLocationReceptor;
import com.dalnovan.app.receivers.NotifiedLocationCleaner;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.GetFilePathFromDevice;
import com.dalnovan.app.util.TrackEventsUtil;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form state shared between asynchronous callbacks. The loopj handlers, Dexter
 * listeners, the ImageProcessor task and the WebView clients all run after the method that created
 * them has returned, so they read and write the fields below instead of receiving values as
 * arguments.
 */
public class EditProfileActivity extends AppCompatActivity {

    /**
     * Stamped as the tag on CodeLog entries that the geofence listener writes to the database.
     */
    private String TAG = EditProfileActivity.class.getName();

    /**
     * One dialog is shared by every request, the image task and the ad pages. Each caller sets its
     * own message before show(). A second operation that starts while one is running reuses the
     * same visible dialog, so whichever finishes first dismisses it.
     */
    private ProgressDialog prgDialog;
    /**
     * Last mobile number the server has confirmed. It is filled from the profile response and
     * after a successful OTP check, and the cancel handlers restore the field from it. Because it
     * is static, every instance of this activity in the process shares it, and it outlives any one
     * of them.
     */
    private static String currentMobileNumber = "";

    /**
     * Loaded from the database in onCreate. The request methods read k, c or the username from it
     * directly, so they assume it is non-null; only the initial profile fetch checks for null.
     */
    private UserDetail userDetailObj;
    /**
     * Path of the image to upload. ImageProcessor writes it on its background thread and
     * onPostExecute reads it. Only a camera run clears it first, so a gallery run that fails
     * part-way leaves the earlier value in place.
     */
    private String mCurrentImageFilePath;
    /**
     * Request codes passed to startActivityForResult, on which ImageProcessor branches. A
     * RESULT_OK with any other code still reaches the task but matches neither branch.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_PICK_IMAGE = 2;
    /**
     * Temporary camera output on external storage, created by createImageFile before the camera
     * intent is sent. It is deleted on cancel or after its copy has been processed, and set to
     * null only when that delete succeeds.
     */
    private File photoFile;

    /**
     * Single-letter codes set by the radio-group listeners. They start empty, so a profile update
     * sent before any gender radio is checked carries an empty gender value.
     */
    private String mGender = "";
    private String mMaritalStatus = "";
    private static final String GENDER_TYPE_MALE = "M";
    private static final String GENDER_TYPE_FEMALE = "F";
    /**
     * Timestamp name without the random digits that File.createTempFile inserts. ImageProcessor
     * uses it as the name of the private copy it makes of a camera capture.
     */
    private String mCurrentImageFileName;
    /**
     * Spinner of photo options. onUpdateProfilePic opens it with performClick, and its selection
     * listener starts either the capture flow or the gallery flow.
     */
    private CustomSpinner cmbPhotoOption;
    /**
     * Fixed subdirectory of external storage that holds camera captures. createImageFile creates
     * it on demand. It is deleted again after a capture is processed or cancelled, and File.delete
     * only removes a directory that is empty.
     */
    private File storageDir = new File(Environment.getExternalStorageDirectory().toString() + "/JoispotProfile");
    private static final String MARITAL_STATUS_SINGLE = "S";
    private static final String MARITAL_STATUS_MARRIED = "M";
    /**
     * Country code sent with every mobile request. The number itself must be exactly 10 characters
     * for onVerifyMobile to send it.
     */
    private static final String DEFAULT_COUNTRY_CODE = "91";
    /**
     * Drives the 60-second resend countdown. Each successful send or resend assigns it, and only
     * onCancelMobileAfterCode cancels it, after the server accepts the cancel.
     */
    private CountDownTimer retryCountdownTimer;
    /**
     * Fix returned by LocationHelper at creation time, possibly null. It is used only to build the
     * ad query when the connected access point has no stored location.
     */
    private Location currentLocation;
    private LocationHelper locationHelper;
    private PersistLangHelper persistLangHelper;
    /**
     * Static coordinates written in onCreate from currentLocation and used only there to form the
     * ad query string.
     */
    private static double latitude;
    private static double longitude;
    private EditProfileActivity mCtx;
    private Tracker mTracker;
    private DatabaseHelper dbHelper;
    /**
     * Ad page URLs read from the stored control params, then extended in onCreate with a
     * hotspotname query. The WebView clients compare every navigation against these full strings,
     * query included.
     */
    private String bannerAdUrl;
    private String fullscreenAdUrl;

    /**
     * Listener passed to removeAllGeofences during logout. Only failures are acted on: each
     * CodeLog is tagged with TAG and stored through dbHelper, while the added and removed
     * callbacks do nothing.
     */
    private GeofenceController.GeofenceControllerListener geofenceControllerListener = new GeofenceController.GeofenceControllerListener() {
        @Override
        public void onGeofencesAdded() {

        }
        @Override
        public void onGeofencesRemoved() {

        }
        @Override
        public void onError(CodeLog codeLog) {
            codeLog.setTag(TAG);
            dbHelper.insertCodeLog(codeLog);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        mCtx = this;
        // Initialised with this activity before anything else; logoutUserAndShowAlertDialog later
        // uses the same singleton to remove all geofences.
        GeofenceController.getInstance().init(mCtx);

        Toolbar toolbar = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);
        getSupportActionBar().setTitle(R.string.str_profile);
        // Not cancelable, so tapping outside or pressing back cannot close it; it goes away only
        // when a handler calls dismiss.
        prgDialog = new ProgressDialog(mCtx);
        prgDialog.setCancelable(false);

        locationHelper = new LocationHelper(mCtx);
        currentLocation = locationHelper.getLocation();
        persistLangHelper = new PersistLangHelper(mCtx);


        dbHelper = DatabaseHelper.getHelper(mCtx);


        // Control params are a JSON string. If the string is null, is not valid JSON or lacks a
        // key, the catch substitutes the built-in default for that ad. Each key is parsed
        // separately, so one missing key does not lose the other.
        String controlParamsStr = dbHelper.getControlParams();
        try {
            bannerAdUrl = new JSONObject(controlParamsStr).getString("bannerAdUrl");
        } catch (Exception e1) {
            bannerAdUrl = "https://www.adserver.example/uploads/BannerAd.html";
        }
        try {
            fullscreenAdUrl = new JSONObject(controlParamsStr).getString("fullscreenAdUrl");
        } catch (Exception e1) {
            fullscreenAdUrl = "https://www.adserver.example/uploads/FullscreenAd.html";
        }


        // The ad query identifies where the user is, in order of preference. It uses the host name
        // of a stored location matching the connected access point's BSSID, else the device
        // coordinates, else 0-0. For example, with no stored match and a fix at 12.5, 77.25, both
        // URLs get ?hotspotname=12.5-77.25 appended.
        WifiManager wifiManager = (WifiManager) mCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String bssid = wifiManager.getConnectionInfo().getBSSID();
        Locations location = dbHelper.getLocationForBssid(bssid);
        if (location != null) {
            // A matching stored location whose host name is null or empty appends nothing, so in
            // that case both URLs keep no query at all.
            if (location.getLocationHostName() != null && !location.getLocationHostName().isEmpty()) {
                fullscreenAdUrl += "?hotspotname="+ Uri.encode(location.getLocationHostName());
                bannerAdUrl += "?hotspotname="+ Uri.encode(location.getLocationHostName());
            }
        } else {
            if (currentLocation != null) {
                latitude = currentLocation.getLatitude();
                longitude = currentLocation.getLongitude();
                fullscreenAdUrl += "?hotspotname="+ latitude + "-" + longitude;
                bannerAdUrl += "?hotspotname="+ latitude + "-" + longitude;
            } else {
                fullscreenAdUrl += "?hotspotname=0-0";
                bannerAdUrl += "?hotspotname=0-0";
            }
        }


        // Probes connectivity first; the banner is loaded only from the probe's success callback.
        checkInternetStatusForBannerAd();
        
        
        Button btnAddProfilePic = (Button) findViewById(R.id.btnAddProfilePic);
        // The button background in the layout must be a GradientDrawable; otherwise this cast
        // throws and onCreate fails. The shape is then recoloured in code.
        GradientDrawable bgShape = (GradientDrawable)btnAddProfilePic.getBackground();
        bgShape.setColor(ContextCompat.getColor(this, R.color.app_cyan));
        cmbPhotoOption = (CustomSpinner) findViewById(R.id.cmbPhotoOption);
        EditText password = (EditText) findViewById(R.id.txtNewPassword);
        password.setTypeface(Typeface.DEFAULT);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.str_arr_photo_options, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.custom_spinner);
        // Apply the adapter to the spinner
        cmbPhotoOption.setAdapter(adapter);
        cmbPhotoOption.setPrompt(getString(R.string.str_select_option));
        cmbPhotoOption.setSelection(0, false);
        // Position 0 starts the camera flow and position 1 the gallery flow; any other position
        // only records the tap event. The event is tracked before the switch for every selection
        // reported to the listener.
        cmbPhotoOption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Change photo tapped", "B0047", (long) -1);
                switch (position) {
                    case 0:
                        onTakePhoto();
                        break;
                    case 1:
                        onChoosePhoto();
                        break;
                    default:
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Without a stored user the profile is not fetched and the form keeps its layout defaults;
        // the other handlers still read userDetailObj without a check.
        userDetailObj = dbHelper.getUserDetail();
        if (userDetailObj != null) {
            // Calling API for getting profile details
            getProfileDetails(userDetailObj.getK(), userDetailObj.getC());

        }

        RadioGroup genderTypeRdoGrp = (RadioGroup) findViewById(R.id.rdoGrpGender);
        // Checking a radio, whether the user does it or the profile response does, updates the
        // code sent on save. Any other checked id leaves the previous value unchanged.
        genderTypeRdoGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.rdoMale:
                        mGender = GENDER_TYPE_MALE;
                        break;
                    case R.id.rdoFemale:
                        mGender = GENDER_TYPE_FEMALE;
                        break;
                    default:
                        break;
                }

            }
        });

        // The same mapping for marital status: rdoSingle gives S and rdoMarried gives M. M is also
        // the male gender code, but the two are kept in separate fields.
        RadioGroup maritalStatusRdoGrp = (RadioGroup) findViewById(R.id.rdoGrpMaritalStatus);
        maritalStatusRdoGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.rdoSingle:
                        mMaritalStatus = MARITAL_STATUS_SINGLE;
                        break;
                    case R.id.rdoMarried:
                        mMaritalStatus = MARITAL_STATUS_MARRIED;
                        break;
                    default:
                        break;
                }

            }
        });

        EditText txtFirstName = (EditText) findViewById(R.id.txtFirstName);
        // Keeps the display name equal to first name, a space, then last name while either is
        // typed; for example, first Ann and last Lee gives Ann Lee. The watcher also fires on
        // setText from code, which is why getProfileDetails writes the server display name only
        // after both names.
        txtFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Views are looked up on every keystroke rather than cached. With an empty last
                // name the result still ends in a single trailing space.
                EditText txtDisplayName = (EditText)findViewById(R.id.txtDisplayName);
                EditText txtLastName = (EditText)findViewById(R.id.txtLastName);
                String lastName = txtLastName.getText().toString();
                txtDisplayName.setText((s.toString() + " " + lastName));
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        EditText txtLastName = (EditText) findViewById(R.id.txtLastName);
        // Mirror of the first-name watcher that reads the current first name, so entering the
        // names in either order gives the same joined text.
        txtLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                EditText txtDisplayName = (EditText)findViewById(R.id.txtDisplayName);
                EditText txtFirstName = (EditText)findViewById(R.id.txtFirstName);
                String firstName = txtFirstName.getText().toString();
                txtDisplayName.setText((firstName + " " + s.toString()));
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Obtain the shared Tracker instance.
        Dalnovan application = (Dalnovan) getApplication();
        // Sends one screen view to the analytics tracker and logs the screen-load event. This
        // happens once per creation, not on every resume.
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Edit profile");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Profile screen", "P0016", (long) -1);

    }

    @Override
    protected void onResume() {
        super.onResume();


        SharedPreferences sharedPrefs = getSharedPreferences("configVars", MODE_PRIVATE);
        int showFullscreenAd = sharedPrefs.getInt("keyShowFullscreenAd", Constants.DEFAULT_SHOW_FULLSCREEN_AD);
        if (showFullscreenAd == 1) {
            long currentTs = System.currentTimeMillis();
            // A missing timestamp reads as 0, so the first resume after install always passes the
            // interval test.
            long fullscreenAdShownTs = sharedPrefs.getLong("keyFullscreenAdShownTs", 0);
            int fullscreenAdIntervalInMs = sharedPrefs.getInt("keyFullscreenAdIntervalInMs", Constants.DEFAULT_FULLSCREEN_AD_INTERVAL_IN_MS);
            if (currentTs - fullscreenAdShownTs > fullscreenAdIntervalInMs) {
                checkInternetStatusForFullscreenAd();
                // The timestamp is stored as soon as the probe starts, whether or not the probe
                // later succeeds and the ad loads. A failed probe therefore still waits a full
                // interval before the next attempt.
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putLong("keyFullscreenAdShownTs", currentTs);
                editor.apply();
            }
        }



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Back tapped", "B0050", (long) -1);
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If an image is received
        if (resultCode == RESULT_OK) {
            ImageProcessorParams imageProcessorParams = new ImageProcessorParams(requestCode, data);
            new EditProfileActivity.ImageProcessor().execute(imageProcessorParams);
        } else {
            if (photoFile != null) {
                if (photoFile.delete()) {
                    photoFile = null;
                    storageDir.delete();
                }
            }
        }
    }



    @Override
    public void onBackPressed() {
        WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
        if (wvFullscreenAdContainer.getVisibility() == View.GONE) {
            super.onBackPressed();
        }
    }

    /**
     * Fetches the profile and fills the form, with retry on demand. k and c are final so the retry
     * dialogs can call this method again with the same pair. A JSON object with result success
     * fills the views, and a timeout error logs the user out. Any other object or any HTTP failure
     * shows a non-cancelable Yes/No dialog, where Yes repeats the request and No closes the
     * screen. A JSON array response only dismisses the dialog.
     */
    private void getProfileDetails(final String k, final String c) {

        // Every API call in this class tracks one event pattern: value 100 when sent, 200 on
        // success, 300 when the server reports a failure, and 400 on HTTP failure.
        TrackEventsUtil.trackEvent(mCtx, "API call", "com-api/getprofiledetails", "A0021", (long) 100);
        RequestParams params = new RequestParams();
        params.put("k", k);
        params.put("c", c);
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        // The handler's onStart shows the dialog; every path out of the callbacks below dismisses
        // it before doing anything else.
        AndroidAsyncHttp.post(mCtx, getString(R.string.profile_details_url), params, new JsonHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                prgDialog.setMessage(getString(R.string.str_fetching_profile_details));
                prgDialog.show();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    prgDialog.dismiss();
                    // A response without result throws JSONException and ends in the
                    // invalid-response toast, as does a missing key read below. The generic
                    // Exception catch after it ends the callback without any message.
                    String result = response.getString("result");
                    if (result.equalsIgnoreCase("success")) {

                        TrackEventsUtil.trackEvent(mCtx, "API call", "com-api/getprofiledetails", "A0021", (long) 200);
                        JSONObject jsonObject = response.getJSONObject("data");
                        String profilePicUrl = jsonObject.getString("profile_display_image");
                        String firstName = jsonObject.getString("profile_first_name");
                        String lastName = jsonObject.getString("profile_last_name");
                        String displayName = jsonObject.getString("profile_display_name");
                        String birthDate = jsonObject.getString("profile_dob");
                        String gender = jsonObject.getString("profile_gender");
                        String maritalStatus = jsonObject.getString("profile_r_status");
                        boolean verifiedEmailFlag = true;
                        boolean verifiedMobileFlag = true;
                        String currentEmail = jsonObject.getString("user_email");
                        // Appending a changing timestamp makes each load a distinct URL, so
                        // Picasso cannot reuse an image cached under the previous address.
                        profilePicUrl += ("&t=" + System.currentTimeMillis());
                        // A JSON null comes back from getString as the text null, so this
                        // comparison and the ones below treat that text as missing. With no
                        // verified email, the unverified one is shown and marked unverified; if
                        // both are missing, the field is left empty.
                        if (currentEmail.equalsIgnoreCase("null")) {
                            verifiedEmailFlag = false;
                            currentEmail = jsonObject.getString("user_unverified_email");
                            if (currentEmail.equalsIgnoreCase("null")) {
                                currentEmail = "";
                            }
                        }

                        // Save updated email in shared preference
                        SharedPreferences sharedPreferences = getSharedPreferences("configVars", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("keyProfileEmail", currentEmail);
                        editor.apply();

                        // A missing number, or one shorter than 10 characters, is flagged
                        // unverified; for example, a 9-digit value is shown but labelled
                        // unverified. A verified number leaves the status label as the layout
                        // defines it.
                        currentMobileNumber = jsonObject.getString("user_mobile");
                        if (currentMobileNumber.equalsIgnoreCase("null") || currentMobileNumber.length() < 10) {
                            verifiedMobileFlag = false;
                        }

                        jsonObject.getString("user_name");

                        CircleImageView imgProfilePic = (CircleImageView)findViewById(R.id.imgProfilePic);
                        Picasso picassoObj = Picasso.with(mCtx);
                        // The placeholder animation shows while loading and the placeholder image
                        // on failure; noFade swaps straight to the loaded bitmap.
                        picassoObj.load(profilePicUrl).placeholder(R.drawable.progress_animation).error(R.drawable.placeholder_image).noFade().into(imgProfilePic);

                        EditText txtFirstName = (EditText)findViewById(R.id.txtFirstName);
                        // Setting the first and last names fires the watchers from onCreate, which
                        // overwrite the display name with first plus last. The server display
                        // name, when present, is written after them and wins.
                        txtFirstName.setText(firstName);

                        EditText txtLastName = (EditText)findViewById(R.id.txtLastName);
                        txtLastName.setText(lastName);

                        if (!displayName.equalsIgnoreCase("null")) {
                            EditText txtDisplayName = (EditText) findViewById(R.id.txtDisplayName);
                            txtDisplayName.setText(displayName);
                        }

                        // Besides the null text, a birth date of 0 is also treated as unset, and
                        // the label then keeps its layout text.
                        if (!birthDate.equalsIgnoreCase("null") && !birthDate.equalsIgnoreCase("0")) {
                            TextView txtBirthDate = (TextView)findViewById(R.id.txtBirthDate);
                            txtBirthDate.setText(birthDate);
                        }

                        // Any non-empty gender other than M, in either case, checks the female
                        // button; likewise any marital status other than S checks married. Each
                        // setChecked fires its group listener, so mGender and mMaritalStatus take
                        // the server values.
                        if (!gender.equalsIgnoreCase("null") && !gender.equals("")) {
                            if (gender.equalsIgnoreCase("M")) {
                                RadioButton rdoMale = (RadioButton)findViewById(R.id.rdoMale);
                                rdoMale.setChecked(true);
                            } else {
                                RadioButton rdoFemale = (RadioButton)findViewById(R.id.rdoFemale);
                                rdoFemale.setChecked(true);
                            }
                        }

                        if (!maritalStatus.equalsIgnoreCase("null") && !maritalStatus.equals("")) {
                            if (maritalStatus.equalsIgnoreCase("S")) {
                                RadioButton rdoSingle = (RadioButton)findViewById(R.id.rdoSingle);
                                rdoSingle.setChecked(true);
                            } else {
                                RadioButton rdoMarried = (RadioButton)findViewById(R.id.rdoMarried);
                                rdoMarried.setChecked(true);
                            }
                        }

                        // Shows whichever email was chosen above; the status label's text and
                        // colour follow verifiedEmailFlag.
                        EditText txtCurrentEmail = (EditText)findViewById(R.id.txtCurrentEmail);
                        txtCurrentEmail.setText(currentEmail);

                        TextView lblEmailStatus = (TextView)findViewById(R.id.lblEmailStatus);
                        if (verifiedEmailFlag) {
                            lblEmailStatus.setText(getString(R.string.str_verified));
                            lblEmailStatus.setTextColor(ContextCompat.getColor(mCtx, R.color.app_green));
                        } else {
                            lblEmailStatus.setText(getString(R.string.str_unverified));
                            lblEmailStatus.setTextColor(ContextCompat.getColor(mCtx, R.color.app_red));
                        }

                        final EditText txtCurrentMobile = (EditText)findViewById(R.id.txtCurrentMobile);
                        txtCurrentMobile.setText(currentMobileNumber);
                        // The watcher is attached after setText, so filling the field from the
                        // server does not reveal the verify buttons, but every later change does,
                        // through onEditMobile.
                        txtCurrentMobile.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                onEditMobile();
                            }

                            @Override
                            public void afterTextChanged(Editable s) { }
                        });

                        if (!verifiedMobileFlag) {
                            TextView lblMobileNumberStatus = (TextView)findViewById(R.id.lblMobileNumberStatus);
                            lblMobileNumberStatus.setText(R.string.str_unverified);
                            lblMobileNumberStatus.setTextColor(ContextCompat.getColor(mCtx, R.color.app_red));
                        }
                    } else if (response.has("error") && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                        logoutUserAndShowAlertDialog();
                    } else {
                        TrackEventsUtil.trackEvent(mCtx, "API call", "com-api/getprofiledetails", "A0021", (long) 300);
                        AlertDialog.Builder retryDialogBuiler = new AlertDialog.Builder(EditProfileActivity.this);
                        retryDialogBuiler.setTitle(  getString(R.string.str_txt_error_title) );
                        retryDialogBuiler.setMessage(
                                getString(R.string.str_unable_to_fetch_profile) +"\n" +
                                        getString(R.string.str_txt_do_you_want_to_retry)
                        );
                        retryDialogBuiler.setCancelable(false);
                        // Yes resends with the same k and c and tracks the retry. No closes the
                        // screen, and because the dialog is not cancelable these two buttons are
                        // the only ways out.
                        retryDialogBuiler.setPositiveButton( getString(R.string.str_text_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                getProfileDetails(k, c);
                                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Retry tapped", "B0051", (long) -1);

                            }
                        });

                        retryDialogBuiler.setNegativeButton( getString(R.string.str_text_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        });

                        AlertDialog alertDialog = retryDialogBuiler.create();
                        alertDialog.show();
                    }
                } catch (JSONException e) {
                    // Only parsing errors produce feedback here; the dialog was already dismissed
                    // as the first step of the try.
                    Toast.makeText(mCtx, getString(R.string.str_txt_invalid_response_from_server), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (Exception e) {
                }
            }

            // A top-level JSON array is not a recognised shape; it only closes the dialog and
            // leaves the form unchanged.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                TrackEventsUtil.trackEvent(mCtx, "API call", "com-api/getprofiledetails", "A0021", (long) 400);
                // The default text is the throwable message followed by a colon and the status
                // code; for example, a 503 ends with ": 503". Status codes 404, 500 and 0 are
                // replaced by localized strings.
                String message = throwable.getMessage()+": "+statusCode;
                switch (statusCode) {
                    case 404:
                        message = getString(R.string.str_error_404);
                        break;
                    case 500:
                        message = getString(R.string.str_error_500);
                        break;
                    case 0:
                        message = getString(R.string.str_error_0);
                        break;
                }
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The toast gives the reason and the dialog that follows offers the retry, so both
                // appear on every HTTP failure of the profile fetch.
                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                AlertDialog.Builder retryDialogBuiler = new AlertDialog.Builder(EditProfileActivity.this);
                retryDialogBuiler.setTitle( getString(R.string.str_txt_error_title) );
                retryDialogBuiler.setMessage(
                        getString(R.string.str_unable_to_fetch_profile) +"\n" +
                                getString(R.string.str_txt_do_you_want_to_retry)
                );
                retryDialogBuiler.setCancelable(false);
                retryDialogBuiler.setPositiveButton( getString(R.string.str_text_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        getProfileDetails(k, c);
                    }
                });

                retryDialogBuiler.setNegativeButton( getString(R.string.str_text_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });

                AlertDialog alertDialog = retryDialogBuiler.create();
                alertDialog.show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                TrackEventsUtil.trackEvent(mCtx, "API call", "com-api/getprofiledetails", "A0021", (long) 400);
                String message = throwable.getMessage()+": "+statusCode;
                switch (statusCode) {
                    case 404:
                        message = getString(R.string.str_error_404);
                        break;
                    case 500:
                        message = getString(R.string.str_error_500);
                        break;
                    case 0:
                        message = getString(R.string.str_error_0);
                        break;
                }
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                AlertDialog.Builder retryDialogBuiler = new AlertDialog.Builder(EditProfileActivity.this);
                retryDialogBuiler.setTitle( getString(R.string.str_txt_error_title) );
                retryDialogBuiler.setMessage(
                        getString(R.string.str_unable_to_fetch_profile) +"\n" +
                                getString(R.string.str_txt_do_you_want_to_retry)
                );
                retryDialogBuiler.setCancelable(false);
                retryDialogBuiler.setPositiveButton( getString(R.string.str_text_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        getProfileDetails(k, c);
                    }
                });

                retryDialogBuiler.setNegativeButton( getString(R.string.str_text_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });

                AlertDialog confirmationDialog = retryDialogBuiler.create();
                confirmationDialog.show();
            }
        });
    }

    /**
     * Called on every change to the mobile field after the profile has loaded. It only reveals the
     * verify and cancel buttons; validation happens in onVerifyMobile.
     */
    public void onEditMobile() {
        LinearLayout layVerifyMobileButtonContainer = (LinearLayout)findViewById(R.id.layVerifyMobileButtonContainer);
        layVerifyMobileButtonContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Requests an email change for the address typed in the new-email field. An empty field only
     * sets a field error and sends nothing. On success the server message is toasted and the
     * verification-sent label shown; on a reported failure the message is toasted and the label
     * hidden again. The current-email field is not changed here, so it keeps the old address.
     */
    public void onSaveEmail(View view) {
        final EditText txtNewEmail = (EditText)findViewById(R.id.txtNewEmail);
        final String newEmail = txtNewEmail.getText().toString();
        if ( newEmail.length() == 0 ) {
            txtNewEmail.setError(getResources().getString(R.string.str_enter_new_email_address));
        } else {
            txtNewEmail.setError(null);
            RequestParams params = new RequestParams();
            params.put("k", userDetailObj.getK());
            params.put("c", userDetailObj.getC());
            params.put("email_id", newEmail);
            params.put("lang", persistLangHelper.getCurrentPersistLang());
            AndroidAsyncHttp.post(mCtx, getString(R.string.change_email_url), params, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                    prgDialog.setMessage(getString(R.string.str_update_email_address));
                    prgDialog.show();
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        prgDialog.dismiss();
                        String result = response.getString("result");
                        // Looked up before the result check, so both the success and failure
                        // branches can toggle the same label.
                        TextView lblVerificationEmailSent = (TextView) findViewById(R.id.lblVerificationEmailSent);
                        if (result.equalsIgnoreCase("success")) {
                            Toast.makeText(mCtx, response.getString("message"), Toast.LENGTH_LONG).show();
                            lblVerificationEmailSent.setVisibility(View.VISIBLE);
                        } else if (response.has("error") && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                            logoutUserAndShowAlertDialog();
                        } else {
                            Toast.makeText(mCtx, response.getString("message"), Toast.LENGTH_LONG).show();
                            lblVerificationEmailSent.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        Toast.makeText(mCtx, getString(R.string.str_txt_invalid_response_from_server), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                    try {
                        prgDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Failures here, and in the other email and mobile calls, only show a toast;
                // unlike the profile fetch, none of them offers a retry.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    String message = throwable.getMessage()+": "+statusCode;
                    switch (statusCode) {
                        case 404:
                            message = getString(R.string.str_error_404);
                            break;
                        case 500:
                            message = getString(R.string.str_error_500);
                            break;
                        case 0:
                            message = getString(R.string.str_error_0);
                            break;
                    }
                    try {
                        prgDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    String message = throwable.getMessage()+": "+statusCode;
                    switch (statusCode) {
                        case 404:
                            message = getString(R.string.str_error_404);
                            break;
                        case 500:
                            message = getString(R.string.str_error_500);
                            break;
                        case 0:
                            message = getString(R.string.str_error_0);
                            break;
                    }
                    try {
                        prgDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    /**
     * Asks the server to drop the pending email change, with no field input required. On success
     * only the verification-sent label is hidden; a failure result shows the server message.
     */
    public void onCancelEmail(View view) {

        RequestParams params = new RequestParams();
        params.put("k", userDetailObj.getK());
        params.put("c", userDetailObj.getC());
        params.put("lang", persistLangHelper.getCurrentPersistLang());
        AndroidAsyncHttp.post(mCtx, getString(R.string.cancel_email_url), params, new JsonHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                prgDialog.setMessage(getString(R.string.str_please_wait));
                prgDialog.show();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    prgDialog.dismiss();
                    String result = response.getString("result");
                    if (result.equalsIgnoreCase("success")) {
                        TextView lblVerificationEmailSent = (TextView) findViewById(R.id.lblVerificationEmailSent);
                        lblVerificationEmailSent.setVisibility(View.GONE);
                    } else if (response.has("error") && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                        logoutUserAndShowAlertDialog();
                    } else {
                        Toast.makeText(mCtx, response.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(mCtx, getString(R.string.str_txt_invalid_response_from_server), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (Exception e) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                String message = throwable.getMessage()+": "+statusCode;
                switch (statusCode) {
                    case 404:
                        message = getString(R.string.str_error_404);
                        break;
                    case 500:
                        message = getString(R.string.str_error_500);
                        break;
                    case 0:
                        message = getString(R.string.str_error_0);
                        break;
                }
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                String message = throwable.getMessage()+": "+statusCode;
                switch (statusCode) {
                    case 404:
                        message = getString(R.string.str_error_404);
                        break;
                    case 500:
                        message = getString(R.string.str_error_500);
                        break;
                    case 0:
                        message = getString(R.string.str_error_0);
                        break;
                }
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Requests an OTP for the number in the mobile field. Empty input and input that is not
     * exactly 10 characters only set field errors; for example, 98765 is rejected locally. A valid
     * number is posted to the auth endpoint with op send_otp and type edit_mobile, along with the
     * fixed country code, the stored username and a host string that describes the device.
     */
    public void onVerifyMobile(View view) {

        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Request OTP tapped", "B0042", (long) -1);

        final EditText txtCurrentMobile = (EditText)findViewById(R.id.txtCurrentMobile);
        final String newMobile = txtCurrentMobile.getText().toString();
        String androidVersion = Build.VERSION.RELEASE;
        String appVersion = "11.3.5";
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Joins manufacturer, model, OS release, a fixed app version and a fixed suffix with
        // underscores.
        String host = manufacturer+"_"+model+"_"+androidVersion+"_"+appVersion+"_Joispot";
        if ( newMobile.length() == 0 ) {
            txtCurrentMobile.setError(getString(R.string.str_err_enter_mobile_no));
        } else if ( newMobile.length() != 10 ) {
            txtCurrentMobile.setError(getResources().getString(R.string.str_text_enter_valid_mobile_no));
        } else {
            txtCurrentMobile.setError(null);
            // Calling Auth API for update mobile number and send verification code
            TrackEventsUtil.trackEvent(mCtx, "API call", "send_otp", "A0015", (long) 100);
            RequestParams params = new RequestParams();
            params.put("k", userDetailObj.getK());
            params.put("c", userDetailObj.getC());
            params.put("mobile_number", newMobile);
            params.put("country_code", DEFAULT_COUNTRY_CODE);
            params.put("dalnovan_id", userDetailObj.getUsername());
            params.put("type", "edit_mobile");
            params.put("user_auth", "1");
            params.put("op", "send_otp");
            params.put("reseller_call", "0");
            params.put("device", "android");
            params.put("host", host);
            params.put("request_from", "3");
            params.put("lang", persistLangHelper.getCurrentPersistLang());
            // Send, resend and verify all go to the auth endpoint; only the cancel in
            // onCancelMobileAfterCode goes to the profile endpoint.
            AndroidAsyncHttp.post(mCtx, getString(R.string.api_auth_url), params, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                    prgDialog.setMessage(getString(R.string.str_please_wait));
                    prgDialog.show();
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        prgDialog.dismiss();
                        String result = response.getString("result");
                        if (result.equalsIgnoreCase("success")) {

                            TrackEventsUtil.trackEvent(mCtx, "API call", "send_otp", "A0015", (long) 200);
                            // On success the number field is locked until the code is verified or
                            // the verification cancelled. The verify buttons give way to the
                            // code-entry area, and any earlier code and error are cleared.
                            txtCurrentMobile.setEnabled(false);

                            Toast.makeText(mCtx, response.getString("message"), Toast.LENGTH_LONG).show();

                            LinearLayout layVerifyMobileButtonContainer = (LinearLayout)findViewById(R.id.layVerifyMobileButtonContainer);
                            layVerifyMobileButtonContainer.setVisibility(View.GONE);

                            RelativeLayout layNewMobileVerificationCodeContainer = (RelativeLayout)findViewById(R.id.layNewMobileVerificationCodeContainer);
                            layNewMobileVerificationCodeContainer.setVisibility(View.VISIBLE);

                            EditText txtNewMobileVerificationCode = (EditText) findViewById(R.id.txtNewMobileVerificationCode);
                            txtNewMobileVerificationCode.setText("");
                            txtNewMobileVerificationCode.setError(null);


                            final TextView lblCountdownTimer = (TextView)findViewById(R.id.lblCountdownTimer);
                            final TextView lblRetry =(TextView)findViewById(R.id.lblRetry);
                            // Counts down 60 s in 1 s ticks and writes the remaining whole
                            // seconds; for example, 42500 ms left shows " again in 42 seconds". On
                            // finish the retry label is enabled and the countdown hidden. Unlike
                            // onResendCode, this path does not disable lblRetry or show the
                            // countdown label first, so they keep whatever state they already had.
                            retryCountdownTimer = new CountDownTimer(60000, 1000) {

                                public void onTick(long millisUntilFinished) {
                                    lblCountdownTimer.setText(" again in " + millisUntilFinished / 1000 + " seconds");
                                }

                                public void onFinish() {
                                    lblRetry.setEnabled(true);
                                    lblCountdownTimer.setVisibility(View.GONE);
                                }
                            }.start();

                        } else if (response.has("error") && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                            logoutUserAndShowAlertDialog();
                        } else {
                            TrackEventsUtil.trackEvent(mCtx, "API call", "send_otp", "A0015", (long) 300);
                            // A rejected send shows the server message and leaves the field
                            // editable and the verify buttons visible, so the user can correct the
                            // number and tap again.
                            Toast.makeText(mCtx, response.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(mCtx, getString(R.string.str_txt_invalid_response_from_server), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                    try {
                        prgDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    TrackEventsUtil.trackEvent(mCtx, "API call", "send_otp", "A0015", (long) 400);
                    String message = throwable.getMessage()+": "+statusCode;
                    switch (statusCode) {
                        case 404:
                            message = getString(R.string.str_error_404);
                            break;
                        case 500:
                            message = getString(R.string.str_error_500);
                            break;
                        case 0:
                            message = getString(R.string.str_error_0);
                            break;
                    }
                    try {
                        prgDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    TrackEventsUtil.trackEvent(mCtx, "API call", "send_otp", "A0015", (long) 400);
                    String message = throwable.getMessage()+": "+statusCode;
                    switch (statusCode) {
                        case 404:
                            message = getString(R.string.str_error_404);
                            break;
                        case 500:
                            message = getString(R.string.str_error_500);
                            break;
                        case 0:
                            message = getString(R.string.str_error_0);
                            break;
                    }
                    try {
                        prgDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    /**
     * Abandons an edit before any code has been sent. It hides the keyboard and restores the last
     * confirmed number; that setText fires the mobile watcher and reveals the buttons again, so
     * the container is hidden only afterwards. Reversing those two steps would leave the buttons
     * visible.
     */
    public void onCancelMobile(View view) {

        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Cancel change number tapped", "B0043", (long) -1);

        EditText txtCurrentMobile = (EditText)findViewById(R.id.txtCurrentMobile);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtCurrentMobile.getWindowToken(), 0);
        txtCurrentMobile.setText(currentMobileNumber);
        LinearLayout layVerifyMobileButtonContainer = (LinearLayout)findViewById(R.id.layVerifyMobileButtonContainer);
        layVerifyMobileButtonContainer.setVisibility(View.GONE);
    }

    /**
     * Asks for a new OTP for the number currently in the field, with op resend_otp. Unlike
     * onVerifyMobile, it does not check the length and sends no dalnovan_id. On success it disables
     * the retry label, shows the countdown and starts a fresh 60-second timer.
     */
    public void onResendCode(View view) {

        final EditText txtCurrentMobile = (EditText)findViewById(R.id.txtCurrentMobile);
        final String mobileNumber = txtCurrentMobile.getText().toString();
        String androidVersion = Build.VERSION.RELEASE;
        String appVersion = "11.3.5";
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String host = manufacturer+"_"+model+"_"+androidVersion+"_"+appVersion+"_Joispot";

        // Calling Auth API for resend verification code request
        TrackEventsUtil.trackEvent(mCtx, "API call", "resend_otp", "A0022", (long) 100);
        RequestParams params = new RequestParams();
        params.put("k", userDetailObj.getK());
        params.put("c", userDetailObj.getC());
        params.put("country_code", DEFAULT_COUNTRY_CODE);
        params.put("mobile_number", mobileNumber);
        params.put("type", "edit_mobile");
        params.put("user_auth", "1");
        params.put("op", "resend_otp");
        params.put("reseller_call", "0");
        params.put("device", "android");
        params.put("host", host);
        params.put("request_from", "3");
        params.put("lang", persistLangHelper.getCurrentPersistLang());
        AndroidAsyncHttp.post(mCtx, getString(R.string.api_auth_url), params, new JsonHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                prgDialog.setMessage(getString(R.string.str_resending_verification_code));
                prgDialog.show();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    prgDialog.dismiss();
                    String result = response.getString("result");
                    if (result.equalsIgnoreCase("success")) {
                        TrackEventsUtil.trackEvent(mCtx, "API call", "resend_otp", "A0022", (long) 200);
                        Toast.makeText(mCtx, getString(R.string.str_new_verification_code_has_been_sent), Toast.LENGTH_LONG).show();

                        final TextView lblCountdownTimer = (TextView)findViewById(R.id.lblCountdownTimer);
                        final TextView lblRetry =(TextView)findViewById(R.id.lblRetry);
                        lblRetry.setEnabled(false);
                        lblCountdownTimer.setVisibility(View.VISIBLE);

                        // The timer's callbacks hold the two labels looked up above and update
                        // them each second until it finishes, when the retry label becomes usable
                        // again.
                        retryCountdownTimer = new CountDownTimer(60000, 1000) {

                            public void onTick(long millisUntilFinished) {
                                lblCountdownTimer.setText(" again in " + millisUntilFinished / 1000 + " seconds");
                            }

                            public void onFinish() {
                                lblRetry.setEnabled(true);
                                lblCountdownTimer.setVisibility(View.GONE);
                            }
                        }.start();

                    } else if (response.has("error") && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                        logoutUserAndShowAlertDialog();
                    } else {
                        TrackEventsUtil.trackEvent(mCtx, "API call", "resend_otp", "A0022", (long) 300);
                        // The failure toast puts a localized error string directly in front of the
                        // server message, with no separator added.
                        Toast.makeText(mCtx, getString(R.string.str_error_occoured)+response.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(mCtx, getString(R.string.str_txt_invalid_response_from_server), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (Exception e) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                TrackEventsUtil.trackEvent(mCtx, "API call", "resend_otp", "A0022", (long) 400);
                String message = throwable.getMessage()+": "+statusCode;
                switch (statusCode) {
                    case 404:
                        message = getString(R.string.str_error_404);
                        break;
                    case 500:
                        message = getString(R.string.str_error_500);
                        break;
                    case 0:
                        message = getString(R.string.str_error_0);
                        break;
                }
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                TrackEventsUtil.trackEvent(mCtx, "API call", "resend_otp", "A0022", (long) 400);
                String message = throwable.getMessage()+": "+statusCode;
                switch (statusCode) {
                    case 404:
                        message = getString(R.string.str_error_404);
                        break;
                    case 500:
                        message = getString(R.string.str_error_500);
                        break;
                    case 0:
                        message = getString(R.string.str_error_0);
                        break;
                }
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Submits the entered OTP with op verify_otp for the number in the field. An empty code sets a
     * field error and moves focus to it. On success the number becomes currentMobileNumber, the
     * code area and verify buttons are hidden and the field is unlocked. A rejected code shows the
     * server message as the code field's error rather than as a toast.
     */
    public void onSaveMobile(View view) {

        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Verify OTP tapped", "B0044", (long) -1);

        EditText txtCurrentMobile = (EditText)findViewById(R.id.txtCurrentMobile);
        final String newMobile = txtCurrentMobile.getText().toString();
        final EditText txtNewMobileVerificationCode = (EditText) findViewById(R.id.txtNewMobileVerificationCode);
        final String newMobileVerificationCode = txtNewMobileVerificationCode.getText().toString();
        if ( newMobileVerificationCode.length() == 0 ) {
            txtNewMobileVerificationCode.setError(getString(R.string.str_please_enter_verification_code));
            txtNewMobileVerificationCode.requestFocus();
        } else {
            txtNewMobileVerificationCode.setError(null);
            TrackEventsUtil.trackEvent(mCtx, "API call", "verify_otp", "A0016", (long) 100);
            RequestParams params = new RequestParams();
            params.put("k", userDetailObj.getK());
            params.put("c", userDetailObj.getC());
            params.put("mobile_number", newMobile);
            params.put("country_code", DEFAULT_COUNTRY_CODE);
            params.put("verify_code", newMobileVerificationCode);
            params.put("type", "edit_mobile");
            params.put("op", "verify_otp");
            params.put("reseller_call", "0");
            params.put("request_from", "3");
            params.put("lang", persistLangHelper.getCurrentPersistLang());
            // Verification sends no host, device or user_auth fields, unlike the send and resend
            // requests.
            AndroidAsyncHttp.post(mCtx, getString(R.string.api_auth_url), params, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                    prgDialog.setMessage(getString(R.string.str_please_wait));
                    prgDialog.show();
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        prgDialog.dismiss();
                        String result = response.getString("result");
                        if (result.equalsIgnoreCase("success")) {
                            TrackEventsUtil.trackEvent(mCtx, "API call", "verify_otp", "A0016", (long) 200);
                            Toast.makeText(mCtx, response.getString("message"), Toast.LENGTH_LONG).show();

                            // Saved before setText, so later cancels restore the newly verified
                            // number.
                            currentMobileNumber = newMobile;
                            EditText txtCurrentMobile = (EditText)findViewById(R.id.txtCurrentMobile);
                            // This setText fires the mobile watcher and reveals the verify
                            // buttons, which is why the container is hidden again on the following
                            // lines.
                            txtCurrentMobile.setText(currentMobileNumber);

                            LinearLayout layVerifyMobileButtonContainer = (LinearLayout)findViewById(R.id.layVerifyMobileButtonContainer);
                            layVerifyMobileButtonContainer.setVisibility(View.GONE);

                            RelativeLayout layNewMobileVerificationCodeContainer = (RelativeLayout)findViewById(R.id.layNewMobileVerificationCodeContainer);
                            layNewMobileVerificationCodeContainer.setVisibility(View.GONE);

                            txtCurrentMobile.setEnabled(true);

                        } else if (response.has("error") && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                            logoutUserAndShowAlertDialog();
                        } else {
                            TrackEventsUtil.trackEvent(mCtx, "API call", "verify_otp", "A0016", (long) 300);
                            txtNewMobileVerificationCode.setError(response.getString("message"));
                        }
                    } catch (JSONException e) {
                        Toast.makeText(mCtx, getString(R.string.str_txt_invalid_response_from_server), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                    try {
                        prgDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    TrackEventsUtil.trackEvent(mCtx, "API call", "verify_otp", "A0016", (long) 400);
                    String message = throwable.getMessage()+": "+statusCode;
                    switch (statusCode) {
                        case 404:
                            message = getString(R.string.str_error_404);
                            break;
                        case 500:
                            message = getString(R.string.str_error_500);
                            break;
                        case 0:
                            message = getString(R.string.str_error_0);
                            break;
                    }
                    try {
                        prgDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    TrackEventsUtil.trackEvent(mCtx, "API call", "verify_otp", "A0016", (long) 400);
                    String message = throwable.getMessage()+": "+statusCode;
                    switch (statusCode) {
                        case 404:
                            message = getString(R.string.str_error_404);
                            break;
                        case 500:
                            message = getString(R.string.str_error_500);
                            break;
                        case 0:
                            message = getString(R.string.str_error_0);
                            break;
                    }
                    try {
                        prgDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                }
            });

        }

    }

    /**
     * Cancels a pending verification after a code has been sent: it hides the keyboard and posts
     * op cancelverifycode for the number in the field. Local state is reverted only on success.
     * The code area is hidden, the last confirmed number restored and unlocked, the verify buttons
     * hidden after the restoring setText, and the resend timer cancelled. A failure leaves the
     * field locked and the code area shown.
     */
    public void onCancelMobileAfterCode(View view) {


        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Cancel verify OTP for change number tapped", "B0045", (long) -1);

        EditText txtCurrentMobile = (EditText)findViewById(R.id.txtCurrentMobile);
        final String newMobile = txtCurrentMobile.getText().toString();
        EditText txtNewMobileVerificationCode = (EditText) findViewById(R.id.txtNewMobileVerificationCode);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtNewMobileVerificationCode.getWindowToken(), 0);

        TrackEventsUtil.trackEvent(mCtx, "API call", "cancelverifycode", "A0017", (long) 100);
        RequestParams params = new RequestParams();
        params.put("k", userDetailObj.getK());
        params.put("c", userDetailObj.getC());
        params.put("country_code", DEFAULT_COUNTRY_CODE);
        params.put("mobile_number", newMobile);
        params.put("op", "cancelverifycode");
        params.put("reseller_call", "0");
        params.put("request_from", "3");
        params.put("lang", persistLangHelper.getCurrentPersistLang());
        AndroidAsyncHttp.post(mCtx, getString(R.string.api_profile_url), params, new JsonHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                prgDialog.setMessage(getString(R.string.str_please_wait));
                prgDialog.show();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    prgDialog.dismiss();
                    String result = response.getString("result");
                    if (result.equalsIgnoreCase("success")) {

                        TrackEventsUtil.trackEvent(mCtx, "API call", "cancelverifycode", "A0017", (long) 200);

                        RelativeLayout layNewMobileVerificationCodeContainer = (RelativeLayout)findViewById(R.id.layNewMobileVerificationCodeContainer);
                        layNewMobileVerificationCodeContainer.setVisibility(View.GONE);

                        EditText txtCurrentMobile = (EditText)findViewById(R.id.txtCurrentMobile);
                        txtCurrentMobile.setText(currentMobileNumber);
                        txtCurrentMobile.setEnabled(true);

                        LinearLayout layVerifyMobileButtonContainer = (LinearLayout)findViewById(R.id.layVerifyMobileButtonContainer);
                        layVerifyMobileButtonContainer.setVisibility(View.GONE);

                        // The timer is null if no code was ever sent successfully in this
                        // instance, hence the check.
                        if (retryCountdownTimer != null) {
                            retryCountdownTimer.cancel();
                        }

                    } else if (response.has("error") && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                        logoutUserAndShowAlertDialog();
                    } else {
                        TrackEventsUtil.trackEvent(mCtx, "API call", "cancelverifycode", "A0017", (long) 300);
                        Toast.makeText(mCtx, response.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(mCtx, getString(R.string.str_txt_invalid_response_from_server), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (Exception e) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                TrackEventsUtil.trackEvent(mCtx, "API call", "cancelverifycode", "A0017", (long) 400);
                String message = throwable.getMessage()+": "+statusCode;
                switch (statusCode) {
                    case 404:
                        message = getString(R.string.str_error_404);
                        break;
                    case 500:
                        message = getString(R.string.str_error_500);
                        break;
                    case 0:
                        message = getString(R.string.str_error_0);
                        break;
                }
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                TrackEventsUtil.trackEvent(mCtx, "API call", "cancelverifycode", "A0017", (long) 400);
                String message = throwable.getMessage()+": "+statusCode;
                switch (statusCode) {
                    case 404:
                        message = getString(R.string.str_error_404);
                        break;
                    case 500:
                        message = getString(R.string.str_error_500);
                        break;
                    case 0:
                        message = getString(R.string.str_error_0);
                        break;
                }
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Passes the tapped view's current text to DatePickerFragment as the birthDate argument; the
     * view must be a TextView or the cast throws. The fragment is shown under the tag datePicker.
     */
    public void showDatePickerDialog(View view) {
        String birthDate = ((TextView)view).getText().toString();
        Bundle args = new Bundle();
        args.putString("birthDate", birthDate);
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Saves the profile fields. First name, then last name, must be non-empty, and only the first
     * failing check gets an error. The request sends the current-email field, the new-password
     * field even when it is empty, mGender, and the birth-date label text exactly as shown. The
     * keyboard is hidden before validation, so it closes even when a check fails.
     */
    public void onUpdateProfileDetails(View view) {

        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Update profile details tapped", "B0046", (long) -1);

        EditText txtFirstName = (EditText)findViewById(R.id.txtFirstName);
        final String firstName = txtFirstName.getText().toString();
        EditText txtLastName = (EditText)findViewById(R.id.txtLastName);
        final String lastName = txtLastName.getText().toString();
        EditText txtCurrentEmail = (EditText)findViewById(R.id.txtCurrentEmail);
        final String email = txtCurrentEmail.getText().toString();
        EditText txtNewPassword = (EditText)findViewById(R.id.txtNewPassword);
        final String newPassword = txtNewPassword.getText().toString();
        TextView txtBirthDate = (TextView)findViewById(R.id.txtBirthDate);
        final String birthDate = txtBirthDate.getText().toString();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtFirstName.getWindowToken(), 0);
        if ( firstName.length() == 0 ) {
            txtFirstName.setError(getResources().getString(R.string.str_enter_first_name));
        } else {
            txtFirstName.setError(null);
            if ( lastName.length() == 0 ) {
                txtLastName.setError(getResources().getString(R.string.str_enter_last_name));
            } else {
                txtLastName.setError(null);

                // Calling API for update profile details
                TrackEventsUtil.trackEvent(mCtx, "API call", "update_user_profile", "A0018", (long) 100);
                RequestParams params = new RequestParams();
                params.put("k", userDetailObj.getK());
                params.put("c", userDetailObj.getC());
                params.put("first_name", firstName);
                params.put("last_name", lastName);
                params.put("email", email);
                params.put("password", newPassword);
                params.put("gender", mGender);
                params.put("r_status", mMaritalStatus);
                params.put("birth_date", birthDate);
                params.put("op", "update_user_profile");
                params.put("is_mobile", "1");
                params.put("request_from", "3");
                params.put("lang", persistLangHelper.getCurrentPersistLang());
                AndroidAsyncHttp.post(mCtx, getString(R.string.api_profile_url), params, new JsonHttpResponseHandler(){
                    @Override
                    public void onStart() {
                        super.onStart();
                        prgDialog.setMessage(getString(R.string.str_update_profile_details));
                        prgDialog.show();
                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        try {
                            prgDialog.dismiss();
                            String result = response.getString("result");
                            if (result.equalsIgnoreCase("success")) {
                                TrackEventsUtil.trackEvent(mCtx, "API call", "update_user_profile", "A0018", (long) 200);

                                // The local display name is rebuilt as first name, a space and
                                // last name, not taken from the display-name field.
                                dbHelper.updateDisplayName(firstName+" "+lastName);
                                JSONObject data = response.getJSONObject("data");
                                int emailUpdateFlag = data.getInt("email_success");
                                int passwordUpdateFlag = data.getInt("password_success");

                                // The flags are checked in order. A failed email change
                                // (email_success 0) shows its message and stops there, even if the
                                // password changed. Otherwise password_success 1 signs the user
                                // out locally: the stored user is deleted, the loginComplete flag
                                // is cleared, the launcher is started and this screen finishes
                                // with RESULT_OK. Any other combination toasts the server message.
                                if (emailUpdateFlag == 0) {
                                    String emailMessage = data.getString("email_message");
                                    Toast.makeText(mCtx, emailMessage, Toast.LENGTH_LONG).show();

                                } else if (passwordUpdateFlag == 1) {

                                    dbHelper.deleteUserDetail();
                                    // clear login complete flag
                                    SharedPreferences sharedPrefsLoginComplete = getSharedPreferences("loginComplete", MODE_PRIVATE);
                                    // commit writes synchronously, so the cleared flag is on disk
                                    // before LauncherActivity starts.
                                    sharedPrefsLoginComplete.edit().clear().commit();

                                    Intent loginActInt = new Intent(mCtx, LauncherActivity.class);
                                    startActivity(loginActInt);
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    Toast.makeText(mCtx, response.getString("message"), Toast.LENGTH_LONG).show();
                                }

                            } else if (response.has("error") && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                                logoutUserAndShowAlertDialog();
                            } else {
                                TrackEventsUtil.trackEvent(mCtx, "API call", "update_user_profile", "A0018", (long) 300);
                                Toast.makeText(mCtx, response.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A malformed body here gets an update-specific message instead of the
                            // generic invalid-response text.
                            Toast.makeText(mCtx, getString(R.string.str_update_failed_invalid_message), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                        try {
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        TrackEventsUtil.trackEvent(mCtx, "API call", "update_user_profile", "A0018", (long) 400);
                        String message = throwable.getMessage()+": "+statusCode;
                        switch (statusCode) {
                            case 404:
                                message = getString(R.string.str_error_404);
                                break;
                            case 500:
                                message = getString(R.string.str_error_500);
                                break;
                            case 0:
                                message = getString(R.string.str_error_0);
                                break;
                        }
                        try {
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        TrackEventsUtil.trackEvent(mCtx, "API call", "update_user_profile", "A0018", (long) 400);
                        String message = throwable.getMessage()+": "+statusCode;
                        switch (statusCode) {
                            case 404:
                                message = getString(R.string.str_error_404);
                                break;
                            case 500:
                                message = getString(R.string.str_error_500);
                                break;
                            case 0:
                                message = getString(R.string.str_error_0);
                                break;
                        }
                        try {
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Opens the photo-options spinner as if tapped; the spinner listener then starts the chosen
     * flow.
     */
    public void onUpdateProfilePic(View view) {
        if(cmbPhotoOption != null) {
            cmbPhotoOption.performClick();
        }
    }

    /**
     * Camera flow behind two runtime permissions requested one after the other: read storage
     * first, then camera. If a Dexter request is already running, the whole flow is skipped but
     * the tap is still tracked. With both granted and an app available to handle capture, a temp
     * file is created and passed as EXTRA_OUTPUT; if the file cannot be created, no intent is
     * sent.
     */
    public void onTakePhoto() {
        if (!Dexter.isRequestOngoing()) {
            Dexter.checkPermission(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    // If Dexter still reports a request in progress, the camera check is not
                    // started and nothing more happens for this tap.
                    if (Dexter.isRequestOngoing()) {
                        return;
                    }
                    Dexter.checkPermission(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response1) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Ensure that there's a camera activity to handle the intent
                            if (takePictureIntent.resolveActivity(mCtx.getPackageManager()) != null) {
                                // Create the File where the photo should go
                                photoFile = null;
                                try {
                                    // An IOException leaves photoFile null, which the next check
                                    // reports with a toast instead of starting the camera.
                                    photoFile = createImageFile();
                                } catch (IOException ex) {
                                    // Error occurred while creating the File
                                }
                                // Continue only if the File was successfully created
                                if (photoFile != null) {
                                    // Uri.fromFile gives a file URI into storageDir;
                                    // ImageProcessor later relies on photoFile still naming this
                                    // same file.
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                                } else {
                                    Toast.makeText(mCtx, getString(R.string.str_error_occured_try_again), Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            // A permanent denial can only be reversed in system settings, so the
                            // help dialog opens the app's details page there; an ordinary denial
                            // only shows a toast.
                            if (response.isPermanentlyDenied()) {
                                showHelpAlertDialog(getString(R.string.str_allow_camera), getString(R.string.str_enable_camera), getString(R.string.str_go_to_settings));
                            } else {
                                Toast.makeText(mCtx, getString(R.string.str_enable_camera_permission), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // The rationale dialog closes only through its button, which calls
                            // continuePermissionRequest so Dexter goes on to show the system
                            // prompt.
                            showAllowAlertDialog(token, getString(R.string.str_allow_camera), getString(R.string.str_camera_is_required), getString(R.string.str_ok));
                        }
                    }, Manifest.permission.CAMERA);
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    if (response.isPermanentlyDenied()) {
                        showHelpAlertDialog(getString(R.string.str_allow_storage_access), getString(R.string.str_enable_storage), getString(R.string.str_go_to_settings));
                    } else {
                        Toast.makeText(mCtx, R.string.str_storage_permission_is_required_to_take_photo, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    showAllowAlertDialog(token, getString(R.string.str_allow_storage_access), getString(R.string.str_storage_access_is_required_camera), getString(R.string.str_ok));
                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Capture photo tapped", "B0048", (long)-1);
    }

    public void onChoosePhoto() {
        if (!Dexter.isRequestOngoing()) {
            Dexter.checkPermission(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    // Pick Photo from Gallery
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK_IMAGE);
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    if (response.isPermanentlyDenied()) {
                        showHelpAlertDialog(getString(R.string.str_allow_storage_access), getString(R.string.str_enable_storage), getString(R.string.str_go_to_settings));
                    } else {
                        Toast.makeText(mCtx, getString(R.string.str_gallery_required_to_take_photo), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    showAllowAlertDialog(token, getString(R.string.str_allow_storage_access), getString(R.string.str_storage_access_is_required), getString(R.string.str_ok));
                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE);
            TrackEventsUtil.trackEvent(mCtx, "Button tap", "Choose photo tapped", "B0049", (long)-1);
        }
    }

    /**
     * Returns the image in f decoded at reduced size, or null after a toast if anything fails. A
     * first pass with inJustDecodeBounds reads only the dimensions. The second pass decodes with
     * inSampleSize set to the smallest power of two that brings the longer side to 2160 or below.
     */
    private Bitmap decodeFile(File f) {
        Bitmap b= null;
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(f);
            try {
                BitmapFactory.decodeStream(fis, null, o);
            } finally {
                fis.close();
            }
            // The stream is closed and reopened because the bounds-only pass has already consumed
            // it.

            int scale = 1;
            if (o.outHeight > Constants.IMAGE_MAX_SIZE || o.outWidth > Constants.IMAGE_MAX_SIZE) {
                // scale = 2 to the power ceil(log(2160/max) / log 0.5). For a 4000 px side,
                // 2160/4000 = 0.54, the ratio is about 0.89, ceil gives 1 and scale is 2, so about
                // 2000 px. For a 5000 px side, 0.432 gives about 1.21, ceil gives 2 and scale is
                // 4, so about 1250 px. Exactly 2160 px skips this block and stays at scale 1.
                scale = (int)Math.pow(2, (int) Math.ceil(Math.log(Constants.IMAGE_MAX_SIZE /
                        (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(f);
            try {
                b = BitmapFactory.decodeStream(fis, null, o2);
            } finally {
                fis.close();
            }

        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getBaseContext(), getString(R.string.str_error_while_selecting_image), Toast.LENGTH_LONG).show();
                }
            });
            b = null;
        }
        return b;
    }

    /**
     * Creates an empty JPEG file with a unique name in storageDir for the camera, making the
     * folder first if needed. It also records the name without the random part in
     * mCurrentImageFileName for the later private copy.
     */
    private File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String imageFileName = "IMG_" + timeStamp;
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        mCurrentImageFileName = imageFileName+".jpg";

        return image;
    }

    /**
     * Copies src to dst with one transferTo call from position 0 over the whole source size,
     * creating or truncating dst. Both channels are closed in the finally block even when the
     * transfer throws.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Posts the processed file as a multipart field, with a MIME type guessed from its path, using
     * op upload_file on the auth endpoint. A file that cannot be opened when added to the params
     * raises FileNotFoundException, which shows a toast. On success the response's msg object
     * describes the stored file, and its six fields are passed unchanged to updateProfileImage.
     */
    public void uploadImage(File inputFile) {

        TrackEventsUtil.trackEvent(mCtx, "API call", "upload_file", "A0019", (long) 100);
        // Calling REST
        try {
            RequestParams params = new RequestParams();
            params.put("c", userDetailObj.getC());
            params.put("k", userDetailObj.getK());
            params.put("file", inputFile, getMimeType(inputFile.getAbsolutePath()));
            params.put("op", "upload_file");
            params.put("request_from", "3");
            params.put("lang", persistLangHelper.getCurrentPersistLang());

            AndroidAsyncHttp.post(mCtx, getString(R.string.api_auth_url), params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    prgDialog.setMessage(getString(R.string.str_updating_profile_picture));
                    prgDialog.show();
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        prgDialog.dismiss();

                        // Success here is signalled by the absence of an error key rather than by
                        // a result field. An error body either logs out on timeout or shows
                        // data.msg.
                        if (response.has("error")) {
                            // It is an error condition.. We will get error details in JSON Object
                            String message = "";
                            String result = response.getJSONObject("data").getString("result");
                            if (result.equalsIgnoreCase("timeout")) {
                                logoutUserAndShowAlertDialog();
                            } else {
                                message = response.getJSONObject("data").getString("msg");
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            TrackEventsUtil.trackEvent(mCtx, "API call", "upload_file", "A0019", (long) 200);
                            JSONObject responseObj = response.getJSONObject("msg");
                            String fileName = responseObj.getString("file_name");
                            String filePath = responseObj.getString("file_path");
                            String fileExt = responseObj.getString("file_ext");
                            String fileSize = responseObj.getString("file_size");
                            String lotId = responseObj.getString("lot_id");
                            String subPath = responseObj.getString("lot_sub_path");


                            // Chains the second request; the dialog dismissed above is not shown
                            // again for it.
                            updateProfileImage(fileName, filePath, fileExt, fileSize, lotId, subPath);
                        }

                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.str_text_invalid_response_from_server), Toast.LENGTH_LONG).show();
                        TrackEventsUtil.trackEvent(mCtx, "API call", "upload_file", "A0019", (long) 300);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        prgDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    TrackEventsUtil.trackEvent(mCtx, "API call", "upload_file", "A0019", (long) 400);
                    String message = throwable.getMessage()+": "+statusCode;
                    switch (statusCode) {
                        case 404:
                            message = getString(R.string.str_error_404);
                            break;
                        case 500:
                            message = getString(R.string.str_error_500);
                            break;
                        case 0:
                            message = getString(R.string.str_error_0);
                            break;
                    }
                    try {
                        prgDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    String message = "";
                    TrackEventsUtil.trackEvent(mCtx, "API call", "upload_file", "A0019", (long) 400);
                    message = throwable.getMessage()+": "+statusCode;
                    switch (statusCode) {
                        case 404:
                            message = getString(R.string.str_error_404);
                            break;
                        case 500:
                            message = getString(R.string.str_error_500);
                            break;
                        case 0:
                            message = getString(R.string.str_error_0);
                            break;
                    }
                    try {
                        prgDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                }
            });
        }  catch (FileNotFoundException e1) {
            Toast.makeText(getApplicationContext(), getString(R.string.str_error_occured_try_again), Toast.LENGTH_LONG).show();
            try {
                prgDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up a MIME type from the extension of the path; for example, a path ending in .jpg
     * gives image/jpeg. With no recognised extension the result is null.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Second step of a photo change: tells the profile endpoint which uploaded file to use,
     * passing on the upload's name, path, extension, size, lot id and sub path. It has no onStart,
     * so no progress dialog appears for this call, and the dismiss calls below only matter if one
     * is still showing.
     */
    private void updateProfileImage(String fileName, String filePath, String fileExt, String fileSize, String lotId, String subPath) {
        TrackEventsUtil.trackEvent(mCtx, "API call", "updateprofileimage", "A0020", (long) 100);
        RequestParams params = new RequestParams();
        params.put("c", userDetailObj.getC());
        params.put("k", userDetailObj.getK());
        params.put("file_name", fileName);
        params.put("file_path", filePath);
        params.put("file_ext", fileExt);
        params.put("file_size", fileSize);
        params.put("lot_id", lotId);
        params.put("sub_path", subPath);
        params.put("op", "updateprofileimage");
        params.put("request_from", "3");
        params.put("lang", persistLangHelper.getCurrentPersistLang());
        AndroidAsyncHttp.post(mCtx, getString(R.string.api_profile_url), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    prgDialog.dismiss();
                    if (response.has("error")) {
                        // It is an error condition.. We will get error details in JSON Object
                        String message = "";
                        String result = response.getJSONObject("data").getString("result");
                        if (result.equalsIgnoreCase("timeout")) {
                            logoutUserAndShowAlertDialog();
                        } else {
                            message = response.getJSONObject("data").getString("msg");
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(mCtx, getString(R.string.str_successfully_changed_profile_picture), Toast.LENGTH_LONG).show();
                        // The reloaded address comes from the stored UserDetail, not from this
                        // response; the timestamp forces Picasso to fetch it again.
                        String profilePicUrl = userDetailObj.getProfilePicUrl();
                        profilePicUrl += ("&t=" + System.currentTimeMillis());
                        CircleImageView imgProfilePic = (CircleImageView) findViewById(R.id.imgProfilePic);
                        Picasso picassoObj = Picasso.with(mCtx);
                        picassoObj.load(profilePicUrl).placeholder(R.drawable.progress_animation).error(R.drawable.placeholder_image).noFade().into(imgProfilePic);
                        // Static flag set for TabTickets after the picture change succeeds.
                        TabTickets.isProfilePicRefreshRequired = true;
                        TrackEventsUtil.trackEvent(mCtx, "API call", "updateprofileimage", "A0020", (long) 200);
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.str_txt_invalid_response_from_server), Toast.LENGTH_LONG).show();
                    TrackEventsUtil.trackEvent(mCtx, "API call", "updateprofileimage", "A0020", (long) 300);
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                TrackEventsUtil.trackEvent(mCtx, "API call", "updateprofileimage", "A0020", (long) 400);
                String message = throwable.getMessage()+": "+statusCode;
                switch (statusCode) {
                    case 404:
                        message = getString(R.string.str_error_404);
                        break;
                    case 500:
                        message = getString(R.string.str_error_500);
                        break;
                    case 0:
                        message = getString(R.string.str_error_0);
                        break;
                }
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                TrackEventsUtil.trackEvent(mCtx, "API call", "updateprofileimage", "A0020", (long) 400);
                String message = throwable.getMessage()+": "+statusCode;
                switch (statusCode) {
                    case 404:
                        message = getString(R.string.str_error_404);
                        break;
                    case 500:
                        message = getString(R.string.str_error_500);
                        break;
                    case 0:
                        message = getString(R.string.str_error_0);
                        break;
                }
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Permission rationale dialog built from the shared OK layout. It cannot be cancelled, so its
     * single button is the only way out, and that button resumes the pending Dexter request
     * through the token; a null token just closes the dialog.
     */
    private void showAllowAlertDialog(final PermissionToken token, String title, String content, String buttonText) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mCtx);
        LayoutInflater inflater = this.getLayoutInflater();
        final View view = inflater.inflate(R.layout.alert_dialog_ok, null);
        builder.setView(view)
                .setCancelable(false);
        final android.support.v7.app.AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView)view.findViewById(R.id.lblTitle);
        lblTitle.setText(title);
        TextView lblContent = (TextView)view.findViewById(R.id.lblContent);
        lblContent.setText(content);
        Button btnPositive = (Button)view.findViewById(R.id.btnPositive);
        btnPositive.setText(buttonText);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (token != null) {
                    token.continuePermissionRequest();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Uses the same layout for a permanently denied permission, but this dialog can be dismissed
     * normally. Its button opens this app's system details screen, addressed by a package URI
     * built from the package name.
     */
    private void showHelpAlertDialog(String title, String content, String buttonText) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mCtx);
        LayoutInflater inflater = this.getLayoutInflater();
        final View view = inflater.inflate(R.layout.alert_dialog_ok, null);
        builder.setView(view);
        final android.support.v7.app.AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView)view.findViewById(R.id.lblTitle);
        lblTitle.setText(title);
        TextView lblContent = (TextView)view.findViewById(R.id.lblContent);
        lblContent.setText(content);
        Button btnPositive = (Button)view.findViewById(R.id.btnPositive);
        btnPositive.setText(buttonText);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", mCtx.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        alertDialog.show();
    }

    /**
     * Runs when the server reports a timed-out session, and only if clearApplicationData returns
     * true; otherwise nothing is cleared and no dialog appears. On success it releases the
     * database helper instance, cancels three alarms, removes all geofences, and clears several
     * preference files with commit. It then shows a non-cancelable session-expired dialog.
     */
    private void logoutUserAndShowAlertDialog() {
        // destroy all sessions
        Dalnovan appInstance = Dalnovan.getInstance();
        boolean result = appInstance.clearApplicationData();
        if (result) {
            // remove database instance
            DatabaseHelper.releaseInstance();



            // cancel alarm receivers
            Alarm alarm = new Alarm();
            alarm.cancelAlarm(mCtx);
            BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
            backgroundLocationReceptor.cancelAlarm(mCtx);
            NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();
            notifiedLocationCleaner.cancelAlarm(mCtx);
            // unregister all geofence
            GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);
            // Each file is cleared with commit, which writes synchronously, so all of them are
            // empty before the dialog can send the user to LoginActivity.
            SharedPreferences sharedPrefs = getSharedPreferences("SyncDate", MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();
            // clear login complete flag
            SharedPreferences sharedPrefsLoginComplete = getSharedPreferences("loginComplete", MODE_PRIVATE);
            sharedPrefsLoginComplete.edit().clear().commit();
            // clear reset sync data
            SharedPreferences sharedPrefsResetSyncData = getSharedPreferences("resetSyncData", MODE_PRIVATE);
            sharedPrefsResetSyncData.edit().clear().commit();
            // clear last login Ts
            SharedPreferences sharedPrefsLastLoginTs = getSharedPreferences("lastLoginTs", MODE_PRIVATE);
            sharedPrefsLastLoginTs.edit().clear().commit();
            // clear reverify otp
            SharedPreferences sharedPrefsReverifyOtp = getSharedPreferences("reverifyOtp", MODE_PRIVATE);
            sharedPrefsReverifyOtp.edit().clear().commit();
            // clear otp length
            SharedPreferences sharedPrefsOtpLength = getSharedPreferences("otpLength", MODE_PRIVATE);
            sharedPrefsOtpLength.edit().clear().commit();

            android.support.v7.app.AlertDialog.Builder builder =  new android.support.v7.app.AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            final View view = inflater.inflate(R.layout.alert_dialog_ok, null);
            builder.setView(view)
                    .setCancelable(false);
            final android.support.v7.app.AlertDialog alertDialog = builder.create();

            TextView lblTitle = (TextView)view.findViewById(R.id.lblTitle);
            lblTitle.setText(R.string.str_session_expired);
            TextView lblContent = (TextView)view.findViewById(R.id.lblContent);
            lblContent.setText(R.string.str_your_session_has_expired_please_login_again);
            Button btnPositive = (Button)view.findViewById(R.id.btnPositive);
            btnPositive.setText(R.string.str_ok);
            // OK sets result code 3000 for the caller, finishes this screen and opens
            // LoginActivity; since the dialog cannot be cancelled, this is the only way out of it.
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    setResult(Constants.RESULT_SESSION_EXPIRED);
                    finish();
                    Intent loginActivityIntent = new Intent(mCtx, LoginActivity.class);
                    startActivity(loginActivityIntent);
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Bundles the request code and result intent so onActivityResult can pass both through
     * AsyncTask's single parameter type; data may be null for a camera result.
     */
    private static class ImageProcessorParams {
        int requestCode;
        Intent data;

        ImageProcessorParams(int requestCode, Intent data) {
            this.requestCode = requestCode;
            this.data = data;
        }
    }

    /**
     * Turns a camera or gallery result into a downscaled JPEG in the app's private files folder,
     * then starts the upload. Only params[0] is read. The background step works on activity fields
     * that the UI thread also touches (photoFile, mCurrentImageFileName and
     * mCurrentImageFilePath). onPostExecute uploads whatever mCurrentImageFilePath holds when that
     * step ends.
     */
    private class ImageProcessor extends AsyncTask<ImageProcessorParams, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            prgDialog.setMessage(getString(R.string.str_processing_image_please_wait));
            prgDialog.show();
        }

        @Override
        protected Void doInBackground(ImageProcessorParams... params) {

            int requestCode = params[0].requestCode;
            Intent data = params[0].data;

            // Camera branch: the capture is copied into getFilesDir under mCurrentImageFileName
            // and decoded scaled. The copy is then deleted and the bitmap written back to the same
            // path as JPEG at quality 100, after which the external temp file is removed. If
            // decoding returns null, the compress call throws and the catch leaves
            // mCurrentImageFilePath null, as cleared at the start of this branch.
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                mCurrentImageFilePath = null;
                try {
                    if (photoFile != null) {
                        File out = new File(getFilesDir(), mCurrentImageFileName);
                        copyFile(photoFile, out);
                        Bitmap bitmap = decodeFile(out);
                        out.delete();
                        OutputStream os = new FileOutputStream(out);
                        try {
                            // Re-encode the scaled bitmap as JPEG
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                            os.flush();
                        } finally {
                            os.close();
                        }
                        // The external folder removal is tried only once the capture file is gone,
                        // and it succeeds only if nothing else remains in the folder.
                        if (photoFile.delete()) {
                            photoFile = null;
                            storageDir.delete();
                        }
                        mCurrentImageFilePath = out.getAbsolutePath();
                    }
                } catch (Exception e){

                }
            } else if (requestCode == REQUEST_PICK_IMAGE) {
                // Gallery branch: GetFilePathFromDevice turns the content URI into a filesystem
                // path, and a null path skips processing and ends in the error toast. The path is
                // first set to the source file, so if copying or decoding fails afterwards, the
                // unscaled original is what gets uploaded.
                if (data != null) {
                    if (data.getData() != null) {
                        try {
                            Uri uri = data.getData();
                            mCurrentImageFilePath = GetFilePathFromDevice.getPath(mCtx, uri);
                            if (mCurrentImageFilePath != null) {
                                File imageFile = new File(mCurrentImageFilePath);
                                // Whitespace is removed from the copy's name and its extension
                                // set to .jpg to match the re-encoded content, so My Photo 1.png
                                // becomes MyPhoto1.jpg; that name is what later reaches
                                // getMimeType and the upload.
                                String imageFileName = imageFile.getName().replaceAll("\\s+","").replaceAll("\\.[^.]*$", "") + ".jpg";
                                File outputFile = new File(getFilesDir(), imageFileName);
                                copyFile(imageFile, outputFile);
                                Bitmap bitmap = decodeFile(outputFile);
                                outputFile.delete();
                                OutputStream os = new FileOutputStream(outputFile);
                                try {
                                    // Re-encode the scaled bitmap as JPEG
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                    os.flush();
                                } finally {
                                    os.close();
                                }

                                mCurrentImageFilePath = outputFile.getAbsolutePath();

                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            prgDialog.dismiss();
            if (mCurrentImageFilePath != null) {
                File imageFile = new File(mCurrentImageFilePath);
                uploadImage(imageFile);
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.str_something_went_wrong), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows the fullscreen ad page in its WebView with JavaScript on and caching off, so every
     * show fetches the page fresh. A navigation to any address other than fullscreenAdUrl is
     * handed to another app through ACTION_VIEW and kept out of the WebView. A page or HTTP error
     * hides the view; otherwise it stays visible until the page calls the JavaScript interface.
     */
    private void loadFullscreenAd() {
        WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
        WebSettings webviewSettings = wvFullscreenAdContainer.getSettings();
        webviewSettings.setJavaScriptEnabled(true);
        webviewSettings.setAppCacheEnabled(false);
        webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wvFullscreenAdContainer.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The comparison ignores case but covers the whole URL, hotspotname query
                // included, so the same page with any other query opens outside the WebView.
                if(url.equalsIgnoreCase(fullscreenAdUrl)) {
                    return false;
                } else {
                    // look for apps which can handle this
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad shouldOverrideUrlLoading", "P0217", -1L);
                    return true;
                }
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The non-cancelable progress dialog covers the ad while it loads and stays until
                // the page finishes or fails.
                prgDialog.setMessage(getString(R.string.str_loading_please_wait));
                prgDialog.show();
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad request", "P0056", (long)-1);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {}
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad onPageFinished", "P0218", -1L);
            }
            // The framework calls this WebResourceRequest overload only on API 23 and later.
            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (!request.isForMainFrame()) return;
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {}
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad error", "P0057", (long)-1);
                WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
                if (wvFullscreenAdContainer != null) {
                    if (wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                        wvFullscreenAdContainer.setVisibility(View.GONE);
                    }
                }
            }

            @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (!request.isForMainFrame()) {
                    return;
                }
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {}
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad error", "P0057", (long)-1);
                WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
                if (wvFullscreenAdContainer != null) {
                    if (wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                        wvFullscreenAdContainer.setVisibility(View.GONE);
                    }
                }
            }
        });
        wvFullscreenAdContainer.clearCache(true);
        wvFullscreenAdContainer.loadUrl(fullscreenAdUrl);
        // The bridge object is registered under the name JoispotAdJSInterface, the name the page's
        // JavaScript calls it by; the banner view gets an instance of the same class.
        wvFullscreenAdContainer.addJavascriptInterface(new EditProfileActivity.JoispotAdJSInterface(), "JoispotAdJSInterface");
        wvFullscreenAdContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Connectivity probe: a GET to check_internet_url through a new client with a 5000 ms timeout.
     * Only a successful response loads the ad; a failure is only tracked.
     */
    private void checkInternetStatusForFullscreenAd() {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = getString(R.string.check_internet_url);
        client.setTimeout(5000);
        TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad check internet request", "P0053", -1L);
        client.get(mCtx, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad check internet success", "P0054", -1L);
                // Show Fullscreen Ad
                if (isFinishing()) return;
                loadFullscreenAd();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failed to connect to internet
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad check internet failure", "P0055", -1L);
            }
        });
    }

    /**
     * The same probe for the banner. It runs only from onCreate, so a banner that fails here is
     * not retried on resume.
     */
    private void checkInternetStatusForBannerAd() {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = getString(R.string.check_internet_url);
        client.setTimeout(5000);
        TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet request", "P0095", -1L);
        client.get(mCtx, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet success", "P0096", -1L);
                // Show Banner Ad
                if (isFinishing()) return;
                loadBannerAd();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failed to connect to internet
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet failure", "P0097", -1L);
            }
        });
    }

    /**
     * Loads the banner page only when keyShowBannerAd in configVars is 1, its default; any other
     * value hides the view. Navigations away from bannerAdUrl open in another app, and page or
     * HTTP errors hide the banner.
     */
    private void loadBannerAd() {
        final WebView wvBannerAdContainer = (WebView) findViewById(R.id.wvBannerAdContainer);
        SharedPreferences sharedPrefs = getSharedPreferences("configVars", MODE_PRIVATE);
        int showBannerAd = sharedPrefs.getInt("keyShowBannerAd", Constants.DEFAULT_SHOW_BANNER_AD);
        if (showBannerAd == 1) {
            WebSettings webviewSettings = wvBannerAdContainer.getSettings();
            webviewSettings.setJavaScriptEnabled(true);
            webviewSettings.setAppCacheEnabled(false);
            webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            wvBannerAdContainer.loadUrl(bannerAdUrl);
            wvBannerAdContainer.setVisibility(View.VISIBLE);
            wvBannerAdContainer.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad request", "P0098", -1L);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if(url.equalsIgnoreCase(bannerAdUrl)) {
                        return false;
                    } else {
                        // look for apps which can handle this
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                        TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad shouldOverrideUrlLoading", "P0213", -1L);
                        return true;
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad onPageFinished", "P0214", -1L);
                }

                @TargetApi(android.os.Build.VERSION_CODES.M)
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    if (!request.isForMainFrame()) return;
                    TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad error", "P0099", -1L);
                    WebView wvBannerAdContainer = (WebView) findViewById(R.id.wvBannerAdContainer);
                    if (wvBannerAdContainer != null) {
                        if (wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                            wvBannerAdContainer.setVisibility(View.GONE);
                        }
                    }
                }

                @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    if (!request.isForMainFrame()) return;
                    TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad error", "P0099", -1L);
                    WebView wvBannerAdContainer = (WebView) findViewById(R.id.wvBannerAdContainer);
                    if (wvBannerAdContainer != null) {
                        if (wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                            wvBannerAdContainer.setVisibility(View.GONE);
                        }
                    }
                }
            });

            // The banner gets the same bridge, but the bridge's no-argument callbacks act on the
            // fullscreen view; only onNoAdvert with adtype 1 hides the banner.
            wvBannerAdContainer.addJavascriptInterface(new EditProfileActivity.JoispotAdJSInterface(), "JoispotAdJSInterface");
        } else {
            wvBannerAdContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Methods that the ad pages' JavaScript can call. The bridge runs them off the UI thread, so
     * view changes are posted with runOnUiThread. JavaScript picks an overload by argument count.
     * The no-argument forms always hide the fullscreen view, the three-argument forms act only
     * when adtype is 2, and onNoAdvert with an adtype hides the banner for 1 and the fullscreen
     * view for 2.
     */
    public class JoispotAdJSInterface {

        @JavascriptInterface
        public void onAdSkip() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
                    if (wvFullscreenAdContainer != null) {
                        if (wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                            wvFullscreenAdContainer.setVisibility(View.GONE);
                        }
                    }

                }
            });
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad skip", "P0050", -1L);
        }
        @JavascriptInterface
        public void onAdSkip(String adtype, String location, String vendorname) {
            // Any adtype other than 2 is ignored entirely: no view change, no dialog dismissal and
            // no tracking.
            if (adtype.equalsIgnoreCase("2")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
                        if (wvFullscreenAdContainer != null) {
                            if (wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                                wvFullscreenAdContainer.setVisibility(View.GONE);
                            }
                        }

                    }
                });
                if (prgDialog != null && prgDialog.isShowing()) {
                    prgDialog.dismiss();
                }
                // The adtype, location and vendorname values are built into the tracked action
                // text.
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad skip with params :  adtype :" + adtype + " location :" + location + " vendorname :" + vendorname, "P0219", -1L);
            }
        }
        @JavascriptInterface
        public void onAdComplete() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
                    if (wvFullscreenAdContainer != null) {
                        if (wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                            wvFullscreenAdContainer.setVisibility(View.GONE);
                        }
                    }
                }
            });
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad complete", "P0051", -1L);
        }
        @JavascriptInterface
        public void onAdComplete(String adtype,String location,String vendorname) {
            // Mirrors the three-argument onAdSkip: only adtype 2 hides the fullscreen view and
            // closes the dialog.
            if (adtype.equalsIgnoreCase("2")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
                        if (wvFullscreenAdContainer != null) {
                            if (wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                                wvFullscreenAdContainer.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                if (prgDialog != null && prgDialog.isShowing()) {
                    prgDialog.dismiss();
                }
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad complete with params :  adtype :" + adtype + " location :" + location + " vendorname :" + vendorname, "P0215", -1L);
            }
        }
        @JavascriptInterface
        public void onNoAdvert() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
                    if (wvFullscreenAdContainer != null) {
                        if (wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                            wvFullscreenAdContainer.setVisibility(View.GONE);
                        }
                    }

                }
            });
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            TrackEventsUtil.trackEvent(mCtx, "Advert", "No advert", "P0076", -1L);
        }
        @JavascriptInterface
        public void onNoAdvert(String adtype) {
            // Adtype 1 targets the banner and 2 the fullscreen view. For any adtype, unknown ones
            // included, the progress dialog is still closed below.
            if (adtype.equalsIgnoreCase("1")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebView wvBannerAdContainer = (WebView) findViewById(R.id.wvBannerAdContainer);
                        if (wvBannerAdContainer != null) {
                            if (wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                                wvBannerAdContainer.setVisibility(View.GONE);
                            }
                        }

                    }
                });
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner no ad with params : adtype:" + adtype, "P0220", -1L);
            } else if (adtype.equalsIgnoreCase("2")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
                        if (wvFullscreenAdContainer != null) {
                            if (wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                                wvFullscreenAdContainer.setVisibility(View.GONE);
                            }
                        }

                    }
                });
                TrackEventsUtil.trackEvent(mCtx, "Advert", "FullScreen no ad with params : adtype:" + adtype, "P0216", -1L);
            }
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
        }
    }
}
