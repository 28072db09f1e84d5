package com.fenvarix.mhsni;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache AUDIO_CACHE_FILENAME, which is not the
 * open one, and writes that cache back to its file. Answers SAVED, CANCELLED when the cache is
 * flagged not found, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForegroundAtOnce(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(
            "com.fenvarix.mhsni.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fenvarix.mhsni.extra.KEY");
        String path = intent.getStringExtra("com.fenvarix.mhsni.extra.PATH");
        String action = "com.fenvarix.mhsni.AudioCacheUpdater.broadcast.CANCELLED";
        if (!AudioCacheService.isNotFound(this, filename)) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = AudioCacheLoader.read(this, filename);
                }
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                action = "com.fenvarix.mhsni.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException | IllegalArgumentException e) {
                action = "com.fenvarix.mhsni.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            FileDownloader.reply(intent, action));
    }
}
