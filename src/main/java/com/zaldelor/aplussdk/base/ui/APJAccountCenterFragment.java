package com.zaldelor.aplussdk.base.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaldelor.aplussdk.R;
import com.zaldelor.aplussdk.base.common.APJCloseType;
import com.zaldelor.aplussdk.base.common.APJSaveType;
import com.zaldelor.aplussdk.base.common.APJSendCodeType;
import com.zaldelor.aplussdk.base.common.APJStringUtil;
import com.zaldelor.aplussdk.base.common.APJUserModel;
import com.zaldelor.aplussdk.base.language.APJLanguageKey;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;
import com.zaldelor.aplussdk.base.network.wrapper.APJAccountListener;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;

/**
 * 个人中心（邮箱账号）: the current e-mail, change e-mail, change password, delete account and sign
 * out. Both changes share one form below the buttons: the code item (a code to the current address)
 * and the submit button serve both, the new e-mail rows show only for the e-mail change and the
 * password rows only for the password change.
 */
public class APJAccountCenterFragment extends APJBaseFragment {

    private TextView current_tv, email_tv, change_email_tv, change_password_tv, delete_tv, sign_out_tv, submit_tv;
    private View form_container;
    private APJInputItem code_item, new_email_item, new_code_item, password_item, password_item_again;

    /**
     * true while the form changes the e-mail, false while it changes the password.
     */
    private boolean changeEmail = true;

    public static APJAccountCenterFragment newInstance() {
        Bundle bundle = new Bundle();
        bundle.putInt("layoutId", R.layout.account_center_apj_layout);
        APJAccountCenterFragment fragment = new APJAccountCenterFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void setContentView(View v) {
        current_tv = v.findViewById(R.id.current_tv);
        email_tv = v.findViewById(R.id.email_tv);
        change_email_tv = v.findViewById(R.id.change_email_tv);
        change_password_tv = v.findViewById(R.id.change_password_tv);
        form_container = v.findViewById(R.id.form_container);
        code_item = v.findViewById(R.id.code_item);
        new_email_item = v.findViewById(R.id.new_email_item);
        new_code_item = v.findViewById(R.id.new_code_item);
        password_item = v.findViewById(R.id.password_item);
        password_item_again = v.findViewById(R.id.password_item_again);
        submit_tv = v.findViewById(R.id.submit_tv);
        delete_tv = v.findViewById(R.id.delete_tv);
        sign_out_tv = v.findViewById(R.id.sign_out_tv);

        showCloseButton();
        APJUserModel user = APJUserModel.currentUser();
        if (user != null) {
            email_tv.setText(user.getEmail());
        }

        change_email_tv.setOnClickListener(this);
        change_password_tv.setOnClickListener(this);
        submit_tv.setOnClickListener(this);
        delete_tv.setOnClickListener(this);
        sign_out_tv.setOnClickListener(this);
        password_item.setPasswordHintListener(this);
        password_item_again.setPasswordHintListener(this);
        // 旧邮箱验证码走 sendCodeTaped，新邮箱的验证码发到输入的新地址
        code_item.setSendCodeTapedListener(this);
        new_code_item.setSendCodeTapedListener(() -> new_code_item.sendVerifyCode(APJSendCodeType.NewEmailCode, new_email_item.getText()));
    }

    @Override
    protected void refreshLanguage() {
        current_tv.setText(APJLanguageUtil.getString("current_account"));
        change_email_tv.setText(APJLanguageUtil.getString("change_email"));
        change_password_tv.setText(APJLanguageUtil.getString("change_password"));
        new_email_item.setPlaceholderKey("please_input_new_email");
        password_item.setPlaceholderKey("please_input_new_password");
        password_item_again.setPlaceholderKey("please_input_new_password_again");
        submit_tv.setText(APJLanguageUtil.getString("confirm_change"));
        delete_tv.setText(APJLanguageUtil.getString("delete_account"));
        sign_out_tv.setText(APJLanguageUtil.getString("sign_out"));
    }

    @Override
    public void sendCodeTaped() {
        // TokenCode: the server sends the code to the logged-in account's own address.
        code_item.sendVerifyCode(APJSendCodeType.TokenCode, "");
    }

    @Override
    protected void onViewTaped(View view) {
        int id = view.getId();
        if (id == R.id.change_email_tv) {
            showForm(true);
        } else if (id == R.id.change_password_tv) {
            showForm(false);
        } else if (id == R.id.submit_tv) {
            if (changeEmail) {
                submitEmail();
            } else {
                submitPassword();
            }
        } else if (id == R.id.delete_tv) {
            // 两次确认在 sdkDelete 内完成
            APJHttp.sdkDelete();
        } else if (id == R.id.sign_out_tv) {
            APJHttp.sdkLogoutWithCallback();
        }
    }

    private void showForm(boolean email) {
        changeEmail = email;
        form_container.setVisibility(View.VISIBLE);
        int emailRows = email ? View.VISIBLE : View.GONE;
        int passwordRows = email ? View.GONE : View.VISIBLE;
        new_email_item.setVisibility(emailRows);
        new_code_item.setVisibility(emailRows);
        password_item.setVisibility(passwordRows);
        password_item_again.setVisibility(passwordRows);
    }

    /**
     * Checks in the order of the rows: old code, new e-mail, new code. The first failure toasts and
     * stops.
     */
    private void submitEmail() {
        String code = code_item.getText();
        String newEmail = new_email_item.getText();
        String newCode = new_code_item.getText();
        if (!APJStringUtil.isVerifyCode(code)) {
            APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_verify_code_3113));
            return;
        }
        if (!APJStringUtil.isEmail(newEmail)) {
            APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_email_3111));
            return;
        }
        if (!APJStringUtil.isVerifyCode(newCode)) {
            APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_verify_code_3113));
            return;
        }
        APJLoading.showLoading();
        APJHttp.resetEmail(code, newEmail, newCode, new Listener());
    }

    /**
     * Same checks as the register screen: code, password, repeated password, then the match.
     */
    private void submitPassword() {
        String code = code_item.getText();
        String pwd = password_item.getText();
        String pwdAgain = password_item_again.getText();
        if (!APJStringUtil.isVerifyCode(code)) {
            APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_verify_code_3113));
            return;
        }
        if (!APJStringUtil.isPassword(pwd) || !APJStringUtil.isPassword(pwdAgain)) {
            APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_password_3112));
            return;
        }
        if (!pwd.equals(pwdAgain)) {
            APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_password_not_same_3114));
            return;
        }
        APJLoading.showLoading();
        APJHttp.resetPassword(code, pwd, new Listener());
    }

    /**
     * Both changes answer with the account: it is saved without closing the center or telling the
     * game of a login (a password change gives a new token, the old one no longer works), and the
     * e-mail line shows what the server now holds.
     */
    private class Listener implements APJAccountListener {
        @Override
        public void onSuccess(APJUserModel userModel) {
            APJLoading.dismissLoading();
            APJToastDialog.showToast(APJLanguageUtil.getString("operate_success"));
            userModel.saveToLocalAndCallback(APJSaveType.EmailLogin, APJCloseType.None, false);
            email_tv.setText(userModel.getEmail());
            code_item.setText("");
            new_email_item.setText("");
            new_code_item.setText("");
            password_item.setText("");
            password_item_again.setText("");
        }

        @Override
        public void onFail(int code, String message) {
            APJLoading.dismissLoading();
            APJToastDialog.showToast(message);
        }
    }
}
