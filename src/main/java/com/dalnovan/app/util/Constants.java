/*
 * Gathers the fixed names and numbers other code reads by field name: preference keys, API
 * operation names, action names, request and result codes, timeouts, ad defaults and product ids.
 * Three nested classes group shared-preference, screen and control-parameter keys. Most fields are
 * static final and set from literals or constant arithmetic, so Java copies their values into each
 * class that reads them, and changing one means rebuilding those readers. STORE_LOGS,
 * SharedPrefs.Geofences and every ControlParamKeys field are not final, so they are read at run
 * time and can be reassigned by any code. No methods exist; the only code that runs is the
 * ControlParamKeys static block.
 */
package com.dalnovan.app.util;

public class Constants {

    public static final String INTENT_KEY_NOTIFICATION_DATA = "notificationData";

    /**
     * These three codes are consecutive and distinct, and RESULT_SESSION_EXPIRED sits apart at
     * 3000, so an equality test on one never matches another.
     */
    public static final int OPENED_FROM_ADD_TO_WALLET = 1000;
    public static final int OPENED_FROM_DEALS = 1001;
    public static final int REQUEST_EXIT = 1002;
    // Session expired
    public static final int RESULT_SESSION_EXPIRED = 3000;

    /**
     * String comparison in Java is case-sensitive, so a value must read exactly "Connect" or
     * "Joispot", capital first letter included, to equal these.
     */
    public static final String NODE_TYPE_CONNECT = "Connect";
    public static final String NODE_TYPE_JOISPOT = "Joispot";

    public static final int TAB_LOCATION_FRAGMENT = 1;

    public static final String DALNOVAN_CONNECT_WEB_ADDRESS = "www.connect-portal.example";

    /**
     * Not final, so it is not copied into readers at compile time; an assignment anywhere changes
     * what every later read sees.
     */
    public static boolean STORE_LOGS = true;

    // Offer codes
    public static final String INVITATIONAL_OFFER = "4mbps";

    /**
     * The value ends with a colon and a trailing space, so any search for it must match that
     * spacing exactly.
     */
    public static final String OTP_DELIMITER = "verification code : ";

    /**
     * 5 * 60 * 1000 is 300,000 ms, five times API_CALL_TIMEOUT's 60 * 1000 = 60,000 ms; both fit
     * easily in an int.
     */
    public final static int SYNC_API_CALL_TIMEOUT = 5 * 60 * 1000;
    public static final int API_CALL_TIMEOUT = 60 * 1000;

    /**
     * These hold digits as Strings, not ints, so numeric use needs parsing and comparison needs
     * equals.
     */
    public static final String NO_OF_NEARBY_LOCATIONS = "10";
    public static final String DEFAULT_COUNTRY_CODE = "91";

    public static final int IMAGE_MAX_SIZE = 2160;

    /**
     * Four consecutive codes, 1 to 4, with no zero entry.
     */
    public static final int COLOR_CODE_CYAN = 1;
    public static final int COLOR_CODE_PURPLE = 2;
    public static final int COLOR_CODE_YELLOW = 3;
    public static final int COLOR_CODE_RED = 4;

    /**
     * The ids are Strings, so "3" must be compared with equals; == on two equal strings is not
     * guaranteed true.
     */
    public static final String JOISPOT_PRODUCT_ID = "3";
    public static final String CONNECT_PUNE_PRODUCT_ID = "4";
    public static final String CONNECT_MUMBAI_PRODUCT_ID = "5";
    public static final String JOISPOT_STATS_PRODUCT_CODE = "P101";
    public static final String JOISPOT_STATS_TRANSACTION_TYPE = "C";

    /**
     * DEFAULT_CHECK_JOISPOT is the String "1" while the two ad flags below are the int 1, so each
     * must be compared in its own type.
     */
    public static final String DEFAULT_CHECK_JOISPOT = "1";
    public static final int DEFAULT_SHOW_FULLSCREEN_AD = 1;
    public static final int DEFAULT_SHOW_BANNER_AD = 1;
    /**
     * 15 * 60 * 1000 evaluates to 900,000 ms.
     */
    public static final int DEFAULT_FULLSCREEN_AD_INTERVAL_IN_MS = 15 * 60 * 1000; // 15 minutes
    public static final String DEFAULT_BANNER_AD_URL = "https://cdn.example/uploads/BannerAd.html";
    public static final String DEFAULT_FULLSCREEN_AD_URL = "https://cdn.example/uploads/FullscreenAd.html";

    /**
     * Geofences is neither final nor named in constant style, so its value can be reassigned at
     * run time.
     */
    public static class SharedPrefs {
        public static String Geofences = "SHARED_PREFS_GEOFENCES";
    }


    // SharedPreferences keys
    public static final String KEY_UUID = "keyUUID";
    /**
     * The KEY_ values differ from the same-named unprefixed constants further down, e.g.
     * "keyMobileNumber" against "mobileNumber", so a value stored under one name is not found
     * under the other.
     */
    public static final String KEY_MOBILE_NUMBER = "keyMobileNumber";
    public static final String KEY_RESEND_OTP_RETRIES = "keyResendOtpRetries";
    public static final String KEY_FIREBASE_TOKEN = "keyFirebaseToken";
    public static final String KEY_RESEND_OTP_DURATION = "keyResendOtpDuration";
    public static final String KEY_LAST_LOGIN_TS = "keyLastLoginTs";
    public static final String KEY_OTP_LENGTH = "keyOtpLength";
    public static final String KEY_ACTIVATION_IN_PROGRESS_FLAG = "keyActivationInProgressFlag";
    public static final String KEY_CHECK_MOBILE_DATA = "keyCheckMobileData";
    public static final String KEY_RESET_SYNC_DATA = "keyResetSyncData";
    public static final String KEY_UPDATE_CHECK_DAYS = "keyUpdateCheckDays";
    public static final String KEY_DEAL_RELEASE_DATE = "keyDealsReleaseDate";
    public static final String KEY_REVERIFY_OTP = "keyReverifyOtp";
    public static final String KEY_FETCH_SYNC_DATA = "keyFetchSyncData";
    public static final String KEY_FETCH_TICKETS = "keyFetchTickets";
    /**
     * Unlike most KEY_ constants, this value, and those of KEY_LAST_LOCATION, KEY_BANNER_AD_URL
     * and KEY_FULLSCREEN_AD_URL, does not start with "key".
     */
    public static final String KEY_PAYMENT_OPTIONS_MODEL = "paymentOptionsModel";
    /**
     * "lastLocation" here and LAST_LOCATION's "LastLocation" differ only in the first letter's
     * case, so they name two separate keys.
     */
    public static final String KEY_LAST_LOCATION = "lastLocation";
    public static final String KEY_CURRENT_NOTIFIED_COUNTER = "keyCurrentNotifiedCounter";
    public static final String KEY_DEALS_LAST_EMAIL = "keyDealsLastEmail";
    public static final String KEY_APP_USED_COUNT = "keyAppUsedCount";
    public static final String KEY_PLAN_UPGRADED_FLAG = "keyPlanUpgradedFlag";
    public static final String KEY_DEAL_STATUS = "keyDealStatus";
    public static final String KEY_WAS_WIFI_OFF = "keyWasWifiOff";
    public static final String KEY_PROFILE_EMAIL = "keyProfileEmail";
    public static final String KEY_SHOW_FULLSCREEN_AD = "keyShowFullscreenAd";
    public static final String KEY_SHOW_BANNER_AD = "keyShowBannerAd";
    public static final String KEY_BANNER_AD_URL = "bannerAdUrl";
    public static final String KEY_FULLSCREEN_AD_URL = "fullscreenAdUrl";
    public static final String KEY_FULLSCREEN_AD_SHOWN_TS = "keyFullscreenAdShownTs";
    public static final String KEY_FULLSCREEN_AD_INTERVAL_IN_MS = "keyFullscreenAdIntervalInMs";
    public static final String KEY_FETCH_TICKET_SUBJECTS = "keyFetchTicketSubjects";
    public static final String KEY_LOGIN_COMPLETE = "keyLoginComplete";



    /**
     * These differ from KEY_CURRENT_NOTIFIED_COUNTER and KEY_WAS_WIFI_OFF, so the SP_ and KEY_
     * forms address separate entries.
     */
    public static final String SP_CURRENT_NOTIFIED_COUNTER = "sharedPrefCurrentNotifiedCounter";
    public static final String SP_WAS_WIFI_OFF = "sharedPrefWasWifiOff";


    /**
     * The two names differ in case and wording, and an equality test must match one of them
     * character for character.
     */
    public static final String JOISPOT_SSID = "Joispot-wifi";
    public static final String JOISPOT_FREE_SSID = "Joispot-Free-Wifi";

    // Whitelisted IP addresses
    public static final String WHITELISTED_IP_1 = "10.100.";
    /**
     * Both values are partial prefixes ending in a dot, not full addresses, so matching needs a
     * prefix test rather than equals.
     */
    public static final String WHITELISTED_IP_2 = "10.200.";

    public static final String MOBILE_NUMBER = "mobileNumber";
    public static final String ACTIVATION_IN_PROGRESS_FLAG = "activationInProgressFlag";

    public static final String SMS_ORIGIN = "JOISTR";

    /**
     * SYNC_DATE ("SyncDate") and KEY_LAST_SYNC_DATE ("lastSyncDate") are different strings and are
     * not interchangeable.
     */
    public static final String SYNC_DATE = "SyncDate";
    public static final String KEY_LAST_SYNC_DATE = "lastSyncDate";

    public static final String LAST_LOGIN_TS = "lastLoginTs";
    public static final String LAST_LOCATION = "LastLocation";

    public static final String API_SOURCE = "Joispot Android App";

    /**
     * The action names mix capitalised values such as "SearchJoispot" with lower camel case ones
     * such as "loginComplete"; each must be used as written.
     */
    public static final String SEARCH_JOISPOT_ACTION = "SearchJoispot";
    public static final String START_WIFI_SCANNING_ACTION = "StartWiFiScanning";
    public static final String STOP_WIFI_SCANNING_ACTION = "StopWiFiScanning";
    public static final String OBTAINING_IP_ADDRESS_ACTION = "ObtainingIPAddress";
    public static final String CAPTIVE_LOGIN_ACTION = "CaptiveLogin";
    public static final String CAPTIVE_LOGIN_RESULT_ACTION = "CaptiveLoginResult";
    public static final String CONNECTED_TO_OTHER_WIFI_ACTION = "ConnectedToOtherWifi";
    public static final String LOGIN_COMPLETE = "loginComplete";
    public static final String OTP_RECEIVED = "OtpReceived";
    public static final String OTP_READ_FAILED = "OtpReadFailed";
    public static final String VERIFY_OTP = "VerifyOtp";
    public static final String OTP_LENGTH = "otpLength";
    public static final String RESEND_OTP_RETRIES = "resendOtpRetries";
    public static final String RESEND_OTP_DURATION = "resendOtpDuration";

    public static final String PLAN_UPGRADED_FLAG = "planUpgradedFlag";
    public static final String DEAL_STATUS = "dealStatus";
    public static final String DEAL_RELEASE_DATE = "dealsReleaseDate";
    public static final String REVERIFY_OTP = "reverifyOtp";

    public static final String RESET_SYNC_DATA = "resetSyncData";
    public static final String CHECK_MOBILE_DATA = "checkMobileData";
    public static final String UPDATE_CHECK_DAYS = "updateCheckDays";
    public static final String FETCH_SYNC_DATA = "fetchSyncData";
    public static final String FETCH_TICKETS = "fetchTickets";
    public static final String FETCH_TICKET_SUBJECTS = "fetchTicketSubjects";
    /**
     * The four response keys are all lower case and distinct, so one lookup never returns
     * another's entry.
     */
    public static final String RESPONSE_KEY_RESULT = "result";
    public static final String RESPONSE_KEY_DATA = "data";
    public static final String RESPONSE_KEY_ERROR = "error";
    public static final String RESPONSE_KEY_TIMEOUT = "timeout";

    /**
     * Three distinct lower-case values; equality with any other spelling fails.
     */
    public static final String FOR_PLAN = "plan";
    public static final String FOR_SPONSOR = "sponsor";
    public static final String FOR_VENDOR = "vendor";

    // API operation names
    public static final String OP_SEND_OTP = "send_otp";
    /**
     * Operation names follow no single casing scheme, and the value cannot be derived from the
     * field name, e.g. OP_CANCEL_OTP is "cancelverifycode", so each must be copied exactly.
     */
    public static final String OP_VERIFY_OTP = "verify_otp";
    public static final String OP_RESEND_OTP = "resend_otp";
    public static final String OP_SIGN_UP = "signup";
    public static final String OP_SIGN_IN = "signin";
    public static final String OP_GET_USER_SESSION_AND_SERVICE = "getUserSessionAndService";
    public static final String OP_CANCEL_OTP = "cancelverifycode";


    /**
     * The value "callcustomerstatus" shares no wording with the field name.
     */
    public static final String OP_CHECK_CAPTIVE_STATUS = "callcustomerstatus";
    public static final String OP_PERSIST_MOBILE_TOKEN = "persistMobileToken";
    public static final String OP_GET_VERIFY_OTP_MISS_CALL = "getverifyOtpMissCall";


    public static final String OP_CREATE_ENQUIRY = "createEnquiry";
    public static final String OP_CREATE_ENQUIRY_FOR_PLANS = "plansBasedOnCity";
    public static final String OP_CAPTIVE_LOGIN = "captivelogin";

    public static final String OP_CREATE_MYDALA_CART = "createMyDalaCart";

    /**
     * This and CONFIG_VARS have no OP_ prefix although they sit among the operation names.
     */
    public static final String FREE_JOISPOT_RENEW = "free_joispot_services";

    public static final String OP_UPDATE_PROFILE = "update_user_profile";
    public static final String OP_UPDATE_PROFILE_IMAGE = "updateprofileimage";
    public static final String OP_UPLOAD_FILE = "upload_file";
    public static final String OP_RESET_PASSWORD = "resetpassword";

    public static final String OP_SEND_OTP_FOR_MISSED_CALL = "sendOtpForMissedCall";
    public static final String OP_DELETE_SAVED_CARD = "deleteSavedCard";
    public static final String OP_GET_ACCOUNT_DETAILS = "getAccountDetails";
    public static final String CONFIG_VARS = "configVars";
    public static final String OP_GET_DEALS_RELEASE_DATA = "getDealsReleaseData";
    public static final String OP_SEND_OTP_PAYTM = "sendOtpPaytm";
    public static final String OP_VERIFY_OTP_PAYTM = "verifyOtpPaytm";
    public static final String OP_GET_TICKETS = "customerTickets";
    public static final String OP_GET_TICKET_SUBJECTS = "viewtickettags";
    public static final String OP_CREATE_TICKET = "create_user_ticket";
    public static final String OP_REPLY_TICKET = "replyticket";
    public static final String OP_GET_MYDALA_CATEGORIES = "getmyDalaCategory";
    public static final String OP_GET_MYDALA_DEALS = "getDeals";
    public static final String OP_OFFER_ORDER = "offerOrder";
    public static final String OP_RENEW_CART_DETAILS_FOR_CONNECT = "renewCartDetailsForConnect";
    public static final String OP_OFFER_ZONE_ORDER_HISTORY = "offerZoneOrderHistory";
    public static final String OP_CHECK_APP_VERSION = "checkAppVersion";


    public static final String CCAVENUE_FORM_ID = "payment_response_page_form";

    /**
     * All sixteen codes are distinct: 0 and 2 to 4, 11 and 12, and 41 to 50, so a new code must
     * avoid every one of them; 1 is not among them.
     */
    public static class ScreenCodes {

        public final static int CONNECT = 0;
        /**
         * Unlike its siblings, DEALS has no public modifier, so it is visible only inside
         * com.dalnovan.app.util.
         */
        final static int DEALS = 2;
        public final static int SERVICES = 3;
        public final static int MENU = 4;

        /**
         * 46 to 50 run without gaps; with 41 to 45 below, listed out of order, they fill 41 to 50.
         */
        public final static int NOTIFICATIONS = 46;
        public final static int RATE_APP = 47;
        public final static int SETTINGS = 48;
        public final static int HELP_AND_SUPPORT = 49;
        public final static int LOGOUT = 50;

        public final static int MY_DEALS = 43;
        public final static int SHARE_APP = 44;
        public final static int ADD_TO_WALLET = 45;
        public final static int PROFILE = 41;
        public final static int TICKETS = 42;

        public final static int LOCATIONS_LIST = 11;
        public final static int LOCATIONS_MAP = 12;
    }

    /**
     * These fields are not final and are set in the static block rather than at declaration, so
     * they are not constant expressions: they cannot be switch case labels and are read at run
     * time, not copied into callers.
     */
    public static class ControlParamKeys {
        public static String step1;
        public static String step2;
        public static String step3;
        public static String step4;
        public static String step5;
        public static String step1ErrorMsg;
        public static String step2ErrorMsg;
        public static String step3_1ErrorMsg;
        public static String step3_2ErrorMsg;
        public static String step4ErrorMsg;
        public static String step5ErrorMsg;
        public static String sponsorImgTimeout;
        public static String locCountString;
        public static String ssid;
        public static String reverifyOtpDays;
        public static String contactUsString;
        public static String showContactUs;
        public static String resetSyncData;
        public static String checkMobileData;
        public static String ipAddress;
        public static String updateCheckDays;
        public static String showFullscreenAd;
        public static String showBannerAd;
        public static String fullscreenAdIntervalInMs;

        static {
            // Java runs this block once when the class is first initialized, and a read of any
            // field from outside waits for that, so outside readers see these values rather than
            // null.
            ControlParamKeys.step1 = "step1";
            ControlParamKeys.step2 = "step2";
            ControlParamKeys.step3 = "step3";
            ControlParamKeys.step4 = "step4";
            ControlParamKeys.step5 = "step5";
            ControlParamKeys.step1ErrorMsg = "step1_error_msg";
            ControlParamKeys.step2ErrorMsg = "step2_error_msg";
            // Step 3 alone has two error-message keys, and theirs contain a dot ("3.1", "3.2"),
            // while every other step has one.
            ControlParamKeys.step3_1ErrorMsg = "step3.1_error_msg";
            ControlParamKeys.step3_2ErrorMsg = "step3.2_error_msg";
            ControlParamKeys.step4ErrorMsg = "step4_error_msg";
            ControlParamKeys.step5ErrorMsg = "step5_error_msg";
            ControlParamKeys.sponsorImgTimeout = "sponsor_img_timeout";
            ControlParamKeys.locCountString = "loc_count_string";
            ControlParamKeys.ssid = "ssid";
            ControlParamKeys.reverifyOtpDays = "reverify_otp_days";
            ControlParamKeys.contactUsString = "contact_us_string";
            ControlParamKeys.showContactUs = "show_contact_us";

            ControlParamKeys.resetSyncData = "reset_sync_data";
            ControlParamKeys.checkMobileData = "check_mobile_data";
            ControlParamKeys.ipAddress = "ip_address";
            ControlParamKeys.updateCheckDays = "update_check_days";
            // These three keys use camel case, unlike the underscore-separated keys above, so
            // lookups must keep that exact form.
            ControlParamKeys.showFullscreenAd = "showFullscreenAd";
            ControlParamKeys.showBannerAd = "showBannerAd";
            ControlParamKeys.fullscreenAdIntervalInMs = "fullscreenAdIntervalInMs";
        }
    }
}
