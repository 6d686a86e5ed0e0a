/*
 * Checks that APJSDK reaches its third-party libraries. This covers events for AppsFlyer,
 * Firebase, ThinkingData, Singular and Segment, and the GDPR consent dialog. It also covers
 * Facebook and native sharing through chooser intents, photo picking through APJAlphaUtil, AIHelp,
 * deep links, the review flow and the user type per account. The library classes keep static lists
 * of what they received. resetStandIns clears these lists before each test, together with the
 * cached share dialog and the push token. Most checks poll with waitFor, because calls land
 * asynchronously.
 */
package com.zaldelor.aplussdk.base.third;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import cn.thinkingdata.analytics.TDAnalytics;

import com.appsflyer.AppsFlyerLib;
import com.facebook.share.widget.ShareDialog;
import com.game.testsupport.SdkTestBase;
import com.google.android.play.core.review.ReviewManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.segment.analytics.kotlin.core.Analytics;
import com.singular.sdk.Singular;
import com.zaldelor.aplussdk.base.APJSDK;
import com.zaldelor.aplussdk.R;
import com.zaldelor.aplussdk.base.common.APJAlphaUtil;
import com.zaldelor.aplussdk.base.common.APJCloseType;
import com.zaldelor.aplussdk.base.common.APJDeviceUtil;
import com.zaldelor.aplussdk.base.common.APJEventPlatform;
import com.zaldelor.aplussdk.base.common.APJLocalUtil;
import com.zaldelor.aplussdk.base.common.APJInitParam;
import com.zaldelor.aplussdk.base.common.APJSaveType;
import com.zaldelor.aplussdk.base.common.APJUserModel;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;
import com.zaldelor.aplussdk.base.ui.APJConfirmDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.aihelp.init.AIHelpSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class ThirdManagerTest extends SdkTestBase {

    /**
     * Runs before every test. The token set here is the value initSdk is expected to store under
     * FMC_Notify_Token_Key and report through onApjSDKReceiveNotifyToken.
     */
    @Before
    public void resetStandIns() throws Exception {
        // the share dialog is kept by the first init, bound to that test's activity
        setStatic("third.APJThirdManager.fbShareDialog", null);
        FirebaseMessaging.setToken("fcm-token-1");
        for (java.util.List<String> log : Arrays.asList(AppsFlyerLib.events, FirebaseAnalytics.events, TDAnalytics.events,
                Singular.events, Analytics.events, AIHelpSupport.log, ReviewManager.flows)) log.clear();
    }

    @Test
    public void eventsReachTheirPlatforms() throws Exception {
        initSdk();
        // Init alone sends sdk_init_success, with no parameters, to both AppsFlyer and Firebase.
        assertTrue(waitFor(() -> AppsFlyerLib.events.contains("sdk_init_success {}") && FirebaseAnalytics.events.contains("sdk_init_success {}"), 3000));
        assertTrue(callback.has("onApjSDKReceiveNotifyToken"));
        assertEquals("fcm-token-1", APJLocalUtil.getGlobalString("FMC_Notify_Token_Key", ""));

        Map<String, Object> values = Collections.singletonMap("level", 5);
        // Every platform gets level_up once. The asserts show each library's form: AppsFlyer and
        // Firebase record a map, while ThinkingData and Singular record JSON text.
        for (APJEventPlatform platform : APJEventPlatform.values()) APJSDK.trackEvent(platform, "level_up", values);
        APJSDK.trackEvent(APJEventPlatform.AppsflyerEvent, "af_purchase", values);
        assertTrue(AppsFlyerLib.events.contains("level_up {level=5}"));
        // af_purchase sent through trackEvent must not reach AppsFlyer. In PaymentTest, the
        // purchase flow is what sends it.
        assertTrue(AppsFlyerLib.events.stream().noneMatch(e -> e.startsWith("af_purchase")));
        assertTrue(FirebaseAnalytics.events.contains("level_up {level=5}"));
        assertTrue(TDAnalytics.events.contains("level_up {\"level\":5}"));
        assertTrue(Singular.events.contains("level_up {\"level\":5}"));
        // Segment's track is absent at first but appears within 4000 ms, so that event is
        // delivered later, not at once.
        assertFalse(Analytics.events.contains("track level_up {level=5}"));
        assertTrue(waitFor(() -> Analytics.events.contains("track level_up {level=5}"), 4000));

        // logins on the two days before today make a 3-day streak
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        long now = System.currentTimeMillis();
        // Days are stored as yyyy-MM-dd joined by commas, and 86400000 ms is one day. With D-2 and
        // D-1 stored, a login on day D makes three days in a row: continue_login_3 fires and
        // continue_login_7 does not.
        APJLocalUtil.saveGlobalString("continue_login_ary_key", day.format(new Date(now - 2 * 86400000L)) + "," + day.format(new Date(now - 86400000L)));
        loginGuest();
        assertTrue(AppsFlyerLib.events.contains("sdk_continue_login_3 {}"));
        assertTrue(FirebaseAnalytics.events.contains("sdk_continue_login_3 {}"));
        assertFalse(AppsFlyerLib.events.contains("sdk_continue_login_7 {}"));

        // a tap on a notification
        APJSDK.checkNewIntent(new Intent().putExtra("google.delivered_priority", "high"));
        assertTrue(AppsFlyerLib.events.contains("sdk_tap_notify {}"));
    }

    @Test
    public void gdprConsentIsAskedOnceThenInitSucceeds() throws Exception {
        initSdk();
        APJInitParam param = APJHttp.getSdkParam();
        Field gdpr = APJInitParam.class.getDeclaredField("isGDPRUser");
        gdpr.setAccessible(true);
        gdpr.setBoolean(param, true);
        // performInitSuccess is private and static, so it is made accessible and invoked with a
        // null receiver. Together with isGDPRUser forced true, this runs the consent step without
        // another init request.
        Method performInitSuccess = APJHttp.class.getDeclaredMethod("performInitSuccess");
        performInitSuccess.setAccessible(true);
        callback.calls.clear();
        performInitSuccess.invoke(null);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof APJConfirmDialog, 3000));
        // While the dialog waits for an answer, no init success is sent.
        assertFalse("no success before an answer", callback.has("onApjSDKInitSuccess"));
        // the activity goes and takes the dialog's window, with no dismiss: the next init asks again
        Dialog gone = ShadowDialog.getLatestDialog();
        // Removing the decor view without dismiss stores no answer, so the next performInitSuccess
        // must show a new dialog.
        gone.getWindow().getWindowManager().removeViewImmediate(gone.getWindow().getDecorView());
        performInitSuccess.invoke(null);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != gone, 3000));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_bt).performClick();
        // Cancel stores "false" under google_permission and then lets init succeed.
        assertEquals("false", APJLocalUtil.getGlobalString("google_permission", ""));
        assertTrue(waitFor(() -> callback.has("onApjSDKInitSuccess"), 3000));

        callback.calls.clear();
        performInitSuccess.invoke(null);
        // This check does not wait: once an answer is stored, success is reported synchronously.
        assertTrue("answered once: straight to success", callback.has("onApjSDKInitSuccess"));
    }

    @Test
    public void sharesReachTheDialogOrChooserAndReportBack() throws Exception {
        // Grants the storage and notification permissions on the started activity's application
        // before initSdk.
        shadowOf(startActivity().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        initSdk();
        // A 4x4 PNG in the cache dir gives both share paths a real image file.
        File image = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        APJSDK.shareFacebookPathOrUrl("http://127.0.0.1/news");
        // started waits for the next intent started for a result, checks its request code and that
        // it is a chooser, and the inner EXTRA_INTENT carries the shared content.
        IntentForResult link = started(ShareDialog.REQUEST_CODE);
        Intent sent = link.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1/news", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The share result reaches the SDK through onActivityResult with the dialog's request
        // code. RESULT_OK gives ShareSuccess, and the cancelled photo share gives ShareCancel.
        APJSDK.onActivityResult(link.requestCode, Activity.RESULT_OK, null);
        assertTrue(callback.has("onApjSDKShareResult:ShareSuccess"));

        APJSDK.shareFacebookImageList(Arrays.asList(image.getPath(), image.getPath()));
        IntentForResult photos = started(ShareDialog.REQUEST_CODE);
        // Both paths are counted, duplicates included, so the same file twice gives photo_count 2.
        assertEquals(2, ((Intent) photos.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getIntExtra("photo_count", 0));
        APJSDK.onActivityResult(photos.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(callback.has("onApjSDKShareResult:ShareCancel"));

        // a path that is not png/jpg/jpeg is refused before anything opens
        APJSDK.shareFacebookImageList(Arrays.asList(image.getPath(), "/sdcard/notes.txt"));
        APJSDK.shareNativeList(Collections.singletonList("/sdcard/clip.gif"));
        // waitFor returns false on timeout. Nothing started within 500 ms shows that neither
        // refused call opened an activity.
        assertFalse(waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 500));

        APJSDK.shareNativeList(Collections.singletonList(image.getPath()));
        // Native share uses request code 95273, and the test expects a cancelled chooser to report
        // NativeShareFinish too.
        IntentForResult chooser = started(95273);
        Intent stream = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, stream.getAction());
        // The file is passed as a content URI, not as a raw file path.
        assertEquals("content", ((Uri) stream.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        APJSDK.onActivityResult(chooser.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(callback.has("onApjSDKShareResult:NativeShareFinish"));
    }

    @Test
    public void aPickedImageThatNoProviderAnswersGivesNoPath() {
        APJDeviceUtil.setActivity(startActivity());
        List<String> paths = new ArrayList<>();
        // selectPhoto starts APJAlphaUtil as an activity. The test builds that activity from the
        // intent, then feeds it a picker result whose URI names no provider.
        APJAlphaUtil.selectPhoto(paths::add);
        APJAlphaUtil picker = Robolectric.buildActivity(APJAlphaUtil.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://no.such.provider/images/1")));
        // The callback gets exactly one null path, and the picker activity finishes.
        assertEquals(Arrays.asList((String) null), paths);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void supportDeepLinksAndReview() throws Exception {
        initSdk();
        APJSDK.openAIHelp("hello");
        assertTrue(waitFor(() -> !AIHelpSupport.log.isEmpty(), 2000));
        // AIHelp opens with entrance E001 and the given welcome text.
        assertTrue(AIHelpSupport.log.get(0), AIHelpSupport.log.get(0).startsWith("show entrance=E001 welcome=hello"));

        // a fed AppsFlyer deep link reaches the game once
        AppsFlyerLib.feedDeepLink("promo_7", "facebook");
        APJSDK.fetchAppsflyerDeepLinkValue();
        APJSDK.fetchAppsflyerDeepLinkValue();
        // Fetched twice, the fed deep link value reaches the game only once.
        assertEquals(1, Collections.frequency(callback.calls, "onApjSDKFetchAppsflyerDeepLinkValueSuccess:promo_7"));

        // the link a new intent brings is resolved by Singular and read once
        APJSDK.checkNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/sng?_dl=game%3A%2F%2Fpromo&_p=x")));
        assertEquals("game://promo", APJSDK.checkSingularDeeplink());
        assertEquals("", APJSDK.checkSingularDeeplink());

        APJSDK.requestReview();
        // Each requestReview launches one review flow.
        assertEquals(1, ReviewManager.flows.size());
    }

    @Test
    public void checkUserTypeByAccount() throws Exception {
        initSdk();
        // Expected user types: an email account gives 3 and a guest gives 0. A CR user without
        // benefits gives 1 after the refresh; with cr_premium, APJRequestTest expects 2.
        registerEmail("third@example.com", "abc123");
        APJSDK.checkUserType();
        assertTrue(callback.has("onApjSDKUserType:3"));
        loginGuest();
        APJSDK.checkUserType();
        assertTrue(callback.has("onApjSDKUserType:0"));

        // a CR user without benefits: the refreshed JWT makes it a normal member
        HttpURLConnection page = (HttpURLConnection) new URL(server.url() + "/cr/login?client_id=cid&state=login").openConnection();
        page.setInstanceFollowRedirects(false);
        Uri success = Uri.parse(page.getHeaderField("Location"));
        // The CR user is saved with ThirdLogin and no login callback before its refresh token and
        // client id are stored. checkUserType then answers only after the refresh.
        new APJUserModel(new JSONObject().put("userId", "cr1").put("token", "t").put("accountType", "cr"))
                .saveToLocalAndCallback(APJSaveType.ThirdLogin, APJCloseType.None, false);
        APJLocalUtil.saveGlobalString("cr_refresh_token_key", success.getQueryParameter("cr_refresh_token"));
        APJLocalUtil.saveGlobalString("cr_client_id_key", "cid");
        APJSDK.checkUserType();
        assertTrue(waitFor(() -> callback.has("onApjSDKUserType:1"), 10000));
    }

    /**
     * Polls for up to 5000 ms for the next activity started for a result. It asserts the request
     * code and the chooser action before returning it.
     */
    private IntentForResult started(int requestCode) {
        IntentForResult[] found = new IntentForResult[1];
        assertTrue(waitFor(() -> (found[0] = shadowOf(activity).getNextStartedActivityForResult()) != null, 5000));
        assertEquals(requestCode, found[0].requestCode);
        assertEquals(Intent.ACTION_CHOOSER, found[0].intent.getAction());
        return found[0];
    }
}
