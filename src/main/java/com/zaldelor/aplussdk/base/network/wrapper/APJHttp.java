/*
 * Loads the SDK config, runs a one-time init that may show a protocol dialog and a consent dialog,
 * and then serves login, registration, verification-code, binding, deletion, role sync, order and
 * purchase-report calls as static methods. Nearly every request method builds a string map, posts
 * it through APJRequest to an endpoint often picked by APJInitParam.isCR(), and forwards the
 * outcome to a listener, a Callback or the host's sdkCallback. The static sdkCallback and sdkParam
 * are shared by all methods, so setSdkCallback and initSDK have to run before the others;
 * initSuccess() reports whether both are set and init has finished. Several flows keep flags in
 * APJLocalUtil global strings so that later calls can answer without asking the server.
 */
package com.zaldelor.aplussdk.base.network.wrapper;

import android.util.Base64;
import android.util.Log;

import cn.thinkingdata.analytics.TDAnalytics;

import com.android.billingclient.api.Purchase;
import com.zaldelor.aplussdk.base.APJSDK;
import com.zaldelor.aplussdk.base.common.APJCloseType;
import com.zaldelor.aplussdk.base.common.APJDeviceUtil;
import com.zaldelor.aplussdk.base.common.APJInitParam;
import com.zaldelor.aplussdk.base.common.APJLocalUtil;
import com.zaldelor.aplussdk.base.common.APJLoginUtil;
import com.zaldelor.aplussdk.base.common.APJSaveType;
import com.zaldelor.aplussdk.base.common.APJSendCodeType;
import com.zaldelor.aplussdk.base.common.APJStringUtil;
import com.zaldelor.aplussdk.base.common.APJThirdLoginType;
import com.zaldelor.aplussdk.base.common.APJUserModel;
import com.zaldelor.aplussdk.base.common.Callback;
import com.zaldelor.aplussdk.base.common.LoginOrBindType;
import com.zaldelor.aplussdk.base.language.APJLanguageType;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;
import com.zaldelor.aplussdk.base.network.APJErrorModel;
import com.zaldelor.aplussdk.base.network.APJRequest;
import com.zaldelor.aplussdk.base.network.APJRequestCallback;
import com.zaldelor.aplussdk.base.network.APJResponseModel;
import com.zaldelor.aplussdk.base.network.APJUrls;
import com.zaldelor.aplussdk.base.payment.APJBillingSecurity;
import com.zaldelor.aplussdk.base.payment.APJPayWrapper;
import com.zaldelor.aplussdk.base.third.APJThirdManager;
import com.zaldelor.aplussdk.base.ui.APJBaseFragment;
import com.zaldelor.aplussdk.base.ui.APJConfirmDialog;
import com.zaldelor.aplussdk.base.ui.APJLoading;
import com.zaldelor.aplussdk.base.ui.APJProtocolDialog;
import com.zaldelor.aplussdk.base.ui.APJToastDialog;
import com.zaldelor.aplussdk.base.ui.activity.APJWebActivity;
import com.appsflyer.AppsFlyerLib;
import com.auth0.android.jwt.JWT;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class APJHttp {

    /**
     * Host-supplied receiver for results such as logout, account deletion, payment failure and
     * user type; set through setSdkCallback and read through getSdkCallback by the flows below.
     */
    private static APJSDKCallback sdkCallback;//使用者提供的回调
    /**
     * Assigned by initSDK from APJInitParam.getConfigParam(); later methods read channel ids, keys
     * and the stored role level from it.
     */
    private static APJInitParam sdkParam;
    /**
     * Set to true only inside initRequestSuccess, just before the third-party init and success
     * delivery; once it is true, a later initSDK skips straight to performInitSuccess.
     */
    private static boolean initSuccess = false;//是否初始化成功
    /**
     * Raised just before the init work and lowered after initRequestSuccess returns, so a second
     * initSDK during that stretch returns at once.
     */
    private static boolean isInitializing = false;//是否初始化中以免重复初始化

    /**
     * Returns the field even when it is null and only logs an error, so callers that dereference
     * the result depend on setSdkCallback having been called.
     */
    public static APJSDKCallback getSdkCallback() {
        if (sdkCallback == null) {
            Log.e("APJSDKLogger", "getSdkCallback() is null !");
        }
        return sdkCallback;
    }

    /**
     * Logs at debug level and still returns null until initSDK has loaded the config.
     */
    public static APJInitParam getSdkParam() {
        if (sdkParam == null) {
            Log.d("APJSDKLogger", "getSdkParam() is null !");
        }
        return sdkParam;
    }

    public static void setSdkCallback(APJSDKCallback sdkCallback) {
        APJHttp.sdkCallback = sdkCallback;
    }

    //判断初始化是否成功，同时保证运行期间callback和param都不为空
    public static boolean initSuccess() {
        // All three conditions are required; the flag alone would not catch a host that never set
        // the callback. Example: flag true but sdkCallback null prints the hint and returns false,
        // so initSDK takes the full init path again and performInitSuccess then does nothing.
        if (sdkCallback == null || sdkParam == null) {
            APJDeviceUtil.print("please set apj sdk callback and sdkParams can not be null!");
        }
        return initSuccess && sdkCallback != null && sdkParam != null;
    }

    //初始化Request请求成功
    private static void performInitSuccess() {
        //在需要GDPR的情况下，如果第一次还没显示协议，就显示协议，否则直接跳过到callback
        if (getSdkCallback() != null) {
            // Runs only when a host callback exists. GDPR users get a consent prompt once, gated
            // by the google_alert_showed flag; other users skip the AppsFlyer init here and go
            // straight to the success callback.
            if (getSdkParam().isGDPRUser()) {
                // An empty flag means the prompt was never answered; either button writes true, so
                // the prompt does not reappear on later inits.
                if (APJStringUtil.isEmpty(APJLocalUtil.getGlobalString("google_alert_showed", ""))) {
                    // The dialog opens after an 800 ms delay. Each answer records the choice in
                    // google_permission, closes the dialog, inits AppsFlyer and delivers init
                    // success 500 ms later.
                    APJDeviceUtil.delay(800, () -> APJConfirmDialog.show(APJLanguageUtil.getString("google_ad_title"), APJLanguageUtil.getString("google_ad_info"), APJLanguageUtil.getString("google_ad_yes"), APJLanguageUtil.getString("google_ad_no"), new APJConfirmAndCancelListener() {
                            @Override
                            public void onConfirmTap() {//用户同意
                                APJLocalUtil.saveGlobalString("google_alert_showed", "true");
                                // The choice is saved before initAppsFlyer is called, so the
                                // stored value is already in place when that call starts.
                                APJLocalUtil.saveGlobalString("google_permission", "true");
                                APJConfirmDialog.dismissDialog();
                                APJThirdManager.initAppsFlyer(APJDeviceUtil.getActivity());
                                APJDeviceUtil.delay(500, APJThirdManager::processInitSuccessCallback);
                            }

                            @Override
                            public void onCancelTap() {//用户不同意
                                APJLocalUtil.saveGlobalString("google_alert_showed", "true");
                                // Declining writes false but still inits AppsFlyer and completes
                                // init; the answer is carried only by the saved google_permission
                                // value.
                                APJLocalUtil.saveGlobalString("google_permission", "false");
                                APJConfirmDialog.dismissDialog();
                                APJThirdManager.initAppsFlyer(APJDeviceUtil.getActivity());
                                APJDeviceUtil.delay(500, APJThirdManager::processInitSuccessCallback);
                            }
                        }));
                } else {
                    // The prompt was answered on an earlier run, so the AppsFlyer init and the
                    // success callback happen at once, without delays.
                    APJThirdManager.initAppsFlyer(APJDeviceUtil.getActivity());
                    APJThirdManager.processInitSuccessCallback();
                }
            } else {
                // Non-GDPR path: no consent prompt and no AppsFlyer init from this method.
                APJThirdManager.processInitSuccessCallback();
            }
        }
    }

    /**
     * 第一步：初始化接口
     *
     * @param languageType 语言类型
     */
    public static void initSDK(APJLanguageType languageType) {
        //初始化中则跳过，避免重复初始化
        if (isInitializing) {
            return;
        }
        // The config is reloaded on every call, before the success check; a null config stops init
        // with a hint and leaves initSuccess unchanged.
        sdkParam = APJInitParam.getConfigParam();
        if (sdkParam == null) {
            APJDeviceUtil.print("please check apj_sdk_config.json and values!");
            return;
        }
        //如果初始化成功标识为成功，绕过Request直接回调
        if (initSuccess()) {
            // A repeat call after a finished init changes no language and shows no protocol
            // dialog; it only repeats the GDPR check and the success delivery.
            performInitSuccess();
        } else {//初始化请求
            // The language is set before any dialog is built, so strings fetched later through
            // APJLanguageUtil, such as the consent texts, use it.
            APJLanguageUtil.setLanguage(languageType);
            HashMap<String, String> params = new HashMap<>();
            addCommonParam(params);
            // Set before the try so that the guard at the top covers the synchronous part of
            // initRequestSuccess; a protocol dialog left waiting for the user does not keep it
            // raised.
            isInitializing = true;
            try {
                // The agreement and privacy URLs from the config are stored in global strings and
                // packed into a JSON object that initRequestSuccess treats as init data, so the
                // protocol decision rests on config values alone.
                APJLocalUtil.saveGlobalString("CR_Term_url_Key", sdkParam.getUserAgreementUrl());
                APJLocalUtil.saveGlobalString("CR_Privacy_url_Key", sdkParam.getPrivacyPolicyUrl());
                JSONObject result = new JSONObject();
                result.put("userAgreementUrl", sdkParam.getUserAgreementUrl());
                result.put("privacyPolicyUrl", sdkParam.getPrivacyPolicyUrl());
                initRequestSuccess(result);
                isInitializing = false;
                // Reached only when the steps above finished without an exception.
                APJPayWrapper.getInstance();
            } catch (Exception e) {
                // Exceptions from building the JSON or from the init steps are printed and not
                // passed to the host.
                e.printStackTrace();
            }
        }
    }

    //初始化成功接口，第一步接口调用成功后执行这个操作
    private static void initRequestSuccess(JSONObject data) {
        //根据初始化接口的返回值判断是否显示协议，如果有协议则显示，如果没有则不用显示
        if (APJProtocolDialog.needShowProtocol(data)) {
            // When needShowProtocol says yes, success waits for the dialog's completion lambda;
            // initSuccess stays false until then.
            APJProtocolDialog.show(data, () -> {
                //初始化成功,并显示完协议回调
                initSuccess = true;
                APJThirdManager.init(APJDeviceUtil.getActivity());
                performInitSuccess();
            });
        } else {
            //初始化成功
            initSuccess = true;
            // Same order as the protocol branch: set the flag, init third parties, then deliver
            // success.
            APJThirdManager.init(APJDeviceUtil.getActivity());
            performInitSuccess();
        }
    }

    //启动登录流程
    public static void login() {
        // APJSDK.isLogin() chooses between a silent token login and the login UI; a failed silent
        // login also falls back to the UI.
        if (APJSDK.isLogin()) {//如果有Token,自动登录
            tokenAutoLogin(new APJAccountListener() {
                @Override
                public void onSuccess(APJUserModel userModel) {
                    //自动登录成功
                    userModel.saveToLocalAndCallback(APJSaveType.AutoLogin, APJCloseType.CloseAll, true);
                    // The login_auto event is sent after the user model has been saved and
                    // delivered with AutoLogin and CloseAll.
                    APJThirdManager.sdkEvent("login_auto", false);
                }

                @Override
                public void onFail(int errorCode, String errorMessage) {
                    //自动登录失败
                    APJLoginUtil.showLoginAlert();
                }
            });
        } else {//如果没有Token,显示登录页面
            APJLoginUtil.showLoginAlert();
        }
    }

    /**
     * 发送验证码接口
     *
     * @param codeType 验证码用途，可分两类；一类为用户登录、绑定或更换绑定邮箱时使用，另一类为用户自己账号发生变化使用。后者无需使用邮箱参数，集合在此枚举中
     * @param email    用户邮箱，在用户邮箱变化时使用。如登录时传参参数
     */
    public static void sendVerifyCode(APJSendCodeType codeType, String email, APJSendCodeListener listener) {
        Map<String, String> params = new HashMap<>();
        // Only the app language is always sent; the device common params are not added to this
        // request.
        params.put("appLanguage", APJLanguageUtil.currentLanguageType().getValue());
        String method;
        // TokenCode sends neither email nor codeType and uses the token endpoint; every other type
        // posts the email plus the numeric getCodeType() value to the passport endpoint.
        if (codeType == APJSendCodeType.TokenCode) {
            method = "/api/user/v1/get_verify_code_with_token";
        } else {
            params.put("email", email);
            params.put("codeType", String.valueOf(codeType.getCodeType()));
            method = "/api/user/v1/passport_verify_code";
        }
        APJRequest.post(method, params, new APJRequestCallback() {
            @Override
            public void onSuccess(APJResponseModel response) {
                listener.onSuccess();
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                listener.onFail(errorModel.getErrorCode(), errorModel.getErrorMsg());
            }
        });
    }

    /**
     * 注册接口
     *
     * @param email      用户邮箱
     * @param password   账号密码
     * @param verifyCode 验证码，可从【获取验证码】接口来获取，验证码有时效性
     */
    public static void register(String email, String password, String verifyCode, APJAccountListener listener) {
        Map<String, String> params = new HashMap<>();
        // Register sends the device common params plus the email, the encrypted password and the
        // code; the raw password never goes into the map.
        addCommonParam(params);
        params.put("email", email);
        params.put("password", APJStringUtil.encryptPassword(password));
        params.put("verifyCode", verifyCode);
        APJRequest.post("/api/user/v1/passport_register", params, new APJRequestCallback() {
            @Override
            public void onSuccess(APJResponseModel response) {
                // The response data object is wrapped in APJUserModel and handed to the listener;
                // in this class only login() then calls saveToLocalAndCallback on such a model.
                listener.onSuccess(new APJUserModel(response.getDataObject()));
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                listener.onFail(errorModel.getErrorCode(), errorModel.getErrorMsg());
            }
        });
    }

    /**
     * 确认新设备接口
     *
     * @param verifyCode 验证码，可从【获取验证码】接口来获取
     */
    public static void confirmNewDevice(String verifyCode, APJAccountListener listener) {
        Map<String, String> params = new HashMap<>();
        addCommonParam(params);
        // Confirms a device with just the code and the device fields; the returned user model
        // reaches the listener the same way as after a login.
        params.put("verifyCode", verifyCode);
        APJRequest.post("/api/user/v1/confirm_verify_code", params, new APJRequestCallback() {
            @Override
            public void onSuccess(APJResponseModel response) {
                listener.onSuccess(new APJUserModel(response.getDataObject()));
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                listener.onFail(errorModel.getErrorCode(), errorModel.getErrorMsg());
            }
        });
    }

    //更改密码接口
    public static void updatePassword(String email, String password, String verifyCode, Callback<Boolean> callback) {
        // No device common params are added here; the password is encrypted as in register.
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("verifyCode", verifyCode);
        params.put("password", APJStringUtil.encryptPassword(password));
        APJRequest.post("/api/user/v1/passport_forget_password", params, new APJRequestCallback() {
            @Override
            public void onSuccess(APJResponseModel response) {
                callback.callback(true);
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                // A failure reports false and also shows the server message as a toast, so callers
                // do not have to show it themselves.
                callback.callback(false);
                APJToastDialog.showToast(errorModel.getErrorMsg());
            }
        });
    }

    /**
     * 用户登录接口
     *
     * @param email    用户邮箱
     * @param password 账号密码
     */
    public static void accountLogin(String email, String password, APJAccountListener listener) {
        Map<String, String> params = new HashMap<>();
        addCommonParam(params);
        params.put("email", email);
        // Email login sends the same device fields and encrypted password as register, without the
        // verification code.
        params.put("password", APJStringUtil.encryptPassword(password));
        APJRequest.post("/api/user/v1/passport_login", params, new APJRequestCallback() {
            @Override
            public void onSuccess(APJResponseModel response) {
                listener.onSuccess(new APJUserModel(response.getDataObject()));
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                listener.onFail(errorModel.getErrorCode(), errorModel.getErrorMsg());
            }
        });
    }

    //token登录接口
    private static void tokenAutoLogin(APJAccountListener listener) {
        HashMap<String, String> params = new HashMap<>();
        addCommonParam(params);
        // Private helper for login(); only the device fields are posted, to an endpoint chosen by
        // isCR().
        APJRequest.post(APJInitParam.isCR() ? APJUrls.APJTokenAutoLogin_CR : APJUrls.APJTokenAutoLogin, params, new APJRequestCallback() {
            @Override
            public void onSuccess(APJResponseModel response) {
                listener.onSuccess(new APJUserModel(response.getDataObject()));
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                //客户端请求失败
                listener.onFail(errorModel.getErrorCode(), errorModel.getErrorMsg());
            }
        });
    }

    /**
     * 重置密码接口
     *
     * @param verifyCode  验证码，可从【获取验证码】接口来获取，验证码有时效性
     * @param newPassword 新密码
     */
    public static void resetPassword(String verifyCode, String newPassword, APJAccountListener listener) {
        // Sends only the code and the encrypted new password, without device fields; the listener
        // receives the returned user model.
        Map<String, String> params = new HashMap<>();
        params.put("verifyCode", verifyCode);
        params.put("password", APJStringUtil.encryptPassword(newPassword));
        APJRequest.post("/api/user/v1/passport_reset_password", params, new APJRequestCallback() {
            @Override
            public void onSuccess(APJResponseModel response) {
                listener.onSuccess(new APJUserModel(response.getDataObject()));
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                listener.onFail(errorModel.getErrorCode(), errorModel.getErrorMsg());
            }
        });
    }

    /**
     * 重置邮箱接口
     *
     * @param verifyCode      旧邮箱的验证码，可从【获取验证码】接口来获取，验证码有时效性
     * @param newEmail        新的邮箱地址
     * @param newVerifyCode   新邮箱的验证码
     */
    public static void resetEmail(String verifyCode, String newEmail, String newVerifyCode, APJAccountListener listener) {
        Map<String, String> params = new HashMap<>();
        // The old-mailbox code and the new-mailbox code go in one request; none of these values is
        // encrypted.
        params.put("verifyCode", verifyCode);
        params.put("newEmail", newEmail);
        params.put("newVerifyCode", newVerifyCode);
        APJRequest.post("/api/user/v1/reset_email", params, new APJRequestCallback() {
            @Override
            public void onSuccess(APJResponseModel response) {
                listener.onSuccess(new APJUserModel(response.getDataObject()));
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                listener.onFail(errorModel.getErrorCode(), errorModel.getErrorMsg());
            }
        });
    }

    //游客登录接口
    public static void guestLogin(APJAccountListener listener) {
        HashMap<String, String> params = new HashMap<>();
        addCommonParam(params);
        // Guest login posts only the device common params, to an endpoint chosen by isCR().
        APJRequest.post(APJInitParam.isCR() ? APJUrls.APlusGuestLogin_CR : APJUrls.APlusGuestLogin, params, new APJRequestCallback() {
            @Override
            public void onSuccess(APJResponseModel response) {
                listener.onSuccess(new APJUserModel(response.getDataObject()));
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                //客户端请求失败
                listener.onFail(errorModel.getErrorCode(), errorModel.getErrorMsg());
            }
        });
    }

    /**
     * 游客账号关联邮箱
     *
     * @param email      用户邮箱
     * @param password   账号密码
     * @param verifyCode 验证码，可从【获取验证码】接口来获取，验证码有时效性
     */
    public static void linkAPJAccount(String email, String password, String verifyCode, APJAccountListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("verifyCode", verifyCode);
        params.put("password", APJStringUtil.encryptPassword(password));
        // Unlike register, linking sends no device fields, and its URL does not depend on isCR().
        APJRequest.post(APJUrls.LinkAPJAccount, params, new APJRequestCallback() {
            @Override
            public void onSuccess(APJResponseModel response) {
                listener.onSuccess(new APJUserModel(response.getDataObject()));
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                listener.onFail(errorModel.getErrorCode(), errorModel.getErrorMsg());
            }
        });
    }

    //注销的回调方法
    public static void sdkLogoutWithCallback() {
        // The logout event is sent before local user info is cleared; then all SDK fragments
        // close, and the host gets onApjSDKLogoutSuccess 250 ms later, or nothing if no callback
        // is set.
        APJThirdManager.sdkEvent("account_logout", false);//log
        APJUserModel.clearAllLocalUserInfo();
        APJBaseFragment.closeAll();
        if (getSdkCallback() != null) {
            APJDeviceUtil.delay(250, () -> getSdkCallback().onApjSDKLogoutSuccess());
        }
    }

    //删除账号接口
    public static void sdkDelete() {
        // Deletion takes two confirmations: confirming this first prompt leads to
        // showSecondConfirm, and cancelling at either step only dismisses the dialog.
        APJConfirmDialog.show(APJLanguageUtil.getString("delete_account"), APJLanguageUtil.getString("delete_account_content"), new APJConfirmAndCancelListener() {
            @Override
            public void onConfirmTap() {
                showSecondConfirm();
            }

            @Override
            public void onCancelTap() {
                APJConfirmDialog.dismissDialog();
            }
        });
    }

    private static void showSecondConfirm() {
        // Calls update on the dialog shown by sdkDelete, giving it the second warning text and a
        // listener whose confirm sends the delete request.
        APJConfirmDialog.update(APJLanguageUtil.getString("second_apply_content"), APJLanguageUtil.getString("delete_account"), new APJConfirmAndCancelListener() {
            @Override
            public void onConfirmTap() {
                deleteRequest();
            }

            @Override
            public void onCancelTap() {
                APJConfirmDialog.dismissDialog();
            }
        });
    }

    private static void deleteRequest() {
        Map<String, String> params = new HashMap<>();
        // cpExtInfo is sent as an empty string, and the dialog's loading state is shown while the
        // request runs.
        params.put("cpExtInfo", "");
        APJConfirmDialog.showLoading();
        APJRequest.post(APJInitParam.isCR() ? APJUrls.DeleteAccount_CR : APJUrls.DeleteAccount, params, new APJRequestCallback() {
            @Override
            public void onSuccess(APJResponseModel response) {
                // Order on success: log the event, close the loading state and the dialog, run the
                // full logout, then call onApjSDKAccountDeleteSuccess after 250 ms; both host
                // callbacks use the same 250 ms delay, and the logout one is scheduled first.
                APJThirdManager.sdkEvent("account_delete", false);
                APJConfirmDialog.dismissLoading();
                APJConfirmDialog.dismissDialog();
                sdkLogoutWithCallback();
                APJDeviceUtil.delay(250, () -> getSdkCallback().onApjSDKAccountDeleteSuccess());
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                APJConfirmDialog.dismissLoading();
                // On failure the dialog stays open and shows the error message as a toast, so the
                // user can confirm again.
                APJConfirmDialog.showToast(errorModel.getErrorMsg());
            }
        });
    }

    /**
     * 第三方登录接口
     *
     * @param thirdLoginType 第三方登录类型
     * @param thirdUID       第三方登录的用户id
     * @param thirdPartyNickname       第三方登录的用户名
     */
    public static void thirdLogin(APJThirdLoginType thirdLoginType, String thirdUID, String thirdPartyNickname, APJAccountListener listener) {
        Map<String, String> params = new HashMap<>();
        addCommonParam(params);
        // thirdPartyType carries the enum's numeric value as a string.
        params.put("thirdPartyType", String.valueOf(thirdLoginType.getValue()));
        params.put("thirdPartyUserId", thirdUID);
        // A null nickname becomes an empty string, so the map never holds null here; thirdUID is
        // sent as given.
        params.put("thirdPartyNickname", thirdPartyNickname == null ? "" : thirdPartyNickname);
        APJRequest.post(APJInitParam.isCR() ? APJUrls.ThirdLogin_CR : APJUrls.ThirdLogin, params, new APJRequestCallback() {
            @Override
            public void onSuccess(APJResponseModel response) {
                listener.onSuccess(new APJUserModel(response.getDataObject()));
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                listener.onFail(errorModel.getErrorCode(), errorModel.getErrorMsg());
            }
        });
    }

    /**
     * CR第三方账号绑定
     *
     * @param thirdLoginType 第三方登录类型
     * @param thirdUID       第三方登录的用户id
     * @param thirdPartyNickname       第三方登录的用户名
     */
    public static void thirdBind(APJThirdLoginType thirdLoginType, String thirdUID, String thirdPartyNickname, APJAccountListener listener) {
        Map<String, String> params = new HashMap<>();
        addCommonParam(params);
        params.put("thirdPartyType", String.valueOf(thirdLoginType.getValue()));
        params.put("thirdPartyUserId", thirdUID);
        params.put("thirdPartyNickname", thirdPartyNickname == null ? "" : thirdPartyNickname);
        // Binding always uses the _CR bind URL, whatever isCR() returns, and hands the listener a
        // user model built from the response.
        APJRequest.post(APJUrls.BindThird_CR, params, new APJRequestCallback() {
            @Override
            public void onSuccess(APJResponseModel response) {
                listener.onSuccess(new APJUserModel(response.getDataObject()));
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                listener.onFail(errorModel.getErrorCode(), errorModel.getErrorMsg());
            }
        });
    }

    /**
     * 同步角色信息接口
     * <p>
     * *cpAccountId：厂商账号id
     * *cpServerId：厂商服务器id
     * *cpServerName：厂商服务器名称
     * *cpRoleId：厂商角色id
     * *cpRoleName：厂商角色名称
     * appLevel：当前角色等级
     */
    public static void syncRoleInfo(String cpAccountId, String cpServerId, String cpServerName, String cpRoleId, String cpRoleName, String appLevel) {
        APJInitParam initParam = APJHttp.getSdkParam();
        // The level is stored on the shared config first, even if the checks below reject the
        // call; uploadPurchase and uploadSubscriptionOrder read it back as gLevel.
        initParam.setGLevel(appLevel);
        // Analytics identity is set only when a role id and a ThinkingData app id exist; this runs
        // before the empty-parameter check below, so it can happen even when the server upload is
        // skipped.
        if (!APJStringUtil.isEmpty(cpRoleId) && !APJStringUtil.isEmpty(initParam.getThinkingDataAppId())) {
            try {
                TDAnalytics.login(cpRoleId);
                JSONObject properties = new JSONObject();
                properties.put("sdk_open_id", APJUserModel.userId());
                properties.put("sdk_role_id", cpRoleId);
                properties.put("sdk_role_name", cpRoleName);
                properties.put("sdk_game_account_id", cpAccountId);
                properties.put("sdk_device_id", APJDeviceUtil.getDID());
                properties.put("sdk_install_id", APJDeviceUtil.getPID());
                TDAnalytics.userSet(properties);
                // With an AppsFlyer key, third-party sharing is turned on and AppsFlyer gets the
                // install id from getPID as customer user id, plus the role id as ta_account_id,
                // so both SDKs share the same identifiers.
                if (!APJStringUtil.isEmpty(initParam.getAppsflyerKey())) {
                    TDAnalytics.enableThirdPartySharing(1);
                    Map<String, Object> adAttr = new HashMap<>();
                    adAttr.put("ta_distinct_id", APJDeviceUtil.getPID());
                    adAttr.put("ta_account_id", cpRoleId);
                    AppsFlyerLib.getInstance().setAdditionalData(adAttr);
                    AppsFlyerLib.getInstance().setCustomerUserId(APJDeviceUtil.getPID());
                }
            } catch (Exception e) {
                // Analytics errors are printed and swallowed, so the role upload below still runs.
                e.printStackTrace();
            }
        }
        // Account, server and role ids are required; the server name, role name and level may be
        // empty.
        if (APJStringUtil.isEmpty(cpAccountId) || APJStringUtil.isEmpty(cpServerId) || APJStringUtil.isEmpty(cpRoleId)) {
            APJDeviceUtil.print("syncRoleInfo() Error: param can't be empty!");
            return;
        }
        // The stored push token is part of both the hash and the request, so a new token forces a
        // fresh upload.
        String gFcmToken = APJLocalUtil.getGlobalString("FMC_Notify_Token_Key", "");
        //角色信息未变化时跳过上传
        String md5 = APJStringUtil.md5(cpAccountId + cpServerId + cpRoleId + gFcmToken + cpServerName + cpRoleName + appLevel);
        if (md5.equals(APJLocalUtil.getGlobalString(cpRoleId, ""))) {
            APJDeviceUtil.print("syncRoleInfo had uploaded!");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("gAccountId", cpAccountId);
        params.put("gServerId", cpServerId);
        params.put("gServerName", cpServerName);
        params.put("gRoleId", cpRoleId);
        params.put("gRoleName", cpRoleName);
        params.put("gRoleFcmToken", gFcmToken);
        APJRequest.post(APJInitParam.isCR() ? APJUrls.SyncRoleInfo_CR : APJUrls.SyncRoleInfo, params, new APJRequestCallback() {
            @Override
            public void onSuccess(APJResponseModel response) {
                // The hash is saved only on success, so a failed upload is tried again on the next
                // call with the same data.
                APJLocalUtil.saveGlobalString(cpRoleId, md5);
                APJDeviceUtil.print("syncRoleInfo Success !");
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                APJDeviceUtil.print("syncRoleInfo Error: " + errorModel.getErrorMsg());
            }
        });
    }

    /**
     * 创建订单接口
     *
     * @param productId           商品id
     * @param cpAccountId         厂商账号id
     * @param cpServerId          厂商服务器id
     * @param cpRoleId            厂商角色id
     * @param cpOrderId           厂商侧的订单号
     * @param cpPayTempNotifyUrl  厂商侧支付回调地址
     * @param cpExtInfo           厂商自定义信息
     */
    public static void createOrder(String productId, String cpAccountId, String cpServerId, String cpRoleId, String cpOrderId, String cpPayTempNotifyUrl, String cpExtInfo, APJOrderListener orderListener) {
        Map<String, String> params = new HashMap<>();
        params.put("cpOrderId", cpOrderId);
        // A null notify URL or ext info becomes an empty string; the other ids are sent as given,
        // payPlatformId and tpptType are fixed at 2, and sdkUdid is the device id.
        params.put("cpPayTempNotifyUrl", cpPayTempNotifyUrl == null ? "" : cpPayTempNotifyUrl);
        params.put("cpExtInfo", cpExtInfo == null ? "" : cpExtInfo);
        params.put("cpAccountId", cpAccountId);
        params.put("cpServerId", cpServerId);
        params.put("cpRoleId", cpRoleId);
        params.put("productId", productId);
        params.put("payPlatformId", "2");
        params.put("tpptType", "2");
        params.put("sdkUdid", APJDeviceUtil.getDID());
        APJRequest.post(APJInitParam.isCR() ? APJUrls.CreateOrder_CR : APJUrls.CreateOrder, params, new APJRequestCallback() {
            @Override
            public void onSuccess(APJResponseModel response) {
                // The request can succeed and still fail the order: apjOrderUUID and cpOrderId
                // must both be present, otherwise the listener gets the response's code and
                // service message.
                String apjOrderId = response.getValue("apjOrderUUID");
                String tpOrderId = response.getValue("cpOrderId");
                if (!APJStringUtil.isEmpty(apjOrderId) && !APJStringUtil.isEmpty(tpOrderId)) {
                    orderListener.onSuccess(apjOrderId, tpOrderId);
                } else {
                    orderListener.onFail(response.getCode(), response.getServiceMsg());
                }
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                orderListener.onFail(errorModel.getErrorCode(), errorModel.getErrorMsg());
            }
        });
    }

    /**
     *  订单上报接口
     * @param purchase Google商品信息
     * @param listener 上报结果
     */
    public static void uploadPurchase(Purchase purchase, APJUploadPurchaseListener listener) {
        try {
            JSONObject originalInfo = new JSONObject(purchase.getOriginalJson());
            String bundleId = originalInfo.optString("packageName");
            String easRecId = originalInfo.optString("orderId");
            String purchaseToken = originalInfo.optString("purchaseToken");
            String productId = originalInfo.optString("productId");
            String apjOrderId = originalInfo.optString("obfuscatedProfileId");
            String cpOrderId = originalInfo.optString("obfuscatedAccountId");
            // The signature is checked locally with the configured Base64 key before anything is
            // posted, so only a purchase that passes this check reaches the server.
            if (APJBillingSecurity.verifyPurchase(productId, getSdkParam().getGoogleBase64Key(), purchase.getOriginalJson(), purchase.getSignature())) {
                Map<String, String> params = new HashMap<>();
                params.put("apjOrderUUID", apjOrderId);
                params.put("tpptReceiptId", easRecId);
                params.put("iabPurchaseToken", purchaseToken);
                params.put("appBundleId", bundleId);
                params.put("productId", productId);
                params.put("tpptType", "2");
                params.put("sdkUdid", APJDeviceUtil.getDID());
                params.put("appPlatform", "2");
                params.put("appChannelId", getSdkParam().getAppChannelId());
                params.put("deviceBrand", APJDeviceUtil.getDeviceBrand());
                params.put("deviceModel", APJDeviceUtil.getDeviceModel());
                params.put("deviceOsVersion", APJDeviceUtil.getDeviceOsVersion());
                // gLevel is the level last stored by syncRoleInfo on the shared config.
                params.put("gLevel", getSdkParam().getGLevel());
                params.put("gReferrerMedia", APJDeviceUtil.getReferrerMedia());
                APJRequest.post(APJInitParam.isCR() ? APJUrls.PaySuccess_CR : APJUrls.PaySuccess, params, new APJRequestCallback() {
                    @Override
                    public void onSuccess(APJResponseModel response) {
                        // Success returns productId and both order ids, so the caller can match
                        // the report to its order.
                        listener.onSuccess(productId, apjOrderId, cpOrderId);
                    }

                    @Override
                    public void onFail(APJErrorModel errorModel) {
                        listener.onFail(apjOrderId, errorModel.getErrorCode(), errorModel.getErrorMsg());
                    }
                });
            } else {
                // A failed local check reports 13026 to the listener and also sends that code
                // through uploadError, which skips the upload when the order id is empty.
                APJDeviceUtil.print("Local purchase verify error, apjOrderId = " + apjOrderId);
                listener.onFail(apjOrderId, 13026, "Local purchase verify error");
                uploadError(apjOrderId, 13026);
            }
        } catch (Exception e) {
            // Any exception, such as unparsable JSON, gives the listener an empty order id and
            // code -1000 with its localized text; no uploadError is sent on this path.
            e.printStackTrace();
            listener.onFail("", -1000, APJLanguageUtil.getCodeString(-1000));
        }
    }

    /**
     *  订阅上报接口
     * @param purchase Google商品信息
     * @param listener 上报结果
     */
    public static void uploadSubscriptionOrder(Purchase purchase, APJUploadPurchaseListener listener) {
        // Same parsing and local verification as uploadPurchase; only the added role ids and the
        // endpoint differ.
        try {
            JSONObject originalInfo = new JSONObject(purchase.getOriginalJson());
            String bundleId = originalInfo.optString("packageName");
            String easRecId = originalInfo.optString("orderId");
            String purchaseToken = originalInfo.optString("purchaseToken");
            String productId = originalInfo.optString("productId");
            String apjOrderId = originalInfo.optString("obfuscatedProfileId");
            String cpOrderId = originalInfo.optString("obfuscatedAccountId");
            if (APJBillingSecurity.verifyPurchase(productId, getSdkParam().getGoogleBase64Key(), purchase.getOriginalJson(), purchase.getSignature())) {
                Map<String, String> params = new HashMap<>();
                params.put("apjOrderUUID", apjOrderId);
                params.put("tpptReceiptId", easRecId);
                params.put("iabPurchaseToken", purchaseToken);
                params.put("appBundleId", bundleId);
                params.put("productId", productId);
                params.put("tpptType", "2");
                params.put("sdkUdid", APJDeviceUtil.getDID());
                params.put("appPlatform", "2");
                params.put("appChannelId", getSdkParam().getAppChannelId());
                params.put("deviceBrand", APJDeviceUtil.getDeviceBrand());
                params.put("deviceModel", APJDeviceUtil.getDeviceModel());
                params.put("deviceOsVersion", APJDeviceUtil.getDeviceOsVersion());
                params.put("gLevel", getSdkParam().getGLevel());
                params.put("gReferrerMedia", APJDeviceUtil.getReferrerMedia());
                // The role ids are read through APJThirdManager.getRoleInfo using the same
                // g-prefixed keys that syncRoleInfo sends.
                params.put("cpAccountId", APJThirdManager.getRoleInfo("gAccountId"));
                params.put("cpServerId", APJThirdManager.getRoleInfo("gServerId"));
                params.put("cpRoleId", APJThirdManager.getRoleInfo("gRoleId"));
                // The subscription endpoint is used whatever isCR() returns.
                APJRequest.post(APJUrls.SubsPaySuccess, params, new APJRequestCallback() {
                    @Override
                    public void onSuccess(APJResponseModel response) {
                        listener.onSuccess(productId, apjOrderId, cpOrderId);
                    }

                    @Override
                    public void onFail(APJErrorModel errorModel) {
                        listener.onFail(apjOrderId, errorModel.getErrorCode(), errorModel.getErrorMsg());
                    }
                });
            } else {
                APJDeviceUtil.print("Local purchase verify error, apjOrderId = " + apjOrderId);
                listener.onFail(apjOrderId, 13026, "Local purchase verify error");
                uploadError(apjOrderId, 13026);
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFail("", -1000, APJLanguageUtil.getCodeString(-1000));
        }
    }

    /**
     * 上传支付失败原因
     * @param apjOrderId APJ订单号
     * @param errorCode 支付错误码
     */
    public static void uploadError(String apjOrderId, int errorCode) {
        // An empty order id ends the call with only a log line.
        if (APJStringUtil.isEmpty(apjOrderId)) {
            APJDeviceUtil.print("uploadError apjOrderId is empty!");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("apjOrderUUID", apjOrderId);
        // orderMemo embeds the code: 13026 gives Android_eCode_13026 and -1000 gives
        // Android_eCode_-1000; Locale.CHINA only fixes the locale used for formatting.
        params.put("orderMemo", String.format(Locale.CHINA, "Android_eCode_%d", errorCode));
        params.put("sdkUdid", APJDeviceUtil.getDID());
        APJRequest.post(APJInitParam.isCR() ? APJUrls.PayFail_CR : APJUrls.PayFail, params, new APJRequestCallback() {
            @Override
            public void onSuccess(APJResponseModel response) {
                // The outcome is only logged; callers get no result.
                APJDeviceUtil.print("uploadError() 提交成功！" + apjOrderId);
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                APJDeviceUtil.print("uploadError() 提交失败！");
            }
        });
    }

    /**
     * 日本支付检测接口
     */
    public static void checkPayment_JP(Callback<Boolean> callback) {
        // A locally stored adult flag skips the server check and allows payment; otherwise the
        // check posts null params and reads two 0/1 flags from the response.
        if (APJUserModel.isAdult()) {
            callback.callback(true);
            return;
        }
        //判断用户超过月度消费限额或者用户是否未成年，返回数据之后，只保存用户是否是成年人
        APJRequest.post(APJUrls.CheckPayLimit_JP, null, new APJRequestCallback() {
            @Override
            public void onSuccess(APJResponseModel response) {
                //是否超过限额1是，0否
                int isOverLimit = Integer.parseInt(response.getValue("isOverLimit"));
                //异步存储是否为成年人状态
                int isAdult = Integer.parseInt(response.getValue("isAdult"));//是否成年人：1是，0否
                // Only the adult flag is stored, so later checks can answer locally; the limit
                // flag serves this answer only.
                if (isAdult == 1) {
                    APJLocalUtil.saveGlobalString("Is_Adult_Key", "isAdult");
                }
                // isOverLimit 0 allows payment (true); any other number denies it (false).
                if (isOverLimit == 0) {
                    callback.callback(true);
                } else {
                    callback.callback(false);
                }
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                // On failure the given callback is not called; the host's onApjSDKPaymentFail gets
                // -1000 with its localized text instead.
                APJHttp.getSdkCallback().onApjSDKPaymentFail(-1000, APJLanguageUtil.getCodeString(-1000));
            }
        });
    }

    /**
     * 日本检查生日是否设置接口
     */
    public static void checkBirthdaySetOrNot_JP(Callback<Boolean> callback) {
        //未成年且本地未记录已设置生日时才需要向服务器检查
        if (APJUserModel.isAdult() || APJUserModel.isBirthdaySet()) {
            // Answers true at once for adults or when the birthday flag is already stored.
            callback.callback(true);
            return;
        }
        // Only the remaining case asks the server, with a loading indicator that both handlers
        // dismiss.
        APJLoading.showLoading();
        APJRequest.post(APJUrls.CheckBirthdaySet_JP, null, new APJRequestCallback() {
            @Override
            public void onSuccess(APJResponseModel response) {
                APJLoading.dismissLoading();
                int isSetBirthday = Integer.parseInt(response.getValue("isSetBirthday"));//是否设置生日，1是，0为空
                // A value of 1 stores the birthday flag so later checks stay local; any other
                // value returns false without storing anything.
                if (isSetBirthday == 1) {
                    APJLocalUtil.saveGlobalString("Is_Birthday_Set_Key", "birthdaySet");
                    callback.callback(true);
                } else {
                    callback.callback(false);
                }
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                APJLoading.dismissLoading();
                // As in checkPayment_JP, a failure goes to onApjSDKPaymentFail and the given
                // callback is never called.
                APJHttp.getSdkCallback().onApjSDKPaymentFail(-1000, APJLanguageUtil.getCodeString(-1000));
            }
        });
    }

    //日本设置生日接口
    public static void setBirthday_JP(String birthday, Callback<Boolean> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("birthday", birthday);
        APJRequest.post(APJUrls.SetBirthday_JP, params, new APJRequestCallback() {
            @Override
            public void onSuccess(APJResponseModel response) {
                // Storing the same flag that checkBirthdaySetOrNot_JP reads lets that check skip
                // the server afterwards.
                APJLocalUtil.saveGlobalString("Is_Birthday_Set_Key", "birthdaySet");//保存已设置生日状态
                callback.callback(true);
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                callback.callback(false);
            }
        });
    }

    //跳转CR官方进行绑定登录
    public static void OpenCrUrl(LoginOrBindType type) {
        APJLoading.showLoading();
        Map<String, String> params = new HashMap<>();
        // The channel key comes from the config and state carries the type's value; the loading
        // indicator is cleared on both outcomes.
        params.put("appChannelKey", getSdkParam().getCrLoginAppChannelKey());
        params.put("state", type.getValue());
        APJRequest.post(APJInitParam.isCR() ? APJUrls.GetCRLoginUrl_CR : APJUrls.GetCRLoginUrl, params, new APJRequestCallback() {
            @Override
            public void onSuccess(APJResponseModel response) {
                APJLoading.dismissLoading();
                String loginUrl = response.getValue("loginUrl");
                // An empty loginUrl counts as failure and shows the same toast as a request error;
                // otherwise the URL opens in APJWebActivity.
                if (APJStringUtil.isEmpty(loginUrl)) {
                    APJToastDialog.showToast("CR login url request fail");
                } else {
                    APJWebActivity.startWithUrl(loginUrl);
                }
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                APJLoading.dismissLoading();
                APJToastDialog.showToast("CR login url request fail");
            }
        });
    }

    /**
     * Guards refreshCrToken against overlapping requests; both response handlers clear it.
     */
    private static boolean isCrLoading = false;//是否正在获取cr用户信息

    /**
     * 更新CR用户Token
     */
    public static void refreshCrToken() {
        // The refresh token and client id come from global strings; if either is empty,
        // onApjSDKUserType gets -1 and the method returns before the in-flight guard is checked.
        String refreshToken = APJLocalUtil.getGlobalString("cr_refresh_token_key", "");
        String clientId = APJLocalUtil.getGlobalString("cr_client_id_key", "");
        if (APJStringUtil.isEmpty(refreshToken)) {
            getSdkCallback().onApjSDKUserType(-1, "Refresh token is empty");
            return;
        }
        if (APJStringUtil.isEmpty(clientId)) {
            getSdkCallback().onApjSDKUserType(-1, "Client ID is empty");
            return;
        }
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        // HTTP Basic auth with the client id as user and an empty password: the client id plus a
        // colon is Base64-encoded without line wrapping.
        header.put("Authorization", "Basic " + Base64.encodeToString((clientId + ":").getBytes(), Base64.NO_WRAP));
        Map<String, String> formParams = new HashMap<>();
        formParams.put("refresh_token", refreshToken);
        formParams.put("grant_type", "refresh_token");
        // While a refresh is in flight, a new call returns silently with no user-type callback, so
        // the host gets only the first request's result.
        if (isCrLoading) {
            return;
        }
        isCrLoading = true;
        // This overload sends the headers and the form-encoded body separately.
        APJRequest.post(APJUrls.CRRefreshTokenUrl_CR, header, formParams, new APJRequestCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(APJResponseModel response) {
                isCrLoading = false;
                String accessToken = response.getValue("access_token");
                if (APJStringUtil.isEmpty(accessToken)) {
                    getSdkCallback().onApjSDKUserType(-1, " Access token is empty");
                } else {
                    // The access token is parsed as a JWT and its benefits claim is read as a list
                    // of strings.
                    JWT parseJwt = new JWT(accessToken);
                    List<String> benefits = parseJwt.getClaim("benefits").asList(String.class);
                    // Mapping: benefits containing cr_premium or cr_premium_plus give 2 with
                    // is_vip; a missing claim or other entries give 1 with is_normal; an empty
                    // access token gives -1.
                    if (benefits != null && (benefits.contains("cr_premium") || benefits.contains("cr_premium_plus"))) {
                        //含cr_premium或cr_premium_plus即为会员
                        getSdkCallback().onApjSDKUserType(2, "is_vip");
                    } else {
                        getSdkCallback().onApjSDKUserType(1, "is_normal");
                    }
                }
            }

            @Override
            public void onFail(APJErrorModel errorModel) {
                isCrLoading = false;
                // Failure sends -1, with the error code placed in front of the message text.
                getSdkCallback().onApjSDKUserType(-1, errorModel.getErrorCode() + " Refresh token fail:" + errorModel.getErrorMsg());
            }
        });
    }

    //添加通用参数
    private static void addCommonParam(Map<String, String> map) {
        // A null map is ignored. The device fields are written before callers add their own keys,
        // so a caller key with the same name would replace a common one.
        if (map == null) {
            return;
        }
        map.put("deviceUdid", APJDeviceUtil.getDID());
        map.put("deviceUpid", APJDeviceUtil.getPID());
        map.put("deviceBrand", APJDeviceUtil.getDeviceBrand());
        map.put("deviceModel", APJDeviceUtil.getDeviceModel());
        // deviceType and deviceOs are fixed strings; the other values come from APJDeviceUtil.
        map.put("deviceType", "1");
        map.put("deviceOs", "2");
        map.put("deviceOsVersion", APJDeviceUtil.getDeviceOsVersion());
    }
}
