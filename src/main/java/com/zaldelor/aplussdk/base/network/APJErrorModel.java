/*
 * Immutable pair of error code and message. APJRequest fills it from the server's code and message
 * fields, or with the -1000 fallback.
 */
package com.zaldelor.aplussdk.base.network;

/**
 * 请求失败：服务器的错误码和信息；连接失败或应答无法解析时为 -1000
 */
public class APJErrorModel {

    private final int errorCode;
    private final String errorMsg;

    public APJErrorModel(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
