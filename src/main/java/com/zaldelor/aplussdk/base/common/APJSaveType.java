/*
 * The enum name is printed by APJUserModel.saveToLocalAndCallback each time a user is saved.
 */
package com.zaldelor.aplussdk.base.common;

/**
 * 保存用户信息的来源，只用于日志
 */
public enum APJSaveType {
    AutoLogin,
    EmailLogin,
    EmailRegister,
    ConfirmDevice,
    GuestLogin,
    ThirdLogin,
    ThirdBind
}
