/*
 * On success APJPayWrapper consumes one-time purchases; on failure it forwards the code to the
 * game.
 */
package com.zaldelor.aplussdk.base.network.wrapper;

// 上传支付凭证的结果
public interface APJUploadPurchaseListener {
    void onSuccess(String productId, String apjOrderId, String cpOrderId);

    void onFail(String apjOrderId, int code, String message);
}
