/*
 * The login dialog fragment, offering email sign-in, password recovery, registration, and Google,
 * Apple, guest and cr-image entries. onViewTaped dispatches each tap by view id to another
 * fragment, to APJLoginUtil or to APJHttp. Google sign-in launches the platform sign-in activity,
 * and onActivityResult hands every result to APJLoginUtil. Setup can also show a register reward
 * image named in the SDK parameters, and can hide the third-party row. The dialog cannot be
 * cancelled.
 */
package com.zaldelor.aplussdk.base.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldelor.aplussdk.R;
import com.zaldelor.aplussdk.base.common.APJInitParam;
import com.zaldelor.aplussdk.base.common.APJLoginUtil;
import com.zaldelor.aplussdk.base.common.APJStringUtil;
import com.zaldelor.aplussdk.base.common.LoginOrBindType;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public class APJLoginFragment extends APJBaseFragment implements View.OnClickListener {

    private LinearLayout third_container;

    private APJInputItem email_item;
    private APJInputItem password_item;
    private TextView forgot_tv;
    private TextView sign_in_tv;
    private TextView register_tv;
    private ImageView reward_img;
    private TextView other_tv;
    private ImageView google_img;
    private ImageView apple_img;
    private ImageView guest_img;
    private ImageView cr_img;

    /**
     * Built on the first Google tap and reused for later ones.
     */
    private GoogleSignInClient mGoogleSignInClient;

    public static APJLoginFragment newInstance() {
        Bundle bundle = new Bundle();
        bundle.putInt("layoutId", R.layout.login_dialog_layout);
        APJLoginFragment fragment = new APJLoginFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void setContentView(View rootView) {
        setCancelable(false);

        third_container = rootView.findViewById(R.id.third_container);
        email_item = rootView.findViewById(R.id.email_item);
        password_item = rootView.findViewById(R.id.password_item);
        forgot_tv = rootView.findViewById(R.id.forgot_tv);
        sign_in_tv = rootView.findViewById(R.id.sign_in_tv);
        register_tv = rootView.findViewById(R.id.register_tv);
        reward_img = rootView.findViewById(R.id.reward_img);
        other_tv = rootView.findViewById(R.id.other_tv);
        google_img = rootView.findViewById(R.id.google_img);
        apple_img = rootView.findViewById(R.id.apple_img);
        guest_img = rootView.findViewById(R.id.guest_img);
        cr_img = rootView.findViewById(R.id.cr_img);

        forgot_tv.setOnClickListener(this);
        sign_in_tv.setOnClickListener(this);
        register_tv.setOnClickListener(this);
        google_img.setOnClickListener(this);
        apple_img.setOnClickListener(this);
        guest_img.setOnClickListener(this);
        cr_img.setOnClickListener(this);

        // Only the password row gets the hint listener; the email row reports its state through
        // its icon alone.
        password_item.setPasswordHintListener(this);

        checkRewardImg();
        checkThirdPartHide();
    }

    private void checkThirdPartHide() {
        try {
            // When the third-party row is hidden, the scroll view is switched to wrap_content so
            // it sizes to the remaining content. Any exception is caught and printed.
            if (third_container != null && APJInitParam.hideThirdPartLogin()) {
                third_container.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = base_scroll_view.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                base_scroll_view.setLayoutParams(params);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onViewTaped(View view) {
        int id = view.getId();
        if (id == R.id.forgot_tv) {
            APJForgotPwdFragment.newInstance().show();
        } else if (id == R.id.sign_in_tv) {
            // Reads the field texts at the moment of the tap and passes them on unvalidated.
            APJLoginUtil.getInstance().emailLoginTap(email_item.getText(), password_item.getText());
        } else if (id == R.id.register_tv) {
            APJRegisterFragment.newInstance().show();
        } else if (id == R.id.google_img) {
            if (mGoogleSignInClient == null) {
                // The default sign-in options plus requestEmail ask Google for the account's email
                // along with the basic profile.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
                mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
            }
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // 9001 is the request code for this launch. onActivityResult below forwards results
            // without filtering by code.
            startActivityForResult(signInIntent, 9001);
        } else if (id == R.id.apple_img) {
            APJLoginUtil.getInstance().openAppleUrl(LoginOrBindType.Login);
        } else if (id == R.id.guest_img) {
            APJLoginUtil.getInstance().guestLoginTap();
        } else if (id == R.id.cr_img) {
            APJHttp.OpenCrUrl(LoginOrBindType.Login);
        }
    }

    private void checkRewardImg() {
        try {
            APJInitParam param = APJHttp.getSdkParam();
            // The image is shown only when parameters exist and name a non-empty image; otherwise
            // the view keeps its layout visibility.
            if (param != null && !APJStringUtil.isEmpty(param.getRegisterRewardImgName()) ) {
                reward_img.setVisibility(View.VISIBLE);
                // The drawable is resolved by name at runtime; if getIdentifier finds no match it
                // returns 0, so no image is set.
                reward_img.setImageResource(getImgByName(param.getRegisterRewardImgName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getImgByName(String name) {
        Context activity = getActivity();
        // Searches the app's own package for a drawable with this exact resource name.
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    @Override
    protected void refreshLanguage() {
        // Only these four texts are relabeled; the input rows keep the hints they set when they
        // were built.
        forgot_tv.setText(APJLanguageUtil.getString("find_password"));
        sign_in_tv.setText(APJLanguageUtil.getString("sign_in"));
        register_tv.setText(APJLanguageUtil.getString("register_account"));
        other_tv.setText(APJLanguageUtil.getString("other"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to APJLoginUtil after the fragment's own handling, whatever its
        // request code.
        super.onActivityResult(requestCode, resultCode, data);
        APJLoginUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
