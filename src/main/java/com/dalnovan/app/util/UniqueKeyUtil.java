package com.dalnovan.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A stable id of this install: a random UUID made on first use and kept in the configVars
 * preferences under keyUUID.
 */
public class UniqueKeyUtil {

    public static synchronized String getUniqueKey(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(Constants.CONFIG_VARS, Context.MODE_PRIVATE);
        String uniqueKey = sharedPrefs.getString(Constants.KEY_UUID, null);
        if (uniqueKey == null) {
            uniqueKey = UUID.randomUUID().toString();
            sharedPrefs.edit().putString(Constants.KEY_UUID, uniqueKey).commit();
        }
        return uniqueKey;
    }
}
