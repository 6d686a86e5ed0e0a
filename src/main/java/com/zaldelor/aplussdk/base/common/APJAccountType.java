package com.zaldelor.aplussdk.base.common;

/**
 * 账号类型，服务器用户数据里的 accountType 即 name（不区分大小写）
 * APJ 邮箱账号，Guest 游客，其余为第三方账号
 */
public enum APJAccountType {
    APJ("APJ"),
    Guest("Guest"),
    Google("Google"),
    Apple("Apple"),
    CR("CR");

    private String name;

    APJAccountType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Case-insensitive; null or an unknown name gives Guest, which counts as "other" like any
     * non-APJ account.
     */
    public static APJAccountType getType(String name) {
        for (APJAccountType type : APJAccountType.values()) {
            if (type.getName().equalsIgnoreCase(name)) return type;
        }
        return Guest;
    }
}
