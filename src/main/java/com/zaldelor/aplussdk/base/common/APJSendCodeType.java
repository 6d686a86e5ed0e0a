/*
 * Ties each verification-code purpose to the integer codeType it carries. In declaration order the
 * values are 1, 2 and 3.
 */
package com.zaldelor.aplussdk.base.common;

/**
 * 验证码用途
 * NewEmailCode 发到尚未绑定的新邮箱（注册、关联邮箱、更换后的新邮箱）
 * OldEmailCode 发到已注册的邮箱（找回密码、更换邮箱前的旧邮箱）
 * TokenCode 发到当前登录账号的邮箱（新设备确认等），不带邮箱和 codeType
 */
public enum APJSendCodeType {
    NewEmailCode(1),
    OldEmailCode(2),
    TokenCode(3);

    private int codeType;

    APJSendCodeType(int codeType) {
        this.codeType = codeType;
    }

    public int getCodeType() {
        return codeType;
    }
}
