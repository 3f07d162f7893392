/*
 * Checks the track info dialog of the radio screen against a local HTTP server on localhost:8011
 * that serves a stream status page at /7.html. start binds the server, retrying while the port is
 * busy, then launches Radio53422 and waits for playback; stop releases hold and frees the port.
 * The tests change page and hold from the test thread while the server thread reads them, and hits
 * counts served requests, so a cached result can be told from a new fetch. info opens the dialog
 * through ScreensTest.rowMenu, and text reads a section only when it is visible.
 */
package com.mivorio.dev241278.app329489;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Device device;
    private ActivityController<Radio53422> c;
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads these while the test thread writes them.
     */
    private volatile String page = "";
    private volatile int hits;
    private volatile boolean hold;

    @Before
    public void start() throws Exception {
        // Up to 22 attempts (i from 0 to 21) 500 ms apart, since an earlier test's server may
        // still hold port 8011.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 8011), 0);
            } catch (java.net.BindException e) {
                if (i > 20) throw e;
                Device.sleep(500);
            }
        }
        server.createContext("/7.html", x -> {
            while (hold) Device.sleep(10);
            // Counted before the reply, so a test can tell whether a dialog caused a new request.
            hits++;
            byte[] b = page.getBytes(StandardCharsets.UTF_8);
            // The length header must be the UTF-8 byte count, not the string length.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        device = new Device(RuntimeEnvironment.getApplication());
        c = Robolectric.buildActivity(Radio53422.class).setup();
        device.until(() -> device.service(AudioService.class).isPlaying());
    }

    @After
    public void stop() {
        // Released first, so a handler still waiting on hold can return before the server stops.
        hold = false;
        server.stop(0);
    }

    /** Picks "Track info" for the row and returns the info dialog once it is shown. */
    private Dialog info(int row) {
        Radio53422 a = c.get();
        ScreensTest.rowMenu(a, row, "Track info");
        assertTrue(device.until(() -> a.showingTrackInfo));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /** The text of a section, or null when the section is hidden. */
    private static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        // A hidden section reads as null, so tests can tell a hidden section from an empty one.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    @Test
    public void streamStatusPageShows() {
        page = "<html><body>3,1,10,100,5,128,Artist - Song, Live</body></html>";
        Dialog d = info(0);
        // Fields are listeners 3, status 1 (online), peak 10, max 100, unique 5, bitrate 128, then
        // the song, which may contain commas and is added under the title.
        assertEquals("Loopback FM\n\nArtist - Song, Live", text(d, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                text(d, R.id.shoutcast_text));
        // A stream has no artist tag, so that section is hidden.
        assertNull(text(d, R.id.artist_text));
        assertEquals("Live stream from this machine", text(d, R.id.description_text));
    }

    // Robolectric's showDialog runs onPrepareDialog only when it creates the dialog, so after the
    // first info dialog the fields it would show are checked.
    @Test
    public void badPagesAreRememberedOfflineShownCancelStopsFetch() {
        Radio53422 a = c.get();
        String u0 = "http://localhost:8011/stream", u1 = "http://localhost:8012/stream";
        // Status 0 reads as offline, and the empty song field leaves the title alone.
        page = "<html><body>7,0,9,50,4,64,</body></html>";
        Dialog d = info(0);
        d.cancel();
        assertEquals("Loopback FM", text(d, R.id.title_text));
        assertTrue(text(d, R.id.shoutcast_text).startsWith("Stream is offline\nListeners: 7 (4 unique)\n"));

        // fewer fields: title and description only, and the stream is remembered
        page = "<html><body>7,1,9</body></html>";
        // Only three fields: the status text is empty and the stream's address is kept as
        // lastBadHtml; hits of 2 shows that both pages were fetched.
        info(0).cancel();
        assertEquals("Loopback FM", a.trackInfoTitle);
        assertEquals("", a.trackInfoShoutcast);
        assertEquals("Live stream from this machine", a.trackInfoDescription);
        assertEquals(u0, a.lastBadHtml);
        assertEquals(2, hits);
        // Opening the same stream again makes no request (hits stays 2) and still shows no status.
        info(0).cancel();
        assertEquals(2, hits);
        assertEquals("", a.trackInfoShoutcast);

        // no server: the page can't be read
        info(1).cancel();
        assertEquals("Localhost Jazz", a.trackInfoTitle);
        assertEquals("", a.trackInfoShoutcast);
        assertEquals(u1, a.lastBadHtml);

        // cancelling the progress dialog drops the fetch and its result
        page = "<html><body>7,x,9,50,4,64,Song</body></html>";
        hold = true;
        ScreensTest.rowMenu(c.get(), 0, "Track info");
        // The task is read while the server holds the request, so it is still running.
        AsyncTask<?, ?, ?> t = (AsyncTask<?, ?, ?>) a.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        // Runs the cancel handling that was queued on the main thread.
        ShadowLooper.idleMainLooper();
        assertTrue(t.isCancelled());
        assertNull(a.trackInfoTask);
        assertNull(a.pendingTrack);
        hold = false;
        // Once released, the task finishes, but its result is dropped: no dialog is shown and
        // lastBadHtml stays u1.
        assertTrue(device.until(() -> t.getStatus() == AsyncTask.Status.FINISHED));
        assertFalse(a.showingTrackInfo);
        assertEquals(u1, a.lastBadHtml);

        // a figure that is not a number; then a page without a body
        info(0).cancel();
        // The status field "x" is not a number, so the page counts as bad and u0 is stored again.
        assertEquals("", a.trackInfoShoutcast);
        assertEquals(u0, a.lastBadHtml);
        // Row 1 moves lastBadHtml off u0, so the next look at u0 fetches again; a page without a
        // body then marks u0 as bad.
        info(1).cancel();
        page = "<html>Server is busy</html>";
        info(0).cancel();
        assertEquals(u0, a.lastBadHtml);
    }

    @Test
    public void clipAndFileTags() {
        Radio53422 a = c.get();
        Dialog d = info(2);
        d.cancel();
        assertEquals("Chime", text(d, R.id.title_text));
        assertEquals("Test Bells", text(d, R.id.artist_text));
        // The clip has artist and year tags but no album, so the album section is hidden.
        assertNull(text(d, R.id.album_text));
        assertEquals("2026", text(d, R.id.year_text));
        assertNull(text(d, R.id.shoutcast_text));
        assertEquals("A short clip shipped with the app", text(d, R.id.description_text));

        // a remote file's tags are read from its address
        List<AudioItem> items = ((PlaylistAdapter) a.recyclerView.getAdapter()).playlist.items;
        String uri = "http://localhost:8012/song.mp3";
        items.set(1, new AudioItem(uri, "Remote", "A remote file", AudioItem.Type.FILE));
        // The metadata shadow is keyed by data source, so tags are registered for the exact uri
        // the retriever will be given.
        DataSource ds = DataSource.toDataSource(uri);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tapes");
        info(1).cancel();
        assertEquals("Remote", a.trackInfoTitle);
        // The artist comes from the album-artist key, and the year, never set, stays null.
        assertEquals("Band", a.trackInfoArtist);
        assertEquals("Tapes", a.trackInfoAlbum);
        assertNull(a.trackInfoYear);
        assertEquals("A remote file", a.trackInfoDescription);

        // an asset that can't be opened: title and description only
        items.set(2, new AudioItem("missing.wav", "Lost", "Not shipped", AudioItem.Type.ASSET));
        info(2).cancel();
        assertEquals("Lost", a.trackInfoTitle);
        // An asset that can't be opened leaves artist and album as empty strings, not null, unlike
        // the unset year above.
        assertEquals("", a.trackInfoArtist);
        assertEquals("", a.trackInfoAlbum);
        assertEquals("Not shipped", a.trackInfoDescription);
    }
}
