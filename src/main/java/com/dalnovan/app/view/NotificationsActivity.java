/*
 * Shows the stored notifications in a list grouped under section headers, and lays two web adverts
 * over it: a banner loaded once per creation and a fullscreen ad shown on resume at most once per
 * configured interval. onCreate reads both ad base URLs from control-parameter JSON kept in the
 * database, falls back to built-in defaults, then appends a hotspotname query built from the
 * connected access point's record or the device coordinates. Each ad loads only after an
 * asynchronous HTTP probe succeeds. The ad pages report skip, completion or absence through a
 * JavaScript bridge that hides the view and dismisses the progress dialog. The on/off switches,
 * interval and last-shown time live in the "configVars" shared preferences.
 */
package com.dalnovan.app.view;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalnovan.app.R;
import com.dalnovan.app.adapters.NotificationListAdapter;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocationHelper;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.model.Notification;
import com.dalnovan.app.model.NotificationHeaderItem;
import com.dalnovan.app.model.NotificationItem;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.TrackEventsUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONObject;

public class NotificationsActivity extends AppCompatActivity{
	private String TAG = NotificationsActivity.class.getName();
	/**
	 * Built once in onCreate, query included; the fullscreen WebView client compares every
	 * navigation against this exact string, so the loaded URL and the compared URL must stay
	 * identical.
	 */
	private String fullscreenAdUrl;
	private String bannerAdUrl;
	/**
	 * Not cancelable, so it closes only through the dismiss calls in the fullscreen WebView client
	 * and the JavaScript bridge.
	 */
	private ProgressDialog prgDialog;
	private Context mCtx;
	private DatabaseHelper dbHelper;
	private Tracker mTracker;
	/**
	 * Static, so the values outlive one activity instance; they are written only in the coordinate
	 * branch of onCreate.
	 */
	private static double latitude;
	private static double longitude;
	private LocationHelper locationHelper;
	private Location currentLocation;

	/*
	 * (non-Javadoc)
	 * @see android.support.v7.app.AppCompatActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String bssid;
		String controlParamsStr;
		JSONObject jsonObject;
		Locations location;
		WifiManager wifiManager;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);

		mCtx = this;
		prgDialog = new ProgressDialog(mCtx);
		prgDialog.setCancelable(false);

		dbHelper = DatabaseHelper.getHelper(mCtx);
		locationHelper = new LocationHelper(mCtx);
		// May be null when no fix is available; the hotspot choice below then falls through to the
		// "0-0" case.
		currentLocation = locationHelper.getLocation();

		/* Get the ad urls from the DB */
		controlParamsStr = dbHelper.getControlParams();

		// Each key is parsed in its own try block, so a missing bannerAdUrl does not stop
		// fullscreenAdUrl from being read; any exception, including null or malformed JSON,
		// selects the default URL.
		try {
			jsonObject = new JSONObject(controlParamsStr);
			bannerAdUrl = jsonObject.getString("bannerAdUrl");
		} catch (Exception e) {
			bannerAdUrl = "https://ads.example/uploads/BannerAd.html";
		}

		try {
			jsonObject = new JSONObject(controlParamsStr);
			fullscreenAdUrl = jsonObject.getString("fullscreenAdUrl");
		} catch (Exception e) {
			fullscreenAdUrl = "https://ads.example/uploads/FullscreenAd.html";
		}

		// The BSSID of the connected access point is the database key for a Locations record.
		wifiManager = (WifiManager) mCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		bssid = wifiManager.getConnectionInfo().getBSSID();
		location = dbHelper.getLocationForBssid(bssid);

		// The hotspotname value comes from a matching Locations record, else from the coordinates,
		// else from "0-0". A record whose host name is null or empty adds no query at all and does
		// not fall back to coordinates.
		if (location != null) {
			if (location.getLocationHostName() != null && !location.getLocationHostName().isEmpty()) {
				// The host name is appended as stored, e.g. a host name "Cafe" gives base URL +
				// "?hotspotname=Cafe".
				fullscreenAdUrl = fullscreenAdUrl + "?hotspotname=" + Uri.encode(location.getLocationHostName());
				bannerAdUrl = bannerAdUrl + "?hotspotname=" + Uri.encode(location.getLocationHostName());
			}
		} else if(currentLocation != null) {
			latitude = currentLocation.getLatitude();
			longitude = currentLocation.getLongitude();

			// Doubles are concatenated with a hyphen between them, e.g. latitude 51.5 and
			// longitude -0.12 give "?hotspotname=51.5--0.12".
			fullscreenAdUrl = fullscreenAdUrl + "?hotspotname="+latitude+"-"+longitude;
			bannerAdUrl = bannerAdUrl + "?hotspotname="+latitude+"-"+longitude;
		} else {
			fullscreenAdUrl = fullscreenAdUrl + "?hotspotname=0-0";
			bannerAdUrl = bannerAdUrl + "?hotspotname=0-0";
		}

		/* Set the layout parameters */
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		// The home arrow set up here is handled in onOptionsItemSelected, which finishes the
		// activity.
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);
		getSupportActionBar().setTitle(R.string.title_activity_notifications);

		// The list is filled synchronously from the database before any ad work starts.
		getNotifications();

		invalidateOptionsMenu();

		// The banner probe runs only here, once per creation; the fullscreen ad is triggered from
		// onResume so it can recur while the activity lives.
		checkInternetStatusForBannerAd();

		/* Setup the Google analytics tracking */
		Dalnovan application = (Dalnovan) getApplication();
		// Screen view hit is sent through the application's default Google Analytics tracker.
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("Notifications Screen");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		TrackEventsUtil.trackEvent(mCtx, "Screen load", "Notification screen", "P0030", -1L);
	}

	@Override
	protected void onResume() {
		int showFullscreenAd;
		int fullscreenAdIntervalInMs;
		long currentTs;
		long fullscreenAdShownTs;
		SharedPreferences sharedPrefs;
		SharedPreferences.Editor editor;

		super.onResume();

		sharedPrefs = getSharedPreferences("configVars", MODE_PRIVATE);
		showFullscreenAd = sharedPrefs.getInt("keyShowFullscreenAd", Constants.DEFAULT_SHOW_FULLSCREEN_AD);
		if (showFullscreenAd == 1) {
			currentTs = System.currentTimeMillis();
			fullscreenAdShownTs = sharedPrefs.getLong("keyFullscreenAdShownTs", 0);
			fullscreenAdIntervalInMs = sharedPrefs.getInt("keyFullscreenAdIntervalInMs", Constants.DEFAULT_FULLSCREEN_AD_INTERVAL_IN_MS);

			// Strictly greater: a resume exactly one interval after the last showing does not
			// trigger the ad.
			if ((currentTs - fullscreenAdShownTs) > fullscreenAdIntervalInMs) {
				// The probe is asynchronous, so the timestamp below is written when the probe
				// starts, whatever its result.
				checkInternetStatusForFullscreenAd();

				/* Update the last ad shown timestamp in shared prefs */
				editor = sharedPrefs.edit();
				editor.putLong("keyFullscreenAdShownTs", currentTs);
				// apply() writes the preference asynchronously; the in-memory value is updated at
				// once for the next resume.
				editor.apply();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v7.app.AppCompatActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled because the method always returns true, including ids
		// that fall to the default branch.
		switch (item.getItemId()) {
			// Respond the click on the app's icon on the top action bar
			case android.R.id.home:
				finish();
				TrackEventsUtil.trackEvent(mCtx, "Button tap", "Back tapped", "B0091", -1L);
				break;

			default:
				// Nothing to do
				break;
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back is swallowed unless the fullscreen ad view is GONE, so while it is VISIBLE or
		// INVISIBLE the user leaves only through the page's bridge calls or an error that hides
		// it.
		WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);

		if (wvFullscreenAdContainer.getVisibility() == View.GONE) {
			super.onBackPressed();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Only delegates; no listeners or clients are released here.
		super.onDestroy();
	}

	/**
	 * Get the list of notifications from the DB, add them
	 * to the adapter and display them in the notifications list.
	 */
	private void getNotifications() {
		// Holds header items and notifications in one list for the adapter, in the order: service
		// header, service notifications, nearby-locations header, location notifications. A header
		// is added only when its section is non-empty.
		ArrayList<NotificationItem> notificationItemInterfaceArrayList = new ArrayList<>();
		ArrayList<Notification> serviceNotifications = dbHelper.getServiceNotifications();
		ArrayList<Notification> locationNotifications;
		ListView listNotifications;
		NotificationListAdapter notificationListAdapter;

		if (serviceNotifications.size() > 0) {
			notificationItemInterfaceArrayList.add(new NotificationHeaderItem(getString(R.string.str_service)));
			// Inserting at size() appends to the end, after the header just added.
			notificationItemInterfaceArrayList.addAll(notificationItemInterfaceArrayList.size(), serviceNotifications);
		}

		locationNotifications = dbHelper.getLocationNotifications();
		if (locationNotifications.size() > 0) {
			notificationItemInterfaceArrayList.add(new NotificationHeaderItem(getString(R.string.str_nearby_locations)));
			notificationItemInterfaceArrayList.addAll(notificationItemInterfaceArrayList.size(), locationNotifications);
		}

		/* Check if any notifications are returned from the DB query. */
		listNotifications = (ListView) findViewById(R.id.listNotifications);
		// With both queries empty, the list is hidden and the empty-state container is shown
		// instead of setting an adapter.
		if (notificationItemInterfaceArrayList.size() > 0) {
			notificationListAdapter = new NotificationListAdapter(this, notificationItemInterfaceArrayList);
			listNotifications.setAdapter(notificationListAdapter);
		} else {
			listNotifications.setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.layNoNotificationsContainer)).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Load the fullscreen ad in the WebView.
	 */
	private void loadFullscreenAd() {
		// Configures the fullscreen WebView, loads the ad and makes the view visible; called from
		// the probe's success handler.
		final WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
		WebSettings webviewSettings = wvFullscreenAdContainer.getSettings();

		// JavaScript is required for the ad page and its bridge calls; caching is disabled and the
		// cache cleared below so each showing fetches the page again.
		webviewSettings.setJavaScriptEnabled(true);
		webviewSettings.setAppCacheEnabled(false);
		webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		wvFullscreenAdContainer.setWebViewClient(new WebViewClient() {
			/*
			 * (non-Javadoc)
			 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
			 */
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The progress dialog appears on each page start inside this view, which in
				// practice is only the ad URL because other URLs are sent to an external app.
				super.onPageStarted(view, url, favicon);

				prgDialog.setMessage(getString(R.string.str_loading_please_wait));
				prgDialog.show();
				TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad request", "P0064", -1L);
			}

			/*
			 * (non-Javadoc)
			 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A URL equal to fullscreenAdUrl, ignoring case, stays in the WebView (false). Any
				// other URL, even the same page with a different query, is opened through an
				// ACTION_VIEW intent with the browsable category, and true stops the WebView from
				// loading it.
				boolean overrideUrl;
				Intent intent;

				if(url.equalsIgnoreCase(fullscreenAdUrl)) {
					overrideUrl = false;
				} else {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					// A null component leaves the choice of handling app to the system's intent
					// resolution.
					intent.setComponent(null);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
					TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad shouldOverrideUrlLoading", "P0228",
					                           -1L);

					overrideUrl  = true;
				}

				return  overrideUrl;
			}

			/*
			 * (non-Javadoc)
			 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// Any exception from dismiss is ignored so the tracking call below still runs.
				try {prgDialog.dismiss();} catch (Exception e) {}
				TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad onPageFinished", "P0229", -1L);
			}

			/*
			 * (non-Javadoc)
			 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, android.webkit.WebResourceRequest, android.webkit.WebResourceError)
			 */
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// This callback can fire for any resource the page requests, not only the main
				// document, and any such error hides the whole ad.
				super.onReceivedError(view, request, error);
				if (!request.isForMainFrame()) return;

				try {prgDialog.dismiss();} catch (Exception e) {}
				TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad error", "P0065", -1L);

				WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
				// Hiding the view also re-enables the back key, because onBackPressed only
				// proceeds when the view is GONE.
				if (wvFullscreenAdContainer != null  && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
					wvFullscreenAdContainer.setVisibility(View.GONE);
				}
			}

			/*
			 * (non-Javadoc)
			 * @see android.webkit.WebViewClient#onReceivedHttpError(android.webkit.WebView, android.webkit.WebResourceRequest, android.webkit.WebResourceResponse)
			 */
			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				// HTTP error responses for any resource on the page are handled the same way as
				// load errors.
				super.onReceivedHttpError(view, request, errorResponse);
				if (!request.isForMainFrame()) return;

				try {prgDialog.dismiss();} catch (Exception e) {}
				TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad error", "P0065", -1L);

				WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
				if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
					wvFullscreenAdContainer.setVisibility(View.GONE);
				}
			}
		});
		wvFullscreenAdContainer.clearCache(true);
		wvFullscreenAdContainer.loadUrl(fullscreenAdUrl);
		// The page reaches the bridge methods as the JavaScript object JoispotAdJSInterface; a new
		// bridge instance is created on every load.
		wvFullscreenAdContainer.addJavascriptInterface(new JoispotAdJSInterface(), "JoispotAdJSInterface");
		// Once visible, the view covers the screen and blocks back navigation until something sets
		// it to GONE.
		wvFullscreenAdContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Check if the device has internet connectivity before displaying
	 * the fullscreen ad.
	 */
	private void checkInternetStatusForFullscreenAd() {
		// A new client is made on each call; the probe URL comes from a string resource and the
		// timeout is 5000 ms. Success loads the fullscreen ad; failure is only tracked, so nothing
		// is shown.
		AsyncHttpClient client = new AsyncHttpClient();
		String url;

		url = getString(R.string.check_internet_url);
		client.setTimeout(5 * 1000);

		TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad check internet request", "P0061", -1L);

		client.get(mCtx, url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// There is internet connectivity. Load the fullscreen ad in the WebView
				TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad check internet success", "P0062", -1L);
				// Runs only after a successful response; a timeout or error status goes to
				// onFailure instead.
				if (isFinishing()) return;
				loadFullscreenAd();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// There is no internet connectivity.
				TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad check internet failure", "P0063", -1L);
			}
		});
	}

	/**
	 * Java Script interface to be called from the ad HTML page
	 */
	public class JoispotAdJSInterface  {
		/**
		 * To know if ad is skipped
		 */
		@JavascriptInterface
		public void onAdSkip() {
			// Bridge methods are invoked on a WebView thread rather than the UI thread, so the
			// visibility change is posted with runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
					if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
						wvFullscreenAdContainer.setVisibility(View.GONE);
					}
				}
			});

			// Dismissed only if it is showing, so repeated calls from the page do nothing more.
			if (prgDialog != null && prgDialog.isShowing()) {
				prgDialog.dismiss();
			}

			TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad skip", "P0058", -1L);
		}

		/**
		 * To know if ad is skipped with parameters (adtype, location and vendor name)
		 */
		@JavascriptInterface
		public void onAdSkip(final String adtype, final String location, final String vendorname) {
			// The three page-supplied strings are concatenated into the event label; a null
			// argument appears as "null".
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
					if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
						wvFullscreenAdContainer.setVisibility(View.GONE);
					}
				}
			});

			if (prgDialog != null && prgDialog.isShowing()) {
				prgDialog.dismiss();
			}

			// With adtype "2", location "x" and vendorname "v" the label reads "Fullscreen ad skip
			// with params :  adtype :2 location :x vendorname :v".
			TrackEventsUtil.trackEvent(mCtx, "Advert",
			                           "Fullscreen ad skip with params :  adtype :" + adtype + " location :" + location
			                           + " vendorname :" + vendorname,
			                           "P0225", -1L);
		}

		/**
		 * To know if ad is complete
		 */
		@JavascriptInterface
		public void onAdComplete() {
			// Same steps as onAdSkip, reported with a completion event instead.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
					if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
						wvFullscreenAdContainer.setVisibility(View.GONE);
					}
				}
			});

			if (prgDialog != null && prgDialog.isShowing()) {
				prgDialog.dismiss();
			}

			TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad complete", "P0059", -1L);
		}

		/**
		 * To know if ad is complete with parameters (adtype, location and vendor name)
		 */
		@JavascriptInterface
		public void onAdComplete(final String adtype, final String location, final String vendorname) {
			// Same steps as the parameterised onAdSkip, with its own label and event code.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
					if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
						wvFullscreenAdContainer.setVisibility(View.GONE);
					}
				}
			});

			if (prgDialog != null && prgDialog.isShowing()) {
				prgDialog.dismiss();
			}

			TrackEventsUtil.trackEvent(mCtx, "Advert",
			                           "Fullscreen ad complete with params :  adtype :" + adtype + " location :" + location
			                           + " vendorname :" + vendorname,
			                           "P0224", -1L);
		}

		/**
		 * No advert being shown.
		 */
		@JavascriptInterface
		public void onNoAdvert() {
			// Hides only the fullscreen view, whichever page made the call.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
					if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
						wvFullscreenAdContainer.setVisibility(View.GONE);
					}
				}
			});

			if (prgDialog != null && prgDialog.isShowing()) {
				prgDialog.dismiss();
			}

			TrackEventsUtil.trackEvent(mCtx, "Advert", "No advert", "P0060", -1L);
		}

		/**
		 * No advert being shown with params "adtype"
		 * adtype:1(BannerAd)
		 * adtype:2(FullScreenAd)
		 */
		@JavascriptInterface
		public void onNoAdvert(String adtype) {
			// "1" hides the banner view and "2" hides the fullscreen view, compared ignoring case.
			// Any other value hides nothing and sends no event, but the dialog is still dismissed
			// below. A null adtype throws from equalsIgnoreCase before anything runs.
			if(adtype.equalsIgnoreCase("1")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WebView wvBannerAdContainer = (WebView) findViewById(R.id.wvBannerAdContainer);
						if (wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
							wvBannerAdContainer.setVisibility(View.GONE);
						}
					}
				});
				TrackEventsUtil.trackEvent(mCtx, "Advert",
				                           "Banner no ad with params : adtype:" + adtype,
				                           "P0222", -1L);
			}else if(adtype.equalsIgnoreCase("2")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
						if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
							wvFullscreenAdContainer.setVisibility(View.GONE);
						}
					}
				});
				TrackEventsUtil.trackEvent(mCtx, "Advert",
				                           "FullScreen no ad with params : adtype:" + adtype,
				                           "P0223", -1L);
			}

			// Runs for every adtype value, including unrecognised ones.
			if (prgDialog != null && prgDialog.isShowing()) {
				prgDialog.dismiss();
			}
		}
	}

	/**
	 * Check if the device has internet connectivity before displaying
	 * the banner ad.
	 */
	private void checkInternetStatusForBannerAd() {
		// Same probe as the fullscreen one with its own event codes; success goes to loadBannerAd,
		// failure is only tracked.
		AsyncHttpClient client = new AsyncHttpClient();
		String url;

		url = getString(R.string.check_internet_url);
		client.setTimeout(5 * 1000);

		TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet request", "P0103", -1L);

		client.get(mCtx, url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				//There is internet connectivity. Load the banner ad in the WebView
				TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet success", "P0104", -1L);
				if (isFinishing()) return;
				loadBannerAd();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// There is no internet connectivity.
				TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet failure", "P0105", -1L);
			}
		});
	}

	/**
	 * Load the banner ad in the WebView. Also check in the SharedPreferences
	 * whether the banner ad is switched off, in which case the WebView is hidden.
	 */
	private void loadBannerAd() {
		// Loads the banner when "keyShowBannerAd" is 1 (the default when the key is absent); any
		// other value hides the banner view.
		final WebView wvBannerAdContainer = (WebView) findViewById(R.id.wvBannerAdContainer);
		SharedPreferences sharedPrefs;
		int showBannerAd;
		WebSettings webviewSettings;

		sharedPrefs = getSharedPreferences("configVars", MODE_PRIVATE);
		showBannerAd = sharedPrefs.getInt("keyShowBannerAd", Constants.DEFAULT_SHOW_BANNER_AD);

		if (showBannerAd == 1) {
			webviewSettings = wvBannerAdContainer.getSettings();
			// Caching is disabled like the fullscreen view, but the cache is not cleared here.
			webviewSettings.setJavaScriptEnabled(true);
			webviewSettings.setAppCacheEnabled(false);
			webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			wvBannerAdContainer.loadUrl(bannerAdUrl);
			wvBannerAdContainer.setVisibility(View.VISIBLE);
			wvBannerAdContainer.setWebViewClient(new WebViewClient() {
				/*
				 * (non-Javadoc)
				 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
				 */
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// Unlike the fullscreen ad, the banner shows no progress dialog; page start is
					// only tracked.
					super.onPageStarted(view, url, favicon);

					TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad request", "P0106", -1L);
				}

				/*
				 * (non-Javadoc)
				 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
				 */
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean overrideUrl;
					Intent intent;

					// Same navigation rule as the fullscreen client, compared against bannerAdUrl,
					// so clicks on banner links open in an external app.
					if(url.equalsIgnoreCase(bannerAdUrl)) {
						overrideUrl = false;
					} else {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
						TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad shouldOverrideUrlLoading", "P0226",
						                           -1L);
						overrideUrl  = true;
					}

					return  overrideUrl;
				}

				/*
				 * (non-Javadoc)
				 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
				 */
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);

					TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad onPageFinished", "P0227", -1L);
				}

				/*
				 * (non-Javadoc)
				 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, android.webkit.WebResourceRequest, android.webkit.WebResourceError)
				 */
				@Override
				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
					// Any load error hides the banner view; nothing reloads it during this
					// activity instance.
					super.onReceivedError(view, request, error);
					if (!request.isForMainFrame()) return;

					TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad error", "P0107", -1L);

					WebView wvBannerAdContainer = (WebView) findViewById(R.id.wvBannerAdContainer);
					if (wvBannerAdContainer != null  && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
						wvBannerAdContainer.setVisibility(View.GONE);
					}
				}

				/*
				 * (non-Javadoc)
				 * @see android.webkit.WebViewClient#onReceivedHttpError(android.webkit.WebView, android.webkit.WebResourceRequest, android.webkit.WebResourceResponse)
				 */
				@Override
				public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
					// HTTP error responses hide the banner the same way as load errors.
					super.onReceivedHttpError(view, request, errorResponse);
					if (!request.isForMainFrame()) return;

					TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad error", "P0107", -1L);

					WebView wvBannerAdContainer = (WebView) findViewById(R.id.wvBannerAdContainer);
					if (wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
						wvBannerAdContainer.setVisibility(View.GONE);
					}
				}
			});
			// Registers the same bridge class as the fullscreen view; of its methods only
			// onNoAdvert("1") acts on the banner view, the others act on the fullscreen view and
			// the dialog.
			wvBannerAdContainer.addJavascriptInterface(new JoispotAdJSInterface(), "JoispotAdJSInterface");
		} else {
			// Banner switched off in preferences: the view stays hidden and no page is loaded.
			wvBannerAdContainer.setVisibility(View.GONE);
		}
	}
}
