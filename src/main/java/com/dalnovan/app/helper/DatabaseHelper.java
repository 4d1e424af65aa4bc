/*
 * Keeps the app's local SQLite store: it defines every table, builds or migrates the schema, and
 * offers insert and query methods for each kind of record the app caches. Callers take the one
 * shared helper from getHelper and then call the insert methods, which mostly upsert with
 * CONFLICT_REPLACE on each table's primary key, and the get methods, which turn cursor rows back
 * into model objects. The nearest-location queries sort rows by a squared latitude and longitude
 * difference, and the plan queries narrow a choice one column at a time so each answer feeds the
 * next query's parameters. onUpgrade walks a fall-through switch from the stored schema version up
 * to the current one. At several steps it empties cached rows, cancels alarms, removes geofences,
 * clears preference files and sets fetch flags in shared preferences.
 */
package com.dalnovan.app.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.preference.PreferenceManager;

import com.dalnovan.app.geofencing.GeofenceController;
import com.dalnovan.app.model.AppVersionDataModel;
import com.dalnovan.app.model.BroadbandPlans;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.model.Invoices;
import com.dalnovan.app.model.LocationLog;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.model.Notification;
import com.dalnovan.app.model.Plans;
import com.dalnovan.app.model.Product;
import com.dalnovan.app.model.Services;
import com.dalnovan.app.model.Ticket;
import com.dalnovan.app.model.TicketStatus;
import com.dalnovan.app.model.TicketSubject;
import com.dalnovan.app.model.UsageDetails;
import com.dalnovan.app.model.UsageSummary;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.model.WalletPlans;
import com.dalnovan.app.receivers.BackgroundLocationReceptor;
import com.dalnovan.app.receivers.NotifiedLocationCleaner;
import com.dalnovan.app.util.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Every caller shares one instance because the constructor is private and getHelper hands out a
 * single static reference. The database itself is opened lazily by SQLiteOpenHelper on the first
 * getReadableDatabase or getWritableDatabase call, and that first open is what triggers onCreate
 * or onUpgrade.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Shared helper; null until the first getHelper call, and null again after releaseInstance
     * until the next getHelper builds a new one.
     */
    private static DatabaseHelper instance = null;
    /**
     * Kept statically so onUpgrade can reach shared preferences, the alarm receivers and the
     * geofence controller. It holds whatever context built the current instance, because later
     * getHelper calls never pass their context in.
     */
    private static Context mCtx;

    private static final String DATABASE_NAME = "DalnovanDB.sqlite";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, with the stored
     * version as oldVersion. The switch there ends with case 21, which only breaks. A bump to 22
     * would therefore need its migration steps placed under case 21, above that break, so that
     * databases at 21 and every older version falling through both run them.
     */
    private static final int DATABASE_VERSION = 21;
    /**
     * These table names are used by the create strings, the drop and delete statements in
     * onUpgrade, and every query. Changing one string changes the SQL everywhere, but an existing
     * database keeps the table under its old name until an upgrade step drops or creates it.
     */
    private static final String TABLE_LOCATIONS = "locations";
    private static final String TABLE_PRODUCT = "product";
    private static final String TABLE_USER_DETAILS = "user_details";
    private static final String TABLE_INVOICES = "invoices";
    private static final String TABLE_TICKETS = "tickets";
    private static final String TABLE_TICKET_SUBJECTS = "ticket_subjects";
    private static final String TABLE_SERVICES = "services";
    private static final String TABLE_SUMMARY = "summary";
    private static final String TABLE_USAGE = "usage";
    private static final String TABLE_BROADBAND_PLANS = "broadband_plans";
    private static final String TABLE_PLANS = "plans";
    private static final String TABLE_NOTIFICATIONS = "notifications";
    private static final String TABLE_WALLET = "wallet";
    private static final String TABLE_LOCATION_LOG = "location_log";
    private static final String TABLE_LOCATIONS_NOTIFIED = "locations_notified";
    private static final String TABLE_NON_SPONSORED_LOCATION_NOTIFIED = "non_sponsored_location_notified";
    private static final String TABLE_CODE_LOG = "code_log";
    private static final String TABLE_GEOFENCE_IDS = "geofence_ids";
    private static final String TABLE_CONTROL_PARAMS_CONFIG = "control_params_config";
    private static final String TABLE_APP_VERSION_DATA = "app_version_data";
    private static final String TABLE_WALLET_PLANS = "table_wallet_plans";

    /**
     * Several column names recur across tables. For example, product_id appears in locations,
     * product, invoices, tickets, services, summary, usage, plans and broadband_plans, which
     * matters for joins that select every column.
     */
    private static final String COLUMN_ACCOUNT_ID = "account_id";
    private static final String COLUMN_AVAIL_ID = "availability_id";
    private static final String COLUMN_AVAIL_TYPE = "availability_type";
    private static final String COLUMN_ADDR_ONE = "address_one";
    private static final String COLUMN_ADDR_TWO = "address_two";
    private static final String COLUMN_CITY = "city";
    private static final String COLUMN_COUNTRY = "country";
    private static final String COLUMN_LANDMARK = "landmark";
    private static final String COLUMN_LATITUDE = "latitude";
    private static final String COLUMN_LONGITUDE = "longitude";
    private static final String COLUMN_NODE_ID = "node_id";
    private static final String COLUMN_PINCODE = "pincode";
    private static final String COLUMN_PROD_ID = "product_id";
    private static final String COLUMN_STATES = "states";
    private static final String COLUMN_UPDATED_ON = "updated_on";
    private static final String COLUMN_SPONSORED_BY = "sponsored_by";
    private static final String COLUMN_SPONSOR_MESSAGE = "sponsored_message";
    private static final String COLUMN_SPONSOR_LOGO = "sponsored_logo";
    private static final String COLUMN_NOTIFICATION_TYPE = "notification_type";
    private static final String COLUMN_LOCATION_STATUS = "location_status";
    private static final String COLUMN_LOCATION_HOST_NAME = "location_host_name";
    private static final String COLUMN_BSSID = "bss_id";
    private static final String COLUMN_ADMIN_AREA_ID = "admin_area_id";
    private static final String COLUMN_ADMIN_AREA_NAME = "admin_area_name";
    private static final String COLUMN_GEOFENCE_ID = "geofence_id";
    private static final String COLUMN_GEOFENCE_PRIMARY_KEY = "geofence_primary_key";

    private static final String COLUMN_SPONSOR_LINK = "sponsor_link";
    private static final String COLUMN_VENDOR_LINK = "vendor_link";


    private static final String COLUMN_PROD_CODE = "product_code";
    private static final String COLUMN_PROD_NAME = "product_name";
    private static final String COLUMN_PROD_TYPE = "product_type";

    /**
     * k is the primary key column of both user_details and wallet, so an insert with the same k
     * replaces the existing row in either table.
     */
    private static final String COLUMN_K = "k";
    private static final String COLUMN_C = "c";
    private static final String COLUMN_DISPLAY_NAME = "display_name";
    private static final String COLUMN_USERNAME = "user_name";
    private static final String COLUMN_PROFILE_PIC_URL = "profile_pic_url";
    private static final String COLUMN_USER_INFO_ID = "user_info_id";
    private static final String COLUMN_USER_ID = "user_id";

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_PLAN_ID = "plan_id";
    private static final String COLUMN_PLAN_TYPE = "plan_type";
    private static final String COLUMN_PLAN_STATUS = "status";
    private static final String COLUMN_TAG_ID = "tag_id";
    private static final String COLUMN_TAG = "tag";
    private static final String COLUMN_PLAN_NAME = "plan_name";
    private static final String COLUMN_BILLING_CYCLE = "billing_cycle";
    private static final String COLUMN_PROD_AMT = "product_amount";
    private static final String COLUMN_INSTALLATION_AMT = "installation_amount";
    private static final String COLUMN_PROD_DISCOUNT_AMT = "product_discount_amount";
    private static final String COLUMN_INSTALLATION_DISCOUNT_AMT = "installation_discount_amount";
    private static final String COLUMN_TOTAL_AMT_BEFORE_TAX = "total_amount_before_tax";
    private static final String COLUMN_TAX_AMT = "tax_amount";
    /**
     * Existing tables were created with exactly this string, so queries only find the column while
     * the constant stays as written.
     */
    private static final String COLUMN_TAX_PERCENTAGE = "tax_percentange";
    private static final String COLUMN_TOTAL_AMT = "total_amount";
    private static final String COLUMN_VALIDITY = "validity";
    private static final String COLUMN_ORDER_ID = "order_id";
    private static final String COLUMN_DEPARTMENT_ID = "department_id";
    private static final String COLUMN_TICKET_SUBJECT = "ticket_subject";
    private static final String COLUMN_TICKET_STATUS = "ticket_status";
    private static final String COLUMN_TICKET_STATUS_LABEL = "ticket_status_label";
    private static final String COLUMN_TICKET_ID = "ticket_id";
    private static final String COLUMN_START_TIME = "start_time";
    private static final String COLUMN_END_TIME = "end_time";
    private static final String COLUMN_TICKET_COMMENTS = "billing_ticket_comment";
    private static final String COLUMN_SERVICES_ID = "services_id";
    private static final String COLUMN_CURRENT_ORDER_INFO = "current_order_info";
    private static final String COLUMN_NEXT_ORDER_INFO = "next_order_info";
    private static final String COLUMN_SERVICE_STATUS = "service_status";
    private static final String COLUMN_SERVICE_DUE_DATE = "service_due_date";
    private static final String COLUMN_SERVICE_ID = "service_id";
    private static final String COLUMN_TOTAL_DATA = "total_data";
    private static final String COLUMN_DOWNLOAD_DATA = "download_data";
    private static final String COLUMN_UPLOAD_DATA = "upload_data";
    private static final String COLUMN_MAC_ADDRESS = "mac_address";
    private static final String COLUMN_USED_TIME = "used_time";
    private static final String COLUMN_GENERATED_TIMESTAMP = "generated_timestamp";
    private static final String COLUMN_ALLOTTED_TOTAL_DATA_TRANSFER = "allotted_total_data_transfer";
    private static final String COLUMN_PACKAGE_NAME = "package_name";

    private static final String COLUMN_COLOR_CODE = "color_code";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_CONTENT_TEXT = "content_text";
    private static final String COLUMN_IS_VIEWED = "is_viewed";
    private static final String COLUMN_IS_SYNCED = "is_synced";
    private static final String COLUMN_WALLET_AMOUNT = "wallet_amount";

    private static final String COLUMN_LOG_TEXT = "log_text";
    private static final String COLUMN_TIMESTAMP = "timestamp";

    private static final String COLUMN_SPEED_NAME = "speed_name";
    private static final String COLUMN_GROUP_NAME = "group_name";
    private static final String COLUMN_CYCLE_ID = "cycle_id";
    private static final String COLUMN_UNIT_SIZE = "unit_size";
    private static final String COLUMN_TOTAL_RENEWAL_AMOUNT = "total_renewal_amount";

    private static final String COLUMN_CONTROL_PARAMS = "control_params";

    private static final String COLUMN_IS_UPDATE = "is_update";
    private static final String COLUMN_FORCE_UPDATE = "force_update";
    private static final String COLUMN_FORCE_UPDATE_EFFECTIVE_DATE = "force_effective_date";
    private static final String COLUMN_APP_VERSION = "app_version";
    private static final String COLUMN_IS_NOTIFIED = "is_notified";


    /**
     * This is the current locations schema, keyed by availability_id, so inserting a location
     * again replaces its row. Latitude and longitude are TEXT, yet the nearest-location queries do
     * arithmetic on them, which SQLite performs after converting the text to a number.
     */
    private static final String CREATE_LOCATIONS_TABLE = "CREATE TABLE " + TABLE_LOCATIONS +
            "(" + COLUMN_AVAIL_ID + " TEXT PRIMARY KEY," + COLUMN_ADDR_ONE + " TEXT," + COLUMN_ADDR_TWO + " TEXT,"
            + COLUMN_AVAIL_TYPE + " TEXT," + COLUMN_CITY + " TEXT," + COLUMN_COUNTRY + " TEXT,"
            + COLUMN_LANDMARK + " TEXT," + COLUMN_LATITUDE + " TEXT," + COLUMN_LONGITUDE + " TEXT,"
            + COLUMN_NODE_ID + " TEXT," + COLUMN_PINCODE + " TEXT," + COLUMN_PROD_ID + " TEXT,"
            + COLUMN_STATES + " TEXT," + COLUMN_UPDATED_ON + " TEXT," + COLUMN_SPONSORED_BY + " TEXT,"
            + COLUMN_SPONSOR_MESSAGE + " TEXT," + COLUMN_SPONSOR_LOGO + " TEXT," + COLUMN_LOCATION_STATUS + " TEXT,"
            + COLUMN_LOCATION_HOST_NAME + " TEXT," + COLUMN_BSSID + " TEXT," + COLUMN_ADMIN_AREA_ID + " TEXT,"
            + COLUMN_ADMIN_AREA_NAME + " TEXT," + COLUMN_SPONSOR_LINK + " TEXT," + COLUMN_VENDOR_LINK + " TEXT" + ")";

    /**
     * Products are keyed by product_id. getInvoices joins this table to obtain product_name, and
     * getProductCode reads product_code from it.
     */
    private static final String CREATE_PRODUCT_TABLE = "CREATE TABLE " + TABLE_PRODUCT +
            "(" + COLUMN_PROD_ID + " TEXT PRIMARY KEY," + COLUMN_PROD_CODE + " TEXT,"
            + COLUMN_PROD_NAME + " TEXT," + COLUMN_PROD_TYPE + " TEXT)";

    /**
     * User details are keyed by k. getUserDetail reads only the first row, and updateDisplayName
     * writes to every row.
     */
    private static final String CREATE_USER_TABLE = "CREATE TABLE " + TABLE_USER_DETAILS +
            "(" + COLUMN_K + " TEXT PRIMARY KEY," + COLUMN_C + " TEXT," + COLUMN_DISPLAY_NAME + " TEXT,"
            + COLUMN_PROFILE_PIC_URL + " TEXT," + COLUMN_USER_INFO_ID + " TEXT," + COLUMN_USERNAME + " TEXT)";

    /**
     * Invoices are keyed by order_id, so an invoice fetched again overwrites its earlier copy.
     */
    private static final String CREATE_INVOICES_TABLE = "CREATE TABLE " + TABLE_INVOICES +
            "(" + COLUMN_ORDER_ID + " TEXT PRIMARY KEY," + COLUMN_PLAN_NAME + " TEXT," + COLUMN_BILLING_CYCLE + " TEXT,"
            + COLUMN_PROD_AMT + " TEXT," + COLUMN_INSTALLATION_AMT + " TEXT," + COLUMN_PROD_DISCOUNT_AMT + " TEXT,"
            + COLUMN_INSTALLATION_DISCOUNT_AMT + " TEXT," + COLUMN_TOTAL_AMT_BEFORE_TAX + " TEXT,"
            + COLUMN_TAX_AMT + " TEXT," + COLUMN_TAX_PERCENTAGE + " TEXT," + COLUMN_TOTAL_AMT + " TEXT,"
            + COLUMN_VALIDITY + " TEXT," + COLUMN_PROD_ID + " TEXT" + ")";

    /**
     * This is the current tickets schema, including availability_id, which getLocationForTicket
     * joins to locations. The ticket's message text lives in billing_ticket_comment and is read
     * only by getTicketMessages.
     */
    private static final String CREATE_TICKETS_TABLE = "CREATE TABLE " + TABLE_TICKETS +
            "(" + COLUMN_TICKET_ID + " TEXT PRIMARY KEY," + COLUMN_USER_ID + " TEXT," + COLUMN_DEPARTMENT_ID + " TEXT,"
            + COLUMN_TICKET_SUBJECT + " TEXT," + COLUMN_TICKET_STATUS + " TEXT," + COLUMN_TICKET_STATUS_LABEL + " TEXT,"
            + COLUMN_SERVICE_ID + " TEXT," + COLUMN_START_TIME + " TEXT," + COLUMN_END_TIME + " TEXT,"
            + COLUMN_PROD_ID + " TEXT," + COLUMN_AVAIL_ID + " TEXT," + COLUMN_TICKET_COMMENTS + " TEXT" + ")";

    /**
     * Services are keyed by services_id; getServices and getServicesExpiry both read every column.
     */
    private static final String CREATE_SERVICES_TABLE = "CREATE TABLE " + TABLE_SERVICES +
            "(" + COLUMN_SERVICES_ID + " TEXT PRIMARY KEY," + COLUMN_CURRENT_ORDER_INFO + " TEXT,"
            + COLUMN_NEXT_ORDER_INFO + " TEXT," + COLUMN_SERVICE_STATUS + " TEXT,"
            + COLUMN_SERVICE_DUE_DATE + " TEXT," + COLUMN_PROD_ID + " TEXT" + ")";

    /**
     * The summary table is keyed by account_id, so each account keeps one row and a newer summary
     * for the same account replaces it.
     */
    private static final String CREATE_SUMMARY_TABLE = "CREATE TABLE " + TABLE_SUMMARY +
            "(" + COLUMN_ACCOUNT_ID + " TEXT PRIMARY KEY," + COLUMN_PROD_ID + " TEXT," + COLUMN_ALLOTTED_TOTAL_DATA_TRANSFER + " TEXT,"
            + COLUMN_DOWNLOAD_DATA + " TEXT," + COLUMN_UPLOAD_DATA + " TEXT,"
            + COLUMN_PACKAGE_NAME + " TEXT," + COLUMN_TOTAL_DATA + " TEXT" + ")";

    /**
     * The usage table has no primary key or unique column. The CONFLICT_REPLACE in
     * insertUsageDetails therefore never finds a conflict, and every call adds rows.
     */
    private static final String CREATE_USAGE_TABLE = "CREATE TABLE " + TABLE_USAGE +
            "(" + COLUMN_PROD_ID + " TEXT," + COLUMN_START_TIME + " TEXT," + COLUMN_DOWNLOAD_DATA + " TEXT,"
            + COLUMN_UPLOAD_DATA + " TEXT," + COLUMN_TOTAL_DATA + " TEXT," + COLUMN_USED_TIME + " TEXT,"
            + COLUMN_MAC_ADDRESS + " TEXT" + ")";

    /**
     * Plans use a composite key of plan_id and billing_cycle, both NOT NULL. One plan can hold one
     * row per billing cycle, and inserting the same pair replaces that row. A null in either
     * column has no default to fall back on, so REPLACE aborts the statement.
     */
    private static final String CREATE_PLANS_TABLE = "CREATE TABLE " + TABLE_PLANS +
            "(" + COLUMN_PLAN_ID + " TEXT NOT NULL," + COLUMN_CYCLE_ID + " TEXT," + COLUMN_PROD_ID + " TEXT," + COLUMN_PLAN_TYPE + " TEXT,"
            + COLUMN_GROUP_NAME + " TEXT," + COLUMN_SPEED_NAME + " TEXT," + COLUMN_PLAN_NAME + " TEXT," + COLUMN_PLAN_STATUS + " TEXT,"
            + COLUMN_BILLING_CYCLE + " TEXT NOT NULL," + COLUMN_PROD_AMT + " TEXT," + COLUMN_TAX_AMT + " TEXT,"
            + COLUMN_TAX_PERCENTAGE + " TEXT," + "PRIMARY KEY(" + COLUMN_PLAN_ID + "," + COLUMN_BILLING_CYCLE + ")" + ")";

    /**
     * Notifications are keyed by generated_timestamp, so two notifications with the same timestamp
     * string keep only the later one. color_code is the only INTEGER column and is read back with
     * getInt.
     */
    private static final String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE " + TABLE_NOTIFICATIONS +
            "(" + COLUMN_GENERATED_TIMESTAMP + " TEXT PRIMARY KEY," + COLUMN_TITLE + " TEXT," + COLUMN_CONTENT_TEXT + " TEXT,"
            + COLUMN_IS_VIEWED + " TEXT," + COLUMN_IS_SYNCED + " TEXT," + COLUMN_NOTIFICATION_TYPE + " TEXT,"
            + COLUMN_COLOR_CODE + " INTEGER," + COLUMN_AVAIL_ID + " TEXT," + COLUMN_LATITUDE + " TEXT," + COLUMN_LONGITUDE + " TEXT" + ")";

    /**
     * The wallet table is keyed by k; getWalletAmount reads only the first row.
     */
    private static final String CREATE_WALLET_TABLE = "CREATE TABLE " + TABLE_WALLET +
            "(" + COLUMN_K + " TEXT PRIMARY KEY," + COLUMN_WALLET_AMOUNT + " TEXT" + ")";

    /**
     * location_log has no key, so each insertLocationLog call appends a row even when the values
     * repeat.
     */
    private static final String CREATE_LOCATION_LOG_TABLE = "CREATE TABLE " + TABLE_LOCATION_LOG +
            "(" + COLUMN_LATITUDE + " TEXT," + COLUMN_LONGITUDE + " TEXT," + COLUMN_GENERATED_TIMESTAMP + " TEXT,"
            + COLUMN_USER_ID + " TEXT," + COLUMN_IS_SYNCED + " TEXT" + ")";

    /**
     * This table has a single column with no key, so the same availability_id can be stored more
     * than once. checkLocationNotified only tests whether at least one row matches.
     */
    private static final String CREATE_LOCATIONS_NOTIFIED_TABLE = "CREATE TABLE " + TABLE_LOCATIONS_NOTIFIED +
            "(" + COLUMN_AVAIL_ID + " TEXT" + ")";

    /**
     * Acts as a flag. checkNonSponsoredLocationNotified treats the presence of any row as set.
     * insertNonSponsoredNotifiedLocation adds another row holding "1" on every call, because there
     * is no key. clearNonSponsoredNotifiedLocations deletes them all.
     */
    private static final String CREATE_NON_SPONSORED_LOCATION_NOTIFIED_TABLE = "CREATE TABLE " + TABLE_NON_SPONSORED_LOCATION_NOTIFIED +
            "(" + COLUMN_IS_NOTIFIED + " TEXT" + ")";

    /**
     * The timestamp column is declared DATETIME, but insertCodeLog stores a formatted text string
     * in it, and getCodeLogs returns that text unchanged.
     */
    private static final String CREATE_CODE_LOG_TABLE = "CREATE TABLE " + TABLE_CODE_LOG +
            "(" + COLUMN_TAG + " TEXT," + COLUMN_LOG_TEXT + " TEXT," + COLUMN_TIMESTAMP + " DATETIME" + ")";

    /**
     * Keyed by geofence_primary_key. insertGeofenceIdToBeNotified always writes "1" there, which
     * keeps the table to a single row.
     */
    private static final String CREATE_GEOFENCE_IDS_TABLE = "CREATE TABLE " + TABLE_GEOFENCE_IDS +
            "(" + COLUMN_GEOFENCE_PRIMARY_KEY + " TEXT PRIMARY KEY," + COLUMN_GEOFENCE_ID + " TEXT" + ")";

    /**
     * Ticket subjects are keyed by tag_id, so a subject sent again with the same tag replaces its
     * text.
     */
    private static final String CREATE_TICKET_SUBJECTS_TABLE = "CREATE TABLE " + TABLE_TICKET_SUBJECTS +
            "(" + COLUMN_TAG_ID + " TEXT PRIMARY KEY," + COLUMN_TICKET_SUBJECT + " TEXT" + ")";

    /**
     * An INTEGER PRIMARY KEY table. insertControlParams always uses id 1, so it holds one JSON row
     * at most.
     */
    private static final String CREATE_CONFIG_TABLE = "CREATE TABLE " + TABLE_CONTROL_PARAMS_CONFIG +
            "(" + COLUMN_ID + " INTEGER PRIMARY KEY," + COLUMN_CONTROL_PARAMS + " TEXT" + ")";

    private static final String CREATE_WALLET_PLANS_TABLE = "CREATE TABLE " + TABLE_WALLET_PLANS +
            "(" + COLUMN_PLAN_ID + " TEXT PRIMARY KEY," + COLUMN_PLAN_NAME + " TEXT" + ")";

    /**
     * A single-row table in practice, because insertAppVersionData always writes id 1.
     */
    private static final String CREATE_APP_VERISON_DATA_TABLE = "CREATE TABLE " + TABLE_APP_VERSION_DATA +
            "(" + COLUMN_ID + " INTEGER PRIMARY KEY," + COLUMN_IS_UPDATE + " TEXT," + COLUMN_FORCE_UPDATE + " TEXT,"
            + COLUMN_FORCE_UPDATE_EFFECTIVE_DATE + " TEXT," + COLUMN_APP_VERSION + " TEXT," + COLUMN_TIMESTAMP + " TEXT" + ")";

    /**
     * Same layout and composite key as plans, plus total_renewal_amount and unit_size. The
     * CheckPlan queries filter on unit_size as their third step.
     */
    private static final String CREATE_BROADBAND_PLANS_TABLE = "CREATE TABLE " + TABLE_BROADBAND_PLANS +
            "(" + COLUMN_PLAN_ID + " TEXT NOT NULL," + COLUMN_CYCLE_ID + " TEXT," + COLUMN_PROD_ID + " TEXT," + COLUMN_PLAN_TYPE + " TEXT,"
            + COLUMN_GROUP_NAME + " TEXT," + COLUMN_SPEED_NAME + " TEXT," + COLUMN_PLAN_NAME + " TEXT," + COLUMN_PLAN_STATUS + " TEXT,"
            + COLUMN_BILLING_CYCLE + " TEXT NOT NULL," + COLUMN_PROD_AMT + " TEXT," + COLUMN_TAX_AMT + " TEXT,"
            + COLUMN_TAX_PERCENTAGE + " TEXT," + COLUMN_TOTAL_RENEWAL_AMOUNT + " TEXT," + COLUMN_UNIT_SIZE + " TEXT," +
            "PRIMARY KEY(" + COLUMN_PLAN_ID + "," + COLUMN_BILLING_CYCLE + ")" + ")";

    /**
     * Passed to removeAllGeofences during upgrades. The add and remove callbacks are empty; only
     * onError does any work.
     */
    private GeofenceController.GeofenceControllerListener geofenceControllerListener = new GeofenceController.GeofenceControllerListener() {
        @Override
        public void onGeofencesAdded() {}

        @Override
        public void onGeofencesRemoved() {}

        @Override
        public void onError(CodeLog codeLog) {
            // Tags the entry so that logs raised during upgrade geofence removal can be found in
            // code_log. insertCodeLog stores the entry only when Constants.STORE_LOGS is true.
            codeLog.setTag("dbHelper");
            insertCodeLog(codeLog);
        }
    };

    /**
     * Only getHelper calls this. The static mCtx is reassigned on each construction, which happens
     * again only after releaseInstance.
     */
    private DatabaseHelper(Context cx) {
        super(cx, DATABASE_NAME, null, DATABASE_VERSION);
        mCtx = cx;
    }

    /**
     * synchronized so that two threads arriving together cannot each build a helper. The context
     * argument is used only when no instance exists; a later call with another context still gets
     * the first helper and its context.
     */
    public static synchronized DatabaseHelper getHelper(Context cx) {
        if (instance == null)
            instance = new DatabaseHelper(cx);

        return instance;
    }

    /**
     * Only clears the static reference and does not call close. The next getHelper call builds a
     * fresh helper around whatever context it receives.
     */
    public static void releaseInstance() {
        instance = null;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_LOCATIONS_TABLE);
        sqLiteDatabase.execSQL(CREATE_PRODUCT_TABLE);
        sqLiteDatabase.execSQL(CREATE_USER_TABLE);
        sqLiteDatabase.execSQL(CREATE_INVOICES_TABLE);
        sqLiteDatabase.execSQL(CREATE_TICKETS_TABLE);
        sqLiteDatabase.execSQL(CREATE_SERVICES_TABLE);
        sqLiteDatabase.execSQL(CREATE_SUMMARY_TABLE);
        sqLiteDatabase.execSQL(CREATE_USAGE_TABLE);
        sqLiteDatabase.execSQL(CREATE_PLANS_TABLE);
        sqLiteDatabase.execSQL(CREATE_NOTIFICATIONS_TABLE);
        sqLiteDatabase.execSQL(CREATE_WALLET_TABLE);
        sqLiteDatabase.execSQL(CREATE_LOCATION_LOG_TABLE);
        sqLiteDatabase.execSQL(CREATE_LOCATIONS_NOTIFIED_TABLE);
        sqLiteDatabase.execSQL(CREATE_NON_SPONSORED_LOCATION_NOTIFIED_TABLE);
        sqLiteDatabase.execSQL(CREATE_CODE_LOG_TABLE);
        sqLiteDatabase.execSQL(CREATE_GEOFENCE_IDS_TABLE);
        sqLiteDatabase.execSQL(CREATE_TICKET_SUBJECTS_TABLE);
        sqLiteDatabase.execSQL(CREATE_CONFIG_TABLE);
        sqLiteDatabase.execSQL(CREATE_WALLET_PLANS_TABLE);
        sqLiteDatabase.execSQL(CREATE_APP_VERISON_DATA_TABLE);
        sqLiteDatabase.execSQL(CREATE_BROADBAND_PLANS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // These receiver objects are created only so their cancelAlarm methods can be called in
        // the branches below.
        BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
        NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();

        // All five preference files are opened up front because several branches use them.
        // fetchSyncData is only ever set to true in steps 15 to 17, never cleared.
        SharedPreferences sharedPreferencesLastLocation = mCtx.getSharedPreferences("LastLocation", Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesSyncDate = mCtx.getSharedPreferences("SyncDate", Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesSettings = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences sharedPreferencesLoginComplete = mCtx.getSharedPreferences("loginComplete", Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesFetchSyncData = mCtx.getSharedPreferences("fetchSyncData", Context.MODE_PRIVATE);

        // Versions before 13 are rebuilt from scratch: older tables are dropped, onCreate builds
        // the full current schema, and the switch below then matches nothing because every label
        // is 13 or higher. For example, oldVersion 10 drops 16 tables, recreates all 21, cancels
        // both alarms, removes geofences, clears four preference files, and then leaves.
        if (oldVersion < 13) {
            // The controller is initialised with mCtx before removeAllGeofences is called further
            // down in this branch.
            GeofenceController.getInstance().init(mCtx);

            // IF EXISTS allows for an old database that lacks some of these tables. The five
            // tables introduced later are not dropped here, and onCreate's plain CREATE TABLE
            // would fail if one of them already existed at these versions.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_DETAILS);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_INVOICES);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_TICKETS);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVICES);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_SUMMARY);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_USAGE);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_PLANS);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATIONS);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_WALLET);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION_LOG);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS_NOTIFIED);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NON_SPONSORED_LOCATION_NOTIFIED);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_CODE_LOG);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOFENCE_IDS);

            // Recreates every table, including ticket_subjects, control_params_config,
            // app_version_data, table_wallet_plans and broadband_plans, which were not in the drop
            // list.
            onCreate(sqLiteDatabase);

            // Alarms and geofences are cleared after the tables are rebuilt. An error from the
            // geofence removal reaches the listener's onError and is written to code_log.
            backgroundLocationReceptor.cancelAlarm(mCtx);
            notifiedLocationCleaner.cancelAlarm(mCtx);
            GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);

            // commit writes synchronously, so each file is empty on disk before the upgrade
            // continues. This branch also clears the login-complete file, which no later step
            // touches.
            sharedPreferencesLastLocation.edit().clear().commit();
            sharedPreferencesSyncDate.edit().clear().commit();
            sharedPreferencesSettings.edit().clear().commit();
            sharedPreferencesLoginComplete.edit().clear().commit();
        }

        // Each case falls through so every later migration step is applied as well
        switch (oldVersion) {
            // Version 13 gains a ticket subjects table that starts empty. The fetchTicketSubjects
            // flag is saved with apply, which updates memory at once and writes to disk in the
            // background.
            case 13:
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_TICKET_SUBJECTS);
                sqLiteDatabase.execSQL(CREATE_TICKET_SUBJECTS_TABLE);
                SharedPreferences sharedPreferencesFetchTicketSubjects = mCtx.getSharedPreferences("fetchTicketSubjects", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorTicketSubjects = sharedPreferencesFetchTicketSubjects.edit();
                editorTicketSubjects.putBoolean("keyFetchTicketSubjects", true);
                editorTicketSubjects.apply();
            case 14:
                // Tickets are dropped and rebuilt at this step, so every cached ticket is lost.
                // The fetchTickets flag is set just below, again with apply.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_TICKETS);
                // Tickets table of this schema step has no availability_id column
                sqLiteDatabase.execSQL("CREATE TABLE " + TABLE_TICKETS +
                        "(" + COLUMN_TICKET_ID + " TEXT PRIMARY KEY," + COLUMN_USER_ID + " TEXT," + COLUMN_DEPARTMENT_ID + " TEXT,"
                        + COLUMN_TICKET_SUBJECT + " TEXT," + COLUMN_TICKET_STATUS + " TEXT," + COLUMN_TICKET_STATUS_LABEL + " TEXT,"
                        + COLUMN_SERVICE_ID + " TEXT," + COLUMN_START_TIME + " TEXT," + COLUMN_END_TIME + " TEXT,"
                        + COLUMN_PROD_ID + " TEXT," + COLUMN_TICKET_COMMENTS + " TEXT" + ")");
                SharedPreferences sharedPreferencesFetchTickets = mCtx.getSharedPreferences("fetchTickets", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorTickets = sharedPreferencesFetchTickets.edit();
                editorTickets.putBoolean("keyFetchTickets", true);
                editorTickets.apply();
            // Version 15 empties most cached tables with DELETE, which keeps their structure.
            // user_details and ticket_subjects are not in this list and keep their rows.
            case 15:
                GeofenceController.getInstance().init(mCtx);

                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_LOCATIONS);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_PRODUCT);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_INVOICES);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_TICKETS);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_SERVICES);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_SUMMARY);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_USAGE);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_PLANS);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_NOTIFICATIONS);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_WALLET);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_LOCATION_LOG);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_LOCATIONS_NOTIFIED);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_NON_SPONSORED_LOCATION_NOTIFIED);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_CODE_LOG);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_GEOFENCE_IDS);
                // CREATE_CONFIG_TABLE has no IF NOT EXISTS, so it depends on the config table
                // being absent at versions 13 to 15. The branch for versions below 13 never
                // reaches this case, so onCreate's copy of that table is never created twice.
                sqLiteDatabase.execSQL(CREATE_CONFIG_TABLE);

                backgroundLocationReceptor.cancelAlarm(mCtx);
                notifiedLocationCleaner.cancelAlarm(mCtx);
                GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);

                // Unlike the branch for versions below 13, the login-complete preferences are left
                // as they are here, just as the user_details rows are.
                sharedPreferencesLastLocation.edit().clear().commit();
                sharedPreferencesSyncDate.edit().clear().commit();
                sharedPreferencesSettings.edit().clear().commit();

                // fetchSyncData is set with commit. Steps 16 and 17 set the same key again, so an
                // upgrade from 15 writes true three times with the same final result.
                SharedPreferences.Editor editorSyncData = sharedPreferencesFetchSyncData.edit();
                editorSyncData.putBoolean("keyFetchSyncData", true);
                editorSyncData.commit();
            // Version 16 empties the remaining caches and rebuilds locations and tickets. Tickets
            // leave this step in their current form, created by CREATE_TICKETS_TABLE with
            // availability_id.
            case 16:
                GeofenceController.getInstance().init(mCtx);

                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_WALLET);
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_PRODUCT);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_INVOICES);
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_TICKETS);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_SERVICES);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_SUMMARY);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_USAGE);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_PLANS);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_TICKET_SUBJECTS);
                // This delete needs control_params_config to exist. Step 15 creates it for every
                // upgrade that falls through from 13, 14 or 15, and a database stored at 16
                // already has it.
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_CONTROL_PARAMS_CONFIG);

                // Locations table of this schema step has no sponsor/vendor link columns
                sqLiteDatabase.execSQL("CREATE TABLE " + TABLE_LOCATIONS +
                        "(" + COLUMN_AVAIL_ID + " TEXT PRIMARY KEY," + COLUMN_ADDR_ONE + " TEXT," + COLUMN_ADDR_TWO + " TEXT,"
                        + COLUMN_AVAIL_TYPE + " TEXT," + COLUMN_CITY + " TEXT," + COLUMN_COUNTRY + " TEXT,"
                        + COLUMN_LANDMARK + " TEXT," + COLUMN_LATITUDE + " TEXT," + COLUMN_LONGITUDE + " TEXT,"
                        + COLUMN_NODE_ID + " TEXT," + COLUMN_PINCODE + " TEXT," + COLUMN_PROD_ID + " TEXT,"
                        + COLUMN_STATES + " TEXT," + COLUMN_UPDATED_ON + " TEXT," + COLUMN_SPONSORED_BY + " TEXT,"
                        + COLUMN_SPONSOR_MESSAGE + " TEXT," + COLUMN_SPONSOR_LOGO + " TEXT," + COLUMN_LOCATION_STATUS + " TEXT,"
                        + COLUMN_LOCATION_HOST_NAME + " TEXT," + COLUMN_BSSID + " TEXT," + COLUMN_ADMIN_AREA_ID + " TEXT,"
                        + COLUMN_ADMIN_AREA_NAME + " TEXT" + ")");
                // Recreating tickets here, after the locations table is built, gives tickets the
                // availability_id column that getLocationForTicket joins on.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_TICKETS);
                sqLiteDatabase.execSQL(CREATE_TICKETS_TABLE);

                backgroundLocationReceptor.cancelAlarm(mCtx);
                notifiedLocationCleaner.cancelAlarm(mCtx);
                GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);

                sharedPreferencesLastLocation.edit().clear().commit();
                sharedPreferencesSyncDate.edit().clear().commit();
                sharedPreferencesSettings.edit().clear().commit();

                SharedPreferences.Editor editor = sharedPreferencesFetchSyncData.edit();
                editor.putBoolean("keyFetchSyncData", true);
                editor.commit();
            // Version 17 drops locations again and recreates it with CREATE_LOCATIONS_TABLE, which
            // adds the sponsor_link and vendor_link columns left out above. An upgrade from 16 or
            // earlier therefore builds locations twice and keeps only this second form.
            case 17:
                GeofenceController.getInstance().init(mCtx);

                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_WALLET);
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_PRODUCT);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_INVOICES);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_TICKETS);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_SERVICES);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_SUMMARY);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_USAGE);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_PLANS);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_TICKET_SUBJECTS);
                sqLiteDatabase.execSQL("DELETE FROM " + TABLE_CONTROL_PARAMS_CONFIG);

                // After this statement, locations matches the schema onCreate builds, which
                // insertLocations and the location readers rely on when they use sponsor_link and
                // vendor_link.
                sqLiteDatabase.execSQL(CREATE_LOCATIONS_TABLE);

                backgroundLocationReceptor.cancelAlarm(mCtx);
                notifiedLocationCleaner.cancelAlarm(mCtx);
                GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);

                sharedPreferencesLastLocation.edit().clear().commit();
                sharedPreferencesSyncDate.edit().clear().commit();
                sharedPreferencesSettings.edit().clear().commit();

                SharedPreferences.Editor editor2 = sharedPreferencesFetchSyncData.edit();
                editor2.putBoolean("keyFetchSyncData", true);
                editor2.commit();
            // Version 18 adds the single-row app version table that insertAppVersionData and
            // getAppVersionData use.
            case 18:
                sqLiteDatabase.execSQL(CREATE_APP_VERISON_DATA_TABLE);

            case 19:
                // The wallet plans table first appears at this step, keyed by plan id.
                sqLiteDatabase.execSQL(CREATE_WALLET_PLANS_TABLE);

            case 20:
                // Version 20 adds broadband_plans, the table behind insertBroadbandPlans,
                // deleteBroadbandPlans and every CheckPlan query.
                sqLiteDatabase.execSQL(CREATE_BROADBAND_PLANS_TABLE);
            // SQLiteOpenHelper calls onUpgrade only when the stored version is lower than
            // DATABASE_VERSION, so this case is reached only by falling through from an earlier
            // one.
            case 21:
                break;

        }
    }

    /**
     * Upserts each location by availability_id. Each row has its own try, so a row that throws is
     * printed and skipped while the rest are still written. There is no surrounding transaction,
     * so rows are committed one at a time, and true is returned even when some rows failed.
     */
    public boolean insertLocations(ArrayList<Locations> locationArrayList) {
        Locations locationObj;
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        Iterator iterator = locationArrayList.iterator();
        while (iterator.hasNext()) {
            locationObj = (Locations) iterator.next();

            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_AVAIL_ID, locationObj.getAvailability_id());
                contentValues.put(COLUMN_ADDR_ONE, locationObj.getAddress_one());
                contentValues.put(COLUMN_ADDR_TWO, locationObj.getAddress_two());
                contentValues.put(COLUMN_AVAIL_TYPE, locationObj.getAvailability_type());
                contentValues.put(COLUMN_CITY, locationObj.getCity());
                contentValues.put(COLUMN_COUNTRY, locationObj.getCountry());
                contentValues.put(COLUMN_LANDMARK, locationObj.getLandmark());
                contentValues.put(COLUMN_LATITUDE, locationObj.getLatitude());
                contentValues.put(COLUMN_LONGITUDE, locationObj.getLongitude());
                contentValues.put(COLUMN_NODE_ID, locationObj.getNode_id());
                contentValues.put(COLUMN_PINCODE, locationObj.getPincode());
                contentValues.put(COLUMN_PROD_ID, locationObj.getProduct_id());
                contentValues.put(COLUMN_STATES, locationObj.getStates());
                contentValues.put(COLUMN_UPDATED_ON, locationObj.getUpdatedOn());
                contentValues.put(COLUMN_SPONSORED_BY, locationObj.getSponsoredBy());
                contentValues.put(COLUMN_SPONSOR_MESSAGE, locationObj.getSponsorMessage());
                contentValues.put(COLUMN_SPONSOR_LOGO, locationObj.getSponsorLogo());
                contentValues.put(COLUMN_LOCATION_STATUS, locationObj.getLocationStatus());
                contentValues.put(COLUMN_LOCATION_HOST_NAME, locationObj.getLocationHostName());
                contentValues.put(COLUMN_BSSID, locationObj.getBssid());
                contentValues.put(COLUMN_ADMIN_AREA_ID, locationObj.getAdminAreaId());
                contentValues.put(COLUMN_ADMIN_AREA_NAME, locationObj.getAdminAreaName());
                contentValues.put(COLUMN_SPONSOR_LINK, locationObj.getSponsorLink());
                contentValues.put(COLUMN_VENDOR_LINK, locationObj.getVendorLink());
                sqLiteDatabase.insertWithOnConflict(TABLE_LOCATIONS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Reads every stored location into Locations objects in table order. An empty table yields an
     * empty list, never null.
     */
    public ArrayList<Locations> getLocations() {
        ArrayList<Locations> locationsList = new ArrayList<>();
        Locations locationObject;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        // An empty column array makes SQLiteDatabase.query select every column, just like passing
        // null.
        Cursor cursor = sqLiteDatabase.query(TABLE_LOCATIONS, new String[]{}, null, null, null, null, null);
        // The count check guards the do-while below, which reads the current row before testing
        // moveToNext and so must never run on an empty cursor.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                locationObject = new Locations();
                locationObject.setAvailability_id(cursor.getString(cursor.getColumnIndex(COLUMN_AVAIL_ID)));
                locationObject.setAddress_one(cursor.getString(cursor.getColumnIndex(COLUMN_ADDR_ONE)));
                locationObject.setAddress_two(cursor.getString(cursor.getColumnIndex(COLUMN_ADDR_TWO)));
                locationObject.setAvailability_type(cursor.getString(cursor.getColumnIndex(COLUMN_AVAIL_TYPE)));
                locationObject.setCity(cursor.getString(cursor.getColumnIndex(COLUMN_CITY)));
                locationObject.setCountry(cursor.getString(cursor.getColumnIndex(COLUMN_COUNTRY)));
                locationObject.setLandmark(cursor.getString(cursor.getColumnIndex(COLUMN_LANDMARK)));
                locationObject.setLatitude(cursor.getString(cursor.getColumnIndex(COLUMN_LATITUDE)));
                locationObject.setLongitude(cursor.getString(cursor.getColumnIndex(COLUMN_LONGITUDE)));
                locationObject.setNode_id(cursor.getString(cursor.getColumnIndex(COLUMN_NODE_ID)));
                locationObject.setPincode(cursor.getString(cursor.getColumnIndex(COLUMN_PINCODE)));
                locationObject.setProduct_id(cursor.getString(cursor.getColumnIndex(COLUMN_PROD_ID)));
                locationObject.setStates(cursor.getString(cursor.getColumnIndex(COLUMN_STATES)));
                locationObject.setUpdatedOn(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATED_ON)));
                locationObject.setSponsoredBy(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSORED_BY)));
                locationObject.setSponsorMessage(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSOR_MESSAGE)));
                locationObject.setSponsorLogo(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSOR_LOGO)));
                locationObject.setLocationStatus(cursor.getString(cursor.getColumnIndex(COLUMN_LOCATION_STATUS)));
                locationObject.setLocationHostName(cursor.getString(cursor.getColumnIndex(COLUMN_LOCATION_HOST_NAME)));
                locationObject.setBssid(cursor.getString(cursor.getColumnIndex(COLUMN_BSSID)));
                locationObject.setAdminAreaId(cursor.getString(cursor.getColumnIndex(COLUMN_ADMIN_AREA_ID)));
                locationObject.setAdminAreaName(cursor.getString(cursor.getColumnIndex(COLUMN_ADMIN_AREA_NAME)));
                locationObject.setSponsorLink(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSOR_LINK)));
                locationObject.setVendorLink(cursor.getString(cursor.getColumnIndex(COLUMN_VENDOR_LINK)));
                locationsList.add(locationObject);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return locationsList;
    }

    /**
     * Returns up to 100 stored locations nearest to the given point, closest first. An empty table
     * gives an empty list.
     */
    public ArrayList<Locations> getLocationsForGeofencings(double latitude, double longitude) {
        ArrayList<Locations> locationsList = new ArrayList<>();
        Locations locationObject;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        // Sorts by (lat − latitude)² + (lon − longitude)², a flat squared distance in degrees. For
        // the point 12.90, 77.60, a row at 12.95, 77.50 scores 0.0025 + 0.01 = 0.0125 and sorts
        // before a row at 13.10, 77.60, which scores 0.04. The doubles are pasted into the SQL as
        // text, and the final argument limits the result to 100 rows.
        Cursor cursor = sqLiteDatabase.query(TABLE_LOCATIONS, new String[]{}, null, null, null, null, "ABS((" + latitude + " - " + COLUMN_LATITUDE + ")*(" + latitude + " - " + COLUMN_LATITUDE + ")) + ABS((" + longitude + " - " + COLUMN_LONGITUDE + ")*(" + longitude + " - " + COLUMN_LONGITUDE + ")) ASC", "100");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                locationObject = new Locations();
                locationObject.setAvailability_id(cursor.getString(cursor.getColumnIndex(COLUMN_AVAIL_ID)));
                locationObject.setAddress_one(cursor.getString(cursor.getColumnIndex(COLUMN_ADDR_ONE)));
                locationObject.setAddress_two(cursor.getString(cursor.getColumnIndex(COLUMN_ADDR_TWO)));
                locationObject.setAvailability_type(cursor.getString(cursor.getColumnIndex(COLUMN_AVAIL_TYPE)));
                locationObject.setCity(cursor.getString(cursor.getColumnIndex(COLUMN_CITY)));
                locationObject.setCountry(cursor.getString(cursor.getColumnIndex(COLUMN_COUNTRY)));
                locationObject.setLandmark(cursor.getString(cursor.getColumnIndex(COLUMN_LANDMARK)));
                locationObject.setLatitude(cursor.getString(cursor.getColumnIndex(COLUMN_LATITUDE)));
                locationObject.setLongitude(cursor.getString(cursor.getColumnIndex(COLUMN_LONGITUDE)));
                locationObject.setNode_id(cursor.getString(cursor.getColumnIndex(COLUMN_NODE_ID)));
                locationObject.setPincode(cursor.getString(cursor.getColumnIndex(COLUMN_PINCODE)));
                locationObject.setProduct_id(cursor.getString(cursor.getColumnIndex(COLUMN_PROD_ID)));
                locationObject.setStates(cursor.getString(cursor.getColumnIndex(COLUMN_STATES)));
                locationObject.setUpdatedOn(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATED_ON)));
                locationObject.setSponsoredBy(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSORED_BY)));
                locationObject.setSponsorMessage(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSOR_MESSAGE)));
                locationObject.setSponsorLogo(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSOR_LOGO)));
                locationObject.setLocationStatus(cursor.getString(cursor.getColumnIndex(COLUMN_LOCATION_STATUS)));
                locationObject.setLocationHostName(cursor.getString(cursor.getColumnIndex(COLUMN_LOCATION_HOST_NAME)));
                locationObject.setBssid(cursor.getString(cursor.getColumnIndex(COLUMN_BSSID)));
                locationObject.setAdminAreaId(cursor.getString(cursor.getColumnIndex(COLUMN_ADMIN_AREA_ID)));
                locationObject.setAdminAreaName(cursor.getString(cursor.getColumnIndex(COLUMN_ADMIN_AREA_NAME)));
                locationObject.setSponsorLink(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSOR_LINK)));
                locationObject.setVendorLink(cursor.getString(cursor.getColumnIndex(COLUMN_VENDOR_LINK)));
                locationsList.add(locationObject);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return locationsList;
    }

    /**
     * COUNT(*) always yields exactly one row, so count becomes that row's value, which is 0 for an
     * empty table.
     */
    public int getLocationsCount() {
        int count = 0;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT COUNT(*) FROM " + TABLE_LOCATIONS, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        }

        return count;
    }

    /**
     * Deletes each listed availability_id through a bound parameter; an id that is not stored
     * deletes nothing. Any exception ends the loop silently, and deletions made before it stay in
     * place.
     */
    public void removeInactiveLocations(ArrayList<String> inactiveLocationsList) {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            for (int i = 0; i < inactiveLocationsList.size(); i++)
                sqLiteDatabase.delete(TABLE_LOCATIONS, COLUMN_AVAIL_ID + " = ?", new String[]{inactiveLocationsList.get(i)});
        } catch (Exception e) {}
    }

    /**
     * Uses the same distance ordering as getLocationsForGeofencings but with no row limit, so
     * every stored location is returned, nearest first.
     */
    public ArrayList<Locations> getLocationsForTicket(double latitude, double longitude) {
        ArrayList<Locations> locationsList = new ArrayList<>();
        Locations locationObject;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query(TABLE_LOCATIONS, new String[]{}, null, null, null, null, "ABS((" + latitude + " - " + COLUMN_LATITUDE + ")*(" + latitude + " - " + COLUMN_LATITUDE + ")) + ABS((" + longitude + " - " + COLUMN_LONGITUDE + ")*(" + longitude + " - " + COLUMN_LONGITUDE + ")) ASC");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                locationObject = new Locations();
                locationObject.setAvailability_id(cursor.getString(cursor.getColumnIndex(COLUMN_AVAIL_ID)));
                locationObject.setAddress_one(cursor.getString(cursor.getColumnIndex(COLUMN_ADDR_ONE)));
                locationObject.setAddress_two(cursor.getString(cursor.getColumnIndex(COLUMN_ADDR_TWO)));
                locationObject.setAvailability_type(cursor.getString(cursor.getColumnIndex(COLUMN_AVAIL_TYPE)));
                locationObject.setCity(cursor.getString(cursor.getColumnIndex(COLUMN_CITY)));
                locationObject.setCountry(cursor.getString(cursor.getColumnIndex(COLUMN_COUNTRY)));
                locationObject.setLandmark(cursor.getString(cursor.getColumnIndex(COLUMN_LANDMARK)));
                locationObject.setLatitude(cursor.getString(cursor.getColumnIndex(COLUMN_LATITUDE)));
                locationObject.setLongitude(cursor.getString(cursor.getColumnIndex(COLUMN_LONGITUDE)));
                locationObject.setNode_id(cursor.getString(cursor.getColumnIndex(COLUMN_NODE_ID)));
                locationObject.setPincode(cursor.getString(cursor.getColumnIndex(COLUMN_PINCODE)));
                locationObject.setProduct_id(cursor.getString(cursor.getColumnIndex(COLUMN_PROD_ID)));
                locationObject.setStates(cursor.getString(cursor.getColumnIndex(COLUMN_STATES)));
                locationObject.setUpdatedOn(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATED_ON)));
                locationObject.setSponsoredBy(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSORED_BY)));
                locationObject.setSponsorMessage(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSOR_MESSAGE)));
                locationObject.setSponsorLogo(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSOR_LOGO)));
                locationObject.setLocationStatus(cursor.getString(cursor.getColumnIndex(COLUMN_LOCATION_STATUS)));
                locationObject.setLocationHostName(cursor.getString(cursor.getColumnIndex(COLUMN_LOCATION_HOST_NAME)));
                locationObject.setBssid(cursor.getString(cursor.getColumnIndex(COLUMN_BSSID)));
                locationObject.setAdminAreaId(cursor.getString(cursor.getColumnIndex(COLUMN_ADMIN_AREA_ID)));
                locationObject.setAdminAreaName(cursor.getString(cursor.getColumnIndex(COLUMN_ADMIN_AREA_NAME)));
                locationObject.setSponsorLink(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSOR_LINK)));
                locationObject.setVendorLink(cursor.getString(cursor.getColumnIndex(COLUMN_VENDOR_LINK)));
                locationsList.add(locationObject);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return locationsList;
    }

    /**
     * Returns the location whose bss_id contains the given value, or null when none does.
     */
    public Locations getLocationForBssid(String bssid) {
        Locations locationObject = null;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        // The % on both sides makes this a substring match, and SQLite's LIKE compares ASCII
        // letters case-insensitively. When several rows match, the loop overwrites locationObject,
        // so the last row read is returned.
        Cursor cursor = sqLiteDatabase.query(TABLE_LOCATIONS, new String[]{}, COLUMN_BSSID + " LIKE ?", new String[]{"%" + bssid + "%"}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                locationObject = new Locations();
                locationObject.setAvailability_id(cursor.getString(cursor.getColumnIndex(COLUMN_AVAIL_ID)));
                locationObject.setAddress_one(cursor.getString(cursor.getColumnIndex(COLUMN_ADDR_ONE)));
                locationObject.setAddress_two(cursor.getString(cursor.getColumnIndex(COLUMN_ADDR_TWO)));
                locationObject.setAvailability_type(cursor.getString(cursor.getColumnIndex(COLUMN_AVAIL_TYPE)));
                locationObject.setCity(cursor.getString(cursor.getColumnIndex(COLUMN_CITY)));
                locationObject.setCountry(cursor.getString(cursor.getColumnIndex(COLUMN_COUNTRY)));
                locationObject.setLandmark(cursor.getString(cursor.getColumnIndex(COLUMN_LANDMARK)));
                locationObject.setLatitude(cursor.getString(cursor.getColumnIndex(COLUMN_LATITUDE)));
                locationObject.setLongitude(cursor.getString(cursor.getColumnIndex(COLUMN_LONGITUDE)));
                locationObject.setNode_id(cursor.getString(cursor.getColumnIndex(COLUMN_NODE_ID)));
                locationObject.setPincode(cursor.getString(cursor.getColumnIndex(COLUMN_PINCODE)));
                locationObject.setProduct_id(cursor.getString(cursor.getColumnIndex(COLUMN_PROD_ID)));
                locationObject.setStates(cursor.getString(cursor.getColumnIndex(COLUMN_STATES)));
                locationObject.setUpdatedOn(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATED_ON)));
                locationObject.setSponsoredBy(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSORED_BY)));
                locationObject.setSponsorMessage(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSOR_MESSAGE)));
                locationObject.setSponsorLogo(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSOR_LOGO)));
                locationObject.setLocationStatus(cursor.getString(cursor.getColumnIndex(COLUMN_LOCATION_STATUS)));
                locationObject.setLocationHostName(cursor.getString(cursor.getColumnIndex(COLUMN_LOCATION_HOST_NAME)));
                locationObject.setBssid(cursor.getString(cursor.getColumnIndex(COLUMN_BSSID)));
                locationObject.setAdminAreaId(cursor.getString(cursor.getColumnIndex(COLUMN_ADMIN_AREA_ID)));
                locationObject.setAdminAreaName(cursor.getString(cursor.getColumnIndex(COLUMN_ADMIN_AREA_NAME)));
                locationObject.setSponsorLink(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSOR_LINK)));
                locationObject.setVendorLink(cursor.getString(cursor.getColumnIndex(COLUMN_VENDOR_LINK)));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return locationObject;
    }

    /**
     * Returns the location linked to one ticket, or null when the ticket is not stored, has no
     * availability_id, or points to a location that is no longer stored.
     */
    public Locations getLocationForTicket(String ticketId) {
        Locations locationObject = null;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        // The inner join keeps only ticket rows with a matching location. SELECT * returns the
        // columns of both tables, so a name found in both, such as product_id or availability_id,
        // appears twice in the cursor.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_LOCATIONS + " location INNER JOIN " + TABLE_TICKETS + " ticket ON location." + COLUMN_AVAIL_ID + " = ticket." + COLUMN_AVAIL_ID + " WHERE " + "ticket." + COLUMN_TICKET_ID + " = ?", new String[]{ticketId});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                locationObject = new Locations();
                locationObject.setAvailability_id(cursor.getString(cursor.getColumnIndex(COLUMN_AVAIL_ID)));
                locationObject.setAddress_one(cursor.getString(cursor.getColumnIndex(COLUMN_ADDR_ONE)));
                locationObject.setAddress_two(cursor.getString(cursor.getColumnIndex(COLUMN_ADDR_TWO)));
                locationObject.setAvailability_type(cursor.getString(cursor.getColumnIndex(COLUMN_AVAIL_TYPE)));
                locationObject.setCity(cursor.getString(cursor.getColumnIndex(COLUMN_CITY)));
                locationObject.setCountry(cursor.getString(cursor.getColumnIndex(COLUMN_COUNTRY)));
                locationObject.setLandmark(cursor.getString(cursor.getColumnIndex(COLUMN_LANDMARK)));
                locationObject.setLatitude(cursor.getString(cursor.getColumnIndex(COLUMN_LATITUDE)));
                locationObject.setLongitude(cursor.getString(cursor.getColumnIndex(COLUMN_LONGITUDE)));
                locationObject.setNode_id(cursor.getString(cursor.getColumnIndex(COLUMN_NODE_ID)));
                locationObject.setPincode(cursor.getString(cursor.getColumnIndex(COLUMN_PINCODE)));
                locationObject.setProduct_id(cursor.getString(cursor.getColumnIndex(COLUMN_PROD_ID)));
                locationObject.setStates(cursor.getString(cursor.getColumnIndex(COLUMN_STATES)));
                locationObject.setUpdatedOn(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATED_ON)));
                locationObject.setSponsoredBy(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSORED_BY)));
                locationObject.setSponsorMessage(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSOR_MESSAGE)));
                locationObject.setSponsorLogo(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSOR_LOGO)));
                locationObject.setLocationStatus(cursor.getString(cursor.getColumnIndex(COLUMN_LOCATION_STATUS)));
                locationObject.setLocationHostName(cursor.getString(cursor.getColumnIndex(COLUMN_LOCATION_HOST_NAME)));
                locationObject.setBssid(cursor.getString(cursor.getColumnIndex(COLUMN_BSSID)));
                locationObject.setAdminAreaId(cursor.getString(cursor.getColumnIndex(COLUMN_ADMIN_AREA_ID)));
                locationObject.setAdminAreaName(cursor.getString(cursor.getColumnIndex(COLUMN_ADMIN_AREA_NAME)));
                locationObject.setSponsorLink(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSOR_LINK)));
                locationObject.setVendorLink(cursor.getString(cursor.getColumnIndex(COLUMN_VENDOR_LINK)));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return locationObject;
    }

    /**
     * Same nearest-first ordering as the other distance queries, with the caller's string used as
     * the LIMIT clause. For example, "5" returns the five closest locations, and null returns them
     * all.
     */
    public ArrayList<Locations> getNearbyLocations(double latitude, double longitude, String noOfLocations) {
        ArrayList<Locations> locationsList = new ArrayList<>();
        Locations locationObject;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query(TABLE_LOCATIONS, new String[]{}, null, null, null, null, "ABS((" + latitude + " - " + COLUMN_LATITUDE + ")*(" + latitude + " - " + COLUMN_LATITUDE + ")) + ABS((" + longitude + " - " + COLUMN_LONGITUDE + ")*(" + longitude + " - " + COLUMN_LONGITUDE + ")) ASC", noOfLocations);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                locationObject = new Locations();
                locationObject.setAvailability_id(cursor.getString(cursor.getColumnIndex(COLUMN_AVAIL_ID)));
                locationObject.setAddress_one(cursor.getString(cursor.getColumnIndex(COLUMN_ADDR_ONE)));
                locationObject.setAddress_two(cursor.getString(cursor.getColumnIndex(COLUMN_ADDR_TWO)));
                locationObject.setAvailability_type(cursor.getString(cursor.getColumnIndex(COLUMN_AVAIL_TYPE)));
                locationObject.setCity(cursor.getString(cursor.getColumnIndex(COLUMN_CITY)));
                locationObject.setCountry(cursor.getString(cursor.getColumnIndex(COLUMN_COUNTRY)));
                locationObject.setLandmark(cursor.getString(cursor.getColumnIndex(COLUMN_LANDMARK)));
                locationObject.setLatitude(cursor.getString(cursor.getColumnIndex(COLUMN_LATITUDE)));
                locationObject.setLongitude(cursor.getString(cursor.getColumnIndex(COLUMN_LONGITUDE)));
                locationObject.setNode_id(cursor.getString(cursor.getColumnIndex(COLUMN_NODE_ID)));
                locationObject.setPincode(cursor.getString(cursor.getColumnIndex(COLUMN_PINCODE)));
                locationObject.setProduct_id(cursor.getString(cursor.getColumnIndex(COLUMN_PROD_ID)));
                locationObject.setStates(cursor.getString(cursor.getColumnIndex(COLUMN_STATES)));
                locationObject.setUpdatedOn(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATED_ON)));
                locationObject.setSponsoredBy(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSORED_BY)));
                locationObject.setSponsorMessage(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSOR_MESSAGE)));
                locationObject.setSponsorLogo(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSOR_LOGO)));
                locationObject.setLocationStatus(cursor.getString(cursor.getColumnIndex(COLUMN_LOCATION_STATUS)));
                locationObject.setLocationHostName(cursor.getString(cursor.getColumnIndex(COLUMN_LOCATION_HOST_NAME)));
                locationObject.setBssid(cursor.getString(cursor.getColumnIndex(COLUMN_BSSID)));
                locationObject.setAdminAreaId(cursor.getString(cursor.getColumnIndex(COLUMN_ADMIN_AREA_ID)));
                locationObject.setAdminAreaName(cursor.getString(cursor.getColumnIndex(COLUMN_ADMIN_AREA_NAME)));
                locationObject.setSponsorLink(cursor.getString(cursor.getColumnIndex(COLUMN_SPONSOR_LINK)));
                locationObject.setVendorLink(cursor.getString(cursor.getColumnIndex(COLUMN_VENDOR_LINK)));
                locationsList.add(locationObject);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return locationsList;
    }

    /**
     * Upserts each product by product_id. There is no try here, so an exception from one row stops
     * the loop and propagates, leaving the earlier rows written.
     */
    public boolean insertProduct(ArrayList<Product> productArrayList) {
        Product productObj;
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        Iterator iterator = productArrayList.iterator();
        while (iterator.hasNext()) {
            productObj = (Product) iterator.next();

            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_PROD_ID, productObj.getProduct_id());
            contentValues.put(COLUMN_PROD_CODE, productObj.getProduct_code());
            contentValues.put(COLUMN_PROD_NAME, productObj.getProduct_name());
            contentValues.put(COLUMN_PROD_TYPE, productObj.getProduct_type());
            sqLiteDatabase.insertWithOnConflict(TABLE_PRODUCT, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }

        return true;
    }

    /**
     * Upserts by k. A row with a different k is added alongside any existing row rather than
     * replacing it.
     */
    public boolean insertUserDetails(UserDetail userDetailObj) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_K, userDetailObj.getK());
        contentValues.put(COLUMN_C, userDetailObj.getC());
        contentValues.put(COLUMN_DISPLAY_NAME, userDetailObj.getDisplayName());
        contentValues.put(COLUMN_PROFILE_PIC_URL, userDetailObj.getProfilePicUrl());
        contentValues.put(COLUMN_USERNAME, userDetailObj.getUsername());
        contentValues.put(COLUMN_USER_INFO_ID, userDetailObj.getUserInfoId());
        sqLiteDatabase.insertWithOnConflict(TABLE_USER_DETAILS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

        return true;
    }

    /**
     * Returns null when user_details is empty; otherwise it returns only the first row the cursor
     * yields.
     */
    public UserDetail getUserDetail() {
        UserDetail userDetailObj = null;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_USER_DETAILS, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            userDetailObj = new UserDetail();
            userDetailObj.setK(cursor.getString(cursor.getColumnIndex(COLUMN_K)));
            userDetailObj.setC(cursor.getString(cursor.getColumnIndex(COLUMN_C)));
            userDetailObj.setUsername(cursor.getString(cursor.getColumnIndex(COLUMN_USERNAME)));
            userDetailObj.setProfilePicUrl(cursor.getString(cursor.getColumnIndex(COLUMN_PROFILE_PIC_URL)));
            userDetailObj.setDisplayName(cursor.getString(cursor.getColumnIndex(COLUMN_DISPLAY_NAME)));
            userDetailObj.setUserInfoId(cursor.getString(cursor.getColumnIndex(COLUMN_USER_INFO_ID)));
        }
        if (cursor != null)
            cursor.close();

        return userDetailObj;
    }

    /**
     * Deletes every user row and returns the number removed, which is 0 for an empty table.
     */
    public int deleteUserDetail() {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        int rowsDeleted = sqLiteDatabase.delete(TABLE_USER_DETAILS, null, null);
        return rowsDeleted;
    }

    /**
     * No where clause is passed, so the new display name is written to every row in user_details.
     */
    public void updateDisplayName(String displayName) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_DISPLAY_NAME, displayName);
        sqLiteDatabase.update(TABLE_USER_DETAILS, contentValues, null, null);
    }

    /**
     * Upserts each invoice by order_id. As in insertProduct, an exception from one row stops the
     * loop and propagates.
     */
    public boolean insertInvoices(ArrayList<Invoices> invoicesArrayList) {
        Invoices invoiceObj;
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        Iterator iterator = invoicesArrayList.iterator();
        while (iterator.hasNext()) {
            invoiceObj = (Invoices) iterator.next();

            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_ORDER_ID, invoiceObj.getOrderId());
            contentValues.put(COLUMN_PLAN_NAME, invoiceObj.getPlanName());
            contentValues.put(COLUMN_BILLING_CYCLE, invoiceObj.getBillingCycle());
            contentValues.put(COLUMN_PROD_AMT, invoiceObj.getProdAmt());
            contentValues.put(COLUMN_INSTALLATION_AMT, invoiceObj.getInstallationAmt());
            contentValues.put(COLUMN_PROD_DISCOUNT_AMT, invoiceObj.getProdDiscountAmt());
            contentValues.put(COLUMN_INSTALLATION_DISCOUNT_AMT, invoiceObj.getInstallationDiscountAmt());
            contentValues.put(COLUMN_TOTAL_AMT_BEFORE_TAX, invoiceObj.getTotalAmtBeforeTax());
            contentValues.put(COLUMN_TAX_AMT, invoiceObj.getTaxAmt());
            contentValues.put(COLUMN_TAX_PERCENTAGE, invoiceObj.getTaxPercentage());
            contentValues.put(COLUMN_TOTAL_AMT, invoiceObj.getTotalAmt());
            contentValues.put(COLUMN_VALIDITY, invoiceObj.getValidity());
            contentValues.put(COLUMN_PROD_ID, invoiceObj.getProdId());
            sqLiteDatabase.insertWithOnConflict(TABLE_INVOICES, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }

        return true;
    }

    /**
     * Returns one product's invoices, highest order id first, each carrying the product's name
     * taken from the product table.
     */
    public ArrayList<Invoices> getInvoices(String productId) {
        ArrayList<Invoices> invoicesArrayList = new ArrayList<>();
        Invoices invoices;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        // The inner join drops invoices whose product_id has no row in product. Casting order_id
        // to a numeric type sorts "10" above "9" in this descending order, whereas a text sort
        // would put "9" first.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_INVOICES + " JOIN " + TABLE_PRODUCT + " ON " + TABLE_INVOICES + "." + COLUMN_PROD_ID + " = " + TABLE_PRODUCT + "." + COLUMN_PROD_ID + " WHERE " + TABLE_INVOICES + "." + COLUMN_PROD_ID + " = ?" + " ORDER BY " + "CAST(" + COLUMN_ORDER_ID + " AS UNSIGNED) DESC", new String[]{productId});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                invoices = new Invoices();
                invoices.setOrderId(cursor.getString(cursor.getColumnIndex(COLUMN_ORDER_ID)));
                invoices.setPlanName(cursor.getString(cursor.getColumnIndex(COLUMN_PLAN_NAME)));
                invoices.setBillingCycle(cursor.getString(cursor.getColumnIndex(COLUMN_BILLING_CYCLE)));
                invoices.setProdAmt(cursor.getString(cursor.getColumnIndex(COLUMN_PROD_AMT)));
                invoices.setInstallationAmt(cursor.getString(cursor.getColumnIndex(COLUMN_INSTALLATION_AMT)));
                invoices.setProdDiscountAmt(cursor.getString(cursor.getColumnIndex(COLUMN_PROD_DISCOUNT_AMT)));
                invoices.setInstallationDiscountAmt(cursor.getString(cursor.getColumnIndex(COLUMN_INSTALLATION_DISCOUNT_AMT)));
                invoices.setTotalAmtBeforeTax(cursor.getString(cursor.getColumnIndex(COLUMN_TOTAL_AMT_BEFORE_TAX)));
                invoices.setTaxAmt(cursor.getString(cursor.getColumnIndex(COLUMN_TAX_AMT)));
                invoices.setTaxPercentage(cursor.getString(cursor.getColumnIndex(COLUMN_TAX_PERCENTAGE)));
                invoices.setTotalAmt(cursor.getString(cursor.getColumnIndex(COLUMN_TOTAL_AMT)));
                invoices.setValidity(cursor.getString(cursor.getColumnIndex(COLUMN_VALIDITY)));
                invoices.setProdId(cursor.getString(cursor.getColumnIndex(COLUMN_PROD_ID)));
                invoices.setProdName(cursor.getString(cursor.getColumnIndex(COLUMN_PROD_NAME)));
                invoicesArrayList.add(invoices);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return invoicesArrayList;
    }

    /**
     * Upserts each ticket by ticket_id, and stores the ticket's message text and availability_id
     * along with it.
     */
    public boolean insertTickets(ArrayList<Ticket> ticketsArrayList) {
        Ticket ticketObj;
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        Iterator iterator = ticketsArrayList.iterator();
        while (iterator.hasNext()) {
            ticketObj = (Ticket) iterator.next();

            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_TICKET_ID, ticketObj.getTicketId());
            contentValues.put(COLUMN_USER_ID, ticketObj.getUserId());
            contentValues.put(COLUMN_DEPARTMENT_ID, ticketObj.getDepartmentId());
            contentValues.put(COLUMN_TICKET_SUBJECT, ticketObj.getTicketSubject());
            contentValues.put(COLUMN_TICKET_STATUS, ticketObj.getTicketStatus());
            contentValues.put(COLUMN_TICKET_STATUS_LABEL, ticketObj.getTicketStatusLabel());
            contentValues.put(COLUMN_SERVICE_ID, ticketObj.getServiceId());
            contentValues.put(COLUMN_START_TIME, ticketObj.getStartTime());
            contentValues.put(COLUMN_END_TIME, ticketObj.getEndTime());
            contentValues.put(COLUMN_PROD_ID, ticketObj.getProdId());
            contentValues.put(COLUMN_TICKET_COMMENTS, ticketObj.getTicketMessages());
            contentValues.put(COLUMN_AVAIL_ID, ticketObj.getAvailabilityId());
            sqLiteDatabase.insertWithOnConflict(TABLE_TICKETS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }

        return true;
    }

    /**
     * Lists one product's tickets, newest id first by numeric order. The message column is not
     * copied into the Ticket objects; getTicketMessages reads it separately.
     */
    public ArrayList<Ticket> getTickets(String productId) {
        ArrayList<Ticket> ticketArrayList = new ArrayList<>();
        Ticket ticketObject;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query(TABLE_TICKETS, new String[]{}, COLUMN_PROD_ID + "=?", new String[]{productId}, null, null, "CAST(" + COLUMN_TICKET_ID + " AS UNSIGNED) DESC");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                ticketObject = new Ticket();
                ticketObject.setTicketId(cursor.getString(cursor.getColumnIndex(COLUMN_TICKET_ID)));
                ticketObject.setUserId(cursor.getString(cursor.getColumnIndex(COLUMN_USER_ID)));
                ticketObject.setDepartmentId(cursor.getString(cursor.getColumnIndex(COLUMN_DEPARTMENT_ID)));
                ticketObject.setTicketSubject(cursor.getString(cursor.getColumnIndex(COLUMN_TICKET_SUBJECT)));
                ticketObject.setTicketStatus(cursor.getString(cursor.getColumnIndex(COLUMN_TICKET_STATUS)));
                ticketObject.setTicketStatusLabel(cursor.getString(cursor.getColumnIndex(COLUMN_TICKET_STATUS_LABEL)));
                ticketObject.setServiceId(cursor.getString(cursor.getColumnIndex(COLUMN_SERVICE_ID)));
                ticketObject.setStartTime(cursor.getString(cursor.getColumnIndex(COLUMN_START_TIME)));
                ticketObject.setEndTime(cursor.getString(cursor.getColumnIndex(COLUMN_END_TIME)));
                ticketObject.setProdId(cursor.getString(cursor.getColumnIndex(COLUMN_PROD_ID)));
                ticketObject.setAvailabilityId(cursor.getString(cursor.getColumnIndex(COLUMN_AVAIL_ID)));
                ticketArrayList.add(ticketObject);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return ticketArrayList;
    }

    /**
     * ticketId supplies the argument for the single ? and so should hold exactly one id. Returns
     * that ticket's message text, or an empty string when no row matches. It can also return null
     * if the stored text is null.
     */
    public String getTicketMessages(String[] ticketId) {
        String ticketMessages = "";

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query(TABLE_TICKETS, new String[]{COLUMN_TICKET_COMMENTS}, COLUMN_TICKET_ID + "=?", ticketId, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                ticketMessages = cursor.getString(cursor.getColumnIndex(COLUMN_TICKET_COMMENTS));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return ticketMessages;
    }

    /**
     * Always returns a TicketStatus object. When no ticket matches, the object's fields keep
     * whatever defaults TicketStatus gives them. This reads through getReadableDatabase, unlike
     * most readers here.
     */
    public TicketStatus getTicketStatus(String[] ticketId) {
        TicketStatus ticketStatus = new TicketStatus();

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(TABLE_TICKETS, new String[]{COLUMN_TICKET_STATUS, COLUMN_TICKET_STATUS_LABEL}, COLUMN_TICKET_ID + "=?", ticketId, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                ticketStatus.setStatusId(cursor.getString(cursor.getColumnIndex(COLUMN_TICKET_STATUS)));
                ticketStatus.setStatusText(cursor.getString(cursor.getColumnIndex(COLUMN_TICKET_STATUS_LABEL)));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return ticketStatus;
    }

    /**
     * Upserts each service by services_id; an exception from one row stops the loop and
     * propagates.
     */
    public boolean insertServices(ArrayList<Services> servicesArrayList) {
        Services servicesObj;
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        Iterator iterator = servicesArrayList.iterator();
        while (iterator.hasNext()) {
            servicesObj = (Services) iterator.next();

            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_SERVICES_ID, servicesObj.getServicesId());
            contentValues.put(COLUMN_CURRENT_ORDER_INFO, servicesObj.getCurrentOrderInfo());
            contentValues.put(COLUMN_NEXT_ORDER_INFO, servicesObj.getNextOrderInfo());
            contentValues.put(COLUMN_SERVICE_STATUS, servicesObj.getServiceStatus());
            contentValues.put(COLUMN_SERVICE_DUE_DATE, servicesObj.getServiceDueDate());
            contentValues.put(COLUMN_PROD_ID, servicesObj.getProdId());
            sqLiteDatabase.insertWithOnConflict(TABLE_SERVICES, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }

        return true;
    }

    /**
     * Returns every cached service in table order, or an empty list.
     */
    public ArrayList<Services> getServices() {
        ArrayList<Services> servicesArrayList = new ArrayList<>();
        Services servicesObject;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query(TABLE_SERVICES, new String[]{}, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                servicesObject = new Services();
                servicesObject.setServicesId(cursor.getString(cursor.getColumnIndex(COLUMN_SERVICES_ID)));
                servicesObject.setCurrentOrderInfo(cursor.getString(cursor.getColumnIndex(COLUMN_CURRENT_ORDER_INFO)));
                servicesObject.setNextOrderInfo(cursor.getString(cursor.getColumnIndex(COLUMN_NEXT_ORDER_INFO)));
                servicesObject.setServiceStatus(cursor.getString(cursor.getColumnIndex(COLUMN_SERVICE_STATUS)));
                servicesObject.setServiceDueDate(cursor.getString(cursor.getColumnIndex(COLUMN_SERVICE_DUE_DATE)));
                servicesObject.setProdId(cursor.getString(cursor.getColumnIndex(COLUMN_PROD_ID)));
                servicesArrayList.add(servicesObject);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return servicesArrayList;
    }

    /**
     * Returns the services whose status reads as active.
     */
    public ArrayList<Services> getServicesExpiry() {
        ArrayList<Services> servicesArrayList = new ArrayList<>();
        Services servicesObject;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        // LIKE with the pattern "Active" and no wildcards acts as a case-insensitive equality.
        // "active" and "ACTIVE" match, but "Active " with a trailing space does not.
        Cursor cursor = sqLiteDatabase.query(TABLE_SERVICES, new String[]{}, COLUMN_SERVICE_STATUS + " LIKE ?", new String[]{"Active"}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                servicesObject = new Services();
                servicesObject.setServicesId(cursor.getString(cursor.getColumnIndex(COLUMN_SERVICES_ID)));
                servicesObject.setCurrentOrderInfo(cursor.getString(cursor.getColumnIndex(COLUMN_CURRENT_ORDER_INFO)));
                servicesObject.setNextOrderInfo(cursor.getString(cursor.getColumnIndex(COLUMN_NEXT_ORDER_INFO)));
                servicesObject.setServiceStatus(cursor.getString(cursor.getColumnIndex(COLUMN_SERVICE_STATUS)));
                servicesObject.setServiceDueDate(cursor.getString(cursor.getColumnIndex(COLUMN_SERVICE_DUE_DATE)));
                servicesObject.setProdId(cursor.getString(cursor.getColumnIndex(COLUMN_PROD_ID)));
                servicesArrayList.add(servicesObject);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return servicesArrayList;
    }

    /**
     * Upserts the summary by account_id. Every exception is swallowed, including one from
     * getWritableDatabase, so a failed write leaves no trace.
     */
    public void insertUsageSummary(UsageSummary usageSummary) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_ACCOUNT_ID, usageSummary.getAccountId());
            contentValues.put(COLUMN_DOWNLOAD_DATA, usageSummary.getDownloadData());
            contentValues.put(COLUMN_UPLOAD_DATA, usageSummary.getUploadData());
            contentValues.put(COLUMN_TOTAL_DATA, usageSummary.getTotalData());
            contentValues.put(COLUMN_PROD_ID, usageSummary.getProductId());
            contentValues.put(COLUMN_ALLOTTED_TOTAL_DATA_TRANSFER, usageSummary.getAllottedTotalDataTransfer());
            contentValues.put(COLUMN_PACKAGE_NAME, usageSummary.getPackageName());
            getWritableDatabase().insertWithOnConflict(TABLE_SUMMARY, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {}
    }

    /**
     * Returns null for an empty table. With several rows, the loop writes each row into the same
     * object, so the values of the last row read are the ones returned.
     */
    public UsageSummary getUsageSummary() {
        UsageSummary usageSummary = null;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query(TABLE_SUMMARY, new String[]{}, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            usageSummary = new UsageSummary();
            cursor.moveToFirst();
            do {
                usageSummary.setAccountId(cursor.getString(cursor.getColumnIndex(COLUMN_ACCOUNT_ID)));
                usageSummary.setDownloadData(cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOAD_DATA)));
                usageSummary.setUploadData(cursor.getString(cursor.getColumnIndex(COLUMN_UPLOAD_DATA)));
                usageSummary.setTotalData(cursor.getString(cursor.getColumnIndex(COLUMN_TOTAL_DATA)));
                usageSummary.setProductId(cursor.getString(cursor.getColumnIndex(COLUMN_PROD_ID)));
                usageSummary.setAllottedTotalDataTransfer(cursor.getString(cursor.getColumnIndex(COLUMN_ALLOTTED_TOTAL_DATA_TRANSFER)));
                usageSummary.setPackageName(cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE_NAME)));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return usageSummary;
    }

    /**
     * Appends each usage entry. The usage table has no key, so entries inserted twice are stored
     * twice, and nothing in this method clears earlier rows.
     */
    public boolean insertUsageDetails(ArrayList<UsageDetails> usageDetailsArrayList) {
        UsageDetails usageDetailObj;
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        Iterator iterator = usageDetailsArrayList.iterator();
        while (iterator.hasNext()) {
            usageDetailObj = (UsageDetails) iterator.next();

            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_START_TIME, usageDetailObj.getStartTime());
            contentValues.put(COLUMN_DOWNLOAD_DATA, usageDetailObj.getDownloadData());
            contentValues.put(COLUMN_UPLOAD_DATA, usageDetailObj.getUploadData());
            contentValues.put(COLUMN_TOTAL_DATA, usageDetailObj.getTotalData());
            contentValues.put(COLUMN_MAC_ADDRESS, usageDetailObj.getMacAddress());
            contentValues.put(COLUMN_USED_TIME, usageDetailObj.getUsedTime());
            contentValues.put(COLUMN_PROD_ID, usageDetailObj.getProductId());
            sqLiteDatabase.insertWithOnConflict(TABLE_USAGE, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }

        return true;

    }

    /**
     * Returns every stored usage entry in table order, or an empty list.
     */
    public ArrayList<UsageDetails> getUsageDetails() {
        ArrayList<UsageDetails> usageDetailsArrayList = new ArrayList<>();
        UsageDetails usageDetails;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query(TABLE_USAGE, new String[]{}, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                usageDetails = new UsageDetails();
                usageDetails.setStartTime(cursor.getString(cursor.getColumnIndex(COLUMN_START_TIME)));
                usageDetails.setDownloadData(cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOAD_DATA)));
                usageDetails.setUploadData(cursor.getString(cursor.getColumnIndex(COLUMN_UPLOAD_DATA)));
                usageDetails.setTotalData(cursor.getString(cursor.getColumnIndex(COLUMN_TOTAL_DATA)));
                usageDetails.setMacAddress(cursor.getString(cursor.getColumnIndex(COLUMN_MAC_ADDRESS)));
                usageDetails.setUsedTime(cursor.getString(cursor.getColumnIndex(COLUMN_USED_TIME)));
                usageDetails.setProductId(cursor.getString(cursor.getColumnIndex(COLUMN_PROD_ID)));
                usageDetailsArrayList.add(usageDetails);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return usageDetailsArrayList;
    }

    /**
     * Upserts each plan by plan_id plus billing_cycle. A plan with a null id or billing cycle
     * makes the statement abort, and the exception stops the loop.
     */
    public boolean insertPlans(ArrayList<Plans> plansArrayList) {
        Plans plansObj;
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        Iterator iterator = plansArrayList.iterator();
        while (iterator.hasNext()) {
            plansObj = (Plans) iterator.next();

            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_PLAN_ID, plansObj.getPlanId());
            contentValues.put(COLUMN_CYCLE_ID, plansObj.getCycleId());
            contentValues.put(COLUMN_PROD_ID, plansObj.getProductId());
            contentValues.put(COLUMN_PLAN_TYPE, plansObj.getPlanType());
            contentValues.put(COLUMN_GROUP_NAME, plansObj.getGroupName());
            contentValues.put(COLUMN_SPEED_NAME, plansObj.getSpeedName());
            contentValues.put(COLUMN_PLAN_NAME, plansObj.getPlanName());
            contentValues.put(COLUMN_BILLING_CYCLE, plansObj.getBillingCycle());
            contentValues.put(COLUMN_PLAN_STATUS, plansObj.getPlanStatus());
            contentValues.put(COLUMN_PROD_AMT, plansObj.getProductAmount());
            contentValues.put(COLUMN_TAX_PERCENTAGE, plansObj.getTaxPercentage());
            contentValues.put(COLUMN_TAX_AMT, plansObj.getTaxAmount());
            sqLiteDatabase.insertWithOnConflict(TABLE_PLANS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }

        return true;
    }

    /**
     * First step of the plan choice: returns the distinct group names for one product and plan
     * type.
     */
    public ArrayList<String> getGroupNames(String[] queryParams) {
        ArrayList<String> groupNames = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        // queryParams binds in order: the product id for the = test, then the plan type for the
        // LIKE. It therefore needs exactly two entries, and the LIKE matches case-insensitively
        // unless the caller adds wildcards.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT DISTINCT " + COLUMN_GROUP_NAME + " FROM " + TABLE_PLANS + " WHERE " + COLUMN_PROD_ID + " = ?" + " AND " + COLUMN_PLAN_TYPE + " LIKE ?", queryParams);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                groupNames.add(cursor.getString(cursor.getColumnIndex(COLUMN_GROUP_NAME)));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return groupNames;
    }

    /**
     * Second step: needs three parameters, in the order product id, plan type and group name. It
     * returns the distinct plan_name values within that group.
     */
    public ArrayList<String> getSpeedNames(String[] queryParams) {
        ArrayList<String> speedNames = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT DISTINCT " + COLUMN_PLAN_NAME + " FROM " + TABLE_PLANS + " WHERE " + COLUMN_PROD_ID + " = ?" + " AND " + COLUMN_PLAN_TYPE + " LIKE ?" + " AND " + COLUMN_GROUP_NAME + " LIKE ?", queryParams);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                speedNames.add(cursor.getString(cursor.getColumnIndex(COLUMN_PLAN_NAME)));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return speedNames;
    }

    /**
     * Third step: needs four parameters, adding the chosen plan name. It returns the distinct
     * billing cycles offered for that plan.
     */
    public ArrayList<String> getBillingCycles(String[] queryParams) {
        ArrayList<String> billingCycles = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT DISTINCT " + COLUMN_BILLING_CYCLE + " FROM " + TABLE_PLANS + " WHERE " + COLUMN_PROD_ID + " = ?" + " AND " + COLUMN_PLAN_TYPE + " LIKE ?" + " AND " + COLUMN_GROUP_NAME + " LIKE ?" + " AND " + COLUMN_PLAN_NAME + " LIKE ?", queryParams);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                billingCycles.add(cursor.getString(cursor.getColumnIndex(COLUMN_BILLING_CYCLE)));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return billingCycles;
    }

    /**
     * Final step: needs five parameters, ending with the billing cycle. It returns a Plans object
     * holding only the price, tax, billing cycle, plan id and cycle id. When several plan ids
     * match, the last row read wins; when none match, it returns null.
     */
    public Plans getPlanPricingDetails(String[] queryParams) {
        Plans planObj = null;
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_PLANS + " WHERE " + COLUMN_PROD_ID + " = ?" + " AND " + COLUMN_PLAN_TYPE + " LIKE ?" + " AND " + COLUMN_GROUP_NAME + " LIKE ?" + " AND " + COLUMN_PLAN_NAME + " LIKE ?" + " AND " + COLUMN_BILLING_CYCLE + " LIKE ?", queryParams);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                planObj = new Plans();
                planObj.setProductAmount(cursor.getString(cursor.getColumnIndex(COLUMN_PROD_AMT)));
                planObj.setTaxAmount(cursor.getString(cursor.getColumnIndex(COLUMN_TAX_AMT)));
                planObj.setTaxPercentage(cursor.getString(cursor.getColumnIndex(COLUMN_TAX_PERCENTAGE)));
                planObj.setBillingCycle(cursor.getString(cursor.getColumnIndex(COLUMN_BILLING_CYCLE)));
                planObj.setPlanId(cursor.getString(cursor.getColumnIndex(COLUMN_PLAN_ID)));
                planObj.setCycleId(cursor.getString(cursor.getColumnIndex(COLUMN_CYCLE_ID)));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return planObj;
    }

    /**
     * Upserts by generated_timestamp, so a notification carrying an existing timestamp replaces
     * the stored one.
     */
    public boolean insertNotification(Notification notification) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_GENERATED_TIMESTAMP, notification.getGeneratedTimestamp());
        contentValues.put(COLUMN_TITLE, notification.getTitle());
        contentValues.put(COLUMN_CONTENT_TEXT, notification.getContentText());
        contentValues.put(COLUMN_AVAIL_ID, notification.getAvailabilityId());
        contentValues.put(COLUMN_IS_VIEWED, notification.getIsViewed());
        contentValues.put(COLUMN_IS_SYNCED, notification.getIsSynced());
        contentValues.put(COLUMN_NOTIFICATION_TYPE, notification.getNotificationType());
        contentValues.put(COLUMN_COLOR_CODE, notification.getColorCode());
        contentValues.put(COLUMN_LATITUDE, notification.getLatitude());
        contentValues.put(COLUMN_LONGITUDE, notification.getLongitude());
        sqLiteDatabase.insertWithOnConflict(TABLE_NOTIFICATIONS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

        return true;
    }

    /**
     * Reads LOCATION notifications newest first, then marks each returned one as read. A second
     * call returns the same rows, but getUnreadNotificationsCount no longer counts them.
     */
    public ArrayList<Notification> getLocationNotifications() {
        ArrayList<Notification> notificationArrayList = new ArrayList<>();
        Notification notification;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        // The descending order compares timestamps as text, so it follows time order only while
        // every stored timestamp has the same format and length.
        Cursor cursor = sqLiteDatabase.query(TABLE_NOTIFICATIONS, new String[]{}, COLUMN_NOTIFICATION_TYPE + " LIKE ?", new String[]{"LOCATION"}, null, null, COLUMN_GENERATED_TIMESTAMP + " DESC");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                notification = new Notification();
                notification.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                notification.setContentText(cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT_TEXT)));
                notification.setGeneratedTimestamp(cursor.getString(cursor.getColumnIndex(COLUMN_GENERATED_TIMESTAMP)));
                notification.setAvailabilityId(cursor.getString(cursor.getColumnIndex(COLUMN_AVAIL_ID)));
                notification.setIsViewed(cursor.getString(cursor.getColumnIndex(COLUMN_IS_VIEWED)));
                notification.setIsSynced(cursor.getString(cursor.getColumnIndex(COLUMN_IS_SYNCED)));
                notification.setNotificationType(cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_TYPE)));
                notification.setLatitude(cursor.getString(cursor.getColumnIndex(COLUMN_LATITUDE)));
                notification.setLongitude(cursor.getString(cursor.getColumnIndex(COLUMN_LONGITUDE)));
                notification.setColorCode(cursor.getInt(cursor.getColumnIndex(COLUMN_COLOR_CODE)));
                notificationArrayList.add(notification);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        // These updates run after the cursor is closed. Each one matches a primary key value, so
        // it changes exactly one row.
        for (Notification notificationObject : notificationArrayList) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_IS_VIEWED, "true");
            sqLiteDatabase.update(TABLE_NOTIFICATIONS, contentValues, COLUMN_GENERATED_TIMESTAMP + "=?", new String[]{notificationObject.getGeneratedTimestamp()});
        }

        return notificationArrayList;
    }

    /**
     * Same as getLocationNotifications but for SERVICE notifications; reading them also marks them
     * as read.
     */
    public ArrayList<Notification> getServiceNotifications() {
        ArrayList<Notification> notificationArrayList = new ArrayList<>();
        Notification notification;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query(TABLE_NOTIFICATIONS, new String[]{}, COLUMN_NOTIFICATION_TYPE + " LIKE ?", new String[]{"SERVICE"}, null, null, COLUMN_GENERATED_TIMESTAMP + " DESC");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                notification = new Notification();
                notification.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                notification.setContentText(cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT_TEXT)));
                notification.setGeneratedTimestamp(cursor.getString(cursor.getColumnIndex(COLUMN_GENERATED_TIMESTAMP)));
                notification.setAvailabilityId(cursor.getString(cursor.getColumnIndex(COLUMN_AVAIL_ID)));
                notification.setIsViewed(cursor.getString(cursor.getColumnIndex(COLUMN_IS_VIEWED)));
                notification.setIsSynced(cursor.getString(cursor.getColumnIndex(COLUMN_IS_SYNCED)));
                notification.setNotificationType(cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_TYPE)));
                notification.setLatitude(cursor.getString(cursor.getColumnIndex(COLUMN_LATITUDE)));
                notification.setLongitude(cursor.getString(cursor.getColumnIndex(COLUMN_LONGITUDE)));
                notification.setColorCode(cursor.getInt(cursor.getColumnIndex(COLUMN_COLOR_CODE)));
                notificationArrayList.add(notification);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        for (Notification notificationObject : notificationArrayList) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_IS_VIEWED, "true");
            sqLiteDatabase.update(TABLE_NOTIFICATIONS, contentValues, COLUMN_GENERATED_TIMESTAMP + "=?", new String[]{notificationObject.getGeneratedTimestamp()});
        }

        return notificationArrayList;
    }

    /**
     * Counts the notifications whose is_viewed is exactly the string "false"; rows holding null or
     * any other text are not counted. The readers above set the value to "true".
     */
    public int getUnreadNotificationsCount() {
        int count = 0;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT COUNT(*) FROM " + TABLE_NOTIFICATIONS + " WHERE " + COLUMN_IS_VIEWED + "=?", new String[]{"false"});
        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        }

        return count;
    }

    /**
     * Upserts the amount by k and swallows every exception, so the returned true says nothing
     * about whether the row was written.
     */
    public boolean insertWalletAmount(String k, String walletAmount) {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_WALLET_AMOUNT, walletAmount);
            contentValues.put(COLUMN_K, k);
            sqLiteDatabase.insertWithOnConflict(TABLE_WALLET, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {}

        return true;
    }

    /**
     * Returns the first row's amount as stored text.
     */
    public String getWalletAmount() {
        String walletAmount = null;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_WALLET, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            walletAmount = cursor.getString(cursor.getColumnIndex(COLUMN_WALLET_AMOUNT));
        }
        if (cursor != null)
            cursor.close();
        // An empty table or a null amount both come back as "0", so callers never receive null.
        if (walletAmount == null)
            walletAmount = "0";

        return walletAmount;
    }

    /**
     * Appends a row, because location_log has no key for CONFLICT_REPLACE to match. The log's
     * timestamp is stored in generated_timestamp.
     */
    public boolean insertLocationLog(LocationLog locationLog) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_LATITUDE, locationLog.getLatitude());
        contentValues.put(COLUMN_LONGITUDE, locationLog.getLongitude());
        contentValues.put(COLUMN_GENERATED_TIMESTAMP, locationLog.getTimestamp());
        contentValues.put(COLUMN_USER_ID, locationLog.getUserId());
        contentValues.put(COLUMN_IS_SYNCED, locationLog.getIsSynced());
        sqLiteDatabase.insertWithOnConflict(TABLE_LOCATION_LOG, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

        return true;
    }

    /**
     * Returns the product_code of the given product, or null when the product is not stored.
     */
    public String getProductCode(String productId) {
        String productCode = null;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_PRODUCT + " WHERE " + COLUMN_PROD_ID + "=?", new String[]{productId});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            productCode = cursor.getString(cursor.getColumnIndex(COLUMN_PROD_CODE));
        }
        if (cursor != null)
            cursor.close();

        return productCode;
    }

    /**
     * A LIKE pattern with no wildcards acts as a case-insensitive equality, so this is true when
     * at least one stored id matches.
     */
    public boolean checkLocationNotified(String availabilityId) {
        boolean result = false;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_LOCATIONS_NOTIFIED + " WHERE " + COLUMN_AVAIL_ID + " LIKE ?", new String[]{availabilityId});
        if (cursor != null && cursor.getCount() > 0)
            result = true;
        if (cursor != null)
            cursor.close();

        return result;
    }

    /**
     * Appends the id. With no key on the table, notifying the same location twice stores it twice,
     * which checkLocationNotified still reads as a single true.
     */
    public void insertNotifiedLocation(String availabilityId) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_AVAIL_ID, availabilityId);
        sqLiteDatabase.insertWithOnConflict(TABLE_LOCATIONS_NOTIFIED, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the number of rows deleted, or -1 when opening the database or deleting throws. The
     * read-only and locked cases are caught separately but handled exactly like any other
     * exception.
     */
    public int clearNotifiedLocations() {
        int i = -1;
        try {
            i = getWritableDatabase().delete(TABLE_LOCATIONS_NOTIFIED, null, null);
        } catch (SQLiteReadOnlyDatabaseException e) {
            e.printStackTrace();
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * True when the flag table holds any row, no matter how many or what they contain.
     */
    public boolean checkNonSponsoredLocationNotified() {
        boolean result = false;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_NON_SPONSORED_LOCATION_NOTIFIED, null);
        if (cursor != null && cursor.getCount() > 0)
            result = true;
        if (cursor != null)
            cursor.close();

        return result;
    }

    /**
     * Adds one row holding "1". Since the table has no key, repeated calls add more rows, and all
     * of them are removed only by clearNonSponsoredNotifiedLocations.
     */
    public void insertNonSponsoredNotifiedLocation() {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_IS_NOTIFIED, "1");
        sqLiteDatabase.insertWithOnConflict(TABLE_NON_SPONSORED_LOCATION_NOTIFIED, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Deletes every flag row and returns the count, or -1 if an exception was caught.
     */
    public int clearNonSponsoredNotifiedLocations() {
        int i = -1;
        try {
            i = getWritableDatabase().delete(TABLE_NON_SPONSORED_LOCATION_NOTIFIED, null, null);
        } catch (SQLiteReadOnlyDatabaseException e) {
            e.printStackTrace();
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Does nothing unless Constants.STORE_LOGS is true. Only the insert sits inside the try, so an
     * exception from getWritableDatabase still propagates while insert failures are swallowed.
     */
    public void insertCodeLog(CodeLog codeLog) {
        if (Constants.STORE_LOGS) {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_TAG, codeLog.getTag());
            contentValues.put(COLUMN_LOG_TEXT, codeLog.getLogText());
            // The stamp is the device time at the moment of insert, written day-month-year and
            // then 24-hour time. Locale.ENGLISH keeps the digits Western whatever the device
            // language.
            contentValues.put(COLUMN_TIMESTAMP, new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH).format(new Date()));

            try {
                sqLiteDatabase.insertWithOnConflict(TABLE_CODE_LOG, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {}
        }
    }

    /**
     * Returns every log row in the order SQLite yields, since the query has no ORDER BY. The
     * stored timestamp text starts with the day, so sorting on it would not follow time order.
     */
    public ArrayList<CodeLog> getCodeLogs() {
        ArrayList<CodeLog> codeLogs = new ArrayList<>();

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query(TABLE_CODE_LOG, null, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                codeLogs.add(new CodeLog(cursor.getString(cursor.getColumnIndex(COLUMN_TAG)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_LOG_TEXT)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_TIMESTAMP))));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return codeLogs;
    }

    /**
     * Every row gets primary key "1", so each insert replaces the one before. For ids ["g1", "g2",
     * "g3"], the table ends holding only "g3", and an empty list leaves the stored id untouched.
     */
    public void insertGeofenceIdToBeNotified(ArrayList<String> geofenceIds) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        for (String geofenceId : geofenceIds) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_GEOFENCE_PRIMARY_KEY, "1");
            contentValues.put(COLUMN_GEOFENCE_ID, geofenceId);
            sqLiteDatabase.insertWithOnConflict(TABLE_GEOFENCE_IDS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Returns the one stored geofence id, or null after clearGeofenceIdToBeNotified or before any
     * insert.
     */
    public String getGeofenceIdToBeNotified() {
        String geofenceId = null;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query(TABLE_GEOFENCE_IDS, null, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            geofenceId = cursor.getString(cursor.getColumnIndex(COLUMN_GEOFENCE_ID));
        }
        if (cursor != null)
            cursor.close();

        return geofenceId;
    }

    /**
     * Empties the table, so the next getGeofenceIdToBeNotified returns null.
     */
    public void clearGeofenceIdToBeNotified() {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.delete(TABLE_GEOFENCE_IDS, null, null);
    }

    /**
     * Upserts each subject by tag_id. Subjects already stored but missing from this list are kept,
     * because nothing is deleted first.
     */
    public void insertTicketSubjects(ArrayList<TicketSubject> ticketSubjects) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        for (TicketSubject ticketSubject : ticketSubjects) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_TAG_ID, ticketSubject.getTagId());
            contentValues.put(COLUMN_TICKET_SUBJECT, ticketSubject.getTicketSubject());
            sqLiteDatabase.insertWithOnConflict(TABLE_TICKET_SUBJECTS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * The list always starts with a "-1" placeholder and ends with "0" / "Other", with the stored
     * subjects between them in table order. An empty table still yields those two entries.
     */
    public ArrayList<TicketSubject> getTicketSubjects() {
        ArrayList<TicketSubject> ticketSubjectsArrayList = new ArrayList<>();
        ticketSubjectsArrayList.add(new TicketSubject("-1", "-Select ticket subject-"));

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query(TABLE_TICKET_SUBJECTS, null, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                ticketSubjectsArrayList.add(new TicketSubject(cursor.getString(cursor.getColumnIndex(COLUMN_TAG_ID)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_TICKET_SUBJECT))));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        ticketSubjectsArrayList.add(new TicketSubject("0", "Other"));
        return ticketSubjectsArrayList;
    }

    /**
     * The id is fixed at 1, and no other method inserts here, so the table holds one row at most
     * and each call replaces the previous JSON text.
     */
    public void insertControlParams(String controlParamJson) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_ID, 1);
        contentValues.put(COLUMN_CONTROL_PARAMS, controlParamJson);
        sqLiteDatabase.insertWithOnConflict(TABLE_CONTROL_PARAMS_CONFIG, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the stored JSON text, an empty string when no row exists, or null if a null was
     * stored.
     */
    public String getControlParams() {
        String controlParamJson = "";

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query(TABLE_CONTROL_PARAMS_CONFIG, null, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            controlParamJson = cursor.getString(cursor.getColumnIndex(COLUMN_CONTROL_PARAMS));
        }
        if (cursor != null)
            cursor.close();

        return controlParamJson;
    }

    /**
     * Writes the single row with id 1, replacing any earlier version data.
     */
    public void insertAppVersionData(AppVersionDataModel appVersionDataModel) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_ID, 1);
        contentValues.put(COLUMN_IS_UPDATE, appVersionDataModel.getIsUpdate());
        contentValues.put(COLUMN_FORCE_UPDATE, appVersionDataModel.getForceUpdate());
        contentValues.put(COLUMN_FORCE_UPDATE_EFFECTIVE_DATE, appVersionDataModel.getForceUpdateEffectiveDate());
        contentValues.put(COLUMN_APP_VERSION, appVersionDataModel.getAppVersion());
        contentValues.put(COLUMN_TIMESTAMP, appVersionDataModel.getTimestamp());
        sqLiteDatabase.insertWithOnConflict(TABLE_APP_VERSION_DATA, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when no version data has been stored yet; otherwise it returns the fields of
     * the one row.
     */
    public AppVersionDataModel getAppVersionData() {
        AppVersionDataModel appVersionDataModel = null;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query(TABLE_APP_VERSION_DATA, null, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            appVersionDataModel = new AppVersionDataModel();
            appVersionDataModel.setIsUpdate(cursor.getString(cursor.getColumnIndex(COLUMN_IS_UPDATE)));
            appVersionDataModel.setForceUpdate(cursor.getString(cursor.getColumnIndex(COLUMN_FORCE_UPDATE)));
            appVersionDataModel.setForceUpdateEffectiveDate(cursor.getString(cursor.getColumnIndex(COLUMN_FORCE_UPDATE_EFFECTIVE_DATE)));
            appVersionDataModel.setAppVersion(cursor.getString(cursor.getColumnIndex(COLUMN_APP_VERSION)));
            appVersionDataModel.setTimestamp(cursor.getString(cursor.getColumnIndex(COLUMN_TIMESTAMP)));
        }
        if (cursor != null)
            cursor.close();

        return appVersionDataModel;
    }

    /**
     * Uses CONFLICT_REPLACE by plan id, so a plan already stored is replaced.
     */
    public void insertWalletPlans(ArrayList<WalletPlans> walletPlansArrayList) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        ContentValues contentValues;
        for (WalletPlans walletPlansArraylist : walletPlansArrayList) {
            contentValues = new ContentValues();
            contentValues.put(COLUMN_PLAN_ID, walletPlansArraylist.getPlanId());
            contentValues.put(COLUMN_PLAN_NAME, walletPlansArraylist.getPlanName());
            sqLiteDatabase.insertWithOnConflict(TABLE_WALLET_PLANS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Returns every stored wallet plan in table order, or an empty list.
     */
    public ArrayList<WalletPlans> getWalletPlans() {
        ArrayList<WalletPlans> walletPlansArrayList = new ArrayList<>();

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query(TABLE_WALLET_PLANS, null, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                walletPlansArrayList.add(new WalletPlans(cursor.getString(cursor.getColumnIndex(COLUMN_PLAN_ID)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_PLAN_NAME))));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return walletPlansArrayList;
    }

    /**
     * Upserts by plan_id plus billing_cycle. The renewal amount and renewal tax values go into the
     * product_amount, tax_percentange and tax_amount columns, which getPlanPricingDetailsCheckPlan
     * reads back with setProductAmount, setTaxPercentageRenewal and setTaxAmountRenewal. The whole
     * loop shares one try, so the first failing row silently stops it, earlier rows stay stored,
     * and true is returned either way.
     */
    public boolean insertBroadbandPlans(ArrayList<BroadbandPlans> plansArrayList) {
        try {

            BroadbandPlans plansObj;
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();

            Iterator iterator = plansArrayList.iterator();
            while (iterator.hasNext()) {
                plansObj = (BroadbandPlans) iterator.next();

                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_PLAN_ID, plansObj.getPlanId());
                contentValues.put(COLUMN_CYCLE_ID, plansObj.getCycleId());
                contentValues.put(COLUMN_PROD_ID, plansObj.getProductId());
                contentValues.put(COLUMN_PLAN_TYPE, plansObj.getPlanType());
                contentValues.put(COLUMN_GROUP_NAME, plansObj.getGroupName());
                contentValues.put(COLUMN_SPEED_NAME, plansObj.getSpeedName());
                contentValues.put(COLUMN_PLAN_NAME, plansObj.getPlanName());
                contentValues.put(COLUMN_BILLING_CYCLE, plansObj.getBillingCycle());
                contentValues.put(COLUMN_PLAN_STATUS, plansObj.getStatus());
                contentValues.put(COLUMN_PROD_AMT, plansObj.getRenewAmount());
                contentValues.put(COLUMN_TAX_PERCENTAGE, plansObj.getTaxPercentageRenewal());
                contentValues.put(COLUMN_TAX_AMT, plansObj.getTaxAmountRenewal());
                contentValues.put(COLUMN_TOTAL_RENEWAL_AMOUNT, plansObj.getTotalRenewalAmount());
                contentValues.put(COLUMN_UNIT_SIZE, plansObj.getUnitSize());
                sqLiteDatabase.insertWithOnConflict(TABLE_BROADBAND_PLANS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            }

        } catch (Exception e) {}
        return true;

    }

    /**
     * Removes every broadband plan and returns the number of rows deleted.
     */
    public int deleteBroadbandPlans() {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        int rowsDeleted = sqLiteDatabase.delete(TABLE_BROADBAND_PLANS, null, null);
        return rowsDeleted;
    }

    /**
     * First step of the broadband plan choice: returns the distinct group names across all stored
     * plans, with no filter applied.
     */
    public ArrayList<String> getGroupNamesCheckPlan() {
        ArrayList<String> groupNames = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT DISTINCT " + COLUMN_GROUP_NAME + " FROM " + TABLE_BROADBAND_PLANS, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                groupNames.add(cursor.getString(cursor.getColumnIndex(COLUMN_GROUP_NAME)));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return groupNames;
    }

    /**
     * Second step: queryParams holds one group name, and the distinct plan types within that group
     * are returned.
     */
    public ArrayList<String> getPlanTypeCheckPlan(String[] queryParams) {
        ArrayList<String> planTypes = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        String query = "SELECT DISTINCT " + COLUMN_PLAN_TYPE + " FROM " + TABLE_BROADBAND_PLANS + " WHERE " + COLUMN_GROUP_NAME + " LIKE ?";
        Cursor cursor = sqLiteDatabase.rawQuery(query, queryParams);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                planTypes.add(cursor.getString(cursor.getColumnIndex(COLUMN_PLAN_TYPE)));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return planTypes;
    }

    /**
     * Third step: needs the group name and plan type, in that order, and returns the distinct
     * unit_size values, even though the list is named speedNames.
     */
    public ArrayList<String> getUsageNamesCheckPlan(String[] queryParams) {
        ArrayList<String> speedNames = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        String query = "SELECT DISTINCT " + COLUMN_UNIT_SIZE + " FROM " + TABLE_BROADBAND_PLANS + " WHERE " +
                COLUMN_GROUP_NAME + " LIKE ?" + " AND " + COLUMN_PLAN_TYPE + " LIKE ?";
        Cursor cursor = sqLiteDatabase.rawQuery(query, queryParams);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                speedNames.add(cursor.getString(cursor.getColumnIndex(COLUMN_UNIT_SIZE)));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return speedNames;
    }

    /**
     * Fourth step: needs group, plan type and unit size, and returns the distinct plan names that
     * match all three.
     */
    public ArrayList<String> getSpeedNamesCheckPlan(String[] queryParams) {
        ArrayList<String> speedNames = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        String query = "SELECT DISTINCT " + COLUMN_PLAN_NAME + " FROM " + TABLE_BROADBAND_PLANS + " WHERE " +
                COLUMN_GROUP_NAME + " LIKE ?" + " AND " + COLUMN_PLAN_TYPE + " LIKE ?" + " AND " + COLUMN_UNIT_SIZE + " LIKE ?";
        Cursor cursor = sqLiteDatabase.rawQuery(query, queryParams);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                speedNames.add(cursor.getString(cursor.getColumnIndex(COLUMN_PLAN_NAME)));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return speedNames;
    }

    /**
     * Fifth step: needs four values, ending with the plan name, and returns the billing cycles
     * offered for it.
     */
    public ArrayList<String> getBillingCyclesCheckPlan(String[] queryParams) {
        ArrayList<String> billingCycles = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        String query = "SELECT DISTINCT " + COLUMN_BILLING_CYCLE + " FROM " + TABLE_BROADBAND_PLANS + " WHERE " +
                COLUMN_GROUP_NAME + " LIKE ?" + " AND " + COLUMN_PLAN_TYPE + " LIKE ?" + " AND " + COLUMN_UNIT_SIZE + " LIKE ?" +
                " AND " + COLUMN_PLAN_NAME + " LIKE ?";
        Cursor cursor = sqLiteDatabase.rawQuery(query, queryParams);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                billingCycles.add(cursor.getString(cursor.getColumnIndex(COLUMN_BILLING_CYCLE)));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return billingCycles;
    }

    /**
     * Last step: needs five values in the order the steps above chose them. It returns the full
     * plan for the last matching row, or null when nothing matches.
     */
    public BroadbandPlans getPlanPricingDetailsCheckPlan(String[] queryParams) {
        BroadbandPlans planObj = null;
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_BROADBAND_PLANS + " WHERE " + COLUMN_GROUP_NAME + " LIKE ?"
                + " AND " + COLUMN_PLAN_TYPE + " LIKE ?" + " AND " + COLUMN_UNIT_SIZE + " LIKE ?" +
                " AND " + COLUMN_PLAN_NAME + " LIKE ?" + " AND " + COLUMN_BILLING_CYCLE + " LIKE ?";
        Cursor cursor = sqLiteDatabase.rawQuery(query, queryParams);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                planObj = new BroadbandPlans();
                planObj.setPlanId(cursor.getString(cursor.getColumnIndex(COLUMN_PLAN_ID)));
                planObj.setCycleId(cursor.getString(cursor.getColumnIndex(COLUMN_CYCLE_ID)));
                planObj.setProductId(cursor.getString(cursor.getColumnIndex(COLUMN_PROD_ID)));
                planObj.setPlanType(cursor.getString(cursor.getColumnIndex(COLUMN_PLAN_TYPE)));
                planObj.setGroupName(cursor.getString(cursor.getColumnIndex(COLUMN_GROUP_NAME)));
                planObj.setSpeedName(cursor.getString(cursor.getColumnIndex(COLUMN_SPEED_NAME)));
                planObj.setPlanName(cursor.getString(cursor.getColumnIndex(COLUMN_PLAN_NAME)));
                planObj.setBillingCycle(cursor.getString(cursor.getColumnIndex(COLUMN_BILLING_CYCLE)));
                planObj.setStatus(cursor.getString(cursor.getColumnIndex(COLUMN_PLAN_STATUS)));
                planObj.setProductAmount(cursor.getString(cursor.getColumnIndex(COLUMN_PROD_AMT)));
                planObj.setTaxPercentageRenewal(cursor.getString(cursor.getColumnIndex(COLUMN_TAX_PERCENTAGE)));
                planObj.setTaxAmountRenewal(cursor.getString(cursor.getColumnIndex(COLUMN_TAX_AMT)));
                planObj.setUnitSize(cursor.getString(cursor.getColumnIndex(COLUMN_UNIT_SIZE)));
                planObj.setTotalRenewalAmount(cursor.getString(cursor.getColumnIndex(COLUMN_TOTAL_RENEWAL_AMOUNT)));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return planObj;
    }

}
