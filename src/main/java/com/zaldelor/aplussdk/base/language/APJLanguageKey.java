/*
 * Holds lookup keys for localized UI text plus a few numeric error codes. Each String constant's
 * value equals its own name, and APJLanguageUtil.getString looks such a key up in the current
 * language's object in language.json, returning an empty string when the key or language is
 * absent. The int fields are codes rather than keys: getCodeString turns a code into its decimal
 * text and looks that up in code.json instead.
 */
package com.zaldelor.aplussdk.base.language;

public class APJLanguageKey {
    
    /**
     * Key names double as their values, so a value that differs from the JSON key silently yields
     * "" from getString rather than failing.
     */
    public static final String link_apj = "link_apj";
    public static final String account_need_sign_in_again = "account_need_sign_in_again";
    public static final String hint_license = "hint_license";
    public static final String license_text_all = "license_text_all";
    public static final String license_text_color = "license_text_color";
    public static final String hint_policy = "hint_policy";
    public static final String policy_text_all = "policy_text_all";
    public static final String policy_text_color = "policy_text_color";
    public static final String current_account = "current_account";
    public static final String guest_account = "guest_account";

    public static final String register_account = "register_account";
    public static final String find_password = "find_password";
    public static final String operate_success = "operate_success";
    public static final String reset = "reset";

    /**
     * Unlike the String keys, these int codes are not final, so any code can reassign them at run
     * time. For getCodeString(3101) the lookup key is "3101", and a found message comes back as
     * "3101: message".
     */
    public static int error_login_fail_3101 = 3101;
    public static final String please_input_email = "please_input_email";
    public static final String please_input_password = "please_input_password";
    public static final String confirm_login = "confirm_login";
    public static final String facebook_share_fail = "facebook_share_fail";

    public static int error_email_3111 = 3111;
    public static final String please_set_password = "please_set_password";
    public static final String please_set_password_again = "please_set_password_again";
    public static final String register_success = "register_success";
    public static final String send_verify_code = "send_verify_code";

    public static int error_password_3112 = 3112;
    public static final String please_input_verify_code = "please_input_verify_code";
    public static final String had_send_code = "had_send_code";
    public static final String reset_password_success = "reset_password_success";
    public static final String confirm = "confirm";

    public static final String account_suspend = "account_suspend";
    public static final String account_had_suspended_content = "account_had_suspended_content";
    public static final String unregister_url_not_set = "unregister_url_not_set";

    public static final String note = "note";
    public static final String delete_account = "delete_account";
    public static final String second_apply_content = "second_apply_content";
    public static final String cancel = "cancel";

    public static final String change_email = "change_email";
    public static final String please_input_new_email = "please_input_new_email";
    public static final String confirm_change = "confirm_change";

    public static int error_verify_code_3113 = 3113;
    public static final String please_complete_verify = "please_complete_verify";

    public static final String change_password = "change_password";
    public static final String please_input_new_password = "please_input_new_password";
    public static final String please_input_new_password_again = "please_input_new_password_again";

    public static final String other_account = "other_account";
    public static final String link_account = "link_account";

    public static final String sign_out = "sign_out";
    public static final String sign_in = "sign_in";

    public static final String delete_account_content = "delete_account_content";

    /**
     * Like the other codes, 3114 falls back through getUnknownError when code.json has no entry
     * for it; it is not a billing code, so in English it ends as "3114: Unknown Error".
     */
    public static int error_password_not_same_3114 = 3114;

    public static final String other = "other";

    public static final String protocol_title = "protocol_title";
}
