/*
 * Shows the user's current service plan, its status, billing details and data usage from the local
 * database, above a two-tab pager for usage and invoices, and may show a banner advert in a
 * WebView. onCreate builds the advert address from stored control parameters plus a hotspot name:
 * the stored host name of the connected Wi-Fi access point or, failing that, the device
 * coordinates. onCreateView fills the labels from the stored services and usage summary, and
 * onResume repeats that filling only after the static refresh flag has been set. The advert loads
 * only after a connectivity probe succeeds, and the advert page can call back through a JavaScript
 * interface to hide the WebView.
 */
package com.dalnovan.app.view;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocationHelper;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.model.Services;
import com.dalnovan.app.model.UsageSummary;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.TrackEventsUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate must run before onCreateView, because the database helper, the activation flag and the
 * advert address used there are all set in onCreate.
 */
public class TabServices extends Fragment {

    private static String TAG = TabServices.class.getSimpleName();

    /**
     * Static, so any screen can ask for a reload; onResume re-reads the database only while this
     * is true and then clears it, so one request causes exactly one refresh.
     */
    public static boolean isRefreshRequired = false;
    /**
     * Replaced with the database list in onCreateView and onResume before it is read, so the
     * initial empty list is never used.
     */
    private ArrayList<Services> servicesArrayList = new ArrayList<>();
    /**
     * Non-cancelable dialog; both JavaScript callbacks dismiss it only if it is showing.
     */
    private ProgressDialog prgDialog;

    private View rootView;
    private WebView wvBannerAdContainer;

    private DatabaseHelper dbHelper;

    /**
     * Read from the "activationInProgressFlag" preferences; 1 shows the overlay over the screen,
     * any other value hides it, and 0 is the default when nothing was stored.
     */
    private int activationInProgressFlag;
    private SharedPreferences sharedPreferences;
    private Context mCtx;
    private Tracker mTracker;

    /**
     * Built once in onCreate and later compared with each navigation in shouldOverrideUrlLoading,
     * so it must match the loaded address exactly.
     */
    private String bannerAdUrl;
    private UsageSummary usageSummary;

    private LocationHelper locationHelper;
    private Location currentLocation;
    /**
     * Static, so the last coordinates outlive this instance; they are set only when no stored
     * location matches the access point and a device location is available.
     */
    private static double latitude, longitude;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = getActivity();
        locationHelper = new LocationHelper(mCtx);
        // May be null; the hotspot name then falls back to zero coordinates below.
        currentLocation = locationHelper.getLocation();

        dbHelper = DatabaseHelper.getHelper(getActivity());
        // Mode 0 is MODE_PRIVATE, so the file is readable by this app only.
        sharedPreferences = getActivity().getSharedPreferences("activationInProgressFlag", 0);
        activationInProgressFlag = sharedPreferences.getInt("keyActivationInProgressFlag", 0);

        // Control parameters are kept as one JSON string; a missing key or unparsable text drops
        // into the catch and uses a fixed default address instead.
        String controlParamsStr = dbHelper.getControlParams();
        try {
            JSONObject controlParamsObj = new JSONObject(controlParamsStr);
            bannerAdUrl = controlParamsObj.getString("bannerAdUrl");
        } catch (Exception e) {
            bannerAdUrl = "https://www.app-vendor.example/uploads/BannerAd.html";
        }

        WifiManager wManager = (WifiManager)mCtx.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wManager.getConnectionInfo();
        // The BSSID identifies the access point the device is connected to and is the key for
        // looking up a stored location.
        String bssid = wInfo.getBSSID();

        Locations locationObj = dbHelper.getLocationForBssid(bssid);
        // When a stored location exists but its host name is null or empty, no query parameter is
        // appended at all.
        if(locationObj != null) {
            if(locationObj.getLocationHostName() != null && !(locationObj.getLocationHostName().isEmpty())) {
                // Uri.encode keeps spaces and symbols intact in the query, e.g. a host name "Cafe
                // One" becomes "?hotspotname=Cafe%20One".
                bannerAdUrl += "?hotspotname=" +
                        Uri.encode(locationObj.getLocationHostName());
            }
        }else {
            if(currentLocation != null) {
                latitude = currentLocation.getLatitude();
                longitude = currentLocation.getLongitude();
                // The coordinates are joined with a hyphen, e.g. latitude 12.5 and longitude 77.25
                // give "?hotspotname=12.5-77.25".
                bannerAdUrl += "?hotspotname=" + latitude + "-" + longitude;
            }else {
                // No stored location and no device location give "?hotspotname=0-0".
                bannerAdUrl += "?hotspotname=" + 0 + "-" + 0;
            }
        }

        Dalnovan application = Dalnovan.getInstance();
        // The tracker comes from the application object and is used in onResume to report a screen
        // view.
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_tab_services, container, false);
        mCtx = getActivity();

        prgDialog = new ProgressDialog(mCtx);
        prgDialog.setCancelable(false);

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // The child fragment manager is needed because the pager's pages are fragments nested
        // inside this one.
        setupViewPager(viewPager, getChildFragmentManager());

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabUsageInvoice);
        // Tab labels come from the adapter's getPageTitle, in the order the pages were added.
        tabLayout.setupWithViewPager(viewPager);

        wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);

        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(
                "configVars", Context.MODE_PRIVATE);
        // The advert is shown only when this setting is exactly 1; any other value hides the
        // WebView at once.
        int showBannerAd = sharedPreferences.getInt("keyShowBannerAd", Constants.DEFAULT_SHOW_BANNER_AD);

        if(showBannerAd == 1) {
            // The probe is asynchronous, so the WebView stays as laid out until the probe's
            // callback runs.
            checkInternetStatus();
        }else {
            wvBannerAdContainer.setVisibility(View.GONE);
        }

        // Find views
        TextView lblPlanType,
                lblServiceStatus,
                lblBillingCycle,
                lblDueDate,
                lblDownload,
                lblUpload,
                lblSummaryVolume;
        Button btnRenewFree;
        RelativeLayout layOverlayContainer;

        lblPlanType = (TextView) rootView.findViewById(R.id.lblPlanType);
        lblServiceStatus = (TextView) rootView.findViewById(R.id.lblServiceStatus);
        lblBillingCycle = (TextView) rootView.findViewById(R.id.lblBillingCycle);
        lblDueDate = (TextView) rootView.findViewById(R.id.lblDueDate);

        lblDownload = (TextView) rootView.findViewById(R.id.lblDownload);
        lblUpload = (TextView) rootView.findViewById(R.id.lblUpload);
        lblSummaryVolume = (TextView) rootView.findViewById(R.id.lblSummaryVolume);

        btnRenewFree = (Button) rootView.findViewById(R.id.btnRenewFree);
        layOverlayContainer = (RelativeLayout) rootView.findViewById(R.id.layOverlayContainer);

        if(activationInProgressFlag == 1){
            layOverlayContainer.setVisibility(View.VISIBLE);
        }else {
            layOverlayContainer.setVisibility(View.GONE);
        }

        // Every service writes into the same labels, so with several services the last one holding
        // a current order decides what is shown.
        servicesArrayList = dbHelper.getServices();
        if(servicesArrayList.size() > 0) {
            for (Services servicesObj : servicesArrayList) {
                try {
                    String currentOrderInfo = servicesObj.getCurrentOrderInfo();
                    // "[]" marks a service without a current order; such a service leaves the
                    // labels untouched.
                    if (currentOrderInfo.equals("[]")) {
                        /*
                         * Currently no orders
                         */
                    } else {
                        // All four keys are read before any label is set, so a missing key throws
                        // before this service changes the display, and the catch moves on to the
                        // next service.
                        JSONObject currentOrderObj = new JSONObject(currentOrderInfo);
                        String planName = currentOrderObj.getString("plan_name");
                        String cycleName = currentOrderObj.getString("cycle_name");
                        String dueDate = currentOrderObj.getString("due_date");
                        String amount = currentOrderObj.getString("total_amount");

                        lblPlanType.setText(planName);
                        lblServiceStatus.setText(servicesObj.getServiceStatus());
                        // The first compound drawable (left side) of the status label is
                        // recoloured; a status other than the three below keeps its previous
                        // colour.
                        GradientDrawable drawable = (GradientDrawable) lblServiceStatus.getCompoundDrawables()[0];
                        String serviceStatus = servicesObj.getServiceStatus();
                        if (serviceStatus.equalsIgnoreCase("in progress")) {
                            drawable.setColor(ContextCompat.getColor(getActivity(), R.color.app_yellow));
                        } else if (serviceStatus.equalsIgnoreCase("suspended")) {
                            drawable.setColor(ContextCompat.getColor(getActivity(), R.color.app_red));
                        } else if (serviceStatus.equalsIgnoreCase("active")) {
                            drawable.setColor(ContextCompat.getColor(getActivity(), R.color.app_green));
                        }

                        lblBillingCycle.setText(cycleName);
                        // The due date is inserted into the localized str_due_on format string.
                        lblDueDate.setText(String.format(getString(R.string.str_due_on), dueDate));
                        String rsAmountStr = String.format(getString(R.string.str_rs_amount), amount);

                        String nextOrderInfo = servicesObj.getNextOrderInfo();
                        // Any next-order value other than "[]" means a renewal is already queued,
                        // so the renew button is dimmed to half opacity and stops taking clicks;
                        // otherwise it is fully opaque and clickable.
                        if(!nextOrderInfo.equals("[]")) {
                            btnRenewFree.setAlpha((float)0.5);
                            btnRenewFree.setClickable(false);
                        }else {
                            btnRenewFree.setAlpha((float)1.0);
                            btnRenewFree.setClickable(true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The usage summary is read only when at least one service exists, and only if the
            // database returns one.
            if ((usageSummary = dbHelper.getUsageSummary()) != null) {
                // Each stored value is parsed as a float, divided by 1024 and rounded half-up to
                // two decimals, e.g. "1536" gives 1.50 and "100" gives 0.10.
                BigDecimal totalDataUsage = new BigDecimal(Float.parseFloat(usageSummary.getTotalData()) / 1024).setScale(2, BigDecimal.ROUND_HALF_UP);
                lblSummaryVolume.setText(totalDataUsage + "");

                BigDecimal totalDownloadUsage = new BigDecimal(Float.parseFloat(usageSummary.getDownloadData()) / 1024).setScale(2, BigDecimal.ROUND_HALF_UP);
                lblDownload.setText(totalDownloadUsage + "");

                BigDecimal totalUploadUsage = new BigDecimal(Float.parseFloat(usageSummary.getUploadData()) / 1024).setScale(2, BigDecimal.ROUND_HALF_UP);
                lblUpload.setText(totalUploadUsage + "");
            }
        }else {
            /*
             * This means user doesn't have services and we need to hide view elements
             */
            RelativeLayout layServiceHeaderContainer = (RelativeLayout) rootView.findViewById(R.id.layServiceHeaderContainer);
            // onResume makes these containers visible again once a refresh finds services.
            layServiceHeaderContainer.setVisibility(View.GONE);

            LinearLayout layServiceDetailsContainer = (LinearLayout) rootView.findViewById(R.id.layServiceDetailsContainer);
            layServiceDetailsContainer.setVisibility(View.GONE);

            LinearLayout layRenewButtonsContainer = (LinearLayout) rootView.findViewById(R.id.layBottomButtonsContainer);
            layRenewButtonsContainer.setVisibility(View.GONE);
        }
        // One screen-load event is sent each time the view is created.
        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Services Screen", "P0013", -1);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(isRefreshRequired) {
            servicesArrayList = dbHelper.getServices();
            // Cleared before the refresh work, so an exception below would not cause a repeat
            // refresh on the next resume.
            isRefreshRequired = false;

            // Find views
            TextView lblPlanType,
                    lblServiceStatus,
                    lblBillingCycle,
                    lblDueDate,
                    lblDownload,
                    lblUpload,
                    lblSummaryVolume;
            Button btnRenewFree;
            RelativeLayout layOverlayContainer;

            lblPlanType = (TextView) rootView.findViewById(R.id.lblPlanType);
            lblServiceStatus = (TextView) rootView.findViewById(R.id.lblServiceStatus);
            lblBillingCycle = (TextView) rootView.findViewById(R.id.lblBillingCycle);
            lblDueDate = (TextView) rootView.findViewById(R.id.lblDueDate);

            lblDownload = (TextView) rootView.findViewById(R.id.lblDownload);
            lblUpload = (TextView) rootView.findViewById(R.id.lblUpload);
            lblSummaryVolume = (TextView) rootView.findViewById(R.id.lblSummaryVolume);

            btnRenewFree = (Button) rootView.findViewById(R.id.btnRenewFree);
            layOverlayContainer = (RelativeLayout) rootView.findViewById(R.id.layOverlayContainer);

            // Re-read because activation may have started or ended while this screen was paused.
            sharedPreferences = getActivity().getSharedPreferences("activationInProgressFlag", 0);
            activationInProgressFlag = sharedPreferences.getInt("keyActivationInProgressFlag", 0);

            if(activationInProgressFlag == 1){
                layOverlayContainer.setVisibility(View.VISIBLE);
            }else {
                layOverlayContainer.setVisibility(View.GONE);
            }

            if(servicesArrayList.size() > 0) {
                // These three containers are shown again explicitly because an earlier pass with
                // no services may have hidden them.
                rootView.findViewById(R.id.layServiceHeaderContainer).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.layServiceDetailsContainer).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.layBottomButtonsContainer).setVisibility(View.VISIBLE);
                // Same per-service filling as in onCreateView, so the last service with a current
                // order wins here too.
                for (Services servicesObj : servicesArrayList) {
                    try {
                        String currentOrderInfo = servicesObj.getCurrentOrderInfo();
                        if (currentOrderInfo.equals("[]")) {
                            /*
                             * Currently no orders
                             */
                        } else {
                            JSONObject currentOrderObj = new JSONObject(currentOrderInfo);
                            String planName = currentOrderObj.getString("plan_name");
                            String cycleName = currentOrderObj.getString("cycle_name");
                            String dueDate = currentOrderObj.getString("due_date");
                            String amount = currentOrderObj.getString("total_amount");

                            lblPlanType.setText(planName);
                            lblServiceStatus.setText(servicesObj.getServiceStatus());
                            GradientDrawable drawable = (GradientDrawable) lblServiceStatus.getCompoundDrawables()[0];
                            String serviceStatus = servicesObj.getServiceStatus();
                            if (serviceStatus.equalsIgnoreCase("in progress")) {
                                drawable.setColor(ContextCompat.getColor(getActivity(), R.color.app_yellow));
                            } else if (serviceStatus.equalsIgnoreCase("suspended")) {
                                drawable.setColor(ContextCompat.getColor(getActivity(), R.color.app_red));
                            } else if (serviceStatus.equalsIgnoreCase("active")) {
                                drawable.setColor(ContextCompat.getColor(getActivity(), R.color.app_green));
                            }

                            lblBillingCycle.setText(cycleName);
                            lblDueDate.setText(String.format(getString(R.string.str_due_on), dueDate));
                            String rsAmountStr = String.format(getString(R.string.str_rs_amount), amount);

                            String nextOrderInfo = servicesObj.getNextOrderInfo();
                            if(!nextOrderInfo.equals("[]")) {
                                btnRenewFree.setAlpha((float)0.5);
                                btnRenewFree.setClickable(false);
                            }else {
                                btnRenewFree.setAlpha((float)1.0);
                                btnRenewFree.setClickable(true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Same two-decimal conversion as in onCreateView, e.g. "2048" shows as 2.00.
                if ((usageSummary = dbHelper.getUsageSummary()) != null) {
                    BigDecimal totalDataUsage = new BigDecimal(Float.parseFloat(usageSummary.getTotalData()) / 1024).setScale(2, BigDecimal.ROUND_HALF_UP);
                    lblSummaryVolume.setText(totalDataUsage + "");

                    BigDecimal totalDownloadUsage = new BigDecimal(Float.parseFloat(usageSummary.getDownloadData()) / 1024).setScale(2, BigDecimal.ROUND_HALF_UP);
                    lblDownload.setText(totalDownloadUsage + "");

                    BigDecimal totalUploadUsage = new BigDecimal(Float.parseFloat(usageSummary.getUploadData()) / 1024).setScale(2, BigDecimal.ROUND_HALF_UP);
                    lblUpload.setText(totalUploadUsage + "");
                }
            }else {
                /*
                 * This means user doesn't have services and we need to hide view elements
                 */
                RelativeLayout layServiceHeaderContainer = (RelativeLayout) rootView.findViewById(R.id.layServiceHeaderContainer);
                layServiceHeaderContainer.setVisibility(View.GONE);

                LinearLayout layServiceDetailsContainer = (LinearLayout) rootView.findViewById(R.id.layServiceDetailsContainer);
                layServiceDetailsContainer.setVisibility(View.GONE);

                rootView.findViewById(R.id.layBottomButtonsContainer).setVisibility(View.GONE);
            }
        }

        // Runs on every resume, whether or not a refresh happened.
        mTracker.setScreenName("Service screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    /**
     * Saves nothing beyond the superclass state; after recreation onCreate rebuilds the advert
     * address and other fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The pager holds the usage and the invoices tabs. Each title comes from the title list at the
     * same index.
     */
    private void setupViewPager(ViewPager viewPager, FragmentManager fragmentManager) {
        // Adding order fixes tab order: usage at index 0, invoices at index 1.
        TabServices.ViewPagerAdapter adapter = new TabServices.ViewPagerAdapter(fragmentManager);
        adapter.addFragment(new UsageSummaryFragment(), "USAGE");
        adapter.addFragment(new TabInvoices(), getString(R.string.str_tab_invoices));
        viewPager.setAdapter(adapter);
    }

    /**
     * Static so it keeps no reference to the enclosing fragment; pages and titles live in two
     * parallel lists kept in step by addFragment.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions come from the pager and stay below getCount, so the lookup stays within
            // the list.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            // The page count equals the number of addFragment calls, two in setupViewPager.
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            // Both lists are appended together so index i of each always describes the same page.
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Sends one GET to a connectivity-check address and loads the advert only on success; on
     * failure only an event is tracked and the WebView stays as it is.
     */
    private void checkInternetStatus() {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = getString(R.string.check_internet_url);

        // The timeout is in milliseconds, so the probe gives up after 5 seconds and reports
        // failure.
        client.setTimeout(5000);
        TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet request", "P0131", -1);
        client.get(mCtx, url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet success", "P0132", -1);
                loadBannerAd();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet failure", "P0133", -1);
            }
        });
    }

    private void loadBannerAd() {
        // JavaScript is enabled so the advert page can run and reach the interface added below;
        // caching is off so each load fetches a fresh advert.
        WebSettings webviewSettings = wvBannerAdContainer.getSettings();
        webviewSettings.setJavaScriptEnabled(true);
        webviewSettings.setAppCacheEnabled(false);
        webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        wvBannerAdContainer.loadUrl(bannerAdUrl);
        // The client counts page starts and finishes, sends clicked links outside the app, and
        // hides the banner when the main page fails.
        wvBannerAdContainer.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad request", "P0134", -1);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the advert address itself, compared without regard to case, stays inside
                // the WebView; any other link is handed to an external app and the WebView does
                // not follow it.
                if(url.equalsIgnoreCase(bannerAdUrl)) {
                    return false;
                }else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        // When no app can open the link, the exception is printed and the click is
                        // still tracked and consumed.
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad request", "P0207", -1);
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad request", "P0208", -1);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only failures of the main document hide the banner; a failed sub-resource such
                // as an image leaves it visible.
                if (!request.isForMainFrame()) return;
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad error", "P0135", -1);
                // The view is looked up again from the root view and hidden only if it is still
                // visible, so repeated errors do nothing more.
                WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                if(wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                    wvBannerAdContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // An HTTP error status for the main document is treated like a load error and
                // hides the banner.
                if (!request.isForMainFrame()) return;
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad error", "P0135", -1);
                WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                if(wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                    wvBannerAdContainer.setVisibility(View.GONE);
                }
            }
        });
        // The advert page reaches the callbacks below through a global JavaScript object with this
        // name.
        wvBannerAdContainer.addJavascriptInterface(new JoispotAdJSInterface(), "JoispotAdJSInterface");
    }

    /**
     * Page JavaScript calls these methods on a WebView background thread, so every change to the
     * WebView is posted to the main looper.
     */
    public class JoispotAdJSInterface {
        @android.webkit.JavascriptInterface
        public void onNoAdvert() {
            // Hiding is posted to the main thread because views must not be touched from the
            // JavaScript bridge thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                    if(wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                        wvBannerAdContainer.setVisibility(View.GONE);
                    }
                }
            });
            // Runs on the bridge thread right away, before the posted hide has run.
            if(prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner no ad", "P0130", -1);
        }

        @android.webkit.JavascriptInterface
        public void onNoAdvert(final String adtype) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                    if (wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                        wvBannerAdContainer.setVisibility(View.GONE);
                    }
                }
            });
            if(prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            // The event label joins the fixed text and the advert type, e.g. a type "video" ends
            // the label with ":video".
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner no ad with params : adtype :" + adtype, "P0206", -1);
        }
    }
}
