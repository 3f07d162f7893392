/*
 * Holds a list of tracks and the playing position within it, and moves through that list. next and
 * previous step by index in SEQUENTIAL order. In SHUFFLE order they follow a random round kept in
 * shuffleOrder and playedIndices. repeatMode decides what happens at either end. Builder, Expander
 * and the Snapshot constructor fill the public fields, and Snapshot.write and load turn the
 * playlist into JSON and back. shuffleOrder, playedIndices and state are never saved, so a
 * restored SHUFFLE playlist begins a new round on its first move.
 */
package com.mivorio.dev241278.app329489;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem}s with a current track, a play order and a repeat mode.
 * Built from an asset folder ({@link Builder}), from resource arrays ({@link Expander}) or from a
 * saved file ({@link Snapshot}).
 */
public class Playlist {

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** Why the playlist advances: a user's request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETION }

    private static final String TAG = "Playlist";
    private static final String SOURCE_ASSETS = "assets";
    private static final String SOURCE_RESOURCES = "resources";
    private static final Random RANDOM = new Random();

    /** The source: the asset folder's path. */
    public String id;
    /** The source: the class name of the activity that owns the playlist. */
    public String name;
    public String title;
    public String fileName;
    /** Asset folder that ASSET items are read from. */
    public String folder;
    public String sourceType;
    public List<AudioItem> items = new ArrayList<>();
    /** -1 when no track is selected. */
    public int currentIndex = -1;
    /** Position in the current track, in ms. */
    public int currentPosition;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    /**
     * Kept next to playOrder. Builder and Expander set both together, while next and previous
     * consult only playOrder.
     */
    public boolean shuffleMode;
    /** In SHUFFLE order: every index once, in the order they are played. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    /** In SHUFFLE order: the indexes played so far in this round, oldest first. */
    public List<Integer> playedIndices = new ArrayList<>();
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Neither saved by Snapshot.write nor copied from a snapshot, so a restored playlist starts as
     * Stopped.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    Playlist() {
    }

    /**
     * A playlist holding what the loaded snapshot holds.
     */
    public Playlist(Snapshot snapshot, Context context) {
        // The snapshot must already hold a playlist, from load or its one-argument constructor;
        // otherwise p is null and this throws NullPointerException.
        Playlist p = snapshot.playlist;
        id = p.id;
        name = p.name;
        title = p.title;
        fileName = p.fileName;
        folder = p.folder;
        sourceType = p.sourceType;
        // The lists are copied so this playlist can change them without touching the snapshot's,
        // but the AudioItem objects are shared.
        items = new ArrayList<>(p.items);
        currentIndex = p.currentIndex;
        currentPosition = p.currentPosition;
        playOrder = p.playOrder;
        shuffleMode = p.shuffleMode;
        shuffleOrder = new ArrayList<>(p.shuffleOrder);
        playedIndices = new ArrayList<>(p.playedIndices);
        repeatMode = p.repeatMode;
    }

    /**
     * Hook run before playlists are compared; nothing needs setting up.
     */
    public static void checkInitialized() {
    }

    /**
     * True when the resources hold the track arrays named after the activity, e.g.
     * Radio53422_track_files for Radio53422.
     */
    public static boolean isExpandable(Context context) {
        // getIdentifier returns 0 when no array has that name. The prefix is the simple class
        // name, while Builder records the full name.
        return context.getResources().getIdentifier(context.getClass().getSimpleName() + "_track_files", "array",
                context.getPackageName()) != 0;
    }

    public int size() {
        return items.size();
    }

    /**
     * Null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrent(int position) {
        // Because -1 is never a valid index, nothing is current when no track is selected.
        return isValidIndex(position) && position == currentIndex;
    }

    /**
     * Same source: same id and name. False for null.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids and null names count as the same source.
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(name, other.name);
    }

    /**
     * Moves to the next track by play order and repeat mode. A finished track under ONE_TRACK
     * stays current. At the end ALL_TRACKS starts over; otherwise false and the index is kept.
     */
    public boolean next(AdvanceReason reason) {
        int size = size();
        if (size == 0) {
            return false;
        }
        // A MANUAL advance under ONE_TRACK still moves on, and at the end it returns false because
        // ONE_TRACK is not ALL_TRACKS.
        if (reason == AdvanceReason.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (playOrder == PlayOrder.SHUFFLE) {
            return nextShuffled();
        }
        // With 3 items, -1 goes to 0 and 1 goes to 2. 2 gives 3, which wraps to 0 under ALL_TRACKS
        // and otherwise returns false with 2 kept.
        int index = currentIndex < 0 ? 0 : currentIndex + 1;
        if (index >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Moves to the previous track: the one before in SEQUENTIAL order, the one played before in
     * SHUFFLE order. At the start ALL_TRACKS goes to the last; otherwise false and the index is
     * kept.
     */
    public boolean previous() {
        int size = size();
        if (size == 0) {
            return false;
        }
        if (playOrder == PlayOrder.SHUFFLE) {
            return previousShuffled();
        }
        // Capping at size handles an index left beyond a shrunken list: 5 with 3 items gives 2.
        // Both 0 and -1 fall below 0.
        int index = Math.min(currentIndex, size) - 1;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = size - 1;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Each round plays every item once, in shuffleOrder, skipping those already played.
     */
    private boolean nextShuffled() {
        ensureShuffleOrder();
        // Takes the first index in the round's order that is neither playing now nor already
        // played. For order [2,0,1] with 2 playing and nothing played, 0 is chosen and 2 is
        // recorded.
        for (int index : shuffleOrder) {
            if (index != currentIndex && !playedIndices.contains(index)) {
                // Only a valid current index that is not already recorded joins the history, so
                // starting from -1 records nothing.
                if (isValidIndex(currentIndex) && !playedIndices.contains(currentIndex)) {
                    playedIndices.add(currentIndex);
                }
                currentIndex = index;
                return true;
            }
        }
        // Every item has been played in this round.
        if (repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        // A new round in a new order; the track just played does not come first in it.
        shuffleOrder = shuffled(currentIndex, false);
        playedIndices = new ArrayList<>();
        // The track that finished this round is not added to the new, empty history.
        currentIndex = shuffleOrder.get(0);
        return true;
    }

    private boolean previousShuffled() {
        ensureShuffleOrder();
        if (!playedIndices.isEmpty()) {
            // The track being left is not recorded, so it counts as unplayed again in this round.
            currentIndex = playedIndices.remove(playedIndices.size() - 1);
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        // No history: step back through the order, from the start to its end.
        int pos = shuffleOrder.indexOf(currentIndex);
        // With order [2,0,1], current 1 (position 2) goes to 0. Current 2 (position 0), or an
        // index not in the order (-1), wraps to 1, the last entry.
        currentIndex = shuffleOrder.get((pos <= 0 ? shuffleOrder.size() : pos) - 1);
        return true;
    }

    /**
     * Starts a round when there is no order for the current items; the current track comes first.
     */
    private void ensureShuffleOrder() {
        // Only the count is compared, so replacing the items with a list of the same length keeps
        // the old order.
        if (shuffleOrder.size() != size()) {
            shuffleOrder = shuffled(currentIndex, true);
            playedIndices = new ArrayList<>();
        }
    }

    /**
     * All indexes in random order. A valid pinned index goes first, or, when not first, anywhere
     * but first.
     */
    private List<Integer> shuffled(int pinned, boolean first) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, RANDOM);
        if (isValidIndex(pinned)) {
            order.remove(Integer.valueOf(pinned));
            // With 4 items, pinned 2 and first false, a shuffled [3,2,0,1] becomes [3,0,1].
            // nextInt(3) + 1 then puts 2 at position 1, 2 or 3, never 0.
            order.add(first || order.isEmpty() ? 0 : 1 + RANDOM.nextInt(order.size()), pinned);
        }
        return order;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        // A null value leaves the key out.
        o.put("id", id);
        o.put("name", name);
        o.put("title", title);
        o.put("fileName", fileName);
        o.put("folder", folder);
        o.put("sourceType", sourceType);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject i = new JSONObject();
            i.put("uri", item.uri);
            i.put("title", item.title);
            i.put("description", item.description);
            i.put("album", item.album);
            i.put("artist", item.artist);
            i.put("year", item.year);
            // Every item needs a non-null type here; it is saved by name for valueOf in fromJson.
            i.put("type", item.type.name());
            array.put(i);
        }
        o.put("items", array);
        o.put("currentIndex", currentIndex);
        o.put("currentPosition", currentPosition);
        o.put("playOrder", playOrder.name());
        o.put("shuffleMode", shuffleMode);
        o.put("repeatMode", repeatMode.name());
        return o;
    }

    /**
     * @throws IllegalArgumentException for an unknown enum name
     */
    private static Playlist fromJson(JSONObject o) throws JSONException {
        Playlist p = new Playlist();
        // string returns null for an absent key, matching toJson, which leaves null fields out.
        p.id = string(o, "id");
        p.name = string(o, "name");
        p.title = string(o, "title");
        p.fileName = string(o, "fileName");
        p.folder = string(o, "folder");
        p.sourceType = string(o, "sourceType");
        JSONArray array = o.getJSONArray("items");
        for (int n = 0; n < array.length(); n++) {
            JSONObject i = array.getJSONObject(n);
            AudioItem item = new AudioItem(string(i, "uri"), string(i, "title"), string(i, "description"),
                    AudioItem.Type.valueOf(i.getString("type")));
            item.album = string(i, "album");
            item.artist = string(i, "artist");
            item.year = string(i, "year");
            p.items.add(item);
        }
        // These keys are required; a missing one throws JSONException.
        p.currentIndex = o.getInt("currentIndex");
        p.currentPosition = o.getInt("currentPosition");
        p.playOrder = PlayOrder.valueOf(o.getString("playOrder"));
        p.shuffleMode = o.getBoolean("shuffleMode");
        p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
        return p;
    }

    private static String string(JSONObject o, String key) throws JSONException {
        // isNull is true both for an absent key and for an explicit JSON null.
        return o.isNull(key) ? null : o.getString(key);
    }

    /**
     * Builds a playlist whose source is an asset folder (path) of the activity className.
     */
    public static class Builder {
        public String path;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            // Records the full class name, including the package, as the playlist's name.
            className = context.getClass().getName();
        }

        /**
         * Adds one ASSET item per file in the asset folder path, titled with the file's name
         * without its extension.
         */
        public Builder loadAssets(Context context) {
            try {
                String[] files = context.getAssets().list(path);
                if (files != null) {
                    for (String file : files) {
                        int dot = file.lastIndexOf('.');
                        // "song.mp3" gives "song", "a.b.mp3" gives "a.b". A name starting with its
                        // only dot, such as ".mp3", keeps its full text.
                        String title = dot > 0 ? file.substring(0, dot) : file;
                        // The uri is the bare file name; the directory comes from folder, which
                        // build sets to path.
                        items.add(new AudioItem(file, title, null, AudioItem.Type.ASSET));
                    }
                }
            } catch (IOException e) {
                // The exception comes from the listing itself, so no files from this folder are
                // added.
                Log.w(TAG, "Cannot list the assets in " + path, e);
            }
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = path;
            p.name = className;
            p.folder = path;
            p.sourceType = SOURCE_ASSETS;
            // Items are copied into each playlist, so build can run more than once; currentIndex
            // stays -1.
            p.items.addAll(items);
            p.playOrder = playOrder;
            // shuffleMode is derived from playOrder.
            p.shuffleMode = playOrder == PlayOrder.SHUFFLE;
            p.repeatMode = repeatMode;
            return p;
        }
    }

    /**
     * A playlist's saved form: a JSON file in the app's private storage.
     */
    public static class Snapshot {
        public enum State { LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** When the file was written, ms since the epoch. */
        public long timestamp;
        /** Written by other threads to cancel. */
        public volatile State state;
        private Playlist playlist;

        public Snapshot() {
        }

        public Snapshot(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the app-private file.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or isn't a saved playlist
         */
        public void load(Context context, String fileName) throws IOException {
            state = State.LOADING;
            // openFileInput reads from the app's private files. A missing file throws
            // FileNotFoundException, which passes through because the catch below takes only JSON
            // and enum errors.
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole file is read before parsing because JSONObject needs the complete
                // text.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject o = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                playlist = fromJson(o);
                // timestamp is read after playlist has been assigned, so a file without it leaves
                // playlist filled while load still throws.
                timestamp = o.getLong("timestamp");
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a saved playlist: " + fileName, e);
            }
            // A cancel that arrives while loading keeps CANCELLED instead of being overwritten
            // with LOADED.
            if (!isCancelled()) {
                state = State.LOADED;
            }
        }

        /**
         * Writes the playlist as JSON, with the time of writing as its timestamp.
         */
        public void write(DataOutputStream out) throws IOException {
            // timestamp is updated even when writing then fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject o = playlist.toJson();
                o.put("timestamp", timestamp);
                // Nothing is flushed or closed here; the stream stays open for the caller to
                // close.
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Cannot write the playlist", e);
            }
        }
    }

    /**
     * Builds a playlist from rows of resource arrays (file, title, description, type); its asset
     * folder is the id.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public int currentIndex = -1;
        public int currentPosition;
        public boolean shuffleMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Written by other threads to cancel. */
        public volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * One item per row; types are AudioItem.Type names. Stops early when cancelled.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The check keeps a cancel made before expand from being overwritten with RUNNING.
            if (!cancelled) {
                state = State.RUNNING;
            }
            // The arrays are read in parallel by the index of files. A shorter titles,
            // descriptions or types array throws ArrayIndexOutOfBoundsException. An unknown type
            // name throws IllegalArgumentException, and rows added before it remain.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            if (!cancelled) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * Null when cancelled. A current index that is out of the new range becomes -1.
         */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.folder = id;
            p.sourceType = SOURCE_RESOURCES;
            p.items.addAll(items);
            // An index checked against the new items is kept only if it fits. With currentIndex 5
            // and 3 items, p keeps -1 and position 0.
            if (p.isValidIndex(currentIndex)) {
                p.currentIndex = currentIndex;
                p.currentPosition = currentPosition;
            }
            p.shuffleMode = shuffleMode;
            // playOrder is derived from shuffleMode.
            p.playOrder = shuffleMode ? PlayOrder.SHUFFLE : PlayOrder.SEQUENTIAL;
            p.repeatMode = repeatMode;
            return p;
        }

        public void cancel() {
            // expand and build read the flag rather than state, so the flag is what stops them.
            cancelled = true;
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
