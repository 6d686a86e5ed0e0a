/*
 * Styles a text view as a toast in code: a translucent dark rounded background, white centred text
 * and 12 dp padding.
 */
package com.zaldelor.aplussdk.base.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * APJConfirmDialog 里的提示：深色圆角底、白字，显示和隐藏由对话框控制。
 */
public class APJToastView extends TextView {

    public APJToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        // An alpha of 0xE0 leaves the dark grey slightly see-through.
        bg.setColor(0xE0333333);
        bg.setCornerRadius(8 * density);
        setBackground(bg);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        // Density converts dp to pixels and the cast truncates, e.g. 12 × 1.5 gives 18.
        int padding = (int) (12 * density);
        setPadding(padding, padding, padding, padding);
    }
}
