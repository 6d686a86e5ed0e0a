/*
 * Email registration screen, where the user enters an address, a verification code and a new
 * password twice. setContentView looks up the four inputs and the submit button and shows the back
 * button. It also makes this fragment the listener for the password hints, code sending and
 * submit. sendCodeTaped sends a code to the typed address. A submit tap validates each field in a
 * fixed order and stops at the first error with a localized toast; only then does it call
 * APJHttp.register. On success the user is saved and an SDK event is reported.
 */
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
import com.zaldelor.aplussdk.base.third.APJThirdManager;

/**
 * 邮箱注册Fragment
 */
public class APJRegisterFragment extends APJBaseFragment {

    private APJInputItem email_item, code_item, password_item, password_item_again;

    private TextView submit_tv;

    public static APJRegisterFragment newInstance() {

        Bundle args = new Bundle();
        args.putInt("layoutId", R.layout.register_dialog_layout);
        APJRegisterFragment fragment = new APJRegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setContentView(View v) {

        email_item = v.findViewById(R.id.email_item);
        code_item = v.findViewById(R.id.code_item);
        password_item = v.findViewById(R.id.password_item);
        password_item_again = v.findViewById(R.id.password_item_again);
        submit_tv = v.findViewById(R.id.submit_tv);

        showBackButton();

        // 新密码和确认密码的输入提示
        password_item.setPasswordHintListener(this);
        password_item_again.setPasswordHintListener(this);

        code_item.setSendCodeTapedListener(this);
        submit_tv.setOnClickListener(this);
    }

    @Override
    protected void refreshLanguage() {
        password_item.setPlaceholderKey("please_input_new_password");
        password_item_again.setPlaceholderKey("please_input_new_password_again");
        submit_tv.setText(APJLanguageUtil.getString("register_account"));
    }

    @Override
    protected void onViewTaped(View view) {
        if (view.getId() == R.id.submit_tv) {
            String email = email_item.getText();
            String code = code_item.getText();
            String password = password_item.getText();
            String password_again = password_item_again.getText();

            // The checks run in this order: email, code, password, confirmation, then equality.
            // The first failure shows its toast and returns before any request. For example, two
            // well-formed but different passwords reach the last check and show
            // error_password_not_same_3114.
            if (!APJStringUtil.isEmail(email)) {
                APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_email_3111));
                return;
            }

            if (!APJStringUtil.isVerifyCode(code)) {
                APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_verify_code_3113));
                return;
            }

            if (!APJStringUtil.isPassword(password)) {
                APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_password_3112));
                return;
            }

            // The confirmation is format-checked on its own, so a malformed second entry reports a
            // format error rather than a mismatch.
            if (!APJStringUtil.isPassword(password_again)) {
                APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_password_3112));
                return;
            }

            if (!password.equals(password_again)) {
                APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_password_not_same_3114));
                return;
            }

            APJLoading.showLoading();

            // The call takes email, then password, then code, which differs from the order the
            // fields are read above.
            APJHttp.register(email, password, code,
                    new APJAccountListener() {
                        @Override
                        public void onSuccess(APJUserModel userModel) {

                            APJLoading.dismissLoading();

                            // The user is saved with the EmailRegister type and CloseAll before
                            // the registration event is reported.
                            userModel.saveToLocalAndCallback(APJSaveType.EmailRegister, APJCloseType.CloseAll, true);

                            // sdk 注册事件回调函数
                            APJThirdManager.sdkEvent("apj_email_register", false);
                        }

                        @Override
                        public void onFail(int code, String message) {
                            // Loading is dismissed before the server's message is shown as a
                            // toast.
                            APJLoading.dismissLoading();
                            APJToastDialog.showToast(message);
                        }
                    });
        }
    }

    /**
     * The typed address is passed as it is, without the isEmail check that submit applies.
     */
    @Override
    public void sendCodeTaped() {
        // 发送验证码
        code_item.sendVerifyCode(APJSendCodeType.NewEmailCode,
                email_item.getText());
    }
}
