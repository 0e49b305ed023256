/*
 * Keeps per-uri CacheItem records in an access-ordered LinkedHashMap whose eviction hook deletes
 * the evicted item's file, and converts them to and from a tab-separated text file. Every setter
 * creates a missing item through item(), so writing any field of an unknown key starts tracking
 * it, while the getters never add one. Reads through get reorder the items, so isCached, getItem
 * and getFilePath count as uses, but isTracked does not.
 */
package com.torlelor.FrenchPhrases;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory audio cache, keyed by download uri. It holds at most capacity items and drops the
 * least recently used one, with its file, to make room. The saver, loader and updater services use
 * it on their own threads, so every member that touches the items is synchronized.
 */
public class AudioCacheMap {
    public interface CacheDeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** The unusable map: it keeps no item. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder "audio" in the app's files dir, handed over by AudioCacheService.onCreate. */
    static String cacheDir = "";

    private static int tempCount;

    CacheStatusListener statusListener;
    CacheDeleteCallback deleteCallback;

    private final int capacity;

    /**
     * The third argument true orders entries by access, so the eldest entry is the one least
     * recently read or written.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called after every put: with capacity 3, a fourth distinct key evicts the eldest.
            // With capacity 0 the key just added is itself evicted at once, which is how EMPTY
            // keeps nothing.
            if (size() <= capacity) {
                return false;
            }
            File file = new File(eldest.getValue().path);
            // An empty path means no file was assigned, so nothing is deleted and the callback is
            // not called; success is false when File.delete fails.
            if (eldest.getValue().path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (deleteCallback != null) {
                    deleteCallback.onDeleteResult(eldest.getKey(), file.getPath(), deleted);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, CacheDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Callers already hold the lock. With capacity 0 the returned item is already evicted, so a
     * setter then changes an object the map no longer holds.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.merge;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        setStatusAndSize(key, item(key).size, status);
    }

    public synchronized void setStatusAndSize(String key, int size, CacheItem.Status status) {
        CacheItem item = item(key);
        item.size = size;
        item.status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setMergeFlag(String key, boolean merge) {
        item(key).merge = merge;
    }

    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A fresh default item on each call, so an unknown key reads as READY with path "" and
        // size 0, and changing it affects nothing.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    public synchronized String getItemName(String key) {
        return isTracked(key) ? key.substring(key.lastIndexOf('/') + 1) : "";
    }

    public String getCacheDir() {
        return cacheDir;
    }

    /** A new file name in the cache folder for each call, ending with the item's name. */
    public synchronized String getTempPath(String key) {
        // For example <millis>_4_bonjour.mp3; an untracked key leaves the name part empty.
        return new File(cacheDir, System.currentTimeMillis() + "_" + (++tempCount) + "_" + getItemName(key)).getPath();
    }

    /** An item of other is taken when this map lacks its key or when other's item was downloaded. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The other map's lock is taken inside this map's lock, only while its entries are copied.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
            if (entry.getValue().merge || !items.containsKey(entry.getKey())) {
                // The CacheItem object itself is put, so both maps share it afterwards, and each
                // put can evict this map's eldest item and delete its file.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** One item a line: key, path, size, status and merge flag, separated by tabs. */
    public synchronized void write(File file) throws IOException {
        try (Writer writer = new FileWriter(file)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.size + "\t" + item.status + "\t" + item.merge + "\n");
            }
        }
    }

    public synchronized void read(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                try {
                    CacheItem item = new CacheItem();
                    item.path = fields[1];
                    item.size = Integer.parseInt(fields[2]);
                    item.status = CacheItem.Status.valueOf(fields[3]);
                    item.merge = Boolean.parseBoolean(fields[4]);
                    // Items are added to whatever the map already holds, and each put may evict. A
                    // file with more lines than capacity keeps only the last capacity items and
                    // deletes the earlier items' files.
                    items.put(fields[0], item);
                } catch (RuntimeException e) {
                    // A short line, a bad number or an unknown status becomes an IOException, and
                    // items from earlier lines stay in the map. A merge field other than "true"
                    // simply parses as false.
                    throw new IOException("Bad cache line: " + line, e);
                }
            }
        }
    }
}
