/*
 * Maps each third-party login provider to the integer sent to the server: Google 1, Apple 2, CR 3.
 */
package com.zaldelor.aplussdk.base.common;

/**
 * 第三方登录类型，value 作为 thirdPartyType 发给服务器
 */
public enum APJThirdLoginType {
    Google(1),
    Apple(2),
    CR(3);

    private int value;

    APJThirdLoginType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
