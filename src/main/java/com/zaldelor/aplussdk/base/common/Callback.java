/*
 * Generic single-result callback; APJPayWrapper.connect uses it to deliver a billing response
 * code.
 */
package com.zaldelor.aplussdk.base.common;

// 带一个结果的回调
public interface Callback<T> {
    void callback(T result);
}
