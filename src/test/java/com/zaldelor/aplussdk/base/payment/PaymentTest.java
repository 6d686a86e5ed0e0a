/*
 * Drives APJSDK purchases from buyProduct to the game's callbacks. The BillingClient lists one
 * product, gem_1, and answers with BILLING_UNAVAILABLE until payWith installs a factory that signs
 * each purchase JSON with an RSA private key. The SDK checks that signature against the public key
 * the test writes into the config, and only reports success after the server accepts the upload.
 * Before each test a guest is logged in and a role is synced. The key pairs are made once per
 * class.
 */
package com.zaldelor.aplussdk.base.payment;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.widget.DatePicker;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerLib;
import com.game.testsupport.SdkTestBase;
import com.zaldelor.aplussdk.R;
import com.zaldelor.aplussdk.base.APJSDK;
import com.zaldelor.aplussdk.base.common.APJAgeType_JP;
import com.zaldelor.aplussdk.base.common.APJInitParam;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;
import com.zaldelor.aplussdk.base.ui.APJAgeFragment;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Purchases through APJSDK against the server stand-in; billing is set paid only here, with this test's own keys. */
public class PaymentTest extends SdkTestBase {
    /**
     * Two 2048-bit RSA pairs. The public half of appKeys goes into the config. Purchases signed
     * with otherKeys must fail the check.
     */
    private static KeyPair appKeys, otherKeys;
    /**
     * Set inside the purchase factory, so it holds the apj order id of the latest signed purchase
     * for comparison with the success message.
     */
    private String lastApjOrder;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        appKeys = generator.generateKeyPair();
        otherKeys = generator.generateKeyPair();
    }

    @Before
    public void loggedInWithRole() throws Exception {
        // reset drops what the previous test left. Then one in-app product at 120 JPY is listed,
        // given as 120000000 micros (one unit is a million micros).
        BillingClient.reset();
        BillingClient.addStoreProduct("{\"productId\":\"gem_1\",\"type\":\"inapp\",\"title\":\"Gem pack\","
                + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"¥120\",\"priceAmountMicros\":120000000,\"priceCurrencyCode\":\"JPY\"}}");
        initSdk();
        // The public key goes in as Base64 of getEncoded, which is the X.509 form for an RSA
        // public key. This must run after initSdk, because config writes into the object
        // APJHttp.getSdkParam returns.
        config("googleBase64Key", Base64.getEncoder().encodeToString(appKeys.getPublic().getEncoded()));
        loginGuest();
        // Every test then buys with a logged-in guest and a synced role in place.
        APJSDK.syncRoleInfo("acc-1", "s1", "Server 1", "role-1", "Hero", "10");
    }

    @Test
    public void unpaidFailsWithMappedCodeAndPaidSucceedsAfterUpload() {
        // The failure code is 4000 plus the BillingResponseCode value, so the unpaid case maps
        // into the 4000 range.
        APJSDK.buyProduct("cp-1", "gem_1", "info", "1", "120", "JPY", "120");
        assertTrue(waitFor(() -> callback.calls.stream().anyMatch(c -> c.startsWith("onApjSDKPaymentFail")), 10000));
        assertEquals("onApjSDKPaymentFail:" + (4000 + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE), last());

        payWith(appKeys.getPrivate());
        APJSDK.buyProduct("cp-2", "gem_1", "info", "1", "120", "JPY", "120");
        // success comes only after the server took the upload (pay_success answered 0)
        assertTrue(waitFor(() -> callback.has("onApjSDKPaymentSuccess:gem_1"), 10000));
        // The success message is the apj order id and the game's cp order id joined by a comma,
        // e.g. "A1,cp-2".
        assertEquals(lastApjOrder + ",cp-2", callback.lastMessage);
        // the game's price goes to AppsFlyer as af_purchase (sdkEvent's buy_total)
        assertTrue(AppsFlyerLib.events.contains("af_purchase {af_content_id=gem_1, af_currency=JPY, af_quantity=1, af_revenue=120}"));
    }

    @Test
    public void wrongSignatureFailsWith13026AndIsReportedToTheServer() {
        // A signature made with the other private key cannot verify against the configured public
        // key, so the purchase fails with 13026.
        payWith(otherKeys.getPrivate());
        APJSDK.buyProduct("cp-3", "gem_1", "info", "1", "120", "JPY", "120");
        assertTrue(waitFor(() -> callback.has("onApjSDKPaymentFail:13026"), 10000));
        // The pay_fail upload is seen through a log line on the APJSDKLogger tag that carries the
        // apj order id. A success callback must not follow.
        assertTrue("pay_fail accepted", waitFor(() -> ShadowLog.getLogsForTag("APJSDKLogger").stream()
                .anyMatch(l -> l.msg.contains("uploadError() 提交成功！" + lastApjOrder)), 10000));
        assertFalse(callback.has("onApjSDKPaymentSuccess:gem_1"));
    }

    @Test
    public void japanAgeAsksBirthdayOnceThenMonthlyLimitStopsPayment() throws Exception {
        // With the Japan age flag on and no birthday stored, the first buy opens APJAgeFragment
        // before paying.
        config("openJapanAgeLimit", "true");
        payWith(appKeys.getPrivate());
        APJSDK.buyProduct("cp-4", "gem_1", "info", "1", "120", "JPY", "120");
        String tag = APJAgeFragment.class.getName();
        assertTrue(waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null, 10000));
        Fragment age = activity.getFragmentManager().findFragmentByTag(tag);
        // A birthday exactly ten years back puts the title in the Below16 bracket.
        Calendar tenYearsAgo = Calendar.getInstance();
        tenYearsAgo.add(Calendar.YEAR, -10);
        ((DatePicker) age.getView().findViewById(R.id.birthday_picker)).updateDate(tenYearsAgo.get(Calendar.YEAR), tenYearsAgo.get(Calendar.MONTH), tenYearsAgo.get(Calendar.DAY_OF_MONTH));
        assertEquals(APJAgeType_JP.Below16.getTitle(), ((TextView) age.getView().findViewById(R.id.age_title_tv)).getText().toString());
        // Confirming takes the picked birthday and lets the waiting purchase go on to success.
        age.getView().findViewById(R.id.confirm_tv).performClick();
        assertTrue(waitFor(() -> callback.has("onApjSDKPaymentSuccess:gem_1"), 10000));

        // birthday known now: no dialog, the server's monthly count (one payment under 16) stops the next one
        APJSDK.buyProduct("cp-5", "gem_1", "info", "1", "120", "JPY", "120");
        assertTrue(waitFor(() -> callback.has("onApjSDKPaymentFail:" + APJPayWrapper.PaymentLimitedCode), 10000));
        // Among the payment callbacks there must be exactly one success and then the limited
        // failure, in that order.
        assertEquals(Arrays.asList("onApjSDKPaymentSuccess:gem_1", "onApjSDKPaymentFail:" + APJPayWrapper.PaymentLimitedCode),
                callback.calls.stream().filter(c -> c.startsWith("onApjSDKPayment")).collect(Collectors.toList()));
    }

    @Test
    public void queryProductInfoAnswersJsonOfHeldProducts() throws Exception {
        // An id the store does not hold is left out of the answer, so only one product comes back.
        APJSDK.queryProductInfo(Arrays.asList("gem_1", "not_in_store"));
        assertTrue(waitFor(() -> callback.has("onApjSDKQueryProductInfoResult:true"), 10000));
        JSONArray products = new JSONArray(callback.lastMessage);
        assertEquals(1, products.length());
        JSONObject gem = products.getJSONObject(0);
        // The fields are joined into one string so that a single assert checks all of them.
        assertEquals("gem_1 Gem pack ¥120 120000000 JPY", gem.getString("productId") + " " + gem.getString("title") + " "
                + gem.getString("price") + " " + gem.getLong("priceAmountMicros") + " " + gem.getString("currency"));
    }

    private String last() {
        return callback.calls.get(callback.calls.size() - 1);
    }

    // the stand-in's paid hook: a purchase as Play would sign it, with the order ids the flow carries
    private void payWith(PrivateKey key) {
        BillingClient.paidPurchaseFactory = (productId, cpOrder, apjOrder) -> {
            lastApjOrder = apjOrder;
            String json = new JSONObject().put("orderId", "GPA." + apjOrder).put("packageName", "com.game.adapter").put("productId", productId)
                    .put("purchaseState", 0).put("purchaseToken", "token-" + apjOrder)
                    .put("obfuscatedAccountId", cpOrder).put("obfuscatedProfileId", apjOrder).toString();
            // SHA1withRSA signs the UTF-8 bytes of this exact JSON string. The Base64 signature
            // only verifies against the same string, byte for byte.
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key);
            signer.update(json.getBytes(UTF_8));
            return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
        };
    }

    // APJInitParam has no setters for these; the test's config carries its own public key and the age flag
    private static void config(String field, String value) throws Exception {
        // Reflection writes the private field on the live config object that APJHttp returns. Only
        // the current SDK setup is changed.
        Field f = APJInitParam.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(APJHttp.getSdkParam(), value);
    }
}
