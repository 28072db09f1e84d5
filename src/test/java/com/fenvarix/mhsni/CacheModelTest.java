/*
 * Checks the in-memory model of AudioCacheService through AndroidHost. The tests cover the
 * notification channel and receivers set up by START, a bound client using AudioCacheApi, DELETE
 * of cached and uncached items, and eviction of the least recently used item at capacity. Files
 * are created in the cache directory so that their deletion can be asserted.
 */
package com.fenvarix.mhsni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheModelTest {
    private final AndroidHost host = new AndroidHost();

    // a tracked item whose file exists in the cache directory
    private File itemWithFile(String fromUri, String fileName) throws IOException {
        // Goes to the map directly, so the item is tracked with a file name but not flagged
        // cached.
        host.service.cacheMap.setFileName(fromUri, fileName);
        File file = new File(host.service.getCachePath(fromUri));
        // The cache directory may not exist yet in the test's external storage.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void startMakesChannelAndRegistersReceivers() {
        host.send(AndroidHost.command("START"));
        NotificationManager manager =
            (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // "audio_cache" is the channel that AudioCacheSaver.startForegroundAtOnce posts its
        // notification to.
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        // a downloader reply reaches the service's receiver
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
            new Intent("com.fenvarix.mhsni.FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.fenvarix.mhsni.extra.FROM_URI", "http://h/a.mp3")
                .putExtra("com.fenvarix.mhsni.extra.AUDIO_CACHE_FILENAME", ""));
        // Delivers the broadcast on the main looper; the service answers with its own DOWNLOADING
        // broadcast.
        host.run();
        assertEquals(1, host.broadcasts("DOWNLOADING").size());
    }

    @Test
    public void boundClientSetsStatusAndReadsItem() {
        // onBind gives a ServiceBinder whose getService is the service itself, used here through
        // its AudioCacheApi type.
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>)host.service.onBind(
            new Intent())).getService();
        api.setItemSizeAndStatus("http://h/a.mp3", 12, CacheItem.Status.DOWNLOADING);
        api.setItemFlag("http://h/a.mp3", true);
        // Status changes are broadcast through the main looper, so they appear only after run.
        host.run();
        Intent change = host.broadcasts("STATUS_CHANGE").get(0);
        // STATUS holds the enum name and FILE holds the URI, not a path.
        assertEquals("DOWNLOADING", change.getStringExtra("com.fenvarix.mhsni.extra.STATUS"));
        assertEquals("http://h/a.mp3", change.getStringExtra("com.fenvarix.mhsni.extra.FILE"));
        assertTrue(api.isTracked("http://h/a.mp3"));
        assertTrue(api.isCached("http://h/a.mp3"));
        assertEquals(12, api.getCacheItem("http://h/a.mp3").sizeKB);
        assertFalse(api.isTracked("http://h/b.mp3"));
        assertEquals("", api.getCachePath("http://h/b.mp3"));
    }

    @Test
    public void deleteRemovesCachedFile() throws IOException {
        File file = itemWithFile("http://h/a.mp3", "a.mp3");
        host.service.setItemFlag("http://h/a.mp3", true);
        host.send(AndroidHost.command("DELETE")
            .putExtra("com.fenvarix.mhsni.extra.FROM_URI", "http://h/a.mp3"));
        Intent deleted = host.broadcasts("DELETED").get(0);
        assertEquals(file.getPath(), deleted.getStringExtra("com.fenvarix.mhsni.extra.TO_PATH"));
        assertFalse(file.exists());
        // The delete also clears the cached flag.
        assertFalse(host.service.isCached("http://h/a.mp3"));
    }

    @Test
    public void deleteOfItemNotCachedChangesNothing() throws IOException {
        File file = itemWithFile("http://h/a.mp3", "a.mp3");
        host.send(AndroidHost.command("DELETE")
            .putExtra("com.fenvarix.mhsni.extra.FROM_URI", "http://h/a.mp3"));
        // An item that is not flagged cached is left alone: no broadcast, and its file is kept.
        assertTrue(host.broadcasts.isEmpty());
        assertTrue(file.exists());
    }

    @Test
    public void itemOverCapacityDropsLeastRecentlyUsed() throws IOException {
        File first = itemWithFile("http://h/0.mp3", "0.mp3");
        File second = itemWithFile("http://h/1.mp3", "1.mp3");
        // Items 0 and 1 plus 2 up to capacity-1 fill the map exactly to capacity without dropping
        // anything.
        for (int i = 2; i < AudioCacheService.getDefaultCapacity(); i++) {
            host.service.setItemSize("http://h/" + i + ".mp3", i);
        }
        // Reading item 0 makes it the most recently used in the access-ordered map, so item 1
        // becomes the eldest.
        host.service.getCacheItem("http://h/0.mp3");
        // The item one past capacity drops item 1 and deletes 1.mp3, while 0.mp3 stays.
        host.service.setItemSize("http://h/new.mp3", 1);
        host.run();
        assertTrue(first.exists());
        assertFalse(second.exists());
        assertFalse(host.service.isTracked("http://h/1.mp3"));
        // The drop is expected to be reported as DELETED with the path of the removed file.
        assertEquals(second.getPath(), host.broadcasts("DELETED").get(0)
            .getStringExtra("com.fenvarix.mhsni.extra.TO_PATH"));
    }
}
