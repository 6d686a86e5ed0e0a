/*
 * Resolves server addresses and holds the API paths that callers append to baseUrl. baseUrl is
 * computed on every call, so the override property and the release flag are read again for each
 * request. CRRefreshTokenUrl_CR is fixed once when the class initializes, so setting the property
 * later does not change it. Most paths ending in _CR are the /api/cr counterpart of a plain path.
 */
package com.zaldelor.aplussdk.base.network;

import com.zaldelor.aplussdk.base.common.APJInitParam;
import com.zaldelor.aplussdk.base.common.APJStringUtil;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;

/**
 * 接口地址。APJRequest.post(method, ...) 用 baseUrl() + 路径；CR 的 token 接口是完整地址。
 * 系统属性 apj.server.url（如 http://127.0.0.1:8686）设置时，所有地址都指向它（测试和启动用本机的服务器）。
 */
public class APJUrls {

    // 服务器地址：test 环境为本机，release 为正式服务器
    private static final String TestHost = "http://127.0.0.1:8686";
    /**
     * Used when no override is set and the SDK params are missing or marked release.
     */
    private static final String ReleaseHost = "https://sdk-api.example.com";
    // CR 账号服务地址
    private static final String CRAuthHost = "https://cr-auth.example.com";

    public static String baseUrl() {
        String url = System.getProperty("apj.server.url");
        if (!APJStringUtil.isEmpty(url)) {
            return url;
        }
        APJInitParam param = APJHttp.getSdkParam();
        // Null params fall back to the release host, so early requests go to release unless the
        // property is set; isRelease false gives the local test host.
        return param != null && !param.isRelease() ? TestHost : ReleaseHost;
    }

    // 设置 apj.server.url 时为它，否则为 defaultHost（CR 账号服务、Apple 登录页）
    public static String serverUrl(String defaultHost) {
        String url = System.getProperty("apj.server.url");
        // Unlike baseUrl, this ignores the release flag; only the property can replace
        // defaultHost.
        return APJStringUtil.isEmpty(url) ? defaultHost : url;
    }

    // 账号
    public static final String APJTokenAutoLogin = "/api/user/v1/token_login";
    public static final String APJTokenAutoLogin_CR = "/api/cr/user/v1/token_login";
    public static final String APlusGuestLogin = "/api/user/v1/guest_login";
    public static final String APlusGuestLogin_CR = "/api/cr/user/v1/guest_login";
    public static final String LinkAPJAccount = "/api/user/v1/link_email";
    public static final String DeleteAccount = "/api/user/v1/delete_account";
    public static final String DeleteAccount_CR = "/api/cr/user/v1/delete_account";
    public static final String ThirdLogin = "/api/user/v1/third_login";
    public static final String ThirdLogin_CR = "/api/cr/user/v1/third_login";
    public static final String BindThird_CR = "/api/cr/user/v1/bind_third";
    public static final String GetCRLoginUrl = "/api/user/v1/cr_login_url";
    public static final String GetCRLoginUrl_CR = "/api/cr/user/v1/cr_login_url";

    // 角色
    public static final String SyncRoleInfo = "/api/role/v1/sync_role";
    public static final String SyncRoleInfo_CR = "/api/cr/role/v1/sync_role";

    // 支付
    public static final String CreateOrder = "/api/pay/v1/create_order";
    public static final String CreateOrder_CR = "/api/cr/pay/v1/create_order";
    public static final String PaySuccess = "/api/pay/v1/pay_success";
    public static final String PaySuccess_CR = "/api/cr/pay/v1/pay_success";
    public static final String SubsPaySuccess = "/api/pay/v1/subs_pay_success";
    /**
     * Subscription success has a single path with no _CR counterpart.
     */
    public static final String PayFail = "/api/pay/v1/pay_fail";
    public static final String PayFail_CR = "/api/cr/pay/v1/pay_fail";

    // 日本年龄限制
    public static final String CheckPayLimit_JP = "/api/pay/v1/jp/check_pay_limit";
    public static final String CheckBirthdaySet_JP = "/api/user/v1/jp/check_birthday";
    public static final String SetBirthday_JP = "/api/user/v1/jp/set_birthday";

    // CR 刷新 token（完整地址，表单提交）
    public static final String CRRefreshTokenUrl_CR = serverUrl(CRAuthHost) + "/auth/v1/token";
}
