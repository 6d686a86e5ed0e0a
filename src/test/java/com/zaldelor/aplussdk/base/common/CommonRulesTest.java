/*
 * Checks, under Robolectric, the rules of the common package that other jobs rely on. It covers
 * the input validators and hashing helpers of APJStringUtil, and how APJUserModel saves, reports
 * and clears the local user. It also checks the fallbacks of the enum getType lookups, and that
 * APJLanguageUtil has text for every key and code in every language. setUp runs before each test
 * and points the SDK at the Robolectric application. The user test resets the static SDK callback
 * to null at its end, so its proxy does not reach other tests.
 */
package com.zaldelor.aplussdk.base.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zaldelor.aplussdk.base.language.APJLanguageKey;
import com.zaldelor.aplussdk.base.language.APJLanguageType;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;
import com.zaldelor.aplussdk.base.network.wrapper.APJSDKCallback;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rules of the common package that the login, account and language jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {

    /**
     * Runs before every test, so APJDeviceUtil always holds the application of the current test
     * rather than one left from an earlier test.
     */
    @Before
    public void setUp() {
        // The SDK reads preferences and assets through this application.
        APJDeviceUtil.application = RuntimeEnvironment.getApplication();
    }

    @Test
    public void inputChecksFollowTheStatedRules() {
        // A plus tag and a domain with several dots are accepted. The rejects are null, empty, no
        // domain, no local part, a domain without a dot and an embedded space.
        assertTrue(APJStringUtil.isEmail("player.one+2@mail.example.com"));
        for (String bad : new String[]{null, "", "player@", "@mail.com", "player@mail", "pla yer@mail.com"}) {
            assertFalse(bad, APJStringUtil.isEmail(bad));
        }
        // please_set_password: 6-20 letters and numbers, at least one of each
        assertTrue(APJStringUtil.isPassword("abc123"));
        // Exactly 20 characters sits on the upper bound and still passes.
        assertTrue(APJStringUtil.isPassword("a1234567890123456789"));
        // Each reject breaks one rule: "ab123" has 5 characters (below 6), the next has 21 (above
        // 20), then letters only, digits only, a space and a symbol.
        for (String bad : new String[]{null, "ab123", "a12345678901234567890", "abcdefgh", "12345678", "abc 123", "abc12#"}) {
            assertFalse(bad, APJStringUtil.isPassword(bad));
        }
        // A verify code is kept as text, so the leading zero counts as one of the six digits. Five
        // digits, seven digits or a letter are refused.
        assertTrue(APJStringUtil.isVerifyCode("012345"));
        for (String bad : new String[]{null, "12345", "1234567", "12a456"}) {
            assertFalse(bad, APJStringUtil.isVerifyCode(bad));
        }
        // md5 is expected to give lowercase hex of 32 characters. encryptPassword must give
        // exactly the md5 of the same input.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", APJStringUtil.md5("abc"));
        assertEquals(APJStringUtil.md5("abc123"), APJStringUtil.encryptPassword("abc123"));
    }

    @Test
    public void savedUserRoundTripAndClear() throws Exception {
        // Collects each user passed to onApjSDKLoginSuccess. The dynamic proxy answers every
        // callback method with null and records only that one, so other callbacks leave the list
        // untouched.
        List<APJUserModel> loggedIn = new ArrayList<>();
        APJHttp.setSdkCallback((APJSDKCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{APJSDKCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onApjSDKLoginSuccess")) loggedIn.add((APJUserModel) args[0]);
                    return null;
                }));
        // Precondition: nothing is stored yet in this application, so no user is logged in and
        // currentUser is null.
        assertFalse(APJUserModel.isLogin());
        assertNull(APJUserModel.currentUser());

        // A bind saves the user without telling the game of a login
        JSONObject data = new JSONObject().put("userId", "u1").put("token", "t1").put("email", "a@b.com").put("accountType", "cr");
        // Saved with ThirdBind and the last flag false. The user must be readable at once, the
        // "cr" value must map to APJAccountType.CR, and no login callback may come.
        new APJUserModel(data).saveToLocalAndCallback(APJSaveType.ThirdBind, APJCloseType.None, false);
        assertTrue(APJUserModel.isLogin());
        assertEquals("u1", APJUserModel.userId());
        assertSame(APJAccountType.CR, APJUserModel.currentUser().getAccountType());
        assertEquals("t1", APJUserModel.currentUser().getToken());
        assertTrue(loggedIn.isEmpty());

        // An accountType of "?" matches nothing and falls back to Guest, the same fallback
        // getType(null) gives.
        APJUserModel guest = new APJUserModel(new JSONObject().put("userId", "g2").put("token", "t2").put("accountType", "?"));
        // With GuestLogin and the flag true, the callback receives this very object, and the saved
        // user g2 replaces u1.
        guest.saveToLocalAndCallback(APJSaveType.GuestLogin, APJCloseType.CloseAll, true);
        assertEquals(Arrays.asList(guest), loggedIn);
        assertSame(APJAccountType.Guest, APJUserModel.currentUser().getAccountType());
        assertEquals("g2", APJUserModel.userId());

        // Writing these values under the two keys makes isAdult and isBirthdaySet report true.
        // That way the clear below can be seen to remove them together with the user.
        APJLocalUtil.saveGlobalString("Is_Adult_Key", "isAdult");
        APJLocalUtil.saveGlobalString("Is_Birthday_Set_Key", "birthdaySet");
        assertTrue(APJUserModel.isAdult() && APJUserModel.isBirthdaySet());
        APJUserModel.clearAllLocalUserInfo();
        assertFalse(APJUserModel.isLogin() || APJUserModel.isAdult() || APJUserModel.isBirthdaySet());
        assertNull(APJUserModel.currentUser());
        // After a clear, userId gives an empty string, not null.
        assertEquals("", APJUserModel.userId());

        // A user without a token is not logged in
        new APJUserModel(new JSONObject().put("userId", "u3")).saveToLocalAndCallback(APJSaveType.AutoLogin, APJCloseType.None, false);
        assertFalse(APJUserModel.isLogin());
        // Resets the static callback so the proxy and its list are not used by later tests.
        APJHttp.setSdkCallback(null);
    }

    @Test
    public void getTypeFallbacks() {
        // Each getType falls back when nothing matches: null gives Login, an empty region gives
        // EUR, and null gives Guest. A known value maps to its constant, e.g. "apj" gives APJ.
        assertSame(LoginOrBindType.Login, LoginOrBindType.getType(null));
        assertSame(LoginOrBindType.Bind, LoginOrBindType.getType(LoginOrBindType.Bind.getValue()));
        assertSame(APJRegionType.EUR, APJRegionType.getType(""));
        assertSame(APJRegionType.EUR, APJRegionType.getType("EUR"));
        assertSame(APJAccountType.APJ, APJAccountType.getType("apj"));
        assertSame(APJAccountType.Guest, APJAccountType.getType(null));
    }

    @Test
    public void shippedTextsForEveryLanguage() throws Exception {
        // getCodeString puts the number and a colon before the text. A code with no text, such as
        // 99, gives the Unknown Error text after its number.
        APJLanguageUtil.setLanguage(APJLanguageType.EN);
        assertEquals("Sign in", APJLanguageUtil.getString(APJLanguageKey.sign_in));
        assertEquals("3111: Invalid e-mail address", APJLanguageUtil.getCodeString(APJLanguageKey.error_email_3111));
        assertEquals("-1000: Network error, please try again later", APJLanguageUtil.getCodeString(-1000));
        assertEquals("99: Unknown Error", APJLanguageUtil.getCodeString(99));
        APJLanguageUtil.setLanguage(APJLanguageType.CN);
        assertEquals("登录", APJLanguageUtil.getString(APJLanguageKey.sign_in));
        assertEquals("3114: 两次输入的密码不一致", APJLanguageUtil.getCodeString(APJLanguageKey.error_password_not_same_3114));

        // No blank text on any screen: every key and code in every language, and the coloured part
        // of the protocol texts must lie inside the whole text
        List<String> keys = new ArrayList<>(Arrays.asList("google_ad_title", "google_ad_info", "google_ad_yes", "google_ad_no"));
        // The lists start with entries added by hand. They then gain every public String field of
        // APJLanguageKey as a key, and every other public static field as an int code.
        List<Integer> codes = new ArrayList<>(Arrays.asList(-1000, 13026, 3106, 4102));
        for (Field field : APJLanguageKey.class.getFields()) {
            if (field.getType() == String.class) keys.add((String) field.get(null));
            else if (Modifier.isStatic(field.getModifiers())) codes.add(field.getInt(null));
        }
        // Each APJLanguageType is switched on in turn. The language stays at the last value of
        // values() when the test ends.
        for (APJLanguageType type : APJLanguageType.values()) {
            APJLanguageUtil.setLanguage(type);
            for (String key : keys) {
                assertFalse(type + " " + key, APJLanguageUtil.getString(key).trim().isEmpty());
            }
            for (int code : codes) {
                // the default message shows only when code.json has no text for the code
                assertFalse(type + " " + code, APJLanguageUtil.getCodeString(code, "MISSING").contains("MISSING"));
            }
            // contains needs the coloured part as an exact substring, so a difference of one
            // character between the two texts fails.
            assertTrue(APJLanguageUtil.getString("license_text_all").contains(APJLanguageUtil.getString("license_text_color")));
            assertTrue(APJLanguageUtil.getString("policy_text_all").contains(APJLanguageUtil.getString("policy_text_color")));
        }
    }
}
