/*
 * Checks the cache file round trip through commands that AndroidHost sends to AudioCacheService:
 * SAVE_CACHE followed by LOAD_CACHE in a new instance, folding in another saved cache with
 * MERGE_AND_DELETE, the save on destroy and a failed load. The field initializer gives each test a
 * fresh host, whose constructor clears the registered caches.
 */
package com.fenvarix.mhsni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    private AndroidHost host = new AndroidHost();

    private void send(String action, String filename) {
        host.send(AndroidHost.command(action)
            .putExtra("com.fenvarix.mhsni.extra.FILENAME", filename));
    }

    // a cached item with a file name, as a finished download leaves it
    private void cachedItem(String fromUri) {
        host.service.cacheMap.setFileName(fromUri, fromUri.substring(9));
        host.service.setItemFlag(fromUri, true);
        host.service.setItemSizeAndStatus(fromUri, 7, CacheItem.Status.DOWNLOADED);
    }

    @Test
    public void savedCacheLoadsInNewInstance() {
        cachedItem("http://h/a.mp3");
        cachedItem("http://h/b.mp3");
        String path = host.service.getCachePath("http://h/a.mp3");
        send("SAVE_CACHE", "main");
        assertEquals("main", host.broadcasts("SAVED").get(0)
            .getStringExtra("com.fenvarix.mhsni.extra.FILENAME"));
        assertTrue(host.app.getFileStreamPath("main").exists());

        host.controller.destroy();
        // The new host clears the static registry, so the load must come from the saved file and
        // not from memory.
        host = new AndroidHost();
        send("LOAD_CACHE", "main");
        assertEquals(1, host.broadcasts("LOADED").size());
        assertEquals("main", host.service.currentFilename);
        assertTrue(host.service.isCached("http://h/a.mp3"));
        assertTrue(host.service.isCached("http://h/b.mp3"));
        assertEquals(7, host.service.getCacheItem("http://h/b.mp3").sizeKB);
        // The path is built from the stored file name, so it matches across instances.
        assertEquals(path, host.service.getCachePath("http://h/a.mp3"));
    }

    @Test
    public void mergedCacheIsFoldedInAndDeleted() {
        cachedItem("http://h/other.mp3");
        send("SAVE_CACHE", "other");
        // The host is replaced without destroying the service, and the file "other" stays in app
        // storage.
        host = new AndroidHost();
        cachedItem("http://h/main.mp3");
        send("SAVE_CACHE", "main");
        send("LOAD_CACHE", "main");
        assertFalse(host.service.isTracked("http://h/other.mp3"));

        // Started directly, as the loader reads its FILENAME and MERGE_AND_DELETE extras.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
            .putExtra("com.fenvarix.mhsni.extra.FILENAME", "other")
            .putExtra("com.fenvarix.mhsni.extra.MERGE_AND_DELETE", true));
        host.run();
        // One LOADED comes from loading "main" and one from the merge.
        assertEquals(2, host.broadcasts("LOADED").size());
        assertTrue(host.service.isCached("http://h/other.mp3"));
        assertTrue(host.service.isCached("http://h/main.mp3"));
        assertFalse(host.app.getFileStreamPath("other").exists());
        // The merged name is flagged as not found, which the updater checks before writing.
        assertTrue(AudioCacheService.isNotFound(host.app, "other"));

        // a late download for the merged cache writes no file for it
        host.app.startService(new Intent(host.app, AudioCacheUpdater.class)
            .putExtra("com.fenvarix.mhsni.extra.AUDIO_CACHE_FILENAME", "other")
            .putExtra("com.fenvarix.mhsni.extra.KEY", "http://h/late.mp3")
            .putExtra("com.fenvarix.mhsni.extra.PATH", "/late.mp3"));
        // The updater answers CANCELLED, so no file "other" is recreated.
        host.run();
        assertFalse(host.app.getFileStreamPath("other").exists());
    }

    @Test
    public void destroySavesChangedCache() throws Exception {
        send("SAVE_CACHE", "main");
        send("LOAD_CACHE", "main");
        Thread.sleep(2); // a change in a later millisecond than the save
        host.service.setItemStatus("http://h/a.mp3", CacheItem.Status.QUEUED);
        host.controller.destroy();
        // run executes the services that destroy started; the file then read back shows the change
        // was saved.
        host.run();
        assertEquals(CacheItem.Status.QUEUED,
            AudioCacheLoader.read(host.app, "main").getItem("http://h/a.mp3").status);
    }

    @Test
    public void loadOfNameNeverSavedKeepsOpenCache() {
        cachedItem("http://h/a.mp3");
        send("SAVE_CACHE", "main");
        send("LOAD_CACHE", "main");
        send("LOAD_CACHE", "never");
        // "never" has no file, so the loader answers FILE_NOT_FOUND, and the test expects one
        // AudioCache ERROR and no change to the open cache.
        assertEquals(1, host.broadcasts("ERROR").size());
        assertEquals("main", host.service.currentFilename);
        assertTrue(host.service.isCached("http://h/a.mp3"));
    }
}
