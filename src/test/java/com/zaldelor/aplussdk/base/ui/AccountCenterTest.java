/*
 * Drives the SDK's account center screens through Robolectric by tapping views, typing into input
 * items and waiting on the server object from SdkTestBase, then checks both the screens and the
 * game callback. Before each test, the device id is set from a per-instance hex tag and then
 * initSdk runs; the same tag also makes the e-mails and the Apple id unique. open calls
 * APJSDK.openAccountCenter, and shown then waits for the fragment tagged with the given class's
 * full name to have a view. tap clears two static tap guards before each click and then drains the
 * main looper. sendCode waits for both a code at the server and a new toast, so the next step does
 * not race the request.
 */
package com.zaldelor.aplussdk.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.game.testsupport.SdkTestBase;
import com.zaldelor.aplussdk.R;
import com.zaldelor.aplussdk.base.APJSDK;
import com.zaldelor.aplussdk.base.common.APJAccountType;
import com.zaldelor.aplussdk.base.common.APJInitParam;
import com.zaldelor.aplussdk.base.common.APJLocalUtil;
import com.zaldelor.aplussdk.base.common.APJThirdLoginType;
import com.zaldelor.aplussdk.base.common.APJUserModel;
import com.zaldelor.aplussdk.base.language.APJLanguageKey;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;
import com.zaldelor.aplussdk.base.ui.activity.APJAppleLoginWebActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The three account centers, driven by taps against the server stand-in. */
public class AccountCenterTest extends SdkTestBase {
    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own hex of
     * System.nanoTime; for example, 255 gives "ff" and the device "test-ff".
     */
    private final String tag = Long.toHexString(System.nanoTime());

    @Before
    public void ownDevice() {
        // a device of its own, so no other test's guest account is found
        APJLocalUtil.saveGlobalString("DID_Key", "test-" + tag);
        initSdk();
    }

    /**
     * Registers with the old address, then changes the e-mail, which needs codes for both
     * addresses. It reopens the center to check the change, then changes the password: a
     * mismatched confirmation is tried first, then a matching one. Finally it signs out and logs
     * in with the new address and password.
     */
    @Test
    public void emailCenterChangesEmailAndPasswordForTheNextLogin() throws Exception {
        String oldEmail = "old" + tag + "@test.com", newEmail = "new" + tag + "@test.com";
        registerEmail(oldEmail, "abc123");
        View center = open(APJAccountCenterFragment.class);
        assertEquals(oldEmail, text(center, R.id.email_tv));

        // Both codes are asked for before either is typed; server.lastCode gives the newest code
        // issued to each address.
        tap(center, R.id.change_email_tv);
        sendCode(center, R.id.code_item, oldEmail);
        type(center, R.id.new_email_item, newEmail);
        sendCode(center, R.id.new_code_item, newEmail);
        type(center, R.id.code_item, server.lastCode(oldEmail));
        type(center, R.id.new_code_item, server.lastCode(newEmail));
        tap(center, R.id.submit_tv);
        assertTrue(waitFor(() -> newEmail.equals(text(center, R.id.email_tv)), 10000));

        // Closing everything and reopening shows that a fresh center reads the new e-mail, not
        // just the view that was updated in place.
        APJBaseFragment.closeAll();
        View again = open(APJAccountCenterFragment.class);
        assertEquals(newEmail, text(again, R.id.email_tv));
        // Kept from before the password change so the later wait can tell when the server's new
        // token has replaced it.
        String token = APJUserModel.currentUser().getToken();
        tap(again, R.id.change_password_tv);
        sendCode(again, R.id.code_item, newEmail);
        type(again, R.id.code_item, server.lastCode(newEmail));
        type(again, R.id.password_item, "xyz789");
        // "xyz788" differs from "xyz789" on purpose, so the form must stop at the mismatch check.
        type(again, R.id.password_item_again, "xyz788");
        tap(again, R.id.submit_tv);
        // the code's own "sent" toast may come later, so look among all toasts
        String mismatch = APJLanguageUtil.getCodeString(APJLanguageKey.error_password_not_same_3114);
        assertTrue(mismatch, waitFor(() -> ShadowToast.showedToast(mismatch), 3000));
        // If the latest dialog were a loading dialog that is still showing, the mismatched form
        // would have gone to the server.
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse("no request", latest instanceof APJLoading && latest.isShowing());
        type(again, R.id.password_item_again, "xyz789");
        tap(again, R.id.submit_tv);
        // the server gives a new token with the new password
        assertTrue(waitFor(() -> !token.equals(APJUserModel.currentUser().getToken()), 10000));

        // Sign-out must reach the game as onApjSDKLogoutSuccess. The fresh login then shows the
        // server accepts only the new pair.
        tap(again, R.id.sign_out_tv);
        assertTrue(waitFor(() -> callback.has("onApjSDKLogoutSuccess"), 5000));
        assertFalse(APJSDK.isLogin());
        assertEquals(newEmail, loginEmail(newEmail, "xyz789").getEmail());
    }

    /**
     * A guest links an e-mail through APJLinkAPJFragment, which turns the account into an e-mail
     * one. Deleting then needs two confirms on the same dialog: the first only swaps its text to
     * second_apply_content and calls nothing back, and the second deletes and logs out.
     */
    @Test
    public void guestCenterLinksAnEmailThenDeleteAsksTwice() throws Exception {
        String email = "link" + tag + "@test.com";
        loginGuest();
        View center = open(APJThirdCenterFragment.class);
        assertEquals(APJLanguageUtil.getString("guest_account"), text(center, R.id.account_tv));

        tap(center, R.id.link_tv);
        View link = shown(APJLinkAPJFragment.class);
        type(link, R.id.email_item, email);
        sendCode(link, R.id.code_item, email);
        type(link, R.id.code_item, server.lastCode(email));
        type(link, R.id.password_item, "abc123");
        type(link, R.id.password_item_again, "abc123");
        tap(link, R.id.submit_tv);
        assertTrue(waitFor(() -> callback.has("onApjBindAPJAccountSuccess:" + email), 10000));

        // now an e-mail account: the e-mail center opens
        View emailCenter = open(APJAccountCenterFragment.class);
        tap(emailCenter, R.id.delete_tv);
        // The dialog that delete shows is taken once and reused, since after the first confirm its
        // content_tv is read again for the second question.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.confirm_bt).performClick();
        assertEquals(APJLanguageUtil.getString("second_apply_content"), ((TextView) confirm.findViewById(R.id.content_tv)).getText().toString());
        assertFalse(callback.has("onApjSDKAccountDeleteSuccess"));
        confirm.findViewById(R.id.confirm_bt).performClick();
        assertTrue(waitFor(() -> callback.has("onApjSDKAccountDeleteSuccess") && callback.has("onApjSDKLogoutSuccess"), 5000));
        assertFalse(APJSDK.isLogin());
    }

    /**
     * Turns on the CR flag, so the CR center opens for a guest. Binding Apple opens the Apple web
     * page, and its success URL with an apple_user_id is fed in by hand. The Apple id must then
     * sign in to the guest's own user id.
     */
    @Test
    public void crCenterBindsAppleThroughTheWebSuccessUrl() throws Exception {
        // The flag is set by reflection on the params object held by APJHttp, using
        // getDeclaredField and setAccessible.
        Field isCR = APJInitParam.class.getDeclaredField("isCR");
        isCR.setAccessible(true);
        isCR.set(APJHttp.getSdkParam(), true);
        APJUserModel guest = loginGuest();
        View center = open(APJAccountCenterFragment_CR.class);

        tap(center, R.id.bind_apple_tv);
        // getNextStartedActivity takes the intent the SDK started; Robolectric does not launch it,
        // so the test builds the activity itself from that intent.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(APJAppleLoginWebActivity.class.getName(), page.getComponent().getClassName());
        APJAppleLoginWebActivity web = Robolectric.buildActivity(APJAppleLoginWebActivity.class, page).setup().get();
        WebView webView = web.findViewById(R.id.webView);
        // onPageFinished is called directly with the success URL, as if the page had loaded it.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, server.url() + "/apple_web_login_success?apple_user_id=apple-" + tag);
        assertTrue(waitFor(() -> APJUserModel.currentUser().getAccountType() == APJAccountType.Apple, 10000));

        // the Apple id now signs in to the same account
        Object[] out = new Object[1];
        APJHttp.thirdLogin(APJThirdLoginType.Apple, "apple-" + tag, "", account(out));
        assertTrue(waitFor(() -> out[0] != null, 10000));
        assertEquals(guest.getUserId(), ((APJUserModel) out[0]).getUserId());
    }

    /**
     * The SDK picks which center to show, so the caller names the fragment class it expects for
     * the current account type.
     */
    private View open(Class<? extends Fragment> type) {
        APJSDK.openAccountCenter(activity);
        return shown(type);
    }

    /**
     * Pending transactions are executed inside the wait, so a just-committed fragment can be found
     * by its full class name. If no view appears within 5 s, the assertion fails with the simple
     * class name.
     */
    private View shown(Class<? extends Fragment> type) {
        Fragment[] f = new Fragment[1];
        assertTrue(type.getSimpleName(), waitFor(() -> {
            activity.getFragmentManager().executePendingTransactions();
            f[0] = activity.getFragmentManager().findFragmentByTag(type.getName());
            return f[0] != null && f[0].getView() != null;
        }, 5000));
        return f[0].getView();
    }

    private void tap(View root, int id) throws Exception {
        // both 500 ms tap guards are static
        setStatic("ui.APJBaseFragment.PreTapTime", 0L);
        setStatic("ui.APJInputItem.m_pre_tap_time", 0L);
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sendCode(View root, int itemId, String email) throws Exception {
        // Counted before the tap, so only a toast shown after this send can end the wait.
        int toasts = ShadowToast.shownToastCount();
        tap(root.findViewById(itemId), R.id.code_bt);
        // waits for the app's "code sent" toast too, so its loading and toast are over before the next step
        assertTrue("code for " + email, waitFor(() -> server.lastCode(email) != null && ShadowToast.shownToastCount() > toasts, 10000));
    }

    /**
     * Sets the text straight on the APJInputItem, without key events.
     */
    private static void type(View root, int itemId, String text) {
        ((APJInputItem) root.findViewById(itemId)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
