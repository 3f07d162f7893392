/*
 * Drives one MediaPlayer at a time for the Playlist set through setPlaylist, without which no
 * action does anything. onStartCommand maps actions onto play, pause, stop, previous and next.
 * play prepares a player asynchronously, and onPrepared seeks to the saved position and starts it.
 * On completion the playlist picks the next index, which is played, or playback halts. Every state
 * change goes through setState, which mirrors it into the playlist and broadcasts it with the
 * current item. A focus loss pauses or ducks, and a focus gain resumes only what the loss paused.
 */
package com.mivorio.dev241278.app329489;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Requests arrive as started-service actions;
 * bound clients read the state through the getters and follow the broadcasts. The playlist's
 * current index is the track, and its state always equals the service's state.
 */
public class AudioService extends Service implements FocusCallback, PlaybackControl,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev241278.app329489.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** Set by clients and from the PLAYER_TYPE extra; sent along with every state change. */
    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    /** The item last handed to a player, kept after release to tell a track change. */
    private AudioItem loadedItem;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioFocusManager focusManager;
    private boolean resumeEnabled;
    /**
     * Set by onFocusLost when it pauses and read by onFocusGained; play, halt and the PAUSE action
     * clear it.
     */
    private boolean pausedByFocusLoss;

    @Override
    public void onCreate() {
        super.onCreate();
        // The service serves both as the context and as the FocusCallback that the manager reports
        // to.
        this.focusManager = new AudioFocusManager(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            if(intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                // Read before the action, so the state broadcast caused by this same command
                // already carries the new type.
                this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
            }

            String action = intent.getAction();
            if(ACTION_PLAY.equals(action)) {
                // Without the extra the index is -1; if the playlist has no item there, play does
                // nothing.
                this.play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if(ACTION_PAUSE.equals(action)) {
                // An explicit pause clears the flag, so a later focus gain does not resume it.
                this.pausedByFocusLoss = false;
                this.pause();
            } else if(ACTION_STOP.equals(action)) {
                this.stop();
            } else if(ACTION_PREVIOUS.equals(action)) {
                // The track changes only when previous() reports that the index moved; otherwise
                // nothing happens.
                if(this.playlist != null && this.playlist.previous()) {
                    this.play(this.playlist.getCurrentIndex());
                }
            } else if(ACTION_NEXT.equals(action)) {
                // MANUAL marks a user skip, as opposed to the COMPLETION advance made in
                // onCompletion.
                if(this.playlist != null && this.playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    this.play(this.playlist.getCurrentIndex());
                }
            }
        }
        // With START_NOT_STICKY the system does not restart the service after the process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // releasePlayer also sets Stopped, so bound clients get a final STATE_CHANGED broadcast.
        this.releasePlayer();
        super.onDestroy();
    }

    /**
     * Plays the playlist's track at index. A paused player on the same item resumes, a player
     * already preparing or playing that item goes on, anything else starts the item afresh.
     */
    private void play(int index) {
        if(this.playlist == null) {
            return;
        }
        AudioItem item = this.playlist.getItem(index);
        if(item == null) {
            return;
        }
        // The index is set before the player exists, so getCurrentItem in the broadcasts below
        // already returns the new track.
        this.playlist.setCurrentIndex(index);
        this.pausedByFocusLoss = false;
        // loadedItem survives a release, so after a stop, playing the same item again counts as
        // the same item: no TRACK_CHANGED is sent and its saved position is kept.
        boolean sameItem = AudioItem.isSame(item, this.loadedItem);
        if(this.player != null && sameItem) {
            if(this.state == PlaybackState.Paused) {
                this.focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
                this.player.start();
                this.setState(PlaybackState.Playing);
                return;
            }
            if(this.state == PlaybackState.Playing || this.state == PlaybackState.Preparing) {
                // Re-broadcasts the unchanged state, so a client that asked to play still gets an
                // answer.
                this.setState(this.state);
                return;
            }
        }

        this.releaseMediaPlayer();
        // The saved position is kept when the same item restarts after a stop and on the very
        // first play, when loadedItem is still null.
        if(!sameItem && this.loadedItem != null) {
            // The remembered position belongs to the previous track.
            this.playlist.currentPosition = 0;
        }
        this.loadedItem = item;
        // Preparing is set before the data source is opened, so getPosition returns -1 until
        // onPrepared.
        this.setState(PlaybackState.Preparing);
        if(!sameItem) {
            this.sendBroadcast(this.broadcast(BROADCAST_TRACK_CHANGED));
            this.sendBroadcast(this.broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra(EXTRA_NOW_PLAYING_TEXT, this.getNowPlayingText()));
        }

        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        this.player = mp;
        try {
            if(item.isAsset()) {
                // Asset uris are relative to the playlist's folder in the app's assets: folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor fd = this.getAssets().openFd(this.playlist.folder + "/" + item.uri);
                try {
                    mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed here whether or not setDataSource succeeds.
                    fd.close();
                }
            } else {
                mp.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError reports the outcome later.
            mp.prepareAsync();
        } catch(IOException | RuntimeException e) {
            this.releasePlayer();
            this.sendError(this.getString(R.string.audio_error_source, item.uri));
        }
    }

    private void pause() {
        // Only a playing player pauses; during preparation or when stopped, pause does nothing and
        // sends no broadcast.
        if(this.player != null && this.state == PlaybackState.Playing) {
            if(this.resumeEnabled && this.playlist != null) {
                // The position is saved before pausing, so onPrepared can seek there the next time
                // this track is prepared.
                this.playlist.currentPosition = this.getPosition();
            }
            this.player.pause();
            this.setState(PlaybackState.Paused);
        }
    }

    /**
     * Stops playback and releases the player. With resume on, the position is kept in the
     * playlist for the next start of the track; the clients are told the position is back at 0.
     */
    @Override
    public void stop() {
        this.halt(this.resumeEnabled);
    }

    private void halt(boolean rememberPosition) {
        this.pausedByFocusLoss = false;
        if(this.playlist != null) {
            // getPosition is -1 while preparing or without a player, and max keeps that out of the
            // playlist. For example, a stop at 42000 ms stores 42000 with resume on and 0 with it
            // off.
            this.playlist.currentPosition = rememberPosition ? Math.max(this.getPosition(), 0) : 0;
        }
        this.releasePlayer();
        // Clients are told 0 even when the playlist holds a saved position.
        this.sendPosition(0);
    }

    /**
     * Releases the MediaPlayer, if any, and sets the state to Stopped.
     */
    public void releasePlayer() {
        this.releaseMediaPlayer();
        this.setState(PlaybackState.Stopped);
    }

    private void releaseMediaPlayer() {
        if(this.player != null) {
            // Nulling the field makes later callbacks from the released player fail the mp !=
            // player checks in onPrepared and onCompletion.
            this.player.release();
            this.player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a prepared callback from a player that has already been replaced or released.
        if(mp != this.player) {
            return;
        }
        this.focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        int start = 0;
        // A live stream always starts at its live point; the saved position is used only for other
        // types.
        if(this.resumeEnabled && this.playlist != null && !this.isStreaming()) {
            start = this.playlist.currentPosition;
        }
        if(start > 0) {
            mp.seekTo(start);
            // The seek target is broadcast at once, so clients show the resumed position before
            // playback moves on.
            this.sendPosition(start);
        }
        mp.start();
        this.setState(PlaybackState.Playing);
    }

    /**
     * The playlist decides what follows by its play order and repeat mode; at the end of a
     * playlist that does not repeat, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if(mp != this.player) {
            return;
        }
        // Released here so that a repeated track starts afresh instead of counting as playing.
        this.releaseMediaPlayer();
        if(this.playlist != null && this.playlist.next(Playlist.AdvanceReason.COMPLETION)) {
            // Resets the saved position, so the next track, or the repeated one, starts from 0
            // even with resume on.
            this.playlist.currentPosition = 0;
            this.play(this.playlist.getCurrentIndex());
        } else {
            // halt(false) stores 0 as the position, so the finished track is not resumed near its
            // end.
            this.halt(false);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Any reported error drops the player and sets Stopped; returning true tells MediaPlayer
        // the error was handled, so it does not call onCompletion.
        this.releasePlayer();
        this.sendError(this.getString(R.string.audio_error_playback, what, extra));
        return true;
    }

    @Override
    public void onFocusGained() {
        if(this.player != null) {
            // Restores full volume after ducking in onFocusLost.
            this.player.setVolume(1.0f, 1.0f);
            // Resumes only a pause caused by focus loss; a pause the user asked for stays paused.
            if(this.pausedByFocusLoss && this.state == PlaybackState.Paused) {
                this.player.start();
                this.setState(PlaybackState.Playing);
            }
        }
        this.pausedByFocusLoss = false;
    }

    @Override
    public void onFocusLost(boolean duck) {
        if(this.player == null) {
            return;
        }
        if(duck) {
            // Ducking lowers the volume to a tenth instead of pausing; onFocusGained restores it.
            this.player.setVolume(0.1f, 0.1f);
        } else if(this.state == PlaybackState.Playing) {
            this.pause();
            this.pausedByFocusLoss = true;
        }
    }

    private void setState(PlaybackState newState) {
        this.state = newState;
        if(this.playlist != null) {
            // Mirrored into the playlist, so code that holds only the playlist reads the same
            // state.
            this.playlist.state = newState;
        }
        this.sendBroadcast(this.broadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, this.playerType)
                .putExtra(EXTRA_CURRENT_ITEM, this.getCurrentItem()));
    }

    private void sendPosition(int position) {
        this.sendBroadcast(this.broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void sendError(String message) {
        this.sendBroadcast(this.broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if(playlist != null) {
            // A newly set playlist takes the current state at once, so the two agree before the
            // next change.
            playlist.state = this.state;
        }
    }

    public AudioItem getCurrentItem() {
        return this.playlist != null ? this.playlist.getCurrentItem() : null;
    }

    public boolean hasTrack() {
        return this.getCurrentItem() != null;
    }

    public String getNowPlayingText() {
        AudioItem item = this.getCurrentItem();
        if(item != null && item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return this.getString(R.string.no_track);
    }

    /**
     * The player's position in ms, or -1 without a player or while it prepares.
     */
    public int getPosition() {
        // During preparation the player's position is not yet meaningful, hence -1.
        if(this.player == null || this.state == PlaybackState.Preparing) {
            return -1;
        }
        return this.player.getCurrentPosition();
    }

    public PlaybackState getState() {
        return this.state;
    }

    @Override
    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = this.getCurrentItem();
        return item != null && item.type.isLiveStream();
    }

    public Playlist.PlayOrder getPlaylistMode() {
        // Without a playlist the mode reads as SEQUENTIAL.
        return this.playlist != null ? this.playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    /**
     * When on, a track starts where it was last paused or stopped; when off, from the beginning.
     */
    public void setResumeEnabled(boolean enabled) {
        this.resumeEnabled = enabled;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
