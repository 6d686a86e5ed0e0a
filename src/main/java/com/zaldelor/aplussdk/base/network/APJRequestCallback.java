/*
 * Receives a request's outcome: onSuccess for HTTP 200 with code 0, onFail for everything else.
 */
package com.zaldelor.aplussdk.base.network;

// 请求结果回调，在主线程执行
public interface APJRequestCallback {
    void onSuccess(APJResponseModel response);

    void onFail(APJErrorModel errorModel);
}
