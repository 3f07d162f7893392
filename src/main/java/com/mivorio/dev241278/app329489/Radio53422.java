/*
 * Shows a radio playlist screen and controls a shared AudioService. The list either comes from
 * Radio53422_PlaylistManager, which is asked by intent to load or expand a saved file and answers
 * by broadcast, or is built straight from assets in onCreate. onStart binds the audio and cache
 * services and registers three receivers, and onStop saves, unbinds and unregisters. Play, pause,
 * stop and track picks reach the service as startService intents, while AudioServiceReceiver and a
 * one-second poll mirror its state in the title, time label and buttons, but only while
 * serviceHoldsOurPlaylist holds. Context menu groups lead to ringtone setting behind permission
 * prompts, sharing, managed track info dialogs fed by background metadata tasks, and cache
 * actions, and CacheSyncTask reconciles cache statuses with the player after each cache bind.
 */
package com.mivorio.dev241278.app329489;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio53422 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the current
     * theme matches "material".
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    /**
     * Position of this class in the activity_000_classes array, found once in onCreate. It stays
     * -1 when no entry matches and is passed to ActivityTitles.getTitle for the fallback share
     * text.
     */
    int activityIndex = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist position carried across the
     * write-settings screen and the storage permission prompt; -1 in both means nothing is
     * pending. Every exit from that chain, granted or not, resets the pair.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in each onStart from PodcastPreferences.getDefaultPlayMode; the intents built
     * here carry the fixed value 3 as PLAYER_TYPE.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, so it survives
     * in saved state under StatusText and can be compared with the no_track string.
     */
    private String statusText;
    /**
     * The list this screen shows. It can be swapped for the service's own instance in
     * onServiceConnected when both describe the same list, and for the manager's instance when a
     * load or expand broadcast arrives.
     */
    private Playlist playlist;
    private boolean needsPlaylistLoad;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the toast on
     * screen instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Together with notificationAllowed, ringtoneAllowed and shareAllowed, decides which entries
     * onContextMenu adds and whether onContextItemSelected acts on them; only sharing starts
     * enabled.
     */
    private boolean alarmAllowed = false;
    /**
     * Phase of the paused-time blink, flipped on every tick after the visibility for the current
     * phase is applied.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so it posts to the main thread's Looper; showTrackInfo and
     * onPrepareDialog post through it so dialog work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Looked up lazily only in the Stopped branch of AudioServiceReceiver and cleared in onStop;
     * while it is null the time label alone carries the position.
     */
    private SeekBar seekBar;
    /**
     * Found on first use by setCurrentTimeText; the blink tick and stopTimeBlink do nothing while
     * it is still null.
     */
    private TextView timeCurrentView;
    /**
     * Null doubles as a flag: updatePlaybackUi rewrites the title only while this is null, and
     * playTrackAt and onStop clear it so the next update shows the new track's text.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set whenever bindService is called for the audio connection and cleared only in onStop.
     * onStart skips binding while it or serviceBound is set, and onStop unbinds when either is
     * set.
     */
    private boolean serviceBindPending = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * True after onRetainCustomNonConfigurationInstance, reset on every onPause.
     */
    private boolean retainedInstance;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheStore pendingTask;
    private boolean cacheConnected;
    /**
     * A fresh task starts each time the cache service connects; onStop cancels it so the
     * background loop ends at its next isCancelled check.
     */
    private Radio53422.CacheSyncTask cacheSyncTask;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Flashes the elapsed time while paused by switching between VISIBLE and INVISIBLE on
     * each tick. INVISIBLE keeps the layout steady.
     */
    private PeriodicTask blinkController = new PeriodicTask(new Runnable() {
        public final void run() {
            if(Radio53422.this.timeCurrentView != null) {
                // blinkState starts false, so the first tick hides the label. stopTimeBlink forces
                // VISIBLE without resetting the phase, so a later blink can begin on either phase.
                if(Radio53422.this.blinkState) {
                    Radio53422.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio53422.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }

                Radio53422.this.blinkState = !Radio53422.this.blinkState;
            }

        }
    });
    /**
     * Display rotation captured at the end of onCreate; -1 when no default display was returned.
     */
    private int lastRotation = -1;
    /**
     * Polls the service once a second while it reports playing. Each run writes the position and,
     * if still playing, posts itself again on whichever view exists, so the loop ends by itself
     * once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if(Radio53422.this.audioService != null) {
                if(Radio53422.this.seekBar != null) {
                    // getPosition returns -1 when there is no position; that case shows 0:00, and
                    // any other value goes through TimeFormatter.format. The seek bar receives the
                    // raw value either way.
                    int time = Radio53422.this.audioService.getPosition();
                    if(time != -1) {
                        Radio53422.this.seekBar.setProgress(time);
                        Radio53422.this.setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        Radio53422.this.seekBar.setProgress(time);
                        Radio53422.this.setCurrentTimeText("0:00");
                    }

                    if(Radio53422.this.audioService.isPlaying()) {
                        Radio53422.this.seekBar.postDelayed(Radio53422.this.progressUpdater, 1000L);
                    }
                } else {
                    int time1 = Radio53422.this.audioService.getPosition();
                    if(time1 != -1) {
                        Radio53422.this.setCurrentTimeText(TimeFormatter.format(time1));
                    } else {
                        Radio53422.this.setCurrentTimeText("0:00");
                    }

                    if(Radio53422.this.audioService.isPlaying()) {
                        Radio53422.this.timeCurrentView.postDelayed(Radio53422.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };
    /**
     * Background colour for the music controls, taken from the vibrant swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop icons and colour of the title and time text, set by
     * applyToolbarTheme. The constructor gives it and toolbarThemeColor the same fixed start value
     * until the theme or a swatch is read.
     */
    private int toolbarTextColor;
    private int toolbarThemeColor;
    /**
     * Taken from the LocalBinder in onServiceConnected. onServiceDisconnected leaves it set and
     * only onDestroy clears it, so a non-null value does not prove the connection is live;
     * serviceBound tracks that.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection;
    /**
     * Set when the cache service connects. CacheSyncTask, isCached and the cache context actions
     * use it, and several of those actions fall back to intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true whenever the
     * playlist is expandable and saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable, saved as PlaylistIsExpandable. When true the list goes
     * through the playlist manager, is saved in onStop and triggers AppSession.refresh in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set true in the constructor; when true the share item is pinned to the toolbar, otherwise it
     * is removed from the menu.
     */
    private boolean shareMenuEnabled;
    /**
     * Set when a refresh spinner is asked for before the refresh menu item exists, so
     * onCreateOptionsMenu starts it then. Saved as StartProgressWhenActionReady so a recreation
     * keeps the request.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    /**
     * Texts of the track info dialog, written by showTrackInfo and read by updateTrackInfoView;
     * all are saved and restored so an open dialog comes back with the same content.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; updateTrackInfoView and
     * onSaveInstanceState skip their view work while it is null.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched for dialog 3. onPrepareDialog reads it, showTrackInfo and
     * cancellation clear it, and onSaveInstanceState parcels it as GettingTrackInfo so onCreate
     * can tell a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * Compared against by isNewBadHtml and carried through saved state under LastBad7Html. Being
     * volatile, a write on one thread is seen by reads on any other.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until dialog 2 is dismissed with OK or cancelled; onPrepareDialog
     * refreshes the view only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * Running metadata fetch, cancelled with interruption when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    Cancellable trackInfoTask;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after the
     * description text is set.
     */
    int trackInfoScrollY;
    /**
     * Tracks the audio connection only: set in onServiceConnected, cleared on disconnect and in
     * onStop.
     */
    private boolean serviceBound;

    /**
     * Sets the initial colours and flags and builds both service connections up front, so the very
     * same connection objects are passed to bindService and later to unbindService.
     */
    public Radio53422() {
        this.toolbarTextColor = -536870913;
        this.toolbarThemeColor = -536870913;
        this.serviceBound = false;
        this.shareMenuEnabled = true;
        this.audioServiceConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The cast holds only for a binder from the same process that is a LocalBinder;
                // any other binder type would throw ClassCastException here.
                Radio53422.this.audioService = (AudioService)((LocalBinder)service).serviceReference.get();
                Radio53422.this.serviceBound = true;
                // The controls are refreshed before the playlists are compared below, so they
                // reflect whatever the service held at connection time.
                Radio53422.this.updatePlaybackUi();
                if(Radio53422.this.audioService != null && Radio53422.this.serviceHoldsOurPlaylist()
                        && Radio53422.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio53422.this.startTimeBlink();
                }

                // Three cases: the service has no list or an empty one and receives ours; it holds
                // an equal list and ours is replaced by its instance, so index and state changes
                // are shared with the adapter; it holds another screen's list and is left alone.
                if(Radio53422.this.playlist != null && Radio53422.this.audioService != null) {
                    Playlist p = Radio53422.this.audioService.getPlaylist();
                    if(p == null || p.size() == 0) {
                        Radio53422.this.audioService.setPlaylist(Radio53422.this.playlist);
                        // The value 3 is written as playerType everywhere this screen hands its
                        // playlist to the service, and is sent as the PLAYER_TYPE extra.
                        Radio53422.this.audioService.playerType = 3;
                        Radio53422.this.audioService.setResumeEnabled(false);
                    } else if(Radio53422.this.playlist.isSameAs(p)) {
                        Radio53422.this.playlist = p;
                        Radio53422.this.audioService.playerType = 3;
                        Radio53422.this.audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio53422.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }

                    // needsPlaylistLoad is true only after a fresh create. Track 0 starts once,
                    // on the same terms as in refreshPlaylistView, and the flag is cleared so a
                    // later rebind does not restart playback. refreshPlaylistView clears it too,
                    // whichever of the bind and the playlist load finishes last.
                    if(Radio53422.this.needsPlaylistLoad) {
                        // && binds tighter than ||, so playback starts when the service is
                        // stopped, or when it is paused on a different list. Example: paused on
                        // this same list gives false, and the paused position is kept.
                        if(Radio53422.this.audioService.isStopped() || Radio53422.this.audioService.isPaused() && !Radio53422.this.playlist.isSameAs(p)) {
                            Radio53422.this.playTrackAt(0);
                        }
                        Radio53422.this.needsPlaylistLoad = false;
                    }
                }

            }

            // Only serviceBound is cleared; audioService keeps its reference until onDestroy.
            public final void onServiceDisconnected(ComponentName className) {
                Radio53422.this.serviceBound = false;
            }
        };
        // On connect, points the cache service at this screen's cache file and starts a
        // CacheSyncTask; on disconnect, drops the connected flag and pendingTask.
        this.cacheServiceConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Radio53422.this.audioCacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
                Radio53422.this.cacheConnected = true;
                AudioCacheService cacheService = Radio53422.this.audioCacheService;
                String filename = "Radio53422_cache.dat";
                if(filename.length() > 0) {
                    // Three cases: nothing is loaded yet, so this file loads at once; another file
                    // is loaded, so its save starts with this file queued in pendingLoadFileName;
                    // this file is already loaded, so any queued name is cleared.
                    if(cacheService.loadedFileName != null && cacheService.loadedFileName.length() != 0) {
                        // Save the cache that is currently open before switching to this activity's cache.
                        if(!filename.equals(cacheService.loadedFileName)) {
                            cacheService.pendingLoadFileName = filename;
                            cacheService.saveCache(cacheService.loadedFileName);
                        } else {
                            cacheService.pendingLoadFileName = "";
                        }
                    } else {
                        cacheService.loadCache(filename);
                    }
                }

                // A new task object is needed each time because an AsyncTask can execute only
                // once; activity is set before execute because doInBackground reads everything
                // through it.
                Radio53422.this.cacheSyncTask = new CacheSyncTask();
                Radio53422.this.cacheSyncTask.activity = Radio53422.this;
                Radio53422.this.cacheSyncTask.execute();
            }

            // pendingTask is dropped together with the connection.
            public final void onServiceDisconnected(ComponentName name) {
                Radio53422.this.cacheConnected = false;
                Radio53422.this.pendingTask = null;
            }
        };
    }

    /**
     * Builds the share text for one item. Example: title Song, album A, artist B and no year give
     * Song (A, B); a shareable item then gets a space and its uri appended, and the whole is
     * placed into the listening_to string.
     */
    private String describeNowPlaying(AudioItem currentItem) {
        String nowPlayingText = "";
        if(currentItem != null) {
            nowPlayingText = currentItem.title;
            if(nowPlayingText != null && nowPlayingText.length() > 0) {
                String detailString;
                boolean hasAlbum = false;
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                if(album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                boolean hasArtist = false;
                if(artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                boolean hasYear = false;
                if(year != null && year.length() > 0) {
                    hasYear = true;
                }

                // The bracket lists album, artist and year in that order, comma separated,
                // skipping empty ones. Example: only a year 1999 gives Song (1999); with none of
                // the three the title stands alone.
                if(hasAlbum || hasArtist || hasYear) {
                    detailString = nowPlayingText + " (";
                    if(hasAlbum) {
                        detailString += album;
                        if(hasArtist) {
                            detailString += ", " + artist;
                        }

                        if(hasYear) {
                            detailString += ", " + year;
                        }
                    } else if(hasArtist) {
                        detailString += artist;
                        if(hasYear) {
                            detailString += ", " + year;
                        }
                    } else if(hasYear) {
                        detailString += year;
                    }

                    detailString += ")";
                } else {
                    detailString = nowPlayingText;
                }

                if(currentItem.isShareable()) {
                    if(detailString.length() > 0) {
                        detailString += " ";
                    }

                    detailString += currentItem.uri;
                }

                nowPlayingText = detailString;
            } else {
                // Without a title the uri is used, or nothing when that is empty too.
                String file = currentItem.uri;
                if(file == null || file.length() <= 0) {
                    nowPlayingText = "";
                } else {
                    nowPlayingText = currentItem.uri;
                }
            }
        }

        // With a null item the listening_to string is filled with an empty text; the result itself
        // is never null.
        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Last step of the ringtone chain before setAsRingtone. It saves code and position, then
     * either asks for the storage permission, with a rationale dialog first when Android says one
     * is due, or, with the permission already held, applies the sound at once and clears the
     * pending pair.
     */
    private void requestRingtonePermission(final int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns PERMISSION_GRANTED when allowed. The answer to the
        // system prompt arrives in onRequestPermissionsResult with the same request code.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // The positive button asks the system with the stored code. The negative
                        // button and any other value drop the request.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio53422.this.pendingRequestCode = -1;
                                Radio53422.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, so the answer reaches
                                // onRequestPermissionsResult under the same 1, 2 or 3 that the
                                // menu chose.
                                ActivityCompat.requestPermissions(Radio53422.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio53422.this.pendingRequestCode);
                                break;
                            default:
                                Radio53422.this.pendingRequestCode = -1;
                                Radio53422.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    // Back press or a touch outside the dialog drops the request as well.
                    public final void onCancel(DialogInterface dialog) {
                        Radio53422.this.pendingRequestCode = -1;
                        Radio53422.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is due, as on a first request, so the system prompt is shown
                // directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes map to RingtoneManager types: 1 TYPE_RINGTONE, 2 TYPE_NOTIFICATION, 3
            // TYPE_ALARM. Any other code applies nothing but still clears the pending pair.
            switch(requestCode) {
                case 1:
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Turns fetched metadata into the info dialog. Task and pending item are cleared at once, then
     * the dialog work is posted to the handler, where progress dialog 3 is removed, the trackInfo
     * texts are set and dialog 2 is shown, which runs onPrepareDialog and so updateTrackInfoView.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Radio53422.this.removeDialog(3);
                    String lineFeed;
                    // A reference comparison: only the exact object returned by
                    // ShoutcastMetadata.empty() counts as no metadata.
                    if(metadata != null && metadata != ShoutcastMetadata.empty()) {
                        lineFeed = System.getProperty("line.separator");
                        // Example: item title Station with song title Tune gives Station, a blank
                        // line, then Tune; an empty song title leaves just Station.
                        if(metadata.getSongTitle().length() > 0) {
                            Radio53422.this.trackInfoTitle = item.title + lineFeed + lineFeed + metadata.getSongTitle();
                        } else {
                            Radio53422.this.trackInfoTitle = item.title;
                        }

                        String cntStatus;
                        // Any nonzero streamStatus reads as online.
                        if(metadata.streamStatus != 0) {
                            cntStatus = Radio53422.this.getString(R.string.metadata_status_online);
                        } else {
                            cntStatus = Radio53422.this.getString(R.string.metadata_status_offline);
                        }

                        Radio53422.this.trackInfoShoutcast = cntStatus + lineFeed + Radio53422.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineFeed + Radio53422.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineFeed + Radio53422.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineFeed + Radio53422.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        Radio53422.this.trackInfoTitle = item.title;
                        Radio53422.this.trackInfoShoutcast = "";
                    }

                    // No artist, album or year is taken from metadata here, so those sections are
                    // emptied and updateTrackInfoView hides them.
                    Radio53422.this.trackInfoArtist = "";
                    Radio53422.this.trackInfoAlbum = "";
                    Radio53422.this.trackInfoYear = "";
                    Radio53422.this.trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    Radio53422.this.trackInfoScrollY = 0;
                    Radio53422.this.showingTrackInfo = true;
                    Radio53422.this.showDialog(2);
                    // The analytics label depends only on whether the item's uri differs from
                    // lastBadHtml.
                    if(Radio53422.this.isNewBadHtml(item.uri)) {
                        Analytics.trackResult("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackResult("Radio", "Show Track Info", "Invalid 7.html");
                    }

                }
            });
        }

    }

    /**
     * Sets the play order on our playlist and on the service's list, which can be the same object,
     * stores it under PLAYLIST_MODE, and toasts only when a description is given; the menu path
     * passes null to stay silent.
     */
    private void setPlaylistMode(Playlist.PlayOrder mode, String description) {
        if(this.playlist != null) {
            this.playlist.playOrder = mode;
        }

        Playlist p = null;
        if(this.audioService != null) {
            p = this.audioService.getPlaylist();
        }

        if(p != null) {
            p.playOrder = mode;
        }

        // The preference file is opened by name rather than per activity, so the stored mode is
        // shared with any code opening that same name.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev241278.app329489.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        if(description != null && description.length() > 0) {
            this.showToast(description);
        }

    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode: the service is told through
     * setRepeatMode, our playlist's field is set directly, and REPEAT_MODE is stored.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev241278.app329489.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Builds and shows an OK and Cancel message dialog; the click listener receives
     * BUTTON_POSITIVE or BUTTON_NEGATIVE as which, and the cancel listener covers back press or an
     * outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        // Negative button uses the same listener as the positive one.
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only while playing and our playlist is the service's; otherwise play shows.
     * The hidden button is GONE, so it takes no space.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean active = playing;
        if(playing) {
            active = this.serviceHoldsOurPlaylist();
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(active) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(active) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * audioCacheService.getString maps the uri to a file path, and only an existing file counts; a
     * missing service or an empty uri gives false.
     */
    private boolean isCached(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getString(uri)).exists();
    }

    /**
     * Example: with lastBadHtml null, any non-null uri counts as new; a uri equal to lastBadHtml
     * does not, and null never does.
     */
    private boolean isNewBadHtml(String badHtml) {
        return badHtml != null && !badHtml.equals(this.lastBadHtml);
    }

    /**
     * First step of the ringtone chain when the app may not write system settings. It saves code
     * and position and explains the need; OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult continues with requestRingtonePermission
     * if the permission was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio53422.this.pendingRequestCode = -1;
                        Radio53422.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings screen on this app's own entry; it
                        // must match the app's package name.
                        intent.setData(Uri.parse("package:com.mivorio.dev241278.app329489"));
                        Radio53422.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio53422.this.pendingRequestCode = -1;
                        Radio53422.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Radio53422.this.pendingRequestCode = -1;
                Radio53422.this.pendingTrackIndex = -1;
            }
        });
    }

    // Keeps the current track selection and player state when the service already holds an equivalent playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Works only with a service reference and a non-null list. When the service has no list
        // the new one is handed over as is; otherwise the two are compared and, if the service
        // holds another but equivalent list, its current track is located in the new list before
        // handing it over.
        int position = 0;
        if(this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if(current != null) {
                Playlist.checkInitialized();
                Playlist own = this.playlist;
                boolean same;
                // Our playlist equals the service's when it is the same object or every listed
                // field matches, from current index and played indices to items and name; a null
                // own list is never equal.
                if(own == current) {
                    same = true;
                } else if(own instanceof Playlist) {
                    Playlist other = (Playlist)own;
                    same = current.currentIndex == other.currentIndex && ObjectUtils.equal(current.sourceType, other.sourceType) && ObjectUtils.equal(current.title, other.title)
                            && ObjectUtils.equal(current.fileName, other.fileName) && ObjectUtils.equal(current.folder, other.folder)
                            && ObjectUtils.equal(current.playOrder, other.playOrder) && ObjectUtils.equal(current.shuffleOrder, other.shuffleOrder)
                            && ObjectUtils.equal(current.repeatMode, other.repeatMode) && ObjectUtils.equal(current.playedIndices, other.playedIndices)
                            && ObjectUtils.equal(current.items, other.items) && ObjectUtils.equal(current.name, other.name);
                } else {
                    same = false;
                }

                if(!same) {
                    // Leaving here also skips setPlaylist, so a service holding an unrelated list
                    // keeps it.
                    if(!current.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Index search, in order: the service list's own current index when its item
                    // is the service's current item; else the first item equal to the current
                    // item; else the first whose uri matches ignoring case; else -1. Example:
                    // current uri A.MP3 with items x.mp3 and a.mp3 whose other fields differ ends
                    // at index 1.
                    int index = current.getCurrentIndex();
                    found: {
                        if(index == -1 || !AudioItem.isSame(current.getItem(index), this.audioService.getCurrentItem())) {
                            AudioItem item = this.audioService.getCurrentItem();
                            if(item != null) {
                                byItem: {
                                    if(newPlaylist.items != null && item != null) {
                                        int size = newPlaylist.items.size();
                                        for(index = 0; index < size; index++) {
                                            if(item.equals(newPlaylist.items.get(index))) {
                                                break byItem;
                                            }
                                        }
                                    }

                                    index = -1;
                                }

                                if(index == -1) {
                                    String uri = item.uri;
                                    if(newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();
                                        for(; position < size; position++) {
                                            if(uri.equalsIgnoreCase(newPlaylist.items.get(position).uri)) {
                                                index = position;
                                                break found;
                                            }
                                        }
                                    }

                                    index = -1;
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }

                    // An index still -1 or out of range leaves the new list's current index as it
                    // was.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied into the new list whichever branch ran,
                // even when the lists were already equal.
                newPlaylist.state = this.audioService.getState();
            }

            // Also reached when the service had no list, so the new list is handed over in that
            // case too.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Ignores null and empty text.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    /**
     * -1 means no colour was supplied, so the text colour comes from the primary text colour of
     * the toolbar_theme attribute when that is set. The theme colour equals the text colour unless
     * toolbar_theme is set, in which case it is that theme's secondary text colour. The text
     * colour then tints the controls.
     */
    private void applyToolbarTheme(int toolbarTitleColor) {
        if(toolbarTitleColor == -1) {
            int toolbarTextColor = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(toolbarTextColor != 0) {
                this.toolbarTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTextColor));
            }
        } else {
            this.toolbarTextColor = toolbarTitleColor;
        }

        this.toolbarThemeColor = this.toolbarTextColor;
        int toolbarTextColor1 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(toolbarTextColor1 != 0) {
            this.toolbarThemeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTextColor1), this.toolbarTextColor);
        }

        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if(playButton != null) {
            // SRC_IN keeps each icon's shape and replaces its colours with the tint.
            playButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if(titleText != null) {
            titleText.setTextColor(this.toolbarTextColor);
        }

        TextView timeText = (TextView)this.findViewById(R.id.time_current);
        if(timeText != null) {
            timeText.setTextColor(this.toolbarTextColor);
        }

        ImageView stopButton = (ImageView)this.findViewById(R.id.stop);
        if(stopButton != null) {
            stopButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Needs external storage mounted read-write. Live streams are refused, and a phone ringtone
     * (TYPE_RINGTONE) is refused on devices without telephony. Otherwise the item, folder and type
     * are handed to SetRingtoneService, which answers with RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null and ends in the could-not-get-item
                // toast.
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev241278.app329489.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev241278.app329489.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev241278.app329489.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    private void setCurrentTimeText(String time) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }

    }

    /**
     * Makes position current on our list, then, only when the adapter has an item there and a
     * service reference exists, hands the list to the service and sends its play action with
     * TRACK_INDEX. The adapter's list is read because refreshPlaylistView gives the adapter this
     * same playlist.
     */
    private void playTrackAt(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // recyclerView is set in onCreate, so this must not run before it.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem currentItem = null;
        if(adapter != null) {
            currentItem = adapter.playlist != null ? adapter.playlist.getItem(position) : null;
        }

        if(currentItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setResumeEnabled(false);
            Intent serverIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serverIntent.putExtra("com.mivorio.dev241278.app329489.extra.TRACK_INDEX", position);
            this.startService(serverIntent);
            // Clearing the view reference makes the next updatePlaybackUi rewrite the title for
            // the new track.
            this.titleView = null;
            // audioService can outlive the binding, so a lost connection is rebound here;
            // onServiceConnected then refreshes the controls instead of the direct call.
            if(!this.serviceBound) {
                this.serviceBindPending = true;
                this.bindService(serverIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Only the three RingtoneManager types are valid; any other throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String ringtoneType;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneType = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneType = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneType = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return ringtoneType;
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        if(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Asks the playlist manager to rebuild the list. A descriptor for the asset path with the
     * current play order and repeat off is stored statically in the manager, then the EXPAND
     * intent names the resource arrays for track files, titles, descriptions and types plus the
     * save file, and asks for a save afterwards. PlaylistManagerReceiver handles the
     * PLAYLIST_EXPANDED or ERROR reply and stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent serverIntent = new Intent("com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio53422_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Radio53422/radio_playlist_329489_241278_53422";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = this.getClass().getName();
        // The descriptor is stored before the intent is sent, so it is in place whenever the
        // manager handles the request.
        Radio53422_PlaylistManager.setCurrentPlaylist(builder.build());
        serverIntent.putExtra("com.mivorio.dev241278.app329489.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53422_track_files);
        serverIntent.putExtra("com.mivorio.dev241278.app329489.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53422_track_titles);
        serverIntent.putExtra("com.mivorio.dev241278.app329489.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53422_track_descriptions);
        serverIntent.putExtra("com.mivorio.dev241278.app329489.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53422_track_types);
        serverIntent.putExtra("com.mivorio.dev241278.app329489.PlaylistManager.extra.FILENAME", "Radio53422_playlist.json");
        serverIntent.putExtra("com.mivorio.dev241278.app329489.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serverIntent);
        this.startRefreshSpinner();
    }

    /**
     * Binds the list to the RecyclerView, creating the adapter on first use, restores the saved
     * scroll row and, after a fresh create with a service at hand, may start the first track.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
            } else {
                PlaylistAdapter p = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(p != null) {
                    p.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                // listIndex is written by savePlaybackState; 0 when nothing was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // Example: a stopped service gives track 0; paused on another list also gives track 0;
            // paused on this list keeps the paused track. The flag is cleared in any case once a
            // list and a service are both present.
            if(this.needsPlaylistLoad && this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrackAt(0);
                }

                this.needsPlaylistLoad = false;
            }
        }

    }

    /**
     * Order of preference: our playlist's order, then the service's mode, then SEQUENTIAL. In
     * onCreate both are still null, so the asset-built list starts SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        Playlist.PlayOrder pm = null;
        if(pm == null) {
            if(this.playlist != null) {
                pm = this.playlist.playOrder;
            } else if(this.audioService != null) {
                pm = this.audioService.getPlaylistMode();
            } else {
                pm = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return pm;
    }

    /**
     * Stores the first fully visible row, the list's state name and its current index in this
     * activity's own preferences; refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            if(firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True whenever our playlist is the one loaded in the service, whether it is playing, paused
     * or stopped. Every UI update driven by the service checks it
     * first, so a service playing another activity's playlist never changes this screen.
     */
    private boolean serviceHoldsOurPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Removes the pending tick, marks the task stopped and leaves the label visible. Does nothing
     * while the time view has not been found yet.
     */
    private void stopTimeBlink() {
        if(this.blinkController != null && this.timeCurrentView != null) {
            PeriodicTask task = this.blinkController;
            task.handler.removeCallbacks(task.tickTask);
            task.running = false;
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps a second tick from being queued when several pause events arrive.
     */
    private void startTimeBlink() {
        if(this.blinkController != null) {
            PeriodicTask task = this.blinkController;
            if(!task.running) {
                task.handler.postDelayed(task.tickTask, task.intervalMs);
                task.running = true;
            }
        }
    }

    /**
     * Each entry carries its action as group id and the row position as item id, which
     * onContextItemSelected decodes. Nothing is added for a position outside the list.
     */
    @Override
    public final void onContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem currentItem = this.playlist.getItem(position);
            if(currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                // Track info is offered only for a real item; the other entries still appear under
                // a generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check setAsRingtone makes for
            // TYPE_RINGTONE.
            if(this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position >= 0) {
            this.playTrackAt(position);
            Analytics.trackEvent("Radio", "Play", "Radio53422");
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.matches(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not used; canWriteSettings is asked again instead, and if granted with a
     * request pending the chain goes on to the storage check, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                // Both pending values must be set; a -1 in either ends the chain silently.
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop go to the service as intents; previous and
     * next go through the service only when it holds our list, otherwise only our playlist's
     * selection moves and the list is redrawn; shuffle toggles the order and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                // Play hands our list to the service first, replacing whatever list it held.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent serverIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // With no playlist, index 0 is sent; otherwise the current index goes as is,
                    // including -1.
                    int trackIndex = 0;
                    if(this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    serverIntent.putExtra("com.mivorio.dev241278.app329489.extra.TRACK_INDEX", trackIndex);
                    serverIntent.putExtra("com.mivorio.dev241278.app329489.extra.PLAYER_TYPE", 3);
                    this.startService(serverIntent);
                    Analytics.trackEvent("Radio", "Play", "Radio53422");
                }
            } else if(id == R.id.pause) {
                // Pause and stop are sent whatever list the service holds.
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                if(this.serviceHoldsOurPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.serviceHoldsOurPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                Playlist.PlayOrder pmode = this.getPlaylistMode();
                if(pmode == Playlist.PlayOrder.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // A missing playlist counts as OFF, so the first press asks for ONE_TRACK.
                Playlist.RepeatMode rmode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(rmode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * Group id chooses the action and item id is the row position set by onContextMenu; -1 or an
     * unknown group goes to the superclass. Ringtone, notification and alarm go through the
     * write-settings screen when needed, then the storage permission, then setAsRingtone.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean taken;
        int position = item.getItemId();
        if(position != -1) {
            switch(item.getGroupId()) {
                case 1:
                    // When writing settings is not allowed the chain starts at the settings
                    // screen; onActivityResult later continues with requestRingtonePermission
                    // using the same code and position.
                    if(this.ringtoneAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if(this.shareAllowed) {
                        String nowPlayingText = "";
                        android.content.Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem item1 = this.playlist.getItem(position);
                            if(item1 != null) {
                                nowPlayingText = this.describeNowPlaying(item1);
                                // describeNowPlaying fills listening_to even for an item without
                                // text, so this fallback to the screen title applies only if that
                                // formatted text comes out empty.
                                if(nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Marks the item and shows progress dialog 3; onPrepareDialog then starts the
                // metadata fetch for pendingTrack.
                case 6:
                    if(this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if(item2 != null) {
                            item2.type.isLiveStream();
                            this.pendingTrack = item2;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live item through the bound cache
                // service or, without it, through a DOWNLOAD intent; 11 asks for autoplay, as true
                // in the third downloadFile argument or the AUTOPLAY extra, and is counted as a
                // play, 12 does neither.
                case 11:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(track.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241278.app329489.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241278.app329489.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev241278.app329489.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }

                            Analytics.trackEvent("Radio", "Play", "Radio53422");
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(track.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241278.app329489.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241278.app329489.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev241278.app329489.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Sends FileDownloader a CANCEL for the uri only when the cache reports it
                // DOWNLOADING; queued and other entries are left alone. Needs the bound cache
                // service.
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if(track != null) {
                            AudioCacheService service = this.audioCacheService;
                            String uri = track.uri;
                            if(service.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheStatus status = service.cache.getType(uri);
                                if(status != CacheItem.CacheStatus.QUEUED && status == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.mivorio.dev241278.app329489.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.mivorio.dev241278.app329489.extra.FROM_URI", uri);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    this.playTrackAt(position);
                    Analytics.trackEvent("Radio", "Play", "Radio53422");
                    break;
                case 15:
                    this.playTrackAt(position);
                    Analytics.trackEvent("Radio", "Play", "Radio53422");
                    break;
                // Pause and stop act only when the service holds our list and the row is its
                // current track.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setResumeEnabled(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setResumeEnabled(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // For the current track the player is released first; in both cases 0 is stored
                // for the uri through putInt when the cache service is bound. The list is redrawn
                // only if something changed. Example: another row with no cache service changes
                // nothing.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setResumeEnabled(false);
                            this.audioService.releasePlayer();
                            if(this.audioCacheService != null) {
                                this.audioCacheService.putInt(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.putInt(this.playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file for the item, directly or through a DELETE intent when
                // the cache service is not bound.
                case 19:
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(position);
                        if(selected != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteFile(selected.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev241278.app329489.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev241278.app329489.extra.FROM_URI", selected.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Any handled group reports true, even when its guards let nothing happen.
            taken = true;
        } else {
            taken = super.onContextItemSelected(item);
        }

        return taken;
    }

    /**
     * Inflates the radio controls into the stub and wires their buttons, sets up the list, finds
     * this class's activity index, restores dialog and status state, then starts or reuses a
     * playlist load and finally applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Radio53422_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and kept; all three send clicks to onClick.
        ImageButton play;
        if(this.playButton == null) {
            play = (ImageButton)this.findViewById(R.id.play);
            this.playButton = play;
        }

        play = this.playButton;
        if(play != null) {
            play.setOnClickListener(this);
        }

        ImageButton pause;
        if(this.pauseButton == null) {
            pause = (ImageButton)this.findViewById(R.id.pause);
            this.pauseButton = pause;
        }

        pause = this.pauseButton;
        if(pause != null) {
            pause.setOnClickListener(this);
        }

        ImageButton stop;
        if(this.stopButton == null) {
            stop = (ImageButton)this.findViewById(R.id.stop);
            this.stopButton = stop;
        }

        stop = this.stopButton;
        if(stop != null) {
            stop.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The array holds names relative to the package: an entry Radio53422, prefixed with the
        // package name and a dot, equals this class's name and gives its index.
        if(this.activityIndex == -1) {
            String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String prefix = this.getPackageName() + ".";
            int index = -1;
            for(int i = 0; i < classNames.length; i++) {
                if(className.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }

            this.activityIndex = index;
        }

        boolean needUpdate = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // needUpdate holds when a track info fetch was under way or its dialog was open before
            // recreation.
            needUpdate = this.pendingTrack != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title back at once, before any service broadcast arrives.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh create may auto-start track 0.
        this.needsPlaylistLoad = savedInstanceState == null;
        // A load already in progress is not requested again; its result arrives through
        // PlaylistManagerReceiver.
        if(!Radio53422_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if(this.playlistExpandable) {
                this.refreshNeeded = true;
                // A saved playlist up to one day old is reused. The age limit is 0 when a track
                // info dialog is being restored.
                long maxAge = 0L;
                if(!this.showingTrackInfo && !needUpdate) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                // The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
                // the receiver expand the list instead.
                Intent serverIntent = new Intent("com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.action.LOAD", null, this, Radio53422_PlaylistManager.class);
                serverIntent.putExtra("com.mivorio.dev241278.app329489.PlaylistManager.extra.FILENAME", "Radio53422_playlist.json");
                serverIntent.putExtra("com.mivorio.dev241278.app329489.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(serverIntent);
            } else {
                // Not expandable: the list is built synchronously from the asset folder and shown
                // at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Radio53422/radio_playlist_329489_241278_53422";
                Playlist.Builder assetBuilder = builder.loadAssets(this);
                assetBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                assetBuilder.playOrder = this.getPlaylistMode();
                assetBuilder.repeatMode = Playlist.RepeatMode.OFF;
                assetBuilder.className = this.getClass().getName();
                this.playlist = assetBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // The expandable flags are computed here only without saved state, because otherwise
            // onCreate already restored them.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.refreshNeeded = this.playlistExpandable;
            }

            if(Radio53422_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AppSession.start();
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme for theme colours; onToolbarSwatchReady can repaint later with
        // a swatch colour.
        this.applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: 2 is the track info, 3 the indeterminate progress shown while info loads.
     * Each is built once and reused, onPrepareDialog refreshes it before each show, and
     * removeDialog discards one so the next show rebuilds it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch(id) {
            case 2:
                // The inflated view is kept so updateTrackInfoView and onSaveInstanceState can
                // reach its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                result = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio53422.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Radio53422.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if(Radio53422.this.trackInfoTask != null) {
                            // Cancelling stops the fetch with interruption and removes the dialog,
                            // so a later request builds a fresh one; without a running task the
                            // dialog just closes.
                            Radio53422.this.trackInfoTask.cancel(true);
                            Radio53422.this.trackInfoTask = null;
                            Radio53422.this.pendingTrack = null;
                            Radio53422.this.removeDialog(3);
                        }

                    }
                });
                result = progress;
                break;
            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only while
     * refreshNeeded, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressPending) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any running fetch and drops references; both services were already unbound in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrack = null;
        this.audioService = null;
    }

    /**
     * Share builds its text from the service when it has a track, from our playlist's current item
     * otherwise, and falls back to the screen title. Refresh saves the scroll row and expands the
     * list, and the mode items change order or repeat without a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                String trackStatus;
                android.content.Intent shareIntent;
                if(this.audioService != null && this.audioService.hasTrack()) {
                    trackStatus = this.audioService.getNowPlayingText();
                    // The service text is used unless it is empty or equals the no_track
                    // placeholder. Example: service text Tune with a shareable item at uri u gives
                    // listening_to of Tune, a space, then u.
                    if(trackStatus != null && trackStatus.length() > 0 && !trackStatus.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, trackStatus);
                    }

                    AudioItem item1 = this.audioService.getCurrentItem();
                    if(item1 != null && item1.isShareable()) {
                        if(nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + item1.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.describeNowPlaying(this.playlist.getCurrentItem());
                }

                if(nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                Analytics.trackEvent("Radio", "Refresh", "Radio53422");
                Analytics.trackResult("Radio", "Refresh", (String)null);
                handled = true;
                break;
            // handled stays false, so these items also reach super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.PlayOrder.SHUFFLE, (String)null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, (String)null);
                handled = false;
                break;
            // Repeat items need a playlist; without one the item falls through to the superclass.
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Every trip to the background records the scroll row and playlist state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainedInstance = false;
    }

    /**
     * Dialog 2 is refreshed from the trackInfo texts; dialog 3 starts the fetch for pendingTrack.
     * Live streams use MetadataFetchTask only when isNewBadHtml says the uri is new and otherwise
     * show the dialog without metadata; assets open a file descriptor for MetadataTask; other
     * items use MetadataLoadTask with the uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo) {
                this.updateTrackInfoView();
            }
        } else if(id == 3) {
            final AudioItem item = this.pendingTrack;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.isNewBadHtml(item.uri)) {
                        this.pendingTrack = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new ShowTrackInfoCallback(this, item));
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    this.pendingTrack = item;
                    MetadataListener listener = new TrackInfoMetadataListener(this, item);
                    if(item.isAsset()) {
                        MetadataTask assetTask = new MetadataTask(listener);
                        this.trackInfoTask = assetTask;

                        try {
                            String fromUri = item.uri;
                            String folder = this.playlist.folder;
                            String assetFile = fromUri;
                            // Example: folder music and uri a.mp3 give music/a.mp3; a null or
                            // empty folder leaves the uri alone. this.playlist must be set at this
                            // point.
                            if(folder != null && !"".equals(folder)) {
                                assetFile = folder + "/" + fromUri;
                            }

                            assetTask.execute(this.getAssets().openFd(assetFile));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            if(this.handler != null) {
                                this.handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        MetadataLoadTask loadTask = new MetadataLoadTask(listener);
                        this.trackInfoTask = loadTask;
                        loadTask.execute(item.uri);
                    }
                }
            } else {
                if(this.handler != null) {
                    this.handler.post(new UnableToGetTrackInfoRunnable(this));
                }

                Analytics.trackResult("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }

    }

    /**
     * Fills the track info view from the trackInfo* fields; onPrepareDialog(2) and the metadata
     * callbacks share it. Each empty section has its heading, divider and text set to GONE so
     * no blank rows remain.
     */
    void updateTrackInfoView() {
        TextView textView;
        View trackView;
        View view1;
        TextView textView1;
        // Nothing happens before onCreateDialog has inflated the view.
        if(this.trackInfoView != null) {
            textView1 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(textView1 != null) {
                if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    textView1.setText(this.trackInfoTitle);
                } else {
                    textView1.setText(this.getString(R.string.track_has_no_title));
                }
            }

            view1 = this.trackInfoView.findViewById(R.id.artist_heading);
            trackView = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(view1 != null) {
                    view1.setVisibility(View.VISIBLE);
                }

                if(trackView != null) {
                    trackView.setVisibility(View.VISIBLE);
                }

                if(textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(view1 != null) {
                    view1.setVisibility(View.GONE);
                }

                if(trackView != null) {
                    trackView.setVisibility(View.GONE);
                }

                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view1 = this.trackInfoView.findViewById(R.id.album_heading);
            trackView = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(view1 != null) {
                    view1.setVisibility(View.VISIBLE);
                }

                if(trackView != null) {
                    trackView.setVisibility(View.VISIBLE);
                }

                if(textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(view1 != null) {
                    view1.setVisibility(View.GONE);
                }

                if(trackView != null) {
                    trackView.setVisibility(View.GONE);
                }

                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view1 = this.trackInfoView.findViewById(R.id.year_heading);
            trackView = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(view1 != null) {
                    view1.setVisibility(View.VISIBLE);
                }

                if(trackView != null) {
                    trackView.setVisibility(View.VISIBLE);
                }

                if(textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(view1 != null) {
                    view1.setVisibility(View.GONE);
                }

                if(trackView != null) {
                    trackView.setVisibility(View.GONE);
                }

                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view1 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            trackView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(view1 != null) {
                    view1.setVisibility(View.VISIBLE);
                }

                if(trackView != null) {
                    trackView.setVisibility(View.VISIBLE);
                }

                if(textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(view1 != null) {
                    view1.setVisibility(View.GONE);
                }

                if(trackView != null) {
                    trackView.setVisibility(View.GONE);
                }

                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view1 = this.trackInfoView.findViewById(R.id.description_heading);
            trackView = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if(view1 != null) {
                    view1.setVisibility(View.VISIBLE);
                }

                if(trackView != null) {
                    trackView.setVisibility(View.VISIBLE);
                }

                if(textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(sv != null) {
                        // Posted so the scroll runs after the new text is laid out; ScrollView
                        // clamps scrollTo to its content height, which could still be the old one.
                        sv.post(new Runnable() {
                            public final void run() {
                                sv.scrollTo(0, Radio53422.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(view1 != null) {
                    view1.setVisibility(View.GONE);
                }

                if(trackView != null) {
                    trackView.setVisibility(View.GONE);
                }

                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Starts the next track info dialog at the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
        if(this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                sv.scrollTo(0, 0);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestRingtonePermission. An empty grant array means the request was
     * interrupted and counts as denied. The pending pair is cleared for every code, including ones
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * AppSession.refresh runs on each return from a stop only when the list comes from the
     * playlist manager.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AppSession.refresh();
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog texts and flags under the keys onCreate reads. The scroll position is
     * taken from the live view only while the dialog is showing, and pendingTrack is written only
     * when set, so a restore without it yields null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the default play mode, binds the audio service once, binds the cache service on every
     * start, registers the audio, ringtone and playlist receivers if absent, then refreshes the
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Skipped while a bind is already bound or pending.
        if(!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev241278.app329489.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241278.app329489.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache connection is bound unconditionally because onStop unbinds it unconditionally.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);

        IntentFilter audioFilter;
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // clears it, so one start never registers a receiver twice.
        if(this.audioReceiver == null) {
            audioFilter = new IntentFilter("com.mivorio.dev241278.app329489.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev241278.app329489.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev241278.app329489.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev241278.app329489.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev241278.app329489.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        IntentFilter ringtoneFilter;
        if(this.ringtoneReceiver == null) {
            ringtoneFilter = new IntentFilter("com.mivorio.dev241278.app329489.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev241278.app329489.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistReceiver == null) {
            ringtoneFilter = new IntentFilter("com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ringtoneFilter.addAction("com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ringtoneFilter.addAction("com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ringtoneFilter.addAction("com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ringtoneFilter.addAction("com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.broadcast.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Radio53422.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, ringtoneFilter);
            }
        }

        // audioService can still hold the reference from an earlier start, since onStop does not
        // clear it, so the controls may update before the new connection arrives.
        this.updatePlaybackUi();
    }

    /**
     * Saves the expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters the receivers, then forgets cached views and stops the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Radio53422_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        this.unbindService(this.cacheServiceConnection);

        if(this.serviceBound || this.serviceBindPending) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }

        if(this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Forgetting these views makes the title refresh on the next updatePlaybackUi and the seek
        // bar be looked up again.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * vibrant -1 keeps the current controls background; light goes to applyToolbarTheme, where -1
     * means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int light) {
        if(vibrant != -1) {
            this.toolbarColor = vibrant;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(light);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * audio_main has to provide the music_controls stub and the recycler that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Shows the progress action view on the refresh item or, before that item exists, leaves
     * progressPending set for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    /**
     * Clears any pending request too, so a later menu creation does not start a spinner.
     */
    void stopRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View)null);
        }

        this.progressPending = false;
    }

    /**
     * Does nothing unless the service holds our list. Then it sets the title if the view is not
     * cached yet, writes the position, starts the one-second poll while playing, and shows play or
     * pause.
     */
    private void updatePlaybackUi() {
        if(this.audioService != null && this.serviceHoldsOurPlaylist()) {
            if(this.audioService.hasTrack()) {
                if(this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if(position != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.setCurrentTimeText("0:00");
                }

                // Each call while playing queues another poll run.
                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            boolean playing = this.audioService.isPlaying();
            this.updatePlayPauseVisibility(playing);
        }

    }

    /**
     * Hands this.playlist to the manager statically and asks it to save to
     * Radio53422_playlist.json; the PLAYLIST_SAVED answer needs no action.
     */
    private void savePlaylistFile() {
        Intent serverIntent = new Intent("com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.action.SAVE", null, this, Radio53422_PlaylistManager.class);
        serverIntent.putExtra("com.mivorio.dev241278.app329489.PlaylistManager.extra.FILENAME", "Radio53422_playlist.json");
        Radio53422_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serverIntent);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR answers of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev241278.app329489.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241278.app329489.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED both adopt the manager's list with repeat
     * OFF and the current order, sync it with the service, redraw and refresh the controls; LOADED
     * also saves it, EXPANDED stops the spinner. NOT_LOADED starts an expand, SAVED is ignored,
     * and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String expandStatus;
            PlaylistErrorType pt;
            boolean playerActive = true;
            String action = intent.getAction();
            if("com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playerActive is decided against the old list. Example: no service gives false; a
                // service with no list or with an equal list gives true; a service holding a
                // different list gives false, so that list is not replaced.
                if(Radio53422.this.audioService == null || Radio53422.this.audioService.getPlaylist() != null && !Radio53422.this.audioService.getPlaylist().isSameAs(Radio53422.this.playlist)) {
                    playerActive = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The order is read before the list is replaced, so the new list takes the old
                // list's order, or the service's, or SEQUENTIAL when neither exists.
                Playlist.PlayOrder pm = Radio53422.this.getPlaylistMode();
                Playlist p = Radio53422_PlaylistManager.getCurrentPlaylist();
                if(p != null) {
                    Radio53422.this.playlist = p;
                    Radio53422.this.playlist.repeatMode = repeatMode;
                    Radio53422.this.playlist.playOrder = pm;
                    // Syncing copies the service's current track and state into the new list
                    // before the adapter draws it.
                    Radio53422.this.syncWithServicePlaylist(Radio53422.this.playlist);
                    Radio53422.this.refreshPlaylistView();
                    Radio53422.this.savePlaylistFile();
                    if(playerActive) {
                        Radio53422.this.audioService.setPlaylist(Radio53422.this.playlist);
                        Radio53422.this.audioService.playerType = 3;
                    }

                    Radio53422.this.updatePlaybackUi();
                    if(Radio53422.this.audioService != null && Radio53422.this.serviceHoldsOurPlaylist()
                            && Radio53422.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio53422.this.startTimeBlink();
                    }
                }
            } else if("com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio53422.this.expandPlaylist();
            } else if("com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Radio53422.this.audioService == null || Radio53422.this.audioService.getPlaylist() != null && !Radio53422.this.audioService.getPlaylist().isSameAs(Radio53422.this.playlist)) {
                    playerActive = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder pm = Radio53422.this.getPlaylistMode();
                Playlist p = Radio53422_PlaylistManager.getCurrentPlaylist();
                if(p != null) {
                    Radio53422.this.playlist = p;
                    Radio53422.this.playlist.repeatMode = repeatMode;
                    Radio53422.this.playlist.playOrder = pm;
                    Radio53422.this.syncWithServicePlaylist(Radio53422.this.playlist);
                    Radio53422.this.refreshPlaylistView();
                    if(playerActive) {
                        Radio53422.this.audioService.setPlaylist(Radio53422.this.playlist);
                        Radio53422.this.audioService.playerType = 3;
                    }

                    Radio53422.this.updatePlaybackUi();
                    if(Radio53422.this.audioService != null && Radio53422.this.serviceHoldsOurPlaylist()
                            && Radio53422.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio53422.this.startTimeBlink();
                    }
                }

                Radio53422.this.stopRefreshSpinner();
            } else if(!"com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if("com.mivorio.dev241278.app329489.Radio53422.PlaylistManager.broadcast.ERROR".equals(action)) {
                    expandStatus = intent.getStringExtra("com.mivorio.dev241278.app329489.PlaylistManager.extra.STATUS");
                    if(expandStatus != null) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // PlaylistErrorType constant.
                        pt = PlaylistErrorType.valueOf(expandStatus);
                        switch(pt) {
                            case ERROR_EXPANDING:
                                Radio53422.this.stopRefreshSpinner();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Reconciles the audio cache entries with the playlist and the player's current state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; every read of the activity's list and
         * services in doInBackground goes through it.
         */
        Radio53422 activity;

        /**
         * Runs off the UI thread, walking the playlist until cancelled. With a service, each cache
         * entry is checked and its status set to match the player; without one, only stale cached
         * flags are cleared. Returns whether anything was written, so onPostExecute redraws at
         * most once.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changeMade = false;
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts as ready, since only the file's existence is
                // checked.
                boolean storageReady = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean connected = ConnectionUtils.isConnected();
                if(this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentAudioItem;
                    // When the service holds another list, AudioItem.empty() is taken as the
                    // current item, and the later checks also require isCurrentPlaylist.
                    if(isCurrentPlaylist) {
                        currentAudioItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem;
                            // Uris are compared after normalizeUri and ignoring case; a null uri
                            // on either side means not current.
                            if(currentAudioItem != null && item.uri != null && currentAudioItem.uri != null) {
                                isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentAudioItem.uri));
                            } else {
                                isCurrentItem = false;
                            }

                            if(this.activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A cached flag is cleared when storage is not ready or the file
                                // is gone. Example: with storage unmounted every cached entry is
                                // reset to false.
                                if(cacheItem.cached && !(storageReady && this.activity.isCached(uri))) {
                                    this.activity.audioCacheService.putBoolean(uri, false);
                                    changeMade = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // A QUEUED entry is started only with a connection and a
                                // downloadable, non-live item; otherwise PLAYING or STREAMING on
                                // anything but the current item becomes STOPPED.
                                if(connected && status == CacheItem.CacheStatus.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setType(uri, CacheItem.CacheStatus.STOPPED);
                                    changeMade = true;
                                }
                            }

                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // unchanged. Each write counts as a change even if the value was
                            // already there.
                            if(isCurrentPlaylist && isCurrentItem) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setType(uri, CacheItem.CacheStatus.STREAMING);
                                        changeMade = true;
                                    } else {
                                        this.activity.audioCacheService.setType(uri, CacheItem.CacheStatus.PLAYING);
                                        changeMade = true;
                                    }
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setType(uri, CacheItem.CacheStatus.PAUSED);
                                    changeMade = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.audioCacheService.contains(uri) && this.activity.audioCacheService.getItem(uri).cached
                                    && !(storageReady && this.activity.isCached(uri))) {
                                this.activity.audioCacheService.putBoolean(uri, false);
                                changeMade = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return new Boolean(changeMade);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; redraws the whole list once when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean success = (Boolean)result;
            if(!this.isCancelled() && success.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls, ignoring all of them while the service
     * holds another screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Radio53422.this.serviceHoldsOurPlaylist()) {
                if("com.mivorio.dev241278.app329489.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev241278.app329489.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant: valueOf throws
                    // IllegalArgumentException for an unknown name and NullPointerException when
                    // the extra is missing.
                    switch(AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if(Radio53422.this.audioService != null) {
                                Radio53422.this.setTrackTitle(Radio53422.this.audioService.getNowPlayingText());
                            }

                            // Passing true still shows play instead of pause unless
                            // serviceHoldsOurPlaylist holds.
                            Radio53422.this.updatePlayPauseVisibility(true);
                            Radio53422.this.stopTimeBlink();
                            if(Radio53422.this.seekBar != null) {
                                Radio53422.this.seekBar.setProgress(0);
                            }

                            Radio53422.this.setCurrentTimeText("0:00");
                            break;
                        // Paused shows play and starts blinking the elapsed time.
                        case Paused:
                            Radio53422.this.updatePlayPauseVisibility(false);
                            Radio53422.this.startTimeBlink();
                            break;
                        // Playing refreshes the controls, which queues the one-second poll, and
                        // stops the blink.
                        case Playing:
                            Radio53422.this.updatePlaybackUi();
                            Radio53422.this.updatePlayPauseVisibility(true);
                            Radio53422.this.stopTimeBlink();
                            break;
                        // Stopped resets position and buttons; the title is blanked unless it
                        // already reads no_track.
                        case Stopped:
                            if(Radio53422.this.seekBar == null) {
                                Radio53422.this.seekBar = (SeekBar)Radio53422.this.findViewById(R.id.seekbar);
                            }

                            if(Radio53422.this.seekBar != null) {
                                Radio53422.this.seekBar.setProgress(0);
                            }

                            Radio53422.this.setCurrentTimeText("0:00");
                            Radio53422.this.updatePlayPauseVisibility(false);
                            Radio53422.this.stopTimeBlink();
                            if(Radio53422.this.statusText != null && !Radio53422.this.statusText.equals(Radio53422.this.getString(R.string.no_track))) {
                                Radio53422.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so its rows can reflect the new
                    // state.
                    RecyclerView.Adapter adapter = Radio53422.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev241278.app329489.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Radio53422.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev241278.app329489.extra.SEEK_POSITION", 0);
                        Radio53422.this.seekBar.setProgress(seekPosition);
                        Radio53422.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev241278.app329489.extra.SEEK_POSITION", 0);
                        Radio53422.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if("com.mivorio.dev241278.app329489.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.NOW_PLAYING_TEXT");
                    if(nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Radio53422.this.getString(R.string.no_track);
                    } else if(Radio53422.this.audioService != null && Radio53422.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio53422.this.statusText != null && !Radio53422.this.statusText.equals(Radio53422.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }

                    Radio53422.this.setTrackTitle(nowPlaying);
                } else if(!"com.mivorio.dev241278.app329489.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev241278.app329489.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Radio53422.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }
}
