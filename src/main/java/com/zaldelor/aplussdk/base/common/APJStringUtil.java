/*
 * Static helpers that check account input against fixed regular expressions and derive strings: an
 * MD5 hex digest, which also serves as the uploaded password, a random UUID without dashes, and a
 * JSONObject built from a map. Each validator rejects null and empty input before matching, so
 * none of them reaches the matcher with null.
 */
package com.zaldelor.aplussdk.base.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 字符串相关的检查与转换
 */
public class APJStringUtil {

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * 密码规则（与 please_set_password 的文案一致）：6-20 位，只含字母和数字，且字母和数字都要有
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("^(?=.*[A-Za-z])(?=.*[0-9])[A-Za-z0-9]{6,20}$");

    /**
     * 验证码：6 位数字
     */
    private static final Pattern VERIFY_CODE_PATTERN = Pattern.compile("^[0-9]{6}$");

    /**
     * null and "" count as empty; a blank " " does not.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 32 位小写十六进制 md5，UTF-8 编码；null 按 "" 处理
     */
    public static String md5(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest((str == null ? "" : str).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Each byte is split into its high and low nibbles, and the 0x0F mask stops a
                // negative byte from sign-extending; byte 0xAB gives "a" then "b", so the 16
                // digest bytes give 32 characters.
                sb.append(Character.forDigit((b >> 4) & 0x0F, 16)).append(Character.forDigit(b & 0x0F, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // On any failure the caller gets an empty string instead of an exception.
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 密码不明文上传：发送的是密码的 md5，服务器按同样的值保存和比对
     */
    public static String encryptPassword(String password) {
        return md5(password);
    }

    public static boolean isEmail(String email) {
        return !isEmpty(email) && EMAIL_PATTERN.matcher(email).matches();
    }

    public static boolean isPassword(String password) {
        return !isEmpty(password) && PASSWORD_PATTERN.matcher(password).matches();
    }

    public static boolean isVerifyCode(String code) {
        return !isEmpty(code) && VERIFY_CODE_PATTERN.matcher(code).matches();
    }

    /**
     * 32 位无横线的随机 UUID
     */
    public static String getUUID() {
        // UUID text has four dashes, so removing them leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Map 转 JSONObject，嵌套的 Map/List 由 org.json 包装
     */
    public static JSONObject JSONObjectFromMap(Map<String, Object> map) {
        return new JSONObject(map);
    }
}
