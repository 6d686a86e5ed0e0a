// Stand-in for the AppsFlyer SDK: keeps what it is given, logs events into events, hands fed deep links to the listeners.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    // 已记录的事件 "name {key=value, ...}"
    public static final List<String> events = new CopyOnWriteArrayList<>();
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private DeepLinkListener deepLinkListener;
    private Map<String, Object> additionalData = new HashMap<>();
    private String customerUserId;
    private AppsFlyerConsent consent;
    private String uninstallToken;
    private boolean started;
    private int launches;
    // 喂入但尚未送达的深度链接
    private DeepLink pendingLink;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    // 喂入一个深度链接（测试或启动示例调用）：已启动则立即送达，否则在 start 时送达
    public static void feedDeepLink(String deepLinkValue, String mediaSource) {
        DeepLink link = new DeepLink(deepLinkValue, mediaSource);
        synchronized (instance) {
            if (!instance.started) {
                instance.pendingLink = link;
                return;
            }
        }
        instance.deliver(link);
    }

    public void setDebugLog(boolean enabled) {
        Log.i(TAG, "setDebugLog: " + enabled);
    }

    public void setMinTimeBetweenSessions(int seconds) {
        Log.i(TAG, "setMinTimeBetweenSessions: " + seconds);
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    public void setAdditionalData(Map<String, Object> data) {
        additionalData = data;
        Log.i(TAG, "setAdditionalData: " + data);
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
        Log.i(TAG, "setCustomerUserId: " + id);
    }

    public void setConsentData(AppsFlyerConsent consentData) {
        consent = consentData;
        Log.i(TAG, "setConsentData: " + consentData);
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        Log.i(TAG, "init: " + key);
        return this;
    }

    /**
     * Unlike the SDK, which gets attribution and deferred links from its servers asynchronously,
     * this calls both listeners synchronously on the caller's thread with data built only from a
     * fed link.
     */
    public void start(Context context) {
        DeepLink link;
        synchronized (this) {
            if (devKey == null) {
                Log.e(TAG, "start: init was not called");
                return;
            }
            started = true;
            launches++;
            link = pendingLink;
            pendingLink = null;
        }
        Log.i(TAG, "start: customerUserId=" + customerUserId + " consent=" + consent + " additionalData=" + additionalData);
        if (conversionListener != null) {
            // 归因数据：有喂入链接为非自然量
            Map<String, Object> conversion = new HashMap<>();
            conversion.put("af_status", link == null ? "Organic" : "Non-organic");
            conversion.put("is_first_launch", String.valueOf(launches == 1));
            if (link != null) {
                conversion.put("deep_link_value", link.getDeepLinkValue());
                conversion.put("media_source", link.getMediaSource());
                conversion.put("is_deferred", true);
            }
            conversionListener.onConversionDataSuccess(conversion);
        }
        if (link != null) {
            deliver(link);
        } else if (deepLinkListener != null) {
            deepLinkListener.onDeepLinking(new DeepLinkResult(DeepLinkResult.Status.NOT_FOUND, null));
        }
    }

    private void deliver(DeepLink link) {
        if (deepLinkListener != null) {
            deepLinkListener.onDeepLinking(new DeepLinkResult(DeepLinkResult.Status.FOUND, link));
        }
    }

    public void logEvent(Context context, String eventName, Map<String, Object> values, AppsFlyerRequestListener listener) {
        if (devKey == null) {
            if (listener != null) {
                listener.onError(41, "No dev key");
            }
            return;
        }
        String event = eventName + " " + new TreeMap<>(values == null ? new HashMap<>() : values);
        Log.i(TAG, "logEvent: " + event);
        events.add(event);
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
        Log.i(TAG, "updateServerUninstallToken: " + token);
    }
}
