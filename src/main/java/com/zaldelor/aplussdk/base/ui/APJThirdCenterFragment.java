/*
 * Account center for guest and third-party accounts: shows the account kind, opens the e-mail link
 * screen, deletes the account or signs out. setContentView wires the three action buttons to
 * onViewTaped. refreshLanguage sets every text, including the account kind read from
 * APJUserModel.currentUser() when it runs.
 */
package com.zaldelor.aplussdk.base.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaldelor.aplussdk.R;
import com.zaldelor.aplussdk.base.common.APJAccountType;
import com.zaldelor.aplussdk.base.common.APJUserModel;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;

/**
 * 个人中心（游客或第三方账号）: the account kind, link an e-mail account, delete account, sign out.
 */
public class APJThirdCenterFragment extends APJBaseFragment {

    /**
     * Only link_tv, delete_tv and sign_out_tv take taps; the other two are labels.
     */
    private TextView current_tv, account_tv, link_tv, delete_tv, sign_out_tv;

    /**
     * The layout id travels in the fragment arguments under the key "layoutId".
     */
    public static APJThirdCenterFragment newInstance() {
        Bundle bundle = new Bundle();
        bundle.putInt("layoutId", R.layout.account_center_third_layout);
        APJThirdCenterFragment fragment = new APJThirdCenterFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void setContentView(View v) {
        current_tv = v.findViewById(R.id.current_tv);
        account_tv = v.findViewById(R.id.account_tv);
        link_tv = v.findViewById(R.id.link_tv);
        delete_tv = v.findViewById(R.id.delete_tv);
        sign_out_tv = v.findViewById(R.id.sign_out_tv);

        showCloseButton();
        link_tv.setOnClickListener(this);
        delete_tv.setOnClickListener(this);
        sign_out_tv.setOnClickListener(this);
    }

    @Override
    protected void refreshLanguage() {
        current_tv.setText(APJLanguageUtil.getString("current_account"));
        // 游客显示“游客账号”，第三方账号显示其类型名
        APJUserModel user = APJUserModel.currentUser();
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
        if (id == R.id.link_tv) {
            // Each tap builds and shows a new link screen; this center does not dismiss itself
            // here.
            APJLinkAPJFragment.newInstance().show();
        } else if (id == R.id.delete_tv) {
            // Deletion and sign-out are handed entirely to APJHttp; this fragment keeps no state
            // about either.
            APJHttp.sdkDelete();
        } else if (id == R.id.sign_out_tv) {
            APJHttp.sdkLogoutWithCallback();
        }
    }
}
