/*
 * Gives callers one SharedPreferences file holding two values: an id made once per installation
 * and the FCM token passed in by the caller. Both values are read and written through
 * getPreferences, so they always land in the same file.
 */
package de.evvario.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps this installation's id and its FCM registration token in the preferences named after
 * MainActivity, the file that PresenceManager shares.
 */
public class AppInfo {
    private static final String KEY_APP_ID = "app_id";
    public static final String KEY_FCM_REGISTRATION_TOKEN = "fcm_registration_token";

    /**
     * The id is a random UUID made on the first call and saved with apply(), so later calls read
     * the same value back. The prefix is only prepended on return and is never stored: prefix
     * "android_" gives "android_" followed by the stored UUID.
     */
    public static String getAppId(Context context, String prefix) {
        SharedPreferences preferences = getPreferences(context);
        String appId = preferences.getString(KEY_APP_ID, null);
        if (appId == null) {
            appId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_APP_ID, appId).apply();
        }
        return prefix + appId;
    }

    public static void notifyFCMRegistrationToken(Context context, String token) {
        getPreferences(context).edit().putString(KEY_FCM_REGISTRATION_TOKEN, token).apply();
    }

    /**
     * MODE_PRIVATE keeps the file to this app. The file name is the activity's simple class name,
     * so renaming MainActivity would make both values start from a new, empty file.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }
}
