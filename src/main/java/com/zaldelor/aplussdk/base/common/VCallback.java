/*
 * Single-method interface with no arguments and no result, usable as a lambda target.
 */
package com.zaldelor.aplussdk.base.common;

// 无参回调
public interface VCallback {
    void callback();
}
