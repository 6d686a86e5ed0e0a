/*
 * Asks the user to confirm a login from a new device by entering a verification code. newInstance
 * puts the layout resource and the address to display into the arguments. setContentView reads the
 * address back, shows it, and makes this fragment the listener of the send-code control and the
 * submit button. A submit tap checks the code's format locally before sending it with
 * APJHttp.confirmNewDevice.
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

/**
 * 新设备登陆Fragment
 */
public class APJNewDeviceFragment extends APJBaseFragment {

    private String starEmail;

    private TextView info_tv;
    private TextView email_tv;
    private APJInputItem code_item;
    private TextView submit_tv;

    public static APJNewDeviceFragment newInstance(String starEmail) {

        Bundle args = new Bundle();
        args.putInt("layoutId", R.layout.apj_new_device_layout);
        args.putString("starEmail", starEmail);
        APJNewDeviceFragment fragment = new APJNewDeviceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setContentView(View v) {
        setCancelable(false);

        Bundle bundle = getArguments();
        // starEmail is only displayed; neither the code request nor the confirmation call sends
        // it.
        starEmail = bundle.getString("starEmail");

        info_tv = v.findViewById(R.id.info_tv);
        email_tv = v.findViewById(R.id.email_tv);
        code_item = v.findViewById(R.id.code_item);
        submit_tv = v.findViewById(R.id.submit_tv);

        email_tv.setText(starEmail);
        code_item.setSendCodeTapedListener(this);
        submit_tv.setOnClickListener(this);
    }

    @Override
    protected void refreshLanguage() {
        info_tv.setText(APJLanguageUtil.getString("please_complete_verify"));
        submit_tv.setText(APJLanguageUtil.getString("confirm_login"));
    }

    @Override
    public void sendCodeTaped() {
        // The address argument is empty here, while registration passes the typed email.
        code_item.sendVerifyCode(APJSendCodeType.TokenCode, "");
    }

    @Override
    protected void onViewTaped(View view) {
        if (view.getId() == R.id.submit_tv) {
            String code = code_item.getText();
            // A malformed code is rejected with a toast and no request is made.
            if (!APJStringUtil.isVerifyCode(code)) {
                APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_verify_code_3113));
                return;
            }

            APJLoading.showLoading();

            APJHttp.confirmNewDevice(code,
                    new APJAccountListener() {
                        @Override
                        public void onSuccess(APJUserModel userModel) {
                            // Both callbacks dismiss the loading indicator first, before handling
                            // the result.
                            APJLoading.dismissLoading();

                            // Saves the returned user with the ConfirmDevice save type and the
                            // CloseAll close type.
                            userModel.saveToLocalAndCallback(APJSaveType.ConfirmDevice, APJCloseType.CloseAll, true);
                        }

                        @Override
                        public void onFail(int code, String message) {
                            APJLoading.dismissLoading();
                            APJToastDialog.showToast(message);
                        }
                    });
        }
    }
}
