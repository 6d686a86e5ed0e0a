package com.zaldelor.aplussdk.base.common;

/**
 * 配置文件 region 对应的地区
 */
public enum APJRegionType {
    EUR("eur");

    private String value;

    APJRegionType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Case-insensitive; an empty or unknown region gives EUR.
     */
    public static APJRegionType getType(String value) {
        for (APJRegionType type : APJRegionType.values()) {
            if (type.getValue().equalsIgnoreCase(value)) return type;
        }
        return EUR;
    }
}
