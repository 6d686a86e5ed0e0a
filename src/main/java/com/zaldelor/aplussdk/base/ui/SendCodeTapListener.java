package com.zaldelor.aplussdk.base.ui;

/**
 * 发送验证码按钮的点击回调（APJInputItem 的 code_bt）
 */
public interface SendCodeTapListener {
    void sendCodeTaped();
}
