/*
 * Lists the supported languages, each pairing a language tag, used as the JSON object key, with a
 * second label string.
 */
package com.zaldelor.aplussdk.base.language;

public enum APJLanguageType {

    EN("en","英语"),
    DE("de","德语"),
    FR("fr", "法语"),
    PT("pt", "葡萄牙语"),
    ES("es", "西班牙语文"),
    Ar("ar", "阿拉伯语"),
    JP("ja","日语"),
    KR("ko","韩语"),
    CN("zh-CN","简中"),
    TW("zh-TW", "繁中");

    private String value;

    private String name;


    APJLanguageType(String value,String name){
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Enum constants are single shared instances, so changing a value here changes it for every
     * caller, including getType and the JSON lookups.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Matching is exact and case-sensitive: "ja" gives JP, while "JA", null or an unknown tag give
     * EN.
     */
    public static APJLanguageType getType(String value){
        for (APJLanguageType type : APJLanguageType.values()){
            if (type.getValue().equals(value)) return type;
        }
        return EN;
    }



}
