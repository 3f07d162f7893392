/*
 * A background service that runs playlist jobs one at a time on the IntentService worker thread:
 * LOAD reads a saved snapshot file and checks its age, EXPAND builds a fuller playlist from the
 * current one plus four string-array resources, and SAVE writes the current playlist to a private
 * file. The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and
 * SAVE later read, so a LOAD or setCurrentPlaylist must come first. Each step writes its status to
 * a private SharedPreferences file, so the static isLoading, isSaving and isExpanding can query it
 * from any component. CANCEL is acted on at once on the main thread in onStartCommand, through the
 * volatile fields the worker checks after each job.
 */
package com.mivorio.dev241278.app329489;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves a Playlist
 * on a separate handler thread.
 * <p>
 * The current status is stored in SharedPreferences; static methods report whether
 * a Playlist is being loaded, expanded or saved.
 * <p/>
 * Results and errors are announced with broadcast Intents.
 */
public class Radio53422_PlaylistManager extends IntentService {

    /**
     * Private preferences file holding only the STATUS key. setStatus writes it and the static
     * getStatus reads it, so status outlives the service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev241278.app329489.Radio53422.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Each action is compared with equals on the whole string. LOAD, EXPAND and SAVE run in
     * onHandleIntent; CANCEL is acted on in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT and carries the extras filled in below: the
     * filename for LOADED, NOT_LOADED and SAVED, the playlist id for EXPANDED, and the status plus
     * whichever of filename and id are non-null for ERROR.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.mivorio.dev241278.app329489.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev241278.app329489.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241278.app329489.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read with getLongExtra; when absent it defaults to one day. A value of 0 or less turns the
     * staleness check off.
     */
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev241278.app329489.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource ids default to 0 when missing. An id of 0 makes Resources.getStringArray
     * throw NotFoundException, which the EXPAND branch does not catch.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241278.app329489.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241278.app329489.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241278.app329489.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241278.app329489.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When true, the expanded playlist is written to EXTRA_FILENAME after the EXPANDED broadcast.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241278.app329489.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    /**
     * Private fields
     */

    private static Playlist currentPlaylist = null;
    /**
     * Holds the same value as the preference so that broadcastError can read it without a disk
     * read. It is volatile because onDestroy on the main thread checks it for SAVING.
     */
    private volatile PlaylistErrorType status = PlaylistErrorType.UNKNOWN;
    /**
     * The most recent snapshot, used for both loading and saving. The worker thread assigns it,
     * and onStartCommand and onDestroy may set its state to CANCELLED from the main thread.
     */
    private volatile Playlist.Snapshot loader = null;
    private volatile Playlist.Expander expander = null;
    /**
     * Set by ACTION_CANCEL and checked after LOAD and EXPAND. No code here sets it back to false,
     * so it holds for this service instance.
     */
    private volatile boolean cancelled = false;

    public Radio53422_PlaylistManager() {
        // The name is given to IntentService for its worker thread.
        super("Radio53422_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * filename is the file to read and maxAge the maximum age in ms. Returns null when the file is
     * missing, unreadable, stale, cancelled or FAILED. In the last two cases the status is left
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist ret = null;
        // The snapshot is stored in the field before loading, so a cancel that arrives while load
        // runs can mark this same object.
        loader = new Playlist.Snapshot();
        if (loader != null) {
            try {

                // The time is taken before the read, so the age is measured from when loading
                // began rather than from when it ended.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // This local shadows the field and covers only this snapshot. The field is checked
                // by the caller, onHandleIntent.
                boolean cancelled = loader.isCancelled() || loader.state == Playlist.Snapshot.State.FAILED;
                if (!cancelled) {
                    long age = now - loader.timestamp;
                    // A negative age (timestamp in the future) also counts as stale. E.g. maxAge
                    // 86400000, age 90000000 gives STALE; maxAge 0 always accepts.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistErrorType.STALE);
                    } else {
                        ret = new Playlist(loader, this);
                        setStatus(PlaylistErrorType.FRESH);
                    }
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistErrorType.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistErrorType.ERROR_LOADING);
            }
        }

        return ret;
    }

    static void setCurrentPlaylist(Playlist ret) {
        currentPlaylist = ret;
    }

    /**
     * Copies the playlist into a Snapshot and writes it to an app-private file, which
     * openFileOutput without MODE_APPEND replaces. Success gives SAVED and a PLAYLIST_SAVED
     * broadcast. A null playlist, a null or empty filename, or an IOException falls to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

            setStatus(PlaylistErrorType.SAVING);
            // Assigned to the shared field so a cancel during the write can reach it, though
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.Snapshot(playlist);
            try {
                if (loader != null) {

                    loader.state = Playlist.Snapshot.State.SAVING;
                    DataOutputStream out = null;
                    try {
                        out = new DataOutputStream(
                                new BufferedOutputStream(
                                        openFileOutput(filename, MODE_PRIVATE)
                                )
                        );
                        loader.write(out);
                        // SAVED is set once the write returns, before the flush and close in the
                        // finally block have run.
                        loader.state = Playlist.Snapshot.State.SAVED;

                    } catch (IOException e) {
                        loader.state = Playlist.Snapshot.State.FAILED;
                        throw e;
                    } finally {
                        // Flush and close run even when the write throws, and close even when the
                        // flush throws. An IOException from them reaches the outer catch.
                        if (out != null) {
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }

                    // Reached only when the write, the flush and the close all succeeded.
                    setStatus(PlaylistErrorType.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    return;
                }
                return;
            } catch (IOException e) {
                // After the stack trace, control leaves the if block and reaches the error status
                // and broadcast below.
                e.printStackTrace();
            }
        }

        setStatus(PlaylistErrorType.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, then the preference; commit blocks until the file is written, so
     * getStatus called afterwards reads the new value.
     */
    private void setStatus(PlaylistErrorType status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so the caller must call setStatus first, as each
     * caller here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistErrorType.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here and as saving in isSaving, since an expand may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistErrorType status = getStatus(context);
        return ((status == PlaylistErrorType.LOADING) || (status == PlaylistErrorType.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistErrorType status = getStatus(context);
        return ((status == PlaylistErrorType.SAVING) || (status == PlaylistErrorType.EXPANDING));
    }

    /**
     * Gives UNKNOWN when the key was never written. valueOf throws IllegalArgumentException if the
     * stored name is not a PlaylistErrorType constant.
     */
    private static PlaylistErrorType getStatus(ContextWrapper context) {
        PlaylistErrorType status = PlaylistErrorType.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS)) {
                status = PlaylistErrorType.valueOf(settings.getString(STATUS, PlaylistErrorType.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A snapshot still loading or saving is marked CANCELLED unless the persisted job is a
        // save, so an ongoing save is left to finish.
        if ((status != PlaylistErrorType.SAVING) && loader != null) {
            if ((loader.state == Playlist.Snapshot.State.LOADING) || (loader.state == Playlist.Snapshot.State.SAVING)) {
                loader.state = Playlist.Snapshot.State.CANCELLED;
            }
        }
        if (expander != null) {
            // Only a pending or running expander is cancelled; one that has finished keeps its
            // state.
            if ((expander.state == Playlist.Expander.State.PENDING) || (expander.state == Playlist.Expander.State.RUNNING)) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method is called, the IntentService
     * knows that it doesn't need to keep the service running.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is recorded before the filename is checked, so a blank name goes LOADING
                // and then ERROR_LOADING.
                setStatus(PlaylistErrorType.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
                    // Cancellation is checked after loading, so even a successful load is dropped
                    // and reported as CANCELLED_LOADING if a cancel arrived during it.
                    boolean cancelled = this.cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()));
                    if (!cancelled) {

                        if (playlist != null) {
                            // Playlist loaded successfully.

                            if (playlist != null) {
                                Intent loadIntent = new Intent();
                                loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on success; after a failed, stale
                                // or cancelled load it keeps the previous playlist.
                                this.currentPlaylist = playlist;
                                loadIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadIntent);
                            }
                        } else {
                            // Playlist not loaded.

                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells why: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
                            // when loadPlaylist left it unchanged.
                            loadIntent.putExtra(EXTRA_STATUS, status.name());
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadIntent);
                        }

                    } else {

                        // Operation cancelled.

                        setStatus(PlaylistErrorType.CANCELLED_LOADING);
                        final String failedFilename = filename;
                        broadcastError(failedFilename, null);
                    }
                } else {

                    // Filename missing, blank, or invalid.

                    setStatus(PlaylistErrorType.ERROR_LOADING);
                    final String failedFilename = filename;
                    broadcastError(failedFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistErrorType.EXPANDING);
                Playlist expanded = null;
                // Works on the static playlist from an earlier LOAD or setCurrentPlaylist. With
                // none, it ends at ERROR_EXPANDING and a broadcast with no filename or id.
                Playlist original = currentPlaylist;
                if (original != null) {
                    String oldId = original.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string check, so saving is still tried, and
                    // savePlaylist then rejects the null with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!this.cancelled) {
                        if (original != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.Expander(original.id, original.name);
                                if (expander != null) {
                                    String[] fileIds = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] types = res.getStringArray(typesResId);
                                    // Playback state is copied onto the expander so the expanded
                                    // playlist keeps the same track, position and shuffle and
                                    // repeat modes.
                                    expander.currentIndex = original.currentIndex;
                                    expander.currentPosition = original.currentPosition;
                                    expander.shuffleMode = original.shuffleMode;
                                    expander.repeatMode = original.repeatMode;
                                    // The four arrays are passed in file, title, description, type
                                    // order and read as parallel arrays.
                                    expanded = expander.expand(fileIds, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // The field is checked as well as the expander, as in the LOAD branch.
                    boolean cancelled = this.cancelled || ((expander != null) && (expander.isCancelled()));
                    if (!cancelled) {

                        if (expanded != null) {
                            // Playlist expanded successfully.

                            setStatus(PlaylistErrorType.EXPANDED);
                            Playlist playlist = expanded;
                            if (playlist != null) {
                                Intent expandIntent = new Intent();
                                expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared one before the
                                // broadcast, so a receiver that calls getCurrentPlaylist gets the
                                // new one.
                                this.currentPlaylist = playlist;
                                expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(expandIntent);
                            }

                            if (saveAfterExpanding) {
                                // The save runs after the EXPANDED broadcast and moves status on
                                // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                                savePlaylist(expanded, filename);
                            }

                        } else {
                            // Playlist not expanded.

                            setStatus(PlaylistErrorType.ERROR_EXPANDING);
                            // Error broadcasts name the id of the playlist being expanded, since
                            // no expanded id exists.
                            String failedId = oldId;
                            broadcastError(null, failedId);
                        }

                    } else {
                        // Operation cancelled.

                        setStatus(PlaylistErrorType.CANCELLED_EXPANDING);
                        String failedId = oldId;
                        broadcastError(null, failedId);
                    }
                } else {

                    setStatus(PlaylistErrorType.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again and reads the static playlist; if none was
                // loaded, the result is ERROR_SAVING.
                setStatus(PlaylistErrorType.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread when startService is called, before the intent joins the
     * worker's queue. That lets CANCEL flag the running job at once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.Snapshot.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id stops the service no matter how many intents are
                // queued; onDestroy then cancels whatever is still in progress.
                stopSelf();
            }
        }
        // The intent is still passed to super, so CANCEL also enters the queue, where
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
