/*
 * Connects the SDK to several third-party services (Firebase analytics and messaging,
 * ThinkingData, Facebook, AIHelp, AppsFlyer, Segment and Singular) behind static methods, and adds
 * login-streak, notification-tap and sharing features on top of them. init runs its setup once per
 * process from an Activity, reads the parameters from APJHttp.getSdkParam(), and starts each
 * service whose key or id is present. The clients it creates are kept in a lazily created
 * singleton or in static fields. Events then go through sdkEvent (prefixed with "sdk_" and sent to
 * AppsFlyer and Firebase) or through trackEvent (one chosen platform), and each path checks that
 * the matching service was configured. State that must outlive a call, such as the push token,
 * deep link values, one-shot event markers and the list of login days, is kept as global strings
 * through APJLocalUtil and read back by other methods here. The host must forward onActivityResult
 * so that Facebook and native share results reach the SDK callback.
 */
package com.zaldelor.aplussdk.base.third;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import cn.thinkingdata.analytics.TDAnalytics;
import cn.thinkingdata.analytics.TDConfig;

import com.zaldelor.aplussdk.base.APJSDK;
import com.zaldelor.aplussdk.base.common.APJAccountType;
import com.zaldelor.aplussdk.base.common.APJAlphaUtil;
import com.zaldelor.aplussdk.base.common.APJDeviceUtil;
import com.zaldelor.aplussdk.base.common.APJEventPlatform;
import com.zaldelor.aplussdk.base.common.APJInitParam;
import com.zaldelor.aplussdk.base.common.APJLocalUtil;
import com.zaldelor.aplussdk.base.common.APJStringUtil;
import com.zaldelor.aplussdk.base.common.VCallback;
import com.zaldelor.aplussdk.base.common.APJUserModel;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;
import com.zaldelor.aplussdk.base.ui.APJToastDialog;
import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.segment.analytics.kotlin.android.AndroidAnalyticsKt;
import com.segment.analytics.kotlin.core.Analytics;
import com.segment.analytics.kotlin.core.Configuration;
import com.segment.analytics.kotlin.core.compat.JavaAnalytics;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularLinkHandler;
import com.singular.sdk.SingularLinkParams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.aihelp.config.ApiConfig;
import net.aihelp.config.LoginConfig;
import net.aihelp.config.UserConfig;
import net.aihelp.config.enums.PushPlatform;
import net.aihelp.event.Acknowledgment;
import net.aihelp.event.AsyncEventListener;
import net.aihelp.event.EventType;
import net.aihelp.init.AIHelpSupport;

import org.json.JSONObject;

/**
 * All members the host calls are static. The one instance, created lazily by getInstance, only
 * holds the Facebook logger and the Firebase and Segment clients that the init helpers fill in.
 * Other shared state lives in static fields and in persisted global strings.
 */
public class APJThirdManager {
    
    /**
     * This is the runtime notification permission. requestNotifyPermission checks and requests it
     * only on API 33 (TIRAMISU) and above; older versions just report whether notifications are
     * enabled.
     */
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * Request code passed to startActivityForResult for the native share chooser. onActivityResult
     * matches it to report NativeShareFinish to the host.
     */
    private static final int NativeShareCode = 95273;
   
    /**
     * Set at the end of init, so any later init call returns before touching the third-party SDKs
     * again.
     */
    private static boolean isInited = false;
    /**
     * Created together with fbShareDialog in initFacebook. onActivityResult forwards results to it
     * so the share dialog's registered callback fires; it stays null when no Facebook app id was
     * configured.
     */
    private static CallbackManager fbCallbackManager;// 统一管理Facebook回调
    /**
     * Built on the first initFacebook call that has a Facebook app id, bound to the activity
     * current at that moment, and reused by every later Facebook share.
     */
    private static ShareDialog fbShareDialog;
    
    // Facebook 事件记录器
    private AppEventsLogger fb_logger;
    // 谷歌分析记录数据的类
    private FirebaseAnalytics mFirebaseAnalytics;
    // segment 打点唯一实例
    private JavaAnalytics segmentAnalytics;
    
    // 单例
    private volatile static APJThirdManager singleton;
    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see only a
     * fully constructed instance, and the second check inside the lock stops two threads from each
     * creating one.
     */
    private static APJThirdManager getInstance() {
        if (singleton == null) {
            synchronized (APJThirdManager.class) {
                if (singleton == null) {
                    singleton = new APJThirdManager();
                }
            }
        }
        return singleton;
    }
    
    // 根据不同平台初始化
    public static void init(Activity activity) {
        // Without an activity nothing is initialized and isInited stays false, so a later call
        // with an activity can still do the full setup.
        if (activity == null) {
            APJDeviceUtil.print("Error: APJThirdManager init fail, activity is null!");
            return;
        }

        if (isInited) {
            return;
        }

        // The per-app keys and flags come from here, and every init helper below reads its own id
        // or key from this object. The helpers that read it without a null check need it to be
        // present by the time init runs.
        final APJInitParam initParam = APJHttp.getSdkParam();

        // The Firebase client is stored on the singleton below, so getInstance must run before it.
        APJThirdManager manager = APJThirdManager.getInstance();

        //初始化和开启通知权限申请
        requestNotifyPermission();

        // Firebase 分析实例
        manager.mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        // The token arrives asynchronously. On success processFMCTokenCallback stores it and hands
        // it to the host, AppsFlyer and Singular; on failure only the exception message is logged.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    String token = task.getResult();
                    processFMCTokenCallback(token);
                } else if (task.getException() != null) {
                    APJDeviceUtil.print("FirebaseMessaging.getToken() fail: " + task.getException().getMessage());
                }
            }
        });
        // firebaseTrackEvent reads mFirebaseAnalytics from the singleton, so this event can only
        // be logged because the client was assigned just above.
        firebaseTrackEvent("fire_init_success", null);

        // The ThinkingData, Facebook, AIHelp, Segment and Singular setups each return early when
        // their id or key is empty, so a service that is not configured is skipped without an
        // error.
        initThinkingData(activity, initParam);

        initFacebook(activity, initParam);

        initAIHelp(activity, initParam);

        // For GDPR users AppsFlyer is not started from init. initAppsFlyer is public and contains
        // its own GDPR consent branch for when it is called elsewhere.
        if (initParam.isGDPRUser() == false) {
            initAppsFlyer(activity);
        }
        
        initSegment(initParam);

        initSingular(initParam);

        // One second later the install and init events are sent. sdkEvent drops everything until
        // APJHttp.initSuccess() is true, and "first_init" is marked unique, so it is sent at most
        // once per install.
        APJDeviceUtil.delay(1000, new VCallback() {
            @Override
            public void callback() {
                sdkEvent("first_init", true);
                sdkEvent("init_success", false);

                // A notification tap that processNotifyEvent saw before initialization is replayed
                // here. The marker is cleared first so the tap is reported only once.
                String notify_value = APJLocalUtil.getGlobalString(Notify_Event_Key, "");
                if (APJStringUtil.isEmpty(notify_value) == false && APJHttp.initSuccess()) {
                    // 打点已经完成，下次不要在打点
                    APJLocalUtil.saveGlobalString(Notify_Event_Key, "");
                    sdkEvent("tap_notify", false);
                }
            }
        });
        // The flag is set before the delayed callback above runs, so a second init inside that
        // second is still rejected.
        isInited = true;

        // Gives addActivityListener an Application to register on when none has been stored yet.
        if (APJDeviceUtil.getApplication() == null) {
            APJDeviceUtil.application = activity.getApplication();
        }
        addActivityListener();
    }
    /**
     * Keeps APJDeviceUtil.currentActivity pointing at the foreground activity: it is set on resume
     * and cleared on pause, so between a pause and the next resume it is null. Only resume and
     * pause are used; the other callbacks are empty. Any failure while registering is printed and
     * ignored.
     */
    private static void addActivityListener() {
        try {
            Application application = APJDeviceUtil.getApplication();
            if (application != null) {
                application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityResumed(@NonNull Activity activity) {
                        APJDeviceUtil.currentActivity = activity;
                        APJDeviceUtil.print("LifecycleCallbacks onActivityResumed: " + activity.getLocalClassName());
                    }
                    @Override
                    public void onActivityPaused(@NonNull Activity activity) {
                        APJDeviceUtil.currentActivity = null;
                        APJDeviceUtil.print("LifecycleCallbacks onActivityPaused: " + activity.getLocalClassName());
                    }
                    
                    @Override
                    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) { }
                    @Override
                    public void onActivityStarted(@NonNull Activity activity) { }
                    @Override
                    public void onActivityStopped(@NonNull Activity activity) { }
                    @Override
                    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) { }
                    @Override
                    public void onActivityDestroyed(@NonNull Activity activity) { }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Notifies the host, then applies Singular's data-sharing choice. For a GDPR user, sharing is
     * allowed only when the stored "google_permission" value is exactly "true". A missing value
     * (empty default) or "false" limits data sharing and skips trackingOptIn. For a non-GDPR user,
     * sharing is always enabled and the user is opted in.
     */
    public static void processInitSuccessCallback() {
        if (APJHttp.getSdkCallback() != null) {
            APJHttp.getSdkCallback().onApjSDKInitSuccess();
        }

        if (APJInitParam.hasSingular() == true) {
            if (APJHttp.getSdkParam().isGDPRUser()) {
                // 根据用户授权决定是否在 Singular 追踪用户设备标识符
                String google_permission = APJLocalUtil.getGlobalString("google_permission", "");
                boolean isAllow = "true".equals(google_permission);
                Singular.limitDataSharing(!isAllow);
                if (isAllow == true) {
                    Singular.trackingOptIn();
                }
            } else {
                Singular.limitDataSharing(false);
                Singular.trackingOptIn();
            }
        }
    }

    private static final String Notify_Request_Key = "Notify_Request_Key";
    /**
     * Prompts for notification permission at most once per install. The prompt fires only on API
     * 33+, only while the permission is denied, and only while Notify_Request_Key is still empty.
     * The key is set to "true" at the end of every call that gets past the null-activity check,
     * including calls on older Android versions, so a later denial is only logged.
     */
    public static void requestNotifyPermission() {
        Activity activity = APJDeviceUtil.getActivity();
        if (activity == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(activity, POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                APJDeviceUtil.print("Enable 33 api notification: true");
            } else if (ActivityCompat.checkSelfPermission(activity, POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                // 版本>=33, 未启用推送且尚未申请过时，提示用户开启推送功能
                String key = APJLocalUtil.getGlobalString(Notify_Request_Key, "");
                // An empty key means the prompt has not been shown before, so this is the one call
                // that asks the user.
                if (APJStringUtil.isEmpty(key)) {
                    ActivityCompat.requestPermissions(activity, new String[]{POST_NOTIFICATIONS}, 32224);
                    APJDeviceUtil.print("Enable 33 api notification: requestPermissions");
                } else {
                    APJDeviceUtil.print("Enable 33 api notification: false");
                }
            }
        } else {
            boolean isEnabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();
            APJDeviceUtil.print("Enable notification: " + isEnabled);
        }
        // 标记-已处理
        APJLocalUtil.saveGlobalString(Notify_Request_Key, "true");
    }
    /**
     * Reports the account type through the SDK callback: -1 when no local user exists, 3 for APJ
     * accounts and 0 for other types. CR accounts get no code here; refreshCrToken is called
     * instead. Nothing is reported when the SDK is not logged in.
     */
    public static void checkUserType() {
        if (APJSDK.isLogin() == false) {
            //SDK 未登录
            APJDeviceUtil.print("sdk not login!");
            return;
        }

        APJUserModel user = APJUserModel.currentUser();
        if (user == null) {
            APJHttp.getSdkCallback().onApjSDKUserType(-1, "local user is null");
        } else {
            if (user.getAccountType() == APJAccountType.CR) {
                // 需要更新 CR 账号信息
                APJHttp.refreshCrToken();
            } else {
                if (user.getAccountType() == APJAccountType.APJ) {
                    APJHttp.getSdkCallback().onApjSDKUserType(3, "is_apj");
                } else {
                    APJHttp.getSdkCallback().onApjSDKUserType(0, "is_other");
                }
            }
        }
    }
    
    /**
     * Runs Singular's setup again when the current activity's intent carries a data URI.
     * withSingularLink inside initSingular then gets that intent and can resolve a Singular link
     * opened while the app was running.
     */
    public static void checkNewIntent() {
        try {
            Activity activity = APJDeviceUtil.getActivity();
            if (activity != null && activity.getIntent() != null && activity.getIntent().getData() != null) {
                APJThirdManager.initSingular(APJHttp.getSdkParam());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Holds the most recently resolved Singular deeplink; each resolution overwrites the previous
     * value.
     */
    private static final String Singular_deeplink_key = "Singular_deeplink_key";
    /**
     * Builds the Singular config with the configured key and secret and the install id (getPID) as
     * the custom user id. Logging is turned on for debug APKs or non-release parameters. The
     * current activity must be non-null, because its intent is passed for link resolution and its
     * application context is used for init.
     */
    public static void initSingular(APJInitParam initParam) {
        if (initParam == null ||
                APJInitParam.hasSingular() == false) {
            return;
        }

        SingularConfig singularConfig = new SingularConfig(initParam.getSingularKey(), initParam.getSingularSecret()).withCustomUserId(APJDeviceUtil.getPID());
        if (APJDeviceUtil.isApkInDebug() || initParam.isRelease() == false) {
            singularConfig.withLoggingEnabled();
        }
        // 处理 Singular 深层链接
        singularConfig.withSingularLink(APJDeviceUtil.getActivity().getIntent(), new SingularLinkHandler() {
            @Override
            public void onResolved(SingularLinkParams singularLinkParams) {
                String deeplink = singularLinkParams.getDeeplink();
                String passthrough = singularLinkParams.getPassthrough();
                boolean isDeferred = singularLinkParams.isDeferred();

                // The deeplink is only stored and logged; the passthrough and deferred flag go to
                // the log only.
                APJLocalUtil.saveGlobalString(Singular_deeplink_key, deeplink);
                APJDeviceUtil.print("Singular withSingularLink deeplink:" + deeplink + " passthrough:" + passthrough + " isDeferred:" + isDeferred);
            }
        });
        // ESP domains are optional and are set only when the parameters provide them.
        if (initParam.getSingularEspDomains() != null) {
            singularConfig.espDomains = initParam.getSingularEspDomains();
        }
        Singular.init(APJDeviceUtil.getActivity().getApplicationContext(), singularConfig);
    }

    /**
     * Creates the Segment client only when a write key is configured. Until then segmentTrackEvent
     * and segmentIdentify do nothing, because they check segmentAnalytics for null.
     */
    private static void initSegment(APJInitParam initParam) {
        if (initParam != null && APJStringUtil.isEmpty(initParam.getSegmentKey()) == false) {
            // Create an analytics client with the given application context and Write key.
            Analytics analytics = AndroidAnalyticsKt.Analytics(initParam.getSegmentKey(), APJDeviceUtil.getActivity().getApplicationContext(), new Function1<Configuration, Unit>() {
                @NonNull @Override
                public Unit invoke(Configuration analyticsConfig) {
                    // Queued events are uploaded once 3 have collected or every 30 seconds.
                    // Lifecycle events are not tracked automatically, but deep links are.
                    analyticsConfig.setFlushAt(3);
                    analyticsConfig.setFlushInterval(30);
                    analyticsConfig.setCollectDeviceId(true);
                    analyticsConfig.setTrackApplicationLifecycleEvents(false);
                    analyticsConfig.setTrackDeepLinks(true);
                    return Unit.INSTANCE;
                }
            });
            APJThirdManager.getInstance().segmentAnalytics = new JavaAnalytics(analytics);
        }
    }
    /**
     * Does nothing until initSegment has created the client. A null map is replaced by an empty
     * one so track always gets a properties object.
     */
    private static void segmentTrackEvent(String eventName, Map<String, Object> param) {
        if (APJThirdManager.getInstance().segmentAnalytics != null) {
            if (param == null) {
                param = new HashMap<>();
            }
            APJThirdManager.getInstance().segmentAnalytics.track(eventName, param);
        }
    }
    /**
     * Gated only on APJInitParam.hasSingular(). The map, or an empty one for null, is converted to
     * JSON because Singular.eventJSON takes a JSONObject.
     */
    private static void singularEvent(String eventName, Map<String, Object> param) {
        if (APJInitParam.hasSingular() == true) {
            if (param == null) {
                param = new HashMap<>();
            }
            Singular.eventJSON(eventName, APJStringUtil.JSONObjectFromMap(param));
        }
    }
    /**
     * identify runs first so that the "Account Linked" event sent next belongs to the user
     * identify just set up.
     */
    public static void segmentIdentifyAndLinked(APJAccountType accountType) {
        APJThirdManager.segmentIdentify();
        APJThirdManager.segmentBindEventType(accountType);
    }
    /**
     * Uses the game and role values saved earlier, the device locale's country shown in English,
     * and the lower-cased account type name. If building the map throws, for example because there
     * are no SDK parameters, the exception is printed and no event is sent.
     */
    private static void segmentBindEventType(APJAccountType accountType) {
        try {
            APJInitParam initParam = APJHttp.getSdkParam();
            Map<String, Object> param = new HashMap<>();
            param.put("eventSource", initParam.getSegmentEventSource());
            param.put("gameId", initParam.getSegmentEventGameId());
            param.put("gameName", initParam.getSegmentEventGameName());
            param.put("playerId", APJThirdManager.getRoleInfo("gRoleId"));
            param.put("country", Locale.getDefault().getDisplayCountry(Locale.US));
            param.put("accountId", APJUserModel.userId());
            param.put("accountType", accountType.getName().toLowerCase());
            param.put("paymentPlatform", "google");
            APJThirdManager.segmentTrackEvent("Account Linked", param);
            APJDeviceUtil.print("Account Linked 埋点触发");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads one field from the role-info JSON saved under "sync_role_info_key". For example, a
     * stored {"gRoleId":"42"} gives "42" for "gRoleId". A missing key gives optString's "", and a
     * missing or malformed JSON string also ends in "".
     */
    public static String getRoleInfo(String key) {
        try {
            String role_info = APJLocalUtil.getGlobalString("sync_role_info_key", "");
            if (APJStringUtil.isEmpty(role_info) == false) {
                JSONObject dict = new JSONObject(role_info);
                return dict.optString(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Sends identify only when both the parameters and the Segment client exist. Traits come from
     * the SDK user id and the saved role info.
     */
    private static void segmentIdentify() {
        APJInitParam initParam = APJHttp.getSdkParam();
        if (initParam != null && APJThirdManager.getInstance().segmentAnalytics != null) {
            String eventSource = initParam.getSegmentEventSource();
            String accountId = APJUserModel.userId();
            String user_id = APJLocalUtil.getGlobalString("cr_etp_user_id_key", "");
            String playerId = APJThirdManager.getRoleInfo("gRoleId");
            String userName = APJThirdManager.getRoleInfo("gRoleName");
            Map<String, Object> param = new HashMap<>();
            param.put("eventSource", eventSource);
            param.put("playerId", playerId);
            param.put("userName", userName);
            param.put("accountId", accountId);
            // 有 CR 用户ID 时以其作为 identify 的 userId
            if (APJStringUtil.isEmpty(user_id)) {
                APJThirdManager.getInstance().segmentAnalytics.identify(param);
            } else {
                APJThirdManager.getInstance().segmentAnalytics.identify(user_id, param);
            }
            APJDeviceUtil.print(String.format("Segment Identify 埋点触发！: sdkUserId=%s, crUserId=%s, eventSource=%s ", accountId, user_id, eventSource));
        }
    }
    
    // ============================================================
    private static void initThinkingData(Activity activity, APJInitParam initParam) {
        // Skipped when no ThinkingData app id is configured. Any exception during setup is
        // printed, so a ThinkingData failure does not stop the rest of init.
        try {
            String appId = initParam.getThinkingDataAppId();
            String serverUrl = initParam.getThinkingDataServerUrl();
            if (APJStringUtil.isEmpty(appId)) {
                return;
            }
            
            TDConfig config = TDConfig.getInstance(activity, appId, serverUrl);
            // For non-release parameters, SDK logging is turned on and the debug mode is set. This
            // must happen before TDAnalytics.init reads the config.
            if (initParam.isRelease() == false) {
                TDAnalytics.enableLog(true);
                config.setMode(TDConfig.TDMode.DEBUG);
            }
            TDAnalytics.init(config);
            // The install id (getPID) is the distinct id. initAppsFlyer sends the same value to
            // AppsFlyer as "ta_distinct_id", which ties the two datasets together.
            TDAnalytics.setDistinctId(APJDeviceUtil.getPID());
            TDAnalytics.enableThirdPartySharing(1);
            TDAnalytics.enableAutoTrack(49);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends only when parameters exist and a ThinkingData app id is set. A null map becomes an
     * empty one before it is converted to JSON properties.
     */
    private static void thinkingDataTrackEvent(String eventName, Map<String, Object> param) {
        if (APJHttp.getSdkParam() != null) {
            if (APJStringUtil.isEmpty(APJHttp.getSdkParam().getThinkingDataAppId()) == false) {
                if (param == null) {
                    param = new HashMap<>();
                }
                JSONObject properties = APJStringUtil.JSONObjectFromMap(param);
                TDAnalytics.track(eventName, properties);
            }
        }
    }

    // ============================================================
    private static final String Notify_Event_Key = "Notify_Event_Key";
    /**
     * If init has already succeeded, the tap event goes out now. Otherwise a marker is saved, and
     * init's delayed callback sends "tap_notify" and clears it once APJHttp.initSuccess() is true.
     */
    public static void processNotifyEvent() {
        if (APJHttp.initSuccess()) {
            sdkEvent("tap_notify", false);
        } else {
            // 打点尚未初始化成功，等待初始化后打点
            APJLocalUtil.saveGlobalString(Notify_Event_Key, "receive");
        }
    }
    /**
     * Keeps a comma-separated list of login days under "continue_login_ary_key", in the order they
     * were recorded, and limited to the latest 14. A day already in the list changes nothing, so
     * the streak events are checked at most once per calendar day.
     */
    public static void processContinueLoginEvent() {
        String currentDay = getDateTime();
        List<String> continueArray;
        String value = APJLocalUtil.getGlobalString("continue_login_ary_key", "");
        if (APJStringUtil.isEmpty(value)) {
            continueArray = new ArrayList<>();
        } else {
            // split gives a fixed-size Arrays list, which is copied into an ArrayList so today can
            // be appended.
            continueArray = new ArrayList<>(Arrays.asList(value.split(",")));
        }
        
        if (continueArray.contains(currentDay) == false) {
            continueArray.add(currentDay);
            // 只需要2周即14天内的数据, 超过则取后14天数据
            if (continueArray.size() > 14) {
                // Example: with 14 stored days, adding today makes 15, and subList(1, 15) drops
                // the oldest so the saved string holds 14 entries.
                continueArray = continueArray.subList(continueArray.size() - 14, continueArray.size());
            }
            
            APJLocalUtil.saveGlobalString("continue_login_ary_key", TextUtils.join(",", continueArray));
            // Each streak event is sent as unique, so "sdk_continue_login_3", "_7" and "_14" each
            // go out at most once per install, however many streaks occur later.
            checkContinueDayEvent(3, continueArray);
            checkContinueDayEvent(7, continueArray);
            checkContinueDayEvent(14, continueArray);
        }
    }
    /**
     * Formats the current local date as yyyy-MM-dd. Those are the same strings that isContinueDay
     * parses back, so the two patterns must stay equal.
     */
    @SuppressLint("SimpleDateFormat")
    private static String getDateTime() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return dateFormat.format(date);
    }
    /**
     * Example: num 7 with the last seven entries on consecutive days sends
     * sdkEvent("continue_login_7"), which is logged as "sdk_continue_login_7".
     */
    private static void checkContinueDayEvent(int num, List<String> array) {
        if (isContinueDay(num, array)) {
            sdkEvent("continue_login_" + num, true);
        }
    }
    // 判断最近 count 天日期是否连续
    private static boolean isContinueDay(int count, List<String> loginArray) {
        // Checks only the last count entries, in list order. Each entry must be exactly one
        // calendar day after the one before it. Example: days D, D+1, D+2 pass for count 3, while
        // D, D+2, D+3 fail at the second step. Calendar.add rolls over month and year ends.
        try {
            // A list shorter than the window, such as 2 days when 3 are needed, cannot form the
            // streak.
            if (loginArray == null || loginArray.size() < count) {
                return false;
            }
            loginArray = loginArray.subList(loginArray.size() - count, loginArray.size());
            Date nd = null;
            SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            for (int i = 0; i < count; i++) {
                if (nd == null) {
                    nd = d.parse(loginArray.get(i));
                    continue;
                } else {
                    Calendar calendar = Calendar.getInstance();
                    Date c = d.parse(loginArray.get(i));
                    calendar.setTime(nd); // 日期设置为开始的一天
                    calendar.add(Calendar.DAY_OF_YEAR, 1); // 第一天+1后为第二天，即两天加后依次类推
                    // Both dates are parsed from yyyy-MM-dd strings, so they fall at local
                    // midnight, and adding one day to the previous one must give exactly the same
                    // instant.
                    if (c != null && c.equals(calendar.getTime())) {
                        nd = c;
                        continue;
                    } else {
                        return false;
                    }
                }
            }
            // 连续
            return true;
        } catch (Exception e) {
            //解析异常
        }
        // Reached only when a stored entry fails to parse. A corrupt entry counts as a broken
        // streak.
        return false;
    }
    
    // ============================================================
    public static void sdkEvent(String name, boolean unique_value, Map<String, Object> param) {
        // Events sent before SDK initialization succeeds are dropped, not queued.
        // processNotifyEvent keeps its own marker for that reason.
        if (APJHttp.initSuccess() == false) {
            APJDeviceUtil.print("sdkEvent Error: Please init APJSDK First!!");
            return;
        }
        
        String eventName = "sdk_" + name;
        // A unique event uses its prefixed name as its own persisted key. The key is written as
        // "done" before the event is sent, so a second call returns here even if the first send
        // failed.
        if (unique_value == true) {
            String key = APJLocalUtil.getGlobalString(eventName, "");
            if (APJStringUtil.isEmpty(key) == false) {
                return;
            } else {
                APJLocalUtil.saveGlobalString(eventName, "done");
            }
        }
        APJDeviceUtil.print("sdkEvent Name: " + eventName);
        // "buy_total" goes only to AppsFlyer, renamed to "af_purchase", with the caller's
        // parameters. Every other name goes to both AppsFlyer and Firebase as "sdk_" + name.
        if ("buy_total".equals(name)) {
            APJThirdManager.appsflyerTrackEvent("af_purchase", param);
        } else {
            APJThirdManager.appsflyerTrackEvent(eventName, param);
            APJThirdManager.firebaseTrackEvent(eventName, param);
        }
    }
    /**
     * Same as the three-argument form, with no parameters.
     */
    public static void sdkEvent(String name, boolean unique_value) {
        APJThirdManager.sdkEvent(name, unique_value, null);
    }
    
    // ============================================================
    private static void initAIHelp(Activity activity, APJInitParam initParam) {
        // Skipped when no AIHelp app id is configured. updateAIHelpUser checks the same id before
        // logging a user in.
        if (APJStringUtil.isEmpty(initParam.getAiHelpAppId())) {
            return;
        }
        
        AIHelpSupport.enableLogging(APJDeviceUtil.isApkInDebug());
        // The language passed in is the SDK language at init time. Debug APKs get AIHelp logging.
        AIHelpSupport.initialize(activity, initParam.getAiHelpAppDomain(), initParam.getAiHelpAppId(), APJLanguageUtil.currentLanguageType().getValue());
        AIHelpSupport.registerAsyncEventListener(EventType.INITIALIZATION, new AsyncEventListener() {
            @Override
            public void onAsyncEventReceived(String s, @NonNull Acknowledgment acknowledgment) {
                APJDeviceUtil.print("APJHelp Log:" + s);
            }
        });

        APJDeviceUtil.print("initAIHelp 进入初始化了！\ngetAiHelpAppId:" + initParam.getAiHelpAppId() + " \n activity: " + activity.toString() + " \n getAiHelpAppDomain: " + initParam.getAiHelpAppDomain() + " \n currentLanguageType: " + APJLanguageUtil.currentLanguageType().getValue());
    }
    
    /**
     * 更新玩家数据，用于创建或更新 AIhelp 用户、角色对应的诊断数据
     *
     * @param roleId
     *         玩家角色ID
     * @param roleName
     *         玩家角色名称
     * @param serverId
     *         玩家服务器ID
     * @param serverName
     *         玩家服务器名称
     * @param gameAccountId
     *         游戏账号ID
     * @param level
     *         玩家等级
     */
    public static void updateAIHelpUser(String roleId, String roleName, String serverId, String serverName, String gameAccountId, String level) {
        // Logs into AIHelp with the SDK user id and attaches game and SDK fields as JSON custom
        // data. Any JSON or AIHelp exception is printed, and the login is then skipped.
        try {
            if (APJStringUtil.isEmpty(APJHttp.getSdkParam().getAiHelpAppId())) {
                return;
            }
            
            JSONObject object = new JSONObject();
            //游戏级字段
            object.put("gameRoleId", roleId);
            object.put("gameAccountId", gameAccountId);
            object.put("gameRoleName", roleName);
            object.put("gameServerId", serverId);
            object.put("gameServerName", serverName);
            object.put("gameLevel", level);
            //SDK级字段
            object.put("sdkOpenId", APJUserModel.userId());
            // The same version literal is written in openAIHelp, so both need to change together.
            object.put("sdkVersion", "3.2.0"); // 对应SDK版本号
            object.put("sdkDeviceId", APJDeviceUtil.getDID());
            object.put("sdkInstallId", APJDeviceUtil.getPID());

            UserConfig.Builder builder = new UserConfig.Builder();
            builder.setUserName(roleName);
            builder.setServerId(serverId);
            builder.setCustomData(object.toString());
            UserConfig userConfig = builder.build();

            LoginConfig.Builder loginConfigBuilder = new LoginConfig.Builder();
            loginConfigBuilder.setUserId(APJUserModel.userId());
            loginConfigBuilder.setUserConfig(userConfig);
            LoginConfig loginConfig = loginConfigBuilder.build();
            AIHelpSupport.login(loginConfig);
            // Only a push token that processFMCTokenCallback has already stored is passed on here.
            // processFMCTokenCallback itself does not call AIHelp, so a token that arrives later
            // reaches AIHelp at the next call of this method.
            String push_token = APJLocalUtil.getGlobalString(FMC_Notify_Token_Key, "");
            if (APJStringUtil.isEmpty(push_token) == false) {
                AIHelpSupport.setPushTokenAndPlatform(push_token, PushPlatform.FIREBASE);
            }

            APJDeviceUtil.print("updateAIHelpUer json: " + object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 跳转到AIHelp
    public static void openAIHelp(String entranceId, String welcomeMessage) {
        // 如果用户没有登录，标记为未登录用户
        if (APJSDK.isLogin() == false) {
            // A visitor who has not logged in is tagged with the device and install ids and
            // "sdk_not_login", so support can still identify the device.
            try {
                JSONObject object = new JSONObject();
                object.put("sdk_device_id", APJDeviceUtil.getDID());
                object.put("sdk_install_id", APJDeviceUtil.getPID());
                object.put("sdk_not_login", "true");
                object.put("sdk_version", "3.2.0");
                UserConfig.Builder builder = new UserConfig.Builder();
                builder.setCustomData(object.toString());
                UserConfig userConfig = builder.build();
                AIHelpSupport.updateUserInfo(userConfig);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The AIHelp screen is shown from the main thread whatever thread openAIHelp was called
        // on.
        APJDeviceUtil.mainThread(new VCallback() {
            @Override
            public void callback() {
                ApiConfig config = new ApiConfig.Builder().setEntranceId(entranceId).setWelcomeMessage(welcomeMessage).build();
                AIHelpSupport.show(config);
            }
        });
    }
    
    // ============================================================
    /**
     * 初始化分享类
     */
    private static void initFacebook(Activity activity, APJInitParam initParam) {
        // Skipped without a Facebook app id, and then fbShareDialog and fbCallbackManager stay
        // null.
        if (APJStringUtil.isEmpty(initParam.getFacebookAppId())) {
            return;
        }
        
        // Auto init is turned off and the id and client token are set before sdkInitialize, so the
        // SDK starts with these values. The event logger is created only when this method
        // initializes Facebook itself.
        if (FacebookSdk.isInitialized() == false) {
            FacebookSdk.setAutoInitEnabled(false);
            FacebookSdk.setApplicationId(initParam.getFacebookAppId());
            FacebookSdk.setClientToken(initParam.getFacebookClientToken());
            FacebookSdk.sdkInitialize(activity);
            FacebookSdk.fullyInitialize();
            FacebookSdk.setAutoLogAppEventsEnabled(false);
            FacebookSdk.setAdvertiserIDCollectionEnabled(true);
            
            // 构造Facebook事件记录器
            APJThirdManager.getInstance().fb_logger = AppEventsLogger.newLogger(activity);
        }
        
        // The dialog is built once, for the activity current at that time (not the activity
        // argument). Its callback passes success, cancel and error to the host through the SDK
        // callback, and on error it also shows a localized toast.
        if (fbShareDialog == null) {
            fbShareDialog = new ShareDialog(APJDeviceUtil.getActivity());
            fbCallbackManager = CallbackManager.Factory.create();
            fbShareDialog.registerCallback(fbCallbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    APJDeviceUtil.print("facebook share success: " + result.toString());
                    APJHttp.getSdkCallback().onApjSDKShareResult(APJShareResult.ShareSuccess);
                }

                @Override
                public void onCancel() {
                    APJDeviceUtil.print("facebook share cancel.");
                    APJHttp.getSdkCallback().onApjSDKShareResult(APJShareResult.ShareCancel);
                }

                @Override
                public void onError(FacebookException e) {
                    APJDeviceUtil.print("facebook share error: " + e);
                    String errorMsg = APJLanguageUtil.getString("facebook_share_fail");
                    APJToastDialog.showToast(errorMsg);
                    APJHttp.getSdkCallback().onApjSDKShareResult(APJShareResult.ShareFail);
                }
            });
        }
    }
    
    /**
     * The host must call this from its own onActivityResult. Without it, Facebook share results
     * and the native share finish are never reported.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 分享回调
        if (fbCallbackManager != null) {
            fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
            APJDeviceUtil.print("APJSDK onActivityResult: fbCallbackManager 空!");
        }

        // The chooser returns no reliable success flag, so any return with NativeShareCode is
        // reported as NativeShareFinish, whatever resultCode is.
        if (requestCode == NativeShareCode && APJHttp.getSdkCallback() != null) {
            APJHttp.getSdkCallback().onApjSDKShareResult(APJShareResult.NativeShareFinish);
        }
    }
    
    /**
     * 分享到 Facebook (根据路径单张图片分享或根据指定url 分享)
     *
     * @param pathOrUrl
     *            本地图片路径 或者 指定的图片Url。
     */
    public static void shareFacebookPathOrUrl(String pathOrUrl) {
        // Picks one of three routes. An http(s) string with an image suffix is downloaded and
        // shared as a photo. Any other http(s) string is shared as a link. Anything else is
        // treated as a local file path and read only after storage permission is granted.
        if (APJHttp.getSdkParam() == null || APJStringUtil.isEmpty(APJHttp.getSdkParam().getFacebookAppId())) {
            return;
        }
        
        if (APJStringUtil.isEmpty(pathOrUrl)) {
            APJDeviceUtil.print("shareFacebookPathOrUrl() path is empty!");
            return;
        }
        
        APJDeviceUtil.print("shareFacebookPathOrUrl() path: " + pathOrUrl);
        if (pathOrUrl.startsWith("http")) {
            // The image test looks only at the text after the last dot. For example, a URL ending
            // in "a.png" counts as an image, but one ending in "a.png?v=1" gives "png?v=1" and is
            // shared as a link.
            boolean is_image_url = APJThirdManager.isImagePath(pathOrUrl);
            if (is_image_url) {
                // Downloading is network I/O, so it runs on a worker thread. An IOException is
                // printed and nothing is shown.
                APJDeviceUtil.subThread(new VCallback() {
                    @Override
                    public void callback() {
                        try {
                            URL url = (new URL(pathOrUrl));
                            InputStream input = url.openConnection().getInputStream();
                            Bitmap bitmap = BitmapFactory.decodeStream(input);
                            input.close();
                            SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
                            SharePhotoContent build = new SharePhotoContent.Builder().addPhoto(photo).build();
                            fbShareDialog.show(build, ShareDialog.Mode.AUTOMATIC);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                Uri uri = Uri.parse(pathOrUrl);
                ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(uri).build();
                fbShareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
            }
        } else {
            APJAlphaUtil.requestStoragePermission(new VCallback() {
                @Override
                public void callback() {
                    try {
                        // A plain path is turned into a file URI and opened through the current
                        // activity's content resolver. Failures, such as a missing file, are
                        // printed and no dialog appears.
                        Uri uri = Uri.fromFile(new File(pathOrUrl));
                        InputStream input = APJDeviceUtil.getActivity().getContentResolver().openInputStream(uri);
                        Bitmap bitmap = BitmapFactory.decodeStream(input);
                        input.close();
                        SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
                        SharePhotoContent build = new SharePhotoContent.Builder().addPhoto(photo).build();
                        fbShareDialog.show(build, ShareDialog.Mode.AUTOMATIC);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 分享到 Facebook (根据图片路径多张图片分享到Facebook)
     *
     * @param imageList
     *            图片路径列表 (多张图片)。
     */
    public static void shareFacebookImageList(List<String> imageList) {
        // Accepts 1 to 6 entries. Every entry must pass isImagePath, and one that fails cancels
        // the whole share before any download starts.
        if (APJHttp.getSdkParam() == null || APJStringUtil.isEmpty(APJHttp.getSdkParam().getFacebookAppId())) {
            return;
        }

        if (imageList == null || imageList.size() == 0) {
            APJDeviceUtil.print("shareFacebookImageList() imageList is empty!");
            return;
        } else if (imageList.size() > 6) {
            APJDeviceUtil.print("shareFacebookImageList() error: imageList size maxNum is 6!");
            return;
        }

        boolean valid = true;
        for (String url : imageList) {
            boolean isImage = isImagePath(url);
            if (isImage == false) {
                valid = false;
                break;
            }
        }
        if (valid == false) {
            APJDeviceUtil.print("shareFacebookImageList() error: imageList is not image path/url.");
            return;
        }
        
        APJDeviceUtil.print("shareFacebookImageList() imageList: " + imageList.toString());

        // Storage permission is requested first. Once it is granted, all images are loaded on a
        // worker thread. URLs are downloaded and local paths are read through the content
        // resolver, in list order.
        APJAlphaUtil.requestStoragePermission(new VCallback() {
            @Override
            public void callback() {
                APJDeviceUtil.subThread(new VCallback() {
                    @Override
                    public void callback() {
                        try {
                            SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
                            for (String data : imageList) {
                                if (data.startsWith("http")) {
                                    URL url = (new URL(data));
                                    InputStream input = url.openConnection().getInputStream();
                                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                                    input.close();
                                    SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
                                    builder.addPhoto(photo);
                                } else {
                                    Uri uri = Uri.fromFile(new File(data));
                                    InputStream input = APJDeviceUtil.getActivity().getContentResolver().openInputStream(uri);
                                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                                    input.close();
                                    SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
                                    builder.addPhoto(photo);
                                }
                            }
                            // Any exception while loading one image abandons the whole share, so
                            // Facebook never receives a partial set.
                            SharePhotoContent build = builder.build();
                            fbShareDialog.show(build, ShareDialog.Mode.AUTOMATIC);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    
    /**
     * 分享到系统原生平台
     *
     * @param mediaList
     *            本地图片路径列表 或者 图片Url列表 (最多6张)。
     */
    public static void shareNativeList(List<String> mediaList) {
        // Uses the same 1 to 6 entry and image-suffix rules as shareFacebookImageList, and also
        // needs a current activity. That activity is captured here and used later for the content
        // resolver, the FileProvider and the chooser.
        if (mediaList == null || mediaList.size() == 0) {
            APJDeviceUtil.print("shareNativeList() imageList is empty!");
            return;
        } else if (mediaList.size() > 6) {
            APJDeviceUtil.print("shareNativeList() error: imageList size maxNum is 6!");
            return;
        }

        boolean valid = true;
        for (String url : mediaList) {
            boolean isImage = isImagePath(url);
            if (isImage == false) {
                valid = false;
                break;
            }
        }
        if (valid == false) {
            APJDeviceUtil.print("shareNativeList() error: imageList is not image path/url.");
            return;
        }
        
        final Activity activity = APJDeviceUtil.getActivity();
        if (activity == null) {
            return;
        }

        APJDeviceUtil.print("shareNativeList() imageList: " + mediaList.toString());

        APJDeviceUtil.subThread(new VCallback() {
            @Override
            public void callback() {
                APJAlphaUtil.requestStoragePermission(new VCallback() {
                    @Override
                    public void callback() {
                        try {
                            // An empty VM policy replaces the process-wide one, which also turns
                            // off file URI exposure detection for the rest of the process, not
                            // just for this share.
                            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                            StrictMode.setVmPolicy(builder.build());
                            
                            ArrayList<Uri> uriArrayList = new ArrayList<Uri>();
                            for (String data : mediaList) {
                                if (data.startsWith("http")) {
                                    URL url = (new URL(data));
                                    InputStream input = url.openConnection().getInputStream();
                                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                                    input.close();
                                    // A downloaded image is inserted into the device's MediaStore
                                    // images, and the URI returned for that entry is what gets
                                    // shared.
                                    Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "", null));
                                    uriArrayList.add(uri);
                                } else {
                                    Uri uri;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        // The authority is the package name plus ".fileprovider",
                                        // so the host manifest must declare a FileProvider with
                                        // exactly that authority covering the path. Otherwise
                                        // getUriForFile throws, and the catch ends the share.
                                        uri = FileProvider.getUriForFile(activity, activity.getPackageName()+".fileprovider", new File(data));
                                    } else {
                                        uri = Uri.fromFile(new File(data));
                                    }
                                    uriArrayList.add(uri);
                                }
                            }

                            Intent intent = new Intent();
                            // The validation above guarantees at least one URI. One URI uses
                            // ACTION_SEND, and more than one uses ACTION_SEND_MULTIPLE with a list
                            // extra.
                            if (uriArrayList.size() == 1) {
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_STREAM, uriArrayList.get(0));
                            } else if (uriArrayList.size() > 1) {
                                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArrayList);
                            }
                            intent.setType("image/*");
                            Intent intent1 = Intent.createChooser(intent, "");
                            activity.startActivityForResult(intent1, NativeShareCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

    }
    
    /**
     * Takes the text after the last dot and accepts png, jpg or jpeg in any case. "photo.JPG"
     * passes, "photo" (no dot, so the whole string is the suffix) fails, "" fails, and "a.png."
     * passes because split drops the trailing empty piece. The argument must be non-null.
     */
    private static boolean isImagePath(String url) {
        boolean isImage = false;
        String str = url.trim();
        String[] strArray = str.split("\\.");
        if (strArray.length > 0) {
            String suffix = strArray[strArray.length - 1];
            if ("png".equalsIgnoreCase(suffix) || "jpg".equalsIgnoreCase(suffix) || "jpeg".equalsIgnoreCase(suffix)) {
                isImage = true;
            }
        }
        return isImage;
    }
    
    
    // 应用内事件打点
    public static void initAppsFlyer(Activity activity) {
        // Skipped without an AppsFlyer key. Debug APKs and non-release parameters get debug logs
        // and a zero minimum time between sessions.
        final APJInitParam initParam = APJHttp.getSdkParam();
        if (APJStringUtil.isEmpty(initParam.getAppsflyerKey())) {
            return;
        }
        
        AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
        if (APJDeviceUtil.isApkInDebug()) {
            appsFlyerLib.setDebugLog(true);
            appsFlyerLib.setMinTimeBetweenSessions(0);
        } else {
            if (initParam.isRelease() == false) {
                appsFlyerLib.setDebugLog(true);
                appsFlyerLib.setMinTimeBetweenSessions(0);
            }
        }

        // Stores attribution only for a first launch. The stored values are read later by
        // fetchAppsflyerDeepLinkValue, or by other code through the same keys.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                APJDeviceUtil.print("AppsFlyerLib onConversionDataSuccess: " + conversionData.toString());
                // requireNonNull throws if "af_status" is absent, and the string value is not
                // kept. The same happens on the next line for "is_first_launch", and in either
                // case nothing is saved.
                Objects.requireNonNull(conversionData.get("af_status")).toString();
                if ("true".equals(Objects.requireNonNull(conversionData.get("is_first_launch")).toString())) {
                    Boolean is_deferred = false;
                    String deep_link_value = "";
                    String media_source = "";

                    //判断是否带有参数
                    if (conversionData.containsKey("deep_link_value")) {
                        deep_link_value = (String) conversionData.get("deep_link_value");
                    } else {
                        //用于无参数的情况进行的对转化渠道设置
                        deep_link_value = "";
                    }
                    //判断转化来源是否有安装来源
                    if (conversionData.containsKey("media_source")) {
                        // A missing media_source is recorded as "Organic".
                        media_source = (String) conversionData.get("media_source");
                    } else {
                        //用于没有转化渠道的情况下进行的对转化渠道的设置
                        media_source = "Organic";
                    }
                    if (conversionData.containsKey("is_deferred")) {
                        is_deferred = (Boolean)conversionData.get("is_deferred");
                    }

                    // On a first launch an empty deep link value is saved too, which replaces any
                    // value stored before.
                    APJLocalUtil.saveGlobalString("AF_Deep_Link_Value_Key", deep_link_value);
                    APJLocalUtil.saveGlobalString("AF_Media_Source_Key", media_source);
                }
            }

            @Override
            public void onConversionDataFail(String s) {
                APJDeviceUtil.print("AppsFlyerLib onConversionDataFail: " + s);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                // Re-engagement attribution overwrites the stored deep link value only when it is
                // non-empty.
                APJDeviceUtil.print("AppsFlyerLib onAppOpenAttribution: " + attributionData.toString());
                String deep_link_value = attributionData.get("deep_link_value");
                if (APJStringUtil.isEmpty(deep_link_value) == false) {
                    APJLocalUtil.saveGlobalString("AF_Deep_Link_Value_Key", deep_link_value);
                }
            }

            @Override
            public void onAttributionFailure(String s) {
                //归因接口调用失败的回调方法
                APJDeviceUtil.print("AppsFlyerLib onAttributionFailure: " + s);
            }
        };
        
        // 订阅 AppsFlyer 的深层链接归因结果
        appsFlyerLib.subscribeForDeepLink(new DeepLinkListener(){
            @Override
            public void onDeepLinking(@NonNull DeepLinkResult deepLinkResult) {
                try {
                    APJDeviceUtil.print("AppsFlyerLib onDeepLinking(): " + deepLinkResult.toString());
                    String deepLinkValue = "";
                    String mediaSource = "";
                    // Only a FOUND result is used. The value and the media source are each saved
                    // only when non-empty, so an empty field keeps the earlier stored value.
                    if (deepLinkResult.getStatus() == DeepLinkResult.Status.FOUND) {
                        DeepLink deepLinkObj = deepLinkResult.getDeepLink();
                        if (deepLinkObj != null) {
                            deepLinkValue = deepLinkObj.getDeepLinkValue();
                            mediaSource = deepLinkObj.getMediaSource();
                            if (APJStringUtil.isEmpty(deepLinkValue) == false) {
                                APJLocalUtil.saveGlobalString("AF_Deep_Link_Value_Key", deepLinkValue);
                            }
                            if (APJStringUtil.isEmpty(mediaSource) == false) {
                                APJLocalUtil.saveGlobalString("AF_Media_Source_Key", mediaSource);
                            }
                        }
                    }
                } catch (Exception e) {
                    //参数获取异常
                    e.printStackTrace();
                }
            }
        });

        // The install id is both sent as "ta_distinct_id" and used as the customer user id. It
        // matches the ThinkingData distinct id and the Singular custom user id.
        Map<String, Object> myMap = new HashMap<>();
        myMap.put("ta_distinct_id", APJDeviceUtil.getPID());
        appsFlyerLib.setAdditionalData(myMap);
        // 以安装ID作为 CustomerUserId
        appsFlyerLib.setCustomerUserId(APJDeviceUtil.getPID());

        //根据用户授权决定是否向 AppsFlyer 发送一些数据
        if (initParam.isGDPRUser()) {
            String google_permission = APJLocalUtil.getGlobalString("google_permission", "");
            boolean isAllow = "true".equals(google_permission);
            appsFlyerLib.setConsentData(AppsFlyerConsent.forGDPRUser(isAllow, isAllow));
        } else {
            appsFlyerLib.setConsentData(AppsFlyerConsent.forNonGDPRUser());
        }
        
        // init must come before start. The event that follows goes through appsflyerTrackEvent,
        // which needs a current activity and is dropped without one.
        appsFlyerLib.init(initParam.getAppsflyerKey(), conversionListener, activity);
        appsFlyerLib.start(activity);
        
        // 打点初始化完成
        APJThirdManager.appsflyerTrackEvent("appsflyer_init_success", null);
    }
    /**
     * Does nothing without an AppsFlyer key or a current activity. A null map becomes an empty
     * one, and the request listener only logs the outcome.
     */
    public static void appsflyerTrackEvent(String eventName, Map<String, Object> values) {
        if (APJHttp.getSdkParam() == null || APJStringUtil.isEmpty(APJHttp.getSdkParam().getAppsflyerKey())) {
            return;
        }

        final Activity activity = APJDeviceUtil.getActivity();
        if (activity == null) {
            return;
        }
        
        AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
        appsFlyerLib.logEvent(activity, eventName, values == null ? new HashMap<>() : values, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                APJDeviceUtil.print("appsflyerTrackEvent success: " + eventName);
            }
            @Override
            public void onError(int errorCode, String s) {
                APJDeviceUtil.print("appsflyerTrackEvent fail: " + s);
            }
        });
        // This log line is written as soon as the request is handed to AppsFlyer, before the
        // listener reports success or failure.
        APJDeviceUtil.print(String.format(Locale.CHINA, "appsflyerTrackEvent: %s, values:%s", eventName, values == null ? "" : values.toString()));
    }

    /**
     * Sends a host event to one platform, after checking that the SDK is initialized and the name
     * is non-empty. Platforms not matched below are ignored, and any exception is printed.
     */
    public static void trackEvent(APJEventPlatform platform, String eventName, Map<String, Object> values) {
        try {
            if (APJSDK.isInitialized() == false) {
                APJDeviceUtil.print("Please Init APJSDK First!");
                return;
            }
            if (APJStringUtil.isEmpty(eventName)) {
                return;
            }
            APJDeviceUtil.print("trackEvent Name: " + eventName);
            if (platform == APJEventPlatform.SegmentEvent) {
                // Segment events are sent 2 seconds later. The map is read when the delayed task
                // runs, so changes the caller makes within those 2 seconds are included.
                APJDeviceUtil.delay(2000, new VCallback() {
                    @Override
                    public void callback() {
                        segmentTrackEvent(eventName, values);
                    }
                });
            } else if (platform == APJEventPlatform.AppsflyerEvent) {
                // af_purchase 只由 SDK 内部打点
                if ("af_purchase".equals(eventName) == false) {
                    // "af_purchase" from the host is dropped. The SDK sends it itself when
                    // sdkEvent("buy_total") is called.
                    appsflyerTrackEvent(eventName, values);
                }
            } else if (platform == APJEventPlatform.FirebaseEvent) {
                firebaseTrackEvent(eventName, values);
            } else if (platform == APJEventPlatform.ThinkingDataEvent) {
                thinkingDataTrackEvent(eventName, values);
            } else if (platform == APJEventPlatform.SingularEvent) {
                singularEvent(eventName, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works as a one-shot read: a stored value is cleared before the host callback gets it, so a
     * second call returns nothing until AppsFlyer stores a new deep link value.
     */
    public static void fetchAppsflyerDeepLinkValue() {
        String deep_link_value = APJLocalUtil.getGlobalString("AF_Deep_Link_Value_Key", "");
        if (APJStringUtil.isEmpty(deep_link_value) == false) {
            APJLocalUtil.saveGlobalString("AF_Deep_Link_Value_Key", "");
            APJHttp.getSdkCallback().onApjSDKFetchAppsflyerDeepLinkValueSuccess(deep_link_value);
        }
    }
    
    
    // Firebase 事件打点
    public static void firebaseTrackEvent(String eventName, Map<String, Object> values) {
        // Needs SDK parameters and the Firebase client created in init. Without the client the
        // event is only logged as an error.
        if (APJHttp.getSdkParam() == null) {
            return;
        }
        
        if (APJThirdManager.getInstance().mFirebaseAnalytics != null) {
            APJThirdManager.getInstance().mFirebaseAnalytics.logEvent(eventName, bundleFromMap(values == null ? new HashMap<>() : values));
            APJDeviceUtil.print(String.format(Locale.CHINA, "firebaseTrackEvent: %s, values:%s", eventName, values == null ? "" : values.toString()));
        } else {
            APJDeviceUtil.print("Error: APJThirdManager firebaseTrackEvent() fail, mFirebaseAnalytics is null!");
        }
    }
    /**
     * Copies each map entry with putSerializable. A value that is not Serializable throws
     * ClassCastException, which the catch absorbs. The entries copied before that one stay, the
     * rest are dropped, and with a HashMap which ones survive depends on its iteration order.
     */
    private static Bundle bundleFromMap(Map<String, Object> values) {
        Bundle bundle = new Bundle();
        try {
           if (values != null) {
               for (Map.Entry<String, Object> entry : values.entrySet()) {
                   bundle.putSerializable(entry.getKey(), (Serializable) entry.getValue());
               }
           }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bundle;
    }
    
    /**
     * Global-string key for the latest Firebase messaging token. updateAIHelpUser reads it back.
     */
    private static final String FMC_Notify_Token_Key = "FMC_Notify_Token_Key";
    /**
     * An empty token is ignored. A non-empty one is always stored, but the host callback, the
     * AppsFlyer uninstall token and the Singular FCM token are only sent when an SDK callback is
     * registered. The host is called on the main thread, and AppsFlyer needs a current activity
     * for its application context.
     */
    public static void processFMCTokenCallback(String token) {
        if (APJStringUtil.isEmpty(token) == false) {
            APJDeviceUtil.print("FirebaseMessaging processFMCTokenCallback: " + token);
            APJLocalUtil.saveGlobalString(FMC_Notify_Token_Key, token);

            if (APJHttp.getSdkCallback() != null) {
                APJDeviceUtil.mainThread(new VCallback() {
                    @Override
                    public void callback() {
                        APJHttp.getSdkCallback().onApjSDKReceiveNotifyToken(token);
                    }
                });
                // 发送给 AppsFlyer
                AppsFlyerLib.getInstance().updateServerUninstallToken(APJDeviceUtil.getActivity().getApplicationContext(), token);
                if (APJInitParam.hasSingular() == true) {
                    // 设置 Singular 的 FCM Device Token
                    Singular.setFCMDeviceToken(token);
                }
            }
        }
    }
}
