package com.dalnovan.app.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The Wi-Fi MAC address as "aa:bb:cc:dd:ee:ff". From Android 6 on, WifiInfo only gives the
 * placeholder 02:00:00:00:00:00, so the wlan0 interface is read first.
 */
public class MacAddressUtil {

    public static String getMacAddress(Context context) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (!networkInterface.getName().equalsIgnoreCase("wlan0"))
                    continue;

                byte[] macBytes = networkInterface.getHardwareAddress();
                if (macBytes == null || macBytes.length == 0)
                    break;

                StringBuilder macAddress = new StringBuilder();
                for (byte macByte : macBytes) {
                    if (macAddress.length() > 0)
                        macAddress.append(':');
                    macAddress.append(String.format(Locale.ENGLISH, "%02x", macByte & 0xff));
                }
                return macAddress.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }
}
