/*
 * Unity launch activity that links SdkManager events to the APJSDK and sends APJSDK results back.
 * Init registers a single static listener for the events APJSDK can serve. That listener reads
 * each event's JSON and calls the matching APJSDK method. mSdkCallback is passed to APJSDK.initSDK
 * and converts every result into an SdkManager static call. Lifecycle hooks forward activity
 * results, resume and new intents to APJSDK after the Unity activity has handled them.
 */
package com.game.adapter;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zaldelor.aplussdk.base.APJSDK;
import com.zaldelor.aplussdk.base.common.APJEventPlatform;
import com.zaldelor.aplussdk.base.common.APJUserModel;
import com.zaldelor.aplussdk.base.language.APJLanguageType;
import com.zaldelor.aplussdk.base.network.wrapper.APJSDKCallback;
import com.zaldelor.aplussdk.base.third.APJShareResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏的启动Activity: joins SdkManager (Unity side) and APJSDK.
 * SdkManager events go to APJSDK through sEventListener; APJSDK callbacks come back to
 * SdkManager's onXxx statics through mSdkCallback.
 */
public class GameActivity extends UnityPlayerActivity {

    /**
     * The events that have an APJSDK counterpart. The others stay unregistered, so SdkManager's
     * Unity fallbacks (OnSdkLogin, OnSdkLogout, OnCheckAppUpdate) still apply to them.
     */
    private static final SdkManager.Event[] SDK_EVENTS = {
            SdkManager.Event.Login, SdkManager.Event.Logout, SdkManager.Event.Purchase,
            SdkManager.Event.QueryProductInfo, SdkManager.Event.OnRoleInfo, SdkManager.Event.OnEnterServer,
            SdkManager.Event.OnCreateRoleInfo, SdkManager.Event.TrackEvent, SdkManager.Event.AccountCenter,
            SdkManager.Event.CustomerService, SdkManager.Event.CheckUserType, SdkManager.Event.OpenShare,
            SdkManager.Event.StartShare,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity registers itself with SdkManager so SdkManager can later call Init on it.
        SdkManager.SetGameActivity(this);
    }

    /**
     * Called by SdkManager.init. The one static listener is removed before it is added, so a
     * repeated init does not make each event run twice.
     * initJson may carry "language" (an APJLanguageType value such as "ja"); anything else is EN.
     */
    public void Init(String initJson) {
        // Removing and then adding keeps exactly one copy of the listener for each event.
        for (SdkManager.Event evt : SDK_EVENTS) {
            SdkManager.unregisterEvent(evt, sEventListener);
            SdkManager.registerEvent(evt, sEventListener);
        }
        String language = "";
        try {
            // optString gives "" when the key is absent. Malformed JSON is caught below and also
            // leaves language as "".
            language = initJson == null ? "" : new JSONObject(initJson).optString("language");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The SDK is initialised last, after the listeners are in place, so events raised once it
        // is ready are handled.
        APJSDK.initSDK(this, APJLanguageType.getType(language), mSdkCallback);
    }

    // SdkManager事件 -> APJSDK
    private static final SdkManager.EventListener sEventListener = new SdkManager.EventListener() {
        @Override
        public void handleEvent(SdkManager.Event evt, JSONObject result) throws JSONException {
            switch (evt) {
                case Login:
                    // Screens are opened on UnityPlayer.currentActivity because this listener is
                    // static and holds no activity.
                    APJSDK.startLogin(UnityPlayer.currentActivity);
                    break;
                case Logout:
                    APJSDK.logout();
                    break;
                case Purchase:
                    // Every field is read with optString, so a missing field reaches the SDK as ""
                    // rather than raising an error.
                    APJSDK.buyProduct(result.optString("uid"), result.optString("productId"), result.optString("cpInfo"),
                            result.optString("productCount"), result.optString("priceAmount"),
                            result.optString("priceCurrency"), result.optString("priceValue"));
                    break;
                case QueryProductInfo:
                    // getJSONArray throws JSONException when "productIds" is missing. handleEvent
                    // passes that exception on to its caller.
                    APJSDK.queryProductInfo(toList(result.getJSONArray("productIds")));
                    break;
                case OnRoleInfo:
                case OnEnterServer:
                case OnCreateRoleInfo:
                    // The role-info, enter-server and create-role events all send the same six
                    // fields to one sync call.
                    APJSDK.syncRoleInfo(result.optString("accountId"), result.optString("serverId"),
                            result.optString("serverName"), result.optString("roleId"),
                            result.optString("roleName"), result.optString("level"));
                    break;
                case TrackEvent:
                    // platform: APJEventPlatform name, e.g. "AppsflyerEvent"
                    Map<String, Object> values = new HashMap<>();
                    JSONObject valueJson = result.optJSONObject("eventValue");
                    if (valueJson != null) {
                        Iterator<String> keys = valueJson.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // get keeps each value's JSON type (number, boolean, nested object)
                            // instead of turning it into a string.
                            values.put(key, valueJson.get(key));
                        }
                    }
                    // valueOf throws IllegalArgumentException for a platform name that is not an
                    // APJEventPlatform constant, and a missing "platform" or "eventName" throws
                    // JSONException.
                    APJSDK.trackEvent(APJEventPlatform.valueOf(result.getString("platform")),
                            result.getString("eventName"), values);
                    break;
                case AccountCenter:
                    APJSDK.openAccountCenter(UnityPlayer.currentActivity);
                    break;
                case CustomerService:
                    // This case is the only one here that accepts a null payload.
                    APJSDK.openAIHelp(result == null ? "" : result.optString("message"));
                    break;
                case CheckUserType:
                    APJSDK.checkUserType();
                    break;
                case OpenShare:
                    // 单张: 本地路径或Url
                    APJSDK.shareFacebookPathOrUrl(result.getString("imgURL"));
                    break;
                case StartShare:
                    // 多张: platform "facebook" 分享到Facebook, 其他走系统分享
                    List<String> images = toList(result.getJSONArray("imgList"));
                    // The match ignores case, and a missing platform reads as "", which selects
                    // the system share.
                    if ("facebook".equalsIgnoreCase(result.optString("platform"))) {
                        APJSDK.shareFacebookImageList(images);
                    } else {
                        APJSDK.shareNativeList(images);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Converts a JSON array to strings in order. An empty array gives an empty list.
     */
    private static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    // APJSDK回调 -> SdkManager
    private final APJSDKCallback mSdkCallback = new APJSDKCallback() {
        @Override
        public void onApjSDKInitSuccess() {
            // The device id is passed to SdkManager before the init-success notice, so it is
            // already set when that notice arrives.
            SdkManager.getDeviceId(APJSDK.getDeviceId());
            SdkManager.onInitSucc();
        }

        @Override
        public void onApjSDKLoginSuccess(APJUserModel userModel) {
            // The account type is sent by name, together with the install id from the SDK.
            SdkManager.onLoginSucc(userModel.getUserId(), userModel.getToken(),
                    userModel.getAccountType().getName(), APJSDK.getInstallId());
        }

        @Override
        public void onApjSDKLoginFail(int code, String message) {
            SdkManager.log("onApjSDKLoginFail " + code + " " + message);
            SdkManager.onLoginFailed(code);
        }

        @Override
        public void onApjSDKLogoutSuccess() {
            SdkManager.onLogoutSucc();
        }

        @Override
        public void onApjSDKAccountDeleteSuccess() {
            SdkManager.log("onApjSDKAccountDeleteSuccess");
        }

        @Override
        public void onApjSDKSyncRoleInfoResult(boolean success, String message) {
            SdkManager.log("onApjSDKSyncRoleInfoResult " + success + " " + message);
        }

        @Override
        public void onApjSDKPaymentSuccess(String productId, String apjOrderId, String cpOrderId) {
            // Only the game's own order id goes back to SdkManager. The product id and the SDK
            // order id are not passed on.
            SdkManager.onPurchaseSucc(cpOrderId);
        }

        @Override
        public void onApjSDKPaymentFail(int code, String message) {
            SdkManager.log("onApjSDKPaymentFail " + code + " " + message);
            SdkManager.onPurchaseFailed(code);
        }

        @Override
        public void onApjSDKQueryProductInfoResult(boolean success, String productsJson) {
            if (success) {
                SdkManager.OnQueryProductSuccess(productsJson);
            } else {
                SdkManager.log("onApjSDKQueryProductInfoResult fail " + productsJson);
                SdkManager.OnQueryProductFail();
            }
        }

        @Override
        public void onApjSDKUserType(int userType, String message) {
            SdkManager.log("onApjSDKUserType " + userType + " " + message);
            // The user type is stored directly in SdkManager's static field and no event is
            // raised.
            SdkManager.userType = userType;
        }

        @Override
        public void onApjSDKShareResult(APJShareResult shareResult) {
            // Cancel and fail each have their own callback. Every other result counts as a
            // finished share.
            if (shareResult == APJShareResult.ShareCancel) {
                SdkManager.onShareCancel();
            } else if (shareResult == APJShareResult.ShareFail) {
                SdkManager.onShareError(new Exception("share fail"));
            } else {
                // ShareSuccess, NativeShareFinish
                SdkManager.onShareResult();
            }
        }

        @Override
        public void onApjSDKFetchAppsflyerDeepLinkValueSuccess(String deepLinkValue) {
            SdkManager.log("onApjSDKFetchAppsflyerDeepLinkValueSuccess " + deepLinkValue);
        }

        @Override
        public void onApjSDKReceiveNotifyToken(String token) {
            SdkManager.log("onApjSDKReceiveNotifyToken " + token);
        }

        @Override
        public void onApjBindAPJAccountSuccess(String email) {
            SdkManager.log("onApjBindAPJAccountSuccess " + email);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results reach APJSDK after Unity's own handling, which covers sign-in screens
        // it started.
        APJSDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        APJSDK.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        APJSDK.checkNewIntent(intent);
    }
}
