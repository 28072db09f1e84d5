/*
 * All methods but getCacheDirectory take as key the URI an item is downloaded from. CacheModelTest
 * reaches the implementation through the service's binder, and there getCachePath gives "" for a
 * URI that is not tracked.
 */
package com.fenvarix.mhsni;

import android.app.PendingIntent;

// the methods of the audio cache that a bound client calls
public interface AudioCacheApi {
    void setItemSize(String fromUri, int sizeKB);

    void setItemSizeAndStatus(String fromUri, int sizeKB, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemFlag(String fromUri, boolean flag);

    String getCacheDirectory();

    CacheItem getCacheItem(String fromUri);

    boolean isTracked(String fromUri);

    boolean isCached(String fromUri);

    String getCachePath(String fromUri);

    String getItemFileName(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
        PendingIntent autoplayIntent);

    boolean requestDownload(String fromUri);

    boolean deleteItem(String fromUri);
}
