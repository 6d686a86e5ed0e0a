// Stand-in for the AIHelp customer-service SDK: keeps the user and language, logs what is shown into log.
package net.aihelp.init;

import android.content.Context;
import android.util.Log;

import net.aihelp.config.ApiConfig;
import net.aihelp.config.LoginConfig;
import net.aihelp.config.UserConfig;
import net.aihelp.config.enums.PushPlatform;
import net.aihelp.event.Acknowledgment;
import net.aihelp.event.AsyncEventListener;
import net.aihelp.event.EventType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AIHelpSupport {
    private static final String TAG = "AIHelpSupport";
    // 已展示的客服页面 "show entrance=... welcome=... user=..."
    public static final List<String> log = new CopyOnWriteArrayList<>();
    private static String appId;
    private static String language;
    private static String userId;
    private static UserConfig userConfig;
    private static String pushToken;
    private static AsyncEventListener initListener;

    public static void enableLogging(boolean enable) {
        Log.i(TAG, "enableLogging: " + enable);
    }

    /**
     * Unlike AIHelp, nothing is contacted and no set-up is done: the id and language are only
     * stored, and a listener already registered hears success at once.
     */
    public static void initialize(Context context, String domain, String id, String languageCode) {
        appId = id;
        language = languageCode;
        Log.i(TAG, "initialize: domain=" + domain + " appId=" + id + " language=" + languageCode);
        notifyInitialized();
    }

    // 已初始化时立即回调初始化事件
    public static void registerAsyncEventListener(EventType type, AsyncEventListener listener) {
        if (type == EventType.INITIALIZATION) {
            initListener = listener;
            notifyInitialized();
        }
    }

    private static void notifyInitialized() {
        if (appId != null && initListener != null) {
            initListener.onAsyncEventReceived("{\"isSuccess\":true,\"message\":\"appId=" + appId + "\"}", new Acknowledgment());
        }
    }

    public static void login(LoginConfig loginConfig) {
        userId = loginConfig.getUserId();
        userConfig = loginConfig.getUserConfig();
        Log.i(TAG, "login: " + userId + " " + userConfig);
    }

    public static void updateUserInfo(UserConfig config) {
        userConfig = config;
        Log.i(TAG, "updateUserInfo: " + config);
    }

    public static void setPushTokenAndPlatform(String token, PushPlatform platform) {
        pushToken = token;
        Log.i(TAG, "setPushTokenAndPlatform: " + token + " " + platform);
    }

    public static void updateSDKLanguage(String languageCode) {
        language = languageCode;
        Log.i(TAG, "updateSDKLanguage: " + languageCode);
    }

    /**
     * Opens no support screen, unlike AIHelp's show; before initialize it only logs an error, and
     * afterwards it appends a line to log.
     */
    public static void show(ApiConfig config) {
        if (appId == null) {
            Log.e(TAG, "show: not initialized");
            return;
        }
        String entry = "show entrance=" + config.getEntranceId() + " welcome=" + config.getWelcomeMessage()
                + " user=" + userId + " language=" + language + " " + userConfig;
        Log.i(TAG, entry);
        log.add(entry);
    }
}
