/*
 * Every notification the SDK delivers to the game. APJUserModel calls onApjSDKLoginSuccess after
 * the user is saved. APJPayWrapper drives the payment and product-query methods. Failed payments
 * carry codes such as 4000 plus the billing response, or the SDK's own 41xx codes.
 */
package com.zaldelor.aplussdk.base.network.wrapper;

import com.zaldelor.aplussdk.base.common.APJUserModel;
import com.zaldelor.aplussdk.base.third.APJShareResult;

// SDK回调给游戏的接口
public interface APJSDKCallback {
    void onApjSDKInitSuccess();

    void onApjSDKLoginSuccess(APJUserModel userModel);

    void onApjSDKLoginFail(int code, String message);

    void onApjSDKLogoutSuccess();

    void onApjSDKAccountDeleteSuccess();

    void onApjSDKSyncRoleInfoResult(boolean success, String message);

    void onApjSDKPaymentSuccess(String productId, String apjOrderId, String cpOrderId);

    void onApjSDKPaymentFail(int code, String message);

    // success为false时productsJson为失败原因
    void onApjSDKQueryProductInfoResult(boolean success, String productsJson);

    void onApjSDKUserType(int userType, String message);

    void onApjSDKShareResult(APJShareResult shareResult);

    void onApjSDKFetchAppsflyerDeepLinkValueSuccess(String deepLinkValue);

    void onApjSDKReceiveNotifyToken(String token);

    void onApjBindAPJAccountSuccess(String email);
}
