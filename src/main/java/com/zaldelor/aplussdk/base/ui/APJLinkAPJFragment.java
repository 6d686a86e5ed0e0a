/*
 * A dialog fragment that links an email and password account to the current user. The user enters
 * an email, requests a code, types a new password twice and submits. A code request goes from the
 * code row's button through sendCodeTaped to APJInputItem.sendVerifyCode, using whatever the email
 * row holds at that moment. Submission checks the fields locally in a fixed order and shows only
 * the first error. If every check passes, it calls linkAPJAccount, and on success it saves the
 * returned user, reports the linked email to the SDK callback and logs an event.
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

public class APJLinkAPJFragment extends APJBaseFragment {

    private APJInputItem email_item;
    private APJInputItem code_item;
    private APJInputItem password_item;
    private APJInputItem password_item_again;
    private TextView submit_tv;

    /**
     * The layout resource is stored in the arguments under "layoutId" instead of being inflated
     * here.
     */
    public static APJLinkAPJFragment newInstance() {
        Bundle bundle = new Bundle();
        bundle.putInt("layoutId", R.layout.apj_link_dialog_layout);
        APJLinkAPJFragment fragment = new APJLinkAPJFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void setContentView(View rootView) {
        email_item = rootView.findViewById(R.id.email_item);
        code_item = rootView.findViewById(R.id.code_item);
        password_item = rootView.findViewById(R.id.password_item);
        password_item_again = rootView.findViewById(R.id.password_item_again);
        submit_tv = rootView.findViewById(R.id.submit_tv);

        // The fragment itself is the click, password-hint and send-code listener. Submit taps
        // reach onViewTaped, not a separate handler.
        submit_tv.setOnClickListener(this);
        showBackButton();
        password_item.setPasswordHintListener(this);
        password_item_again.setPasswordHintListener(this);
        code_item.setSendCodeTapedListener(this);
    }

    @Override
    public void sendCodeTaped() {
        // NewEmailCode is not the type that skips the email check, so an invalid email here gets
        // the email error toast and no request.
        code_item.sendVerifyCode(APJSendCodeType.NewEmailCode, email_item.getText());
    }

    @Override
    protected void refreshLanguage() {
        // The code row is not relabeled here, so it keeps the verify-code hint set when it was
        // built.
        email_item.setPlaceholderKey("please_input_new_email");
        password_item.setPlaceholderKey("please_input_new_password");
        password_item_again.setPlaceholderKey("please_input_new_password_again");
        submit_tv.setText(APJLanguageUtil.getString("link_apj"));
    }

    @Override
    protected void onViewTaped(View view) {
        int id = view.getId();
        if (id == R.id.submit_tv) {
            submitTap();
        }
    }

    /**
     * The checks run as email, code, first password, second password, then equality, and the first
     * failure ends the tap. With a bad email and mismatched passwords, only the email error
     * appears.
     */
    private void submitTap() {

        String mail = email_item.getText();
        String code = code_item.getText();
        String pwd1 = password_item.getText();
        String pwd2 = password_item_again.getText();

        if (!APJStringUtil.isEmail(mail)) {
            APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_email_3111));
            return;
        }
        if (!APJStringUtil.isVerifyCode(code)) {
            APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_verify_code_3113));
            return;
        }
        if (!APJStringUtil.isPassword(pwd1)) {
            APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_password_3112));
            return;
        }
        // The second entry is checked for format before the two are compared, so a malformed
        // repeat gets the format error, not the mismatch one.
        if (!APJStringUtil.isPassword(pwd2)) {
            APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_password_3112));
            return;
        }
        if (!pwd1.equals(pwd2)) {
            APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_password_not_same_3114));
            return;
        }

        APJLoading.showLoading();
        // Only pwd1 is sent; the equality check above makes it identical to pwd2.
        APJHttp.linkAPJAccount(mail, pwd1, code, new APJAccountListener() {

            @Override
            public void onSuccess(APJUserModel userInfo) {

                APJLoading.dismissLoading();
                APJToastDialog.showToast(APJLanguageUtil.getString("operate_success"));
                userInfo.saveToLocalAndCallback(APJSaveType.ThirdBind, APJCloseType.CloseAll, false);
                // The callback receives the email read when the tap started, not whatever the
                // field holds by the time the response arrives.
                APJHttp.getSdkCallback().onApjBindAPJAccountSuccess(mail);

                APJThirdManager.sdkEvent("bind_apj_email", false);
            }

            @Override
            public void onFail(int code, String msg) {
                // On failure the fields are left as they are, so the user can correct them and
                // submit again; the server's message is shown as given.
                APJLoading.dismissLoading();
                APJToastDialog.showToast(msg);
            }
        });
    }
}
