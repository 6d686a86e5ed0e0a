// The start: does the host's part that Unity does on a phone. It launches GameActivity under
// Robolectric with the game server stand-in on loopback, then reads lines from stdin:
//   <static> <args...>  calls that static of SdkManager (or Downloader) by reflection, as
//                       AndroidJavaClass.CallStatic does; the last argument takes the rest of the line
//   screen              prints the top window's visible texts and view ids
//   type <id> <text>    types into the view with that id (parent/child ids pick one of several)
//   tap <id>            taps the view with that id
// The main looper runs (and background HTTP gets a moment) after each line.
package com.game.start;

import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.game.adapter.GameActivity;
import com.game.adapter.SdkManager;
import com.game.server.SdkServerStub;
import com.unity3d.backgrounddownload.Downloader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class UnityHost {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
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
            Robolectric.buildActivity(GameActivity.class).setup();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    command(line);
                } catch (InvocationTargetException e) {
                    System.out.println("error: " + e.getCause());
                } catch (Throwable e) {
                    System.out.println("error: " + e);
                }
                settle();
            }
            server.stop();
        }
    }

    /** Runs the main looper in step with real time for a second, so posts and HTTP replies land. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void command(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        if (words[0].equals("screen")) {
            print(topWindow(), 0);
        } else if (words[0].equals("type")) {
            ((TextView) byId(words[1])).setText(words.length > 2 ? words[2] : "");
        } else if (words[0].equals("tap")) {
            byId(words[1]).performClick();
        } else {
            callStatic(line);
        }
    }

    /** As CallStatic: by name and argument count, any access; strings, numbers and booleans. */
    private static void callStatic(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        int count = rest.isEmpty() ? 0 : rest.split("\\s+").length;
        for (Class<?> owner : new Class<?>[]{SdkManager.class, Downloader.class}) {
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
