/*
 * Wraps the data object of an account response and persists it as the single current user under
 * one global storage key. An instance reads its fields once at construction, while the static
 * helpers rebuild a fresh model from storage on every call, so isLogin, userId and APJRequest.post
 * each reparse the saved JSON. saveToLocalAndCallback writes storage before it closes dialogs and
 * notifies the game, so the game's success callback already sees the new user in storage.
 * clearAllLocalUserInfo blanks the user and its related keys, and isLogin then reports logged out.
 */
package com.zaldelor.aplussdk.base.common;

import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;
import com.zaldelor.aplussdk.base.third.APJThirdManager;
import com.zaldelor.aplussdk.base.ui.APJBaseFragment;

import org.json.JSONObject;

/**
 * 用户模型，来自账号接口返回的 data：userId、token、email、accountType。
 * 本地只保存一个当前用户（整段 data 的 JSON）。
 */
public class APJUserModel {

    /**
     * Global storage key holding the whole data JSON as text; an empty string there means no user.
     */
    private static final String User_Info_Key = "User_Info_Key";

    private final JSONObject data;
    private final String userId;
    private final String token;
    private final String email;
    private final APJAccountType accountType;

    /**
     * A null data object gives an empty user (no token), which isLogin never accepts.
     */
    public APJUserModel(JSONObject data) {
        this.data = data == null ? new JSONObject() : data;
        // optString gives an empty string for a missing key, so these fields are never null.
        this.userId = this.data.optString("userId");
        this.token = this.data.optString("token");
        this.email = this.data.optString("email");
        this.accountType = APJAccountType.getType(this.data.optString("accountType"));
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getEmail() {
        return email;
    }

    public APJAccountType getAccountType() {
        return accountType;
    }

    /**
     * 保存到本地，按 closeType 关闭 SDK 弹框；callback 为 true 时通知游戏登录成功
     */
    public void saveToLocalAndCallback(APJSaveType saveType, APJCloseType closeType, boolean callback) {
        APJDeviceUtil.print("saveToLocalAndCallback: " + saveType + ", userId: " + userId + ", accountType: " + accountType.getName());
        // Saving first means currentUser() already returns this user inside onApjSDKLoginSuccess.
        APJLocalUtil.saveGlobalString(User_Info_Key, data.toString());

        // Any other close type leaves the SDK dialogs open.
        if (closeType == APJCloseType.CloseAll) {
            APJBaseFragment.closeAll();
        } else if (closeType == APJCloseType.Back) {
            APJBaseFragment.back();
        }

        if (callback) {
            // 登录成功：连续登录打点，然后回调给游戏
            APJThirdManager.processContinueLoginEvent();
            // The game callback may be unset; then only the continue-login event is recorded.
            if (APJHttp.getSdkCallback() != null) {
                APJHttp.getSdkCallback().onApjSDKLoginSuccess(this);
            }
        }
    }

    /**
     * 本地有带 token 的用户即为已登录
     */
    public static boolean isLogin() {
        APJUserModel user = currentUser();
        // A saved user whose token is empty still counts as logged out.
        return user != null && !APJStringUtil.isEmpty(user.getToken());
    }

    /**
     * Null when nothing is saved or the saved JSON does not parse.
     */
    public static APJUserModel currentUser() {
        // The default of "" makes missing storage and cleared storage take the same early return.
        String info = APJLocalUtil.getGlobalString(User_Info_Key, "");
        if (APJStringUtil.isEmpty(info)) {
            return null;
        }
        // A corrupt saved string makes the JSONObject constructor throw; the catch reports that as
        // no user.
        try {
            return new APJUserModel(new JSONObject(info));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * "" when no user is saved.
     */
    public static String userId() {
        APJUserModel user = currentUser();
        return user == null ? "" : user.getUserId();
    }

    /**
     * 退出或删除账号时清除当前用户及其本地状态（日本年龄、生日、CR 账号信息）
     */
    public static void clearAllLocalUserInfo() {
        // Blanking works because the readers in this class treat an empty string as unset.
        APJLocalUtil.saveGlobalString(User_Info_Key, "");
        APJLocalUtil.saveGlobalString("Is_Adult_Key", "");
        APJLocalUtil.saveGlobalString("Is_Birthday_Set_Key", "");
        APJLocalUtil.saveGlobalString("cr_etp_user_id_key", "");
        APJLocalUtil.saveGlobalString("cr_refresh_token_key", "");
        APJLocalUtil.saveGlobalString("cr_client_id_key", "");
    }

    /**
     * APJHttp.checkPayment_JP 保存的成年状态
     */
    public static boolean isAdult() {
        // Only the exact stored text "isAdult" counts; an empty value after clearing, or any other
        // text, gives false.
        return "isAdult".equals(APJLocalUtil.getGlobalString("Is_Adult_Key", ""));
    }

    /**
     * APJHttp 保存的已设置生日状态
     */
    public static boolean isBirthdaySet() {
        // Only the exact stored text "birthdaySet" counts; anything else gives false.
        return "birthdaySet".equals(APJLocalUtil.getGlobalString("Is_Birthday_Set_Key", ""));
    }
}
