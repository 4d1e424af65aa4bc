// Stand-in for zzahn, an obfuscated class of one old Play services build that the app calls for
// runOnUiThread: runs the Runnable on the main looper.
package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

public class zzahn {
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
