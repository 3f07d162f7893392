/*
 * Drives the cache services through a Device and a local HTTP server, and records everything as
 * text. setUp starts the server, whose path decides the answer, and registers one receiver for
 * every cache and downloader broadcast. The receiver appends a readable line to events and keeps
 * the latest intent of each kind in last, which the tests assert on. tearDown releases any held
 * response before stopping the server.
 */
package com.mivorio.dev241278.app329489;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/** Jobs 15 and 16: the audio cache service, its saver, loader and delete task, and FileDownloader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Shared prefix of every action and extra name used here; broadcast actions take the form P +
     * "AudioCache.broadcast.DOWNLOADED".
     */
    static final String P = "com.mivorio.dev241278.app329489.";
    /**
     * 12000 bytes, filled with 7 in setUp and served on every successful request, so saved files
     * can be compared byte for byte with it.
     */
    static final byte[] BODY = new byte[12000];

    final Application app = RuntimeEnvironment.getApplication();
    Device device;
    HttpServer server;
    /**
     * Counts every request the server receives, letting a test tell a download from an answer
     * served out of the cache.
     */
    final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds /slow responses after their first 1000 bytes until counted down; it starts at 1 and is
     * released either by the test or by tearDown.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Lines such as "AudioCache.STATUS_CHANGE QUEUED" or "start AudioCacheSaver", in arrival
     * order, from both the receiver and the start listener.
     */
    final List<String> events = new ArrayList<>();
    /**
     * The most recent intent of each kind, keyed like "AudioCache.ERROR"; tests clear or remove
     * entries to wait for a new one.
     */
    final Map<String, Intent> last = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        // Reports external storage as mounted, so code that checks its state proceeds.
        ShadowEnvironment.setExternalStorageState("mounted");
        device = new Device(app);
        // getShortClassName gives ".AudioCacheSaver" relative to the package; substring(1) drops
        // the dot.
        device.startListener = intent -> events.add("start " + intent.getComponent().getShortClassName().substring(1));
        // Port 0 lets the system pick a free port, which url reads back from the server.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // A "/slow" path is held partway through, and a "/missing" path answers 404; anything
            // else gets the whole body.
            boolean slow = path.startsWith("/slow"), missing = path.startsWith("/missing");
            hits.incrementAndGet();
            // Paths ending in .html are labelled text/html, which the downloader's refused-type
            // list rejects.
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length argument -1 sends no body, 0 switches to chunked transfer for the held
            // response, and BODY.length fixes the length. A slow response thus carries 1000 bytes
            // plus the full 12000, 13000 in all.
            ex.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : slow ? 0 : BODY.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (slow) {
                    out.write(BODY, 0, 1000);
                    out.flush();
                    // Waits at most ten seconds, so a test that never releases does not block the
                    // server thread for good.
                    release.await(10, TimeUnit.SECONDS);
                }
                if (!missing) {
                    out.write(BODY);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String a : ("AudioCache.STATUS_CHANGE AudioCache.DOWNLOADING AudioCache.DOWNLOADED AudioCache.ALREADY_IN_CACHE"
                + " AudioCache.DELETED AudioCache.SAVED AudioCache.LOADED AudioCache.ERROR FileDownloader.DOWNLOADING"
                + " FileDownloader.PROGRESS FileDownloader.DOWNLOADED FileDownloader.CANCELLED FileDownloader.ERROR").split(" ")) {
            // Each name has one dot, so "AudioCache.DOWNLOADED" becomes P +
            // "AudioCache.broadcast.DOWNLOADED".
            filter.addAction(P + a.replace(".", ".broadcast."));
        }
        // A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists every one of its
        // categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix and "broadcast.", turning the action back into
                // "AudioCache.DOWNLOADED", the key used in events and last.
                String kind = intent.getAction().replace(P, "").replace("broadcast.", "");
                String status = intent.getStringExtra(P + "extra.STATUS"), file = intent.getStringExtra(P + "extra.FILENAME");
                last.put(kind, intent);
                events.add(kind + (status != null ? " " + status : "") + (file != null ? " " + file : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Counting down first lets a held /slow handler finish before stop(0) closes the server
        // without waiting.
        release.countDown();
        server.stop(0);
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    List<String> events(String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).collect(Collectors.toList());
    }

    /** An intent to AudioCacheService as Radio53422.onContextItemSelected sends it. */
    void cacheAction(String action, String extra, String value) {
        // The explicit component lets Device deliver the request to AudioCacheService by class
        // name.
        Intent intent = new Intent(P + "AudioCache.action." + action, (Uri) null, app, AudioCacheService.class);
        app.startService(intent.putExtra(P + "extra." + extra, value));
    }

    /** A download request to FileDownloader, as AudioCacheService.downloadFile sends it. */
    void fetch(String uri, File to) {
        // text/html is the only refused type, and the html case in the downloader test depends on
        // it.
        ArrayList<String> refused = new ArrayList<>(List.of("text/html"));
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", to.getPath()).putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", refused));
    }

    @Test
    public void radioScreenOpensItsCacheAfterSavingTheOpenOneAndSyncsIt() throws Exception {
        AudioCacheService cache = device.service(AudioCacheService.class);
        // Pretends another cache file is open, holding one cached entry, so that the screen must
        // save it before loading its own.
        cache.loadedFileName = "Other_cache.dat";
        cache.putBoolean("http://other/old.mp3", true);
        ActivityController<Radio53422> c = Robolectric.buildActivity(Radio53422.class).setup();
        AudioService player = device.service(AudioService.class);
        // Waits both for playback and for the screen's own cache file to become the loaded one.
        assertTrue(device.until(() -> player.isPlaying() && "Radio53422_cache.dat".equals(cache.loadedFileName)));
        // the open cache is saved first; the screen's file is loaded only once that save is done
        assertEquals(Arrays.asList("start AudioCacheSaver", "AudioCache.SAVED Other_cache.dat",
                "start AudioCacheLoader", "AudioCache.LOADED Radio53422_cache.dat"),
                events.stream().filter(e -> e.contains("Cache")).collect(Collectors.toList()));
        try (DataInputStream in = new DataInputStream(app.openFileInput("Other_cache.dat"))) {
            assertTrue(AudioCacheMap.read(in).isCached("http://other/old.mp3"));
        }
        // Radio53422_cache.dat does not exist in a fresh run, so loading it replaces the old entry
        // with an empty map.
        assertFalse("the missing file opens as an empty cache", cache.contains("http://other/old.mp3"));

        // getItem(2) is the third station of the playlist.
        String playing = player.getCurrentItem().uri, clip = player.getPlaylist().getItem(2).uri;
        // These lines change the in-memory state before the screen returns: the playing station is
        // marked STOPPED, and the clip is marked cached at a file that does not exist.
        cache.setType(playing, CacheItem.CacheStatus.STOPPED);
        cache.putBoolean(clip, true);
        cache.putString(clip, new File(cache.getDirectory(), "gone.wav").getPath());
        // Stopping the screen must release every service binding, and restarting it must bind
        // again and sync the cache.
        c.stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        c.restart();
        // After the sync, the playing station is STREAMING again and the clip whose file is gone
        // is no longer cached.
        assertTrue(device.until(() -> cache.getType(playing) == CacheItem.CacheStatus.STREAMING && !cache.isCached(clip)));

        // Destroying the service writes its open cache, which the test reads back from the file.
        device.destroy(AudioCacheService.class);
        File saved = app.getFileStreamPath("Radio53422_cache.dat");
        assertTrue(device.until(saved::exists));
        try (DataInputStream in = new DataInputStream(app.openFileInput("Radio53422_cache.dat"))) {
            AudioCacheMap map = AudioCacheMap.read(in);
            assertEquals(CacheItem.CacheStatus.STREAMING, map.getType(playing));
            assertFalse(map.isCached(clip));
        }
    }

    @Test
    public void downloadIntentFetchesIntoTheCacheFolderThenDeleteRemovesIt() throws Exception {
        AudioCacheService cache = device.service(AudioCacheService.class);
        String uri = url("/a/clip.mp3");
        File file = new File(cache.getDirectory(), "clip.mp3");
        cacheAction("DOWNLOAD", "FROM_URI", uri);
        // The expected order is queued, then downloading, then downloaded, each status change
        // followed by its own broadcast.
        assertTrue(device.until(() -> last.containsKey("AudioCache.DOWNLOADED")));
        assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE QUEUED", "AudioCache.STATUS_CHANGE DOWNLOADING",
                "AudioCache.DOWNLOADING", "AudioCache.STATUS_CHANGE DOWNLOADED", "AudioCache.DOWNLOADED"), events("AudioCache"));
        // The cache folder plus the uri's last path segment gives the saved path.
        assertEquals(file.getPath(), last.get("AudioCache.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(uri));

        events.clear();
        cacheAction("DOWNLOAD", "FROM_URI", uri);
        // A condition that always holds makes until just run the device until it has been quiet
        // for four rounds.
        device.until(() -> true);
        assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE READY", "AudioCache.ALREADY_IN_CACHE"), events("AudioCache"));
        // The hit count is still 1, so the second request was answered from the cache without
        // contacting the server.
        assertEquals(1, hits.get());

        // a cached entry whose file is gone is downloaded again
        assertTrue(file.delete());
        last.clear();
        cacheAction("DOWNLOAD", "FROM_URI", uri);
        // A second hit shows that the missing file forced a fresh download.
        assertTrue(device.until(() -> last.containsKey("AudioCache.DOWNLOADED")));
        assertEquals(2, hits.get());
        assertTrue(file.exists());

        cacheAction("DELETE", "FROM_URI", uri);
        assertTrue(device.until(() -> last.containsKey("AudioCache.DELETED")));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));

        String missing = url("/missing.mp3");
        cacheAction("DOWNLOAD", "FROM_URI", missing);
        assertTrue(device.until(() -> last.containsKey("AudioCache.ERROR")));
        // The error names the requested uri under the FILE extra, and its message carries the HTTP
        // status.
        assertEquals(missing, last.get("AudioCache.ERROR").getStringExtra(P + "extra.FILE"));
        assertTrue(last.get("AudioCache.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));

        // With no active network, the request only starts the service: no status broadcast and no
        // server hit follow.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        events.clear();
        cacheAction("DOWNLOAD", "FROM_URI", uri);
        device.until(() -> true);
        assertEquals(Arrays.asList("start AudioCacheService"), events);
        // The three hits are the first download, the download after the file was deleted and the
        // 404.
        assertEquals(3, hits.get());
    }

    @Test
    public void fileDownloaderReportsProgressRefusesHtmlReportsErrorsAndCancels() throws Exception {
        File dir = new File(app.getCacheDir(), "downloads");
        // mkdirs returning true shows the folder is new, so no file from an earlier run is
        // present.
        assertTrue(dir.mkdirs());
        // The destination is a folder; the file inside takes the uri's last path segment, as the
        // path checked below shows.
        fetch(url("/a/clip.mp3"), dir);
        assertTrue(device.until(() -> last.containsKey("FileDownloader.DOWNLOADED")));
        assertEquals("FileDownloader.DOWNLOADING", events("FileDownloader").get(0));
        // The last progress broadcast reports all 12000 bytes.
        assertEquals(BODY.length, last.get("FileDownloader.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(new File(dir, "clip.mp3").getAbsolutePath(), last.get("FileDownloader.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "clip.mp3").toPath()));

        fetch(url("/page.html"), dir);
        assertTrue(device.until(() -> last.containsKey("FileDownloader.ERROR")));
        // remove clears the kind, so the next wait sees only the 404 error.
        assertEquals("Unacceptable content-type.", last.remove("FileDownloader.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A refused or failed download leaves no file behind.
        assertFalse(new File(dir, "page.html").exists());

        fetch(url("/missing.mp3"), dir);
        assertTrue(device.until(() -> last.containsKey("FileDownloader.ERROR")));
        assertTrue(last.get("FileDownloader.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(new File(dir, "missing.mp3").exists());

        String slow = url("/slow.mp3");
        events.clear();
        fetch(slow, dir);
        // At this point the slow download has received its first 1000 bytes and is blocked on the
        // server.
        assertTrue(device.until(() -> events.contains("FileDownloader.PROGRESS")));
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", (Uri) null, app, FileDownloader.class);
        // The copied intent gets the other uri, leaving cancel without that extra. A cancel for a
        // uri not being downloaded sends no CANCELLED.
        app.startService(new Intent(cancel).putExtra(P + "extra.FROM_URI", url("/other.mp3")));
        device.until(() -> true);
        assertFalse(last.containsKey("FileDownloader.CANCELLED"));
        app.startService(cancel.putExtra(P + "extra.FROM_URI", slow));
        device.until(() -> true);
        assertEquals(slow, last.get("FileDownloader.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        File part = new File(dir, "slow.mp3");
        // While the server still holds the response, the partial file stays on disk after the
        // cancel.
        assertTrue(part.exists());
        release.countDown();
        // Releasing the server lets the worker finish reading, after which it deletes the partial
        // file and sends no DOWNLOADED.
        assertTrue(device.until(() -> !part.exists()));
        device.until(() -> true);
        assertFalse(events.contains("FileDownloader.DOWNLOADED"));
    }

    @Test
    public void saveAndLoadRoundTripTheMapAndOnlyTheLatestSaveIsReported() throws Exception {
        AudioCacheService cache = device.service(AudioCacheService.class);
        // Entry a gets every field set; entry b gets only an ERROR status.
        cache.putItem("http://h/a.mp3", 1234, CacheItem.CacheStatus.DOWNLOADED);
        cache.putString("http://h/a.mp3", "/sdcard/a.mp3");
        cache.putBoolean("http://h/a.mp3", true);
        cache.setType("http://h/b.mp3", CacheItem.CacheStatus.ERROR);
        // Two saves are queued back to back; both files get written, but only the later one is
        // reported as SAVED.
        cacheAction("SAVE_CACHE", "FILENAME", "first.dat");
        cacheAction("SAVE_CACHE", "FILENAME", "t.dat");
        device.until(() -> true);
        assertTrue(app.getFileStreamPath("first.dat").exists());
        assertEquals(Arrays.asList("AudioCache.SAVED t.dat"), events("AudioCache.SAVED"));

        // Removing both entries from memory means the values checked after loading come from the
        // file.
        cache.remove("http://h/a.mp3");
        cache.remove("http://h/b.mp3");
        cacheAction("LOAD_CACHE", "FILENAME", "t.dat");
        assertTrue(device.until(() -> events.contains("AudioCache.LOADED t.dat")));
        assertEquals("t.dat", cache.loadedFileName);
        CacheItem a = cache.getItem("http://h/a.mp3");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, a.status);
        assertEquals("/sdcard/a.mp3", a.path);
        assertTrue(a.cached);
        assertEquals(1234, a.length);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getType("http://h/b.mp3"));
        assertFalse(cache.isCached("http://h/b.mp3"));
    }
}
