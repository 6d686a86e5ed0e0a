/*
 * A rounded text button whose background is a GradientDrawable built in code; setInnerColor can
 * change the fill later and recomputes the border each time.
 */
package com.zaldelor.aplussdk.base.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zaldelor.aplussdk.R;

/**
 * 圆角按钮：填充色取布局里 android:background 的颜色（没有则用绿色），边框比填充色深一些。
 */
public class APJBorderTextView extends TextView {

    private final GradientDrawable m_bg = new GradientDrawable();
    private final float m_density;

    public APJBorderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A plain colour background in the layout becomes the fill; anything else gets green.
        Drawable background = getBackground();
        int innerColor = background instanceof ColorDrawable
                ? ((ColorDrawable) background).getColor()
                : ContextCompat.getColor(context, R.color.green);
        m_density = getResources().getDisplayMetrics().density;
        // A 6 dp corner radius converted to pixels.
        m_bg.setCornerRadius(6 * m_density);
        setInnerColor(innerColor);
        setBackground(m_bg);
    }

    /**
     * 设置填充色，边框同色加深（例如倒计时时变灰，结束后变回绿色）
     */
    public void setInnerColor(int color) {
        m_bg.setColor(color);
        // Halves each RGB channel and forces full alpha; masking with 0x7F7F7F drops the bit that
        // shifts in from the channel above. Example: 0xFF40C080 gives 0xFF206040.
        int border = 0xFF000000 | ((color >> 1) & 0x7F7F7F);
        // The stroke width is the density truncated to whole pixels, at least one, e.g. 2.75 gives
        // 2.
        m_bg.setStroke(Math.max(1, (int) m_density), border);
        invalidate();
    }
}
