/*
 * Helpers the background tests call in place of Android and Play services: firing an armed alarm,
 * running the IntentService a receiver queued, handing a location service its fix, and feeding a
 * geofence transition to the notification service. Most of them idle the main looper before or
 * after acting, since broadcasts, posted callbacks and service starts only happen when it runs.
 * The two @Implements shadows make Play services report available and make every
 * GoogleApiClient.Builder return a ConnectedClient, which posts onConnected to the main looper on
 * connect and answers every executed API call with success. Readers turn notifications, alarms and
 * stored geofences back into plain values for assertions.
 */
package com.dalnovan.app;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalnovan.app.geofencing.LocationNotificationIntentService;
import com.dalnovan.app.geofencing.NamedGeofence;
import com.dalnovan.app.job.AppUpdateJob;
import com.dalnovan.app.service.BackgroundLocationReceptorIntentService;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.view.SplashActivity;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.v14.PlatformAlarmReceiver;
import com.evernote.android.job.v14.PlatformAlarmServiceExact;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.location.LocationListener;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import static com.dalnovan.app.MainScreenSteps.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the background tests share: what Android and the absent Play services would hand the app
 * (an alarm, a started service, a fix, a geofence transition), and what the app leaves behind.
 */
final class BackgroundSteps {
    private BackgroundSteps() {
    }

    static void idle() {
        // Runs every message queued on the main looper, which is where broadcasts are delivered
        // and ConnectedClient posts its callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The splash screen's first sync after sign-in, up to where it hands over to the main screen. */
    static void firstSync() {
        // Both extras are set so the splash screen takes its no-message path into the sync.
        Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("showMessage", false)
                .putExtra("message", "")).setup();
        // Waits up to 30000 ms until the splash screen starts its next activity, the sign that the
        // sync is done.
        Screens.runUntil(() -> Screens.nextStarted() != null, 30000);
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    /** The alarm armed for this receiver, or null. */
    static ScheduledAlarm alarmFor(Class<?> receiver) {
        // Returns the first alarm whose saved Intent targets the receiver class; alarms with
        // implicit Intents carry no component and are skipped.
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm armed for this receiver as AlarmManager would, and lets its broadcast arrive. */
    static void fire(Class<?> receiver) {
        ScheduledAlarm alarm = alarmFor(receiver);
        assertNotNull(receiver.getSimpleName() + " alarm", alarm);
        // The shadow sends the alarm's PendingIntent; idle then lets the broadcast reach its
        // receiver.
        shadowOf(alarmManager()).fireAlarm(alarm);
        idle();
    }

    /** The next service the app started, which must be this one. */
    static Intent nextService(Class<?> type) {
        // Idling first lets pending broadcasts reach receivers that queue the service.
        idle();
        // Takes the service off Robolectric's started-service queue, so each start is consumed
        // once.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull(type.getSimpleName() + " started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next service the app started, this IntentService, as Android would. */
    static <T extends IntentService> T runStarted(Class<T> type) {
        // Runs onHandleIntent on the test thread with the queued Intent and returns the instance,
        // so its fields can be reached afterwards.
        return Robolectric.buildIntentService(type, nextService(type)).create().handleIntent().get();
    }

    /**
     * Play services hands a fix to the service's listener once the service's GoogleApiClient
     * has connected (see {@link PlayServicesClientBuilder}).
     */
    static void deliverFix(BackgroundLocationReceptorIntentService service, double latitude, double longitude) {
        // Idling first runs the onConnected calls ConnectedClient posted, so the service has set
        // up its listener before the fix arrives.
        idle();
        try {
            // The listener is read by reflection from the service's private field and called as
            // Play services would.
            Field listener = BackgroundLocationReceptorIntentService.class.getDeclaredField("locationListener");
            listener.setAccessible(true);
            Location fix = new Location("fused");
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            ((LocationListener) listener.get(service)).onLocationChanged(fix);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Lets whatever the fix posted to the main looper run before the caller checks the
        // results.
        idle();
    }

    /** The geofences the app has stored for Play services, by id. */
    static Map<String, NamedGeofence> storedGeofences() {
        // A TreeMap keeps ids in string order, so printed key sets are stable.
        Map<String, NamedGeofence> fences = new TreeMap<>();
        for (Map.Entry<String, ?> entry : app().getSharedPreferences(Constants.SharedPrefs.Geofences,
                Context.MODE_PRIVATE).getAll().entrySet()) {
            // Each preference value is a JSON string that Gson turns back into a NamedGeofence.
            fences.put(entry.getKey(), new Gson().fromJson((String) entry.getValue(), NamedGeofence.class));
        }
        return fences;
    }

    /**
     * The Intent Play services sends to the app's geofence PendingIntent: the extras that
     * GeofencingEvent.fromIntent reads (the transition, and each triggering Geofence parcelled).
     */
    static Intent transition(int transition, NamedGeofence... fences) {
        // Each Geofence is written to its own Parcel and kept as marshalled bytes, one array per
        // fence.
        ArrayList<byte[]> parcelled = new ArrayList<>();
        for (NamedGeofence fence : fences) {
            Parcel parcel = Parcel.obtain();
            ((Parcelable) fence.geofence()).writeToParcel(parcel, 0);
            parcelled.add(parcel.marshall());
            // The bytes are already copied out by marshall, so the Parcel can be recycled.
            parcel.recycle();
        }
        return new Intent(app(), LocationNotificationIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", parcelled);
    }

    /** Runs the geofence transition through LocationNotificationIntentService. */
    static void geofence(int transition, NamedGeofence... fences) {
        // The Intent is handled synchronously by a fresh service instance, then idle runs anything
        // it posted.
        Robolectric.buildIntentService(LocationNotificationIntentService.class, transition(transition, fences))
                .create().handleIntent();
        idle();
    }

    static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    static String title(Notification notification) {
        // String.valueOf turns a missing title into the text "null" rather than throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Fires the alarm android-job armed for the update job, runs its service, and waits for the job to end. */
    static AppUpdateJob runAppUpdateJob() {
        // android-job delivers its exact alarm to PlatformAlarmReceiver, which queues
        // PlatformAlarmServiceExact; that service is started by hand.
        fire(PlatformAlarmReceiver.class);
        Robolectric.buildService(PlatformAlarmServiceExact.class, nextService(PlatformAlarmServiceExact.class))
                .create().startCommand(0, 1);
        // A one-element array because the lambda can only capture an effectively final variable;
        // the last job found for the tag is kept.
        Job[] job = new Job[1];
        // Polls up to 20000 ms until the job for the tag has finished running.
        Screens.runUntil(() -> {
            for (Job each : JobManager.instance().getAllJobsForTag(AppUpdateJob.TAG)) {
                job[0] = each;
            }
            return job[0] != null && job[0].isFinished();
        }, 20000);
        return (AppUpdateJob) job[0];
    }

    /** Play services as a device that has it: present, and up to date. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesAvailable {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** The app's GoogleApiClient.Builder builds a client that Play services connects. */
    @Implements(GoogleApiClient.Builder.class)
    public static class PlayServicesClientBuilder {
        @RealObject
        private GoogleApiClient.Builder builder;
        /**
         * Callbacks the app registers on this builder, handed to the client build returns.
         */
        private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

        @Implementation
        protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callback) {
            callbacks.add(callback);
            // Returning the real builder keeps the app's call chain going; other builder methods
            // keep their real behaviour.
            return builder;
        }

        @Implementation
        protected GoogleApiClient build() {
            // The client shares this list, so a callback added after build would still be called
            // on connect.
            return new ConnectedClient(callbacks);
        }
    }

    /**
     * Play services' side of a GoogleApiClient: it connects on the main looper and takes each
     * call the app makes through the real APIs, answering SUCCESS.
     */
    static final class ConnectedClient extends GoogleApiClient {
        private final List<ConnectionCallbacks> callbacks;

        ConnectedClient(List<ConnectionCallbacks> callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public Looper getLooper() {
            return Looper.getMainLooper();
        }

        @Override
        @SuppressWarnings("unchecked")
        public <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T execute(T call) {
            ((BasePendingResult<Result>) call).setResult(Status.RESULT_SUCCESS);
            return call;
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            return true;
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            return ConnectionResult.RESULT_SUCCESS;
        }

        @Override
        public void connect() {
            for (ConnectionCallbacks callback : callbacks) {
                // Each onConnected is posted, not called, so it only runs when the test idles the
                // main looper.
                new Handler(Looper.getMainLooper()).post(() -> callback.onConnected(null));
            }
        }

        @Override
        public ConnectionResult blockingConnect() {
            return ConnectionResult.RESULT_SUCCESS;
        }

        @Override
        public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
            return ConnectionResult.RESULT_SUCCESS;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public void reconnect() {
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            // Throws, so any call to it fails the test.
            throw new UnsupportedOperationException();
        }

        @Override
        public void stopAutoManage(android.support.v4.app.FragmentActivity activity) {
        }

        @Override
        public boolean isConnected() {
            // Always reports connected, though onConnected itself only arrives through connect.
            return true;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) {
            return false;
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        }

        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
            return false;
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }
    }
}
