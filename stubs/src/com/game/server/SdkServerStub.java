// Stand-in for the game's SDK server (accounts, e-mailed verification codes, tokens, roles, orders,
// Japan age data) and for the CR and Apple sign-in pages and the CR token service: a small HTTP
// server on 127.0.0.1 that keeps everything in memory and prints the codes it "e-mails" to its log.
package com.game.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SdkServerStub {

    // 服务器错误码（assets/code.json 中有同号的文案）；NEW_DEVICE 的 msg 是打码的邮箱
    public static final int PARAM_ERROR = 3100, LOGIN_ERROR = 3102, NO_ACCOUNT = 3103, EMAIL_USED = 3104, CODE_ERROR = 3105,
            NEW_DEVICE = 3106, TOKEN_INVALID = 3107, ALREADY_BOUND = 3108, NO_ORDER = 3120, ORDER_DONE = 3121,
            CR_TOKEN_INVALID = 3130, BIRTHDAY_ERROR = 3140;

    private static final String CR_TOKEN_PATH = "/auth/v1/token";
    private static final String[] THIRD_TYPES = {"", "Google", "Apple", "CR"};  // thirdPartyType -> accountType

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static class Account {
        String uid, token, type, email = "", password = "", guestDevice = "", birthday = "";
        final Set<String> devices = new HashSet<>();
        final Map<String, String> thirds = new HashMap<>();  // accountType -> third-party user id
        JSONObject role;
    }

    private final HttpServer server;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();            // e-mail -> last code sent
    private final Map<String, Account> pendingDevices = new HashMap<>();  // device -> account to confirm
    private final Map<String, JSONObject> orders = new HashMap<>();       // apjOrderUUID -> order
    private final Map<String, JSONObject> crLogins = new HashMap<>();     // CR refresh token -> CR user
    private final SecureRandom random = new SecureRandom();
    private final byte[] jwtKey = new byte[32];
    private int seq;

    public static SdkServerStub start(int port) {
        try {
            return new SdkServerStub(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private SdkServerStub(int port) throws IOException {
        random.nextBytes(jwtKey);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        log("listening on " + url());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    // 最后一次发给该邮箱的验证码（日志里也有）
    public synchronized String lastCode(String email) {
        return codes.get(email);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        int code, status = 200;
        String msg, answer = null;
        synchronized (this) {
            try {
                if ("GET".equals(ex.getRequestMethod())) {
                    page(ex, path, form(ex.getRequestURI().getRawQuery()));
                    return;
                } else if (path.equals(CR_TOKEN_PATH)) {
                    answer = crToken(ex.getRequestHeaders().getFirst("Authorization"), form(body)).toString();
                } else {
                    // CR 版的接口（/api/cr/...）与普通版相同
                    JSONObject req = new JSONObject(body);
                    need(req, "appKey");
                    JSONObject data = api(path.replace("/api/cr/", "/api/"), req);
                    answer = new JSONObject().put("code", 0).put("msg", "success").put("data", data).toString();
                }
                code = 0;
                msg = "success";
            } catch (Fail f) {
                code = f.code;
                msg = f.getMessage();
            } catch (Exception e) {
                code = PARAM_ERROR;
                msg = "Bad request: " + e.getMessage();
            }
        }
        log(ex.getRequestMethod() + " " + path + " -> " + code + (code == 0 ? "" : " " + msg));
        if (code != 0 && path.equals(CR_TOKEN_PATH)) {
            status = 400;
            answer = "{\"code\":" + code + ",\"error\":" + JSONObject.quote(msg) + "}";
        } else if (code != 0) {
            answer = "{\"code\":" + code + ",\"msg\":" + JSONObject.quote(msg) + "}";
        }
        reply(ex, status, "application/json", answer);
    }

    private JSONObject api(String path, JSONObject req) throws Exception {
        String device = req.optString("deviceUdid");
        Account a;
        switch (path) {
            case "/api/user/v1/passport_verify_code": {
                // codeType 1 发到未注册的新邮箱，2 发到已注册的邮箱
                String email = need(req, "email");
                if ("1".equals(req.optString("codeType")) && byEmail(email) != null) throw new Fail(EMAIL_USED, "This e-mail is already registered");
                if ("2".equals(req.optString("codeType")) && byEmail(email) == null) throw new Fail(NO_ACCOUNT, "No account uses this e-mail");
                return sendCode(email);
            }
            case "/api/user/v1/get_verify_code_with_token":
                // 当前账号的邮箱，或本设备等待确认的账号的邮箱
                a = find(x -> x.token.equals(req.optString("token")));
                if (a == null) a = pendingDevices.get(device);
                if (a == null || a.email.isEmpty()) throw new Fail(TOKEN_INVALID, "Please sign in again");
                return sendCode(a.email);
            case "/api/user/v1/passport_register": {
                String email = need(req, "email");
                if (byEmail(email) != null) throw new Fail(EMAIL_USED, "This e-mail is already registered");
                String password = password(req);
                checkCode(email, req.optString("verifyCode"));
                codes.remove(email);
                a = create("APJ", device);
                a.email = email;
                a.password = password;
                return user(a);
            }
            case "/api/user/v1/passport_login":
                a = byEmail(need(req, "email"));
                if (a == null || !a.password.equals(password(req))) throw new Fail(LOGIN_ERROR, "Wrong e-mail or password");
                if (!a.devices.contains(device)) {
                    // 新设备：用 TokenCode 的验证码确认
                    pendingDevices.put(device, a);
                    throw new Fail(NEW_DEVICE, mask(a.email));
                }
                return user(a);
            case "/api/user/v1/confirm_verify_code":
                a = pendingDevices.get(device);
                if (a == null) throw new Fail(TOKEN_INVALID, "Please sign in again");
                checkCode(a.email, req.optString("verifyCode"));
                codes.remove(a.email);
                pendingDevices.remove(device);
                a.devices.add(device);
                return user(a);
            case "/api/user/v1/passport_forget_password":
                a = byEmail(need(req, "email"));
                if (a == null) throw new Fail(NO_ACCOUNT, "No account uses this e-mail");
                checkCode(a.email, req.optString("verifyCode"));
                newPassword(a, req);
                return new JSONObject();
            case "/api/user/v1/passport_reset_password":
                a = me(req);
                checkCode(a.email, req.optString("verifyCode"));
                newPassword(a, req);
                return user(a);
            case "/api/user/v1/reset_email": {
                a = me(req);
                String email = need(req, "newEmail");
                if (byEmail(email) != null) throw new Fail(EMAIL_USED, "This e-mail is already registered");
                checkCode(a.email, req.optString("verifyCode"));
                checkCode(email, req.optString("newVerifyCode"));
                codes.remove(a.email);
                codes.remove(email);
                a.email = email;
                return user(a);
            }
            case "/api/user/v1/token_login":
                return user(me(req));
            case "/api/user/v1/guest_login":
                // 每台设备一个游客账号
                need(req, "deviceUdid");
                a = find(x -> x.guestDevice.equals(device));
                if (a == null) {
                    a = create("Guest", device);
                    a.guestDevice = device;
                }
                return user(a);
            case "/api/user/v1/link_email": {
                a = me(req);
                String email = need(req, "email");
                if (!a.email.isEmpty()) throw new Fail(ALREADY_BOUND, "This account already has an e-mail");
                if (byEmail(email) != null) throw new Fail(EMAIL_USED, "This e-mail is already registered");
                String password = password(req);
                checkCode(email, req.optString("verifyCode"));
                codes.remove(email);
                a.email = email;
                a.password = password;
                a.devices.add(device);
                a.type = "APJ";
                return user(a);
            }
            case "/api/user/v1/delete_account": {
                Account me = me(req);
                accounts.remove(me);
                pendingDevices.values().removeIf(x -> x == me);
                return new JSONObject();
            }
            case "/api/user/v1/third_login": {
                String type = THIRD_TYPES[Integer.parseInt(need(req, "thirdPartyType"))], id = need(req, "thirdPartyUserId");
                a = find(x -> id.equals(x.thirds.get(type)));
                if (a == null) {
                    a = create(type, device);
                    a.thirds.put(type, id);
                }
                return user(a);
            }
            case "/api/user/v1/bind_third": {
                Account me = me(req);
                String type = THIRD_TYPES[Integer.parseInt(need(req, "thirdPartyType"))], id = need(req, "thirdPartyUserId");
                a = find(x -> id.equals(x.thirds.get(type)));
                if ((a != null && a != me) || (me.thirds.containsKey(type) && !id.equals(me.thirds.get(type)))) {
                    throw new Fail(ALREADY_BOUND, "This " + type + " account is already bound");
                }
                me.thirds.put(type, id);
                if ("Guest".equals(me.type)) me.type = type;
                return user(me);
            }
            case "/api/role/v1/sync_role":
                a = me(req);
                need(req, "gAccountId");
                need(req, "gServerId");
                need(req, "gRoleId");
                a.role = req;
                return new JSONObject();
            case "/api/pay/v1/create_order": {
                a = me(req);
                String orderId = "APJ" + (++seq) + hex(4);
                orders.put(orderId, new JSONObject().put("userId", a.uid).put("productId", need(req, "productId"))
                        .put("cpOrderId", need(req, "cpOrderId")).put("status", "created"));
                return new JSONObject().put("apjOrderUUID", orderId).put("cpOrderId", req.getString("cpOrderId"));
            }
            case "/api/pay/v1/pay_success":
            case "/api/pay/v1/subs_pay_success": {
                JSONObject order = orders.get(req.optString("apjOrderUUID"));
                if (order == null || !order.getString("productId").equals(req.optString("productId"))) throw new Fail(NO_ORDER, "Order not found");
                if ("paid".equals(order.getString("status"))) throw new Fail(ORDER_DONE, "Order already completed");
                String purchaseToken = need(req, "iabPurchaseToken");
                order.put("status", "paid").put("month", YearMonth.now().toString()).put("purchaseToken", purchaseToken);
                return new JSONObject().put("apjOrderUUID", req.getString("apjOrderUUID"));
            }
            case "/api/pay/v1/pay_fail": {
                JSONObject order = orders.get(req.optString("apjOrderUUID"));
                if (order == null) throw new Fail(NO_ORDER, "Order not found");
                order.put("status", "failed").put("memo", req.optString("orderMemo"));
                return new JSONObject();
            }
            case "/api/pay/v1/jp/check_pay_limit": {
                // 未成年每月可付款的订单数：16 岁以下（或未设生日）1 笔，16–17 岁 2 笔
                Account me = me(req);
                int age = me.birthday.isEmpty() ? -1 : Period.between(LocalDate.parse(me.birthday, DateTimeFormatter.BASIC_ISO_DATE), LocalDate.now()).getYears();
                long paid = orders.values().stream().filter(o -> me.uid.equals(o.optString("userId")) && "paid".equals(o.optString("status"))
                        && YearMonth.now().toString().equals(o.optString("month"))).count();
                boolean over = age < 18 && paid >= (age < 16 ? 1 : 2);
                return new JSONObject().put("isAdult", age >= 18 ? 1 : 0).put("isOverLimit", over ? 1 : 0);
            }
            case "/api/user/v1/jp/check_birthday":
                return new JSONObject().put("isSetBirthday", me(req).birthday.isEmpty() ? 0 : 1);
            case "/api/user/v1/jp/set_birthday": {
                a = me(req);
                // 只取数字按 yyyyMMdd 读，如 2010-05-01
                LocalDate birthday;
                try {
                    birthday = LocalDate.parse(need(req, "birthday").replaceAll("[^0-9]", ""), DateTimeFormatter.BASIC_ISO_DATE);
                } catch (DateTimeParseException e) {
                    throw new Fail(BIRTHDAY_ERROR, "Invalid birthday");
                }
                if (birthday.isAfter(LocalDate.now())) throw new Fail(BIRTHDAY_ERROR, "Invalid birthday");
                a.birthday = birthday.format(DateTimeFormatter.BASIC_ISO_DATE);
                return new JSONObject();
            }
            case "/api/user/v1/cr_login_url":
                return new JSONObject().put("loginUrl", url() + "/cr/login?client_id=" + URLEncoder.encode(need(req, "appChannelKey"), "UTF-8")
                        + "&state=" + URLEncoder.encode(need(req, "state"), "UTF-8"));
            default:
                throw new Fail(PARAM_ERROR, "No such path: " + path);
        }
    }

    // 网页（GET）：CR 和 Apple 的登录页，登录的人由 user 参数给出（没有时为新人），直接跳到 SDK 网页识别的成功地址
    private void page(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        String who = q.containsKey("user") ? q.get("user") : "user" + (++seq);
        String to;
        if (path.equals("/cr/login")) {
            // benefits：逗号分隔，如 cr_premium
            String refreshToken = hex(16), benefits = q.containsKey("benefits") ? q.get("benefits") : "";
            crLogins.put(refreshToken, new JSONObject().put("user", "cr-" + who).put("clientId", q.get("client_id"))
                    .put("benefits", new JSONArray(benefits.isEmpty() ? List.of() : Arrays.asList(benefits.split(",")))));
            to = "/cr_web_login_success?cr_etp_user_id=cr-" + who + "&cr_refresh_token=" + refreshToken
                    + "&cr_login_state=" + q.get("state") + "&client_id=" + q.get("client_id");
        } else if (path.equals("/auth/authorize")) {
            to = "/apple_web_login_success?apple_user_id=apple-" + who;
        } else {
            reply(ex, 200, "text/html", "<html><body>" + path.substring(1) + "</body></html>");
            return;
        }
        log("GET " + path + " -> " + to);
        ex.getResponseHeaders().set("Location", url() + to);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    // CR 刷新 token：Basic 认证里的 client id 要与登录时一致，答 HS256 的 JWT，benefits 来自 CR 账号
    private JSONObject crToken(String authorization, Map<String, String> form) throws Exception {
        String clientId = authorization == null || !authorization.startsWith("Basic ") ? ""
                : new String(Base64.getDecoder().decode(authorization.substring(6)), UTF_8).split(":", 2)[0];
        if (!"refresh_token".equals(form.get("grant_type"))) throw new Fail(PARAM_ERROR, "unsupported_grant_type");
        JSONObject crUser = crLogins.get(form.get("refresh_token"));
        if (crUser == null || !crUser.optString("clientId").equals(clientId)) throw new Fail(CR_TOKEN_INVALID, "invalid_grant");
        long now = System.currentTimeMillis() / 1000;
        JSONObject payload = new JSONObject().put("sub", crUser.get("user")).put("client_id", clientId)
                .put("benefits", crUser.get("benefits")).put("iat", now).put("exp", now + 300);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String content = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "." + b64.encodeToString(payload.toString().getBytes(UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
        String jwt = content + "." + b64.encodeToString(mac.doFinal(content.getBytes(UTF_8)));
        return new JSONObject().put("access_token", jwt).put("token_type", "Bearer").put("expires_in", 300);
    }

    private Account create(String type, String device) {
        Account a = new Account();
        a.uid = String.valueOf(100000 + ++seq);
        a.token = hex(16);
        a.type = type;
        a.devices.add(device);
        accounts.add(a);
        log("new " + type + " account " + a.uid);
        return a;
    }

    private JSONObject user(Account a) throws Exception {
        return new JSONObject().put("userId", a.uid).put("token", a.token).put("email", a.email).put("accountType", a.type);
    }

    private Account find(Predicate<Account> test) {
        return accounts.stream().filter(test).findFirst().orElse(null);
    }

    private Account byEmail(String email) {
        return find(x -> x.email.equalsIgnoreCase(email));
    }

    private Account me(JSONObject req) {
        Account a = find(x -> x.token.equals(req.optString("token")));
        if (a == null) throw new Fail(TOKEN_INVALID, "Please sign in again");
        return a;
    }

    private static String need(JSONObject req, String key) {
        String value = req.optString(key);
        if (value.isEmpty()) throw new Fail(PARAM_ERROR, key + " is required");
        return value;
    }

    // 密码按 APJStringUtil.encryptPassword 发来（32 位小写 md5），原样保存和比对
    private static String password(JSONObject req) {
        String password = req.optString("password");
        if (!password.matches("[0-9a-f]{32}")) throw new Fail(PARAM_ERROR, "password is not encrypted");
        return password;
    }

    // 改密码后旧 token 作废；验证码用过即作废
    private void newPassword(Account a, JSONObject req) {
        a.password = password(req);
        a.token = hex(16);
        codes.remove(a.email);
    }

    private JSONObject sendCode(String email) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(email, code);
        log("verification code for " + email + ": " + code);
        return new JSONObject();
    }

    private void checkCode(String email, String code) {
        if (code.isEmpty() || !code.equals(codes.get(email))) throw new Fail(CODE_ERROR, "Wrong verification code");
    }

    private static String mask(String email) {
        int at = email.indexOf('@');
        return email.substring(0, Math.min(2, at)) + "***" + email.substring(at);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static Map<String, String> form(String text) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String line) {
        System.out.println("[SdkServerStub] " + line);
    }
}
