/*
 * Sets up Robolectric SDK tests. It starts SdkServerStub on a free loopback port while the static
 * field is still null and points the SDK at it through the apj.server.url property. Before each
 * test it clears the SDK's static singletons, dialogs and init flags by reflection, so logins,
 * dialogs or finished inits from one test don't carry into the next. Subclasses call startActivity
 * and initSdk, then the login helpers, which call APJHttp directly and save the user themselves.
 * Answers from other threads are awaited with waitFor, and RecordingCallback turns SDK callbacks
 * into strings that tests can check.
 */
package com.game.testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.game.server.SdkServerStub;
import com.zaldelor.aplussdk.R;
import com.zaldelor.aplussdk.base.APJSDK;
import com.zaldelor.aplussdk.base.common.*;
import com.zaldelor.aplussdk.base.language.APJLanguageType;
import com.zaldelor.aplussdk.base.network.wrapper.*;
import com.zaldelor.aplussdk.base.third.APJShareResult;
import com.zaldelor.aplussdk.base.ui.APJProtocolDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared base: server stand-in on a free loopback port, recording callback, waits, init, logins. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static SdkServerStub server;
    protected final RecordingCallback callback = new RecordingCallback();
    protected AppCompatActivity activity;

    @BeforeClass
    public static void startServer() {
        // @BeforeClass runs for each subclass. The null check keeps one server and keeps the
        // property pointing at the server that is running.
        if (server == null) {
            server = SdkServerStub.start(0);
            System.setProperty("apj.server.url", server.url());
        }
    }

    @Before
    public void resetSdk() throws Exception {
        // SDK statics outlive a test, the application and preferences do not
        APJDeviceUtil.application = RuntimeEnvironment.getApplication();
        // init asks for it at a time of its own; its permission screen would stand before the activities tests look for
        shadowOf(APJDeviceUtil.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The activity and the HTTP callback are statics left by the previous test, so they are
        // cleared.
        APJDeviceUtil.currentActivity = null;
        APJHttp.setSdkCallback(null);
        String http = "network.wrapper.APJHttp.";
        // Nulls the kept dialogs, the singletons, the weak activity reference and sdkParam, so the
        // next init builds them again.
        for (String f : new String[]{"common.APJDeviceUtil.mWeakRefActivity", http + "sdkParam", "ui.APJProtocolDialog.protocolDialog",
                "ui.APJLoading.m_loading", "ui.APJConfirmDialog.confirmDialog", "common.APJLoginUtil.instance",
                "payment.APJPayWrapper.instance"}) setStatic(f, null);
        // Clears the init and loading flags, so the next initSDK runs the whole path instead of
        // returning early.
        for (String f : new String[]{http + "initSuccess", http + "isInitializing", http + "isCrLoading",
                "third.APJThirdManager.isInited"}) setStatic(f, false);
        // Removes saved users, so a test doesn't start already logged in.
        APJUserModel.clearAllLocalUserInfo();
    }

    /** Sets a static under com.zaldelor.aplussdk.base, e.g. "network.wrapper.APJHttp.sdkParam". */
    protected static void setStatic(String classAndField, Object value) throws Exception {
        // The string is split at its last dot. For example, "network.wrapper.APJHttp.sdkParam"
        // gives the class com.zaldelor.aplussdk.base.network.wrapper.APJHttp and the field
        // sdkParam.
        int dot = classAndField.lastIndexOf('.');
        // getDeclaredField only finds fields declared on that exact class, not inherited ones.
        Field f = Class.forName("com.zaldelor.aplussdk.base." + classAndField.substring(0, dot)).getDeclaredField(classAndField.substring(dot + 1));
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Idles the main looper until the condition holds (HTTP answers arrive from other threads). */
    protected static boolean waitFor(BooleanSupplier condition, long ms) {
        // The deadline is in wall time, because the answers come from real threads.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // idle() runs the looper tasks that are already due without moving the looper clock,
            // so delayed posts are not forced.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            // The condition is checked once more after the deadline has passed, so a result that
            // comes late is not missed.
            if (System.currentTimeMillis() > end) return false;
            // Parks for 10 ms between polls.
            LockSupport.parkNanos(10_000_000);
        }
    }

    protected AppCompatActivity startActivity() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        return activity;
    }

    /** APJSDK.initSDK (EN), accepting the terms dialog if it shows; waits for onApjSDKInitSuccess. */
    protected void initSdk() {
        // A test that has already started its own activity keeps it.
        if (activity == null) startActivity();
        APJSDK.initSDK(activity, APJLanguageType.EN, callback);
        // Waits for whichever comes first. Success comes straight away when the terms need no
        // answer, and otherwise the terms dialog appears.
        waitFor(() -> callback.has("onApjSDKInitSuccess") || ShadowDialog.getLatestDialog() instanceof APJProtocolDialog, 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // isShowing guards against the latest dialog being an old one that is already dismissed.
        if (dialog instanceof APJProtocolDialog && dialog.isShowing()) {
            for (int id : new int[]{R.id.check_license_img, R.id.check_policy_img, R.id.confirm_bt}) dialog.findViewById(id).performClick();
        }
        assertTrue("init", waitFor(() -> callback.has("onApjSDKInitSuccess"), 5000));
    }

    /** Logins through APJHttp; the user is saved and the game told, as the dialogs do. */
    protected APJUserModel loginGuest() {
        // The answer comes from another thread, so the listener writes it into this array and
        // saved() waits on it.
        Object[] out = new Object[1];
        APJHttp.guestLogin(account(out));
        return saved(out, APJSaveType.GuestLogin);
    }

    protected APJUserModel registerEmail(String email, String password) {
        Object[] sent = new Object[1];
        APJHttp.sendVerifyCode(APJSendCodeType.NewEmailCode, email, new APJSendCodeListener() {
            public void onSuccess() { sent[0] = "ok"; }
            public void onFail(int code, String m) { sent[0] = code + ":" + m; }
        });
        // The code must exist on the server before register can read it with lastCode.
        waitFor(() -> sent[0] != null, 10000);
        Object[] out = new Object[1];
        // lastCode reads the code the server sent to this address, the way the user would type it
        // from the email.
        APJHttp.register(email, password, server.lastCode(email), account(out));
        return saved(out, APJSaveType.EmailRegister);
    }

    protected APJUserModel loginEmail(String email, String password) {
        Object[] out = new Object[1];
        APJHttp.accountLogin(email, password, account(out));
        return saved(out, APJSaveType.EmailLogin);
    }

    /** out[0] = the user or "code:message" */
    protected static APJAccountListener account(Object[] out) {
        return new APJAccountListener() {
            public void onSuccess(APJUserModel u) { out[0] = u; }
            public void onFail(int code, String m) { out[0] = code + ":" + m; }
        };
    }

    private APJUserModel saved(Object[] out, APJSaveType type) {
        assertTrue("no answer", waitFor(() -> out[0] != null, 10000));
        // A failed login is reported with its code and message rather than passed on as a user.
        if (!(out[0] instanceof APJUserModel)) throw new AssertionError("login failed: " + out[0]);
        APJUserModel user = (APJUserModel) out[0];
        user.saveToLocalAndCallback(type, APJCloseType.None, true);
        return user;
    }

    /** Records each call as "name" or "name:firstArg"; user and lastMessage keep the rest. */
    public static class RecordingCallback implements APJSDKCallback {
        /**
         * Calls are appended in order, so tests can check both what happened and in what order.
         */
        public final List<String> calls = new ArrayList<>();
        public APJUserModel user;
        public String lastMessage;

        /**
         * The match is exact, so calls that record an argument must be looked up with it, for
         * example "onApjSDKLoginFail:" followed by the code.
         */
        public boolean has(String call) { return calls.contains(call); }
        /**
         * lastMessage is overwritten on every call and becomes null for calls that carry no
         * message.
         */
        private void add(String call, String message) { calls.add(call); lastMessage = message; }

        public void onApjSDKInitSuccess() { add("onApjSDKInitSuccess", null); }
        public void onApjSDKLoginSuccess(APJUserModel u) { user = u; add("onApjSDKLoginSuccess", null); }
        public void onApjSDKLoginFail(int code, String m) { add("onApjSDKLoginFail:" + code, m); }
        public void onApjSDKLogoutSuccess() { add("onApjSDKLogoutSuccess", null); }
        public void onApjSDKAccountDeleteSuccess() { add("onApjSDKAccountDeleteSuccess", null); }
        public void onApjSDKSyncRoleInfoResult(boolean ok, String m) { add("onApjSDKSyncRoleInfoResult:" + ok, m); }
        public void onApjSDKPaymentSuccess(String productId, String apjOrder, String cpOrder) {
            add("onApjSDKPaymentSuccess:" + productId, apjOrder + "," + cpOrder);
        }
        public void onApjSDKPaymentFail(int code, String m) { add("onApjSDKPaymentFail:" + code, m); }
        public void onApjSDKQueryProductInfoResult(boolean ok, String json) { add("onApjSDKQueryProductInfoResult:" + ok, json); }
        public void onApjSDKUserType(int type, String m) { add("onApjSDKUserType:" + type, m); }
        /**
         * The result is recorded through its toString.
         */
        public void onApjSDKShareResult(APJShareResult r) { add("onApjSDKShareResult:" + r, null); }
        public void onApjSDKFetchAppsflyerDeepLinkValueSuccess(String v) { add("onApjSDKFetchAppsflyerDeepLinkValueSuccess:" + v, v); }
        public void onApjSDKReceiveNotifyToken(String token) { add("onApjSDKReceiveNotifyToken", token); }
        public void onApjBindAPJAccountSuccess(String email) { add("onApjBindAPJAccountSuccess:" + email, null); }
    }
}
