package com.zaldelor.aplussdk.base.ui;

import android.content.Context;
import android.widget.Toast;

import com.zaldelor.aplussdk.base.common.APJDeviceUtil;

/**
 * 短提示：显示在当前页面（和 SDK 弹框）之上，可在任意线程调用。
 */
public class APJToastDialog {

    /**
     * Always posted to the main thread. With no activity the application context shows it.
     */
    public static void showToast(String msg) {
        APJDeviceUtil.mainThread(() -> {
            Context context = APJDeviceUtil.getActivity();
            if (context == null) {
                context = APJDeviceUtil.getApplication();
            }
            if (context != null) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
