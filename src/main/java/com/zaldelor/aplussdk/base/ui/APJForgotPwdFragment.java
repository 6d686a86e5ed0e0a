/*
 * Forgot-password screen with fields for the email, a verification code and a new password entered
 * twice. The send-code tap requests a code for the typed email. Submit checks the fields in order
 * and stops at the first failure with a toast. Otherwise it calls APJHttp.updatePassword behind
 * the loading indicator and clears every field on success.
 */
package com.zaldelor.aplussdk.base.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaldelor.aplussdk.R;
import com.zaldelor.aplussdk.base.common.APJSendCodeType;
import com.zaldelor.aplussdk.base.common.APJStringUtil;
import com.zaldelor.aplussdk.base.language.APJLanguageKey;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;

/**
 *  忘記密碼的頁面
 */

public class APJForgotPwdFragment extends APJBaseFragment  {
    private APJInputItem password_item_again, password_item, code_item, email_item;
    private TextView submit_tv;

    public static APJForgotPwdFragment newInstance() {
        Bundle bundle = new Bundle();
        // The base onCreate reads this key to inflate the form and to register the fragment on the
        // shared stack.
        bundle.putInt("layoutId", R.layout.forgot_password_dialog_layout);
        APJForgotPwdFragment fragment = new APJForgotPwdFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void setContentView(View view) {
        email_item = view.findViewById(R.id.email_item);
        code_item = view.findViewById(R.id.code_item);
        password_item = view.findViewById(R.id.password_item);
        password_item_again = view.findViewById(R.id.password_item_again);
        submit_tv = view.findViewById(R.id.submit_tv);
        submit_tv.setOnClickListener(this);
        showBackButton();
        // Hint-icon and send-code taps reach this fragment through the base class's listener
        // interfaces.
        password_item.setPasswordHintListener(this);
        password_item_again.setPasswordHintListener(this);
        code_item.setSendCodeTapedListener(this);
    }

    @Override
    protected void refreshLanguage() {
        password_item.setPlaceholderKey("please_input_new_password");
        password_item_again.setPlaceholderKey("please_input_new_password_again");
        submit_tv.setText(APJLanguageUtil.getString("reset"));
    }

    @Override
    public void sendCodeTaped() {
        // Requests a code of type OldEmailCode for the email field's current text.
        code_item.sendVerifyCode(APJSendCodeType.OldEmailCode, email_item.getText());
    }

    @Override
    protected void onViewTaped(View view) {
        if(view.getId() == R.id.submit_tv) {
            submitTap();
        }
    }

    private void submitTap() {
        String email = email_item.getText();
        String code = code_item.getText();
        String pwd = password_item.getText();
        String pwdAgain = password_item_again.getText();
        // The checks run email, code, password, repeat, then equality, so only the first problem
        // is reported: a bad code with mismatched passwords shows the code error.
        if(!APJStringUtil.isEmail(email)) {
            APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_email_3111));
            return;
        }
        if(!APJStringUtil.isVerifyCode(code)) {
            APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_verify_code_3113));
            return;
        }
        if(!APJStringUtil.isPassword(pwd)) {
            APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_password_3112));
            return;
        }
        // Both passwords must pass the format check before their equality is tested.
        if(!APJStringUtil.isPassword(pwdAgain)) {
            APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_password_3112));
            return;
        }
        if(!pwd.equals(pwdAgain)) {
            APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_password_not_same_3114));
            return;
        }
        APJLoading.showLoading();
        // The loading indicator is dismissed on both outcomes; on failure no toast is shown here
        // and the fields are kept for another try.
        APJHttp.updatePassword(email, pwd, code, (success) -> {
            APJLoading.dismissLoading();
            if(success) {
                APJToastDialog.showToast(APJLanguageUtil.getString("operate_success"));
                clearET();
            }
        });
    }

    /**
     * Empties all four inputs after a successful reset.
     */
    private void clearET() {
        email_item.setText("");
        code_item.setText("");
        password_item.setText("");
        password_item_again.setText("");
    }
}
