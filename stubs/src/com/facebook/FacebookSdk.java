// Stand-in for the Facebook SDK's global settings.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    private static final String TAG = "FacebookSdk";
    private static boolean initialized;
    private static boolean autoInitEnabled = true;
    private static String applicationId;
    private static String clientToken;
    private static boolean autoLogAppEvents = true;
    private static boolean advertiserIdCollection;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setAutoInitEnabled(boolean flag) {
        autoInitEnabled = flag;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static void setClientToken(String token) {
        clientToken = token;
    }

    public static void sdkInitialize(Context context) {
        // Unlike the Facebook SDK, the stub never reads the app id from manifest meta-data, so
        // only setApplicationId avoids this exception.
        if (applicationId == null || applicationId.isEmpty()) {
            throw new FacebookException("A valid Facebook app id must be set");
        }
        initialized = true;
        Log.i(TAG, "sdkInitialize: appId=" + applicationId + " clientToken=" + clientToken);
    }

    public static void fullyInitialize() {
        Log.i(TAG, "fullyInitialize: autoInit=" + autoInitEnabled);
    }

    public static void setAutoLogAppEventsEnabled(boolean flag) {
        autoLogAppEvents = flag;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean flag) {
        advertiserIdCollection = flag;
    }
}
