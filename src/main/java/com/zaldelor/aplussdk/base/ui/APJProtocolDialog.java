/*
 * Shows the terms-and-privacy consent dialog and records the user's agreement. The static show
 * method creates at most one instance on the current activity. onCreate builds the views, makes
 * the window transparent and undimmed, turns off cancelling, fills in the localized texts and
 * sizes the box for the current orientation. It then starts a sensor listener that re-sizes the
 * box after a short delay. Confirm works only with both boxes ticked: it saves an MD5 of the
 * agreement JSON, calls the callback and dismisses. needShowProtocol and hadAgreed read that saved
 * hash, and onDismiss frees the static slot and stops the sensor.
 */
package com.zaldelor.aplussdk.base.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.zaldelor.aplussdk.R;
import com.zaldelor.aplussdk.base.common.APJDeviceUtil;
import com.zaldelor.aplussdk.base.common.APJLocalUtil;
import com.zaldelor.aplussdk.base.common.APJStringUtil;
import com.zaldelor.aplussdk.base.common.VCallback;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;
import com.zaldelor.aplussdk.base.ui.activity.APJWebActivity;

import org.json.JSONObject;

/**
 * 协议同意弹窗
 */
public class APJProtocolDialog extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener {

    /**
     * At most one dialog exists at a time. show() does nothing while this is set, and onDismiss
     * (also run when the window goes) clears it.
     */
    private static APJProtocolDialog protocolDialog;

    /**
     * Runs only after both boxes are ticked and the hash is saved; it may be null.
     */
    private VCallback confirmCallback;
    /**
     * Supplies the two link URLs and, through its toString text, the value that is hashed to mark
     * agreement.
     */
    private JSONObject dataObj;

    private RelativeLayout protocol_ct;
    private TextView title_tv;
    private TextView tmp_tv;
    private TextView tmp_tv2;
    private ImageView check_license_img;
    private ImageView check_policy_img;
    private TextView license_tv;
    private TextView policy_tv;
    private APJBorderTextView confirm_bt;

    // 监听屏幕旋转角度
    private OrientationEventListener orientationEventListener;

    // 屏幕方向标记：0 竖屏，1 横屏
    private int orientationFlag = -1;

    /**
     * Both flags start false, so a new dialog always needs two ticks before confirm passes.
     */
    private boolean isAgreeLicense = false;
    private boolean isAgreePolicy = false;

    /**
     * Only stores the arguments; the views are looked up in onCreate.
     */
    public APJProtocolDialog(Activity context, JSONObject dataObj, VCallback callback) {
        super(context);

        this.confirmCallback = callback;
        this.dataObj = dataObj;
    }

    /**
     * @param dataObj  协议数据
     * @param callback 同意后的回调
     */
    public static void show(JSONObject dataObj, VCallback callback) {

        // While a dialog is open, further calls are ignored, together with their data and
        // callback.
        if (protocolDialog == null) {
            // The dialog is tied to whatever activity APJDeviceUtil reports as current.
            protocolDialog = new APJProtocolDialog(APJDeviceUtil.getActivity(), dataObj, callback);

            protocolDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.protocol_layout);

        protocol_ct = findViewById(R.id.protocol_ct);
        title_tv = findViewById(R.id.title_tv);
        tmp_tv = findViewById(R.id.tmp_tv);
        tmp_tv2 = findViewById(R.id.tmp_tv2);
        check_license_img = findViewById(R.id.check_license_img);
        check_policy_img = findViewById(R.id.check_policy_img);
        license_tv = findViewById(R.id.license_tv);
        policy_tv = findViewById(R.id.policy_tv);
        confirm_bt = findViewById(R.id.confirm_bt);

        check_license_img.setOnClickListener(this);
        check_policy_img.setOnClickListener(this);
        license_tv.setOnClickListener(this);
        policy_tv.setOnClickListener(this);
        confirm_bt.setOnClickListener(this);

        if (getWindow() != null) {
            // The layout's own background shows instead of the default dialog frame, and a
            // dimAmount of 0 leaves the screen behind undimmed.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.dimAmount = 0.0f;
            getWindow().setAttributes(attributes);
        }

        // Neither an outside tap nor the back key cancels the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // Dismissal runs onDismiss, which frees the static slot and stops the sensor listener.
        setOnDismissListener(this);

        refreshLanguage();

        // Sizes the box once for the current configuration; the sensor listener handles only later
        // changes.
        checkOrientation();

        addOrientationListener();
    }

    /**
     * orientationFlag starts at -1, so the first known reading always differs from it and
     * schedules one re-size.
     */
    private void addOrientationListener() {
        orientationEventListener = new OrientationEventListener(getContext()) {
            @Override
            public void onOrientationChanged(int rotation) {
                // The angle is unknown, for example when the device lies flat.
                if (rotation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
                // 45–134 and 225–314 count as landscape, 0–44 and 315–359 as portrait. 135–224
                // (upside down) matches neither inner branch, so orientationFlag is left as it is.
                // For example, 90 means landscape, 10 means portrait and 180 does nothing.
                if (rotation < 315 && rotation >= 45) {
                    if (rotation < 135) {//横屏
                        // orientationFlag changes only when the range changes, so sensor jitter
                        // inside one range schedules a single check.
                        if (orientationFlag != 1) {
                            orientationFlag = 1;
                            // 450 ms later, checkOrientation reads the configuration's
                            // orientation, not this angle, so the box follows whatever the
                            // configuration reports at that moment.
                            APJDeviceUtil.delay(450, () -> {
                                checkOrientation();
                            });
                        }
                    } else if (rotation >= 225 && rotation < 315) {//反向横屏
                        if (orientationFlag != 1) {
                            orientationFlag = 1;
                            APJDeviceUtil.delay(450, () -> {
                                checkOrientation();
                            });

                        }
                    }
                } else {//竖屏
                    if (orientationFlag != 0) {
                        orientationFlag = 0;
                        APJDeviceUtil.delay(450, () -> {
                            checkOrientation();
                        });
                    }
                }
            }
        };

        // When no orientation sensor is available, the listener stays off and the box keeps the
        // size set in onCreate.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
    }

    /**
     * 检查屏幕方向、设置LayoutParams
     */
    private void checkOrientation() {
        try {
            // An orientation that is neither portrait nor landscape leaves the layout unchanged.
            int orientation = getContext().getResources().getConfiguration().orientation;
            if (protocol_ct != null) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // 设置框体
                    ViewGroup.LayoutParams lp = protocol_ct.getLayoutParams();
                    // In portrait the box is the screen width minus 20 pixels, so a 1080 px screen
                    // gives 1060, and the link texts may wrap.
                    lp.width = APJDeviceUtil.screenWidthPx() - 20;
                    protocol_ct.setLayoutParams(lp);

                    // 文字
                    license_tv.setSingleLine(false);
                    policy_tv.setSingleLine(false);

                    protocol_ct.requestLayout();

                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // 设置框体
                    ViewGroup.LayoutParams lp = protocol_ct.getLayoutParams();
                    // In landscape the box has a fixed width of 600 dp, converted to pixels, and
                    // each link text stays on one line.
                    lp.width = APJDeviceUtil.pxFromDp(600);
                    protocol_ct.setLayoutParams(lp);

                    // 文字
                    license_tv.setSingleLine(true);
                    policy_tv.setSingleLine(true);

                    protocol_ct.requestLayout();
                }
            }
        } catch (Exception e) {
            // Any exception is printed and the current size is kept.
            e.printStackTrace();
        }
    }

    /**
     * 刷新语言
     */
    private void refreshLanguage() {
        // tmp_tv and tmp_tv2 get the plain full texts, while license_tv and policy_tv get the same
        // texts with the link part coloured.
        tmp_tv.setText(APJLanguageUtil.getString("license_text_all"));
        tmp_tv2.setText(APJLanguageUtil.getString("policy_text_all"));
        title_tv.setText(APJLanguageUtil.getString("protocol_title"));
        confirm_bt.setText(APJLanguageUtil.getString("confirm"));
        license_tv.setText(getColorString(APJLanguageUtil.getString("license_text_all"), APJLanguageUtil.getString("license_text_color")));
        policy_tv.setText(getColorString(APJLanguageUtil.getString("policy_text_all"), APJLanguageUtil.getString("policy_text_color")));
    }

    /**
     * 获取显示颜色的文字
     *
     * @param str     全部文字
     * @param strDiff 需要变色的部分
     * @return 带颜色的文字
     */
    private SpannableString getColorString(String str, String strDiff) {
        int index = str.indexOf(strDiff);
        SpannableString ss = new SpannableString(str);
        int color = ContextCompat.getColor(APJDeviceUtil.getApplication(), R.color.orange);
        // With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the start of the range takes the colour
        // and text inserted at its end does not.
        ss.setSpan(new ForegroundColorSpan(color), index, strDiff.length() + index, Spanned.SPAN_INCLUSIVE_EXCLUSIVE); // 需要改变成的颜色
        return ss;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.check_license_img) {
            // Each tap flips the flag and swaps the image to match, so the checkbox image mirrors
            // the flag.
            isAgreeLicense = !isAgreeLicense;
            if (isAgreeLicense) {
                //checkbox_yes
                check_license_img.setImageDrawable(AppCompatResources.getDrawable(APJDeviceUtil.getApplication(), R.drawable.checkbox_yes));
            } else {
                //checkbox_no
                check_license_img.setImageDrawable(AppCompatResources.getDrawable(APJDeviceUtil.getApplication(), R.drawable.checkbox_no));
            }
        } else if (id == R.id.check_policy_img) {
            isAgreePolicy = !isAgreePolicy;
            if (isAgreePolicy) {
                //checkbox_yes
                check_policy_img.setImageDrawable(AppCompatResources.getDrawable(APJDeviceUtil.getApplication(), R.drawable.checkbox_yes));
            } else {
                //checkbox_no
                check_policy_img.setImageDrawable(AppCompatResources.getDrawable(APJDeviceUtil.getApplication(), R.drawable.checkbox_no));
            }
        } else if (id == R.id.license_tv) {
            // Opening a link does not tick its box; reading and agreeing are separate actions.
            String userAgreementUrl = dataObj.optString("userAgreementUrl");
            APJWebActivity.startWithUrl(userAgreementUrl);

        } else if (id == R.id.policy_tv) {
            String privacyPolicyUrl = dataObj.optString("privacyPolicyUrl");
            APJWebActivity.startWithUrl(privacyPolicyUrl);
        } else if (id == R.id.confirm_bt) {
            // 需要同意条约
            if (!isAgreeLicense) {
                // 请您同意条约
                APJToastDialog.showToast(APJLanguageUtil.getString("hint_license"));
                return;
            }

            // The license is checked before the policy, so with neither box ticked only the
            // license hint appears.
            if (!isAgreePolicy) {
                // 请您同意隐私权政策
                APJToastDialog.showToast(APJLanguageUtil.getString("hint_policy"));
                return;
            }

            // 记录已经同意的数据下次默认就不展示条约了
            APJLocalUtil.saveGlobalString("Protocol_Show_Key", APJStringUtil.md5(dataObj.toString()));

            // The hash is saved before the callback, so needShowProtocol already returns false for
            // this data while the callback runs.
            if (confirmCallback != null) {
                confirmCallback.callback();
            }
            // Dismissing runs onDismiss, which frees the slot for a later show.
            dismiss();
        }
    }

    /**
     * 是否需要弹出协议
     *
     * @param dataObj 协议数据
     * @return 协议数据与已同意的不一致时返回true
     */
    public static boolean needShowProtocol(JSONObject dataObj) {
        // md5
        String protocolKey = APJLocalUtil.getGlobalString("Protocol_Show_Key", "");
        // Any change to the JSON text, including a different key order from toString, changes the
        // hash and brings the dialog back.
        return !APJStringUtil.md5(dataObj.toString()).equals(protocolKey);
    }

    public static boolean hadAgreed() {
        String protocolKey = APJLocalUtil.getGlobalString("Protocol_Show_Key", "");
        // This is true once any agreement has been saved, even one made for different data than
        // the current data.
        return !APJStringUtil.isEmpty(protocolKey);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The static slot is cleared on every dismissal, so show can open a new dialog afterwards.
        if (protocolDialog != null) {
            protocolDialog = null;
        }

        // Stopping the sensor listener means no further re-sizes are scheduled once the dialog is
        // gone.
        if (orientationEventListener != null) {
            orientationEventListener.disable();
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
