/*
 * Opens the Apple sign-in web page in its own activity from the activity held by APJDeviceUtil.
 * The "url" and "urlType" extras it puts on the intent are what APJWebActivity.onCreate reads
 * back.
 */
package com.zaldelor.aplussdk.base.ui.activity;

import android.app.Activity;
import android.content.Intent;

import com.zaldelor.aplussdk.base.common.APJDeviceUtil;
import com.zaldelor.aplussdk.base.common.LoginOrBindType;

public class APJAppleLoginWebActivity extends APJWebActivity {

    public static void startWithUrl(String url, LoginOrBindType urlType) {
        Activity activity = APJDeviceUtil.getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, APJAppleLoginWebActivity.class);
            intent.putExtra("url", url);
            // The type is stored as its value string, because onCreate reads it back with
            // getString and turns it into the enum with LoginOrBindType.getType.
            intent.putExtra("urlType", urlType.getValue());
            activity.startActivity(intent);
        }
    }

}
