/*
 * Bridges a Unity game to native Android services through static state and static methods.
 * Incoming requests are logged and turned into Event values. handleEvent parses their JSON text
 * and passes it to the listeners registered for that event; when none is registered, login, logout
 * and update checks answer Unity directly. Results go back to Unity as UnitySendMessage calls on
 * the object name stored by init, with a JSON payload built from a map. SetGameActivity must run
 * before init, which calls into the stored activity, and onInitSucc then marks the manager
 * initialised, may start Bugly and begins polling the screen size every 200 ms.
 */
package com.game.adapter;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.backgrounddownload.Downloader;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkManager {
    public static int appId;
    public static int channelId;
    /**
     * Set only by getDeviceId(String), which stores its argument rather than reading anything from
     * the device.
     */
    public static String deviceId = "";
    /**
     * Filled from the init JSON key "deviceModel" and handed to Bugly as the device model.
     */
    public static String deviceMode = "";

    /**
     * Written by SetIsDouYin and read only by that method's log line.
     */
    private static boolean isDouYin = false;//是否是抖音

    /**
     * Handed to Bugly as the app channel when crash reporting starts.
     */
    public static String channel = "ExampleChannel";
    public static String prodChannel = "ExampleChannel";
    public static int prodChannelId = 0;
    private static String accountId = "";
    private static String accountType = "";
    private static String installId = "";

    /**
     * Set by SetGameActivity; init, Bugly start-up, the QQ group links, saveImage, the store
     * review and getAndroidId all dereference it, so it must be set before any of them run.
     */
    private static GameActivity mGameActivity;
    private static String accessToken = "";
    /**
     * Target object of every UnitySendMessage call; it stays empty until init stores the name
     * passed from Unity.
     */
    private static String unityObjectName = "";

    /**
     * Both flags are reset to false by each init and then read from its JSON.
     */
    private static boolean m_UseBugly = false;
    private static boolean m_IsDev = false;
    public static boolean hasLogout = true;
    /**
     * Set true by onInitSucc, false by onInitFail and uninit; it gates the Uninit event and both
     * purchase-failure callbacks.
     */
    public static boolean isInited = false;
    /**
     * Passed where a listener needs a non-null argument: handleEvent parses it to an empty
     * JSONObject instead of handing over null.
     */
    private static final String JSON_EMPTY = "{}";

    public static int userType = -1;
    /**
     * Maps each event to its listeners in registration order; nothing prevents the same listener
     * from being added twice, in which case it is called twice.
     */
    private static HashMap<Event, List<EventListener>> mListeners = new HashMap<>();

    /**
     * Also hands the activity to Downloader, so this must run before any download or init call.
     */
    public static void SetGameActivity(GameActivity activity) {
        mGameActivity = activity;
        Downloader.setDownloadPending(mGameActivity);
    }

    public static void SetSmallIcon(int icon) {
        Downloader.setSmallIcon(icon);
    }

    /**
     * Each value names one request that a wrapper method below routes through handleEvent to
     * whatever listeners were registered for it.
     */
    public enum Event {
        Uninit,
        Login,
        QQLogin,
        WeChatLogin,
        OnRoleInfo,
        VerifyTokenSucc,
        Logout,
        Purchase,
        QueryProductInfo,
        CheckPreSinupReward,
        Exit,
        CheckAppUpdate,
        OnAccountInfo,
        OnCreateRoleInfo,
        OnEnterServer,
        OnLeaveServer,
        OnMissionBegin,
        OnMissionEnd,
        OnEvent,
        OnGameInfo,
        GetCertification,
        StartCertification,
        AgreementWithLicence,
        AgreementWithPrivacy,
        NotifyZone,
        StartHeart,//开始心跳
        StopHeart,//停止心跳
        CloseAccountWithUserInfo,
        CustomerService,//客服
        CheckShareAuthorize,//检查分享授权
        OpenShareWithAuthorize,//打开分享
        StartShareWithAuthorize,//开始分享
        OpenShare,//打开分享
        StartShare,//开始分享
        SendGameEvent, //事件
        AccountCenter,//用户中心
        CheckUserType, //查询用户类型
        TrackEvent,   //上报SDK
    }

    /**
     * Returns true whenever the event has a list entry, even if that list is now empty or parsing
     * failed; callers such as login and logout use false to fall back to answering Unity
     * themselves. A JSONException from parsing or from any listener ends the loop, so the
     * remaining listeners are skipped but true is still returned.
     */
    private static boolean handleEvent(Event evt, String jsonString) {

        log("handle " + evt + " : " + jsonString);
        if(mListeners.containsKey(evt)) {
            List<EventListener> sdkListeners = mListeners.get(evt);
            try {
                JSONObject jsonObject = null;
                // One JSONObject is parsed and shared by all listeners, so a listener that changes
                // it affects those called after it; null text reaches listeners as null.
                jsonObject = jsonString == null ? null : new JSONObject(jsonString);
                for(int i=0;i < sdkListeners.size();i++)
                    sdkListeners.get(i).handleEvent(evt, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return true;
        }
        return  false;
    }

    /**
     * Creates and stores the list on the first registration for an event; later registrations
     * append to that same list.
     */
    public static void registerEvent(Event evt, EventListener listener) {
        List<EventListener> sdkListeners = mListeners.containsKey(evt)?
                                            mListeners.get(evt):new ArrayList<>();
        if(!mListeners.containsKey(evt)) mListeners.put(evt, sdkListeners);
        sdkListeners.add(listener);
    }

    /**
     * Removes one occurrence of the listener, but the map entry stays even when the list becomes
     * empty, so handleEvent still reports the event as handled and fallbacks such as OnSdkLogin
     * are no longer sent.
     */
    public static void unregisterEvent(Event evt, EventListener listener) {

        if(mListeners.containsKey(evt)) {
            mListeners.get(evt).remove(listener);
        }
    }

    public interface EventListener {
        void handleEvent(Event evt, JSONObject result) throws JSONException;
    }

    /**
     * A null map sends an empty string, not "{}"; otherwise the map values are serialised by
     * JSONObject. Any Throwable from the Unity call is caught and printed, so a missing Unity
     * player never reaches the caller.
     */
    private static void callUnity(String func, HashMap<String, Object> pObj) {
        String jsonString = pObj == null ? "" : new JSONObject(pObj).toString();
        log("CallUnity " + unityObjectName + " " + func);
        try {
            UnityPlayer.UnitySendMessage(unityObjectName, func, jsonString);
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the text unchanged, for payloads that are already JSON, and logs the payload too,
     * unlike callUnity.
     */
    private static void callUnityWithJson(String func, String jsonString) {
        log("CallUnity " + unityObjectName + " " + func + " " + jsonString);
        try {
            UnityPlayer.UnitySendMessage(unityObjectName, func, jsonString);
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes nothing until init has read isDev as true, so calls made before init are silent.
     */
    public static void log(String log) {
        if (!m_IsDev) {
            return;
        }
        Log.d("[SdkDebug]", log);
    }

    /**
     * Toast needs a thread with a Looper, normally the UI thread, and uses whatever activity Unity
     * currently reports.
     */
    public static void showToastTips(String msg) {
        Toast.makeText(UnityPlayer.currentActivity, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The message goes into a centred 24sp TextView set as the dialog's view, and the negative
     * text is placed on the neutral button, not the negative one.
     */
    private static void showAlertDialog(Context context, String title, String contentMessage, String positiveText,
            String negativeText,
            DialogInterface.OnClickListener yesListener,
            DialogInterface.OnClickListener noListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        TextView msg = new TextView(context);
        msg.setText(contentMessage);
        msg.setGravity(Gravity.CENTER);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        builder.setView(msg);
        builder.setPositiveButton(positiveText, yesListener);
        builder.setNeutralButton(negativeText, noListener);
        builder.show();
    }

    /**
     * Reads the version strings first so they are ready for Bugly in onInitSucc, then parses flags
     * from the JSON; a parse failure is printed and all flags keep their defaults.
     */
    private static void init(String objectName, String initJson) throws JSONException {
        log("Init : " + objectName + " " + initJson);

        getVersionCode();
        getVersionRelease();

        // A null or unparsable initJson leaves it empty, so every flag takes its default.
        JSONObject jsonObject = new JSONObject();
        unityObjectName = objectName;
        if (initJson != null) {
            try {
                jsonObject = new JSONObject(initJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Resetting before reading means a later init without the key turns development logging
        // off again.
        m_IsDev = false;
        if (jsonObject.has("isDev")) {
            // Read as a string and passed to parseBoolean, so both true and "true" enable it, and
            // any other value, such as "yes", gives false.
            m_IsDev = Boolean.parseBoolean(jsonObject.getString("isDev"));
        }

        m_UseBugly = false;
        if (jsonObject.has("useBugly")) {
            m_UseBugly = Boolean.parseBoolean(jsonObject.getString("useBugly"));
        }

        // Only overwritten when present, so an earlier value survives an init without the key.
        if (jsonObject.has("deviceModel")) {
            deviceMode = jsonObject.getString("deviceModel");
        }

        Downloader.isDevelopType(m_IsDev);
        // The activity receives the raw text, even when it could not be parsed here.
        mGameActivity.Init(initJson);
    }

    private static void uninit() {

        log("uninit");
        // The Uninit event is dispatched only if onInitSucc had run; the flag is cleared either
        // way.
        if(isInited) handleEvent(Event.Uninit, null);
        isInited = false;
    }

    /**
     * Both strings stay null until init fills them through the two helpers below.
     */
    public static String versionCode;
    public static String versionRelease;

    private static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    private static void getVersionRelease() {
        versionRelease = Build.VERSION.RELEASE;
    }

    /**
     * Below API 28 it reads the int versionCode field, from API 28 getLongVersionCode; if the
     * package lookup fails the value stays 0 and is stored as "0". A code of 1234 is stored as
     * "1234".
     */
    private static void getVersionCode() {
        long versionCode = 0;
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            try {
                PackageInfo pi = pm.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
                versionCode = pi.versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                PackageInfo pi = pm.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
                versionCode = pi.getLongVersionCode();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SdkManager.versionCode = Long.toString(versionCode);

    }

    // Unity Event Callbacks
    public static void onInitSucc() {

        // Unity is told first and the flag set after; Bugly then uses versionCode, channel and
        // deviceMode, which only init fills, so init has to precede this.
        callUnity("OnInitSucc", null);
        isInited = true;
        if (m_UseBugly) {
            // Bugly start
            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(mGameActivity);
            strategy.setAppVersion(versionCode);
            strategy.setAppChannel(channel);
            strategy.setDeviceModel(deviceMode);
            // The last-but-one argument is Bugly's debug mode, tied to the same isDev flag as
            // logging.
            CrashReport.initCrashReport(mGameActivity.getApplicationContext(), "YOUR_BUGLY_APP_ID", m_IsDev, strategy);
            log("Init Bugly isDev" + m_IsDev);
            // Bugly end
        }

        // Seeds the cache with the current size so the first poll, 200 ms later, reports nothing
        // unless the display really changed.
        m_CachedWidth = getRealWindowWidth();
        m_CachedHeight = getRealWindowHeight();
        m_ScreenCheckHandler.postDelayed(m_CheckScreenChanged, 200);// check metrics every 200ms
    }

    /**
     * The error code is sent to Unity under "errorCode" as passed by the caller.
     */
    public static void onInitFail(int errorCode) {

        isInited = false;
        HashMap<String, Object> pObj = new HashMap<String, Object>();
        pObj.put("errorCode", errorCode);
        callUnity("OnInitFail", pObj);
    }

    public static void onExitSucc() {

        callUnity("OnExitSucc", null);
    }

    public static void onExit() {
        callUnity("OnExit", null);
    }

    private static void checkAppUpdate() {
        log("checkAppUpdate");
        // With no CheckAppUpdate listener, Unity is answered at once with OnCheckAppUpdate.
        if (!handleEvent(Event.CheckAppUpdate, null)) {
            onCheckAppUpdate();
        }
    }

    public static void onCheckAppUpdate() {
        callUnity("OnCheckAppUpdate", null);
    }

    /**
     * Download progress, pause, completion and failure come back through the onUpdateApp callbacks
     * below.
     */
    private static void startUpdateApp(String url) {
        log("startUpdateApp : " + url);
        DownloadService.start(UnityPlayer.currentActivity, url);
    }

    /**
     * Both counts are sent as longs, so sizes over 2 GB are not truncated.
     */
    public static void onUpdateAppProgress(long downloadedBytes, long totalBytes) {
        HashMap<String, Object> pObj = new HashMap<String, Object>();
        pObj.put("downloadedBytes", downloadedBytes);
        pObj.put("totalBytes", totalBytes);
        callUnity("OnUpdateAppProgress", pObj);
    }

    public static void onUpdateAppPaused() {
        callUnity("OnUpdateAppPaused", null);
    }

    public static void onUpdateAppCompleted(String url) {
        HashMap<String, Object> pObj = new HashMap<String, Object>();
        pObj.put("url", url);
        callUnity("OnUpdateAppCompleted", pObj);
    }

    public static void onUpdateAppFailure() {
        callUnity("OnUpdateAppFailure", null);
    }

    public static void onCheckAppUpdateCompleted() {
        callUnity("OnCheckAppUpdateCompleted", null);
    }

    public static void installAPK(String uriString) {
        log("install apk uri :" + uriString);
        Uri uri = Uri.parse(uriString);
        File apkFile = new File(uri.getPath());
        if (!apkFile.exists()) {
            log("apk file not exits : " + uriString);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because the installer may be started outside an activity's own
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 24 a file URI cannot be shared with another app, so a content URI is built with
        // the authority packageName + ".FileProvider", which must match a provider declared in the
        // manifest, and read permission is granted with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String packageName = UnityPlayer.currentActivity.getPackageName() + ".FileProvider";
            Uri contentUri = FileProvider.getUriForFile(UnityPlayer.currentActivity, packageName, apkFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {

            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }

        UnityPlayer.currentActivity.startActivity(intent);
    }

    public static void restartApp() {
        log("restartApp");
        Intent intent = UnityPlayer.currentActivity.getIntent();
        // Reuses the current activity's intent with CLEAR_TOP and NEW_TASK so the relaunch starts
        // a fresh task without animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Transitions are suppressed around both finish and the new start so the restart shows no
        // animation.
        UnityPlayer.currentActivity.overridePendingTransition(0, 0);
        UnityPlayer.currentActivity.finish();
        UnityPlayer.currentActivity.overridePendingTransition(0, 0);
        UnityPlayer.currentActivity.startActivity(intent);
        // The process is killed after starting the new activity so no static state, including this
        // class's fields, carries over.
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    private static void login() {

        // Without a Login listener, Unity gets OnSdkLogin so it can run its own login path.
        if (!handleEvent(Event.Login, null))
            callUnity("OnSdkLogin", null);
    }

    private static void qqLogin() {

        // Unlike login there is no fallback: with no QQLogin listener nothing reaches Unity.
        handleEvent(Event.QQLogin, null);
        log("qqLogin");
    }

    private static void wxLogin() {

        handleEvent(Event.WeChatLogin, null);
        log("wxLogin");
    }

    private static void setAccountId(String _accountId) {

        accountId = _accountId;
        log("setAccountId, " + accountId);
    }

    public static void logout() {

        log("logout");
        // Without a Logout listener, Unity gets OnSdkLogout straight away.
        if (!handleEvent(Event.Logout, null)) {
            callUnity("OnSdkLogout", null);
            log("OnSdkLogout");
        }
    }

    public static void notifyZone(String json) {
        log("notifyZone : " + json);
        handleEvent(Event.NotifyZone, json);
    }

    private static void verifyTokenSucc(String json) {
        log("verifyTokenSucc : " + json);
        handleEvent(Event.VerifyTokenSucc, json);
    }

    private static void checkUserType() {
        log("checkUserType");
        handleEvent(Event.CheckUserType, null);
    }

    /**
     * Stores the credentials in private fields; the Unity message carries none of them, only the
     * success signal.
     */
    public static void onLoginSucc(String uid, String token, String _accountType, String _installId) {

        log("登录成功! accountId " + uid);
        accessToken = token;
        accountId = uid;
        accountType = _accountType;
        installId = _installId;
        onLoginSucc();
    }

    private static void onLoginSucc() {

        callUnity("OnSdkLoginSucc", null);
    }

    /**
     * Stores the given id; despite the name it returns nothing.
     */
    public static void getDeviceId(String devId) {
        deviceId = devId;

        log("getDeviceId:" + deviceId);

    }

    public static void onLoginFailed(int errorCode) {

        log("onLoginFailed");
        HashMap<String, Object> pObj = new HashMap<String, Object>();
        pObj.put("errorCode", errorCode);
        callUnity("OnSdkLoginFailed", pObj);
    }

    private static void loginFailed() {

        // Reports failure with the fixed code 99999.
        onLoginFailed(99999);
    }

    public static void onLoginCancel(int errorCode) {

        log("onLoginCancel");
        HashMap<String, Object> pObj = new HashMap<String, Object>();
        pObj.put("errorCode", errorCode);
        callUnity("OnSdkLoginCancel", pObj);
    }

    public static void onLogoutSucc() {

        callUnity("OnSdkLogoutSucc", null);
    }

    public static void onLogoutFail() {
        callUnity("OnSdkLogoutFail", null);
    }

    private static void purchase(String purchaseJson) {

        log("Purchase : " + purchaseJson);
        handleEvent(Event.Purchase, purchaseJson);

    }

    private static void checkPreSinupReward(String preSinupJson) {
        log("checkPreSinupReward : " + preSinupJson);
        handleEvent(Event.CheckPreSinupReward, preSinupJson);
    }

    private static void queryProductInfo(String jsonproduct) {

        log("queryProductInfo : " + jsonproduct);
        handleEvent(Event.QueryProductInfo, jsonproduct);
    }

    public static void OnQueryProductSuccess(String jsonProduct) {
        callUnityWithJson("OnQueryProductInfoSucc", jsonProduct);
    }

    public static void OnQueryProductFail() {
        callUnity("OnQueryProductInfoFail", null);
    }

    /**
     * The order id is sent to Unity under "cpOrder".
     */
    public static void onPurchaseSucc(String cpOrder) {

        log("onPurchaseSucc cpOrder" + cpOrder);
        HashMap<String, Object> pObj = new HashMap<String, Object>();
        pObj.put("cpOrder", cpOrder);
        callUnity("OnPurchaseSucc", pObj);
    }

    public static void onPurchaseFailed() {
        // Failures arriving while not initialised are dropped without any message to Unity.
        if (isInited) {
            log("onPurchaseFailed  ");
            callUnity("OnPurchaseFailed", null);
        }
    }

    public static void onPurchaseFailed(int errorCode) {
        if (isInited) {
            log("onPurchaseFailed  errorCode" + errorCode);
            HashMap<String, Object> pObj = new HashMap<String, Object>();
            pObj.put("errorCode", errorCode);
            callUnity("OnPurchaseFailed", pObj);
        }
    }

    /**
     * Unity receives this under the lowercase name "onRefreshFailure", unlike the other callbacks.
     */
    public static void onRefreshFailure(String message, long errorCode) {
        HashMap<String, Object> pObj = new HashMap<String, Object>();
        pObj.put("message", message);
        pObj.put("errorCode", errorCode);
        callUnity("onRefreshFailure", pObj);
    }

    /**
     * Last size reported to Unity, compared against on each poll.
     */
    private static int m_CachedHeight = 0, m_CachedWidth = 0;
    /**
     * Shared by both getters; each refreshes it from the display before reading its own field.
     */
    private static DisplayMetrics m_DisplayMetrics = new DisplayMetrics();
    /**
     * Bound to the Looper of the thread that first initialises this class; the no-argument
     * constructor throws if that thread has none, so the class must first be touched on a Looper
     * thread such as the UI thread.
     */
    private static Handler m_ScreenCheckHandler = new Handler();
    private static Runnable m_CheckScreenChanged = new Runnable() {
        @Override
        public void run() {
            // Rescheduling comes first, so polling continues every 200 ms whether or not a change
            // is found, and nothing in this class ever removes it.
            m_ScreenCheckHandler.postDelayed(m_CheckScreenChanged, 200);

            int realWidth = getRealWindowWidth();
            int realHeight = getRealWindowHeight();

            if (realWidth == m_CachedWidth && realHeight == m_CachedHeight)
                return;

            // A swapped size counts as rotation and is ignored without updating the cache: with
            // 1080x2400 cached, 2400x1080 is skipped, and rotating back matches the cache again.
            if (realWidth == m_CachedHeight && realHeight == m_CachedWidth)
                return;

            // Unity is notified before the cache is updated, so the next poll compares against the
            // new size.
            CallOnResolutionChanged();
            m_CachedWidth = realWidth;
            m_CachedHeight = realHeight;
        }
    };

    public static void onUpdateResProgress(long downloadedBytes, long totalBytes, String downloadName) {

        HashMap<String, Object> pObj = new HashMap<String, Object>();
        pObj.put("downloadedBytes", downloadedBytes);
        pObj.put("totalBytes", totalBytes);
        // The name identifies which resource the counts belong to.
        pObj.put("downloadName", downloadName);
        callUnity("OnUpdateResProgress", pObj);

    }

    public static void onDownloadFinish() {

        callUnity("OnDownloadFinish", null);
    }

    private static void onAccountInfo(String infoJson) {

        log("onAccountInfo : " + infoJson);
        handleEvent(Event.OnAccountInfo, infoJson);
    }

    private static void onEnterServer(String enterJson) {

        log("onEnterServer : " + enterJson);
        handleEvent(Event.OnEnterServer, enterJson);

    }

    private static void onLeaveServer(String leaveJson) {

        log("onLeaveServer : " + leaveJson);
        handleEvent(Event.OnLeaveServer, leaveJson);
    }

    private static void onCreateRoleInfo(String roleJson) {

        log("onCreateRoleInfo : " + roleJson);
        handleEvent(Event.OnCreateRoleInfo, roleJson);
    }

    private static void onRoleInfo(String roleJson) {

        log("OnRoleInfo : " + roleJson);
        handleEvent(Event.OnRoleInfo, roleJson);
    }

    private static void onGameInfo(String infoJson) {
        log("OnGameInfo : " + infoJson);
        handleEvent(Event.OnGameInfo, infoJson);
    }

    private static void startCertification() {
        log("startCertification");
        // The empty JSON gives listeners an empty object rather than null.
        handleEvent(Event.StartCertification, JSON_EMPTY);
    }

    private static void showAgreementWithLicence() {
        log("showAgreementWithLicence");
        handleEvent(Event.AgreementWithLicence, JSON_EMPTY);
    }

    private static void closeAccountWithUserInfo(String userInfoJson) {
        log("closeAccountWithUserInfo");
        handleEvent(Event.CloseAccountWithUserInfo, userInfoJson);
    }

    private static void showAgreementWithPrivacy() {
        log("showAgreementWithPrivacy");
        handleEvent(Event.AgreementWithPrivacy, JSON_EMPTY);
    }

    /**
     * Opens a fixed QQ group link; when no app handles the URI, the exception is caught and only
     * logged, so the game keeps running.
     */
    private static void joinQQGroup() {
        Intent intent = new Intent();
        intent.setData(Uri.parse(
                "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3DYOUR_QQ_GROUP_KEY"));
        try {
            mGameActivity.startActivity(intent);
            log("showAgreementWithLicence1");
        } catch (Exception e) {
            log("showAgreementWithLicence2");

        }

    }

    /**
     * Same as joinQQGroup but with a URI supplied by the caller.
     */
    private static void joinDynamicQQGroup(String uri){
        Intent intent = new Intent();
        intent.setData(Uri.parse(uri));
        try {
            mGameActivity.startActivity(intent);
            log("showAgreementWithLicence1");
        } catch (Exception e) {
            log("showAgreementWithLicence2");

        }
    }


    private static void playMusic(String localFile) {
        // Playback is delegated to the AudioTrackManager instance.
        AudioTrackManager.getInstance().startPlay(localFile);
    }

    private static void stopMusic(){
        AudioTrackManager.getInstance().stopPlay();
    }

    private static void getCertificationInfo() {
        log("getCertificationInfo");
        handleEvent(Event.GetCertification, JSON_EMPTY);
    }

    private static void onMissionBegin(String roleInfoJson) {
        log("onMissionBegin : " + roleInfoJson);
        handleEvent(Event.OnMissionBegin, roleInfoJson);
    }

    private static void onMissionEnd(String roleInfoJson) {
        log("onMissionEnd : " + roleInfoJson);
        handleEvent(Event.OnMissionEnd, roleInfoJson);
    }

    private static void OnEvent(String eventJson) {
        log("OnEvent : " + eventJson);
        handleEvent(Event.OnEvent, eventJson);
    }

    private static void trackAllEvent(String eventJson) {
        log("OnTrackAllEvent : " + eventJson);
        handleEvent(Event.TrackEvent, eventJson);
    }

    private static void startHeart() {
        log("startHeart");
        handleEvent(Event.StartHeart, null);
    }

    private static void stopHeart() {
        log("stopHeart");
        handleEvent(Event.StopHeart, null);
    }

    private static void showCustomerService() {
        log("showCustomerService");
        handleEvent(Event.CustomerService, null);
    }

    private static void showAccountCenter() {
        log("showAccountCenter");
        handleEvent(Event.AccountCenter, null);
    }


    private static void checkShareAuthorize(String authorizeJson) {
        log("OnCheckShareAuthorize : " + authorizeJson);
        handleEvent(Event.CheckShareAuthorize, authorizeJson);
    }

    private static void openShareWithAuthorize(String authorizeJson) {
        log("OnOpenShareWithAuthorize : " + authorizeJson);
        handleEvent(Event.OpenShareWithAuthorize, authorizeJson);
    }

    private static void startShareWithAuthorize(String authorizeJson) {
        log("OnStartShareWithAuthorize : " + authorizeJson);
        handleEvent(Event.StartShareWithAuthorize, authorizeJson);
    }


    private static void openShare(String shareJson) {
        log("OnOpenShare : " + shareJson);
        handleEvent(Event.OpenShare, shareJson);
    }

    private static void startShare(String shareJson) {
        log("OnStartShare : " + shareJson);
        handleEvent(Event.StartShare, shareJson);
    }


    /**
     * Maps the platform name to a package name and checks whether that package is installed.
     */
    private static boolean checkShareAppInstalled(String platname){
        log("OnCheckShareAppInstalled");
        String packageName = AppUtils.getApplicationPackageName(platname);
        return AppUtils.isInstalled(mGameActivity,packageName);
    }


    /**
     * Parses the request on the calling thread, then loads the bitmap and inserts it into the
     * media store on the UI thread. A missing imgURL, title or description key throws
     * JSONException, which is printed and sends Unity nothing.
     */
    private static void saveImage(String imgjson){
        log("OnSaveImage : " + imgjson);

        try {
            JSONObject jsonObject = imgjson == null ? null : new JSONObject(imgjson);
            String savePath = jsonObject.getString("imgURL");
            String title = jsonObject.getString("title");
            String description = jsonObject.getString("description");
            final Context context = mGameActivity.getApplicationContext();
            mGameActivity.runOnUiThread(new Runnable(){
                public void run() {
                    Bitmap bitmap = AppUtils.openImage(savePath);
                    // The result goes to Unity as OnSaveImageSuccess or OnSaveImageError, each
                    // carrying the original imgURL.
                    if(bitmap!=null){
                        MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, title , description);
                        log("OnSaveImageSuccess : " + savePath);
                        HashMap<String, Object> pObj = new HashMap<String, Object>();
                        pObj.put("imgURL", savePath);
                        callUnity("OnSaveImageSuccess", pObj);
                    }else{
                        log("OnSaveImageError : " + savePath);
                        HashMap<String, Object> pObj = new HashMap<String, Object>();
                        pObj.put("imgURL", savePath);
                        callUnity("OnSaveImageError", pObj);
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }




    public static void onCheckShareAuthorizeSuccess() {
        log("OnCheckShareAuthorizeSuccess");
        callUnity("OnCheckShareAuthorizeSuccess", null);
    }

    public static void onCheckShareAuthorizeCancel(){
        log("OnCheckShareAuthorizeCancel");
        callUnity("OnCheckShareAuthorizeCancel", null);
    }

    public static void onCheckShareAuthorizeError() {
        log("OnCheckShareAuthorizeError");
        callUnity("OnCheckShareAuthorizeError", null);
    }

    public static void onShareStart() {
        log("OnShareStart");
        callUnity("OnShareStart", null);
    }

    public static void onShareResult() {
        log("OnShareResult");
        callUnity("OnShareResult", null);
    }

    public static void onShareError(Throwable throwable) {
        // Only the error text is logged; Unity receives no details of the error.
        log("OnShareError : " + throwable.toString());
        callUnity("OnShareError", null);
    }

    public static void onShareCancel() {
        log("OnShareCancel");
        callUnity("OnShareCancel", null);
    }



    private static void copyTextToClipbord(String text){
        ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService (Context.CLIPBOARD_SERVICE);
        // The clip is labelled "data" and holds the text as plain text.
        ClipData clip = ClipData.newPlainText ("data", text);
        clipboard.setPrimaryClip (clip);
    }

    /**
     * Returns the first clip item's text, or an empty string when the clipboard has no primary
     * clip.
     */
    private static String pasteTextFromClipbord(){
        ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService (Context.CLIPBOARD_SERVICE);
        if (!(clipboard.hasPrimaryClip ())) {

        } else {
            ClipData clip = clipboard.getPrimaryClip ();
            ClipData.Item item = clip.getItemAt (0);
            return item.getText ().toString ();
        }
        return "";
    }



    public static void CallOnResolutionChanged() {
        callUnity("OnResolutionChanged", null);
    }

    private static int getRealWindowWidth() {
        // Display.getMetrics gives the app's display area, which can exclude system bars.
        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(m_DisplayMetrics);
        return m_DisplayMetrics.widthPixels;
    }

    private static int getRealWindowHeight() {
        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(m_DisplayMetrics);
        return m_DisplayMetrics.heightPixels;
    }


    public static void SetIsDouYin(boolean _isDouYin){
        isDouYin = _isDouYin;
        log("设置抖音isDouYin : " + isDouYin);
    }

    /**
     * Multiplies the number of free blocks by the block size in longs, so large volumes do not
     * overflow: 1,000,000 blocks of 4096 bytes gives 4,096,000,000 bytes.
     */
    public static long getAvailableStorage(){
        File sdcardDir = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(sdcardDir.getPath());
        long blockSize = sf.getBlockSizeLong();
        long blockCount = sf.getAvailableBlocksLong();
        long availableCount = blockCount * blockSize;

        log("可用空间 "+availableCount);

        return availableCount;
    }

    public static void sendGameEvent(String jsonString) {
        log("sendGameEvent " + jsonString);
        handleEvent(Event.SendGameEvent, jsonString);
    }

    /**
     * Asks Play for review info and, on success, launches the in-app review over the game
     * activity; completion does not mean a dialog was shown, and the outcome is not reported to
     * Unity.
     */
    public static void googlePlayStoreScore(){
        ReviewManager manager = ReviewManagerFactory.create(mGameActivity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(mGameActivity, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    // The review flow has finished; the result is ignored.
                });
            } else {
                int reviewErrorCode = ((ReviewException) task.getException()).getErrorCode();
            }
        });
    }


    /**
     * Uppercase digits, so bytesToHex produces uppercase output.
     */
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Reads the device unique id property from the MediaDrm scheme given by the UUID, hashes it
     * with SHA-256 and returns the 32-byte digest as 64 uppercase hex characters. Any failure
     * returns an empty string.
     */
    private static String getWidevineId() {

        UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

        MediaDrm wvDrm = null;
        try {
            wvDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] wvBytes = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(wvBytes);
            byte[] byteData = digest.digest();
            return bytesToHex(byteData);
        } catch (Exception e) {
            log("getWidevineSN.WIDEVINE is not available " + e.toString());
            return "";
        } finally {
            // MediaDrm.close exists only from API 28; earlier versions free the object with
            // release.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (wvDrm != null) {
                    wvDrm.close();
                }
                wvDrm = null;
            } else {
                if (wvDrm != null) {
                    wvDrm.release();
                }
                wvDrm = null;
            }
        }
    }

     private static String getAndroidId() {
         // Reads the ANDROID_ID key through the content resolver of the game activity.
         return Settings.System.getString(mGameActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
     }


    /**
     * Each byte becomes two characters, high nibble first; masking with 0xFF stops sign extension,
     * so byte -1 gives v = 255 and "FF", and 0x0A gives "0A".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

}
