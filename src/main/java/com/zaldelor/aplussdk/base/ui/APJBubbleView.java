/*
 * Overlay that shows a hint text in a bubble placed just below a given input item; tapping the
 * backdrop hides the whole overlay.
 */
package com.zaldelor.aplussdk.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zaldelor.aplussdk.R;

/**
 * 气泡类（显示输入框提示）
 */

public class APJBubbleView extends RelativeLayout implements View.OnClickListener {
    private LinearLayout bubble_container;
    private LinearLayout back_bg;
    private APJBorderTextView text_tv;

    public APJBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.bubble_view_layout, this);
        back_bg = findViewById(R.id.back_bg);
        bubble_container = findViewById(R.id.bubble_container);
        text_tv = findViewById(R.id.text_tv);
        // The backdrop is the only view wired for clicks here; onClick hides the whole overlay
        // with GONE.
        back_bg.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_bg) {
            setVisibility(GONE);
        }
    }

    public void showBubbleHint(String hint, APJInputItem inputItem) {
        text_tv.setText(hint);
        setVisibility(VISIBLE);
        // The item's bottom edge, in its parent's coordinates, becomes the bubble's top margin;
        // the cast requires bubble_container's parent to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bubble_container.getLayoutParams();
        layoutParams.topMargin = inputItem.getBottom();
        bubble_container.setLayoutParams(layoutParams);
    }

    public interface PasswordHintListener {
        void passwordHintIconTaped(APJInputItem inputItem);
    }
}
