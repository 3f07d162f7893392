/*
 * Sends Radio53422_PlaylistManager the LOAD, SAVE, EXPAND and CANCEL intents the screen builds,
 * and collects the broadcasts it sends back. Each reply carries the broadcast prefix and, where
 * checked, a STATUS extra naming the outcome. Tests set the shared current playlist before a
 * request and read it afterwards. Saved files go to the app's private file area under one name.
 * The later tests check Playlist's stepping rules for sequential, shuffle and repeat, its builder
 * and expander, and how PlaylistAdapter renders rows.
 */
package com.mivorio.dev241278.app329489;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the service's action and broadcast strings.
     */
    static final String P = "com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.";
    /**
     * Prefix of every extra key.
     */
    static final String X = "com.mivorio.dev241278.app329489.PlaylistManager.extra.";
    static final String FILE = "Radio53422_playlist.json";
    static final String SCREEN = Radio53422.class.getName();
    /**
     * One day in milliseconds, the maximum age used by most load requests.
     */
    static final long DAY = 86400000L;

    Application app;
    Device device;
    /**
     * Broadcasts received since the last clear, added by the receiver below.
     */
    final List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        device = new Device(app);
        IntentFilter f = new IntentFilter();
        // Covers every broadcast action the service sends, so no reply is missed when counting.
        for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            f.addAction(P + "broadcast." + a);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, f);
    }

    /** The intents as Radio53422 builds them (onCreate, expandPlaylist, savePlaylistFile). */
    Intent intent(String action) {
        // An explicit intent aimed at the service class, with no data Uri.
        Intent i = new Intent(P + "action." + action, (Uri) null, app, Radio53422_PlaylistManager.class);
        if (action.equals("EXPAND")) {
            i.putExtra(X + "FILES_RES_ID", R.array.Radio53422_track_files);
            i.putExtra(X + "TITLES_RES_ID", R.array.Radio53422_track_titles);
            i.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio53422_track_descriptions);
            i.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio53422_track_types);
            // Asks the service to save once expanding ends, which adds a second broadcast.
            i.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        }
        // CANCEL carries no file name; every other action does.
        if (!action.equals("CANCEL")) {
            i.putExtra(X + "FILENAME", FILE);
        }
        return i;
    }

    Intent load(long maxAge) {
        // maxAge 0 accepts a file of any age, as loadRules shows.
        return intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Sends the request and returns the one broadcast it brings. */
    Intent send(Intent request) {
        // Earlier replies are cleared, so the single-broadcast check covers only this request.
        got.clear();
        app.startService(request);
        device.settle();
        // LOAD and SAVE each answer with exactly one broadcast. EXPAND with saving sends two, so
        // it is not sent through here.
        assertEquals(1, got.size());
        return got.get(0);
    }

    /** The screen's playlist before expanding: the asset folder as its source. */
    Playlist original() {
        // Same folder and class as the screen's own playlist, but with no items yet.
        Playlist.Builder b = new Playlist.Builder(app);
        b.path = Device.ASSET_FOLDER;
        b.className = SCREEN;
        return b.build();
    }

    Playlist threeTracks() {
        // Track b has a null title and an empty description, to test the fallbacks. The expander's
        // "f" becomes the playlist id reported on errors.
        return new Playlist.Expander("f", "n").expand(new String[]{"a", "b", "c"},
                new String[]{"A", null, "C"}, new String[]{"da", "", "dc"}, new String[]{"STREAM", "FILE", "ASSET"}).build();
    }

    void stamp(long time) throws Exception {
        File file = app.getFileStreamPath(FILE);
        // Rewrites only the saved timestamp, so the age rules can be checked without waiting.
        JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        Files.write(file.toPath(), o.put("timestamp", time).toString().getBytes("UTF-8"));
    }

    static void assertBroadcast(Intent i, String action, String status) {
        assertEquals(P + "broadcast." + action, i.getAction());
        assertEquals(status, i.getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandBuildsTheArraysRowsKeepsTheStateAndSaves() {
        Playlist original = original();
        // This state must carry over to the expanded playlist: index 2, a 1.5 s position, shuffle
        // and ALL_TRACKS.
        original.currentIndex = 2;
        original.currentPosition = 1500;
        original.shuffleMode = true;
        original.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Radio53422_PlaylistManager.setCurrentPlaylist(original);
        got.clear();
        app.startService(intent("EXPAND"));
        device.settle();

        // SAVE_AFTER_EXPANDING makes EXPANDED come first, with the asset folder as id, followed by
        // SAVED with the file name.
        assertEquals(2, got.size());
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        assertEquals(Device.ASSET_FOLDER, got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(P + "broadcast.PLAYLIST_SAVED", got.get(1).getAction());
        assertEquals(FILE, got.get(1).getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath(FILE).length() > 0);

        Playlist p = Radio53422_PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Radio53422_track_files);
        assertEquals(3, p.size());
        // Each row comes from the same index in the four resource arrays, and its type string is
        // an AudioItem.Type name.
        for (int i = 0; i < files.length; i++) {
            assertEquals(new AudioItem(files[i], app.getResources().getStringArray(R.array.Radio53422_track_titles)[i],
                    app.getResources().getStringArray(R.array.Radio53422_track_descriptions)[i],
                    AudioItem.Type.valueOf(app.getResources().getStringArray(R.array.Radio53422_track_types)[i])), p.getItem(i));
        }
        // The expanded playlist still counts as the same one as the original and keeps its folder.
        assertTrue(p.isSameAs(original));
        assertEquals(Device.ASSET_FOLDER, p.folder);
        assertEquals(2, p.currentIndex);
        assertEquals(1500, p.currentPosition);
        // shuffleMode true on the original comes out as PlayOrder.SHUFFLE.
        assertEquals(Playlist.PlayOrder.SHUFFLE, p.playOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        // The save has finished, so the saving flag is clear.
        assertFalse(Radio53422_PlaylistManager.isSaving(app));
    }

    @Test
    public void loadAnswersByTheSavedFile() throws Exception {
        // No file has been saved yet, so the answer is NOT_FOUND, naming the file asked for.
        Intent i = send(load(DAY));
        assertBroadcast(i, "PLAYLIST_NOT_LOADED", "NOT_FOUND");
        assertEquals(FILE, i.getStringExtra(X + "FILENAME"));

        Playlist saved = threeTracks();
        saved.currentIndex = 1;
        saved.playOrder = Playlist.PlayOrder.SHUFFLE;
        saved.shuffleMode = true;
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Radio53422_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(P + "broadcast.PLAYLIST_SAVED", send(intent("SAVE")).getAction());

        assertEquals(P + "broadcast.PLAYLIST_LOADED", send(load(DAY)).getAction());
        Playlist p = Radio53422_PlaylistManager.getCurrentPlaylist();
        // Loading replaces the current playlist with a new instance read from the file.
        assertNotSame(saved, p);
        assertEquals(saved.items, p.items);
        // Track b's null title survives the round trip as null.
        assertNull(p.getItem(1).title);
        assertEquals(1, p.currentIndex);
        assertEquals(Playlist.PlayOrder.SHUFFLE, p.playOrder);
        assertTrue(p.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, p.repeatMode);
        assertTrue(p.isSameAs(saved));
    }

    @Test
    public void loadRulesStaleFutureAnyAgeAndUnreadable() throws Exception {
        Radio53422_PlaylistManager.setCurrentPlaylist(threeTracks());
        send(intent("SAVE"));
        long now = System.currentTimeMillis();
        // A file one day plus one minute old is past the one-day limit.
        stamp(now - DAY - 60000);
        assertBroadcast(send(load(DAY)), "PLAYLIST_NOT_LOADED", "STALE");
        // maxAge 0 skips the age check, so the same old file loads.
        assertEquals(P + "broadcast.PLAYLIST_LOADED", send(load(0)).getAction());
        // A stamp an hour in the future also counts as STALE.
        stamp(now + 3600000);
        assertBroadcast(send(load(DAY)), "PLAYLIST_NOT_LOADED", "STALE");
        stamp(now - 60000);
        assertEquals(P + "broadcast.PLAYLIST_LOADED", send(load(DAY)).getAction());

        // Truncated JSON cannot be parsed and is reported as ERROR_LOADING.
        Files.write(app.getFileStreamPath(FILE).toPath(), "{\"items\":".getBytes("UTF-8"));
        assertBroadcast(send(load(DAY)), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
    }

    @Test
    public void cancelStopsLaterRequestsOfTheSameInstance() {
        Playlist before = threeTracks();
        Radio53422_PlaylistManager.setCurrentPlaylist(before);
        send(intent("SAVE"));
        // The running service instance, checked afterwards for stopping itself.
        Radio53422_PlaylistManager m = device.service(Radio53422_PlaylistManager.class);
        got.clear();
        // All three requests reach the same instance in order. CANCEL itself sends nothing, since
        // only two broadcasts arrive.
        app.startService(intent("CANCEL"));
        app.startService(load(0));
        app.startService(intent("EXPAND"));
        device.settle();

        assertEquals(2, got.size());
        for (Intent i : got) {
            assertEquals(P + "broadcast.ERROR", i.getAction());
        }
        assertBroadcast(got.get(0), "ERROR", "CANCELLED_LOADING");
        assertEquals(FILE, got.get(0).getStringExtra(X + "FILENAME"));
        assertBroadcast(got.get(1), "ERROR", "CANCELLED_EXPANDING");
        // The expand error names the current playlist's id, "f".
        assertEquals("f", got.get(1).getStringExtra(X + "PLAYLIST_ID"));
        // Neither request replaced the current playlist.
        assertSame(before, Radio53422_PlaylistManager.getCurrentPlaylist());
        assertTrue(shadowOf(m).isStoppedBySelf());

        Playlist.Expander e = new Playlist.Expander("f", "n");
        e.cancel();
        // A cancelled expander builds null even from valid arrays.
        assertNull(e.expand(new String[]{"a"}, new String[]{"A"}, new String[]{""}, new String[]{"FILE"}).build());
    }

    @Test
    public void expandableScreenAndAssetFolder() {
        // The screen's activity can expand a playlist; the plain application cannot.
        assertTrue(Playlist.isExpandable(Robolectric.buildActivity(Radio53422.class).get()));
        assertFalse(Playlist.isExpandable(app));

        Playlist.Builder b = new Playlist.Builder(app);
        b.path = Device.ASSET_FOLDER;
        b.className = SCREEN;
        // loadAssets lists the asset folder: chime.wav, titled by its name without the extension,
        // with no description.
        Playlist p = b.loadAssets(app).build();
        assertEquals(Arrays.asList(new AudioItem("chime.wav", "chime", null, AudioItem.Type.ASSET)), p.items);
        assertEquals(Device.ASSET_FOLDER, p.folder);
        Playlist other = original();
        // isSameAs ignores items: p holds one and other none, yet they match. A different name,
        // another playlist or null does not match.
        assertTrue(p.isSameAs(other));
        other.name = "Other";
        assertFalse(p.isSameAs(other));
        assertFalse(p.isSameAs(threeTracks()));
        assertFalse(p.isSameAs(null));
    }

    @Test
    public void sequentialStepsAndRepeatAtTheEnds() {
        Playlist p = threeTracks();
        // A new playlist has no current track, so the first MANUAL next selects index 0.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.currentIndex);
        // With repeat OFF, previous at index 0 fails and leaves the index there.
        assertFalse(p.previous());
        assertEquals(0, p.currentIndex);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETION));
        // At the last track a completion fails, and the index stays at 2.
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETION));
        assertEquals(2, p.currentIndex);
        assertTrue(p.previous());
        assertEquals(1, p.currentIndex);

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays on completion, but a manual next still moves and still stops at the
        // end.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETION));
        assertEquals(1, p.currentIndex);
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.currentIndex);
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: from 2 to 0 on completion and from 0 to 2 on previous.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETION));
        assertEquals(0, p.currentIndex);
        assertTrue(p.previous());
        assertEquals(2, p.currentIndex);
    }

    @Test
    public void shufflePlaysEachOnceARoundThenStopsOrRepeats() {
        Playlist p = threeTracks();
        p.items.add(new AudioItem("d", "D", "", AudioItem.Type.FILE));
        p.playOrder = Playlist.PlayOrder.SHUFFLE;
        p.currentIndex = 2;
        // The starting track counts as the first of the round.
        List<Integer> round = new ArrayList<>(Arrays.asList(2));
        for (int n = 0; n < 3; n++) {
            assertTrue(p.next(Playlist.AdvanceReason.COMPLETION));
            round.add(p.currentIndex);
        }
        // Three completions visit each of the other three tracks once.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(round));
        // The round is used up, so with repeat OFF a fourth completion fails and the track stays.
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETION));
        assertEquals((int) round.get(3), p.currentIndex);
        // previous retraces the round in reverse and fails at its first track.
        for (int n = 2; n >= 0; n--) {
            assertTrue(p.previous());
            assertEquals((int) round.get(n), p.currentIndex);
        }
        assertFalse(p.previous());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        for (int n = 0; n < 3; n++) {
            // Walks forward to the end of the round again.
            p.next(Playlist.AdvanceReason.MANUAL);
        }
        int last = p.currentIndex;
        Set<Integer> next = new HashSet<>();
        for (int n = 0; n < 4; n++) {
            assertTrue(p.next(Playlist.AdvanceReason.COMPLETION));
            // With ALL_TRACKS a new round starts. Its first track differs from the last one
            // played, and its four picks cover every track.
            assertTrue(n > 0 || p.currentIndex != last);
            next.add(p.currentIndex);
        }
        assertEquals(4, next.size());
    }

    @Test
    public void adapterRowsShowTitleDescriptionAndMarker() {
        List<Integer> clicked = new ArrayList<>();
        RecyclerView list = new RecyclerView(app, null);
        list.setLayoutManager(new LinearLayoutManager(app));
        // The click listener records positions, and the menu listener does nothing.
        PlaylistAdapter adapter = new PlaylistAdapter(app, clicked::add, (menu, position) -> { }, null);
        list.setAdapter(adapter);
        Playlist p = threeTracks();
        p.currentIndex = 1;
        p.state = AudioService.PlaybackState.Playing;
        adapter.setPlaylist(p);
        // The RecyclerView creates its rows as children only after measure and layout.
        layout(list);

        assertEquals(3, list.getChildCount());
        assertEquals("A", text(list, 0, R.id.title));
        // A null title falls back to "Track" plus the 1-based position.
        assertEquals("Track 2", text(list, 1, R.id.title));
        assertEquals("da", text(list, 0, R.id.description));
        // An empty description hides its view.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.description).getVisibility());
        // Other rows keep the marker INVISIBLE; the current row shows the play marker while
        // Playing.
        assertEquals(View.INVISIBLE, marker(list, 0).getVisibility());
        assertEquals(View.VISIBLE, marker(list, 1).getVisibility());
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, shadowOf(marker(list, 1).getDrawable()).getCreatedFromResId());
        list.getChildAt(2).performClick();
        assertEquals(Arrays.asList(2), clicked);

        p.state = AudioService.PlaybackState.Paused;
        // setPlaylist is called again, so the adapter redraws with the new state.
        adapter.setPlaylist(p);
        layout(list);
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, shadowOf(marker(list, 1).getDrawable()).getCreatedFromResId());
        p.state = AudioService.PlaybackState.Stopped;
        // Only the first item remains, and its title is then emptied.
        p.items.subList(1, 3).clear();
        p.getItem(0).title = "";
        p.currentIndex = 0;
        adapter.setPlaylist(p);
        layout(list);
        assertEquals(1, list.getChildCount());
        // With one row and an empty title, the fallback is "Track" with no number.
        assertEquals("Track", text(list, 0, R.id.title));
        assertEquals(R.drawable.ic_stop_black_24dp, shadowOf(marker(list, 0).getDrawable()).getCreatedFromResId());
    }

    static void layout(RecyclerView list) {
        // An exact 480 by 800 px measure, which here lays out all three rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    static ImageView marker(RecyclerView list, int row) {
        return list.getChildAt(row).findViewById(R.id.play_marker);
    }
}
