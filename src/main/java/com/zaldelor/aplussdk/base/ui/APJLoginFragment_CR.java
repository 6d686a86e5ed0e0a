/*
 * Shows a login sheet with four tappable rows and an optional reward image, and starts the sign-in
 * path the user picks. newInstance stores the layout resource under "layoutId" in the arguments,
 * and onCreateView inflates layoutId. onCreateView then makes this fragment the click listener of
 * the four rows and fills the reward image from the SDK parameters. onViewTaped routes a tap by
 * view id: the cr row goes to APJHttp, the Apple and guest rows go to the APJLoginUtil singleton,
 * and the Google row launches the Google sign-in activity. That activity's result comes back
 * through onActivityResult and is passed on to APJLoginUtil.
 */
package com.zaldelor.aplussdk.base.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zaldelor.aplussdk.R;
import com.zaldelor.aplussdk.base.common.APJInitParam;
import com.zaldelor.aplussdk.base.common.APJLoginUtil;
import com.zaldelor.aplussdk.base.common.APJStringUtil;
import com.zaldelor.aplussdk.base.common.LoginOrBindType;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public class APJLoginFragment_CR extends APJBaseFragment implements View.OnClickListener {

    // Request code for the Google sign-in activity
    private static final int RC_SIGN_IN = 9001;

    // 奖励图片
    private ImageView reward_img;

    // Google 登录
    private GoogleSignInClient mGoogleSignInClient;

    private RelativeLayout cr_layout;
    private RelativeLayout google_layout;
    private RelativeLayout apple_layout;
    private RelativeLayout guest_layout;

    public APJLoginFragment_CR() {
    }

    public static APJLoginFragment_CR newInstance() {
        Bundle args = new Bundle();
        // onCreateView inflates whatever resource is stored under this key, so this line decides
        // which layout the sheet uses.
        args.putInt("layoutId", R.layout.activity_apjlogin_fragment_cr);
        APJLoginFragment_CR fragment = new APJLoginFragment_CR();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(layoutId, container);

        cr_layout = v.findViewById(R.id.cr_layout);
        reward_img = v.findViewById(R.id.reward_img);
        google_layout = v.findViewById(R.id.google_layout);
        apple_layout = v.findViewById(R.id.apple_layout);
        guest_layout = v.findViewById(R.id.guest_layout);

        cr_layout.setOnClickListener(this);
        google_layout.setOnClickListener(this);
        apple_layout.setOnClickListener(this);
        guest_layout.setOnClickListener(this);

        setCancelable(false);

        // This runs after the views are found because it writes to reward_img.
        checkRewardImg();

        return v;
    }

    /**
     * 检查奖励图片
     */
    private void checkRewardImg() {
        try {
            APJInitParam sdkParam = APJHttp.getSdkParam();
            // Visibility is only ever switched on here. With no SDK parameters or an empty image
            // name, reward_img keeps the visibility set in the layout.
            if (sdkParam != null) {
                String rewardImgName = sdkParam.getRegisterRewardImgName();
                if (!APJStringUtil.isEmpty(rewardImgName)) {
                    reward_img.setVisibility(View.VISIBLE);
                    reward_img.setImageResource(getImgByName(rewardImgName));
                }
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, so onCreateView still returns the inflated
            // view.
            e.printStackTrace();
        }
    }

    /**
     * 根据图片名称获取资源id
     *
     * @param imgName 图片名称
     * @return 图片资源Id
     */
    private int getImgByName(String imgName) {
        Context activity = getActivity();
        Resources resources = activity.getResources();
        // getIdentifier looks up a drawable by its resource name in the app's own package and
        // returns 0 when no drawable has that name.
        return resources.getIdentifier(imgName, "drawable",
                activity.getPackageName());
    }

    @Override
    public void onViewTaped(View v) {
        int id = v.getId();
        if (id == R.id.cr_layout) {
            // Passes LoginOrBindType.Login, the same value the Apple row passes.
            APJHttp.OpenCrUrl(LoginOrBindType.Login);
        } else if (id == R.id.google_layout) {
            // Create the client once
            if (mGoogleSignInClient == null) {
                GoogleSignInOptions gso =
                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .build();

                // The client is kept in the field and reused on later taps. It asks for the
                // default sign-in plus the email address.
                mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
            }

            // Start the sign-in intent
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // The result arrives in onActivityResult under request code RC_SIGN_IN.
            startActivityForResult(signInIntent, RC_SIGN_IN);
        } else if (id == R.id.apple_layout) {
            APJLoginUtil.getInstance().openAppleUrl(LoginOrBindType.Login);
        } else if (id == R.id.guest_layout) {
            APJLoginUtil.getInstance().guestLoginTap();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @androidx.annotation.Nullable Intent data) {
        // Every result is forwarded unchanged, whatever its request code. This fragment does not
        // inspect requestCode itself.
        super.onActivityResult(requestCode, resultCode, data);

        // 调用APJLoginUtil中的代码
        APJLoginUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
