/*
 * Services live in running, one per class, created on first need by service() and dropped by
 * destroy or by step once they have stopped themselves. step is the heartbeat: idle the main
 * looper, deliver recorded starts except bind-only intents, then destroy finished IntentServices.
 * settle and until repeat step until the device is quiet. The constructor registers station media
 * and binders, so it has to run before any activity binds.
 */
package com.mivorio.dev241278.app329489;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Acts as the device for the tests and the start: under Robolectric, startService and bindService
 * only record the request, so this creates the services, hands them the recorded intents, answers
 * bindService with each service's binder, and knows the media of the shipped stations.
 */
public final class Device {
    /**
     * Asset folder of the shipped stations; assetSource opens files under it, so it must match the
     * folder the app plays from.
     */
    static final String ASSET_FOLDER = "Radio53422/radio_playlist_329489_241278_53422";

    final Application app;
    private final ShadowApplication shadowApp;
    /**
     * Removing a class here means the next service() call builds and creates a new instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Intents that the app only binds with; step drops them when Robolectric records them as
     * starts.
     */
    private final List<Intent> bindOnly = new ArrayList<>();
    /**
     * The start id last handed to each instance, compared in step with the id passed to stopSelf.
     */
    private final Map<Service, Integer> lastStartId = new HashMap<>();
    /** Told of every start request handed to a service (tests record them). */
    Consumer<Intent> startListener = intent -> { };
    /**
     * One counter for all services, never reset, so every delivered start gets a larger id than
     * the last.
     */
    private int startId;

    public Device(Application app) {
        this.app = app;
        this.shadowApp = shadowOf(app);
        // An asset's descriptor is a new object at every openFd; name it by its place in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        registerStations();
        // START is registered for binding and also listed as bind-only; PLAY is only registered
        // for binding, so a startService with PLAY is still delivered.
        bindOnly.add(bindable(new Intent("com.mivorio.dev241278.app329489.audio.action.START", null, app, AudioService.class), AudioService.class));
        bindable(new Intent("com.mivorio.dev241278.app329489.audio.action.PLAY", null, app, AudioService.class), AudioService.class);
        bindOnly.add(bindable(new Intent(app, AudioCacheService.class), AudioCacheService.class));
    }

    /** The running instance of a service, created the way the system creates it. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = running.get(cls);
        // buildService().create() runs onCreate once; later calls return the same instance.
        if (c == null) {
            c = Robolectric.buildService(cls).create();
            running.put(cls, c);
        }
        return (T) c.get();
    }

    private Intent bindable(Intent intent, Class<? extends Service> cls) {
        // onBind is called once at setup, and the binder it returns is what bindService hands back
        // for that intent.
        IBinder binder = service(cls).onBind(intent);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
        return intent;
    }

    /** Destroys a running service, as the system does when nothing needs it any more. */
    public void destroy(Class<? extends Service> cls) {
        ServiceController<? extends Service> c = running.remove(cls);
        // Destroying a service that is not running does nothing.
        if (c != null) {
            c.destroy();
        }
    }

    /** Registers every station of the shipped playlist as playable media (a minute long). */
    private void registerStations() {
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.Radio53422_track_files);
        String[] types = res.getStringArray(R.array.Radio53422_track_types);
        // The files and types arrays are parallel, read at the same index.
        for (int i = 0; i < files.length; i++) {
            if ("ASSET".equals(types[i])) {
                DataSource ds = assetSource(files[i]);
                // Each asset station lasts 60000 ms with no preparation delay.
                ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(60000, 0));
                ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
                ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Bells");
                ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
            } else {
                // Other stations are registered by their uri string.
                playable(files[i]);
            }
        }
    }

    public void playable(String uri) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    DataSource assetSource(String file) {
        try (AssetFileDescriptor afd = app.getAssets().openFd(ASSET_FOLDER + "/" + file)) {
            // The descriptor, offset and length are the ones the app passes when it opens the
            // asset; the transform turns the descriptor into a string key, so closing afd
            // afterwards leaves the key usable.
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (java.io.IOException e) {
            // A missing asset turns into an unchecked exception, so Device construction fails
            // right away.
            throw new IllegalStateException(e);
        }
    }

    private boolean isBindOnly(Intent intent) {
        for (Intent b : bindOnly) {
            // filterEquals compares action, data, type, class and categories but not extras, so an
            // intent carrying extras still matches.
            if (b.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Hands one recorded start request to its service, as the system would. */
    private void deliver(Intent intent) {
        Class<?> cls;
        try {
            // Every start handled here is explicit, so the component names the service class.
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        @SuppressWarnings("unchecked")
        Service s = service((Class<? extends Service>) cls);
        // The id is stored before onStartCommand, so a stopSelf made during the call is compared
        // with this start.
        lastStartId.put(s, ++startId);
        s.onStartCommand(intent, 0, startId);
    }

    /**
     * One round of the device: main-thread work, recorded service starts, and the destruction of
     * the services that stopped themselves. With waitForWorkers it also waits until the services'
     * worker threads are idle. True when it found something to do.
     */
    private boolean step(boolean waitForWorkers) {
        boolean busy = false;
        // Idling first runs main-thread work that may post new service starts, which the loop
        // below then picks up.
        ShadowLooper.idleMainLooper();
        Intent next;
        while ((next = shadowApp.getNextStartedService()) != null) {
            // Robolectric records bindService requests here too; the app binds with these
            // intents and never starts with them.
            if (!isBindOnly(next)) {
                startListener.accept(next);
                deliver(next);
            }
            // Even a skipped bind-only intent counts as activity for this round.
            busy = true;
        }
        if (waitForWorkers) {
            // Idling each non-main looper runs the work queued on the services' worker threads.
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l != Looper.getMainLooper()) {
                    shadowOf(l).idle();
                }
            }
        }
        // The entries are copied to an array because running is modified inside the loop.
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : running.entrySet().toArray(new Map.Entry[0])) {
            Service s = e.getValue().get();
            // stopSelf(startId) stops the service only for its latest start request.
            int stopId = shadowOf(s).getStopSelfId();
            Integer last = lastStartId.get(s);
            // Only IntentServices are destroyed this way. stopId <= 0 means stopSelf without an
            // id, and a null last means the service never got a start through deliver. For
            // example, with starts 3 and 4 queued, stopSelf(3) leaves the service alive and
            // stopSelf(4) destroys it.
            if (s instanceof IntentService && shadowOf(s).isStoppedBySelf()
                    && (stopId <= 0 || last == null || stopId == last)) {
                e.getValue().destroy();
                running.remove(e.getKey());
                busy = true;
            }
        }
        // A second idle runs work posted by the delivered starts and the destroyed services.
        ShadowLooper.idleMainLooper();
        return busy;
    }

    /**
     * Runs the device until it is quiet, waiting for the services' worker threads and background
     * tasks.
     */
    public void settle() {
        // At most 400 rounds; it stops after four quiet rounds in a row, sleeping 15 ms after each
        // quiet round so worker threads can progress.
        for (int round = 0, quiet = 0; round < 400 && quiet < 4; round++) {
            if (step(true)) {
                quiet = 0;
            } else {
                quiet++;
                sleep(15);
            }
        }
    }

    /**
     * Runs the device, leaving the worker threads to run on their own (a download the server
     * holds doesn't block it), until the condition holds and the device is quiet (ten seconds at
     * most).
     */
    public boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // quiet counts quiet rounds on which the condition held and resets only on a busy round.
        // The fourth such round (++quiet > 3) returns true; past the ten-second deadline the
        // result is false.
        for (int quiet = 0; System.currentTimeMillis() < end; ) {
            if (step(false)) {
                quiet = 0;
            } else if (condition.getAsBoolean() && ++quiet > 3) {
                return true;
            } else {
                sleep(15);
            }
        }
        return false;
    }

    /** Lets playback time pass on the device's clock. */
    public void advance(long ms) {
        // Advances the shadow clock by ms, running the main-thread tasks that fall due, then
        // settles to handle what they set off.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        settle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
