// Stand-in for Bugly's CrashReport: initCrashReport keeps the app id and strategy and logs them into log.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashReport {
    public static final List<String> log = new CopyOnWriteArrayList<>();

    public static class UserStrategy {
        private final Context context;
        private String appVersion;
        private String appChannel;
        private String deviceModel;

        public UserStrategy(Context context) {
            this.context = context;
        }

        public void setAppVersion(String version) {
            appVersion = version;
        }

        public void setAppChannel(String channel) {
            appChannel = channel;
        }

        public void setDeviceModel(String model) {
            deviceModel = model;
        }
    }

    /**
     * Installs no crash handler and sends nothing, unlike Bugly's initCrashReport, which starts
     * catching and reporting crashes; here the settings are only logged and kept in log.
     */
    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
        String entry = "init appId=" + appId + " debug=" + isDebug + " version=" + strategy.appVersion
                + " channel=" + strategy.appChannel + " model=" + strategy.deviceModel;
        Log.i("CrashReport", entry);
        log.add(entry);
    }
}
