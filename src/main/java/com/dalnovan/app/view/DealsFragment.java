/*
 * Shows a location-based, paged list of deals that can be switched between one and two columns and
 * filtered by category, or a countdown screen while deals are not yet released. After the activity
 * is created, checkDealsStatus reads a cached release status or fetches it, and
 * checkAndSetDealsStatus then shows the countdown, rebinds deals already loaded, or starts
 * initializeDeals. initializeDeals makes sure location permission and a location fix exist,
 * getDeals posts the request, and DealsDataSaver parses the reply off the main thread and merges
 * it into finalMyDalaDealsList, which every adapter binds. Scrolling to the end asks for the next
 * page, with listLoadingFlag and pageNumber guarding against repeats and releasePageRequest
 * rolling them back on failure. Category choices collect in a pending list inside the dialog and
 * become the request's comma-joined filter only on Apply.
 */
package com.dalnovan.app.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnovan.app.R;
import com.dalnovan.app.adapters.DealsListAdapter;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocationHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.model.MyDalaCategory;
import com.dalnovan.app.model.MyDalaDeals;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.network.AndroidAsyncHttp;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.TrackEventsUtil;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnDealsFragmentInteractionListener, which onAttach enforces.
 * Loaded deals, categories, filter and paging state live in fields, so they outlast a rebuilt view
 * and onCreateView can rebind them without a network call.
 */
public class DealsFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach. Every call site checks for null, so a response that
     * arrives after the fragment is detached does not reach a host that is gone.
     */
    private OnDealsFragmentInteractionListener mListener;

    /**
     * The host activity, captured in onCreateView. Dialogs, preferences, toasts and all network
     * callbacks use it, so onCreateView must run before initializeDeals, getCategories or
     * checkDealsStatus.
     */
    private Context mCtx;
    /**
     * Fetched in onCreateView and fetched again lazily in initializeDeals and getCategories if it
     * is still null.
     */
    private DatabaseHelper dbHelper;

    /**
     * Source of the c and k values sent with every request. initializeDeals reloads it from the
     * database on each call, so a changed login is picked up on the next load.
     */
    private UserDetail userDetail;
    private PersistLangHelper persistLangHelper;

    /**
     * Every view lookup goes through this, including lookups made later in network and AsyncTask
     * callbacks.
     */
    private View rootView;
    private GridView listDeals;

    /**
     * Coordinates of the last deals request that got a successful HTTP response, handed to
     * ViewDealActivity with a tapped deal. They stay null until the first such response.
     */
    private String mLat, mLong;
    /**
     * Server's count of all deals for the current filter, written by DealsDataSaver on its
     * background thread. Scroll listeners stop requesting pages once the loaded list reaches it.
     */
    private int totalCount = 0;
    private boolean listLoadingFlag = false;
    /**
     * One-based page number that getDeals sends. Retry, Apply and a fresh load reset it to 1; a
     * value above 1 makes onPostExecute append instead of replacing.
     */
    private int pageNumber = 1;
    /**
     * The one list that every adapter and listener is built on. Page 1 replaces its contents and
     * later pages are appended, and since the object itself is never swapped, listeners that
     * captured it see every page.
     */
    private ArrayList<MyDalaDeals> finalMyDalaDealsList = new ArrayList<>();

    /**
     * Filled by getCategories, which appends, and read by showCategoriesDialog to build one
     * checkbox per category.
     */
    private ArrayList<MyDalaCategory> myDalaCategoriesArrayList = new ArrayList<>();
    /**
     * Category keys the user has applied; showCategoriesDialog uses them to pre-check boxes and to
     * seed the pending list.
     */
    private ArrayList<String> selectedCategoriesList = new ArrayList<>();
    /**
     * Edits made in the open dialog. They become the applied selection only when Apply is tapped;
     * closing the dialog leaves selectedCategoriesList as it was.
     */
    private ArrayList<String> pendingSelectedCategories = new ArrayList<>();
    /**
     * Checkboxes of the most recently built dialog, kept so Reset can uncheck them all.
     */
    private ArrayList<CheckBox> categoriesCheckboxList = new ArrayList<>();

    /**
     * Comma-joined form of selectedCategoriesList sent as categoryName. It is the empty string
     * until a filter is applied and again after Retry.
     */
    private String selectedCategories = "";

    /**
     * Static, so it is shared by every instance of this fragment. It is true between onResume and
     * onPause, and checkDealsStatus refreshes the screen from a status response only while it is
     * true.
     */
    private static boolean isFragmentVisible = false;

    public DealsFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments; all state is built up after creation.
     */
    public static DealsFragment newInstance() {
        DealsFragment fragment = new DealsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, fetches the helpers and user record, then either rebinds deals held
     * from an earlier view or shows the no-deals message. Loading itself is started from
     * onActivityCreated through checkDealsStatus.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_deals, container, false);

        // Must be set before dbHelper and persistLangHelper, since both are created from it.
        mCtx = getActivity();

        dbHelper = DatabaseHelper.getHelper(mCtx);

        this.userDetail = dbHelper.getUserDetail();
        persistLangHelper = new PersistLangHelper(mCtx);

        // When the view is rebuilt while the fragment still holds deals, the else branch rebinds
        // them without a network call. An empty list shows the no-deals message until
        // checkDealsStatus, run from onActivityCreated, starts a load.
        if (finalMyDalaDealsList == null) {
            pageNumber = 1;
            initializeDeals();
        } else {
            RelativeLayout layDealsLoader = (RelativeLayout) rootView.findViewById(R.id.layDealsLoader);
            if (finalMyDalaDealsList.size() > 0) {
                /* Deals */
                final ArrayList<MyDalaDeals> myDalaDealsArrayList = finalMyDalaDealsList;
                // The new adapter is built over the shared list and the current totalCount.
                DealsListAdapter dealsListAdapter = new DealsListAdapter(mCtx, myDalaDealsArrayList, totalCount);

                listDeals = (GridView) rootView.findViewById(R.id.gridview);

                listDeals.setAdapter(dealsListAdapter);
                // Cleared because the rebuilt grid has a new scroll listener, and it must be able
                // to request the next page.
                listLoadingFlag = false;

                listDeals.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Looks up the tapped deal by adapter position in the shared list.
                        MyDalaDeals myDalaDeal = myDalaDealsArrayList.get(position);

                        Intent viewDealIntent = new Intent(mCtx, ViewDealActivity.class);
                        // The deal goes across with its image JSON as a string and the coordinates
                        // of the last successful request. The activity starts it with
                        // REQUEST_EXIT, so the result is delivered to the activity, not to this
                        // fragment.
                        viewDealIntent.putExtra("dealObj", myDalaDeal);
                        viewDealIntent.putExtra("images", myDalaDeal.getImage().toString());
                        viewDealIntent.putExtra("latitude", mLat);
                        viewDealIntent.putExtra("longitude", mLong);
                        getActivity().startActivityForResult(viewDealIntent, Constants.REQUEST_EXIT);
                    }
                });

                listDeals.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                        // End-of-list test. For example, with 6 cells visible from index 14 in a
                        // grid of 20, 14 + 6 == 20 triggers a load. The non-zero check keeps an
                        // empty grid, where 0 + 0 == 0, from firing it.
                        if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
                            // listLoadingFlag stops repeated scroll callbacks from requesting the
                            // same page twice. The flag is cleared when a page that has items is
                            // bound in onPostExecute, or when the request fails. The size check
                            // stops paging once every deal the server counted is loaded.
                            if (listLoadingFlag == false && myDalaDealsArrayList.size() < totalCount) {
                                // Incremented before the call because getDeals reads pageNumber
                                // when it builds the request.
                                pageNumber++;
                                listLoadingFlag = true;
                                initializeDeals();
                            }
                        }
                    }
                });
            /* End */

                /* Toggle View */
                RelativeLayout layToggleViewContainer = (RelativeLayout) rootView.findViewById(R.id.layToggleViewContainer);
                final ImageView imgToggleView = (ImageView) rootView.findViewById(R.id.imgToggleView);
                final TextView lblToggleView = (TextView) rootView.findViewById(R.id.lblToggleView);
                layToggleViewContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A zero-distance smooth scroll halts any fling in progress before the
                        // column count changes.
                        listDeals.smoothScrollBy(0, 0);
                        int numOfCols = listDeals.getNumColumns();
                        // One column is list mode and anything else is grid mode. Each deal's
                        // listView and refreshRequired flags are set so the adapter redraws every
                        // row in the new layout after notifyDataSetChanged.
                        if (numOfCols == 1) {
                            /* Set to grid view */
                            for (int i = 0; i < myDalaDealsArrayList.size(); i++) {
                                myDalaDealsArrayList.get(i).setListView(false);
                                myDalaDealsArrayList.get(i).setRefreshRequired(true);
                            }
                            listDeals.setNumColumns(2);
                            dealsListAdapter.notifyDataSetChanged();
                            imgToggleView.setImageResource(R.drawable.ic_list_white);
                            lblToggleView.setText(R.string.str_list);
                        } else {
                            /* Set to list view */
                            for (int i = 0; i < myDalaDealsArrayList.size(); i++) {
                                myDalaDealsArrayList.get(i).setListView(true);
                                myDalaDealsArrayList.get(i).setRefreshRequired(true);
                            }
                            listDeals.setNumColumns(1);
                            dealsListAdapter.notifyDataSetChanged();
                            imgToggleView.setImageResource(R.drawable.ic_grid_white);
                            lblToggleView.setText(R.string.str_grid);
                        }
                    }
                });
            /* End */

            /* Categories */
                RelativeLayout layCategoriesContainer = (RelativeLayout) rootView.findViewById(R.id.layCategoriesContainer);
                layCategoriesContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCategoriesDialog();
                    }
                });

                // Categories are fetched only if none are loaded yet. The loader shown here is
                // hidden by getCategories' callbacks.
                if (myDalaCategoriesArrayList.size() == 0) {
                    layDealsLoader.setVisibility(View.VISIBLE);
                    getCategories();
                }
            /* End */

                showDealsContainer();
            } else {
                // Reached when the rebuilt view has no held deals, which is the normal case on
                // first creation.
                layDealsLoader.setVisibility(View.GONE);
                showErrorContainer(R.drawable.ic_no_items, R.string.str_didnt_find_deals);
            }
        }

        // Retry drops the category filter and reloads from page 1, so a failure tied to a filter
        // or a later page starts over cleanly.
        Button btnRetry = (Button) rootView.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageNumber = 1;
                selectedCategories = "";
                selectedCategoriesList.clear();
                initializeDeals();
            }
        });

        return rootView;
    }

    /**
     * checkDealsStatus runs here, after onCreateView, because checkAndSetDealsStatus looks up
     * views in rootView and uses mCtx.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        checkDealsStatus();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time with a
        // RuntimeException, not later when a session expires.
        if (context instanceof OnDealsFragmentInteractionListener) {
            mListener = (OnDealsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnDealsFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Lets a status response that arrives while the fragment is on screen update it at once.
        isFragmentVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        isFragmentVisible = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Package-private callback to the host. It is called only when a response reports a session
     * timeout.
     */
    interface OnDealsFragmentInteractionListener {
        void onSessionExpired();
    }

    /**
     * Shared by every category checkbox. The click callback fires after the box has toggled, so
     * isChecked is the new state, and the tag holds the MyDalaCategory set in
     * showCategoriesDialog. Only the pending list changes here.
     */
    private View.OnClickListener checkboxClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean checked = ((CheckBox) v).isChecked();
            final MyDalaCategory category = (MyDalaCategory) v.getTag();

            if (checked) {
                pendingSelectedCategories.add(category.getCategoryKey());
            } else {
                pendingSelectedCategories.remove(category.getCategoryKey());
            }
        }
    };

    /**
     * Shows the loader, then requests deals for pageNumber if location permission is granted,
     * location is enabled, a fix exists and a user record exists. Every path that does not reach
     * getDeals hides the loader; after dispatch, onPostExecute or a failure callback hides it.
     */
    public void initializeDeals() {
        final RelativeLayout layDealsLoader = (RelativeLayout) rootView.findViewById(R.id.layDealsLoader);
        // Shown first so each early exit below has to hide it.
        layDealsLoader.setVisibility(View.VISIBLE);

        // Check user has location permissions
        if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            /* Location permission granted */
            if (dbHelper == null) {
                // Reacquired in case onCreateView has not run on this instance.
                dbHelper = DatabaseHelper.getHelper(mCtx);
            }

            final LocationHelper locationHelper = new LocationHelper(mCtx);
            if (locationHelper.isLocationEnabled()) {
                // Reloaded on each call so the request uses the current user record.
                this.userDetail = dbHelper.getUserDetail();
                final Location location = locationHelper.getLocation();
                // A null fix or missing user record is treated like location being off.
                if (this.userDetail != null && location != null) {
                    SharedPreferences sharedPreferences = mCtx.getSharedPreferences("mobileNumber", 0);
                    // Empty string when no number has been stored.
                    final String mobileNumber = sharedPreferences.getString("keyMobileNumber", "");

                    getDeals(userDetail.getC(), userDetail.getK(),
                            String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
                            mobileNumber);
                } else {
                    // Undoes a scroll-triggered page increment so the next scroll asks for the
                    // same page again.
                    releasePageRequest();
                    layDealsLoader.setVisibility(View.GONE);
                    showErrorContainer(R.drawable.ic_payment_failure, R.string.str_enable_location_to_get_deals);
                }
            } else {
                releasePageRequest();
                layDealsLoader.setVisibility(View.GONE);
                showErrorContainer(R.drawable.ic_payment_failure, R.string.str_enable_location_to_get_deals);
            }
        } else {
            // The direct path needs both fine and coarse location, but the Dexter request below
            // asks only for fine location. A new request starts only when none is in progress;
            // otherwise the error container is shown.
            final boolean requestOngoing = Dexter.isRequestOngoing(); // check if any dexter requests are on going

            if (!requestOngoing) {
                Dexter.checkPermission(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // Same flow as the granted branch above, run once the user grants the
                        // permission.
                        layDealsLoader.setVisibility(View.VISIBLE);

            /* Location permission granted */
                        if (dbHelper == null) {
                            dbHelper = DatabaseHelper.getHelper(mCtx);
                        }

                        final LocationHelper locationHelper = new LocationHelper(mCtx);
                        if (locationHelper.isLocationEnabled()) {
                            userDetail = dbHelper.getUserDetail();
                            final Location location = locationHelper.getLocation();
                            if (userDetail != null && location != null) {
                                SharedPreferences sharedPreferences = mCtx.getSharedPreferences("mobileNumber", 0);
                                final String mobileNumber = sharedPreferences.getString("keyMobileNumber", "");

                                getDeals(userDetail.getC(), userDetail.getK(),
                                        String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
                                        mobileNumber);
                            } else {
                                releasePageRequest();
                                layDealsLoader.setVisibility(View.GONE);
                                showErrorContainer(R.drawable.ic_payment_failure, R.string.str_enable_location_to_get_deals);
                            }
                        } else {
                            releasePageRequest();
                            layDealsLoader.setVisibility(View.GONE);
                            showErrorContainer(R.drawable.ic_payment_failure, R.string.str_enable_location_to_get_deals);
                        }
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
            /* Location permission not granted */
                        layDealsLoader.setVisibility(View.GONE);

                        // When the permission is permanently denied, only the system settings
                        // screen can grant it, so the dialog offers a way there; a plain denial
                        // shows a short toast.
                        if (response.isPermanentlyDenied()) {
                            showLocationHelpAlertDialog(getString(R.string.str_allow_location),
                                    mCtx.getString(R.string.str_enable_location),
                                    getString(R.string.str_go_to_settings));
                        } else {
                            Toast.makeText(mCtx, mCtx.getString(R.string.str_location_is_required_to_get_deals), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
            /* Location permission not granted */
                        layDealsLoader.setVisibility(View.GONE);

                        // The rationale dialog is not cancelable, so the user has to tap its
                        // button, which continues the pending request through the token and lets
                        // the system prompt appear.
                        showAllowLocationAlertDialog(token,
                                getString(R.string.str_allow_location),
                                mCtx.getString(R.string.str_location_is_required_to_get_deals),
                                getString(R.string.str_ok));
                    }
                }, Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                // Another permission request is already running, so an error is shown instead of
                // starting a second one.
                layDealsLoader.setVisibility(View.GONE);
                showErrorContainer(R.drawable.ic_payment_failure, R.string.str_location_is_required_to_get_deals);

            }
        }
    }

    /**
     * A scroll-triggered page request that fails steps the page back and clears the loading flag,
     * so the next scroll asks for the same page again.
     */
    private void releasePageRequest() {
        // The page > 1 guard means loads started from page 1 (retry, filter, first load) are never
        // rolled back to 0. For example, a scroll that asked for page 3 and failed leaves
        // pageNumber 2 and the flag cleared.
        if (listLoadingFlag && pageNumber > 1) {
            listLoadingFlag = false;
            pageNumber--;
        }
    }

    /**
     * Builds the form parameters and posts them. A success response goes to DealsDataSaver; the
     * failure callbacks roll back paging, log the error and show a toast.
     */
    public void getDeals(String c, String k, String latitude, String longitude, String mobileNumber) {
        TrackEventsUtil.trackEvent(mCtx, "API call", "getDeals", "A0010", 100);

        RequestParams params = new RequestParams();
        params.put("k", k);
        params.put("c", c);
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("mobileNumber", mobileNumber);

        params.put("nodeType", "offer_zone");
        // Read when the request is built, so the caller sets pageNumber first.
        params.put("pageNumber", pageNumber);
        // The comma-joined applied categories, or the empty string when none are applied.
        params.put("categoryName", selectedCategories);
        params.put("op", "getDeals");
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        final RelativeLayout layDealsLoader = (RelativeLayout) rootView.findViewById(R.id.layDealsLoader);
        // latitude and longitude are captured by the handler below and stored only when a success
        // callback runs.
        AndroidAsyncHttp.post(mCtx, getString(R.string.mobile_api_url), 300000, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The raw response is logged before its result field is checked, so replies
                    // that parse as failures are logged too.
                    dbHelper.insertCodeLog(new CodeLog("Fetch deals response", (response != null ? response.toString() : "null")));

                    // Stored before the result check, so the coordinates update for any reply that
                    // reaches onSuccess.
                    mLat = latitude;
                    mLong = longitude;
                    // A fresh DealsDataSaver is made each time because an AsyncTask instance can
                    // be executed only once. The JSON is passed as a string and parsed again on
                    // the background thread.
                    if (response.getString("result").equalsIgnoreCase("success")) {
                        TrackEventsUtil.trackEvent(mCtx, "API call", "getDeals", "A0010", 100);

                        DealsDataSaver dataSaver = new DealsDataSaver();
                        dataSaver.execute(response.toString());
                    } else {
                        // A timeout is reported as a non-success result with an error key and
                        // data.result equal to "timeout"; the host handles it through
                        // onSessionExpired.
                        if (response.has("error") && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                            if (mListener != null) {
                                mListener.onSessionExpired();
                            }
                        } else {
                            TrackEventsUtil.trackEvent(mCtx, "API call", "getDeals", "A0010", 300);
                            layDealsLoader.setVisibility(View.GONE);
                            // Any other non-success result replaces the list with the no-deals
                            // message.
                            showErrorContainer(R.drawable.ic_no_items, R.string.str_didnt_find_deals);
                        }
                    }
                } catch (JSONException e) {
                    // A reply without the expected fields rolls back a scroll page request and
                    // hides the loader.
                    releasePageRequest();
                    layDealsLoader.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Rolled back first so a failed scroll page can be requested again.
                releasePageRequest();
                TrackEventsUtil.trackEvent(mCtx, "API call", "getDeals", "A0010", 400);
                dbHelper.insertCodeLog(new CodeLog("Fetch deals onFailure response", "Status code: " + statusCode + " Throwable error message: " + throwable.getMessage() +
                        "Content: " + (errorResponse != null ? errorResponse.toString() : "null")));

                layDealsLoader.setVisibility(View.GONE);

                // Default text is the throwable's message and status code, for example "<message>:
                // 503". Codes 500, 404 and 0 are replaced by localized strings.
                String errorMessage = "";
                errorMessage = throwable.getMessage() + ": " + statusCode;

                switch (statusCode) {
                    case 500:
                        // 500 - Internal Server Error
                        errorMessage = mCtx.getString(R.string.str_error_500);
                        break;
                    case 404:
                        // 404 - Not Found
                        errorMessage = mCtx.getString(R.string.str_error_404);
                        break;
                    case 0:
                        errorMessage = mCtx.getString(R.string.str_error_0);
                        break;
                }

                Toast.makeText(mCtx, errorMessage, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Same handling as the JSONObject failure above, for replies whose body was not
                // JSON.
                releasePageRequest();
                TrackEventsUtil.trackEvent(mCtx, "API call", "getDeals", "A0010", 400);
                dbHelper.insertCodeLog(new CodeLog("Fetch deals onFailure response", "Status code: " + statusCode + " Throwable error message: " + throwable.getMessage() +
                        "Content: " + (responseString != null ? responseString.toString() : "null")));

                layDealsLoader.setVisibility(View.GONE);

                String errorMessage = "";
                errorMessage = throwable.getMessage() + ": " + statusCode;

                switch (statusCode) {
                    case 500:
                        // 500 - Internal Server Error
                        errorMessage = mCtx.getString(R.string.str_error_500);
                        break;
                    case 404:
                        // 404 - Not Found
                        errorMessage = mCtx.getString(R.string.str_error_404);
                        break;
                    case 0:
                        errorMessage = mCtx.getString(R.string.str_error_0);
                        break;
                }

                Toast.makeText(mCtx, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Rationale dialog for location permission. The token, if present, continues the Dexter
     * request when the button is tapped.
     */
    private void showAllowLocationAlertDialog(final PermissionToken token, String title, String content, String buttonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);
        builder.setView(dialogView)
                .setCancelable(false);

        final AlertDialog alertDialog = builder.create();

        TextView lblTitle;
        lblTitle = (TextView) dialogView.findViewById(R.id.lblTitle);
        lblTitle.setText(title);
        TextView lblContent;
        lblContent = (TextView) dialogView.findViewById(R.id.lblContent);
        lblContent.setText(content);
        Button btnPositive = (Button) dialogView.findViewById(R.id.btnPositive);
        btnPositive.setText(buttonText);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                // The token is null-checked before continuing the request.
                if (token != null) {
                    token.continuePermissionRequest();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Shown after a permanent denial. Its button dismisses the dialog and opens this app's page in
     * system settings, where location can be granted.
     */
    private void showLocationHelpAlertDialog(String title, String content, String buttonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);
        builder.setView(dialogView);

        final AlertDialog alertDialog = builder.create();

        TextView lblTitle;
        lblTitle = (TextView) dialogView.findViewById(R.id.lblTitle);
        lblTitle.setText(title);
        TextView lblContent;
        lblContent = (TextView) dialogView.findViewById(R.id.lblContent);
        lblContent.setText(content);
        Button btnPositive = (Button) dialogView.findViewById(R.id.btnPositive);
        btnPositive.setText(buttonText);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package URI points the settings screen at this app's details page.
                Uri uri = Uri.fromParts("package", mCtx.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        alertDialog.show();
    }

    /**
     * Hides the deals container, shows the error container, and fills it with the given drawable
     * (loaded through Picasso by resource id) and message string.
     */
    private void showErrorContainer(int image, int message) {
        LinearLayout layDealsContainer = (LinearLayout) rootView.findViewById(R.id.layDealsContainer);
        layDealsContainer.setVisibility(View.GONE);

        RelativeLayout layErrorContainer = (RelativeLayout) rootView.findViewById(R.id.layErrorContainer);
        layErrorContainer.setVisibility(View.VISIBLE);

        ImageView imgFailure = (ImageView) rootView.findViewById(R.id.imgFailure);
        Picasso picasso = Picasso.with(mCtx);
        picasso.load(image).into(imgFailure);

        TextView lblFailureDescription = (TextView) rootView.findViewById(R.id.lblFailureDescription);
        lblFailureDescription.setText(message);
    }

    /**
     * The opposite of showErrorContainer; it leaves the loader alone.
     */
    private void showDealsContainer() {
        LinearLayout layDealsContainer = (LinearLayout) rootView.findViewById(R.id.layDealsContainer);
        layDealsContainer.setVisibility(View.VISIBLE);

        RelativeLayout layErrorContainer = (RelativeLayout) rootView.findViewById(R.id.layErrorContainer);
        layErrorContainer.setVisibility(View.GONE);
    }

    /**
     * Parses a deals response off the main thread into new deal objects and then, on the main
     * thread, merges them into finalMyDalaDealsList and rebuilds the grid, its listeners and the
     * toggle and category handlers.
     */
    private class DealsDataSaver extends AsyncTask<String, Integer, ArrayList<MyDalaDeals>> {

        @Override
        protected ArrayList<MyDalaDeals> doInBackground(String... params) {
            ArrayList<MyDalaDeals> myDalaDealsList = new ArrayList<>();

            try {
                // Deals sit under data.finalArray, and the total count under data.totalCount.
                JSONObject obj = new JSONObject(params[0]).getJSONObject("data");
                // Written on the background thread before any item is parsed, then read on the
                // main thread by the scroll listeners and the new adapter.
                totalCount = obj.getInt("totalCount");
                JSONArray arr = obj.getJSONArray("finalArray");

                /* Deals list */
                if (arr.length() > 0) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);

                        MyDalaDeals myDalaDeals = new MyDalaDeals();

                        myDalaDeals.setCityName(jsonObject.getString("cityName"));
                        myDalaDeals.setEventId(jsonObject.getString("eventId"));
                        myDalaDeals.setDescription(jsonObject.getString("description"));
                        myDalaDeals.setTitle(jsonObject.getString("title"));
                        // The image is kept as a JSON object; the click handler later passes it on
                        // as a string.
                        myDalaDeals.setImage(jsonObject.getJSONObject("image"));
                        myDalaDeals.setAmount(jsonObject.getInt("amount"));
                        myDalaDeals.setCategory(jsonObject.getString("categoryKey"));
                        myDalaDeals.setCategoryName(jsonObject.getString("categoryName"));
                        myDalaDeals.setLocation(jsonObject.getString("location"));
                        myDalaDeals.setHighlights(jsonObject.getString("highlights"));
                        myDalaDeals.setTermsAndConditions(jsonObject.getString("termsAndConditions"));
                        myDalaDeals.setExpiryDate(jsonObject.getString("expiryDate"));

                        /* Extra data */
                        myDalaDeals.setSectionHeader(false);
                        // Temporary values. onPostExecute resets the listView flag on every deal
                        // to match the grid's current column count.
                        myDalaDeals.setListView(true); // Default view is List
                        myDalaDeals.setRefreshRequired(false);

                        myDalaDealsList.add(myDalaDeals);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return myDalaDealsList;
        }

        @Override
        protected void onPostExecute(ArrayList<MyDalaDeals> myDalaDeals) {
            super.onPostExecute(myDalaDeals);

            final RelativeLayout layDealsLoader = (RelativeLayout) rootView.findViewById(R.id.layDealsLoader);

            // Zero parsed deals, including after a JSON error, shows the no-deals message instead.
            if (myDalaDeals.size() > 0) {
                int scrollToIndex = 0;
                // Remembers where the previous pages ended. For example, with 10 deals loaded and
                // page 2 bringing 10 more, scrollToIndex is 9 and the list grows to 20.
                if (pageNumber > 1) {
                    scrollToIndex = finalMyDalaDealsList.size() - 1;
                    finalMyDalaDealsList.addAll(finalMyDalaDealsList.size(), myDalaDeals);
                } else {
                    // Page 1 replaces everything, so a new filter or a retry does not mix with old
                    // results.
                    finalMyDalaDealsList.clear();
                    finalMyDalaDealsList.addAll(myDalaDeals);
                }

                /* Deals */
                final ArrayList<MyDalaDeals> myDalaDealsArrayList = finalMyDalaDealsList;
                DealsListAdapter dealsListAdapter = new DealsListAdapter(mCtx, myDalaDealsArrayList, totalCount);

                listDeals = (GridView) rootView.findViewById(R.id.gridview);
                // Keeps the current layout. One column marks every deal, old and new, as list mode
                // and two columns marks them as grid mode, so appended items match the rest.
                int numOfCols = listDeals.getNumColumns();
                if (numOfCols == 1) {
                    // Listview is already selected
                    for (int i = 0; i < myDalaDealsArrayList.size(); i++) {
                        myDalaDealsArrayList.get(i).setListView(true);
                    }
                } else if (numOfCols == 2) {
                    for (int i = 0; i < myDalaDealsArrayList.size(); i++) {
                        myDalaDealsArrayList.get(i).setListView(false);
                    }
                }

                // A new adapter resets the scroll position, so setSelection moves back to the last
                // item of the previous pages.
                listDeals.setAdapter(dealsListAdapter);
                listDeals.setSelection(scrollToIndex);
                // The flag is cleared here, or when the request fails. If a page comes back empty,
                // the flag stays set and no further pages are requested from scrolling.
                listLoadingFlag = false;

                listDeals.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        MyDalaDeals myDalaDeal = myDalaDealsArrayList.get(position);

                        Intent viewDealIntent = new Intent(mCtx, ViewDealActivity.class);
                        viewDealIntent.putExtra("dealObj", myDalaDeal);
                        viewDealIntent.putExtra("images", myDalaDeal.getImage().toString());
                        viewDealIntent.putExtra("latitude", mLat);
                        viewDealIntent.putExtra("longitude", mLong);
                        getActivity().startActivityForResult(viewDealIntent, Constants.REQUEST_EXIT);
                    }
                });

                listDeals.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                        if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
                            if (listLoadingFlag == false && myDalaDealsArrayList.size() < totalCount) {
                                pageNumber++;
                                listLoadingFlag = true;
                                initializeDeals();
                            }
                        }
                    }
                });
                /* End */

                /* Toggle View */
                RelativeLayout layToggleViewContainer = (RelativeLayout) rootView.findViewById(R.id.layToggleViewContainer);
                final ImageView imgToggleView = (ImageView) rootView.findViewById(R.id.imgToggleView);
                final TextView lblToggleView = (TextView) rootView.findViewById(R.id.lblToggleView);
                // Same toggle as in onCreateView, with a tap event tracked for each direction.
                layToggleViewContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listDeals.smoothScrollBy(0, 0);
                        int numOfCols = listDeals.getNumColumns();
                        if (numOfCols == 1) {
                            /* Set to grid view */
                            for (int i = 0; i < myDalaDealsArrayList.size(); i++) {
                                myDalaDealsArrayList.get(i).setListView(false);
                                myDalaDealsArrayList.get(i).setRefreshRequired(true);
                            }
                            listDeals.setNumColumns(2);
                            dealsListAdapter.notifyDataSetChanged();
                            imgToggleView.setImageResource(R.drawable.ic_list_white);
                            lblToggleView.setText(R.string.str_list);

                            TrackEventsUtil.trackEvent(mCtx, "Button tap", "List tapped", "B0022", -1);
                        } else {
                            /* Set to list view */
                            for (int i = 0; i < myDalaDealsArrayList.size(); i++) {
                                myDalaDealsArrayList.get(i).setListView(true);
                                myDalaDealsArrayList.get(i).setRefreshRequired(true);
                            }
                            listDeals.setNumColumns(1);
                            dealsListAdapter.notifyDataSetChanged();
                            imgToggleView.setImageResource(R.drawable.ic_grid_white);
                            lblToggleView.setText(R.string.str_grid);

                            TrackEventsUtil.trackEvent(mCtx, "Button tap", "Grid tapped", "B0021", -1);
                        }
                    }
                });
            /* End */

                /* Categories */
                RelativeLayout layCategoriesContainer = (RelativeLayout) rootView.findViewById(R.id.layCategoriesContainer);
                layCategoriesContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCategoriesDialog();
                    }
                });

                // Only with the first page: a later page can come back before the categories do.
                if (pageNumber == 1 && myDalaCategoriesArrayList.size() == 0) {
                    getCategories();
                }
            /* End */

                showDealsContainer();
                // The loader is hidden last, after the container swap.
                layDealsLoader.setVisibility(View.GONE);
            } else {
                showErrorContainer(R.drawable.ic_no_items, R.string.str_didnt_find_deals);
                layDealsLoader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the category list and appends it to myDalaCategoriesArrayList. The user record is
     * loaded first if this instance does not have one yet.
     */
    private void getCategories() {
        if (this.userDetail == null) {
            if (dbHelper == null) {
                dbHelper = DatabaseHelper.getHelper(mCtx);
            }
            this.userDetail = dbHelper.getUserDetail();
        }

        TrackEventsUtil.trackEvent(mCtx, "API call", "getmyDalaCategory", "A0048", 100);

        RequestParams params = new RequestParams();
        params.put("k", userDetail.getK());
        params.put("c", userDetail.getC());
        params.put("op", "getmyDalaCategory");
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        final RelativeLayout layDealsLoader = (RelativeLayout) rootView.findViewById(R.id.layDealsLoader);
        AndroidAsyncHttp.post(mCtx, mCtx.getString(R.string.mobile_api_url), 300000, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Each entry's categoryKey becomes the key and categoryValue becomes the
                    // display name. An empty array leaves the list empty, so the next rebind
                    // fetches again.
                    if (response.getString("result").equalsIgnoreCase("success")) {
                        TrackEventsUtil.trackEvent(mCtx, "API call", "getmyDalaCategory", "A0048", 200);

                        JSONArray data = response.getJSONArray("data");
                        if (data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject categoryObj = data.getJSONObject(i);

                                MyDalaCategory category = new MyDalaCategory();
                                category.setCategoryKey(categoryObj.getString("categoryKey"));
                                category.setCategoryName(categoryObj.getString("categoryValue"));

                                myDalaCategoriesArrayList.add(category);
                            }
                        }

                        // The loader is hidden only after all categories have been added.
                        layDealsLoader.setVisibility(View.GONE);
                    } else {
                        // Same session-timeout signal as in getDeals.
                        if (response.has("error") && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                            if (mListener != null) {
                                mListener.onSessionExpired();
                            }
                        } else {
                            layDealsLoader.setVisibility(View.GONE);
                            // A non-success reply for categories also shows the no-deals message.
                            showErrorContainer(R.drawable.ic_no_items, R.string.str_didnt_find_deals);

                            TrackEventsUtil.trackEvent(mCtx, "API call", "getmyDalaCategory", "A0048", 300);
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error keeps any categories already appended and hides the loader.
                    layDealsLoader.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Categories do not touch paging, so unlike getDeals there is no rollback here.
                TrackEventsUtil.trackEvent(mCtx, "API call", "getmyDalaCategory", "A0048", 400);

                layDealsLoader.setVisibility(View.GONE);

                String errorMessage = "";
                errorMessage = throwable.getMessage() + ": " + statusCode;

                switch (statusCode) {
                    case 500:
                        // 500 - Internal Server Error
                        errorMessage = mCtx.getString(R.string.str_error_500);
                        break;
                    case 404:
                        // 404 - Not Found
                        errorMessage = mCtx.getString(R.string.str_error_404);
                        break;
                    case 0:
                        errorMessage = mCtx.getString(R.string.str_error_0);
                        break;
                }

                Toast.makeText(mCtx, errorMessage, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                TrackEventsUtil.trackEvent(mCtx, "API call", "getmyDalaCategory", "A0048", 400);

                layDealsLoader.setVisibility(View.GONE);

                String errorMessage = "";
                errorMessage = throwable.getMessage() + ": " + statusCode;

                switch (statusCode) {
                    case 500:
                        // 500 - Internal Server Error
                        errorMessage = mCtx.getString(R.string.str_error_500);
                        break;
                    case 404:
                        // 404 - Not Found
                        errorMessage = mCtx.getString(R.string.str_error_404);
                        break;
                    case 0:
                        errorMessage = mCtx.getString(R.string.str_error_0);
                        break;
                }

                Toast.makeText(mCtx, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds a dialog with one checkbox per loaded category. Edits go to
     * pendingSelectedCategories; Apply commits them and reloads page 1, and Close leaves the
     * applied selection unchanged.
     */
    private void showCategoriesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_deal_categories, null);
        builder.setView(dialogView);

        final AlertDialog alertDialog = builder.create();

        final LinearLayout layCategoriesContainer = (LinearLayout) dialogView.findViewById(R.id.layCategoriesContainer);

        // Each open starts over: the old checkboxes are forgotten and the pending list is seeded
        // from the applied one, so edits from a dialog closed without Apply are discarded.
        categoriesCheckboxList.clear();
        pendingSelectedCategories.clear();
        pendingSelectedCategories.addAll(selectedCategoriesList);

        for (MyDalaCategory category : myDalaCategoriesArrayList) {

            // Inflated without a parent and then added to the container, one per category.
            CheckBox categoryCheckbox = (CheckBox) getActivity().getLayoutInflater().inflate(R.layout.checkbox_category, null);

            categoryCheckbox.setText(category.getCategoryName());
            categoryCheckbox.setTag(category);

            // Boxes start checked only for applied keys, which matches the seeded pending list.
            if (selectedCategoriesList.contains(category.getCategoryKey())) {
                categoryCheckbox.setChecked(true);
            }

            categoryCheckbox.setOnClickListener(checkboxClickListener);

            layCategoriesContainer.addView(categoryCheckbox);

            categoriesCheckboxList.add(categoryCheckbox);
        }

        Button btnResetFilter = (Button) dialogView.findViewById(R.id.btnResetFilter);
        btnResetFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting a box's state in code does not fire its click listener, so the pending
                // list is cleared directly. Nothing reaches the request until Apply.
                pendingSelectedCategories.clear();

                for (CheckBox checkBox : categoriesCheckboxList) {
                    checkBox.setChecked(false);
                }

                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Reset tapped", "B00121", -1);
            }
        });

        Button btnApplyFilter = (Button) dialogView.findViewById(R.id.btnApplyFilter);
        btnApplyFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: pending keys a and b give "[a, b]" from toString; substring strips the
                // brackets to "a, b" and replaceAll removes spaces to "a,b". An empty list gives
                // "[]" and then "". Spaces inside a key are removed too.
                selectedCategoriesList.clear();
                selectedCategoriesList.addAll(pendingSelectedCategories);
                selectedCategories = selectedCategoriesList.toString();

                selectedCategories = selectedCategories.substring(1, selectedCategories.length() - 1);
                selectedCategories = selectedCategories.replaceAll(" ", "");

                // A new filter starts over at page 1, so onPostExecute replaces the list.
                pageNumber = 1;
                initializeDeals();
                alertDialog.dismiss();

                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Apply tapped", "B00122", -1);
            }
        });

        // Closing leaves selectedCategoriesList unchanged; the pending edits are dropped on the
        // next open.
        ImageButton btnCloseCategories = (ImageButton) dialogView.findViewById(R.id.btnCloseCategories);
        btnCloseCategories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Close category", "B00123", -1);
            }
        });

        alertDialog.show();
    }

    /**
     * With no stored status, or a stored 0, asks the server for the release status and date,
     * stores them in preferences and, if the fragment is on screen, applies them. Any other stored
     * value skips the network call and applies it at once.
     */
    private void checkDealsStatus() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences("dealStatus", 0);
        // 0 is also the default when nothing has been stored, so a status of 0 from the server
        // means the fetch repeats on every call.
        int dealStatus = sharedPreferences.getInt("keyDealStatus", 0);

        if (dealStatus == 0) {
            /* API call to get deal status */

            RequestParams params = new RequestParams();
            params.put("c", this.userDetail.getC());
            params.put("k", this.userDetail.getK());
            params.put("op", "getDealsReleaseData");
            params.put("lang", persistLangHelper.getCurrentPersistLang());

            AndroidAsyncHttp.post(mCtx, getString(R.string.api_deals_url), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        if (response.getString("result").equalsIgnoreCase("success")) {
                            JSONObject data = response.getJSONObject("data");
                            try {
                                // A missing deals_status skips both writes; a missing release date
                                // still leaves the status stored.
                                int dealStatus = data.getInt("deals_status");

                                SharedPreferences sharedPreferences = mCtx.getSharedPreferences("dealStatus", 0);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putInt("keyDealStatus", dealStatus);
                                editor.apply();

                                String dealsReleaseDate = data.getString("deals_release_date");

                                editor = mCtx.getSharedPreferences("dealsReleaseDate", 0).edit();
                                editor.putString("keyDealsReleaseDate", dealsReleaseDate);
                                editor.apply();
                            } catch (JSONException e) {

                            }
                            // When the fragment is not on screen, the stored values are applied on
                            // the next checkDealsStatus call instead.
                            if (isFragmentVisible) {
                                checkAndSetDealsStatus();
                            }
                        } else {
                            // Only the session-timeout case is handled; other non-success replies
                            // change nothing.
                            if (response.has("error") && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                                if (mListener != null) {
                                    mListener.onSessionExpired();
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    String errorMessage = "";
                    errorMessage = throwable.getMessage() + ": " + statusCode;

                    switch (statusCode) {
                        case 500:
                            // 500 - Internal Server Error
                            errorMessage = mCtx.getString(R.string.str_error_500);
                            break;
                        case 404:
                            // 404 - Not Found
                            errorMessage = mCtx.getString(R.string.str_error_404);
                            break;
                        case 0:
                            errorMessage = mCtx.getString(R.string.str_error_0);
                            break;
                    }

                    Toast.makeText(mCtx, errorMessage, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    String errorMessage = "";
                    errorMessage = throwable.getMessage() + ": " + statusCode;

                    switch (statusCode) {
                        case 500:
                            // 500 - Internal Server Error
                            errorMessage = mCtx.getString(R.string.str_error_500);
                            break;
                        case 404:
                            // 404 - Not Found
                            errorMessage = mCtx.getString(R.string.str_error_404);
                            break;
                        case 0:
                            errorMessage = mCtx.getString(R.string.str_error_0);
                            break;
                    }

                    Toast.makeText(mCtx, errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            checkAndSetDealsStatus();
        }
    }

    /**
     * Shows the coming-soon screen with a day countdown while the stored status is 0. Otherwise it
     * hides that screen and loads or rebinds deals, the same way onCreateView rebinds them.
     */
    public void checkAndSetDealsStatus() {
        RelativeLayout layDealsComingSoonContainer = (RelativeLayout) rootView.findViewById(R.id.layDealsComingSoonContainer);
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences("dealStatus", 0);
        int dealStatus = sharedPreferences.getInt("keyDealStatus", 0);
        if (dealStatus == 0) {
            layDealsComingSoonContainer.setVisibility(View.VISIBLE);

            sharedPreferences = mCtx.getSharedPreferences("dealsReleaseDate", 0);
            // The empty default makes the parse below throw ParseException, which hides the days
            // label.
            String dealsReleaseDate = sharedPreferences.getString("keyDealsReleaseDate", "");

            try {
                // The release date is expected as day/month/year.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                Date releaseDate = sdf.parse(dealsReleaseDate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(releaseDate);
                // The difference computed next adds 82,800,000 + 3,540,000 + 59,000 ms, which is
                // 23 h, 59 min and 59 s, to the parsed midnight before subtracting now.
                long currentTime = System.currentTimeMillis();

                // Count down to 23:59:59 of the release date
                long time = calendar.getTimeInMillis() + 82800000L + 3540000L + 59000L - currentTime;

                long MILLIS_PER_SECOND = 1000;
                long MINUTES_PER_HOUR = 60;
                long SECONDS_PER_MINUTE = 60;
                long HOURS_PER_DAY = 24;

                // 1000 × 60 × 60 × 24 = 86,400,000 ms. Integer division truncates, so 2.5 days
                // left gives 2, and anything under one full day, or a date already past, gives 0
                // or less.
                long MILLIS_PER_DAY = MILLIS_PER_SECOND * SECONDS_PER_MINUTE * MINUTES_PER_HOUR * HOURS_PER_DAY;
                long daysLeft = time / MILLIS_PER_DAY;

                TextView lblDealsDaysLeft = (TextView) rootView.findViewById(R.id.lblDealsDaysLeft);
                // Zero or negative hides the label; exactly 1 uses the singular text.
                if (daysLeft > 0) {
                    lblDealsDaysLeft.setVisibility(View.VISIBLE);

                    if (daysLeft == 1) {
                        lblDealsDaysLeft.setText(daysLeft + " day to go");
                    } else {
                        lblDealsDaysLeft.setText(daysLeft + " days to go");
                    }
                } else {
                    lblDealsDaysLeft.setVisibility(View.GONE);
                }
            } catch (ParseException e) {
                TextView lblDealsDaysLeft = (TextView) rootView.findViewById(R.id.lblDealsDaysLeft);
                lblDealsDaysLeft.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            layDealsComingSoonContainer.setVisibility(View.GONE);

            // Nothing loaded yet means a fresh load from page 1.
            if (finalMyDalaDealsList == null || finalMyDalaDealsList.size() == 0) {
                pageNumber = 1;
                initializeDeals();
            } else {
                final RelativeLayout layDealsLoader = (RelativeLayout) rootView.findViewById(R.id.layDealsLoader);
                if (finalMyDalaDealsList.size() > 0) {

                /* Deals */
                    final ArrayList<MyDalaDeals> myDalaDealsArrayList = finalMyDalaDealsList;
                    DealsListAdapter dealsListAdapter = new DealsListAdapter(mCtx, myDalaDealsArrayList, totalCount);

                    listDeals = (GridView) rootView.findViewById(R.id.gridview);

                    listDeals.setAdapter(dealsListAdapter);
                    // Cleared for the same reason as in onCreateView: the new scroll listener must
                    // be able to request pages.
                    listLoadingFlag = false;

                    listDeals.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            MyDalaDeals myDalaDeal = myDalaDealsArrayList.get(position);

                            Intent viewDealIntent = new Intent(mCtx, ViewDealActivity.class);
                            viewDealIntent.putExtra("dealObj", myDalaDeal);
                            viewDealIntent.putExtra("images", myDalaDeal.getImage().toString());
                            viewDealIntent.putExtra("latitude", mLat);
                            viewDealIntent.putExtra("longitude", mLong);
                            getActivity().startActivityForResult(viewDealIntent, Constants.REQUEST_EXIT);

                            TrackEventsUtil.trackEvent(mCtx, "Button tap", "Deal tapped", "B0024", -1);
                        }
                    });

                    listDeals.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {

                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem,
                                             int visibleItemCount, int totalItemCount) {
                            if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
                                if (listLoadingFlag == false && myDalaDealsArrayList.size() < totalCount) {
                                    pageNumber++;
                                    listLoadingFlag = true;
                                    initializeDeals();
                                }
                            }
                        }
                    });
            /* End */

                    /* Toggle View */
                    RelativeLayout layToggleViewContainer = (RelativeLayout) rootView.findViewById(R.id.layToggleViewContainer);
                    final ImageView imgToggleView = (ImageView) rootView.findViewById(R.id.imgToggleView);
                    final TextView lblToggleView = (TextView) rootView.findViewById(R.id.lblToggleView);

                    /* Set grid/list view icon */
                    if (!myDalaDealsArrayList.get(0).isListView()) {
                        listDeals.setNumColumns(2);

                        imgToggleView.setImageResource(R.drawable.ic_list_white);
                        lblToggleView.setText(R.string.str_list);

                        dealsListAdapter.notifyDataSetChanged();
                    }

                    layToggleViewContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listDeals.smoothScrollBy(0, 0);
                            int numOfCols = listDeals.getNumColumns();
                            if (numOfCols == 1) {
                                /* Set to grid view */
                                for (int i = 0; i < myDalaDealsArrayList.size(); i++) {
                                    myDalaDealsArrayList.get(i).setListView(false);
                                    myDalaDealsArrayList.get(i).setRefreshRequired(true);
                                }
                                listDeals.setNumColumns(2);
                                dealsListAdapter.notifyDataSetChanged();
                                imgToggleView.setImageResource(R.drawable.ic_list_white);
                                lblToggleView.setText(R.string.str_list);
                            } else {
                                /* Set to list view */
                                for (int i = 0; i < myDalaDealsArrayList.size(); i++) {
                                    myDalaDealsArrayList.get(i).setListView(true);
                                    myDalaDealsArrayList.get(i).setRefreshRequired(true);
                                }
                                listDeals.setNumColumns(1);
                                dealsListAdapter.notifyDataSetChanged();
                                imgToggleView.setImageResource(R.drawable.ic_grid_white);
                                lblToggleView.setText(R.string.str_grid);
                            }
                        }
                    });
            /* End */

                    /* Categories */
                    RelativeLayout layCategoriesContainer = (RelativeLayout) rootView.findViewById(R.id.layCategoriesContainer);
                    layCategoriesContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCategoriesDialog();
                            TrackEventsUtil.trackEvent(mCtx, "Button tap", "Category tapped", "B0025", -1);
                        }
                    });

                    // Same lazy category fetch as in onCreateView.
                    if (myDalaCategoriesArrayList.size() == 0) {
                        layDealsLoader.setVisibility(View.VISIBLE);
                        getCategories();
                    }
            /* End */

                    showDealsContainer();
                } else {
                    layDealsLoader.setVisibility(View.GONE);
                    showErrorContainer(R.drawable.ic_no_items, R.string.str_didnt_find_deals);
                }
            }

            // Retry is wired here with the same reset as in onCreateView: filter cleared, page 1,
            // reload.
            Button btnRetry = (Button) rootView.findViewById(R.id.btnRetry);
            btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pageNumber = 1;
                    selectedCategories = "";
                    selectedCategoriesList.clear();
                    initializeDeals();
                }
            });
        }
    }
}
