/*
 * Inflates a shared top bar with back, close and logo images into this RelativeLayout. It lets the
 * host attach one click listener to the back and close images and reveal either of them.
 */
package com.zaldelor.aplussdk.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zaldelor.aplussdk.R;

/**
 * 公用顶部菜单
 */
public class APJNavView extends RelativeLayout {

    private ImageView back_img;
    private ImageView close_img;
    private ImageView logo_img;

    public APJNavView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.apj_nav_view_layout, this);

        back_img = findViewById(R.id.back_img);
        close_img = findViewById(R.id.close_img);
        logo_img = findViewById(R.id.logo_img);
    }

    /**
     * Both images get the same listener, so the listener has to tell them apart by view. Nothing
     * is attached if either image is missing from the inflated layout.
     */
    public void setNavTapListener(View.OnClickListener listener) {
        if (back_img != null && close_img != null) {
            back_img.setOnClickListener(listener);
            close_img.setOnClickListener(listener);
        }
    }

    /**
     * 显示返回按钮《
     */
    public void showBackButton() {
        // This only ever makes the button visible; nothing in this class hides it again.
        if (back_img != null) {
            back_img.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示关闭按钮X
     */
    public void showCloseButton() {
        if (close_img != null) {
            close_img.setVisibility(View.VISIBLE);
        }
    }
}
