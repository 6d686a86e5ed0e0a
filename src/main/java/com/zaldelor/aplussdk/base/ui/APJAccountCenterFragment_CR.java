/*
 * Shows the signed-in account's kind and lets the user bind CR, Apple or Google to it, delete the
 * account or sign out. setContentView wires the five action buttons to onViewTaped, and
 * refreshLanguage fills the texts and the account name from APJUserModel.currentUser(). CR and
 * Apple binds are handed to APJHttp and APJLoginUtil. The Google bind starts the Google sign-in
 * activity and finishes in onActivityResult, which passes the account id and display name to
 * startThirdBind.
 */
package com.zaldelor.aplussdk.base.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaldelor.aplussdk.R;
import com.zaldelor.aplussdk.base.common.APJAccountType;
import com.zaldelor.aplussdk.base.common.APJDeviceUtil;
import com.zaldelor.aplussdk.base.common.APJLoginUtil;
import com.zaldelor.aplussdk.base.common.APJThirdLoginType;
import com.zaldelor.aplussdk.base.common.APJUserModel;
import com.zaldelor.aplussdk.base.common.LoginOrBindType;
import com.zaldelor.aplussdk.base.language.APJLanguageKey;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;
import com.zaldelor.aplussdk.base.third.APJThirdManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

/**
 * 个人中心（CR版）: the account, bind CR, Apple and Google, delete account, sign out.
 */
public class APJAccountCenterFragment_CR extends APJBaseFragment {

    // Request code for the Google sign-in activity
    private static final int RC_SIGN_IN = 9001;

    /**
     * current_tv, account_tv and link_tv are labels only; the other five get click listeners.
     */
    private TextView current_tv, account_tv, link_tv, bind_cr_tv, bind_apple_tv, bind_google_tv, delete_tv, sign_out_tv;

    /**
     * Stays null until the first Google tap builds it, then later taps reuse it.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * The layout id travels in the fragment arguments under the key "layoutId".
     */
    public static APJAccountCenterFragment_CR newInstance() {
        Bundle bundle = new Bundle();
        bundle.putInt("layoutId", R.layout.account_center_cr_layout);
        APJAccountCenterFragment_CR fragment = new APJAccountCenterFragment_CR();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void setContentView(View v) {
        current_tv = v.findViewById(R.id.current_tv);
        account_tv = v.findViewById(R.id.account_tv);
        link_tv = v.findViewById(R.id.link_tv);
        bind_cr_tv = v.findViewById(R.id.bind_cr_tv);
        bind_apple_tv = v.findViewById(R.id.bind_apple_tv);
        bind_google_tv = v.findViewById(R.id.bind_google_tv);
        delete_tv = v.findViewById(R.id.delete_tv);
        sign_out_tv = v.findViewById(R.id.sign_out_tv);

        showCloseButton();
        bind_cr_tv.setOnClickListener(this);
        bind_apple_tv.setOnClickListener(this);
        bind_google_tv.setOnClickListener(this);
        delete_tv.setOnClickListener(this);
        sign_out_tv.setOnClickListener(this);
    }

    @Override
    protected void refreshLanguage() {
        current_tv.setText(APJLanguageUtil.getString("current_account"));
        APJUserModel user = APJUserModel.currentUser();
        // A guest account and having no logged-in user at all both show the guest label; any other
        // type shows its own name.
        if (user == null || user.getAccountType() == APJAccountType.Guest) {
            account_tv.setText(APJLanguageUtil.getString("guest_account"));
        } else {
            account_tv.setText(user.getAccountType().getName());
        }
        link_tv.setText(APJLanguageUtil.getString("link_account"));
        delete_tv.setText(APJLanguageUtil.getString("delete_account"));
        sign_out_tv.setText(APJLanguageUtil.getString("sign_out"));
    }

    @Override
    protected void onViewTaped(View view) {
        int id = view.getId();
        if (id == R.id.bind_cr_tv) {
            // The web page's cr_login_state brings the bind back to APJWebActivity.
            APJHttp.OpenCrUrl(LoginOrBindType.Bind);
        } else if (id == R.id.bind_apple_tv) {
            APJLoginUtil.getInstance().openAppleUrl(LoginOrBindType.Bind);
        } else if (id == R.id.bind_google_tv) {
            if (mGoogleSignInClient == null) {
                // requestEmail adds the e-mail address to the default sign-in request.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
                mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
            }
            // The fragment's own startActivityForResult is used so the result comes back to this
            // fragment's onActivityResult under RC_SIGN_IN.
            startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
        } else if (id == R.id.delete_tv) {
            APJHttp.sdkDelete();
        } else if (id == R.id.sign_out_tv) {
            APJHttp.sdkLogoutWithCallback();
        }
    }

    /**
     * The Google result binds here instead of going to APJLoginUtil, which would log in. A failed
     * or cancelled sign-in only toasts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the super call above.
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        try {
            // getResult throws ApiException when the sign-in failed or was cancelled, so the catch
            // below covers both.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            // The callback ignores its result argument and reports the Google link through
            // segmentIdentifyAndLinked.
            APJLoginUtil.getInstance().startThirdBind(APJThirdLoginType.Google, account.getId(), account.getDisplayName(),
                    (result) -> APJThirdManager.segmentIdentifyAndLinked(APJAccountType.Google));
        } catch (ApiException e) {
            // The status code goes only to the log; the user sees the generic login-failed text.
            APJDeviceUtil.print("Google bind fail, statusCode = " + e.getStatusCode());
            APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_login_fail_3101));
        }
    }
}
