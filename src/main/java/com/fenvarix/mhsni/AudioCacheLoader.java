/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the saved
 * cache with read, registers it with AudioCacheService only when reading succeeds, and always
 * answers by a local broadcast from FileDownloader.reply, so the answer carries every extra of the
 * request. read is also called directly by AudioCacheUpdater and the tests.
 */
package com.fenvarix.mhsni;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache map, registers it under that name and
 * answers LOADED, FILE_NOT_FOUND or ERROR, each with the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenvarix.mhsni.extra.FILENAME");
        String action;
        try {
            AudioCacheService.registerCacheMap(filename, read(this, filename));
            action = "com.fenvarix.mhsni.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, since FileNotFoundException is an
            // IOException and Java rejects a subclass caught after its superclass.
            action = "com.fenvarix.mhsni.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from Status.valueOf on a status name the enum does
            // not have.
            action = "com.fenvarix.mhsni.AudioCacheLoader.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            FileDownloader.reply(intent, action));
    }

    // read a map written by AudioCacheSaver.write from the app's private file
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // With a null listener, a file holding more items than the capacity keeps only the last
        // ones read, and the files of the dropped items are deleted unreported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            // The count is the first int of the file; zero or a negative count gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                String fromUri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.sizeKB = in.readInt();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                // Items are saved least recently used first and each put makes its key the most
                // recent, so the loaded access order matches the saved one.
                map.put(fromUri, item);
            }
        }
        return map;
    }
}
