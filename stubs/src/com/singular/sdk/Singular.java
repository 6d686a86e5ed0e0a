// Stand-in for the Singular SDK: logs events into events and resolves the link in the config's intent (its _dl/_p query).
package com.singular.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Singular {
    private static final String TAG = "Singular";
    // 已记录的事件 "name {json}"
    public static final List<String> events = new CopyOnWriteArrayList<>();
    private static SingularConfig config;
    private static boolean limitDataSharing;
    private static boolean trackingOptIn;
    private static String fcmToken;

    public static boolean init(Context context, SingularConfig singularConfig) {
        if (context == null || singularConfig == null || singularConfig.apiKey == null || singularConfig.secret == null) {
            Log.e(TAG, "init: missing context, key or secret");
            return false;
        }
        config = singularConfig;
        Log.i(TAG, "init: key=" + singularConfig.apiKey + " customUserId=" + singularConfig.customUserId + " espDomains=" + singularConfig.espDomains);
        // 解析 Singular 链接：_dl 为深度链接，_p 为透传参数
        Uri data = singularConfig.linkIntent == null ? null : singularConfig.linkIntent.getData();
        // Reads _dl and _p straight from the link's query and falls back to the whole link, while
        // the real SDK resolves links through Singular's servers before calling the handler.
        if (data != null && singularConfig.linkHandler != null) {
            String deeplink = data.isHierarchical() ? data.getQueryParameter("_dl") : null;
            String passthrough = data.isHierarchical() ? data.getQueryParameter("_p") : null;
            singularConfig.linkHandler.onResolved(new SingularLinkParams(deeplink == null ? data.toString() : deeplink, passthrough, false));
        }
        return true;
    }

    public static void limitDataSharing(boolean shouldLimit) {
        limitDataSharing = shouldLimit;
        Log.i(TAG, "limitDataSharing: " + shouldLimit);
    }

    public static void trackingOptIn() {
        trackingOptIn = true;
        Log.i(TAG, "trackingOptIn");
    }

    public static boolean eventJSON(String name, JSONObject args) {
        if (config == null) {
            Log.e(TAG, "eventJSON: not initialized, dropped " + name);
            return false;
        }
        String event = name + " " + args;
        Log.i(TAG, "eventJSON: " + event);
        events.add(event);
        return true;
    }

    public static void setFCMDeviceToken(String token) {
        fcmToken = token;
        Log.i(TAG, "setFCMDeviceToken: " + token);
    }
}
