/*
 * On success both order ids arrive, and APJPayWrapper passes the second to billing as the
 * game-side order id.
 */
package com.zaldelor.aplussdk.base.network.wrapper;

// 创建订单的结果
public interface APJOrderListener {
    void onSuccess(String apjOrderId, String tpOrderId);

    void onFail(int code, String message);
}
