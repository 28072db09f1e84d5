package com.fenvarix.mhsni;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An AudioCache stores the current AudioCacheMap, notifies listeners of
 * status changes by broadcasting intents and hands the loading, saving
 * and downloading of files to other services.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    // cache maps registered by filename
    private static Map<String, AudioCacheMap> cacheMaps;

    // listener for deletions from the cache map
    private AudioCacheMap.DeleteListener mapListener =
        new AudioCacheMap.DeleteListener() {
            // Called by the cache map with the outcome of removing an item's file. This listener
            // is declared above cacheMap because the field initializer passes it to the map's
            // constructor.
            @Override
            public final void onDeleted(String fromUri, String toPath,
            	    boolean success) {
                if (success) {
                    broadcastDeleted(fromUri, toPath);
                } else {
                    broadcastErrorMessage(fromUri, getString(
                        R.string.unable_to_delete_file, toPath));
                }
            }
        };
    // the current audio cache map
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(),
        mapListener);

    // name of current cache
    String currentFilename = "";

    // name of cache being loaded
    private String loadingFilename;

    // name of cache being saved
    private String savingFilename;

    // name of cache loaded when the current one finishes being saved
    private String pendingFilename = "";

    /**
     * Created in onCreate. It posts the progress updates that replace the foreground notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver is non-null exactly while it is registered. onCreate registers only null ones,
     * and onDestroy unregisters and clears them.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Keys of downloads this instance started or saw begin. The set is null rather than empty when
     * nothing is pending, so every reader checks for null first.
     */
    private Set<String> pendingKeys;
    /**
     * Raised once by each download request that startDownload sends. Lowered when a
     * pending or current-cache download finishes, is cancelled or fails. The foreground
     * notification is dropped at zero, and the count is clamped so it never stays negative.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds. A save is due only when lastChangeTime is later than lastSaveTime.
     * Only a SAVED reply sets lastSaveTime, so a cancelled or failed save leaves the cache counted
     * as changed and the next saveIfChanged tries again.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    // local broadcaster
    LocalBroadcastManager localBroadcastManager;

    // external status listener
    private StatusListener statusListener;

    // status listener callback sets the lastChangeTime and sends a broadcast
    private StatusListener itemListener = new StatusListener() {
        // itemListener is declared after cacheMap, so the initializer cannot hand it to the map.
        // onCreate, openCache and the loader receiver attach it instead.
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status stat) {
            // set last change time to now
            lastChangeTime = System.currentTimeMillis();

            // send status change broadcast
            Intent intent = new Intent();
            // The status travels as the enum constant's name, e.g. "DOWNLOADING", not as the enum
            // itself.
            intent.setAction(
                "com.fenvarix.mhsni.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fenvarix.mhsni.extra.STATUS", stat.name());
            intent.putExtra("com.fenvarix.mhsni.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);

            // notify external status listener
            if (statusListener != null) {
                // The external listener is optional and is called after the local broadcast has
                // gone out.
                statusListener.onStatusChanged(fromUri, stat);
            }
        }
    };

    //---------- SERVICE EVENTS ----------

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new binder wrapping this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // local broadcaster for AudioCache broadcasts
        localBroadcastManager = LocalBroadcastManager
            .getInstance(this);

        // notification manager for foreground downloading notification
        notificationManager =
            (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // configure notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the id given to the builder in
            // getNotificationBuilder. Creating an existing channel again leaves its user settings
            // unchanged, so this is safe on every onCreate. Low importance keeps the notification
            // silent.
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(
                Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
      
        // ensure the current cache is correct
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            // A null or shared EMPTY map is replaced by a fresh one before listeners are attached.
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }
        // Attached here because the field initializer runs before itemListener exists.
        cacheMap.statusListener = itemListener;

        // reregister broadcast receiver for FileDownloader broadcasts
        if (downloaderReceiver == null) {
            // All FileDownloader broadcasts go to one receiver, which dispatches on the action.
            IntentFilter downloaderFilter = new IntentFilter(
                "com.fenvarix.mhsni.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction(
                "com.fenvarix.mhsni.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction(
                "com.fenvarix.mhsni.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction(
                "com.fenvarix.mhsni.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction(
                "com.fenvarix.mhsni.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver,
                downloaderFilter);
        }

        // reregister broadcast receiver for AudioCacheSaver broadcasts
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                "com.fenvarix.mhsni.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction(
                "com.fenvarix.mhsni.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction(
                "com.fenvarix.mhsni.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            // A freshly registered saver receiver has no save in flight, so the duplicate
            // guard in startSaver starts clear.
            savingFilename = "";
        }

        // reregister broadcast receiver for AudioCacheLoader broadcasts
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                "com.fenvarix.mhsni.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction(
                "com.fenvarix.mhsni.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction(
                "com.fenvarix.mhsni.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction(
                "com.fenvarix.mhsni.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Same reasoning as for saving: the duplicate guard in loadCache starts clear.
            loadingFilename = "";
        }

        // reregister broadcast receiver for AudioCacheUpdater broadcasts
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                "com.fenvarix.mhsni.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction(
                "com.fenvarix.mhsni.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction(
                "com.fenvarix.mhsni.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // unregister downloader receiver
        if (downloaderReceiver != null) {
            // Receivers are removed before the final save, so the SAVED reply to that save is not
            // handled by this instance.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // unregister saver receiver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged below, so startSaver does not drop the final save as a
            // duplicate of one still in progress.
            savingFilename = "";
        }

        // unregister loader receiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        // unregister updater receiver
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save current cache
        saveIfChanged();

        // clear references to this service in the cache info
        if (cacheMap != null) {
            // The map may stay in the static registry after this service is gone. Clearing its
            // listeners stops it from calling back into a destroyed service.
            cacheMap.statusListener = null; // itemListener
            cacheMap.deleteListener = null; // mapListener
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action below is handled once per start command. Unknown actions are ignored.
        String action = intent.getAction();

        if (action.equals("com.fenvarix.mhsni.AudioCache.action.START")) {
            // the start action only starts the service
        // save or load the current cache
        } else if (action.equals(
            "com.fenvarix.mhsni.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the open cache. If no cache is open, the
            // name stays null or empty and saveCache does nothing.
            String filename = intent.getStringExtra(
                "com.fenvarix.mhsni.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) &&
                    (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // Without ONLY_IF_CHANGED the cache is saved unconditionally.
            boolean onlyIfChanged = intent.getBooleanExtra(
                "com.fenvarix.mhsni.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals(
            "com.fenvarix.mhsni.AudioCache.action.LOAD_CACHE")) {
            // get args and load the cache
            String filename = intent.getStringExtra(
                "com.fenvarix.mhsni.extra.FILENAME");
            // Same fallback as for saving. loadCache ignores a null or empty name.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) &&
                    (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        } else if (action.equals(
            "com.fenvarix.mhsni.AudioCache.action.SET_ITEM")) {
            // setting an item is not handled here
        // start a download
        } else if (action.equals(
            "com.fenvarix.mhsni.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false. A missing FROM_URI makes startDownload
            // return false.
            startDownload(intent.getStringExtra(
                "com.fenvarix.mhsni.extra.FROM_URI"), intent.getBooleanExtra(
                "com.fenvarix.mhsni.extra.OVERWRITE", false),
                intent.getBooleanExtra(
                "com.fenvarix.mhsni.extra.AUTOPLAY", false),
                intent.getParcelableExtra(
                "com.fenvarix.mhsni.extra.AUTOPLAY_INTENT"));
        } else if (action.equals(
            "com.fenvarix.mhsni.AudioCache.action.DELETE")) {
            // The result of deleteItem is not reported back to the caller of this command.
            deleteItem(intent.getStringExtra(
            	"com.fenvarix.mhsni.extra.FROM_URI"));
        }

        // If the process is killed, the system does not recreate the service to redeliver these
        // commands.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for clients that bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    // ---------- PUBLIC METHODS ----------

    // register the specified cache map, or unregister it if map is null
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // add new item to cache fileMaps
        if ((filename != null) && (filename.length() > 0)) {
            // The registry is static. It is shared by every instance of this service and outlives
            // onDestroy. ConcurrentHashMap rejects null keys and values, which the checks here
            // keep out.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                // Replaces any map already registered under the same filename. A null map
                // removes the entry instead.
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    // get the cache map from memory
    public static AudioCacheMap getCacheMap(String filename) {
        // items are stored in the map under their filename
        if ((filename != null) && (filename.length() > 0)) {
            // Returns null until the first registration, and for any unregistered name.
            if (cacheMaps != null) {
                // get from cacheMaps
                return cacheMaps.get(filename);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    // return true if the cache file is flagged as not found
    static boolean isNotFound(Context context, String filename) {
        // filename must not be null. Flags are stored per file under "notfound_" plus the name,
        // e.g. "notfound_main" for "main".
        boolean result = false;

        // check shared preferences
        if (filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                result = settings.getBoolean("notfound_" + filename, false);
            }
        }

        return result;
    }

    // flag the cache file as not found
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences settings = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes to disk in the background, but later reads through the same
                    // preferences see the value at once.
                    editor.apply();
                }
            }
        }
    }

    // start saving the cache to a file
    final void saveCache(String filename) {
        // Always saves the current map, whatever cache name is passed.
        startSaver(filename, cacheMap);
    }

    // update the cache list size for the file with the specified key
    public final void setItemSize(String fromUri, int sizeKB) {
        // These setters silently do nothing once onDestroy has cleared cacheMap.
        if (cacheMap != null) {
            cacheMap.setSize(fromUri, sizeKB);
        }
    }

    // update the cache list size and status for the file with the specified key
    public final void setItemSizeAndStatus(String fromUri, int sizeKB,
            CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(fromUri, sizeKB, status);
        }
    }

    // set the status on the item associated with the specified key
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    // set the flag on the item associated with the specified key
    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, flag);
        }
    }

    // get the download directory
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    // check whether the item specified by the cache item key is in the cache
    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        } else {
            return false;
        }
    }

    // check whether the item specified by the cache item key is cached
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        } else {
            return false;
        }
    }

    // get the cache file path associated with the specified key
    public final String getCachePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        } else {
            return "";
        }
    }

    // get the cache file filename associated with the specified key
    public final String getItemFileName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromUri);
        } else {
            return "";
        }
    }

    // start downloading the file specified by fromUri
    public final boolean startDownload(String fromUri, boolean overwrite,
            boolean autoplay, PendingIntent autoplayIntent) {
        // don't send a download request if the file is already pending
        if (isPending(fromUri)) {
            // An item that is already pending returns true without sending a second request or
            // raising activeDownloads.
            return true;
        }

        // Returns false below if there is no map or the key is null or empty.
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // check if the cache contains the file associated with this key
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // check file exists if item in cache
                String fileName = cacheMap.getPath(fromUri);
                // The cached flag alone is not enough. The file must still exist on disk,
                // otherwise the item is downloaded again.
                if (new File(fileName).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, fileName);
                    return true;
                }
            }

            // download file to cache
            if (NetworkUtil.isAvailable()) {
                // turn on foreground mode and show notification
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // The notification starts empty and is filled in by PROGRESS broadcasts. Only a
                // download that is sent counts toward activeDownloads.
                startForegroundNotification(notification);

                // set download status to queued
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // ensure the cache directory exists
                new File(cacheMap.getDirectory()).mkdirs();

                // get a name for the file
                String filePath = cacheMap.createFileName(fromUri);
                // The generated name is stored first, so getPath below returns the path for
                // TO_PATH.
                cacheMap.setFileName(fromUri, filePath);

                // pass the download parameters to the downloader
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.fenvarix.mhsni.extra.FROM_URI",
                    fromUri);
                intent.putExtra("com.fenvarix.mhsni.extra.TO_PATH",
                    cacheMap.getPath(fromUri));
                intent.putExtra("com.fenvarix.mhsni.extra.ACCEPT_HEADER",
                    "audio/*");
                intent.putExtra("com.fenvarix.mhsni.extra.AUTOPLAY",
                    autoplay);
                // Tags the download with the cache that is open now. On completion the receiver
                // compares this tag with currentFilename, so a download that outlives a cache
                // switch is sent to AudioCacheUpdater.
                intent.putExtra("com.fenvarix.mhsni.extra.AUDIO_CACHE_FILENAME",
                    currentFilename);
                intent.putExtra("com.fenvarix.mhsni.extra.TIMESTAMP",
                    System.currentTimeMillis());
                // The autoplay intent is sent only if one was supplied. The receivers fire it
                // after the download completes.
                if (autoplayIntent != null) {
                    intent.putExtra("com.fenvarix.mhsni.extra.AUTOPLAY_INTENT",
                        autoplayIntent);
                }

                // set OVERWRITE property of the intent
                intent.putExtra("com.fenvarix.mhsni.extra.OVERWRITE",
                    false);

                // set UNACCEPTABLE_MIME_TYPES property of the intent
                ArrayList<String> mimeTypes = new ArrayList<>();
                // The downloader always receives OVERWRITE false. The overwrite argument only
                // skips the cached-file check above. text/html is listed as unacceptable, e.g. an
                // HTML page returned instead of audio.
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                    "com.fenvarix.mhsni.extra.UNACCEPTABLE_MIME_TYPES",
                    mimeTypes);

                // start the service
                startService(intent);

                // flag as being downloaded
                markPending(fromUri);
                // Marked pending only after the request has been sent. true means the download was
                // queued, not finished.
                return true;
            }
        }

        // Reached when there is no network, no map, or an empty key.
        return false;
    }

    // send a request to download the file specified by fromUri
    public final boolean requestDownload(String fromUri) {
        // Never overwrites and never autoplays.
        return startDownload(fromUri, false, false, null);
    }

    // delete the item associated the key
    public final boolean deleteItem(final String fromUri) {
        // check params
        if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0)
         || !NetworkUtil.isAvailable()) {
            // Returns false without touching the item when there is no network, no map or no key.
            return false;
        }

        // get file to delete
        if (!cacheMap.isCached(fromUri)) {
            // Items that are not cached have no file to remove.
            return false;
        }
        final String path = cacheMap.getPath(fromUri);
        if ((path == null) || (path.length() <= 0)) {
            // A cached item with no path counts as done, and the map is left as it is.
            return true;
        }

        // delete file
        if (new File(path).exists()) {
            // The outcome arrives later through the callback as DELETED or ERROR. The true
            // returned below only means the delete was started.
            FileDeleter deleter = new FileDeleter(
                new FileDeleter.DeleteCallback() {
                    @Override
                    public final void onDeleted(boolean success) {
                        if (success) {
                            // break the association between key and file
                            cacheMap.setCached(fromUri, false);

                            // reset status
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                            // notify listeners of successful deletion
                            broadcastDeleted(fromUri, path);
                        } else {
                            // report error deleting file
                            broadcastErrorMessage(fromUri,
                                getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }
            );
            deleter.execute(path);
        } else {
            // file already deleted
            cacheMap.setCached(fromUri, false);

            // reset item status to ready
            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
        }

        return true;
    }


    // ---------- PRIVATE METHODS ----------
    // start loading the cache from a file
    final void loadCache(String filename) {
        // Repeated requests for the file already loading are ignored until a loader reply clears
        // loadingFilename.
        if ((filename != null) && (filename.length() > 0) &&
            !filename.equals(loadingFilename)) {
            // start the service
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.fenvarix.mhsni.extra.FILENAME", filename);
            // Set before the loader starts, so a second request made during startup is already
            // caught by the guard.
            loadingFilename = filename;
            startService(intent);

            // update pending cache filename
            if (filename.equals(pendingFilename)) {
                // A load requested directly satisfies any pending request for the same file.
                pendingFilename = "";
            }
        }
    }

    // switch to the cache stored in the specified file
    final void openCache(String filename, boolean merge) {
        // Switches to the registered map for filename. If none is registered, a new empty map
        // becomes current and its contents are loaded from disk.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // create a new cache map for this file
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
            cacheMap.statusListener = itemListener;

            // add the new cache to the list of known caches
            registerCacheMap(filename, cacheMap);

            // start loading the cache
            loadCache(filename);
        } else{
            map.deleteListener = mapListener;
            map.statusListener = itemListener;
            // merge is called on the registered map with the previous current map, and only when
            // they are distinct and both exist.
            if (merge && (cacheMap != null) && (map != cacheMap)) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set on both paths, so later saves and download tags use this name.
        currentFilename = filename;
    }

    // start the specified cache saver
    private void startSaver(String filename, AudioCacheMap map) {
        // A save is skipped while one for the same name is in flight.
        if ((filename == null) || (filename.length() <= 0) ||
            (map == null) || filename.equals(savingFilename)) {
            return;
        }

        // create the saver intent
        Intent intent = new Intent(this, AudioCacheSaver.class);

        // register the cache map
        registerCacheMap(filename, map);

        // specify which cache to save
        intent.putExtra("com.fenvarix.mhsni.extra.FILENAME", filename);
        // The saver intent carries only the filename, so the map was first registered under that
        // name and getCacheMap returns it. On Android 8 and later, a service started with
        // startForegroundService must call startForeground soon after it starts.
        savingFilename = filename;

        // start the service
        ContextCompat.startForegroundService(this, intent);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // setup notification builder
        if (notificationBuilder == null) {
            // Built once and reused for every download. Content text and progress are changed on
            // this same builder. Ongoing means the user cannot swipe it away.
            notificationBuilder = new NotificationCompat
                .Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // mark the specified item as pending
    private void markPending(String fromUri) {
        if (pendingKeys == null) {
            // Sets ignore duplicates, so marking a key twice keeps a single entry.
            pendingKeys = new ArraySet<>();
        }
        pendingKeys.add(fromUri);
    }

    // turn on foreground mode and show notification
    private void startForegroundNotification(Notification notification) {
        // Every call reuses the same notification id, so repeated calls update one notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // return true if the item associated with the specified key is pending
    final boolean isPending(String fromUri) {
        return ((pendingKeys != null) && (fromUri != null) &&
            pendingKeys.contains(fromUri));
    }

    // broadcast the LOADED event for the specified cache filename
    final void broadcastLoaded(String filename) {
        // These broadcasts go through LocalBroadcastManager, so only receivers in this process get
        // them.
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.mhsni.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.mhsni.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast the CANCELLED event for the specified file name
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(
            "com.fenvarix.mhsni.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.mhsni.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast the DOWNLOADED event
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(
            "com.fenvarix.mhsni.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.mhsni.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenvarix.mhsni.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast the DELETED event with the specified parameters
    final void broadcastDeleted(String fromUri, String toPath){
        Intent intent = new Intent();
        intent.setAction(
            "com.fenvarix.mhsni.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.mhsni.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenvarix.mhsni.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast the ALREADY_IN_CACHE event for the specified item
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(
            "com.fenvarix.mhsni.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.mhsni.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenvarix.mhsni.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast the ERROR event with an empty message
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.mhsni.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is empty here, so receivers cannot tell which item failed.
        intent.putExtra("com.fenvarix.mhsni.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast the ERROR event with an error message and the specified
    // filename or url
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.mhsni.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.mhsni.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fenvarix.mhsni.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasChangedSinceSave() {
        // Equal times count as unchanged. Both start at 0, so a new instance has nothing to save.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        // save if the last modification happened after the last save
        if (hasChangedSinceSave()) {
            // With no cache open, the name is empty and startSaver does nothing.
            saveCache(currentFilename);
        }
    }

    // the intent broadcast receiver
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles replies for this cache and for others. A reply applies to cacheMap when its tag
         * matches currentFilename or the key is already in the current map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // get intent action
            String action = intent.getAction();
            String taggedFilename = intent.getStringExtra(
                "com.fenvarix.mhsni.extra.AUDIO_CACHE_FILENAME");
            // With no cache open, both names are "", so downloads started then still count as
            // current.
            boolean isCurrentCache = (taggedFilename != null) &&
                taggedFilename.equals(currentFilename);

            // set item downloading
            if ("com.fenvarix.mhsni.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // get download from
                String fromUri = intent.getStringExtra(
                    "com.fenvarix.mhsni.extra.FROM_URI");
                // only process data in the current cache or known in current
                // cache
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (isCurrentCache || cacheMap.contains(fromUri))) {
                    // get download to
                    String toPath = intent.getStringExtra(
                        "com.fenvarix.mhsni.extra.TO_PATH");

                    // set status to downloading
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks the key pending without raising activeDownloads.
                    markPending(fromUri);

                    // notify listeners that the download started
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(
                        "com.fenvarix.mhsni.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(
                        "com.fenvarix.mhsni.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra(
                        "com.fenvarix.mhsni.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // set item downloaded
            if ("com.fenvarix.mhsni.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // get download from
                String fromUri = intent.getStringExtra(
                    "com.fenvarix.mhsni.extra.FROM_URI");
                // only process data in the current cache or known in current
                // cache
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // The item is updated in the current map only when it belongs here. Forwarding
                    // below depends on the tag alone.
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(
                            "com.fenvarix.mhsni.extra.TO_PATH");
                        // flag as cached
                        cacheMap.setCached(fromUri, true);
                        // set status to cached
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // set autoplay flag
                        boolean autoplay = intent.getBooleanExtra(
                            "com.fenvarix.mhsni.extra.AUTOPLAY", false);
                        // The autoplay intent is fired before the DOWNLOADED broadcast goes out.
                        if (autoplay) {
                            // get pending intent to send
                            PendingIntent pendingIntent =
                                intent.getParcelableExtra(
                                    "com.fenvarix.mhsni.extra.AUTOPLAY_INTENT");
                            // send pending intent
                            if (pendingIntent != null) {
                                try {
                                    // A PendingIntent cancelled by its owner throws here. Playback
                                    // is then skipped and the download still counts as complete.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                    // ignore
                                }
                            }
                        }
                        // flag as no longer pending
                        boolean resetNotification = (isCurrentCache || isPending(fromUri));
                        // resetNotification was computed just above, before the key is removed,
                        // because isPending is false once the key is gone.
                        if (pendingKeys != null) {
                            pendingKeys.remove(fromUri);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // release from foreground
                        if (resetNotification) {
                            // Clamped because replies for keys this instance did not count can
                            // still reach this point.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // The save is requested while the service is still in the
                                // foreground.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads tagged with another cache go to AudioCacheUpdater, even when the
                    // key was also applied to the current map above.
                    if (!isCurrentCache) {
                        // add the item to an updater service
                        String path = intent.getStringExtra(
                            "com.fenvarix.mhsni.extra.TO_PATH");
                        // The tag and the path must be non-empty, or the update is dropped.
                        if ((taggedFilename != null) && !taggedFilename.isEmpty() &&
                            (path != null) && !path.isEmpty()) {
                            // start a service to update the cache map
                            Intent updaterIntent = new Intent(
                                "com.fenvarix.mhsni.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(),
                                AudioCacheUpdater.class);
                            // All original extras are copied first. The puts after this
                            // overwrite the keys they set.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(
                                "com.fenvarix.mhsni.extra.AUDIO_CACHE_FILENAME",
                                taggedFilename);
                            updaterIntent.putExtra(
                                "com.fenvarix.mhsni.extra.KEY", fromUri);
                            updaterIntent.putExtra(
                                "com.fenvarix.mhsni.extra.PATH", path);
                            // AudioCacheUpdater must call startForeground soon after it starts on
                            // Android 8 and later.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // set item progress
            else if ("com.fenvarix.mhsni.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // get download from
                String fromUri = intent.getStringExtra(
                    "com.fenvarix.mhsni.extra.FROM_URI");
                // only process data in the current cache or known in current
                // cache
                if ((fromUri != null) && (fromUri.length() > 0) &&
                    (isCurrentCache || cacheMap.contains(fromUri))) {
                    // get bytes transferred and total bytes to transfer
                    long progressBytes = intent.getLongExtra(
                        "com.fenvarix.mhsni.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra(
                        "com.fenvarix.mhsni.extra.TOTAL_BYTES", 0);

                    // get filename from path
                    String toPath = intent.getStringExtra(
                        "com.fenvarix.mhsni.extra.TO_PATH");
                    // The title is the last path segment, e.g. "/data/files/cache/track1.mp3"
                    // gives "track1.mp3". A backslash is tried only when there is no slash.
                    int separator;
                    String title;
                    if (toPath != null) {
                        separator = toPath.lastIndexOf('/');
                        if (separator < 0) {
                            separator = toPath.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            title = toPath.substring(separator + 1);
                        } else {
                            title = toPath;
                        }
                    } else {
                        title = "";
                    }
                    // update status bar notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Byte counts are cast to int, so they are exact only up to 2,147,483,647. The
                    // same id as startForeground replaces the foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // set item cancelled
            else if ("com.fenvarix.mhsni.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // get download from
                String fromUri = intent.getStringExtra(
                    "com.fenvarix.mhsni.extra.FROM_URI");
                // only process data in the current cache or known in current
                // cache
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (isCurrentCache || cacheMap.contains(fromUri))) {
                    // set status to not downloading
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // Only current-cache or pending downloads lower activeDownloads.
                    if (isCurrentCache || isPending(fromUri)) {
                        // flag as no longer pending
                        if (pendingKeys != null) {
                            pendingKeys.remove(fromUri);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }

                        // release from foreground
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // notify listeners of errors
            else if ("com.fenvarix.mhsni.FileDownloader.broadcast.ERROR".equals(action)) {
                // get download from
                String fromUri = intent.getStringExtra(
                    "com.fenvarix.mhsni.extra.FROM_URI");
                // only process data in the current cache or known in current
                // cache
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (isCurrentCache || cacheMap.contains(fromUri))) {
                    // set status to error
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    // notify listeners of error
                    String message = intent.getStringExtra(
                        "com.fenvarix.mhsni.extra.ERROR_MESSAGE");
                    // A non-empty message is sent in the ERROR_MESSAGE extra, with the key in
                    // FILE. Otherwise a plain ERROR with an empty FILE goes out.
                    if ((message != null) && (message.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(
                            "com.fenvarix.mhsni.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(
                            "com.fenvarix.mhsni.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra(
                            "com.fenvarix.mhsni.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else{
                        broadcastError();
                    }

                    // Same release rule as for a cancelled download.
                    if (isCurrentCache || isPending(fromUri)) {
                        // flag as no longer pending
                        if (pendingKeys != null) {
                            pendingKeys.remove(fromUri);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }

                        // release from foreground
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. Plain loads act only for the cache being loaded, while
     * merge-and-delete loads fold another cache into the open one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // notify broadcast receivers
            if ("com.fenvarix.mhsni.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // get filename
                String filename = intent.getStringExtra(
                    "com.fenvarix.mhsni.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {
                    // Merge-and-delete replies never touch loadingFilename.
                    if (intent.getBooleanExtra(
                        "com.fenvarix.mhsni.extra.MERGE_AND_DELETE", false)) {
                        // set when the loaded cache was merged into the current one
                        boolean merged = false;
                        // Merging a file into itself is skipped, and no LOADED goes out.
                        if (!filename.equals(currentFilename)) {
                            // merge transient cache with the loaded cache info
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null){
                                // listen to changes on the loaded cache
                                map.deleteListener = mapListener;
                                map.statusListener = itemListener;
                                if ((map != cacheMap) && (cacheMap != null)) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // The merged map is now registered under the open cache's
                                // name. currentFilename does not change.
                                registerCacheMap(currentFilename, cacheMap);

                                // delete the loaded cache file
                                File oldCache = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final String path = oldCache.getAbsolutePath();
                                if (oldCache.exists()) {
                                    FileDeleter deleter = new FileDeleter(
                                        new FileDeleter.DeleteCallback() {
                                            @Override
                                            public final void onDeleted(boolean success) {
                                            }
                                        }
                                    );
                                    // The delete result is ignored. The not-found flag below is
                                    // set either way.
                                    deleter.execute(path);
                                }

                                // flag as not found
                                markNotFound(AudioCacheService.this, filename);

                                // unregister cache map since it's no longer cached
                                registerCacheMap(filename, null);
                                merged = true;
                            }
                        }

                        // notify listeners
                        if (merged) {
                            // Marks the cache changed, so the merged contents are saved under
                            // currentFilename at the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(loadingFilename)) {
                        // Merges anything gathered while loading into the loaded map and makes it
                        // current.
                        openCache(filename, true);

                        // update pending cache filename
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // set last change time to now and notify listeners
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFilename is cleared only on this plain-load path.
                        loadingFilename = "";
                    }
                }
            } else if ("com.fenvarix.mhsni.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.fenvarix.mhsni.extra.FILENAME");
                // Replies for a file that is not the one loading are ignored.
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.fenvarix.mhsni.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // get filename
                String filename = intent.getStringExtra(
                    "com.fenvarix.mhsni.extra.FILENAME");
                if (intent.getBooleanExtra(
                    "com.fenvarix.mhsni.extra.MERGE_AND_DELETE", false)) {
                    // markNotFound ignores a null or empty name.
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) &&
                        filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.fenvarix.mhsni.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.fenvarix.mhsni.extra.FILENAME");
                // Errors for merge-and-delete loads are not reported.
                if (!intent.getBooleanExtra(
                        "com.fenvarix.mhsni.extra.MERGE_AND_DELETE", false) &&
                        (filename != null) && filename.equals(loadingFilename)) {
                    // send error message to UI
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles saver replies. All three outcomes clear savingFilename and then start any pending
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get intent action
            String action = intent.getAction();

            // notify broadcast receivers
            if ("com.fenvarix.mhsni.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // get filename
                String filename = intent.getStringExtra(
                    "com.fenvarix.mhsni.extra.FILENAME");
                // Replies for names other than the one being saved are ignored.
                if ((filename != null) && filename.equals(savingFilename)) {
                    // set last save time to now
                    lastSaveTime = System.currentTimeMillis();
                    // notify listeners
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(
                        "com.fenvarix.mhsni.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(
                        "com.fenvarix.mhsni.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    // reset saving filename
                    savingFilename = "";

                    // start loading pending cache
                    if ((pendingFilename != null) &&
                        (pendingFilename.length() > 0)) {
                        // savingFilename is already cleared, so a later save of the same name is
                        // not skipped.
                        loadCache(pendingFilename);

                        // reset pending filename
                        pendingFilename = "";
                    }
                }
            } else if ("com.fenvarix.mhsni.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.fenvarix.mhsni.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // notify listeners of the cancellation
                    broadcastCancelled(filename);

                    // reset saving filename
                    savingFilename = "";

                    // start loading the pending cache
                    if ((pendingFilename != null) &&
                        (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);

                        // reset pending filename
                        pendingFilename = "";
                    }
                }
            } else if ("com.fenvarix.mhsni.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.fenvarix.mhsni.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // send error message to UI
                    broadcastError();

                    // reset saving filename
                    savingFilename = "";

                    // start loading the pending cache
                    if ((pendingFilename != null) &&
                        (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);

                        // reset pending filename
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    // receives the AudioCacheUpdater broadcasts for items of inactive caches
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater replies for downloads that belonged to a cache other than the
         * open one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // get intent action
            String action = intent.getAction();

            // notify broadcast receivers
            if ("com.fenvarix.mhsni.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(
                    "com.fenvarix.mhsni.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // get the file path
                    String path = intent.getStringExtra(
                        "com.fenvarix.mhsni.extra.PATH");

                    // autoplay
                    boolean autoplay = intent.getBooleanExtra(
                        "com.fenvarix.mhsni.extra.AUTOPLAY", false);
                    // Autoplay fires on the updater's reply, because the downloader reply skipped
                    // this key's autoplay when the key was not in the current map.
                    if (autoplay) {
                        // get pending intent to send
                        PendingIntent pendingIntent =
                            intent.getParcelableExtra(
                                "com.fenvarix.mhsni.extra.AUTOPLAY_INTENT");
                        // send pending intent
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                                // ignore
                            }
                        }
                    }

                    // check whether the item is pending
                    if (isPending(key)){
                        // flag as no longer pending
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }

                        // notify download listeners
                        broadcastDownloaded(key, path);

                        // release from foreground
                        activeDownloads--;
                        // A pending key also releases its share of the foreground count.
                        // DOWNLOADED is broadcast in both branches.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // notify download listeners
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.fenvarix.mhsni.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // key of the item not updated
                String key = intent.getStringExtra(
                        "com.fenvarix.mhsni.extra.KEY");
                // Cancellation sends no broadcast. It only releases a pending key.
                if ((key != null) && (key.length() > 0)){
                    if (isPending(key)) {
                        // flag as no longer pending
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }

                        // release from foreground
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.fenvarix.mhsni.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(
                        "com.fenvarix.mhsni.extra.KEY");
                // Errors are not broadcast here either. They only release a pending key.
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        // flag as no longer pending
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }

                        // release from foreground
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    // ---------- PRIVATE CONSTANTS ----------
    // default cache capacity
    static int getDefaultCapacity()  { return 1024; }
}
