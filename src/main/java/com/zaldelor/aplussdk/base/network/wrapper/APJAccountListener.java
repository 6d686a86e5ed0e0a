/*
 * Result of an account request: the resulting user on success, or an error code and message on
 * failure.
 */
package com.zaldelor.aplussdk.base.network.wrapper;

import com.zaldelor.aplussdk.base.common.APJUserModel;

// 账号类请求的结果
public interface APJAccountListener {
    void onSuccess(APJUserModel userModel);

    void onFail(int code, String message);
}
