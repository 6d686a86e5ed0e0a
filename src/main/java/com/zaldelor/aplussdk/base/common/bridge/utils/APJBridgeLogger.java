/*
 * Thin wrapper over android.util.Log that sends error, info and debug messages under one fixed
 * tag, so callers pass only the message.
 */
package com.zaldelor.aplussdk.base.common.bridge.utils;

import android.util.Log;

public class APJBridgeLogger {

    public static final String TAG = "APJBridgeLogger"; // Static TAG for all logs

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
