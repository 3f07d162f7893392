/*
 * Drives the radio activity, its preferences screen and the ringtone service under Robolectric,
 * checking what the user sees and which intents and broadcasts leave the app. Most tests start
 * through open, which builds Radio53422 and waits until AudioService plays, then work the
 * activity's recycler rows, menus and dialogs. rowMenu and sent work as a pair: a context-menu
 * Share starts an ACTION_SEND activity, and sent pops and checks it. Broadcasts recorded by the
 * shadow application build up over a whole test, so counts are compared with values taken before
 * each step.
 */
package com.mivorio.dev241278.app329489;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.support.v7.preference.ListPreference;
import android.view.Menu;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Prefix of every share text checked below; a title follows it, and a stream's address follows
     * the title.
     */
    static final String SEND = "Listening to ";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test uses it for until, service, settle and advance; until's boolean result is asserted
     * at every call site, so a condition that never holds fails the test.
     */
    final Device device = new Device(app);

    /** Opens the radio screen from a fresh install and waits for the first station to play. */
    ActivityController<Radio53422> open() {
        // setup drives the activity through create, start, resume and visible, so the playlist
        // loads and playback begins as on a real launch.
        ActivityController<Radio53422> c = Robolectric.buildActivity(Radio53422.class).setup();
        // Playback starts asynchronously; without this wait, callers checking the first row or the
        // service state could see it idle.
        assertTrue(device.until(() -> device.service(AudioService.class).isPlaying()));
        return c;
    }

    static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    /** Long-clicks a row and picks an entry of its context menu: Track info or Share. */
    static void rowMenu(Radio53422 a, int row, String entry) {
        // performLongClick returns false when nothing handled it, which would leave no context
        // dialog to read.
        assertTrue(a.recyclerView.getChildAt(row).performLongClick());
        // The context menu is shown as an AlertDialog list, so its entries are the list adapter's
        // items.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        // Search by label with no bound on i, so a label that is not in the menu ends only when
        // the lookup throws.
        while (!entry.equals(items.getAdapter().getItem(i).toString())) {
            i++;
        }
        shadowOf(items).performItemClick(i);
    }

    static String sent(Radio53422 a) {
        // getNextStartedActivity removes the intent it returns, so each share must be read before
        // the next one is triggered.
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void radioScreenPlaysSharesAndRefreshes() {
        Radio53422 a = open().get();
        String[] titles = app.getResources().getStringArray(R.array.Radio53422_track_titles);
        assertEquals(app.getString(R.string.Radio53422_activity_title), a.getActionBar().getTitle());
        // A fresh install is expected to list three stations, in the order of the track_titles
        // array.
        assertEquals(3, a.recyclerView.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(a.recyclerView.getChildAt(i).findViewById(R.id.title)));
        }
        AudioService s = device.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, s.getState());
        assertEquals(titles[0], text(a.findViewById(R.id.track_title)));

        assertTrue(shadowOf(a).clickMenuItem(R.id.share));
        // The toolbar Share for a playing stream puts the stream address after the title.
        assertEquals(SEND + titles[0] + " http://localhost:8011/stream", sent(a));
        rowMenu(a, 2, "Share");
        // Row 2 is the Chime asset, whose share text carries no address.
        assertEquals(SEND + "Chime", sent(a));

        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        // While the refresh runs, its menu item carries an action view; the wait below ends when
        // that view is cleared.
        assertTrue(shadowOf(a).clickMenuItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        assertTrue(device.until(() -> menu.findItem(R.id.refresh).getActionView() == null));
        assertEquals(3, a.recyclerView.getChildCount());
        // Refreshing keeps the three rows and leaves the first station playing, with the same
        // now-playing text.
        assertTrue(s.isPlaying());
        assertEquals(titles[0], s.getNowPlayingText());

        assertTrue(shadowOf(a).clickMenuItem(R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    static long count(Application app, String broadcast) {
        // Counts recorded broadcasts whose action ends with the given suffix, so callers need not
        // spell out the package prefix.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().endsWith(broadcast)).count();
    }

    @Test
    public void laterStartLoadsTheSavedPlaylistAndLeavingSavesIt() throws Exception {
        ActivityController<Radio53422> c = open();
        // Baseline taken before leaving, because open may already have saved the playlist.
        long saves = count(app, "PLAYLIST_SAVED");
        // The test expects the save to come from pause and stop alone, before destroy runs.
        c.pause().stop();
        assertTrue(device.until(() -> count(app, "PLAYLIST_SAVED") > saves));
        c.destroy();

        ActivityController<Radio53422> later = Robolectric.buildActivity(Radio53422.class).setup();
        Radio53422 a = later.get();
        // The second launch must load the saved file exactly once and expand it once, ending with
        // the three rows.
        assertTrue(device.until(() -> count(app, "PLAYLIST_LOADED") == 1 && a.recyclerView.getChildCount() == 3));
        assertEquals(1, count(app, "PLAYLIST_EXPANDED"));
        assertEquals("Loopback FM", text(a.findViewById(R.id.track_title)));

        // Back while Chime plays; a day later the saved file is stale and the list is expanded again.
        a.recyclerView.getChildAt(2).performClick();
        AudioService s = device.service(AudioService.class);
        assertTrue(device.until(() -> s.isPlaying() && "Chime".equals(s.getNowPlayingText())));
        // Back leaves while Chime is the current track; settle then lets the teardown's save
        // finish before the file is edited.
        a.onBackPressed();
        later.pause().stop().destroy();
        device.settle();
        Path file = app.getFileStreamPath("Radio53422_playlist.json").toPath();
        // Rewrites the saved JSON with timestamp 0, making it as old as possible, so the next
        // start expands the list again and the count goes from 1 to 2.
        Files.write(file, new JSONObject(new String(Files.readAllBytes(file), "UTF-8")).put("timestamp", 0).toString().getBytes("UTF-8"));
        Radio53422 b = Robolectric.buildActivity(Radio53422.class).setup().get();
        assertTrue(device.until(() -> count(app, "PLAYLIST_EXPANDED") == 2 && b.recyclerView.getChildCount() == 3));
        assertEquals("Chime", text(b.findViewById(R.id.track_title)));
        // A visible pause button and the Chime header show that the restored state resumed
        // playback of that track.
        assertEquals(View.VISIBLE, b.findViewById(R.id.pause).getVisibility());
        String time = text(b.findViewById(R.id.time_current));
        // Moving the clock 2000 ms must change the elapsed-time text, so the position display
        // keeps updating after the restore.
        device.advance(2000);
        assertNotEquals(time, text(b.findViewById(R.id.time_current)));
    }

    @Test
    public void rowShareTextNamesAlbumArtistYearAndAddress() {
        Radio53422 a = open().get();
        Playlist p = device.service(AudioService.class).getPlaylist();
        // The fields are set on the service's own playlist items, and the row share reads them
        // when it builds its text.
        p.getItem(1).album = "Live";
        p.getItem(1).year = "1999";
        p.getItem(2).artist = "Test Bells";
        p.getItem(2).year = "2026";
        rowMenu(a, 1, "Share");
        // Stream row: title, then album and year joined by ", " in parentheses, then the address.
        assertEquals(SEND + "Localhost Jazz (Live, 1999) http://localhost:8012/stream", sent(a));
        rowMenu(a, 2, "Share");
        // Asset row: title with artist and year, and no address.
        assertEquals(SEND + "Chime (Test Bells, 2026)", sent(a));
        // With an empty title the share falls back to the item's file name alone, and the
        // parenthesised tags are dropped as well.
        p.getItem(2).title = "";
        rowMenu(a, 2, "Share");
        assertEquals(SEND + "chime.wav", sent(a));
    }

    static long starts(Application app) {
        // Counts broadcasts whose STATE extra is Preparing, once for each time a player was
        // prepared.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "Preparing".equals(
                i.getStringExtra("com.mivorio.dev241278.app329489.extra.STATE"))).count();
    }

    @Test
    public void rotationRestoresTrackInfoStatusAndRefreshWithoutRestartingPlayback() {
        ActivityController<Radio53422> c = open();
        Radio53422 a = c.get();
        rowMenu(a, 2, "Track info");
        assertTrue(device.until(() -> c.get().showingTrackInfo));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Test Bells", text(info.findViewById(R.id.artist_text)));
        // Baseline taken before the rotation; a recreate that restarted the player would raise it.
        long started = starts(app);

        // recreate destroys and rebuilds the activity as a configuration change does, so the
        // dialog, header and refresh item must come back from saved state.
        c.recreate();
        Radio53422 b = c.get();
        assertNotSame(a, b);
        assertTrue(device.until(() -> b.recyclerView.getChildCount() == 3));
        // Looked up again so the checks read whatever dialog the rebuilt activity shows.
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Test Bells", text(info.findViewById(R.id.artist_text)));
        assertEquals("2026", text(info.findViewById(R.id.year_text)));
        assertEquals("Loopback FM", text(b.findViewById(R.id.track_title)));
        assertNotNull(((Toolbar) b.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        // An unchanged count means the service did not prepare playback again.
        assertEquals(started, starts(app));
        assertTrue(device.service(AudioService.class).isPlaying());
    }

    @Test
    public void preferencesShowStoreAndReadBackThePlayMode() {
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the stored mode is in place before the activity starts.
        prefs.edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Radio53422 radio = open().get();
        assertTrue(shadowOf(radio).clickMenuItem(R.id.preferences));
        Intent started = shadowOf(radio).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());

        // The preferences activity is built from the exact intent that the menu started.
        PodcastPreferences a = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
        assertEquals(app.getString(R.string.options_menu_preferences), a.getActionBar().getTitle());
        assertTrue((a.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) f.findPreference("DEFAULT_PLAY_MODE");
        // The summary shows the entry label for the stored value: DOWNLOAD is shown as Download.
        assertEquals("Download", mode.getSummary());

        ListView list = f.getView().findViewById(android.R.id.list);
        // Clicking list row 0 opens the play-mode dialog; its item 0 is stored as STREAM and shown
        // as Stream.
        shadowOf(list).performItemClick(0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("STREAM", prefs.getString("DEFAULT_PLAY_MODE", null));
        assertEquals("Stream", mode.getSummary());
        // getDefaultPlayMode reads the same key and maps the stored string to the PlayerType
        // value.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(app));

        // Up navigation was checked as enabled above; pressing home must finish the activity.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    /** The system's media store, as far as a ringtone needs it: rows with their MIME type. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Inserted values in order; the id in each returned uri is the row's 1-based position,
         * which getType turns back into an index.
         */
        final List<ContentValues> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Uri insert(Uri uri, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(uri, rows.size()); }
        /**
         * Answers with the MIME type stored at insert time; an id with no row throws
         * IndexOutOfBoundsException.
         */
        public String getType(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        /**
         * Query, update and delete do nothing; the ringtone test inspects only the inserted rows.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        public int delete(Uri u, String s, String[] a) { return 0; }
    }

    /** Starts the service with the intent Radio53422.setAsRingtone builds; returns its answer. */
    Intent setAsRingtone(AudioItem item, int type) {
        Intent i = new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, Device.ASSET_FOLDER).putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        app.startService(i);
        // The answer is taken as the last broadcast recorded after settle lets the service run.
        device.settle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void ringtoneServiceCopiesRegistersAndSetsTheSoundOrReportsWhy() throws Exception {
        AudioItem chime = new AudioItem("chime.wav", "Chime", "", AudioItem.Type.ASSET);
        Intent answer = setAsRingtone(chime, RingtoneManager.TYPE_NOTIFICATION);
        // Before external storage is marked mounted, the service reports the no_storage error.
        assertEquals(SetRingtoneService.BROADCAST_ERROR, answer.getAction());
        assertEquals(app.getString(R.string.ringtone_error_no_storage), answer.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        // Registers the provider under the media store authority, so the service's insert lands in
        // rows.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first insert gets id 1 (rows.size() after one add), so the stream for that uri is
        // registered ahead of time and the copied bytes are captured in out.
        Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        shadowOf(app.getContentResolver()).registerOutputStream(row, out);
        answer = setAsRingtone(chime, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, answer.getAction());
        assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        ContentValues v = media.rows.get(0);
        // TYPE_NOTIFICATION marks the row as a notification and not a ringtone, and files it under
        // Notifications/.
        assertTrue(v.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(v.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("Notifications/", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        try (InputStream in = app.getAssets().open(Device.ASSET_FOLDER + "/chime.wav")) {
            // The copy must match the bundled asset byte for byte.
            assertArrayEquals(in.readAllBytes(), out.toByteArray());
        }

        // A stream has no file to copy: the answer is the no_audio error, and the row count stays
        // at 1.
        answer = setAsRingtone(new AudioItem("http://localhost:8011/stream", "Loopback FM", "", AudioItem.Type.STREAM), RingtoneManager.TYPE_ALARM);
        assertEquals(app.getString(R.string.ringtone_error_no_audio), answer.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        assertEquals(1, media.rows.size());
    }
}
