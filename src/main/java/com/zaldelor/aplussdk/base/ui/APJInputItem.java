/*
 * A compound input row that inflates a layout holding a leading icon, a text field, a right-side
 * status icon and an optional send-code button, and takes on email, password or verification-code
 * behaviour from XML attributes. In email or password mode every edit runs afterTextChanged, which
 * uses isCorrect to choose the right icon's image or hide it. Taps on the right icon go to a
 * password-hint listener and taps on the button go to a send-code listener, both set by the owning
 * screen. The owner answers the button by calling sendVerifyCode, which on success starts a
 * countdown that refuses new sends until it ends. A tap debounce kept in a static field is shared
 * by every instance.
 */
package com.zaldelor.aplussdk.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.zaldelor.aplussdk.R;
import com.zaldelor.aplussdk.base.common.APJDeviceUtil;
import com.zaldelor.aplussdk.base.common.APJSendCodeType;
import com.zaldelor.aplussdk.base.common.APJStringUtil;
import com.zaldelor.aplussdk.base.language.APJLanguageKey;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;
import com.zaldelor.aplussdk.base.network.wrapper.APJSendCodeListener;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class APJInputItem extends RelativeLayout implements View.OnClickListener, TextWatcher {

    private ImageView icon_img;
    private EditText edit_tv;
    private ImageView right_icon;
    private APJBorderTextView code_bt;

    /**
     * Set only by the useEmail attribute; it makes isCorrect accept valid emails and hides the
     * right icon while the typed email is invalid.
     */
    private boolean m_openEmailCheck = false;
    private boolean m_openPasswordCheck = false;

    /**
     * Both listeners stay null until the owner sets them, and a tap that finds its listener null
     * does nothing.
     */
    private APJBubbleView.PasswordHintListener m_bubbleListener;
    private SendCodeTapListener m_codeTapListener;

    public APJInputItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as the root attaches the layout's children to this RelativeLayout, so the
        // findViewById calls below search those children.
        LayoutInflater.from(context).inflate(R.layout.input_item_view, this);

        icon_img = findViewById(R.id.icon_img);
        edit_tv = findViewById(R.id.edit_tv);
        right_icon = findViewById(R.id.right_icon);
        code_bt = findViewById(R.id.code_bt);

        // The icon is clickable in every mode, but onClick acts on it only when password checking
        // is on.
        right_icon.setOnClickListener(this);

        // Built without attributes, the item has no mode, no watcher, no send button and no
        // dark-mode text colour.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.APJInputItem);

            Drawable drawable = typedArray.getDrawable(R.styleable.APJInputItem_icon);
            String placeholder_text = typedArray.getString(R.styleable.APJInputItem_placeholder);
            boolean useEmail = typedArray.getBoolean(R.styleable.APJInputItem_useEmail, false);
            boolean usePassword = typedArray.getBoolean(R.styleable.APJInputItem_usePassword, false);
            boolean useSendButton = typedArray.getBoolean(R.styleable.APJInputItem_useSendButton, false);

            if (drawable != null) {
                icon_img.setImageDrawable(drawable);
            }
            if (!APJStringUtil.isEmpty(placeholder_text)) {
                edit_tv.setHint(placeholder_text);
            }

            // The modes run in the order email, password, send button, and each one replaces the
            // hint, so a localized key always overrides the placeholder attribute. With both
            // usePassword and useSendButton set, the result is numeric input with the verify-code
            // hint.
            if (useEmail) {
                m_openEmailCheck = true;
                edit_tv.addTextChangedListener(this);
                setPlaceholderKey("please_input_email");
            }

            if (usePassword) {
                right_icon.setVisibility(VISIBLE);
                m_openPasswordCheck = true;
                edit_tv.addTextChangedListener(this);
                // The password variation works only together with the text class, so both flags
                // are combined.
                edit_tv.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                setPlaceholderKey("please_input_password");
            }

            if (useSendButton) {
                code_bt.setOnClickListener(this);
                code_bt.setVisibility(VISIBLE);
                code_bt.setText(APJLanguageUtil.getString("send_verify_code"));
                // This replaces any input type set above, including the password type.
                edit_tv.setInputType(InputType.TYPE_CLASS_NUMBER);
                setPlaceholderKey("please_input_verify_code");
            }

            typedArray.recycle();
            if (APJDeviceUtil.isDarkMode()) {
                edit_tv.setTextColor(Color.parseColor("#666666"));
            }
        }
    }

    public String getText() {
        return edit_tv.getText().toString();
    }

    /**
     * Static, so one timestamp covers every instance: a tap on any item within 500 ms of an
     * accepted tap on any other item is dropped.
     */
    private static long m_pre_tap_time = 0L;

    @Override
    public void onClick(View view) {

        // Example: a tap accepted at 1000 ms stores 1000, a tap at 1400 ms (gap 400) is dropped
        // without updating the stamp, and a tap at 1500 ms is accepted.
        if (System.currentTimeMillis() - m_pre_tap_time < 500) {
            return;
        }
        m_pre_tap_time = System.currentTimeMillis();

        int id = view.getId();

        if (id == R.id.right_icon) {

            String text = edit_tv.getText().toString();
            if (m_bubbleListener != null) {
                // The hint opens only for a password row whose text fails the check. A valid
                // password, or a row in email mode alone, produces no hint.
                if (m_openPasswordCheck && !isCorrect(text)) {
                    m_bubbleListener.passwordHintIconTaped(this);
                }
            }

        } else if (id == R.id.code_bt) {

            // The visibility check means a button hidden by the layout cannot start a send.
            if (m_codeTapListener != null && code_bt.getVisibility() == VISIBLE) {
                m_codeTapListener.sendCodeTaped();
            }
        }
    }

    public void setSendCodeTapedListener(SendCodeTapListener listener) {
        m_codeTapListener = listener;
    }

    public void setPasswordHintListener(APJBubbleView.PasswordHintListener listener) {
        m_bubbleListener = listener;
    }

    /**
     * Looks the key up in the language tables. It runs during construction and again whenever an
     * owner relabels the field.
     */
    public void setPlaceholderKey(String placeholderKey) {
        edit_tv.setHint(APJLanguageUtil.getString(placeholderKey));
    }

    public void setText(String text) {
        if (edit_tv != null) {
            edit_tv.setText(text);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String text = edit_tv.getText().toString();
        // When the field is empty, the icon is hidden in email mode but shows the alert image in
        // password mode, so an empty password row still signals that input is needed.
        if (APJStringUtil.isEmpty(text)) {
            right_icon.setVisibility(GONE);
            if (m_openPasswordCheck) {
                right_icon.setVisibility(VISIBLE);
                right_icon.setImageDrawable(AppCompatResources.getDrawable(APJDeviceUtil.getApplication(), R.drawable.check_alert));
            }
        } else {
            // A non-empty field starts with the alert image. A valid value switches it to the
            // check image, and an invalid email hides the icon; an invalid password keeps the
            // alert.
            right_icon.setVisibility(VISIBLE);
            right_icon.setImageDrawable(AppCompatResources.getDrawable(APJDeviceUtil.getApplication(), R.drawable.check_alert));

            if (isCorrect(text)) {
                right_icon.setImageDrawable(AppCompatResources.getDrawable(APJDeviceUtil.getApplication(), R.drawable.check_right));
            } else if (m_openEmailCheck) {
                right_icon.setVisibility(GONE);
            }
        }
    }

    /**
     * Email mode passes any valid email at once; otherwise the password rule decides if that mode
     * is on. With no mode, nothing passes. With both modes on, either a valid email or a valid
     * password passes.
     */
    private boolean isCorrect(String text) {

        if (m_openEmailCheck) {
            if (APJStringUtil.isEmail(text)) {
                return true;
            }
        }
        if (m_openPasswordCheck) {
            return APJStringUtil.isPassword(text);
        }
        return false;
    }

    public void sendVerifyCode(APJSendCodeType type, String verifyEmail) {
        // TokenCode is the only type that skips the email format check, so an empty email reaches
        // the request only for that type.
        if (!APJStringUtil.isEmail(verifyEmail) && type != APJSendCodeType.TokenCode) {
            APJToastDialog.showToast(APJLanguageUtil.getCodeString(APJLanguageKey.error_email_3111));
            return;
        }

        // A running countdown leaves m_second above zero, so repeat taps during it return quietly
        // without a toast.
        if (m_second > 0) {
            return;
        }

        // The loading dialog is dismissed in both callbacks, so every path closes it.
        APJLoading.showLoading();
        APJHttp.sendVerifyCode(type, verifyEmail, new APJSendCodeListener() {
            @Override
            public void onSuccess() {
                APJLoading.dismissLoading();
                APJToastDialog.showToast(APJLanguageUtil.getString("had_send_code"));
                // The countdown starts only after a successful send; a failure leaves the button
                // ready at once.
                startTimer();
            }

            @Override
            public void onFail(int code, String msg) {
                APJLoading.dismissLoading();
                APJToastDialog.showToast(msg);
            }
        });
    }

    private Timer m_timer;
    private int m_second = 0;

    private void startTimer() {
        // The first tick runs with no delay and drops the count to 59, so the label shows 59
        // first. Ticks one second apart reach 0 on the 60th tick, and stopTimer then restores the
        // button.
        m_second = 60;
        // A new Timer is made on each start. The m_second guard in sendVerifyCode stops a second
        // one from being started while one is still counting.
        m_timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, so the tick is posted to the
                // main thread before it touches views.
                APJDeviceUtil.mainThread(() -> processTimer());
            }
        };
        m_timer.schedule(task, 0, 1000);
    }

    private void processTimer() {
        m_second--;
        if (m_second <= 0) {
            stopTimer();
        } else if (code_bt != null) {
            // Locale.US keeps the digits ASCII on any device locale; for example, with 42 seconds
            // left the button shows the localized label followed by (42).
            String str = String.format(Locale.US, "%s(%d)", APJLanguageUtil.getString("send_verify_code"), m_second);
            code_bt.setText(str);
            code_bt.setInnerColor(ContextCompat.getColor(APJDeviceUtil.getApplication(), R.color.gray_dark));
        }
    }

    /**
     * Does not reset m_second. On the normal path processTimer has already brought it to zero, and
     * onDetachedFromWindow clears it itself.
     */
    private void stopTimer() {
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
        if (code_bt != null) {
            code_bt.setText(APJLanguageUtil.getString("send_verify_code"));
            code_bt.setInnerColor(ContextCompat.getColor(APJDeviceUtil.getApplication(), R.color.green));
        }
    }

    /**
     * Cancels the timer when the view leaves the window, so ticks stop being posted to a detached
     * view. The countdown ends with it, as the button shows, so a code can be sent again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopTimer();
        m_second = 0;
    }
}
