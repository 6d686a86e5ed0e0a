/*
 * Drives SdkManager's static methods by reflection, the way Unity calls them by name, and checks
 * what reaches Unity by reading UnityPlayer.sent, where each entry holds the target object, the
 * method and the message. Each test starts from a new GameActivity after the base class has reset
 * the SDK's statics. init() accepts the terms dialog and waits for OnInitSucc, so the tests that
 * need a running SDK call it first. Answers arrive on the main looper, some of them delayed, so
 * heard() moves the looper clock forward while it polls, while last() only reads what has already
 * arrived. The loopback servers started by serve() are stopped after each test.
 */
package com.game.adapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.appsflyer.AppsFlyerLib;
import com.game.testsupport.SdkTestBase;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.zaldelor.aplussdk.R;
import com.zaldelor.aplussdk.base.APJSDK;
import com.zaldelor.aplussdk.base.common.APJLocalUtil;
import com.zaldelor.aplussdk.base.ui.APJProtocolDialog;

import java.io.File;
import net.aihelp.init.AIHelpSupport;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** SdkManager's statics called by name, as Unity's AndroidJavaClass.CallStatic does; Unity hears UnitySendMessage. */
public class SdkManagerTest extends SdkTestBase {
    private GameActivity game;
    private HttpServer files;

    @Before
    public void launchGame() throws Exception {
        // These recorders are static and outlive a test, so they are cleared first; otherwise an
        // entry left by an earlier test could satisfy last() or a wait.
        UnityPlayer.sent.clear();
        BillingClient.reset();
        AIHelpSupport.log.clear();
        // the share dialog is kept by the first init, bound to that test's activity
        setStatic("third.APJThirdManager.fbShareDialog", null);
        // setup() takes the activity through create, start and resume, so the calls below find a
        // resumed game activity.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * Invokes, as a static call, the first declared method that matches both the name and the
     * argument count, whatever its visibility. Overloads with the same arity are not told apart.
     * Primitive results come back boxed, which is why the checks compare them with true or false
     * as objects.
     */
    private static Object unity(String name, Object... args) throws Exception {
        for (Method m : SdkManager.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Walks every message sent so far and keeps the payload of the final one for this method, so
     * for repeated callbacks such as progress it yields the latest. A null result means nothing
     * has arrived yet.
     */
    private static String last(String method) {
        String message = null;
        for (String[] sent : UnityPlayer.sent) if (sent[1].equals(method)) message = sent[2];
        return message;
    }

    /** Runs the main looper (its clock too, for delayed posts) until Unity hears method; its message or null. */
    private static String heard(String method) throws InterruptedException {
        // Each round moves the looper 50 ms forward and sleeps 10 ms of real time so that
        // background threads can post. This allows up to 200 rounds, about 10 s of looper time and
        // about 2 s of wall time, before it returns null.
        for (int i = 0; i < 200 && last(method) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return last(method);
    }

    private void init() throws Exception {
        unity("init", "GameObj", "{\"isDev\":\"true\"}");
        // The terms dialog is shown asynchronously after init, so the test waits for it before
        // clicking.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof APJProtocolDialog, 5000);
        Dialog terms = ShadowDialog.getLatestDialog();
        // Ticks the license box and the policy box, then confirms, in the order a user would.
        for (int id : new int[]{R.id.check_license_img, R.id.check_policy_img, R.id.confirm_bt}) terms.findViewById(id).performClick();
        assertEquals("", heard("OnInitSucc"));
        // launchGame cleared the list, so the first message must be addressed to the object name
        // passed to init.
        assertEquals("GameObj", UnityPlayer.sent.get(0)[0]);
        // SdkManager must mirror the SDK's device id in its own static field.
        assertEquals(APJSDK.getDeviceId(), SdkManager.deviceId);
    }

    @Test
    public void initThenAResizeReachesUnity() throws Exception {
        // no JSON: the defaults, and the terms; then the activity goes and takes their window, with no dismiss
        unity("init", "GameObj", null);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof APJProtocolDialog, 5000));
        Dialog gone = ShadowDialog.getLatestDialog();
        // Removing the decor view straight from the window manager takes the dialog's window away
        // without dismiss being called, the way a destroyed activity would.
        gone.getWindow().getWindowManager().removeViewImmediate(gone.getWindow().getDecorView());
        // A second init must still be able to show the terms, which it does as a new dialog.
        init();
        assertNotSame("the next init shows the terms again", gone, ShadowDialog.getLatestDialog());
        // Half a second of looper time with no configuration change must not report any resize.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull("no change yet", last("OnResolutionChanged"));
        // Changing the qualifiers changes the configuration to 400 by 700 dp, and this change must
        // reach Unity as OnResolutionChanged.
        RuntimeEnvironment.setQualifiers("w400dp-h700dp");
        assertNotNull(heard("OnResolutionChanged"));
    }

    @Test
    public void guestLoginRoleEventsCenterSupportSharePurchaseAndLogoutGoThroughTheSdk() throws Exception {
        init();
        unity("login");
        // The login call shows a dialog asynchronously, and the test waits until it contains the
        // guest button.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.guest_img) != null, 5000);
        ShadowDialog.getLatestDialog().findViewById(R.id.guest_img).performClick();
        assertNotNull(heard("OnSdkLoginSucc"));

        unity("onRoleInfo", "{\"accountId\":\"acc-1\",\"serverId\":\"s1\",\"serverName\":\"S1\",\"roleId\":\"r1\",\"roleName\":\"Hero\",\"level\":\"3\"}");
        // The role JSON is stored under sync_role_info_key, and the role name found there shows it
        // was stored.
        assertTrue(APJLocalUtil.getGlobalString("sync_role_info_key", "").contains("Hero"));
        unity("trackAllEvent", "{\"platform\":\"AppsflyerEvent\",\"eventName\":\"level_up\",\"eventValue\":{\"level\":5}}");
        // The AppsFlyer recorder stores each event as its name followed by the value map, so the
        // nested eventValue object shows up as {level=5}.
        assertTrue(AppsFlyerLib.events.contains("level_up {level=5}"));
        unity("showAccountCenter");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.link_tv) != null, 3000));
        unity("showCustomerService");
        assertTrue(waitFor(() -> !AIHelpSupport.log.isEmpty(), 3000));
        unity("openShare", "{\"imgURL\":\"http://127.0.0.1/news\"}");
        // A one-element array lets the lambda hand the captured request back, since a lambda can
        // only capture effectively final locals.
        ShadowActivity.IntentForResult[] share = {null};
        assertTrue(waitFor(() -> (share[0] = shadowOf(game).getNextStartedActivityForResult()) != null, 3000));
        // Returning RESULT_OK with no data to the share request is what makes SdkManager report
        // OnShareResult.
        shadowOf(game).receiveResult(share[0].intent, Activity.RESULT_OK, null);
        assertNotNull(heard("OnShareResult"));

        // The product is added to the billing store so that the purchase gets past product lookup,
        // and the expected failure is then an unavailable billing service.
        BillingClient.addStoreProduct("{\"productId\":\"gem_1\",\"type\":\"inapp\",\"title\":\"Gems\","
                + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"$1\",\"priceAmountMicros\":1000000,\"priceCurrencyCode\":\"USD\"}}");
        unity("purchase", "{\"uid\":\"cp-1\",\"productId\":\"gem_1\",\"cpInfo\":\"i\",\"productCount\":\"1\","
                + "\"priceAmount\":\"1\",\"priceCurrency\":\"USD\",\"priceValue\":\"1\"}");
        // The failure code Unity receives is the billing response code with 4000 added.
        assertEquals(4000 + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                new JSONObject(heard("OnPurchaseFailed")).getInt("errorCode"));

        unity("logout");
        assertNotNull(heard("OnSdkLogoutSucc"));
        assertNull("a listener handles logout", last("OnSdkLogout"));
    }

    @Test
    public void verifyTokenSuccHandsUnitysJsonToItsListener() throws Exception {
        JSONObject[] got = {null};
        // The array works around lambda capture, so the listener can hand back the JSON it
        // received.
        SdkManager.EventListener listener = (evt, result) -> got[0] = result;
        SdkManager.registerEvent(SdkManager.Event.VerifyTokenSucc, listener);
        try {
            unity("verifyTokenSucc", "{\"uid\":\"u1\"}");
        } finally {
            SdkManager.unregisterEvent(SdkManager.Event.VerifyTokenSucc, listener);
        }
        // The null check turns a listener that was never called into an assertion failure instead
        // of a NullPointerException.
        assertEquals("u1", got[0] == null ? null : got[0].getString("uid"));
    }

    /** A loopback file server with one file; other paths answer 404. Returns its base URL. */
    private String serve(String path, byte[] body) throws Exception {
        // Port 0 lets the system pick a free loopback port, and the port is read back for the URL.
        files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A request whose path does not fall under this context gets HttpServer's own 404. That is
        // how /missing.apk and /none.png fail.
        files.createContext(path, ex -> {
            // HttpServer treats a length of 0 as chunked, so an empty body is sent chunked rather
            // than with a zero Content-Length.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        files.start();
        return "http://127.0.0.1:" + files.getAddress().getPort();
    }

    @After
    public void stopFiles() {
        // The field stays null in tests that never call serve().
        if (files != null) files.stop(0);
    }

    @Test
    public void updateDownloadsFromLoopbackThenInstallsThroughTheFileProvider() throws Exception {
        byte[] apk = new byte[100_000];
        // The seed is fixed, so the 100 000 bytes are the same on every run.
        new Random(1).nextBytes(apk);
        String base = serve("/game.apk", apk);
        unity("startUpdateApp", base + "/game.apk");
        // The completion message carries a file URI, and its path is read back below to compare
        // the stored bytes.
        String fileUri = new JSONObject(heard("OnUpdateAppCompleted")).getString("url");
        // The final progress message must report the whole file, both as downloaded and as total.
        JSONObject progress = new JSONObject(last("OnUpdateAppProgress"));
        assertEquals(100_000, progress.getLong("downloadedBytes"));
        assertEquals(100_000, progress.getLong("totalBytes"));
        assertArrayEquals(apk, Files.readAllBytes(new File(Uri.parse(fileUri).getPath()).toPath()));

        // Installing must go through the app's FileProvider authority with the APK MIME type; a
        // raw file URI would not satisfy these checks.
        unity("installAPK", fileUri);
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals("com.game.adapter.FileProvider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // This path falls outside the server's only context, so it gets a 404, which must end as
        // OnUpdateAppFailure.
        unity("startUpdateApp", base + "/missing.apk");
        assertNotNull(heard("OnUpdateAppFailure"));
    }

    @Test
    public void saveImageAndShareAppChecks() throws Exception {
        File png = new File(game.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 4×4 PNG, so that saving from a local path has a readable image.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        unity("saveImage", new JSONObject().put("imgURL", png.getPath()).put("title", "t").put("description", "d").toString());
        assertEquals(png.getPath(), new JSONObject(heard("OnSaveImageSuccess")).getString("imgURL"));
        // The served context is /shot.png, so /none.png on the same server answers 404 and makes a
        // remote image that cannot be fetched.
        String missing = serve("/shot.png", new byte[0]) + "/none.png";
        unity("saveImage", new JSONObject().put("imgURL", missing).put("title", "t").put("description", "d").toString());
        // The error message echoes the URL that failed.
        assertEquals(missing, new JSONObject(heard("OnSaveImageError")).getString("imgURL"));

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Only the Facebook package is installed, so the check must say true for "facebook" and
        // false for "line".
        shadowOf(game.getPackageManager()).installPackage(facebook);
        assertEquals(true, unity("checkShareAppInstalled", "facebook"));
        assertEquals(false, unity("checkShareAppInstalled", "line"));
    }

    @Test
    public void clipboardAndMusic() throws Exception {
        // The method names are spelled as SdkManager declares them.
        unity("copyTextToClipbord", "gift-code 42");
        assertEquals("gift-code 42", unity("pasteTextFromClipbord"));
        ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        assertEquals("", unity("pasteTextFromClipbord"));

        File[] songs = {new File(game.getFilesDir(), "a.ogg"), new File(game.getFilesDir(), "b.ogg")};
        // ShadowMediaPlayer can only prepare sources that it knows. Each path gets a 1000 ms
        // duration and no preparation delay, so the files never need to exist.
        for (File song : songs) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The current player is private, so it is read by reflection after each call.
        Field playing = AudioTrackManager.class.getDeclaredField("mPlayer");
        playing.setAccessible(true);
        unity("playMusic", songs[0].getPath());
        MediaPlayer first = (MediaPlayer) playing.get(AudioTrackManager.getInstance());
        assertTrue(first.isPlaying());
        unity("playMusic", songs[1].getPath());
        MediaPlayer second = (MediaPlayer) playing.get(AudioTrackManager.getInstance());
        // Starting a second song must release the first player, which leaves it in END.
        assertEquals("the first is let go", ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(second.isPlaying());
        unity("stopMusic");
        // stopMusic releases the current player as well.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }
}
