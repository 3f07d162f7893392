/*
 * Keeps an audio cache map inside an Android service and hands the actual work to other services
 * through intents and broadcasts. Requests arrive as start-command actions or as direct calls.
 * Downloads go to FileDownloader, saving to AudioCacheSaver and loading to AudioCacheLoader, and
 * each reports back through a broadcast caught by one of the three inner receivers. Those
 * receivers update item status in the shared cache field and re-broadcast the results under
 * AudioCache actions. A finished load replaces the map and onDestroy clears it, so each delegating
 * CacheStore method checks it for null.
 */
package com.mivorio.dev241278.app329489;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore itself so bound clients can use the service as the cache, even though the
 * map behind it can be swapped while they hold the service.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * The map every operation works on; a LOADED broadcast replaces it with the map read from disk
     * and onDestroy sets it to null, so a reference taken earlier can go stale.
     */
    CacheStore cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the last file whose load completed; onDestroy saves back to it, and while it is
     * still empty saveCache ignores that call and nothing is written.
     */
    String loadedFileName = "";
    /**
     * Name of the save now running, or empty when idle; saveCache skips a repeat request for the
     * same name and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Same role for loads: loadCache skips a repeat request for this name and the loader receiver
     * acts only on results that carry it.
     */
    private String loadingFileName;
    private boolean isSaving;
    private boolean isLoading;
    /**
     * A load to start once the running save reports back; each saver result starts it and then
     * empties it, and loadCache also empties it when it starts that same file itself.
     */
    String pendingLoadFileName = "";
    /**
     * Outside listener told of each item status change after the service's own broadcast; it is
     * kept here rather than on the map, so it survives the map being replaced.
     */
    private CacheListener listener;
    private final Handler mainHandler = new Handler();

    /**
     * Reuses an existing local copy of a URI or queues a download, returning true when either path
     * was taken. It returns false when there is no map or the URI is empty, or when there is no
     * connection and no reusable copy. Example: with overwrite false and a cached entry whose file
     * exists, the item goes READY and ALREADY_IN_CACHE is broadcast with the stored path and
     * autoplay flag, and no network check happens.
     */
    public final boolean downloadFile(final String fromUri, final boolean overwrite, final boolean autoplay) {
        if (cache != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                // With overwrite set, or with a cached entry whose file is gone from disk, control
                // falls through to a fresh download below.
                if (!overwrite && cache.isCached(fromUri)) {
                    final String toFile = cache.getString(fromUri);
                    if (new File(toFile).exists()) {
                        cache.setType(fromUri, CacheItem.CacheStatus.READY);
                        final Intent downloadIntent = new Intent();
                        downloadIntent.setAction("com.mivorio.dev241278.app329489.AudioCache.broadcast.ALREADY_IN_CACHE");
                        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadIntent.putExtra("com.mivorio.dev241278.app329489.extra.FROM_URI", fromUri);
                        downloadIntent.putExtra("com.mivorio.dev241278.app329489.extra.TO_PATH", toFile);
                        downloadIntent.putExtra("com.mivorio.dev241278.app329489.extra.AUTOPLAY", autoplay);
                        sendBroadcast(downloadIntent);
                        return true;
                    }
                }
                // The entry gets its QUEUED status and target path before FileDownloader starts;
                // the receiver below drops result broadcasts for URIs the map does not contain.
                if (ConnectionUtils.isConnected()) {
                    cache.setType(fromUri, CacheItem.CacheStatus.QUEUED);
                    (new File(cache.getDirectory())).mkdirs();
                    // getAlias yields the local path, which is stored under the URI so that
                    // getString returns it to the downloader below and to later calls.
                    final String toFile = cache.getAlias(fromUri);
                    cache.putString(fromUri, toFile);
                    final Intent downloadService = new Intent(this, FileDownloader.class);
                    downloadService.putExtra("com.mivorio.dev241278.app329489.extra.FROM_URI", fromUri);
                    downloadService.putExtra("com.mivorio.dev241278.app329489.extra.TO_PATH", cache.getString(fromUri));
                    downloadService.putExtra("com.mivorio.dev241278.app329489.extra.ACCEPT_HEADER", "audio/*");
                    downloadService.putExtra("com.mivorio.dev241278.app329489.extra.AUTOPLAY", autoplay);
                    // The downloader always gets OVERWRITE false; the caller's overwrite flag only
                    // decides whether the cached copy above is reused.
                    downloadService.putExtra("com.mivorio.dev241278.app329489.extra.OVERWRITE", false);
                    final ArrayList<String> unacceptableTypes = (new ArrayList<>());
                    unacceptableTypes.add("text/html");
                    downloadService.putStringArrayListExtra("com.mivorio.dev241278.app329489.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    startService(downloadService);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts removing the local copy of a cached URI and returns true as soon as the URI is found
     * cached, before the deletion finishes; the outcome arrives only as a DELETED or ERROR
     * broadcast. It returns false when there is no map, the URI is empty, there is no connection,
     * or the URI is not cached.
     */
    public final boolean deleteFile(final String fromUri) {
        if (cache != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (ConnectionUtils.isConnected()) {
                    if (cache.isCached(fromUri)) {
                        final String toFile = cache.getString(fromUri);
                        // An empty stored path still returns true but changes nothing.
                        if (toFile != null && toFile.length() > 0) {
                            if ((new File(toFile)).exists()) {
                                (new DeleteFileTask(new DeleteFileTask.DeleteListener() {
                                    @Override
                                    public void onDeleteFinished(final boolean success) {
                                        // On success, the boolean entry that a finished download
                                        // set to true goes back to false and the item returns to
                                        // READY before DELETED carries the URI and former path.
                                        if (success) {
                                            cache.putBoolean(fromUri, false);
                                            cache.setType(fromUri, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(fromUri, toFile);
                                        }
                                        else {
                                            // On failure, status and the boolean entry stay as
                                            // they were and the error message names the path.
                                            broadcastError(fromUri, getString(R.string.unable_to_delete_file, toFile));
                                        }
                                    }
                                })).execute(toFile);
                            }
                            else {
                                // When the file is already gone, the entry is reset the same way
                                // as after a successful delete, but no broadcast is sent.
                                cache.putBoolean(fromUri, false);
                                cache.setType(fromUri, CacheItem.CacheStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(final String aliased) {
        // From here, each CacheStore method delegates to the current map; once onDestroy has
        // cleared it, each returns a neutral value (empty item, empty string, false or NONE) or
        // does nothing.
        return (cache != null) ? cache.getItem(aliased) : CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    @Override
    public final void setListener(final CacheListener listener) {
        // The listener is held by the service, not passed to the map; the forwarding listener
        // installed on the map in onCreate and after each load calls it.
        this.listener = listener;
    }

    @Override
    public final boolean contains(final String aliased) {
        return (cache != null) && cache.contains(aliased);
    }

    @Override
    public final boolean remove(final String aliased) {
        return (cache != null) && cache.remove(aliased);
    }

    @Override
    public final void putInt(final String key, final int value) {
        if (cache != null) {
            cache.putInt(key, value);
        }
    }

    @Override
    public final boolean isCached(final String aliased) {
        return (cache != null) && cache.isCached(aliased);
    }

    @Override
    public final void putItem(final String s, final int contentLength, final CacheItem.CacheStatus cacheStatus) {
        if (cache != null) {
            cache.putItem(s, contentLength, cacheStatus);
        }
    }

    @Override
    public final void setType(final String s, final CacheItem.CacheStatus cacheStatus) {
        if (cache != null) {
            cache.setType(s, cacheStatus);
        }
    }

    @Override
    public final CacheItem.CacheStatus getType(final String aliased) {
        return (cache != null) ? cache.getType(aliased) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final void putString(final String s, final String value) {
        if (cache != null) {
            cache.putString(s, value);
        }
    }

    @Override
    public final void putBoolean(final String s, final boolean value) {
        if (cache != null) {
            cache.putBoolean(s, value);
        }
    }

    @Override
    public final String getString(final String aliased) {
        return (cache != null) ? cache.getString(aliased) : "";
    }

    @Override
    public final String getPath(String aliased) {
        return (cache != null) ? cache.getPath(aliased) : "";
    }

    @Override
    public final String getAlias(String fileName) {
        return (cache != null) ? cache.getAlias(fileName) : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a LocalBinder wrapping this service and call the CacheStore methods
        // above on it directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    /**
     * Dispatches each start intent by its action; START and SET_ITEM only make sure the service
     * exists. SAVE_CACHE and LOAD_CACHE fall back to the same default file name when the FILENAME
     * extra is missing or empty, so by default a load reads what a save wrote.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev241278.app329489.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.mivorio.dev241278.app329489.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.dev241278.app329489_cache.dat";
            }
            saveCache(fileName);
        }
        else if (action.equals("com.mivorio.dev241278.app329489.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.dev241278.app329489_cache.dat";
            }
            loadCache(fileName);
        }
        else if (action.equals("com.mivorio.dev241278.app329489.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.mivorio.dev241278.app329489.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev241278.app329489.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev241278.app329489.extra.AUTOPLAY", false);
            // The boolean result is dropped here; callers started this way learn the outcome only
            // from broadcasts.
            downloadFile(fromUri, overwrite, autoplay);
        }
        else if (action.equals("com.mivorio.dev241278.app329489.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.FROM_URI");
            deleteFile(fromUri);
        }
        // START_NOT_STICKY means Android does not recreate the service after killing it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // A missing map or the shared EMPTY instance is replaced first, so the listener below is
        // not attached to that shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Each status change the map reports becomes a STATUS_CHANGE broadcast and is then passed
        // to the outside listener, if one is set.
        cache.setListener(new CacheStore.CacheListener() {
            @Override
            public void onItemChanged(final String aliased, final CacheItem.CacheStatus cacheStatus) {
                broadcastStatusChange(aliased, cacheStatus);
                if (listener != null) {
                    listener.onItemChanged(aliased, cacheStatus);
                }
            }
        });
        // Each receiver is created and registered only while its field is null, so this instance
        // never registers the same receiver twice; onDestroy nulls the fields after unregistering.
        if (downloaderReceiver == null) {
            final IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev241278.app329489.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.mivorio.dev241278.app329489.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.mivorio.dev241278.app329489.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev241278.app329489.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = (new FileDownloaderReceiver());
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, receiverFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter receiverFilter = (new IntentFilter("com.mivorio.dev241278.app329489.AudioCacheSaver.broadcast.SAVED"));
            receiverFilter.addAction("com.mivorio.dev241278.app329489.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev241278.app329489.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = (new AudioCacheSaverReceiver());
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, receiverFilter);
                // Save and load tracking start idle together with registration, so a result
                // broadcast cannot match a name left from before.
                isSaving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter receiverFilter = (new IntentFilter("com.mivorio.dev241278.app329489.AudioCacheLoader.broadcast.LOADED"));
            receiverFilter.addAction("com.mivorio.dev241278.app329489.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev241278.app329489.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = (new AudioCacheLoaderReceiver());
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, receiverFilter);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // From Android 13 a receiver can be registered as not exported, which keeps broadcasts
        // from other apps away from it; older versions offer only the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, and result broadcasts sent after this point no longer
        // reach this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = ("");
        }
        // Writes the map back to the file of the last completed load; if no load has completed,
        // the name is empty and saveCache does nothing.
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        // With the map null, the delegating methods fall back to their neutral values.
        cache = null;
    }

    /**
     * Starts AudioCacheSaver with the whole map and the target name, unless the name is empty, the
     * map is gone, or a save of the same name is still running. Example: two calls for one name
     * before its SAVED broadcast start a single save; once SAVED, CANCELLED or ERROR clears
     * savingFileName, the next call starts another. The cast relies on the map being an
     * AudioCacheMap, which every assignment in this class produces.
     */
    void saveCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFileName)) {
                final Intent saverService = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                saverService.putExtra("com.mivorio.dev241278.app329489.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                saverService.putExtra("com.mivorio.dev241278.app329489.extra.FILENAME", fileName);
                isSaving = true;
                savingFileName = fileName;
                startService(saverService);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the named file unless the name is empty, the map is gone, or a
     * load of that name is already running; the loaded map arrives later through LOADED. Starting
     * the pending file here clears it, so the saver receiver does not start it a second time.
     */
    void loadCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(loadingFileName)) {
                final Intent loaderService = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderService.putExtra("com.mivorio.dev241278.app329489.extra.FILENAME", fileName);
                isLoading = true;
                loadingFileName = fileName;
                startService(loaderService);
                if (fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Generic error with an empty FILE extra and no message, used when the failing step supplies
     * no text.
     */
    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev241278.app329489.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev241278.app329489.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Error tied to one URI, carrying a readable message and the URI in FILE.
     */
    final void broadcastError(final String url, final String message) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev241278.app329489.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev241278.app329489.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.mivorio.dev241278.app329489.extra.FILE", url);
        sendBroadcast(broadcastIntent);
    }

    /**
     * DELETED carries the URI together with the path its local file had.
     */
    final void broadcastDeleted(final String url, final String path) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev241278.app329489.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev241278.app329489.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.mivorio.dev241278.app329489.extra.TO_PATH", path);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by save and load cancellations, carrying the cache file name.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev241278.app329489.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev241278.app329489.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the status as its enum constant name, so receivers compare strings such as READY or
     * DOWNLOADED.
     */
    final void broadcastStatusChange(final String aliased, final CacheItem.CacheStatus cacheStatus) {
        final String sCacheStatus = cacheStatus.name();
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev241278.app329489.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev241278.app329489.extra.STATUS", sCacheStatus);
        broadcastIntent.putExtra("com.mivorio.dev241278.app329489.extra.FILE", aliased);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Turns AudioCacheSaver results into AudioCache broadcasts and clears the save tracking,
     * acting only on results for the save named in savingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241278.app329489.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.FILENAME");
                // A result whose name differs from savingFileName is ignored, so a late result
                // from an earlier save leaves the current one tracked.
                if (fileName != null && fileName.equals(savingFileName)) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev241278.app329489.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev241278.app329489.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                    isSaving = false;
                    savingFileName = "";
                    // a load requested while saving runs now
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev241278.app329489.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Cancellation and error end the save the same way success does, so a pending load
                // still starts; only the broadcast sent differs.
                final String fileName = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    isSaving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev241278.app329489.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    isSaving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Turns AudioCacheLoader results into AudioCache broadcasts, acting only on the load named in
     * loadingFileName; unlike the saver receiver, it starts nothing afterwards.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241278.app329489.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The map read by the loader replaces the current one, so entries held only in
                    // the previous map no longer appear; the file name is kept so that onDestroy
                    // saves back to the same file.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev241278.app329489.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    // The new map gets the same forwarding listener as in onCreate, so status
                    // changes on loaded items keep sending STATUS_CHANGE and reaching the outside
                    // listener.
                    cache.setListener(new CacheStore.CacheListener() {
                        @Override
                        public void onItemChanged(final String aliased, final CacheItem.CacheStatus cacheStatus) {
                            broadcastStatusChange(aliased, cacheStatus);
                            if (listener != null) {
                                listener.onItemChanged(aliased, cacheStatus);
                            }
                        }
                    });
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev241278.app329489.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev241278.app329489.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                    isLoading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev241278.app329489.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.FILENAME");
                // Cancel and error keep the existing map and leave loadedFileName unchanged.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    isLoading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev241278.app329489.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    isLoading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Maps FileDownloader progress onto item status and relays it under AudioCache actions; every
     * branch ignores a URI that is empty or not in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241278.app329489.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (cache.contains(fromUri))) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.TO_PATH");
                    cache.setType(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev241278.app329489.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev241278.app329489.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev241278.app329489.extra.TO_PATH", toPath);
                    sendBroadcast(broadcastIntent);
                }
            }
            if ("com.mivorio.dev241278.app329489.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (cache.contains(fromUri))) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.TO_PATH");
                    // The boolean entry goes true on completion, and deleteFile sets it back to
                    // false; autoplay is read from the downloader's broadcast and defaults to
                    // false when absent.
                    cache.putBoolean(fromUri, true);
                    cache.setType(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev241278.app329489.extra.AUTOPLAY", false);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev241278.app329489.AudioCache.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev241278.app329489.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev241278.app329489.extra.TO_PATH", toPath);
                    broadcastIntent.putExtra("com.mivorio.dev241278.app329489.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.mivorio.dev241278.app329489.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (cache.contains(fromUri))) {
                    // A cancelled download only changes status; no AudioCache broadcast of its own
                    // is sent here.
                    cache.setType(fromUri, CacheItem.CacheStatus.CANCELLED);
                }
            }
            else if ("com.mivorio.dev241278.app329489.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (cache.contains(fromUri))) {
                    cache.setType(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMsg = intent.getStringExtra("com.mivorio.dev241278.app329489.extra.ERROR_MESSAGE");
                    // An error that has text is relayed together with its URI; one without text
                    // becomes the generic error, which carries no URI.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev241278.app329489.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev241278.app329489.extra.ERROR_MESSAGE", errorMsg);
                        broadcastIntent.putExtra("com.mivorio.dev241278.app329489.extra.FILE", fromUri);
                        sendBroadcast(broadcastIntent);
                    }
                    else {
                        broadcastError();
                    }
                }
            }
        }
    }
}
