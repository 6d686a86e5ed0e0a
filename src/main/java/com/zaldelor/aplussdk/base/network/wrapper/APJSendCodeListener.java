/*
 * Outcome of sending a verification code: success carries nothing, failure carries a code and
 * message.
 */
package com.zaldelor.aplussdk.base.network.wrapper;

// 发送验证码的结果
public interface APJSendCodeListener {
    void onSuccess();

    void onFail(int code, String message);
}
