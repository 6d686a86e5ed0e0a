/*
 * Static entry point a game calls into. It records the host Activity and the result callback,
 * checks whether initialization succeeded and whether a user is logged in, then hands the work to
 * the HTTP layer, the payment wrapper, UI fragments or the third-party manager. State is shared
 * through statics in those helpers, chiefly the Activity stored by initSDK, startLogin and
 * openAccountCenter, and the callback stored by initSDK. initSDK has to succeed before most calls
 * do anything; calls made earlier only log and return. Most results reach the game through the
 * stored callback rather than through return values.
 */
package com.zaldelor.aplussdk.base;

import android.app.Activity;
import android.content.Intent;

import com.zaldelor.aplussdk.base.common.APJAccountType;
import com.zaldelor.aplussdk.base.common.APJDeviceUtil;
import com.zaldelor.aplussdk.base.common.APJEventPlatform;
import com.zaldelor.aplussdk.base.common.APJInitParam;
import com.zaldelor.aplussdk.base.common.APJLocalUtil;
import com.zaldelor.aplussdk.base.common.APJStringUtil;
import com.zaldelor.aplussdk.base.common.APJUserModel;
import com.zaldelor.aplussdk.base.language.APJLanguageType;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;
import com.zaldelor.aplussdk.base.network.wrapper.APJSDKCallback;
import com.zaldelor.aplussdk.base.payment.APJPayWrapper;
import com.zaldelor.aplussdk.base.third.APJThirdManager;
import com.zaldelor.aplussdk.base.ui.APJAccountCenterFragment;
import com.zaldelor.aplussdk.base.ui.APJAccountCenterFragment_CR;
import com.zaldelor.aplussdk.base.ui.APJAgeFragment;
import com.zaldelor.aplussdk.base.ui.APJThirdCenterFragment;
import com.zaldelor.aplussdk.base.ui.APJToastDialog;
import com.zaldelor.aplussdk.base.ui.activity.APJWebActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class APJSDK {
    // 初始化SDK
    public static void initSDK(Activity activity, APJLanguageType languageType, APJSDKCallback callback) {
        // The callback is stored and then read back, so a null callback stops initialization here.
        // Later result paths, such as role sync and payment failure, report through this stored
        // callback.
        APJHttp.setSdkCallback(callback);
        if (APJHttp.getSdkCallback() == null) {
            APJDeviceUtil.print("please set sdk callback first!");
            return;
        }
        APJDeviceUtil.print("初始化 的Activity: " + activity.toString());
        // The saved Activity is what getActivity returns later, for example in requestReview and
        // checkNewIntent, so the caller should pass its current screen.
        APJDeviceUtil.setActivity(activity);
        // isInitialized relies on what APJHttp.initSuccess reports after this work has run through
        // mainThread.
        APJDeviceUtil.mainThread(() -> APJHttp.initSDK(languageType));
    }

    // 设置语言环境
    public static void setSDKLanguage(APJLanguageType languageType) {
        APJLanguageUtil.setLanguage(languageType);
    }

    // 判断是否初始化
    public static boolean isInitialized() {
        return APJHttp.initSuccess();
    }

    // 判断APJSDK是否登录
    public static boolean isLogin() {
        // Both checks are needed: a locally logged-in user does not count until initialization has
        // succeeded.
        return APJHttp.initSuccess() && APJUserModel.isLogin();
    }

    // 拉起SDK的登录框
    public static void startLogin(Activity activity) {
        if (!isInitialized()) {
            APJDeviceUtil.print("Please Init First!");
            return;
        }
        APJDeviceUtil.print("登录 的Activity: " + activity.toString());
        // setActivity is called before the login is dispatched, so anything that reads getActivity
        // during login sees this caller's Activity.
        APJDeviceUtil.setActivity(activity);
        APJDeviceUtil.mainThread(APJHttp::login);
    }

    // 打开SDK的个人中心
    public static void openAccountCenter(Activity activity) {
        if (!isInitialized()) {
            APJDeviceUtil.print("Please Init First!");
            return;
        }
        if (!isLogin()) {
            APJDeviceUtil.print("apj sdk not login!");
            return;
        }
        APJDeviceUtil.print("打开个人中心 的Activity: " + activity.toString());
        APJDeviceUtil.setActivity(activity);
        // In CR mode the CR panel is shown whatever the account type. Otherwise APJ accounts get
        // the account center and every other account type gets the third-party center.
        if (APJInitParam.isCR()) {
            APJDeviceUtil.mainThread(() -> APJAccountCenterFragment_CR.newInstance().show());
        } else {
            APJUserModel user = APJUserModel.currentUser();
            if (user != null) {
                if (user.getAccountType() == APJAccountType.APJ) {
                    // APJ账号
                    APJDeviceUtil.mainThread(() -> APJAccountCenterFragment.newInstance().show());
                } else {
                    // 第三方账号
                    APJDeviceUtil.mainThread(() -> APJThirdCenterFragment.newInstance().show());
                }
            } else {
                // isLogin passed but currentUser returned null, so this branch only logs and shows
                // no UI.
                APJDeviceUtil.print("openAccountCenter error: local user is null!");
            }
        }
    }

    // 获取当前登录的用户模型，未登录时返回null
    public static APJUserModel getCurrentUser() {
        // Returns null both when not logged in, which includes before initialization, and when
        // currentUser itself is null.
        if (!isLogin()) {
            APJDeviceUtil.print("please login first!");
            return null;
        }
        return APJUserModel.currentUser();
    }

    // 数据上报
    public static void syncRoleInfo(String accountId, String serverId, String serverName, String roleId, String roleName, String level) {
        if (!isLogin()) {
            APJDeviceUtil.print("apj sdk not login!");
            return;
        }
        String values = "\nAccountId:" + accountId + "\nServerId:" + serverId + "\nServerName:" + serverName + "\nRoleId:" + roleId + "\nRoleName:" + roleName + "\nLevel:" + level;
        APJDeviceUtil.print("syncRoleInfo values: " + values);
        // All six fields must be non-empty. If any one is empty, the callback gets false with the
        // full values text, and nothing is saved or sent.
        if (APJStringUtil.isEmpty(accountId) || APJStringUtil.isEmpty(serverId) || APJStringUtil.isEmpty(serverName) || APJStringUtil.isEmpty(roleId) || APJStringUtil.isEmpty(roleName) || APJStringUtil.isEmpty(level)) {
            APJHttp.getSdkCallback().onApjSDKSyncRoleInfoResult(false, "fail，有参数是空或者空字符串：" + values);
            return;
        }
        // Success is reported before the local save and the network request, so it means the input
        // passed validation, not that the server accepted it.
        APJHttp.getSdkCallback().onApjSDKSyncRoleInfoResult(true, "success");
        // 保存最新一次上报的角色信息
        Map<String, String> map = new HashMap<>();
        map.put("gAccountId", accountId);
        map.put("gServerId", serverId);
        map.put("gServerName", serverName);
        map.put("gRoleId", roleId);
        map.put("gRoleName", roleName);
        map.put("gLevel", level);
        // Saved as JSON with g-prefixed keys, e.g. {"gRoleId":"1001","gLevel":"12",...}. Each
        // valid call overwrites the previous entry.
        JSONObject json = new JSONObject(map);
        APJLocalUtil.saveGlobalString("sync_role_info_key", json.toString());
        // 请求数据上报接口
        APJHttp.syncRoleInfo(accountId, serverId, serverName, roleId, roleName, level);
        // 更新下AIHelp的用户信息
        APJThirdManager.updateAIHelpUser(roleId, roleName, serverId, serverName, accountId, level);

        // getCurrentUser repeats the login check already passed above, so null here means
        // currentUser returned null.
        APJUserModel user = APJSDK.getCurrentUser();
        if (user != null) {
            APJThirdManager.segmentIdentifyAndLinked(user.getAccountType());
        } else {
            APJDeviceUtil.print("APJUserModel currentUser() Error: local user is null!");
        }
    }

    // 购买商品
    public static void buyProduct(String uid, String productId, String cpInfo, String productCount, String priceAmount, String priceCurrency, String priceValue) {
        if (!isLogin()) {
            APJDeviceUtil.print("apj sdk not login!");
            return;
        }

        // With the age-limit flag off, the purchase goes straight to the pay wrapper. With it on
        // and no birthday recorded, an age fragment is shown that carries every purchase argument.
        // With a birthday recorded, a payment check runs, and if it fails the callback gets
        // PaymentLimitedCode with a fixed message and no purchase starts.
        if (APJHttp.getSdkParam().isOpenJapanAgeLimit()) {
            // 日本的询问年龄，弹框提示
            APJHttp.checkBirthdaySetOrNot_JP(hasBirthday -> {
                if (hasBirthday) {
                    APJHttp.checkPayment_JP(success -> {
                        if (success) {
                            // The trailing true is passed the same way on every purchase path,
                            // including the one the age fragment receives.
                            APJPayWrapper.getInstance().buyProduct(uid, productId, cpInfo, productCount, priceAmount, priceCurrency, priceValue, true);
                        } else {
                            APJHttp.getSdkCallback().onApjSDKPaymentFail(APJPayWrapper.PaymentLimitedCode, "今月の課金額はすでに上限を達していますため、制限がかけられています。来月からもう一度試みてください。");
                        }
                    });
                } else {
                    APJAgeFragment ageFragment = APJAgeFragment.newInstance();
                    ageFragment.setBuyProductInfo(uid, productId, cpInfo, productCount, priceAmount, priceCurrency, priceValue, true);
                    ageFragment.show();
                }
            });
        } else {
            APJPayWrapper.getInstance().buyProduct(uid, productId, cpInfo, productCount, priceAmount, priceCurrency, priceValue, true);
        }
    }

    // 查询接口
    public static void queryProductInfo(List<String> productIds) {
        if (!isLogin()) {
            APJDeviceUtil.print("apj sdk not login!");
            return;
        }
        // The product type is fixed to "inapp", so only that type is queried, whatever IDs are
        // passed.
        APJPayWrapper.getInstance().queryProductInfo(productIds, "inapp");
    }

    // 各种统计事件打点接口，不限制是否初始化和是否登录
    public static void trackEvent(APJEventPlatform eventPlatform, String eventName, Map<String, Object> eventValue) {
        APJThirdManager.trackEvent(eventPlatform, eventName, eventValue);
    }

    // 获取Appsflyer的深度链接信息
    public static void fetchAppsflyerDeepLinkValue() {
        if (!isInitialized()) {
            APJDeviceUtil.print("Please Init APJSDK First!");
            return;
        }
        APJThirdManager.fetchAppsflyerDeepLinkValue();
    }

    // facebook单张分享
    public static void shareFacebookPathOrUrl(String imgPathOrUrl) {
        if (!isInitialized()) {
            APJDeviceUtil.print("Please Init APJSDK First!");
            return;
        }
        APJThirdManager.shareFacebookPathOrUrl(imgPathOrUrl);
    }

    // facebook多张图片分享
    public static void shareFacebookImageList(List<String> filePathList) {
        if (!isInitialized()) {
            APJDeviceUtil.print("Please Init APJSDK First!");
            return;
        }
        APJThirdManager.shareFacebookImageList(filePathList);
    }

    // 多张图片分享功能
    public static void shareNativeList(List<String> filePathList) {
        if (!isInitialized()) {
            APJDeviceUtil.print("Please Init APJSDK First!");
            return;
        }
        APJThirdManager.shareNativeList(filePathList);
    }

    // 打开AIHelp客服
    public static void openAIHelp(String message) {
        if (!isInitialized()) {
            APJDeviceUtil.print("apj sdk not login!");
            return;
        }
        // Returns silently if no app id is configured. With an app id but no entrance id, a toast
        // asks for it, so both must be set to open the help screen.
        APJInitParam config = APJHttp.getSdkParam();
        if (APJStringUtil.isEmpty(config.getAiHelpAppId())) {
            return;
        }
        String entranceId = config.getAiHelpEntranceId();
        if (APJStringUtil.isEmpty(entranceId)) {
            APJToastDialog.showToast("请在 apj_sdk_config.json 中配置 aiHelpEntranceId。");
            return;
        }
        APJThirdManager.openAIHelp(entranceId, message);
    }

    // 转发Activity结果给第三方SDK
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // There is no initialization check, so results are forwarded even before initSDK has
        // succeeded.
        APJThirdManager.onActivityResult(requestCode, resultCode, data);
    }

    // google评分弹框
    public static void requestReview() {
        if (!isInitialized()) {
            APJDeviceUtil.print("Please Init APJSDK First!");
            return;
        }
        // Both the factory and the launch use the stored Activity. A failed request ends silently,
        // and completion of the launch flow only logs, because the review API does not report
        // whether a review was actually shown.
        ReviewManager reviewManager = ReviewManagerFactory.create(APJDeviceUtil.getActivity());
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(requestTask -> {
            if (requestTask.isSuccessful()) {
                ReviewInfo reviewInfo = requestTask.getResult();
                final Task<Void> flow = reviewManager.launchReviewFlow(APJDeviceUtil.getActivity(), reviewInfo);
                flow.addOnCompleteListener(launchTask -> APJDeviceUtil.print("requestReview() addOnCompleteListener!"));
            }
        });
    }

    // 恢复支付相关处理
    public static void onResume() {
        if (isInitialized()) {
            // Payment resume handling runs only after initialization has succeeded; before that
            // the call is a no-op.
            APJPayWrapper.getInstance().onResume();
        }
    }

    // 检查用户类型
    public static void checkUserType() {
        APJThirdManager.checkUserType();
    }

    // 获取设备ID
    public static String getDeviceId() {
        return APJDeviceUtil.getDID();
    }

    // 获取安装ID
    public static String getInstallId() {
        return APJDeviceUtil.getPID();
    }

    // 打开网页链接
    public static void openWebUrl(String urlStr) {
        if (isInitialized()) {
            APJWebActivity.startWithUrl(urlStr);
        }
    }

    // 注销登录
    public static void logout() {
        if (isLogin()) {
            // When no one is logged in this does nothing, so no logout result reaches the
            // callback.
            APJHttp.sdkLogoutWithCallback();
        }
    }

    // 单独获取保存的DeepLink查询结果,只获取一次，获取后会自动删除
    public static String checkSingularDeeplink() {
        // 获取一次缓存的DeepLink参数后清除
        String deepLink = APJLocalUtil.getGlobalString("Singular_deeplink_key", "");
        // Reading overwrites the key with an empty string, so a second call returns "" until a new
        // deep link is stored. The default is also "" when nothing was saved.
        if (!APJStringUtil.isEmpty(deepLink)) {
            APJLocalUtil.saveGlobalString("Singular_deeplink_key", "");
        }
        return deepLink;
    }

    // 处理新的Intent，包含推送标识时上报通知事件
    public static void checkNewIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            boolean hasDeliveredPriority = false;
            // Every extra key is checked for a substring match. Any key containing
            // google.delivered_priority marks the intent as a notification open, and that event is
            // reported even before initialization.
            for (String key : intent.getExtras().keySet()) {
                if (key.contains("google.delivered_priority")) {
                    hasDeliveredPriority = true;
                }
            }
            if (hasDeliveredPriority) {
                APJThirdManager.processNotifyEvent();
            }
        }
        if (isInitialized()) {
            Activity activity = APJDeviceUtil.getActivity();
            if (activity != null) {
                // setIntent runs whenever initialization succeeded and an Activity is stored, even
                // if the intent passed in is null. Afterwards getIntent on that Activity returns
                // this intent when the third-party manager's checkNewIntent runs.
                activity.setIntent(intent);
                APJThirdManager.checkNewIntent();
            }
        }
    }

    /**
     * A constant string returned regardless of initialization or login state.
     */
    public static String getSDKVersion() {
        return "3.2.0";
    }
}
