/*
 * Forwards every broadcast it receives to WifiScannerBRIntentService, holding a wake lock while
 * the service starts.
 */
package com.dalnovan.app.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.dalnovan.app.service.WifiScannerBRIntentService;

public class WifiScannerBR extends WakefulBroadcastReceiver {
    public WifiScannerBR() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context,WifiScannerBRIntentService.class);
        // Copies the action and extras so the service sees the original broadcast's contents.
        service.setAction(intent.getAction());
        service.putExtras(intent);
        startWakefulService(context, service);
    }


}
