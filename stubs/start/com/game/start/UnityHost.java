// The start: does the host's part that Unity does on a phone. It launches GameActivity under
// Robolectric with the game server stand-in on loopback, then reads lines from stdin:
//   <static> <args...>  calls that static of SdkManager (or Downloader, APJSDK) by reflection, as
//                       AndroidJavaClass.CallStatic does; the last argument takes the rest of the line
//   <field>             prints that static field, any access, as GetStatic does
//   screen              prints the top window's visible texts and view ids, then the toasts since the last screen
//   type <id> <text>    types into the view with that id (parent/child ids pick one of several)
//   tap <id>            taps the view with that id
//   back                presses Back on the top window
//   wait <seconds>      lets the app, its services and pages run that long
//   result ok [k=v ...] / result cancel
//                       answers the newest screen of another app (or Android's permission screen) that owes an answer
//   intent <uri>        hands GameActivity a new intent with that data, as tapping a link does
// The main looper runs (and background HTTP gets a moment) after each line. Meanwhile the start does
// Android's part: started services run, the app's own activities open and give their results back,
// another app's screen is printed as "started <action> <component or data>", and a page that a WebView
// loads is fetched (following redirects) and handed to its WebViewClient's onPageFinished.
// The app's log is printed as logcat would.
package com.game.start;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.game.adapter.GameActivity;
import com.game.adapter.SdkManager;
import com.game.server.SdkServerStub;
import com.unity3d.backgrounddownload.Downloader;
import com.zaldelor.aplussdk.base.APJSDK;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

public class UnityHost {
    private static final Class<?>[] OWNERS = {SdkManager.class, Downloader.class, APJSDK.class};

    /** A screen in front of the game: one of the app's activities, or another app's that owes a result. */
    private static class Screen {
        final Activity requester;
        final Intent intent;
        final int requestCode;
        final ActivityController<? extends Activity> controller; // null for another app's screen

        Screen(Activity requester, Intent intent, int requestCode, ActivityController<? extends Activity> controller) {
            this.requester = requester;
            this.intent = intent;
            this.requestCode = requestCode;
            this.controller = controller;
        }
    }

    private static ActivityController<GameActivity> game;
    private static final List<Screen> screens = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<WebView, String> pages = new WeakHashMap<>();
    private static int toastsSeen;
    private static int startId;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.logging", "stdout");
        System.setProperty("robolectric.graphicsMode", "NATIVE");
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Run by main only (the name is not one Surefire picks up). */
    @RunWith(RobolectricTestRunner.class)
    public static class Phone {
        @Test
        public void run() throws Exception {
            SdkServerStub server = SdkServerStub.start(0);
            System.setProperty("apj.server.url", server.url());
            // the downloader's network check answers from the same loopback server
            System.setProperty("download.netcheck.url", server.url() + "/netcheck");
            // the media player takes any local file, as a phone's does
            ShadowMediaPlayer.setMediaInfoProvider(source -> new File((String) ReflectionHelpers.getField(source, "dataSource")).isFile()
                    ? new ShadowMediaPlayer.MediaInfo() : null);
            game = Robolectric.buildActivity(GameActivity.class).setup();
            System.out.println("server " + server.url());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    try {
                        command(line);
                    } finally {
                        settle(line.startsWith("wait ") ? Double.parseDouble(line.substring(5)) : 1);
                    }
                } catch (InvocationTargetException e) {
                    System.out.println("error: " + e.getCause());
                } catch (Throwable e) {
                    System.out.println("error: " + e);
                }
            }
            server.stop();
        }
    }

    /** Runs the main looper in step with real time, so posts and HTTP replies land, doing Android's part meanwhile. */
    private static void settle(double seconds) throws Exception {
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            android();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Android does with what Robolectric only records: services, activities, pages. */
    @SuppressWarnings("unchecked")
    private static void android() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);

        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(front()).getNextStartedActivityForResult()) != null) {
            intent = started.intent;
            Activity requester = front();
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                screens.add(new Screen(requester, intent, started.requestCode, Robolectric.buildActivity(type, intent).setup()));
            } else {
                System.out.println("started " + (intent.getAction() == null ? "" : intent.getAction() + " ")
                        + (intent.getComponent() != null ? intent.getComponent().getClassName() : Objects.toString(intent.getData(), "")));
                if (started.requestCode >= 0) {
                    screens.add(new Screen(requester, intent, started.requestCode, null));
                }
            }
        }
        for (Screen screen : new ArrayList<>(screens)) {
            if (screen.controller != null && screen.controller.get().isFinishing()) {
                screens.remove(screen);
                Activity done = screen.controller.get();
                screen.controller.pause().stop().destroy();
                if (screen.requestCode >= 0) {
                    shadowOf(screen.requester).receiveResult(screen.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
            }
        }

        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            loadPages(window);
        }
    }

    /** The app's activity in front: the newest one it opened that is not finishing, else the game. */
    private static Activity front() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (screens.get(i).controller != null && !screens.get(i).controller.get().isFinishing()) {
                return screens.get(i).controller.get();
            }
        }
        return game.get();
    }

    /** A WebView's new page: fetched as a browser would, following redirects; its client hears where it ended. */
    private static void loadPages(View view) throws Exception {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && !url.equals(pages.get(web)) && shadowOf(web).getWebViewClient() != null) {
                pages.put(web, url);
                HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
                try {
                    System.out.println("page " + page.getResponseCode() + " " + page.getURL());
                    shadowOf(web).getWebViewClient().onPageFinished(web, page.getURL().toString());
                } catch (java.io.IOException e) {
                    System.out.println("page " + url + " failed: " + e);
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                loadPages(group.getChildAt(i));
            }
        }
    }

    /** "result ok k=v ..." or "result cancel": the newest screen owing an answer gets it. */
    private static void answer(boolean ok, String extras) {
        Screen screen = null;
        for (Screen s : screens) {
            if (s.controller == null) {
                screen = s;
            }
        }
        if (screen == null) {
            System.out.println("nothing waits for a result");
            return;
        }
        screens.remove(screen);
        Intent data = new Intent();
        for (String pair : extras.isEmpty() ? new String[0] : extras.split("\\s+")) {
            String[] keyValue = pair.split("=", 2);
            data.putExtra(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(screen.intent.getAction())) {
            // Android's permission screen: all granted, or none
            String[] names = screen.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] grants = new int[names.length];
            Arrays.fill(grants, ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (ok) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
            }
            data.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
        }
        shadowOf(screen.requester).receiveResult(screen.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    private static void command(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        if (words[0].equals("screen")) {
            print(topWindow(), 0);
            List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toastsSeen < toasts.size(); toastsSeen++) {
                System.out.println("toast \"" + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text") + "\"");
            }
        } else if (words[0].equals("type")) {
            // focused while typing and left after, so a picker's field takes the number
            View field = byId(words[1]);
            field.requestFocus();
            ((TextView) field).setText(words.length > 2 ? words[2] : "");
            field.clearFocus();
        } else if (words[0].equals("tap")) {
            byId(words[1]).performClick();
        } else if (words[0].equals("back")) {
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                topWindow().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
            }
        } else if (words[0].equals("result")) {
            answer(words.length > 1 && words[1].equals("ok"), words.length > 2 ? words[2] : "");
        } else if (words[0].equals("intent")) {
            game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
        } else if (!words[0].equals("wait")) {
            callStatic(line);
        }
    }

    /** As CallStatic: by name and argument count, any access; strings, numbers and booleans. */
    private static void callStatic(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        int count = rest.isEmpty() ? 0 : rest.split("\\s+").length;
        for (Class<?> owner : OWNERS) {
            Method best = null;
            for (Method m : owner.getDeclaredMethods()) {
                int n = m.getParameterCount();
                if (m.getName().equals(words[0]) && n <= count && (n > 0 || count == 0)
                        && (best == null || n > best.getParameterCount())) {
                    best = m;
                }
            }
            if (best == null) {
                continue;
            }
            Class<?>[] types = best.getParameterTypes();
            String[] texts = types.length == 0 ? new String[0] : rest.split("\\s+", types.length);
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                values[i] = value(types[i], texts[i]);
            }
            best.setAccessible(true);
            Object ret = best.invoke(null, values);
            if (best.getReturnType() != void.class) {
                System.out.println("return " + ret);
            }
            return;
        }
        for (Class<?> owner : OWNERS) {
            for (Field field : owner.getDeclaredFields()) {
                if (count == 0 && field.getName().equals(words[0]) && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    System.out.println(field.getName() + " = " + field.get(null));
                    return;
                }
            }
        }
        System.out.println("no static " + words[0] + " taking " + count + " argument(s)");
    }

    private static Object value(Class<?> type, String text) {
        if (type == int.class) return Integer.parseInt(text);
        if (type == long.class) return Long.parseLong(text);
        if (type == boolean.class) return Boolean.parseBoolean(text);
        if (type == float.class) return Float.parseFloat(text);
        if (type == double.class) return Double.parseDouble(text);
        return text;
    }

    private static View topWindow() {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        return windows.get(windows.size() - 1);
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null; // an id made at run time
        }
    }

    private static void print(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (text != null && ((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod) {
            text = "•".repeat(text.length()); // as the screen shows it
        }
        CharSequence hint = view instanceof TextView ? ((TextView) view).getHint() : null;
        if (id != null || (text != null && text.length() > 0)) {
            System.out.println("  ".repeat(depth) + (id == null ? "-" : id) + " " + view.getClass().getSimpleName()
                    + (text != null && text.length() > 0 ? " \"" + text.toString().replace('\n', ' ') + "\"" : "")
                    + (hint != null && hint.length() > 0 ? " hint \"" + hint + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), depth + 1);
            }
        }
    }

    private static View find(View view, String id) {
        if (view.getVisibility() == View.VISIBLE && id.equals(idName(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** "edit_tv", or "password_item/edit_tv" for the one inside password_item. */
    private static View byId(String path) {
        View view = topWindow();
        for (String id : path.split("/")) {
            view = find(view, id);
            if (view == null) {
                throw new IllegalArgumentException("no visible view " + path);
            }
        }
        return view;
    }
}
