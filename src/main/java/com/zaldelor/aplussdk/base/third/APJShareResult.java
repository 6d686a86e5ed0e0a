/*
 * Outcomes a share can report: success, cancellation, failure, or native share finished.
 */
package com.zaldelor.aplussdk.base.third;

// 分享结果
public enum APJShareResult {
    ShareSuccess,
    ShareCancel,
    ShareFail,
    NativeShareFinish
}
