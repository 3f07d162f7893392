/*
 * Drives the Radio53422 screen and AudioService together through the clicks, menu items and list
 * rows a user would use. The Device helper settles pending work after each action and advances
 * simulated time, so preparation, playback position and completion happen on demand.
 * ShadowMediaPlayer media infos set each source's duration and preparation delay, or schedule an
 * error. Each test first waits until the service plays the screen's playlist, then checks that
 * buttons, row markers, time and title follow the service state.
 */
package com.mivorio.dev241278.app329489;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev241278.app329489.AudioService.PlaybackState;
import com.mivorio.dev241278.app329489.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/** Playback on the radio screen and in AudioService, joined as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Device device;
    /**
     * The activity under test, fully set up again before each test.
     */
    private Radio53422 a;
    /**
     * The service instance that the device helper hands back, queried for playback state.
     */
    private AudioService svc;

    @Before
    public void open() {
        device = new Device(RuntimeEnvironment.getApplication());
        a = Robolectric.buildActivity(Radio53422.class).setup().get();
        svc = device.service(AudioService.class);
    }

    private void ready() {
        // The screen starts its own playlist without any click. After this wait every test is
        // playing index 0, "Loopback FM".
        assertTrue(device.until(svc::isPlaying));
    }

    private void click(int id) {
        // A click can post work to the service and back, so settle runs that work before any
        // assertion.
        a.findViewById(id).performClick();
        device.settle();
    }

    private void menu(int id) {
        // Works like click, for options menu items.
        shadowOf(a).clickMenuItem(id);
        device.settle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    private Playlist ours() {
        // The adapter's playlist is the screen's selection, which can differ from the service's
        // playlist.
        return ((PlaylistAdapter) a.recyclerView.getAdapter()).playlist;
    }

    private View row(int i) {
        // A fresh row view is built for position i, so each call reflects the adapter's current
        // state.
        return a.recyclerView.getAdapter().getView(i, null, a.recyclerView);
    }

    /** The row's play marker: its drawable, or 0 when hidden. */
    private int marker(int i) {
        ImageView m = row(i).findViewById(R.id.play_marker);
        // INVISIBLE and GONE both give 0, since only VISIBLE is checked.
        return m.getVisibility() == View.VISIBLE ? shadowOf(m.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void tapPlaysAndPauseResumeStopFollow() {
        ready();
        assertEquals("Loopback FM", text(R.id.track_title));
        // The track is sixty seconds long with one second to prepare, so the service stays in
        // Preparing until time advances.
        ShadowMediaPlayer.addMediaInfo(device.assetSource("chime.wav"), new ShadowMediaPlayer.MediaInfo(60000, 1000));
        row(2).performClick();
        device.settle();
        assertEquals(PlaybackState.Preparing, svc.getState());
        assertEquals("Chime", text(R.id.track_title));
        // The controls switch to pause and the time to 0:00 as soon as the row is chosen, before
        // preparation ends.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        assertEquals(View.GONE, shown(R.id.play));

        // The one-second preparation ends here.
        device.advance(1000);
        assertTrue(svc.isPlaying());
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, marker(2));
        assertEquals(0, marker(0));
        // 3.5 s of playback shows as 0:03, so the time text drops the partial second.
        device.advance(3500);
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(svc.isPaused());
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(View.GONE, shown(R.id.pause));
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, marker(2));
        // While paused, the current time blinks: hidden after 500 ms, shown again after another
        // 500 ms.
        device.advance(500);
        assertEquals(View.INVISIBLE, shown(R.id.time_current));
        device.advance(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));

        click(R.id.play);
        device.advance(1000);
        assertTrue(svc.isPlaying());
        // Paused time does not count: 3.5 s plus this second is 4.5 s, shown as 0:04, and the
        // blink has ended.
        assertEquals("0:04", text(R.id.time_current));
        assertEquals(View.VISIBLE, shown(R.id.time_current));

        click(R.id.stop);
        assertTrue(svc.isStopped());
        // Stopping resets the time and clears the title, while the row keeps a stop marker on the
        // stopped track.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertEquals(R.drawable.ic_stop_black_24dp, marker(2));

        // Play after stop starts the same track again.
        click(R.id.play);
        device.advance(1000);
        assertEquals("Chime", text(R.id.track_title));
        // The menu's stop acts like the button and brings the play button back.
        menu(R.id.stop);
        assertTrue(svc.isStopped());
        assertEquals(View.VISIBLE, shown(R.id.play));
    }

    @Test
    public void previousAndNext() {
        // This click comes before ready(), while the screen has no playlist yet, so next only
        // shows an error toast.
        click(R.id.next);
        assertEquals(a.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        ready();
        click(R.id.next);
        assertEquals(1, svc.getPlaylist().getCurrentIndex());
        assertTrue(svc.isPlaying());
        assertEquals("Localhost Jazz", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, svc.getPlaylist().getCurrentIndex());
        assertEquals("Loopback FM", text(R.id.track_title));

        // The service plays another playlist: only our selection moves.
        Playlist other = new Playlist();
        // From here the service plays a separate, empty playlist.
        svc.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        assertEquals(2, ours().getCurrentIndex());
        // -1 shows the other playlist was never moved.
        assertEquals(-1, other.getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, ours().getCurrentIndex());
        // Prev and next changed only the screen's selection, and the service keeps the other
        // playlist.
        assertSame(other, svc.getPlaylist());
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenu() {
        ready();
        Playlist other = new Playlist();
        svc.setPlaylist(other);
        // The screen stores its modes in this preference file, as enum names under PLAYLIST_MODE
        // and REPEAT_MODE.
        SharedPreferences prefs = a.getSharedPreferences("com.mivorio.dev241278.app329489.AudioActivity", 0);

        // The shuffle button toggles, shows a toast for the new state, and applies it to both the
        // screen's and the service's playlists.
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlayOrder.SHUFFLE, ours().playOrder);
        assertEquals(Playlist.PlayOrder.SHUFFLE, other.playOrder);
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, other.playOrder);

        // Starting from OFF, each press moves to the next mode: ONE_TRACK, ALL_TRACKS, then back
        // to OFF.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(modes[i], ours().repeatMode);
            assertEquals(modes[i], other.repeatMode);
        }

        // Menu items set a mode directly and, unlike the buttons, show no toast.
        int count = ShadowToast.shownToastCount();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(count, ShadowToast.shownToastCount());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.PlayOrder.SHUFFLE, other.playOrder);
        assertEquals(RepeatMode.ALL_TRACKS, ours().repeatMode);
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, ours().playOrder);
        assertEquals(RepeatMode.ONE_TRACK, other.repeatMode);
    }

    @Test
    public void completionFollowsRepeatModeAndPlayOrder() {
        ready();
        // A minute of playback completes track 0. In sequential order with repeat off, completion
        // moves to track 1 and keeps playing.
        device.advance(60000);
        assertEquals(1, svc.getPlaylist().getCurrentIndex());
        assertEquals("Localhost Jazz", text(R.id.track_title));

        // At the last track: OFF stops, ONE_TRACK replays it, ALL_TRACKS wraps.
        row(2).performClick();
        device.settle();
        // When the last track completes with repeat OFF, playback stops without moving and the
        // title is cleared.
        device.advance(60000);
        assertTrue(svc.isStopped());
        assertEquals(2, svc.getPlaylist().getCurrentIndex());
        assertEquals("", text(R.id.track_title));

        menu(R.id.repeat_mode_single);
        click(R.id.play);
        // Running past the end with ONE_TRACK replays the same track, so it stays at index 2 and
        // is near its start.
        device.advance(61000);
        assertTrue(svc.isPlaying());
        assertEquals(2, svc.getPlaylist().getCurrentIndex());
        assertTrue(svc.getPosition() < 2000);

        menu(R.id.repeat_mode_all);
        // With ALL_TRACKS, completing the last track wraps to track 0.
        device.advance(60000);
        assertTrue(svc.isPlaying());
        assertEquals("Loopback FM", text(R.id.track_title));

        // Shuffled: the next one of the round's order, the finished one counted as played.
        menu(R.id.shuffle_mode_on);
        // Completion while shuffling takes the second entry of the round's order. The finished
        // track 0 stands first in that order and is recorded as played.
        device.advance(60000);
        Playlist p = svc.getPlaylist();
        assertEquals(p.shuffleOrder.get(1).intValue(), p.getCurrentIndex());
        assertEquals(0, p.shuffleOrder.get(0).intValue());
        assertEquals(java.util.List.of(0), p.playedIndices);
        assertTrue(svc.isPlaying());
    }

    @Test
    public void audioFocusPausesDucksAndRestores() {
        ready();
        // The listener from the service's last focus request, called directly to stand in for
        // system focus changes.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(svc.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // The service's player sits in a private field, read by reflection to check its volume.
        ShadowMediaPlayer mp = shadowOf((MediaPlayer) ReflectionHelpers.getField(svc, "player"));

        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.1 and keeps playing; regaining focus restores full
        // volume.
        assertEquals(0.1f, mp.getLeftVolume(), 0.001f);
        assertTrue(svc.isPlaying());
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertEquals(1f, mp.getLeftVolume(), 0.001f);

        // A transient loss pauses playback, and the state change reaches the screen once work has
        // settled.
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
        device.settle();
        assertTrue(svc.isPaused());
        assertEquals(View.VISIBLE, shown(R.id.play));
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        device.settle();
        assertTrue(svc.isPlaying());
        assertEquals(View.VISIBLE, shown(R.id.pause));

        // Paused by the user: losing and regaining focus leaves it paused.
        click(R.id.pause);
        // A permanent loss comes after the user's pause, and regaining focus must not resume what
        // the user paused.
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        device.settle();
        assertTrue(svc.isPaused());
    }

    @Test
    public void mediaErrorsStopAndShowTheirMessage() {
        ready();
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // Raises an error five seconds into the stream, with what 1 and extra -1004; both numbers
        // appear in the message.
        info.scheduleErrorAtOffset(5000, 1, -1004);
        // This is track 1's source, so next plays it, and with no preparation delay it plays at
        // once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8012/stream"), info);
        click(R.id.next);
        assertTrue(svc.isPlaying());
        device.advance(5000);
        assertTrue(svc.isStopped());
        // The error text replaces the track title, and the play button returns.
        assertEquals(a.getString(R.string.audio_error_playback, 1, -1004), text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.play));

        // Setting this source throws, so choosing row 2 fails before preparing, and the message
        // names the file.
        ShadowMediaPlayer.addException(device.assetSource("chime.wav"), new IOException("unreadable"));
        row(2).performClick();
        device.settle();
        assertTrue(svc.isStopped());
        assertEquals(a.getString(R.string.audio_error_source, "chime.wav"), text(R.id.track_title));
    }

    @Test
    public void interstitialReceiverCapturesThePausedItem() {
        ready();
        IntentFilter filter = new IntentFilter("com.mivorio.dev241278.app329489.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered for the service's state-change broadcast.
        a.getApplicationContext().registerReceiver(new InterstitialHelperBase.AudioServiceReceiver(), filter);
        InterstitialHelperBase.currentItem = null;
        // Arms the capture: the next pause broadcast should store the paused item and clear the
        // flag.
        InterstitialHelperBase.awaitingPauseCapture = true;
        click(R.id.pause);
        assertEquals(svc.getPlaylist().getItem(0), InterstitialHelperBase.currentItem);
        assertFalse(InterstitialHelperBase.awaitingPauseCapture);

        // Later pauses keep the first capture.
        click(R.id.next);
        click(R.id.pause);
        // The flag stayed false after the first capture, so pausing "Localhost Jazz" left
        // "Loopback FM" in place.
        assertEquals("Loopback FM", InterstitialHelperBase.currentItem.title);
    }
}
