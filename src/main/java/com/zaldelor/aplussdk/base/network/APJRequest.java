/*
 * Builds POST requests, runs them on a worker thread, and posts the outcome back to the main
 * thread. The JSON variant merges common app, device, language and token fields with the caller's
 * params. The form variant URL-encodes its params. Both hand off to send, which writes the body,
 * reads the success or error stream, parses it as JSON and decides success from the HTTP status
 * and a code field. Exceptions while building or running a request turn into the -1000 error.
 */
package com.zaldelor.aplussdk.base.network;

import com.zaldelor.aplussdk.base.common.APJDeviceUtil;
import com.zaldelor.aplussdk.base.common.APJInitParam;
import com.zaldelor.aplussdk.base.common.APJUserModel;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 网络请求：子线程中发送，结果回到主线程
 */
public class APJRequest {

    /**
     * Milliseconds, applied separately to connecting and to each read, so a slow response can take
     * longer than 15 seconds in total.
     */
    private static final int TIMEOUT = 15000;

    /**
     * POST 到服务器地址 + method，参数以 JSON 发送，并带上应用、设备、语言和当前用户的 token
     *
     * @param params 可为 null
     */
    public static void post(String method, Map<String, String> params, APJRequestCallback callback) {
        try {
            JSONObject body = new JSONObject();
            // 通用参数，params 中的同名值优先
            APJInitParam initParam = APJHttp.getSdkParam();
            body.put("appKey", initParam.getAppKey());
            body.put("appChannelId", initParam.getAppChannelId());
            body.put("appChannelKey", initParam.getAppChannelKey());
            body.put("deviceUdid", APJDeviceUtil.getDID());
            body.put("appLanguage", APJLanguageUtil.currentLanguageType().getValue());
            body.put("sdkVersion", APJDeviceUtil.APJSDKVersion);
            APJUserModel user = APJUserModel.currentUser();
            // Without a saved user the token is sent as an empty string, not left out.
            body.put("token", user == null ? "" : user.getToken());
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    body.put(entry.getKey(), entry.getValue());
                }
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json; charset=utf-8");
            send(APJUrls.baseUrl() + method, headers, body.toString(), callback);
        } catch (Exception e) {
            e.printStackTrace();
            // Failures while building the body still reach the callback on the main thread.
            failed(callback);
        }
    }

    /**
     * POST 到完整地址，表单提交，使用给定的 header（CR 刷新 token）
     */
    public static void post(String url, Map<String, String> headers, Map<String, String> formParams, APJRequestCallback callback) {
        try {
            StringBuilder form = new StringBuilder();
            // A null map or a null key or value throws inside this try and is reported as -1000.
            for (Map.Entry<String, String> entry : formParams.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // Keys and values are URL-encoded as UTF-8 and joined as k=v with &; for example
                // {a: "x y"} gives a=x+y.
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            // The headers map goes to send as given; a null map fails on the worker thread and is
            // reported as -1000.
            send(url, headers, form.toString(), callback);
        } catch (Exception e) {
            e.printStackTrace();
            failed(callback);
        }
    }

    private static void send(String url, Map<String, String> headers, String body, APJRequestCallback callback) {
        // All blocking network work runs on the worker thread; only the callback is posted back.
        APJDeviceUtil.subThread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setDoOutput(true);
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
                // Closing the output stream ends the request body before the response code is
                // read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Status 400 and above is read from the error stream, so a JSON error body still
                // parses and its message reaches onFail.
                String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                JSONObject json = new JSONObject(text);
                // 没有 code 的应答（CR 的 OAuth 接口）以 HTTP 状态为准
                int code = json.optInt("code", status == HttpURLConnection.HTTP_OK ? 0 : status);
                APJDeviceUtil.print(url + " -> " + status + ", code: " + code);
                // Success needs both HTTP 200 and code 0. A body with no code gives code 0 under
                // status 200 and succeeds, while under status 401 it gives code 401 and goes to
                // onFail.
                if (status == HttpURLConnection.HTTP_OK && code == 0) {
                    APJResponseModel response = new APJResponseModel(json);
                    APJDeviceUtil.mainThread(() -> callback.onSuccess(response));
                } else {
                    // The message falls back from msg to error_description to error, and ends as
                    // an empty string when none is present.
                    String msg = json.optString("msg", json.optString("error_description", json.optString("error")));
                    APJErrorModel errorModel = new APJErrorModel(code, msg);
                    APJDeviceUtil.mainThread(() -> callback.onFail(errorModel));
                }
            } catch (Exception e) {
                // 连接失败、无应答或应答不是 JSON
                APJDeviceUtil.print("request fail: " + url + "\n" + e);
                failed(callback);
            } finally {
                if (connection != null) {
                    // The connection is closed on every path, after the callback has been posted.
                    connection.disconnect();
                }
            }
        });
    }

    private static void failed(APJRequestCallback callback) {
        // -1000 is the catch-all code, and its localized text comes from APJLanguageUtil.
        APJDeviceUtil.mainThread(() -> callback.onFail(new APJErrorModel(-1000, APJLanguageUtil.getCodeString(-1000))));
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        // Copies in 4096-byte chunks until end of stream, then decodes as UTF-8 once, so a
        // multi-byte character split across chunks stays intact.
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
