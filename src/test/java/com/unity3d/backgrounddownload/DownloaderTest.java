/*
 * Tests the background downloader end to end. Downloader.startDownload sends a JSON file list to
 * DownloadService through startService. Each file is downloaded from a loopback HttpServer into
 * the temp dir and then ends up at its destPath, and progress and results are reported through
 * UnityPlayer.sent. Robolectric only records started and stopped services, so await() passes each
 * recorded start to one ServiceController and treats a recorded stop as the end of the run by
 * setting stopped. serve() streams bodies in 4 KB chunks with a delay, honours or ignores Range,
 * can cut a response once, and counts concurrent transfers so the thread limit can be checked.
 */
package com.unity3d.backgrounddownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Downloader → DownloadService → DownloadManager, with files served by a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * Maps a request path to its body. It is filled before start() and only read by the server
     * threads after that.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>(); // "path range"
    /**
     * Paths listed here get their response cut once; serve() removes the entry on the first
     * request.
     */
    private final Set<String> dropOnce = ConcurrentHashMap.newKeySet();
    /**
     * Counts the transfers in progress and the highest number seen at one time, updated from the
     * server threads.
     */
    private final AtomicInteger active = new AtomicInteger();
    private final AtomicInteger maxActive = new AtomicInteger();
    private HttpServer server;
    private Application app;
    private ServiceController<DownloadService> service;
    /**
     * Set by await() when the service stop is seen, which is the end of a run.
     */
    private boolean stopped;
    /**
     * volatile, because the test thread sets it and the server threads read it.
     */
    private volatile boolean ignoreRange;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // By default HttpServer handles exchanges one at a time on its own thread, so a cached
        // pool is needed for two transfers to overlap.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        // The network check is pointed at /ping on this server, which answers 200 while the server
        // is up.
        System.setProperty("download.netcheck.url", url() + "/ping");
        app = RuntimeEnvironment.getApplication();
        Downloader.setDownloadPending(Robolectric.buildActivity(Activity.class).setup().get());
        // Defaults to one thread, so requests come in a set order; the concurrency test raises
        // this to two.
        Downloader.setMaxDownloadThread(1);
        dir = Files.createTempDirectory("dl").toFile();
        UnityPlayer.sent.clear();
    }

    @After
    public void tearDown() {
        // A test can end before the service is stopped, for example after an error, so any live
        // service is destroyed here.
        if (service != null) {
            service.destroy();
        }
        server.stop(0);
        System.clearProperty("download.netcheck.url");
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** 4 KB chunks, 10 ms apart; a path in dropOnce is cut off halfway once (chunked, so the client sees an error). */
    private void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        // The Range header is recorded as the client sent it, before ignoreRange can discard it,
        // so tests see what was asked for.
        requests.add(path + " " + range);
        if (ignoreRange) {
            range = null;
        }
        byte[] body = served.get(path);
        if (body == null) {
            // Unknown paths answer without a body: 200 for /ping, so the network check passes, and
            // 404 for all others.
            ex.sendResponseHeaders(path.equals("/ping") ? 200 : 404, -1);
            ex.close();
            return;
        }
        // Keeps only the digits of an open range, for example "bytes=1000-" gives 1000. A range
        // that also has an end would run its digits together.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        // remove() returns true only on the first request for a path, so a connection is cut only
        // once.
        boolean drop = dropOnce.remove(path);
        boolean counted = true;
        // Increments the active count and raises the peak to it if the count is higher.
        maxActive.accumulateAndGet(active.incrementAndGet(), Math::max);
        try {
            // Sends 206 for a range and 200 otherwise. A length of 0 makes the body chunked, so a
            // cut shows up as an incomplete response; for example 160 KB from byte 1000 declares
            // 162 840 bytes.
            ex.sendResponseHeaders(range == null ? 200 : 206, drop ? 0 : body.length - from);
            OutputStream out = ex.getResponseBody();
            for (int i = from; i < body.length; i += 4096) {
                // The cut happens at the first chunk at or past the middle. For 96 KB that is
                // offset 49 152, after 12 chunks (48 KB) have been sent.
                if (drop && i >= body.length / 2) {
                    throw new RuntimeException("connection dropped");
                }
                if (i + 4096 >= body.length) {
                    // leaves the count before the last chunk, so the client's next file can't overlap it
                    active.decrementAndGet();
                    counted = false;
                }
                out.write(body, i, Math.min(4096, body.length - i));
                out.flush();
                // The 10 ms gap keeps transfers long enough to pause and lets two of them overlap.
                Thread.sleep(10);
            }
            ex.close();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            // counted is false once the count was dropped before the last chunk, so the count is
            // never decremented twice.
            if (counted) {
                active.decrementAndGet();
            }
        }
    }

    private byte[] serveFile(String name, int size) {
        byte[] body = new byte[size];
        // The size is the seed, so the content can be repeated; two files of the same size would
        // have the same bytes.
        new Random(size).nextBytes(body);
        served.put("/res/" + name, body);
        return body;
    }

    private void start(String... names) throws Exception {
        JSONArray files = new JSONArray();
        for (String name : names) {
            byte[] body = served.get("/res/" + name);
            files.put(new JSONObject().put("name", name).put("cdnFilePath", "res/" + name)
                    .put("destPath", new File(dir, "dest/" + name).getPath()).put("size", body == null ? 0 : body.length));
        }
        // Arguments: the Unity object name, the CDN base URL, the temp dir, then the file list.
        Downloader.startDownload("Downloader", url(), new File(dir, "tmp").getPath(), files.toString());
    }

    /** Robolectric only records startService/stopService: hand them to one service, then run the main looper. */
    private void await(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Intent intent;
            // Drains every recorded start. The first creates the service, and each one runs
            // onStartCommand on that same instance.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(DownloadService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, 1);
            }
            // A recorded stop destroys the service and sets stopped; a later start would create a
            // new one.
            if (shadowOf(app).getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
                stopped = true;
            }
            // Runs posted main-looper work, such as messages to Unity.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Fails with the name of the stage that never completed, after 15 s.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private boolean sent(String method) {
        return UnityPlayer.sent.stream().anyMatch(m -> m[1].equals(method));
    }

    private List<JSONObject> unity(String method) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (String[] m : UnityPlayer.sent) {
            if (m[1].equals(method)) {
                // An empty message is read as an empty JSON object, so it can still be collected.
                list.add(m[2].isEmpty() ? new JSONObject() : new JSONObject(m[2]));
            }
        }
        return list;
    }

    private void assertFinished(String name, byte[] body) throws Exception {
        assertArrayEquals(name, body, Files.readAllBytes(new File(dir, "dest/" + name).toPath()));
    }

    @Test
    public void listDownloadsIntoDestPathsTwoAtOnceWithProgressToUnity() throws Exception {
        byte[] a = serveFile("a.ab", 64 * 1024), b = serveFile("sub/b.ab", 40 * 1024), c = serveFile("c.ab", 50 * 1024);
        Downloader.setMaxDownloadThread(2);
        start("a.ab", "sub/b.ab", "c.ab");
        await("OnDownloadFinish", () -> stopped);

        assertFinished("a.ab", a);
        assertFinished("sub/b.ab", b);
        assertFinished("c.ab", c);
        // A peak of exactly 2 shows that the two threads overlapped and that a third transfer
        // never started alongside them.
        assertEquals("two threads run two files at once, never more", 2, maxActive.get());
        List<JSONObject> progress = unity("OnUpdateResProgress");
        // One progress message is expected for each of the three files.
        assertEquals(3, progress.size());
        // 65 536 + 40 960 + 51 200 = 157 696 bytes, which the last progress message must report
        // both as downloaded and as total.
        long total = a.length + b.length + c.length;
        JSONObject last = progress.get(2);
        assertEquals(total, last.getLong("downloadedBytes"));
        assertEquals(total, last.getLong("totalBytes"));
        String[] lastSent = UnityPlayer.sent.get(UnityPlayer.sent.size() - 1);
        assertEquals("OnDownloadFinish", lastSent[1]);
    }

    @Test
    public void partialTempFileAndPauseResumeWithRange() throws Exception {
        byte[] big = serveFile("big.ab", 160 * 1024);
        // The temp file already holds the first 1000 bytes, so the first request must resume at
        // byte 1000.
        File temp = new File(dir, "tmp/big.ab");
        temp.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(big, 0, 1000);
        }
        start("big.ab");
        await("download under way", () -> temp.length() > 1000);
        assertEquals("/res/big.ab bytes=1000-", requests.get(0));

        Downloader.pauseDownload();
        long[] last = {-1};
        // Treats the download as paused once two polls in a row, at least 150 ms apart, read the
        // same temp length.
        await("tasks paused", () -> {
            long now = temp.length();
            boolean same = now == last[0];
            last[0] = now;
            if (!same) {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return same;
        });
        assertTrue(temp.length() < big.length);
        // While paused, the file is still only in tmp and has not reached its destination.
        assertFalse(new File(dir, "dest/big.ab").exists());

        long paused = temp.length();
        Downloader.resumeDownload();
        await("OnDownloadFinish", () -> stopped);
        // On resume, the request starts exactly at the length reached during the pause.
        assertEquals("/res/big.ab bytes=" + paused + "-", requests.get(requests.size() - 1));
        assertFinished("big.ab", big);
        // The reported bytes cover the whole file, counting the part that was already on disk.
        assertEquals(big.length, unity("OnUpdateResProgress").get(0).getLong("downloadedBytes"));
    }

    @Test
    public void serverIgnoringRangeSendsTheWholeFileInPlaceOfThePart() throws Exception {
        byte[] body = serveFile("r.ab", 64 * 1024);
        File temp = new File(dir, "tmp/r.ab");
        temp.getParentFile().mkdirs();
        Files.write(temp.toPath(), Arrays.copyOf(body, 1000));
        // Here the server answers 200 with the whole body. Appending it to the 1000 bytes already
        // on disk would leave 1000 bytes too many, so the file check catches that.
        ignoreRange = true;
        start("r.ab");
        await("OnDownloadFinish", () -> stopped);

        assertEquals("/res/r.ab bytes=1000-", requests.get(0));
        assertFinished("r.ab", body);
        assertEquals(body.length, unity("OnUpdateResProgress").get(0).getLong("downloadedBytes"));
    }

    @Test
    public void startAgainWhileDownloadingRestartsTheStoppedFile() throws Exception {
        byte[] big = serveFile("big.ab", 160 * 1024);
        start("big.ab");
        await("download under way", () -> new File(dir, "tmp/big.ab").length() > 0);
        start("big.ab");
        await("OnDownloadFinish", () -> stopped);

        assertFinished("big.ab", big);
        // The second start must continue from a non-zero offset; the regex rules out 0.
        assertTrue(requests.get(1), requests.get(1).matches("/res/big.ab bytes=[1-9][0-9]*-"));
    }

    @Test
    public void droppedConnectionIsRetriedThroughCatchAndCompletes() throws Exception {
        byte[] body = serveFile("d.ab", 96 * 1024);
        dropOnce.add("/res/d.ab");
        start("d.ab");
        await("OnDownloadFinish", () -> stopped);

        assertFinished("d.ab", body);
        assertEquals("/res/d.ab null", requests.get(0));
        // After the cut, the network check (/ping) comes first, then one retry from the offset
        // already received, for exactly three requests.
        assertEquals("/ping null", requests.get(1));
        assertTrue(requests.get(2), requests.get(2).matches("/res/d.ab bytes=[1-9][0-9]*-"));
        assertEquals(3, requests.size());
    }

    @Test
    public void noNetworkAfterDropPausesAndTellsUnityThenResumeCompletes() throws Exception {
        byte[] body = serveFile("n.ab", 96 * 1024);
        dropOnce.add("/res/n.ab");
        // Closing the socket frees a port where nothing listens, so the network check fails to
        // connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        System.setProperty("download.netcheck.url", "http://127.0.0.1:" + closed.getLocalPort());
        start("n.ab");
        await("OnDownloadNoNetwork", () -> sent("OnDownloadNoNetwork"));

        assertEquals("n.ab", unity("OnDownloadNoNetwork").get(0).getString("downloadName"));
        // Only the request that was cut has been made, so the downloader waits for resume without
        // retrying.
        assertEquals("no retry while paused", 1, requests.size());
        Downloader.resumeDownload();
        await("OnDownloadFinish", () -> stopped);
        assertFinished("n.ab", body);
        assertTrue(requests.get(1), requests.get(1).matches("/res/n.ab bytes=[1-9][0-9]*-"));
    }

    @Test
    public void fileMissingOnCdnGivesError5AndUnityIsTold() throws Exception {
        File temp = new File(dir, "tmp/gone.ab");
        temp.getParentFile().mkdirs();
        // A partial temp file of 100 bytes, for a name that is not served, so the request gets a
        // 404.
        Files.write(temp.toPath(), new byte[100]);
        start("gone.ab");
        await("OnDownloadError", () -> sent("OnDownloadError"));

        JSONObject error = unity("OnDownloadError").get(0);
        // A file missing on the CDN is reported with error code 5 and the file's name.
        assertEquals(5, error.getInt("errorCode"));
        assertEquals("gone.ab", error.getString("downloadName"));
        assertFalse("the partial file is dropped so the next try starts from 0", temp.exists());
        // The error ends the run without OnDownloadFinish.
        assertTrue(unity("OnDownloadFinish").isEmpty());
    }
}
