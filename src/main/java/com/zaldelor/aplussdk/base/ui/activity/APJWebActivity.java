/*
 * Shows a web page in a WebView and reacts to pages that report the result of an Apple or CR
 * sign-in. onCreate clears cached web data, configures the WebView and loads the "url" extra. Each
 * page start starts a fake progress animation, and each page finish stops it. When a finished
 * page's last path segment names a success or failure result, the activity closes. A failure shows
 * a toast and reports to the SDK callback. A success extracts IDs from the URL's query and passes
 * them to APJLoginUtil as a third-party login or bind.
 */
package com.zaldelor.aplussdk.base.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zaldelor.aplussdk.R;
import com.zaldelor.aplussdk.base.common.APJAccountType;
import com.zaldelor.aplussdk.base.common.APJDeviceUtil;
import com.zaldelor.aplussdk.base.common.APJLocalUtil;
import com.zaldelor.aplussdk.base.common.APJLoginUtil;
import com.zaldelor.aplussdk.base.common.APJStringUtil;
import com.zaldelor.aplussdk.base.common.APJThirdLoginType;
import com.zaldelor.aplussdk.base.common.LoginOrBindType;
import com.zaldelor.aplussdk.base.language.APJLanguageKey;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;
import com.zaldelor.aplussdk.base.third.APJThirdManager;
import com.zaldelor.aplussdk.base.ui.APJLoading;
import com.zaldelor.aplussdk.base.ui.APJToastDialog;

import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class APJWebActivity extends APJBaseActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private ScheduledExecutorService executorService;
    /**
     * Fake progress value. It is reset to 20 when loading starts and raised toward 80 by
     * UpdateProgress. Only stopLoading sets the bar to 100.
     */
    private int progress = 20;
    /**
     * Replaced in onCreate from the "urlType" extra. It decides whether an Apple success is
     * treated as a login or a bind.
     */
    private LoginOrBindType urlType = LoginOrBindType.Login;

    /**
     * Puts no "urlType" extra, so onCreate passes null from getString to LoginOrBindType.getType.
     */
    public static void startWithUrl(String url) {
        Activity activity = APJDeviceUtil.getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, APJWebActivity.class);
            intent.putExtra("url", url);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apj_activity_web);

        this.webView = findViewById(R.id.webView);

        // Removes the cache, web storage and cookies before loading, so no earlier web session
        // carries into this page. A failure here is only logged, and the page still loads.
        try {
            this.webView.clearCache(true);
            this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            WebStorage.getInstance().deleteAllData();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.progressBar = findViewById(R.id.progressBar);
        configWebView();

        Bundle extras = getIntent().getExtras();
        // Throws if the activity was started without extras, which ends onCreate before any page
        // is loaded.
        Objects.requireNonNull(extras);
        urlType = LoginOrBindType.getType(extras.getString("urlType"));

        String url = getIntent().getExtras().getString("url");
        APJDeviceUtil.print(url);
        // With a null or empty URL nothing is loaded, and the WebView stays empty.
        if (!APJStringUtil.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    private void configWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.supportMultipleWindows();
        webSettings.setAllowContentAccess(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (!APJStringUtil.isEmpty(title)) {
                    // Titles of the sign-in result pages contain these markers and are kept out of
                    // the header. Every other non-empty title is shown.
                    if (!title.contains("apple_web") && !title.contains("cr_web")) {
                        APJWebActivity.this.setTitle(title);
                    }
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning false tells the WebView the chooser is not handled, so file inputs on
                // the page open nothing.
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // A redirect or new page fires this again. startLoading ignores the call while an
                // animation is already running.
                APJWebActivity.this.startLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // query parameters may carry tokens, so they are left out of the log
                APJDeviceUtil.print("onPageFinished() " +
                        "web url: " + Uri.parse(url).buildUpon().clearQuery().build());
                webView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
                APJWebActivity.this.stopLoading();

                // The result is the page itself (its last path segment), not text anywhere in the URL.
                String page = Uri.parse(url).getLastPathSegment();
                if ("apple_web_login_failed".equals(page)) {
                    // The activity closes first. The failure toast and the SDK callback run 300 ms
                    // later.
                    finish();
                    APJDeviceUtil.delay(300, () -> {
                        APJWebActivity.processLoginFail();
                    });

                } else if ("apple_web_login_success".equals(page)) {
                    finish();
                    // The Apple flow picks login or bind from the urlType extra, while the CR flow
                    // reads that choice from the URL.
                    APJWebActivity.processAppleSuccess(url, urlType);

                } else if ("cr_web_login_failed".equals(page)) {
                    finish();
                    APJDeviceUtil.delay(300, () -> {
                        APJWebActivity.processLoginFail();
                    });

                } else if ("cr_web_login_success".equals(page)) {
                    finish();
                    APJWebActivity.processCRLoginSuccess(url);

                }

            }
        });
    }

    /**
     * Looks up the localized message for the login-failure code, shows it as a toast and passes
     * the same code and message to the SDK callback.
     */
    private static void processLoginFail() {
        int error = APJLanguageKey.error_login_fail_3101;
        String errorMessage = APJLanguageUtil.getCodeString(error);
        APJToastDialog.showToast(errorMessage);
        APJHttp.getSdkCallback().onApjSDKLoginFail(error, errorMessage);
    }

    private static void processCRLoginSuccess(String url) {
        try {
            // getQueryParameter returns null for a missing parameter, so any of these values may
            // be null when passed on or saved.
            String userId = extractUriParamsByName(url, "cr_etp_user_id");
            String refreshToken = extractUriParamsByName(url, "cr_refresh_token");
            String state = extractUriParamsByName(url, "cr_login_state");
            String clientId = extractUriParamsByName(url, "client_id");

            // If cr_login_state matches neither the Login nor the Bind value, nothing is called
            // and no failure is reported.
            if (LoginOrBindType.Login.getValue().equals(state)) {
                APJLoginUtil.getInstance().startThirdLogin(APJThirdLoginType.CR, userId, "", (result) -> {
                    // The CR credentials are saved only inside the callback given to
                    // startThirdLogin, not before the call.
                    APJLocalUtil.saveGlobalString("cr_etp_user_id_key", userId);
                    APJLocalUtil.saveGlobalString("cr_refresh_token_key", refreshToken);
                    APJLocalUtil.saveGlobalString("cr_client_id_key", clientId);
                    APJThirdManager.sdkEvent("login_cr", false);
                });
            } else if (LoginOrBindType.Bind.getValue().equals(state)) {
                APJLoginUtil.getInstance().startThirdBind(APJThirdLoginType.CR, userId, "", (result) -> {
                    APJLocalUtil.saveGlobalString("cr_etp_user_id_key", userId);
                    APJLocalUtil.saveGlobalString("cr_refresh_token_key", refreshToken);
                    APJLocalUtil.saveGlobalString("cr_client_id_key", clientId);
                    APJThirdManager.segmentIdentifyAndLinked(APJAccountType.CR);
                    APJThirdManager.sdkEvent("bind_cr", false);
                });
            }

        } catch (Exception e) {
            // On any exception the loading indicator is dismissed and the failure path runs at
            // once, without the 300 ms delay.
            APJLoading.dismissLoading();
            e.printStackTrace();
            processLoginFail();
        }
    }

    private static void processAppleSuccess(String url, LoginOrBindType urlType) {
        try {
            String uid = extractUriParamsByName(url, "apple_user_id");

            // Compared by identity against the enum constants. Any other urlType, including null,
            // leads to no call and no failure report.
            if (LoginOrBindType.Login == urlType) {
                APJLoginUtil.getInstance().startThirdLogin(APJThirdLoginType.Apple, uid, "", (result) -> {
                    APJThirdManager.sdkEvent("login_apple", false);
                });

            } else if (LoginOrBindType.Bind == urlType) {
                APJLoginUtil.getInstance().startThirdBind(APJThirdLoginType.Apple, uid, "", (result) -> {
                    APJThirdManager.segmentIdentifyAndLinked(APJAccountType.Apple);
                });

            }

        } catch (Exception e) {
            APJLoading.dismissLoading();
            e.printStackTrace();
            processLoginFail();
        }
    }

    /**
     * Parses the full URL and returns the named query value, or null when it is absent.
     */
    private static String extractUriParamsByName(String url, String name) {
        Uri uri = Uri.parse(url);
        return uri.getQueryParameter(name);
    }

    /**
     * 开启进度条
     */
    private void startLoading() {
        if (progressBar != null) {
            // A non-null executor means an animation is already running, so a repeated page start
            // does not create a second scheduler or reset progress.
            if (executorService == null) {
                // stopLoading hid the bar at 100 after the last page, so each new page starts it again
                progress = 20;
                progressBar.setVisibility(View.VISIBLE);
                executorService = Executors.newSingleThreadScheduledExecutor();
                // The first tick runs immediately, then one runs every 100 ms on the executor's
                // own thread until stopLoading or finish shuts it down.
                executorService.scheduleAtFixedRate(new UpdateProgress(), 0, 100, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * 停止进度条
     */
    private void stopLoading() {
        // Both the bar updates and the executor reset run on the UI thread.
        runOnUiThread(() -> {
            if (progressBar != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    progressBar.setProgress(100, true);
                    APJDeviceUtil.delay(150, () -> {
                        // If a new page started within these 150 ms, startLoading has made a new
                        // executor and shown the bar again. In that case the bar is not hidden.
                        if (progressBar != null && executorService == null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                } else {
                    progressBar.setProgress(100);
                    progressBar.setVisibility(View.GONE);
                }
            }
            if (executorService != null) {
                // shutdownNow stops further ticks. Clearing the field lets the next page start a
                // new animation.
                executorService.shutdownNow();
                executorService = null;
            }
        });
    }

    /**
     * Each tick adds 0 to 9 and caps the total at 80. Example: 20, then 27, then 35, until it
     * stays at 80 while the page is still loading.
     */
    private class UpdateProgress implements Runnable {
        @Override
        public void run() {
            Random random = new Random();
            progress += random.nextInt(10); // 每次增加随机数
            progress = Math.min(progress, 80); // 确保进度不超过 80
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
        }
    }

    @Override
    public void finish() {
        // Stops the ticking executor when the screen closes, including after a result page, so it
        // does not keep running.
        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }
        super.finish();
    }
}
