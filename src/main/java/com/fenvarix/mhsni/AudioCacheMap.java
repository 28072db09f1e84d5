package com.fenvarix.mhsni;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache by the URI they come from, least recently used first. It holds at
 * most capacity items: one more drops the least recently used item and deletes its file. Its own
 * methods are synchronized, so the helper services may read and write it off the main thread
 * while they hold its lock.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
    // listener for the files deleted when an item is dropped
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    // one shared map that stands for no cache
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        super(16, 0.75f, true);
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= capacity) {
            return false;
        }
        // drop the least recently used item and delete its file
        String path = path(eldest.getValue());
        File file = new File(path);
        if ((path.length() > 0) && file.exists()) {
            boolean success = file.delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(eldest.getKey(), path, success);
            }
        }
        return true;
    }

    public synchronized boolean contains(String fromUri) {
        return containsKey(fromUri);
    }

    // the item of the key, or CacheItem.empty() for an unknown key
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = get(fromUri);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        item(fromUri).cached = cached;
    }

    // the path of the item's file, or "" when it has none
    public synchronized String getPath(String fromUri) {
        return path(getItem(fromUri));
    }

    public synchronized String getFileName(String fromUri) {
        return getItem(fromUri).fileName;
    }

    public synchronized void setFileName(String fromUri, String fileName) {
        item(fromUri).fileName = fileName;
    }

    // a file name from the URI's last path segment that no file or item in the directory has yet
    public synchronized String createFileName(String fromUri) {
        String segment = Uri.parse(fromUri).getLastPathSegment();
        String name = ((segment != null) && (segment.length() > 0)) ? segment : "audio";
        int dot = name.lastIndexOf('.');
        String stem = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        for (int i = 1; new File(getDirectory(), name).exists() || usesFileName(name); i++) {
            name = stem + "_" + i + extension;
        }
        return name;
    }

    // the folder of the cached files
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    public synchronized void setSize(String fromUri, int sizeKB) {
        item(fromUri).sizeKB = sizeKB;
    }

    public synchronized void setStatus(String fromUri, CacheItem.Status status) {
        item(fromUri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setSizeAndStatus(String fromUri, int sizeKB,
            CacheItem.Status status) {
        setSize(fromUri, sizeKB);
        setStatus(fromUri, status);
    }

    // take in the other map's items, which win over this map's
    public void merge(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.entrySet()) {
                    CacheItem from = entry.getValue();
                    CacheItem to = item(entry.getKey());
                    to.fileName = from.fileName;
                    to.sizeKB = from.sizeKB;
                    to.status = from.status;
                    to.cached = from.cached;
                }
            }
        }
    }

    // the item of the key, created when the key is new
    private CacheItem item(String fromUri) {
        CacheItem item = get(fromUri);
        if (item == null) {
            item = new CacheItem();
            put(fromUri, item);
        }
        return item;
    }

    private String path(CacheItem item) {
        return (item.fileName.length() > 0) ?
            new File(getDirectory(), item.fileName).getPath() : "";
    }

    private boolean usesFileName(String fileName) {
        for (CacheItem item : values()) {
            if (item.fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }
}
