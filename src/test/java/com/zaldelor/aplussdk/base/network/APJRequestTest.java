/*
 * Sends the account calls of APJHttp to the server at server.url(): email register and login, a
 * wrong password, guest login, a refused connection and the CR token refresh. Answers arrive
 * asynchronously, so each check polls with waitFor for up to 10000 ms. The wrong-password case
 * also records whether onFail ran on the main looper.
 */
package com.zaldelor.aplussdk.base.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Looper;

import com.game.testsupport.SdkTestBase;
import com.zaldelor.aplussdk.base.common.APJAccountType;
import com.zaldelor.aplussdk.base.common.APJInitParam;
import com.zaldelor.aplussdk.base.common.APJLocalUtil;
import com.zaldelor.aplussdk.base.common.APJUserModel;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;
import com.zaldelor.aplussdk.base.network.wrapper.APJAccountListener;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class APJRequestTest extends SdkTestBase {

    @Test
    public void accountCallsReachTheServerAndAnswerOnTheMainThread() {
        initSdk();
        APJUserModel registered = registerEmail("net@example.com", "abc123");
        assertEquals(APJAccountType.APJ, registered.getAccountType());
        assertEquals("net@example.com", registered.getEmail());

        // Logging in with the same email and password must give back the id that the register call
        // created.
        assertEquals(registered.getUserId(), loginEmail("net@example.com", "abc123").getUserId());

        // wrong password: the server's code and message reach onFail, on the main thread
        Object[] out = new Object[2];
        APJHttp.accountLogin("net@example.com", "abc124", new APJAccountListener() {
            public void onSuccess(APJUserModel userModel) { out[0] = userModel; }
            public void onFail(int code, String message) {
                out[0] = code + ":" + message;
                out[1] = Looper.myLooper() == Looper.getMainLooper();
            }
        });
        assertTrue(waitFor(() -> out[0] != null, 10000));
        assertEquals("3102:Wrong e-mail or password", out[0]);
        assertEquals(true, out[1]);

        APJUserModel guest = loginGuest();
        assertEquals(APJAccountType.Guest, guest.getAccountType());
        // The guest is a separate user, with an id different from the email account's.
        assertNotEquals(registered.getUserId(), guest.getUserId());
        assertTrue(callback.has("onApjSDKLoginSuccess"));
    }

    @Test
    public void refusedConnectionIsMinus1000() throws Exception {
        // Puts the config parameters into APJHttp.sdkParam by reflection instead of calling
        // initSdk.
        setStatic("network.wrapper.APJHttp.sdkParam", APJInitParam.getConfigParam());
        // the setting also points the CR token address at this machine
        assertEquals(server.url() + "/auth/v1/token", APJUrls.CRRefreshTokenUrl_CR);
        // nothing listens on port 1 (below the ephemeral range, so no self-connect either)
        System.setProperty("apj.server.url", "http://127.0.0.1:1");
        Object[] out = new Object[1];
        // The finally block restores the server address, so a timed-out wait does not leave later
        // tests pointed at port 1.
        try {
            APJHttp.guestLogin(account(out));
            assertTrue(waitFor(() -> out[0] != null, 10000));
        } finally {
            System.setProperty("apj.server.url", server.url());
        }
        // A refused connection is reported as code -1000, with the text the current language has
        // for -1000.
        assertEquals("-1000:" + APJLanguageUtil.getCodeString(-1000), out[0]);
    }

    @Test
    public void crTokenRefreshReadsBenefitsFromTheJwt() throws Exception {
        initSdk();
        // the stand-in's CR sign-in page redirects to the success address the web page reads
        HttpURLConnection page = (HttpURLConnection) new URL(server.url() + "/cr/login?client_id=cid&state=login&benefits=cr_premium").openConnection();
        page.setInstanceFollowRedirects(false);
        Uri success = Uri.parse(page.getHeaderField("Location"));
        APJLocalUtil.saveGlobalString("cr_refresh_token_key", success.getQueryParameter("cr_refresh_token"));
        APJLocalUtil.saveGlobalString("cr_client_id_key", "cid");
        APJHttp.refreshCrToken();
        // The test expects user type 2 for a token that carries the cr_premium benefit. On
        // failure, the list of calls is the message.
        assertTrue(callback.calls.toString(), waitFor(() -> callback.has("onApjSDKUserType:2"), 10000));

        // a client id other than the one signed in with is refused
        APJLocalUtil.saveGlobalString("cr_client_id_key", "other");
        APJHttp.refreshCrToken();
        // A refused refresh reports user type -1, with a message that starts with code 3130.
        assertTrue(waitFor(() -> callback.has("onApjSDKUserType:-1"), 10000));
        assertTrue(callback.lastMessage, callback.lastMessage.startsWith("3130"));
    }
}
