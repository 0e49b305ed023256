/*
 * A mutable record that maps share by reference. The defaults describe an item with no file yet,
 * and removeEldestEntry deletes nothing when path is empty.
 */
package com.torlelor.FrenchPhrases;

/**
 * One tracked audio file of an AudioCacheMap: where it lies, its size, its status and whether it
 * was downloaded and not deleted since (the merge flag).
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public int size;
    public Status status = Status.READY;
    public boolean merge;

    static CacheItem empty() {
        return new CacheItem();
    }
}
