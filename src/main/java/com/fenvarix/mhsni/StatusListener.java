package com.fenvarix.mhsni;

// listener for status changes of the items of an AudioCacheMap
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status stat);
}
