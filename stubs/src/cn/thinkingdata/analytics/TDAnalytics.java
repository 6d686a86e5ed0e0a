// Stand-in for the ThinkingData SDK: tracked events are kept in events as "name {json}".
package cn.thinkingdata.analytics;

import android.util.Log;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TDAnalytics {
    private static final String TAG = "TDAnalytics";
    public static final List<String> events = new CopyOnWriteArrayList<>();
    private static TDConfig config;
    private static boolean logEnabled;
    private static String distinctId;
    private static String accountId;
    private static final JSONObject userProperties = new JSONObject();

    public static void enableLog(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(TDConfig tdConfig) {
        config = tdConfig;
        Log.i(TAG, "init: " + tdConfig);
    }

    public static void setDistinctId(String id) {
        distinctId = id;
    }

    public static void enableThirdPartySharing(int types) {
        Log.i(TAG, "enableThirdPartySharing: " + types);
    }

    /**
     * Only logs here, so no automatic events ever reach events; ThinkingData's SDK records them
     * itself once enabled.
     */
    public static void enableAutoTrack(int types) {
        Log.i(TAG, "enableAutoTrack: " + types);
    }

    public static void login(String id) {
        accountId = id;
        Log.i(TAG, "login: " + id);
    }

    // 用户属性：同名覆盖
    public static void userSet(JSONObject properties) {
        try {
            for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
                String key = it.next();
                userProperties.put(key, properties.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "userSet: " + userProperties);
    }

    /**
     * Only kept in memory here; ThinkingData's SDK also uploads events to the configured server.
     */
    public static void track(String eventName, JSONObject properties) {
        if (config == null) {
            Log.e(TAG, "track: not initialized, dropped " + eventName);
            return;
        }
        String event = eventName + " " + properties;
        if (logEnabled) {
            Log.i(TAG, "track: " + event + " distinctId=" + distinctId + " accountId=" + accountId);
        }
        events.add(event);
    }
}
