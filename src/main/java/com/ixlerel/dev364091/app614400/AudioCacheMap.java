package com.ixlerel.dev364091.app614400;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks by key (the track uri). It holds at most capacity items: one more drops the
 * least recently used item and deletes its file. The map is saved to a file in getFilesDir(): the
 * item count, then for each item its key, state name, pin, file path, progress and size.
 */
public class AudioCacheMap {

    /**
     * One shared instance. Whatever is put into it is seen by everyone who holds it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    interface MapDeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * The folder of the downloaded files; AudioCacheService sets it when it is created.
     */
    static String directory = "";

    MapDeleteListener deleteListener;
    StatusListener statusListener;

    private final int capacity;
    /**
     * Access order (true): each get or put moves the key to the end, so the eldest entry is the
     * least recently used. Example: capacity 3 with keys a, b, c; get(a) and then put(d) drops b.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called after each put. Only an entry beyond capacity is evicted.
            if (size() <= capacity) {
                return false;
            }
            final File file = new File(eldest.getValue().fileName);
            // The entry is dropped even when its file is missing or cannot be deleted. The
            // listener hears only about existing files, with the delete result.
            if (file.isFile()) {
                final boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(eldest.getKey(), file.getPath(), deleted);
                }
            }
            return true;
        }
    };

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, MapDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    synchronized boolean contains(String key) {
        // containsKey does not change the access order. get does.
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // Never null. A missing key yields an empty item, which is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * True when a downloaded file is recorded for the key.
     */
    boolean isCached(String key) {
        final CacheItem item = getItem(key);
        // The item must be both pinned and have a non-empty path. Whether the file exists on disk
        // is not checked.
        return item.pinned && item.fileName.length() > 0;
    }

    /**
     * The path recorded for a key. The screens also pass a CacheItem.fileName here: a name that is
     * no key is taken as a file, as it is when absolute, else inside the cache folder.
     */
    synchronized String getFilePath(String name) {
        final CacheItem item = items.get(name);
        if (item != null) {
            return item.fileName;
        }
        // Example: name "a.mp3" with directory "/cache" gives "/cache/a.mp3".
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getAbsolutePath();
    }

    String getDirectory() {
        return directory;
    }

    /**
     * The file a download of the key goes to: the uri's file name after the uri's hash code, in the
     * cache folder.
     */
    String getDownloadPath(String key) {
        // The hash prefix keeps two uris that end in the same file name apart. A negative hash
        // shows as eight hex digits, e.g. -1 gives "ffffffff_".
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    String getDisplayName(String key) {
        return new File(key).getName();
    }

    /**
     * Callers hold the lock. A new item can push out the least recently used one, and
     * deleteListener then runs inside the lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized void setFilePath(String key, String path) {
        obtain(key).fileName = path;
    }

    synchronized void setPinned(String key, boolean pinned) {
        obtain(key).pinned = pinned;
    }

    synchronized void setProgress(String key, int percents) {
        obtain(key).progress = percents;
    }

    void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        // Called outside the lock, so a listener never runs while this map's monitor is held.
        notifyStatus(key, state);
    }

    void setStatusWithSize(String key, int bytes, CacheItem.CacheState state) {
        synchronized (this) {
            final CacheItem item = obtain(key);
            item.size = bytes;
            item.state = state;
        }
        notifyStatus(key, state);
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        // Read once, so a listener cleared meanwhile is not dereferenced as null.
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Copies the other map's items in; on the same key the other map's item wins. An item there
     * that records no file (a play state set before this map was loaded) only passes on its state,
     * so the file and pin recorded here stay.
     */
    void mergeFrom(AudioCacheMap other) {
        final Map<String, CacheItem> others;
        synchronized (other) {
            // A snapshot is taken under the other map's lock, then merged under this one. The two
            // locks are never held together.
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                final CacheItem item = entry.getValue();
                final CacheItem known = items.get(entry.getKey());
                if (known != null && item.fileName.length() == 0) {
                    known.state = item.state;
                } else {
                    // Stores the other map's CacheItem object, not a copy. This put can also evict
                    // the least recently used item.
                    items.put(entry.getKey(), item);
                }
            }
        }
    }

    /**
     * Writes the file; a save cancelled before it starts keeps the old file.
     */
    void save(Context context, String filename, Cancelable cancelable) throws IOException {
        if (cancelable.isCancelled()) {
            return;
        }
        // MODE_PRIVATE truncates the old file when it is opened.
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            synchronized (this) {
                // The count goes first, under the same lock as the entries, so it matches them.
                // load reads the fields in this exact order.
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    final CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.state.name());
                    out.writeBoolean(item.pinned);
                    out.writeUTF(item.fileName);
                    out.writeInt(item.progress);
                    out.writeInt(item.size);
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    void load(Context context, String filename, Cancelable cancelable) throws IOException {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A count of zero or less loads nothing. A cancel stops between items and keeps those
            // read so far.
            for (int count = in.readInt(); count > 0 && !cancelable.isCancelled(); count--) {
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown state name. load does not
                // catch it.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                item.size = in.readInt();
                synchronized (this) {
                    // save wrote least recently used first, so putting the items in file order
                    // restores their order. Items beyond capacity evict the earliest ones and
                    // delete their files.
                    items.put(key, item);
                }
            }
        } finally {
            in.close();
        }
    }
}
