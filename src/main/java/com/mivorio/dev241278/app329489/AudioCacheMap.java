/*
 * Keeps CacheItems in a HashMap keyed by string. Getters answer for a missing key without creating
 * it, giving an empty item, NONE, "" or false, while setters create the entry on first use through
 * obtain. Only status changes made through putItem and setType reach the listener, and only when
 * the status actually differs; putString, putInt and putBoolean change fields silently. The
 * entries are serialized two ways, both in the same field order: write/read on data streams for
 * the file that AudioCacheSaver and AudioCacheLoader use, and writeToParcel/CREATOR for intent
 * extras.
 */
package com.mivorio.dev241278.app329489;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per key (the audio's uri). A status change is told to the
 * listener. Parcels and streams carry the entries, never the listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * One instance shared by every reference to EMPTY; it starts with no entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the stored entry, first inserting a fresh empty item if there is none, so later
     * field writes land in the map. The getters avoid this, so a lookup never adds a key.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Fires onItemChanged only on a real change: setting READY on an entry that is already READY
     * notifies no one. The status is stored even when no listener is set.
     */
    private void changeStatus(String key, CacheItem item, CacheItem.CacheStatus status) {
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onItemChanged(key, status);
            }
        }
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // For a missing key the empty item is returned but not stored, so changing its fields does
        // not touch the map.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public void putItem(String key, int num, CacheItem.CacheStatus type) {
        CacheItem item = obtain(key);
        // The int is stored before changeStatus, so a listener reacting to the new status already
        // sees it.
        item.length = num;
        changeStatus(key, item, type);
    }

    @Override
    public void setType(String key, CacheItem.CacheStatus type) {
        changeStatus(key, obtain(key), type);
    }

    @Override
    public CacheItem.CacheStatus getType(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    @Override
    public void putString(String key, String str) {
        obtain(key).path = str;
    }

    @Override
    public String getString(String key) {
        CacheItem item = items.get(key);
        // A missing entry and a null path both read as the empty string; getPath returns the same.
        return (item != null && item.path != null) ? item.path : "";
    }

    @Override
    public void putInt(String key, int num) {
        obtain(key).length = num;
    }

    @Override
    public void putBoolean(String key, boolean flag) {
        obtain(key).cached = flag;
    }

    @Override
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    @Override
    public boolean remove(String key) {
        return items.remove(key) != null;
    }

    @Override
    public String getPath(String key) {
        return getString(key);
    }

    /**
     * The file in the cache folder for that uri, named after the uri's last path segment.
     */
    @Override
    public String getAlias(String key) {
        // URLUtil.guessFileName derives the name from the uri. This call neither creates the
        // folder nor records the alias in the map.
        return new File(getDirectory(), URLUtil.guessFileName(key, null, null)).getPath();
    }

    @Override
    public String getDirectory() {
        // The folder under the external storage root is the same for every key and is rebuilt on
        // each call.
        return new File(Environment.getExternalStorageDirectory(), "Mivorio/cache").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Writes the entries in the format read() reads back.
     */
    void write(DataOutputStream out) throws IOException {
        // After the count, each entry is written as key, status name, cached flag, path and int;
        // read() must take the fields in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.cached);
            // writeUTF does not accept null, so a null path is written as the empty string and
            // reads back as one.
            out.writeUTF(item.path != null ? item.path : "");
            out.writeInt(item.length);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // If the stream ends before count entries have been read, readUTF or readInt throws an
        // EOFException, which is an IOException, and the caller sees a failed read.
        int count = in.readInt();
        try {
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                // obtain is used, so a key that appears twice in the stream overwrites the earlier
                // entry instead of adding a second one.
                CacheItem item = map.obtain(key);
                // valueOf throws IllegalArgumentException for a name that no CacheStatus constant
                // has; the catch turns it into an IOException, so callers handle a single
                // exception type.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.path = in.readUTF();
                item.length = in.readInt();
            }
        }
        catch (IllegalArgumentException ex) {
            throw new IOException("Unknown cache status", ex);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses the same field order as write(), but the path goes as a nullable string and cached
        // as 1 or 0; createFromParcel reads in this order. The listener is not written, so the
        // copy on the receiving side has none.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.length);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.obtain(source.readString());
                // A status name outside CacheStatus throws IllegalArgumentException out of
                // createFromParcel.
                item.status = CacheItem.CacheStatus.valueOf(source.readString());
                item.cached = source.readInt() != 0;
                item.path = source.readString();
                item.length = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
