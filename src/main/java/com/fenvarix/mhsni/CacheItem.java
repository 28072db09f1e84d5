package com.fenvarix.mhsni;

/**
 * One item of an AudioCacheMap: the name of its file in the cache directory, its size in KB, its
 * download status and whether its file is cached.
 */
public class CacheItem {
    // download status of an item
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    int sizeKB;
    Status status = Status.READY;
    boolean cached;

    // an item that stands for no item
    public static CacheItem empty() {
        return new CacheItem();
    }
}
