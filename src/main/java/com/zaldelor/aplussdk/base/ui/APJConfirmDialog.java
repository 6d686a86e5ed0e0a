/*
 * Modal confirm dialog with at most one instance on screen, kept in a static field and driven
 * through static methods. show builds it on APJDeviceUtil's activity with either a
 * confirm-and-cancel listener or a confirm-only listener, and the cancel button is made visible
 * only for the first. While the dialog is open, update swaps the message, confirm text and
 * listener. showLoading, dismissLoading and showToast toggle overlays inside it. The buttons only
 * call the listener; the dialog is closed through dismissDialog.
 */
package com.zaldelor.aplussdk.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zaldelor.aplussdk.R;
import com.zaldelor.aplussdk.base.common.APJDeviceUtil;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;
import com.zaldelor.aplussdk.base.network.wrapper.APJConfirmAndCancelListener;
import com.zaldelor.aplussdk.base.network.wrapper.APJConfirmListener;

/**
 *  確認對話框
 */
public class APJConfirmDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {
    /**
     * Texts passed to show, applied to the views in onCreate.
     */
    private String title, msg, confirmStr, cancelStr;
    private TextView title_tv, content_tv;
    private APJBorderTextView confirm_bt, cancel_bt;
    private APJConfirmAndCancelListener confirmAndCancelListener;
    private APJConfirmListener confirmListener;
    /**
     * Holds the single dialog on screen. Every show call is ignored while this is non-null, and
     * onDismiss (also run when the window goes) resets it.
     */
    private static APJConfirmDialog confirmDialog;
    private APJLoadingView loading_view;
    private APJToastView toast_view;
    private ScrollView content_scroll;

    private APJConfirmDialog(Context context, String title, String msg, String confirmStr, String cancelStr, APJConfirmAndCancelListener confirmAndCancelListener,
        APJConfirmListener confirmListener) {
        super(context);
        this.title = title;
        this.msg = msg;
        this.confirmStr = confirmStr;
        this.cancelStr = cancelStr;
        this.confirmAndCancelListener = confirmAndCancelListener;
        this.confirmListener = confirmListener;
    }

    /**
     * Uses the localized confirm and cancel labels.
     */
    public static void show(String title, String msg, APJConfirmAndCancelListener confirmAndCancelListener) {
        show(title, msg, APJLanguageUtil.getString("confirm"), APJLanguageUtil.getString("cancel"), confirmAndCancelListener);
    }

    public static void show(String title, String msg, String confirmStr, String cancelStr, APJConfirmAndCancelListener confirmAndCancelListener) {
        // A second call while a dialog is showing, or a call with no activity, is ignored without
        // calling the listener.
        if(confirmDialog == null && APJDeviceUtil.getActivity() != null) {
            confirmDialog = new APJConfirmDialog(APJDeviceUtil.getActivity(), title, msg, confirmStr, cancelStr, confirmAndCancelListener, null);
            confirmDialog.show();
        }
    }

    public static void show(String title, String msg, APJConfirmListener simpleConfirmListener) {
        if(confirmDialog == null && APJDeviceUtil.getActivity() != null) {
            confirmDialog = new APJConfirmDialog(APJDeviceUtil.getActivity(), title, msg, APJLanguageUtil.getString("confirm"),
                APJLanguageUtil.getString("cancel"), null, simpleConfirmListener);
            confirmDialog.show();
        }
    }

    /**
     * Does nothing when no dialog is open.
     */
    public static void update(String msg, String confirmStr, APJConfirmAndCancelListener confirmAndCancelListener) {
        if(confirmDialog != null) {
            confirmDialog.updateContent(msg, confirmStr, confirmAndCancelListener);
        }
    }

    /**
     * content_tv is set only in onCreate, so the call does nothing before the dialog is created;
     * the cancel text and the confirm-only listener are left as they are.
     */
    private void updateContent(String msg, String confirmStr, APJConfirmAndCancelListener confirmAndCancelListener) {
        if(content_tv != null) {
            this.confirmAndCancelListener = confirmAndCancelListener;
            content_tv.setText(msg);
            confirm_bt.setText(confirmStr);
            resetHeight();
        }
    }

    private void resetHeight() {
        try {
            if(content_scroll != null) {
                // The height is known only after the next layout pass; the listener removes itself
                // so it runs once per call.
                content_scroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(content_scroll != null) {
                            content_scroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int height = content_scroll.getHeight();
                            // Content 180 dp or taller is capped to a 320 x 180 dp box so the text
                            // scrolls: a measured 240 dp becomes 180 dp, while 150 dp is left
                            // alone.
                            if(APJDeviceUtil.dpFromPx(height) >= 180) {
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        APJDeviceUtil.pxFromDp(320), APJDeviceUtil.pxFromDp(180));
                                content_scroll.setLayoutParams(params);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_dialog_layout);
        title_tv = findViewById(R.id.title_tv);
        content_tv = findViewById(R.id.content_tv);
        content_scroll = findViewById(R.id.content_scroll);
        confirm_bt = findViewById(R.id.confirm_bt);
        cancel_bt = findViewById(R.id.cancel_bt);
        loading_view = findViewById(R.id.loading_view);
        toast_view = findViewById(R.id.toast_view);
        confirm_bt.setOnClickListener(this);
        cancel_bt.setOnClickListener(this);
        // Cancel is shown only for the two-button form; otherwise it keeps the layout's
        // visibility.
        if(confirmAndCancelListener != null) {
            cancel_bt.setVisibility(View.VISIBLE);
        }
        title_tv.setText(title);

        content_tv.setText(msg);

        resetCenterWindow(getWindow());
        // Outside touches cannot close it; back still can, since setCancelable is left unchanged.
        this.setCanceledOnTouchOutside(false);
        this.setOnDismissListener(this);
        confirm_bt.setText(confirmStr);
        cancel_bt.setText(cancelStr);

        // Caps the initial message height the same way update does.
        resetHeight();
    }

    /**
     * Same full-screen transparent setup as the fragment base class, but it leaves the dim amount
     * and window animation at their defaults.
     */
    private static void resetCenterWindow(Window window){
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android 9.0：內容延伸到瀏海區
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setAttributes(params);
            View dialogView = window.getDecorView();
            if (dialogView != null) {
                dialogView.setPadding(0,0,0,0);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The two-button listener wins when both are set; neither button dismisses the dialog.
        if(view.getId() == R.id.confirm_bt) {
            if(confirmAndCancelListener != null) {
                confirmAndCancelListener.onConfirmTap();
            } else if(confirmListener != null) {
                confirmListener.onConfirmTap();
            }
        } else if(view.getId() == R.id.cancel_bt) {
            if(confirmAndCancelListener != null) {
                confirmAndCancelListener.onCancelTap();
            }
        }
    }

    public static void showLoading() {
        // Does nothing when no dialog is open or it has not been created yet.
        if(confirmDialog != null && confirmDialog.loading_view != null) {
            confirmDialog.loading_view.setVisibility(View.VISIBLE);
        }
    }

    public static void dismissLoading() {
        if(confirmDialog != null && confirmDialog.loading_view != null) {
            confirmDialog.loading_view.setVisibility(View.GONE);
        }
    }

    public static void showToast(String msg) {
        if(confirmDialog != null && confirmDialog.toast_view != null) {
            confirmDialog.toast_view.setText(msg);
            confirmDialog.toast_view.setVisibility(View.VISIBLE);
            // After 2.5 s the static field is read again, so nothing happens if the dialog has
            // gone by then.
            APJDeviceUtil.delay(2500, () -> {
                if(confirmDialog != null && confirmDialog.toast_view != null) {
                    confirmDialog.toast_view.setVisibility(View.GONE);
                }
            });
        }
    }

    public static void dismissDialog() {
        if(confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing the static lets the next show build a new dialog.
        if(confirmDialog != null) {
            confirmDialog = null;
        }
    }

    /**
     * The window also goes without a dismiss when its activity is destroyed, so the same clean-up
     * runs here.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onDismiss(this);
    }
}
