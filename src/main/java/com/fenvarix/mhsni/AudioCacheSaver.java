package com.fenvarix.mhsni;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name and
 * answers SAVED, CANCELLED when no map is registered under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    // id of the notification shown while the saver and the updater run in the foreground
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundAtOnce(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenvarix.mhsni.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.fenvarix.mhsni.AudioCacheSaver.broadcast.CANCELLED";
        if (map != null) {
            try {
                write(this, filename, map);
                action = "com.fenvarix.mhsni.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.fenvarix.mhsni.AudioCacheSaver.broadcast.ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            FileDownloader.reply(intent, action));
    }

    // a service started with startForegroundService calls startForeground at once
    static void startForegroundAtOnce(Service service) {
        service.startForeground(NOTIFICATION_ID,
            new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    // write every item of the map, least recently used first, to the app's private file
    static void write(Context context, String filename, AudioCacheMap map)
            throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            synchronized (map) {
                out.writeInt(map.size());
                for (Map.Entry<String, CacheItem> entry : map.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName);
                    out.writeInt(item.sizeKB);
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.cached);
                }
            }
        }
    }
}
