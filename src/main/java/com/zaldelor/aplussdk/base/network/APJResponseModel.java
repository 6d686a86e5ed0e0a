/*
 * Read-only view over a parsed response body; every accessor uses an opt getter, so missing fields
 * give defaults instead of throwing.
 */
package com.zaldelor.aplussdk.base.network;

import org.json.JSONObject;

/**
 * 服务器应答：{"code":0,"msg":"...","data":{...}}
 */
public class APJResponseModel {

    private final JSONObject json;

    public APJResponseModel(JSONObject json) {
        this.json = json;
    }

    /**
     * 应答的 data 对象，没有时为空对象
     */
    public JSONObject getDataObject() {
        // A data field that is absent or not an object gives a new empty object, so callers can
        // read it without null checks.
        JSONObject data = json.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    /**
     * data 中的值；data 中没有时取应答本身的（CR 的 token 应答是普通 JSON，没有 data），都没有时为 ""
     */
    public String getValue(String key) {
        JSONObject data = json.optJSONObject("data");
        // data is checked first, so for {"data":{"a":"1"},"a":"2"} getValue("a") gives "1".
        if (data != null && data.has(key)) {
            return data.optString(key);
        }
        return json.optString(key);
    }

    public int getCode() {
        // A missing code gives 0, the same value that means success.
        return json.optInt("code");
    }

    public String getServiceMsg() {
        return json.optString("msg");
    }
}
