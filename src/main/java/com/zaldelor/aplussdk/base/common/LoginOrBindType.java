package com.zaldelor.aplussdk.base.common;

/**
 * 网页登录还是绑定，value 作为 CR 的 state 和网页的 urlType 传递
 */
public enum LoginOrBindType {
    Login("login"),
    Bind("bind");

    private String value;

    LoginOrBindType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact match; null (a plain page opened without urlType) or an unknown value gives Login.
     */
    public static LoginOrBindType getType(String value) {
        for (LoginOrBindType type : LoginOrBindType.values()) {
            if (type.getValue().equals(value)) return type;
        }
        return Login;
    }
}
