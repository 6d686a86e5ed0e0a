/*
 * Keeps at most one modal loading dialog in a static field: showLoading creates and shows one only
 * when none is held, and dismissLoading dismisses the held one. onDismiss clears the field so the
 * next show builds a new dialog. The dialog cannot be cancelled by touch or back, so each show
 * needs a matching dismiss.
 */
package com.zaldelor.aplussdk.base.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.zaldelor.aplussdk.R;
import com.zaldelor.aplussdk.base.common.APJDeviceUtil;

public class APJLoading extends Dialog implements DialogInterface.OnDismissListener {

    private static APJLoading m_loading;

    public APJLoading(Activity context) {
        super(context);
    }

    /**
     * Does nothing when no activity is available or it is finishing, so callers may show and
     * dismiss without checking.
     */
    public static void showLoading() {
        Activity activity = APJDeviceUtil.getActivity();
        if (activity != null && !activity.isFinishing()) {
            showLoading(activity);
        }
    }

    public static void showLoading(Activity context) {
        try {
            // Shows do not nest: a second call while one dialog is up does nothing, and one
            // dismiss closes it for every caller.
            if (m_loading == null) {
                m_loading = new APJLoading(context);
                m_loading.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dismissLoading() {
        try {
            if (m_loading != null) {
                m_loading.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.apj_loading_layout);

        // Centering and the two cancel settings are applied in onCreate, which runs on the first
        // show.
        APJBaseFragment.resetCenterWindow(getWindow());
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setOnDismissListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {

        // 无标题样式
        if (getWindow() != null) {
            // A window feature must be requested before content is set, which is why this override
            // does it ahead of the super call.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.setContentView(layoutResID);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Clearing the static reference lets the next showLoading create a fresh dialog.
        if (m_loading != null) {
            m_loading = null;
        }
    }
}
