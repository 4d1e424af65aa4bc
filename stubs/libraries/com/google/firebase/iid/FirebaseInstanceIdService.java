// Stand-in for Firebase's FirebaseInstanceIdService: a Service that, each time it is started (the
// manifest gives it the com.google.firebase.INSTANCE_ID_EVENT action), calls onTokenRefresh once
// and stops; nothing from Firebase starts it here.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
