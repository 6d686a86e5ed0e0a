/*
 * Base screen with a full-screen, title-less window, a shared header bar and slide-in and
 * slide-out transitions. A subclass calls setContentView with its own layout, which is inflated
 * into the base layout's activity_layout container under the title text and back button. Taps from
 * the header are debounced, and the back button closes the screen. Every other tap goes to the
 * onViewTaped hook.
 */
package com.zaldelor.aplussdk.base.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.zaldelor.aplussdk.R;

public class APJBaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so the 500 ms debounce window is shared by every instance of this class and its
     * subclasses, not kept per screen.
     */
    private static long PreTapTime = 0;
    private TextView title_tv;
    private ImageView back_img;
    private RelativeLayout activity_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate because window features such as FEATURE_NO_TITLE must be
        // requested before any content is added.
        setFullScreen();
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.bottom_in, R.anim.stable);
    }

    private void setFullScreen() {
        try {
            Window w = getWindow();
            if (w != null) {
                supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                WindowCompat.setDecorFitsSystemWindows(w, false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams lp = w.getAttributes();
                    // On API 28 and above, content may be drawn into the display cutout area along
                    // the short edges.
                    lp.layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    w.setAttributes(lp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setContentView(int resId) {
        // The given resId is not used as the root. The shared base layout becomes the content, and
        // its views are looked up before resId is inflated into activity_layout.
        super.setContentView(R.layout.apj_activity_base);
        this.title_tv = findViewById(R.id.title_tv);
        this.back_img = findViewById(R.id.back_img);
        this.activity_layout = findViewById(R.id.activity_layout);

        this.back_img.setOnClickListener(this);

        LayoutInflater.from(this).inflate(resId, activity_layout);
    }

    public void setTitle(String title) {
        if (title_tv != null) {
            this.title_tv.setText(title);
        }
    }

    @Override
    public final void onClick(View v) {
        // Example: after an accepted tap at t=1000 ms, a tap at 1400 is dropped and a tap at 1500
        // is handled. Only accepted taps move PreTapTime.
        if ((System.currentTimeMillis() - PreTapTime) < 500) {
            return;
        }
        PreTapTime = System.currentTimeMillis();

        if (v.getId() == R.id.back_img) {
            finish();
            return;
        }

        onViewTaped(v);
    }

    /**
     * Empty hook that subclasses override to handle clicks on views other than the back button.
     */
    protected void onViewTaped(View v) {

    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the exit animation replaces the default transition.
        overridePendingTransition(R.anim.stable, R.anim.bottom_out);
    }

}
