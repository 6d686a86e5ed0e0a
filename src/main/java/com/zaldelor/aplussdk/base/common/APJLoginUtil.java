/*
 * Runs the SDK's login and bind flows. Each one shows the loading indicator, calls APJHttp, and on
 * reply dismisses the indicator. On success the returned user is saved with a save type and close
 * mode, and on failure a toast is shown. Login failures from Google sign-in and third-party login
 * also reach the game through APJHttp's SDK callback when one is set. A Google sign-in result
 * arrives through onActivityResult and continues as a third-party login.
 */
package com.zaldelor.aplussdk.base.common;

import android.content.Intent;
import android.net.Uri;

import com.zaldelor.aplussdk.base.language.APJLanguageKey;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;
import com.zaldelor.aplussdk.base.network.APJUrls;
import com.zaldelor.aplussdk.base.network.wrapper.APJAccountListener;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;
import com.zaldelor.aplussdk.base.third.APJThirdManager;
import com.zaldelor.aplussdk.base.ui.APJLoading;
import com.zaldelor.aplussdk.base.ui.APJLoginFragment;
import com.zaldelor.aplussdk.base.ui.APJLoginFragment_CR;
import com.zaldelor.aplussdk.base.ui.APJNewDeviceFragment;
import com.zaldelor.aplussdk.base.ui.APJToastDialog;
import com.zaldelor.aplussdk.base.ui.activity.APJAppleLoginWebActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;

/**
 * 登录流程：登录框、邮箱登录、游客登录、Google / Apple / CR 第三方登录和绑定
 */
public class APJLoginUtil {

    // Google 登录界面的请求码（两个登录框相同）
    private static final int RC_GOOGLE_SIGN_IN = 9001;
    // 服务器答复：该账号在本设备首次登录，msg 为打码的邮箱，需用验证码确认
    private static final int NewDeviceCode = 3106;
    // Apple 登录页；系统属性 apj.server.url 设置时指向本机的服务器（测试和启动用）
    private static final String AppleAuthHost = "https://appleid.apple.com";

    private static APJLoginUtil instance;

    /**
     * The single instance is created on first use.
     */
    public static APJLoginUtil getInstance() {
        if (instance == null) {
            instance = new APJLoginUtil();
        }
        return instance;
    }

    /**
     * 显示登录框：CR 版为 APJLoginFragment_CR，否则为 APJLoginFragment
     */
    public static void showLoginAlert() {
        if (APJInitParam.isCR()) {
            APJLoginFragment_CR.newInstance().show();
        } else {
            APJLoginFragment.newInstance().show();
        }
    }

    /**
     * 邮箱密码登录。格式检查与注册页相同，不通过时只提示，不发请求。
     */
    public void emailLoginTap(String email, String password) {
        // The email is checked before the password, so a request with both invalid shows only the
        // email error.
        if (!APJStringUtil.isEmail(email)) {
            APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_email_3111));
            return;
        }
        if (!APJStringUtil.isPassword(password)) {
            APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_password_3112));
            return;
        }
        // The indicator is dismissed in both the success and the failure branch.
        APJLoading.showLoading();
        APJHttp.accountLogin(email, password, new APJAccountListener() {
            @Override
            public void onSuccess(APJUserModel userModel) {
                APJLoading.dismissLoading();
                // true asks for the login callback to the game. Only the bind flow below passes
                // false.
                userModel.saveToLocalAndCallback(APJSaveType.EmailLogin, APJCloseType.CloseAll, true);
                APJThirdManager.sdkEvent("login_email", false);
            }

            @Override
            public void onFail(int code, String message) {
                APJLoading.dismissLoading();
                // 新设备：登录框保持打开，再打开验证码确认页
                if (code == NewDeviceCode) {
                    // message is passed to the verification page as-is.
                    APJNewDeviceFragment.newInstance(message).show();
                } else {
                    APJToastDialog.showToast(message);
                }
            }
        });
    }

    /**
     * 游客登录（每台设备一个游客账号）
     */
    public void guestLoginTap() {
        APJLoading.showLoading();
        // The request carries no credentials, and the server chooses the guest account.
        APJHttp.guestLogin(new APJAccountListener() {
            @Override
            public void onSuccess(APJUserModel userModel) {
                APJLoading.dismissLoading();
                userModel.saveToLocalAndCallback(APJSaveType.GuestLogin, APJCloseType.CloseAll, true);
                APJThirdManager.sdkEvent("login_guest", false);
            }

            @Override
            public void onFail(int code, String message) {
                APJLoading.dismissLoading();
                APJToastDialog.showToast(message);
            }
        });
    }

    /**
     * 打开 Apple 登录网页。登录后网页跳到 apple_web_login_success?apple_user_id=…
     * （或 apple_web_login_failed），由 APJWebActivity 按 type 登录或绑定。
     */
    public void openAppleUrl(LoginOrBindType type) {
        // The bind-or-login type is sent as "state", so the redirect page can tell which action to
        // finish.
        String url = Uri.parse(APJUrls.serverUrl(AppleAuthHost) + "/auth/authorize").buildUpon()
                .appendQueryParameter("client_id", APJHttp.getSdkParam().getAppleServiceId())
                .appendQueryParameter("redirect_uri", APJUrls.baseUrl() + "/apple_web_login")
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("response_mode", "query")
                .appendQueryParameter("state", type.getValue())
                .build().toString();
        APJAppleLoginWebActivity.startWithUrl(url, type);
    }

    /**
     * 登录框转来的页面结果，只处理 Google 登录（请求码 9001）
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored here.
        if (requestCode != RC_GOOGLE_SIGN_IN) {
            return;
        }
        try {
            // getResult throws ApiException when the user cancels or sign-in fails, which moves
            // control to the catch block.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            // The Google account id and display name become the third-party uid and nickname. The
            // tracking event fires only after the login succeeds.
            startThirdLogin(APJThirdLoginType.Google, account.getId(), account.getDisplayName(), (result) -> {
                APJThirdManager.sdkEvent("login_google", false);
            });
        } catch (ApiException e) {
            // 取消或失败：提示并告诉游戏登录失败
            APJDeviceUtil.print("Google sign in fail, statusCode = " + e.getStatusCode());
            int error = APJLanguageKey.error_login_fail_3101;
            String errorMessage = APJLanguageUtil.getCodeString(error);
            APJToastDialog.showToast(errorMessage);
            // The game hears about the failure only when an SDK callback is registered.
            if (APJHttp.getSdkCallback() != null) {
                APJHttp.getSdkCallback().onApjSDKLoginFail(error, errorMessage);
            }
        }
    }

    /**
     * 第三方登录：成功后保存用户、关闭所有弹框并回调游戏，再调用 callback
     */
    public void startThirdLogin(APJThirdLoginType type, String uid, String nickname, Callback<APJUserModel> callback) {
        APJLoading.showLoading();
        APJHttp.thirdLogin(type, uid, nickname, new APJAccountListener() {
            @Override
            public void onSuccess(APJUserModel userModel) {
                APJLoading.dismissLoading();
                userModel.saveToLocalAndCallback(APJSaveType.ThirdLogin, APJCloseType.CloseAll, true);
                // callback runs after the user is saved, so it sees the stored login.
                if (callback != null) {
                    callback.callback(userModel);
                }
            }

            @Override
            public void onFail(int code, String message) {
                APJLoading.dismissLoading();
                APJToastDialog.showToast(message);
                // Unlike the email and guest flows, a third-party login failure is also reported
                // to the game.
                if (APJHttp.getSdkCallback() != null) {
                    APJHttp.getSdkCallback().onApjSDKLoginFail(code, message);
                }
            }
        });
    }

    /**
     * 绑定第三方账号：成功后保存用户、关闭所有弹框（不回调登录），再调用 callback
     */
    public void startThirdBind(APJThirdLoginType type, String uid, String nickname, Callback<APJUserModel> callback) {
        APJLoading.showLoading();
        APJHttp.thirdBind(type, uid, nickname, new APJAccountListener() {
            @Override
            public void onSuccess(APJUserModel userModel) {
                APJLoading.dismissLoading();
                APJToastDialog.showToast(APJLanguageUtil.getString("operate_success"));
                // false skips the login callback, because binding does not start a new login.
                userModel.saveToLocalAndCallback(APJSaveType.ThirdBind, APJCloseType.CloseAll, false);
                if (callback != null) {
                    callback.callback(userModel);
                }
            }

            @Override
            public void onFail(int code, String message) {
                APJLoading.dismissLoading();
                // A bind failure is only logged and shown as a toast. The game is not told.
                APJDeviceUtil.print("startThirdBind fail: " + code + " " + message);
                APJToastDialog.showToast(message);
            }
        });
    }
}
