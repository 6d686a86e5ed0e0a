/*
 * Asks for a birthday before a purchase, shows the age band and monthly limit for the picked date,
 * and on confirm saves it and resumes the purchase. The caller passes the purchase arguments
 * through setBuyProductInfo before showing it. Each date change reruns showAgeType, which maps
 * getAge() through APJAgeType_JP. submitTap posts the birthday, then the monthly check chooses
 * between buyProduct and a payment-limit failure. Closing without a saved birthday reports failure
 * 4001 from onDismiss, and birthdaySent keeps the confirm path from reporting it too.
 */
package com.zaldelor.aplussdk.base.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.zaldelor.aplussdk.R;
import com.zaldelor.aplussdk.base.common.APJAgeType_JP;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;
import com.zaldelor.aplussdk.base.payment.APJPayWrapper;

import java.util.Calendar;
import java.util.Locale;

/**
 *  日本購買前詢問生日的頁面
 */

public class APJAgeFragment extends APJBaseFragment {
    private DatePicker birthday_picker;
    private TextView age_title_tv, age_detail_tv, confirm_tv;

    /**
     * Kept only to be passed unchanged to buyProduct after the checks.
     */
    private String uid, productId, cpInfo, productCount, priceAmount, priceCurrency, priceValue;
    private boolean isInApp;
    private boolean birthdaySent = false;//已提交生日，關閉時不算取消

    public static APJAgeFragment newInstance() {
        Bundle bundle = new Bundle();
        bundle.putInt("layoutId", R.layout.age_dialog_layout);
        APJAgeFragment fragment = new APJAgeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The same arguments as APJSDK.buyProduct; the purchase goes on with them once the birthday is set.
     */
    public void setBuyProductInfo(String uid, String productId, String cpInfo, String productCount, String priceAmount, String priceCurrency, String priceValue, boolean isInApp) {
        this.uid = uid;
        this.productId = productId;
        this.cpInfo = cpInfo;
        this.productCount = productCount;
        this.priceAmount = priceAmount;
        this.priceCurrency = priceCurrency;
        this.priceValue = priceValue;
        this.isInApp = isInApp;
    }

    @Override
    protected void setContentView(View view) {
        birthday_picker = view.findViewById(R.id.birthday_picker);
        age_title_tv = view.findViewById(R.id.age_title_tv);
        age_detail_tv = view.findViewById(R.id.age_detail_tv);
        confirm_tv = view.findViewById(R.id.confirm_tv);
        confirm_tv.setOnClickListener(this);
        showCloseButton();
        // 預設今天（最嚴格的年齡段），不能選未來的日期
        Calendar today = Calendar.getInstance();
        birthday_picker.setMaxDate(today.getTimeInMillis());
        // init starts the picker on today and registers the change listener, so every date change
        // refreshes the age band.
        birthday_picker.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), (picker, year, month, day) -> showAgeType());
        // Draws the band for the starting date before the user changes anything.
        showAgeType();
    }

    @Override
    protected void refreshLanguage() {
        confirm_tv.setText(APJLanguageUtil.getString("confirm"));
    }

    // 顯示所選生日的年齡段和月度上限
    private void showAgeType() {
        APJAgeType_JP type = APJAgeType_JP.getType(getAge());
        age_title_tv.setText(type.getTitle());
        age_detail_tv.setText(type.getDetail());
    }

    private int getAge() {
        Calendar today = Calendar.getInstance();
        // Both Calendar.MONTH and DatePicker months are zero-based, so they compare directly.
        // Example: born on day 20 of month index 4 ten years ago, today day 10 of month index 4:
        // the year difference is 10, same month with 10 < 20 subtracts one, giving 9.
        int age = today.get(Calendar.YEAR) - birthday_picker.getYear();
        int month = today.get(Calendar.MONTH);
        // 今年的生日還沒到就少一歲
        if (month < birthday_picker.getMonth() || (month == birthday_picker.getMonth() && today.get(Calendar.DAY_OF_MONTH) < birthday_picker.getDayOfMonth())) {
            age--;
        }
        return age;
    }

    @Override
    protected void onViewTaped(View view) {
        if (view.getId() == R.id.confirm_tv) {
            submitTap();
        }
    }

    /**
     * Sends the birthday as yyyy-MM-dd; after it is saved the purchase goes on like APJSDK.buyProduct
     * with a known birthday: monthly check, then the payment.
     */
    private void submitTap() {
        // DatePicker months are zero-based, hence the +1; Locale.US keeps the digits ASCII
        // whatever the device locale. Example: month index 0 and day 5 give "-01-05" after the
        // year.
        String birthday = String.format(Locale.US, "%04d-%02d-%02d", birthday_picker.getYear(), birthday_picker.getMonth() + 1, birthday_picker.getDayOfMonth());
        APJLoading.showLoading();
        APJHttp.setBirthday_JP(birthday, success -> {
            APJLoading.dismissLoading();
            // On failure the dialog stays open with birthdaySent still false, so the user can
            // retry or close.
            if (!success) {
                APJToastDialog.showToast(APJLanguageUtil.getCodeString(-1000));
                return;
            }
            // Set before dismiss() so onDismiss sees it and does not report a cancellation.
            birthdaySent = true;
            dismiss();
            // The dialog is already gone when this check answers, so its outcome reaches the game
            // only through buyProduct or the payment callback.
            APJHttp.checkPayment_JP(canPay -> {
                if (canPay) {
                    APJPayWrapper.getInstance().buyProduct(uid, productId, cpInfo, productCount, priceAmount, priceCurrency, priceValue, isInApp);
                } else {
                    // The limit failure uses PaymentLimitedCode with a fixed message, not a
                    // language-table string.
                    APJHttp.getSdkCallback().onApjSDKPaymentFail(APJPayWrapper.PaymentLimitedCode, "今月の課金額はすでに上限を達していますため、制限がかけられています。来月からもう一度試みてください。");
                }
            });
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // 沒提交生日就關閉，當作取消購買
        if (!birthdaySent) {
            APJHttp.getSdkCallback().onApjSDKPaymentFail(4001, APJLanguageUtil.getCodeString(4001));
        }
    }
}
