/*
 * Walks the login dialogs from APJSDK.startLogin to the game callback. It covers e-mail checks,
 * registration, sign-in, token auto-login, forgotten passwords, new-device confirmation, guest in
 * the CR chooser, Apple and CR web logins, and Google results. openLogin clears recorded callbacks
 * before starting a login. fragment finds a dialog by its full class name after running pending
 * transactions. loggedIn waits for onApjSDKLoginSuccess, then clears the calls, so each later wait
 * needs a new success. finishWebLogin requests the opened URL itself, expects a 302, and hands the
 * Location header to the page's onPageFinished, so the test plays the browser's part.
 */
package com.zaldelor.aplussdk.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.game.testsupport.SdkTestBase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.zaldelor.aplussdk.R;
import com.zaldelor.aplussdk.base.APJSDK;
import com.zaldelor.aplussdk.base.common.APJAccountType;
import com.zaldelor.aplussdk.base.common.APJInitParam;
import com.zaldelor.aplussdk.base.common.APJLocalUtil;
import com.zaldelor.aplussdk.base.common.APJUserModel;
import com.zaldelor.aplussdk.base.language.APJLanguageKey;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;
import com.zaldelor.aplussdk.base.ui.activity.APJAppleLoginWebActivity;
import com.zaldelor.aplussdk.base.ui.activity.APJWebActivity;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The login dialogs driven by taps against the server stand-in, from APJSDK.startLogin to the game's callback. */
public class LoginFlowTest extends SdkTestBase {
    /**
     * Static, so it keeps counting across test instances; it also appears in the other-device id
     * and the Google id.
     */
    private static int seq;
    private final String email = "player" + (++seq) + System.nanoTime() % 100000 + "@mail.example.com";

    @Before
    public void init() {
        initSdk();
    }

    @Test
    public void registerSignInByEmailThenAutoLoginByToken() throws Exception {
        View login = openLogin(APJLoginFragment.class);
        // a bad e-mail is refused on the device: toast 3111, no loading, nothing sent
        type(login, R.id.email_item, "not-an-email");
        type(login, R.id.password_item, "abc123");
        tap(login, R.id.sign_in_tv);
        assertEquals(APJLanguageUtil.getCodeString(APJLanguageKey.error_email_3111), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("3111: "));
        // getStatic reads APJLoading's static m_loading; null means no loading dialog was made for
        // the refused e-mail.
        assertNull(getStatic("ui.APJLoading.m_loading"));

        // back on a dialog removes its fragment too, so the activity's next onStart cannot show it again
        tap(login, R.id.register_tv);
        shown(APJRegisterFragment.class);
        ((DialogFragment) fragment(APJRegisterFragment.class)).getDialog().cancel();
        waitFor(() -> true, 0);
        assertNull(fragment(APJRegisterFragment.class));
        // A second tap must open a new register dialog, after the cancelled one was removed.
        tap(login, R.id.register_tv);
        View register = shown(APJRegisterFragment.class);
        type(register, R.id.email_item, email);
        sendCode(register);
        type(register, R.id.code_item, server.lastCode(email));
        type(register, R.id.password_item, "abc123");
        type(register, R.id.password_item_again, "abc123");
        tap(register, R.id.submit_tv);
        APJUserModel registered = loggedIn();
        assertEquals(email, registered.getEmail());
        // After registration succeeds, the login dialog underneath is closed as well.
        assertNull("all dialogs closed", fragment(APJLoginFragment.class));

        // With no saved user, the next startLogin shows the login dialog again instead of signing
        // in by token.
        APJUserModel.clearAllLocalUserInfo();
        login = openLogin(APJLoginFragment.class);
        type(login, R.id.email_item, email);
        type(login, R.id.password_item, "abc123");
        tap(login, R.id.sign_in_tv);
        assertEquals(registered.getUserId(), loggedIn().getUserId());

        // the saved token signs in again without any dialog
        APJSDK.startLogin(activity);
        assertEquals(registered.getUserId(), loggedIn().getUserId());
        assertNull(fragment(APJLoginFragment.class));
    }

    @Test
    public void forgotPasswordThenConfirmNewDevice() throws Exception {
        // Registered straight through the helper; only the password reset and the device check are
        // driven through dialogs here.
        APJUserModel registered = registerEmail(email, "abc123");
        APJUserModel.clearAllLocalUserInfo();
        View login = openLogin(APJLoginFragment.class);
        tap(login, R.id.forgot_tv);
        View forgot = shown(APJForgotPwdFragment.class);
        type(forgot, R.id.email_item, email);
        sendCode(forgot);
        // the row leaves the window during the countdown and comes back: a code can be asked for again
        View codeItem = forgot.findViewById(R.id.code_item);
        ViewGroup row = (ViewGroup) codeItem.getParent();
        int at = row.indexOfChild(codeItem);
        row.removeView(codeItem);
        row.addView(codeItem, at);
        // sendCode waits for a code that differs from the one before, so this shows that the
        // re-added row really asked again.
        sendCode(forgot);
        type(forgot, R.id.code_item, server.lastCode(email));
        type(forgot, R.id.password_item, "newpass9");
        type(forgot, R.id.password_item_again, "newpass9");
        tap(forgot, R.id.submit_tv);
        // Success of the reset is taken from the operate_success toast, since no login callback
        // follows it.
        assertTrue(waitFor(() -> APJLanguageUtil.getString("operate_success").equals(ShadowToast.getTextOfLatestToast()), 10000));

        // the account on another device: the server asks for the e-mailed code first
        APJLocalUtil.saveGlobalString("DID_Key", "other-device-" + seq);
        // The login dialog opened earlier is still the one used; only its fields are typed again.
        type(login, R.id.email_item, email);
        type(login, R.id.password_item, "newpass9");
        tap(login, R.id.sign_in_tv);
        assertTrue(waitFor(() -> fragment(APJNewDeviceFragment.class) != null, 10000));
        View device = shown(APJNewDeviceFragment.class);
        assertEquals(email.substring(0, 2) + "***@mail.example.com", ((TextView) device.findViewById(R.id.email_tv)).getText().toString());
        // No login may reach the game before the e-mailed code is entered.
        assertFalse(callback.has("onApjSDKLoginSuccess"));
        sendCode(device);
        type(device, R.id.code_item, server.lastCode(email));
        tap(device, R.id.submit_tv);
        assertEquals(registered.getUserId(), loggedIn().getUserId());
    }

    @Test
    public void guestAppleCrAndGoogleLogins() throws Exception {
        // the CR build shows its own chooser; guest there
        setParam("isCR", true);
        View chooser = openLogin(APJLoginFragment_CR.class);
        tap(chooser, R.id.guest_layout);
        assertEquals(APJAccountType.Guest, loggedIn().getAccountType());
        setParam("isCR", false);

        // a plain page that only names a result page in its query signs nobody in
        APJWebActivity help = Robolectric.buildActivity(APJWebActivity.class, new Intent().putExtra("url", server.url() + "/help")).setup().get();
        WebView helpView = help.findViewById(R.id.webView);
        shadowOf(helpView).getWebViewClient().onPageFinished(helpView, server.url() + "/help?next=/apple_web_login_success&apple_user_id=x");
        assertFalse(help.isFinishing());

        APJUserModel.clearAllLocalUserInfo();
        tap(openLogin(APJLoginFragment.class), R.id.apple_img);
        Intent apple = shadowOf(activity).getNextStartedActivity();
        assertEquals(APJAppleLoginWebActivity.class.getName(), apple.getComponent().getClassName());
        // The Apple page must go to /auth/authorize on the server, with the Apple service id from
        // the SDK params as client_id.
        assertTrue(apple.getStringExtra("url").startsWith(server.url() + "/auth/authorize?client_id=" + APJHttp.getSdkParam().getAppleServiceId()));
        finishWebLogin(APJAppleLoginWebActivity.class, apple);
        assertEquals(APJAccountType.Apple, loggedIn().getAccountType());

        APJUserModel.clearAllLocalUserInfo();
        tap(openLogin(APJLoginFragment.class), R.id.cr_img);
        // Unlike the Apple button, the CR button starts its page only later, so the test waits
        // with peek, which leaves the intent in place for getNextStartedActivity.
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        finishWebLogin(APJWebActivity.class, shadowOf(activity).getNextStartedActivity());
        assertEquals(APJAccountType.CR, loggedIn().getAccountType());
        // A CR login must leave a refresh token saved under cr_refresh_token_key.
        assertFalse(APJLocalUtil.getGlobalString("cr_refresh_token_key", "").isEmpty());

        // Google: a cancelled sign-in tells the game, a chosen account signs in
        APJUserModel.clearAllLocalUserInfo();
        openLogin(APJLoginFragment.class);
        Fragment login = fragment(APJLoginFragment.class);
        // Both Google results are fed straight into the same fragment's onActivityResult. The
        // cancelled one must reach the game as a login failure with code 3101.
        login.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        assertTrue(waitFor(() -> callback.has("onApjSDKLoginFail:" + APJLanguageKey.error_login_fail_3101), 5000));
        // The result intent carries the id "g-" plus seq and the name Player.
        login.onActivityResult(9001, Activity.RESULT_OK, GoogleSignIn.resultIntent("g-" + seq, "Player"));
        assertEquals(APJAccountType.Google, loggedIn().getAccountType());
    }

    /** startLogin with no saved user: the dialog of that class shows. */
    private View openLogin(Class<? extends APJBaseFragment> type) {
        // Cleared first, so callback.has only sees what this login reports.
        callback.calls.clear();
        APJSDK.startLogin(activity);
        return shown(type);
    }

    private View shown(Class<? extends APJBaseFragment> type) {
        assertTrue(type.getSimpleName(), waitFor(() -> fragment(type) != null && fragment(type).getView() != null, 5000));
        return fragment(type).getView();
    }

    /**
     * Runs pending transactions first, so a just-committed dialog is found. Gives null when no
     * fragment has that full class name as its tag.
     */
    private Fragment fragment(Class<?> type) {
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentByTag(type.getName());
    }

    private APJUserModel loggedIn() {
        assertTrue("login", waitFor(() -> callback.has("onApjSDKLoginSuccess"), 10000));
        // Cleared, so a later loggedIn cannot pass on this same success.
        callback.calls.clear();
        assertTrue(APJSDK.isLogin());
        return callback.user;
    }

    /** Loads the page the SDK opened from the stand-in and hands its redirect to the web page, as a browser would. */
    private void finishWebLogin(Class<? extends APJWebActivity> type, Intent intent) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(intent.getStringExtra("url")).openConnection();
        // Redirects are not followed, so the 302 and its Location header are read instead of the
        // target page.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        APJWebActivity web = Robolectric.buildActivity(type, intent).setup().get();
        WebView webView = web.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page.getHeaderField("Location"));
        // The web activity finishing means it took the redirect URL as a login result.
        assertTrue(web.isFinishing());
    }

    /** Taps the code button of code_item and waits for the stand-in to make a new code. */
    private void sendCode(View root) throws Exception {
        // The previous code is kept so that only a newly issued code ends the wait.
        String before = server.lastCode(email);
        int toasts = ShadowToast.shownToastCount();
        tap(root.findViewById(R.id.code_item), R.id.code_bt);
        // the answer has reached the app once its "code sent" toast shows, so it cannot land after a later toast
        assertTrue(waitFor(() -> server.lastCode(email) != null && !server.lastCode(email).equals(before) && ShadowToast.shownToastCount() > toasts, 10000));
    }

    private static void type(View root, int id, String text) {
        ((APJInputItem) root.findViewById(id)).setText(text);
    }

    /** Clicks past the 500 ms tap guards. */
    private static void tap(View root, int id) throws Exception {
        setStatic("ui.APJBaseFragment.PreTapTime", 0L);
        setStatic("ui.APJInputItem.m_pre_tap_time", 0L);
        View view = root.findViewById(id);
        // Fails at once when the id is not under root, rather than with a NullPointerException on
        // the click.
        assertNotNull(view);
        view.performClick();
        waitFor(() -> true, 0);
    }

    /**
     * Splits at the last dot and prefixes the package: "ui.APJLoading.m_loading" gives class
     * com.zaldelor.aplussdk.base.ui.APJLoading and field m_loading. get(null) reads the field as a
     * static.
     */
    private static Object getStatic(String classAndField) throws Exception {
        int dot = classAndField.lastIndexOf('.');
        Field f = Class.forName("com.zaldelor.aplussdk.base." + classAndField.substring(0, dot)).getDeclaredField(classAndField.substring(dot + 1));
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Writes a field of the params object that APJHttp.getSdkParam returns, by its declared name.
     */
    private static void setParam(String field, Object value) throws Exception {
        Field f = APJInitParam.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(APJHttp.getSdkParam(), value);
    }
}
