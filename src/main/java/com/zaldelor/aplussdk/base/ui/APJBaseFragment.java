/*
 * Base dialog fragment for SDK screens. onCreateView inflates a shared frame containing a nav bar,
 * a hint bubble and a scroll view. It inflates the subclass layout, named by the "layoutId"
 * argument, into the frame's container, then calls the setContentView and refreshLanguage hooks.
 * Each fragment created with that argument is pushed onto a static list of weak references. back
 * and closeAll use that list as a stack, and onDismiss pops it. Clicks pass through one debounced
 * handler that routes the back and close icons and hands other views to onViewTaped. onStart turns
 * the dialog window into a transparent full-screen window.
 */
package com.zaldelor.aplussdk.base.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.zaldelor.aplussdk.R;
import com.zaldelor.aplussdk.base.common.APJDeviceUtil;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * fragment的基類
 */

public class APJBaseFragment extends DialogFragment implements View.OnClickListener, APJBubbleView.PasswordHintListener, SendCodeTapListener,
        DialogInterface.OnDismissListener {
    /**
     * Layout resource inflated into alert_container; it is set from the arguments in onCreate and
     * left at 0 when the key is absent.
     */
    protected int layoutId;
    protected ScrollView base_scroll_view;
    private RelativeLayout corner_bg;
    private RelativeLayout alert_container;
    private APJNavView nav_view;
    private APJBubbleView bubble_view;
    /**
     * Time of the last accepted tap, shared by all fragments, so the 500 ms debounce in onClick
     * also applies across screens.
     */
    private static long PreTapTime = 0;
    /**
     * Shared stack of open fragments, newest last; the weak references mean the list alone does
     * not keep a fragment alive.
     */
    private static List<WeakReference<APJBaseFragment>> dialogList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only fragments with a layoutId argument are tracked, so back and closeAll never reach
        // one created without it.
        if(getArguments() != null && getArguments().containsKey("layoutId")) {
            this.layoutId = getArguments().getInt("layoutId");
            dialogList.add(new WeakReference<>(this));
        } else {
            Log.e("APJSDKLogger", "Error: Fragment argument layoutId is null !");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.base_dialog_layout, container);
        corner_bg = view.findViewById(R.id.corner_bg);
        alert_container = view.findViewById(R.id.alert_container);
        bubble_view = view.findViewById(R.id.bubble_view);
        nav_view = view.findViewById(R.id.nav_view);
        base_scroll_view = view.findViewById(R.id.base_scroll_view);
        nav_view.setNavTapListener(this);
        // android.app.Fragment.getContext exists only from API 23, so older devices inflate with
        // the activity held by APJDeviceUtil.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LayoutInflater.from(getContext()).inflate(layoutId, alert_container);
        } else {
            LayoutInflater.from(APJDeviceUtil.getActivity()).inflate(layoutId, alert_container);
        }
        this.setCancelable(true);
        makeScrollViewCenter();
        // Subclasses bind their views in setContentView, so it must run before refreshLanguage,
        // which sets texts on those views.
        setContentView(view);
        refreshLanguage();
        resetBG();
        return view;
    }

    private void makeScrollViewCenter() {
        try {
            if(base_scroll_view != null) {
                // On screens narrower than 320 dp, the scroll view's height is set to the screen
                // width in pixels; wider screens keep the layout's height.
                if(APJDeviceUtil.screenWidthDp() < 320) {
                    ViewGroup.LayoutParams params = base_scroll_view.getLayoutParams();
                    params.height = APJDeviceUtil.screenWidthPx();
                    base_scroll_view.setLayoutParams(params);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setContentView(View view){

    }

    protected void refreshLanguage() {}

    @Override
    public void onStart() {
        super.onStart();
        // 設置dialog
        if (getDialog() != null){
            if (getDialog().getWindow() != null){
                resetCenterWindow(getDialog().getWindow());
            }
        }
    }

    public static void resetCenterWindow(Window window){
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android 9.0：內容延伸到瀏海區
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            // Nothing is dimmed behind the dialog; with a transparent background and zero decor
            // padding, the content fills the whole window.
            params.dimAmount = 0;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.windowAnimations = R.style.DialogAnimation;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setAttributes(params);
            View dialogView = window.getDecorView();
            if (dialogView != null) {
                dialogView.setPadding(0,0,0,0);
            }
        }
    }

    private void resetBG() {
    }

    @Override
    public final void onClick(View v) {
        // Taps within 500 ms of the last accepted one are dropped and do not move PreTapTime: if a
        // tap is accepted at 1000, one at 1300 is ignored and one at 1600 is accepted.
        if(System.currentTimeMillis() - PreTapTime < 500) {
            return;
        }
        PreTapTime = System.currentTimeMillis();
        if (v.getId() == R.id.back_img) {
            dismiss();
        } else if (v.getId() == R.id.close_img) {
            closeAll();
        } else {
            onViewTaped(v);
        }
    }

    protected void onViewTaped(View view) {

    }

    @Override
    public void sendCodeTaped() {

    }

    @Override
    public void passwordHintIconTaped(APJInputItem item) {
        bubble_view.showBubbleHint(APJLanguageUtil.getString("please_set_password"), item);
    }

    public static void closeAll() {
        try {
            int size = dialogList.size();
            if(size > 0) {
                // Dismisses from newest to oldest, skipping references already collected, then
                // empties the list in one step.
                for(int i = size - 1; i >= 0; i--) {
                    WeakReference<APJBaseFragment> weak = dialogList.get(i);
                    if(weak != null && weak.get() != null) {
                        weak.get().dismiss();
                    }
                }
                dialogList.clear();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses only the newest tracked fragment; its removal from the list happens in onDismiss.
     */
    public static void back() {
        int size = dialogList.size();
        if(size > 0) {
            WeakReference<APJBaseFragment> weak = dialogList.get(size - 1);
            if(weak != null && weak.get() != null) {
                weak.get().dismiss();
            }
        }
    }

    public void showBackButton() {
        nav_view.showBackButton();
    }

    public void showCloseButton() {
        nav_view.showCloseButton();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Removes the newest entry of the shared stack; the size check avoids an exception when
        // the list is already empty.
        if(dialogList.size() > 0) {
            dialogList.remove(dialogList.size() - 1);
        }
    }

    /**
     * Saves nothing, not even the superclass state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    public void show() {
        try {
            Activity activity = APJDeviceUtil.getActivity();
            if(activity != null) {
                // Uses the class name as the tag. Nothing is shown when there is no activity, and
                // exceptions from show are printed and swallowed.
                show(activity.getFragmentManager(), this.getClass().getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            Activity activity = getActivity();
            if(!isActivityNotAlive(activity)) {
                // Calls the host activity's focus callback with true only when the activity is
                // neither finishing nor destroyed.
                activity.onWindowFocusChanged(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isActivityNotAlive(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

}
