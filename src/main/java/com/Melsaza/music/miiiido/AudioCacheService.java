/*
 * Keeps the in-use map of cached audio items and runs downloads, saves and loads of that map by
 * starting other services and reacting to their local broadcasts. A download request marks the key
 * QUEUED, hands URI and target path to FileDownloader and puts the service in the foreground;
 * FileDownloaderReceiver then moves the item through DOWNLOADING, DOWNLOADED, CANCELLED or ERROR
 * and re-broadcasts each step under AudioCache actions. activeDownloads and pendingDownloads
 * together decide when the foreground notification is dropped, and at that moment a save is
 * started if any status changed since the last completed save. Saves and loads hand maps to
 * AudioCacheSaver and AudioCacheLoader through the static cacheMaps registry keyed by file name,
 * while savingFile and loadingFile keep a second request for the same name from starting. onCreate
 * must run before the other methods, since it sets the broadcast manager and registers the
 * receivers that onDestroy removes.
 */
package com.Melsaza.music.miiiido;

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
 * Serves its AudioCacheApi methods both to bound clients, through the binder from onBind, and to
 * start intents handled in onStartCommand; every broadcast it sends goes through
 * LocalBroadcastManager, so only receivers in the same process get them.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    //region -- fields --

    private long lastUpdateTime;
    /**
     * Change tracking: lastUpdateTime is set by every status change and by each adopted load,
     * lastSaveTime is taken from saveStartTime when a save reports SAVED; the map counts as
     * unsaved while the first is later than the second.
     */
    private long lastSaveTime;
    /**
     * Moment the running save was started; copied into lastSaveTime only if that save reports
     * SAVED.
     */
    private long saveStartTime;
    /**
     * Number of started downloads still waiting for a final result; raised only in download(),
     * lowered by the terminal handlers of the downloader and updater receivers and clamped at
     * zero, at which point the foreground notification is removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file the in-use map belongs to, empty until setCurrentFile runs; it is
     * sent with each download so replies can be matched, and it is the default name for save and
     * load requests.
     */
    String currentFile = "";
    /**
     * Name whose save is running, or empty; startSaver skips a second save of the same name, and
     * the saver receiver accepts replies only for this name.
     */
    private String savingFile;
    /**
     * Name whose load is running, or empty; startLoader skips a second load of the same name, and
     * the loader receiver clears it when that load ends.
     */
    private String loadingFile;
    /**
     * Name of a load to start once the running save ends; the saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and any load of that name clears it.
     */
    private String queuedFile = "";
    /**
     * Keys of downloads this service is waiting on; set to null whenever it becomes empty, so
     * every reader checks for null first. Being a set, a key added twice is held once.
     */
    private Set<String> pendingDownloads;
    /**
     * Set in onCreate; every method that broadcasts needs it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener listener;
    /**
     * Process-wide registry of cache maps by file name, shared by all service instances; it is
     * used to hand a map to the saver and to pick up a loaded one, is created on the first put and
     * keeps its maps after a service instance is destroyed.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Receives per-file delete results from the map and turns them into DELETED or ERROR
     * broadcasts; every map the service adopts gets this listener.
     */
    private AudioCacheMap.MapDeleteListener mapListener = new AudioCacheMap.MapDeleteListener()
    {
        @Override
        public final void onFileDeleted(final String key, final String path, final boolean success)
        {
            if(success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the object so the getters work even before onCreate; onCreate replaces it if it
     * is null or the shared EMPTY instance, then attaches serviceListener.
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(mapListener);

    /**
     * Status hook installed on each map the service adopts: a status change refreshes
     * lastUpdateTime, which makes hasChangedSinceSave true, then goes out as a STATUS_CHANGE
     * broadcast with the status name and key, and last to the optional listener.
     */
    private StatusListener serviceListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.Status status)
        {
            lastUpdateTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("com.example.music.miiiido.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.music.miiiido.extra.STATUS", status.name());
            intent.putExtra("com.example.music.miiiido.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if(listener != null) listener.onStatusChanged(key, status);
        }
    };

    //endregion -- fields --

    //region -- override AudioCacheApi --

    public final CacheItem getItem(final String key)
    {
        // audioCacheMap becomes null in onDestroy; these delegating methods then return an empty
        // item, false or an empty path, or do nothing, instead of throwing.
        return audioCacheMap != null ? audioCacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(final String key)
    {
        return audioCacheMap != null && audioCacheMap.hasItem(key);
    }

    public final void setStatus(final String key, final CacheItem.Status status)
    {
        if(audioCacheMap != null) audioCacheMap.setStatus(key, status);
    }

    public final boolean isCached(final String key)
    {
        return audioCacheMap != null && audioCacheMap.isCached(key);
    }

    public final void setDownloaded(final String key, final boolean downloaded)
    {
        if(audioCacheMap != null) audioCacheMap.setDownloaded(key, downloaded);
    }

    public final String getFilePath(final String key)
    {
        return audioCacheMap != null ? audioCacheMap.getFilePath(key) : "";
    }

    public final void setProgress(final String key, final int progress)
    {
        if(audioCacheMap != null) audioCacheMap.setProgress(key, progress);
    }

    public final boolean download(final String key)
    {
        // Plain download: no overwrite, no autoplay and no autoplay intent.
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or a new
     * download was started; returns false for a null or empty key, a null map, or when Storage
     * reports no storage. Only a newly started download raises activeDownloads.
     */
    public final boolean download(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        // A key already pending gets no second download, so activeDownloads is not raised twice
        // for the same key.
        if(isPending(key)) return true;
        // Built from the shared builder before any checks; it is only shown if startForeground is
        // reached below.
        Notification notification = getNotificationBuilder().setContentText("").build();
        if(audioCacheMap != null && key != null && key.length() > 0)
        {
            // With overwrite false a cached key is reused only if its file still exists; a cached
            // entry whose file is gone falls through and is downloaded again.
            if(! overwrite && audioCacheMap.isCached(key))
            {
                String filePath = audioCacheMap.getFilePath(key);
                File file = new File(filePath);
                if(file.exists())
                {
                    // Marks the item READY and tells listeners through ALREADY_IN_CACHE with the
                    // stored path; no download is counted and the service stays out of the
                    // foreground.
                    audioCacheMap.setStatus(key, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.example.music.miiiido.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.music.miiiido.extra.FROM_URI", key);
                    intent.putExtra("com.example.music.miiiido.extra.TO_PATH", filePath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if(Storage.isAvailable())
            {
                audioCacheMap.setStatus(key, CacheItem.Status.QUEUED);
                // The cache directory is created if needed, then a fresh path is made for the key
                // and stored in the map, so the downloader is given the same path the map holds.
                File dir = new File(audioCacheMap.getDirectory());
                dir.mkdirs();
                String filePath = audioCacheMap.createFilePath(key);
                audioCacheMap.setFilePath(key, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.music.miiiido.extra.FROM_URI", key);
                intent.putExtra("com.example.music.miiiido.extra.TO_PATH", audioCacheMap.getFilePath(key));
                intent.putExtra("com.example.music.miiiido.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.music.miiiido.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this name with currentFile in the downloader's
                // replies to decide whether a result belongs to the map in use.
                intent.putExtra("com.example.music.miiiido.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.example.music.miiiido.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) intent.putExtra("com.example.music.miiiido.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.example.music.miiiido.extra.OVERWRITE", false);
                // text/html is listed as unacceptable, so a page returned in place of audio is not
                // accepted as the file.
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.example.music.miiiido.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Only a download that is started is counted and shown.
                ++activeDownloads;
                // The service enters the foreground before the downloader starts; stopForeground
                // is called only when activeDownloads drops back to zero.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    //endregion -- override AudioCacheApi --

    //region -- Service override --

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this instance, so bound clients call the
        // AudioCacheApi methods directly on it.
        return new ServiceBinder<AudioCacheApi>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the id audio_cache must match the one
        // given to the builder in getNotificationBuilder. The channel is low importance, hidden on
        // the lock screen and has no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if(audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) audioCacheMap = new AudioCacheMap(mapListener);
        // Attaching serviceListener here is what makes status changes broadcast and mark the map
        // as changed.
        audioCacheMap.statusListener = serviceListener;
        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // sets the field back to null.
        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.music.miiiido.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.music.miiiido.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.music.miiiido.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.music.miiiido.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.music.miiiido.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.music.miiiido.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.music.miiiido.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.music.miiiido.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with empty names means no save or load is treated as running.
                savingFile = "";
            }
        }
        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.music.miiiido.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.music.miiiido.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.music.miiiido.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.music.miiiido.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.music.miiiido.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.music.miiiido.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.music.miiiido.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy()
    {
        // Receivers go first, so no reply from another service reaches this instance during
        // teardown.
        if(downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save must be started before audioCacheMap is set to null, since startSaver ignores a
        // null map; it uses currentFile as the name and registers the map in cacheMaps.
        saveIfChanged();
        if(audioCacheMap != null)
        {
            // The map can live on in cacheMaps for the saver, so its listeners are detached to
            // stop it calling back into this destroyed service.
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }
        audioCacheMap = null;
        super.onDestroy();
    }

    //endregion -- Service override --

    //region -- public API --

    public static void putCacheMap(final String key, final AudioCacheMap cacheMap)
    {
        // A null or empty key is ignored, and a null map removes the entry for the key. The
        // registry is created lazily on the first call with a usable key.
        if(key != null && key.length() > 0)
        {
            if(cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if(cacheMaps != null)
            {
                if(cacheMap != null)
                {
                    cacheMaps.put(key, cacheMap);
                }
                else cacheMaps.remove(key);
            }
        }
    }

    public static AudioCacheMap getCacheMap(final String key)
    {
        // Returns null for a null or empty key, before any map was put, or for a name with no
        // entry.
        return key != null && key.length() > 0 && cacheMaps != null ? cacheMaps.get(key) : null;
    }

    //endregion -- public API --

    //region -- local auxiliary methods --

    private static void markNotFound(final Context context, final String key)
    {
        // Stores the flag notfound_ plus the key, for example notfound_cache2 for key cache2, in
        // the private AudioCacheService preferences; apply writes it to disk in the background. A
        // null or empty key writes nothing.
        if(key != null && key.length() > 0)
        {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putBoolean("notfound_".concat(key), true);
                    editor.apply();
                }
            }
        }
    }

    static boolean isNotFound(final Context context, final String key)
    {
        // Reads the same flag, false when it was never set; the key must not be null.
        if(key.length() > 0)
        {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) return prefs.getBoolean("notfound_".concat(key), false);
        }
        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused for every notification of the service; callers change its text and
        // progress before each build, so settings from an earlier build carry over unless
        // overwritten.
        if(notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    private boolean hasChangedSinceSave()
    {
        // Example: a status change at 1500 after a save that started at 1200 gives 1500 > 1200, so
        // the map counts as changed; equal times count as saved.
        return lastUpdateTime > lastSaveTime;
    }

    private void saveIfChanged()
    {
        if(hasChangedSinceSave())
        {
            // Saves under currentFile; if currentFile is empty or a save of that name is already
            // running, startSaver does nothing.
            startSaver(currentFile, audioCacheMap);
        }
    }

    private void addPendingDownload(final String key)
    {
        if(pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }

    final boolean isPending(final String key)
    {
        // False when no keys are pending or the key is null.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    //endregion -- local auxiliary methods --

    //region -- local API --

    final void broadcastDownloaded(final String key, final String path)
    {
        // Announces a finished download with the source key as FROM_URI and the local file as
        // TO_PATH.
        Intent intent = new Intent();
        intent.setAction("com.example.music.miiiido.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.miiiido.extra.FROM_URI", key);
        intent.putExtra("com.example.music.miiiido.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String key, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.music.miiiido.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.miiiido.extra.FROM_URI", key);
        intent.putExtra("com.example.music.miiiido.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastFileError(final String key, final String error)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.music.miiiido.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.miiiido.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.music.miiiido.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.miiiido.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error that is not tied to one key.
        intent.putExtra("com.example.music.miiiido.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String name)
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.miiiido.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.miiiido.extra.FILENAME", name);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String name)
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.music.miiiido.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.miiiido.extra.FILENAME", name);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void startSaver(final String name, final AudioCacheMap cacheMap)
    {
        // Skips an empty name, a null map, or a name already being saved. A different name may
        // start while another save runs; savingFile then holds the new name and the earlier save's
        // reply is ignored by the saver receiver.
        if(name != null && name.length() > 0 && cacheMap != null && ! name.equals(savingFile))
        {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is handed over only through cacheMaps; the intent carries just the name.
            putCacheMap(name, cacheMap);
            intent.putExtra("com.example.music.miiiido.extra.FILENAME", name);
            savingFile = name;
            saveStartTime = System.currentTimeMillis();
            // The saver is started with startForegroundService, while the loader below is started
            // with startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(final String name)
    {
        // A load of a name already loading is skipped. Starting a load of the queued name removes
        // it from the queue.
        if(name != null && name.length() > 0 && ! name.equals(loadingFile))
        {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.music.miiiido.extra.FILENAME", name);
            loadingFile = name;
            this.startService(intent);
            if(name.equals(queuedFile)) queuedFile = "";
        }
    }

    /**
     * Returns true as soon as the map exists, storage is available and the key is cached; the
     * deletion may finish later and report through the callback, so true does not mean the file is
     * gone.
     */
    public final boolean deleteCache(final String key)
    {
        boolean ret = false;
        if(audioCacheMap != null && key != null && key.length() > 0 && Storage.isAvailable() && audioCacheMap.isCached(key))
        {
            ret = true;
            final String path = audioCacheMap.getFilePath(key);
            // The map is kept for the callback, which can come after onDestroy has dropped it.
            final AudioCacheMap cacheMap = audioCacheMap;
            // An empty stored path leaves the entry untouched yet still returns true.
            if(path != null && path.length() > 0)
            {
                final File file = new File(path);
                // An existing file is deleted through FileDeleter; on success the item becomes not
                // downloaded and READY and DELETED is broadcast, on failure an ERROR naming the
                // path goes out.
                if(file.exists())
                    new FileDeleter(new FileDeleter.DeleteCallback()
                    {
                        @Override
                        public final void onDeleteResult(boolean success)
                        {
                            if(success)
                            {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            }
                            else
                            {
                                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                else
                {
                    // The file is already missing, so the entry is reset at once and no broadcast
                    // is sent.
                    audioCacheMap.setDownloaded(key, false);
                    audioCacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
        }
        return ret;
    }

    // Adopts the loaded map (merging the current one into it), then deletes its file and marks it as gone.
    private boolean mergeCacheMap(String name)
    {
        // Refused for an empty name or for currentFile itself, and returns false when no map is
        // registered under the name.
        if(name != null && name.length() > 0 && ! name.equals(currentFile))
        {
            AudioCacheMap cacheMap = getCacheMap(name);
            if(cacheMap != null)
            {
                if(cacheMap != null)
                {
                    cacheMap.deleteListener = mapListener;
                    cacheMap.statusListener = serviceListener;
                    // Merging is skipped when the loaded map is the one in use or no map is in
                    // use; the loaded map then replaces the in-use one and is registered under
                    // currentFile.
                    if(cacheMap != audioCacheMap && audioCacheMap != null) cacheMap.merge(audioCacheMap);
                    audioCacheMap = cacheMap;
                    putCacheMap(currentFile, audioCacheMap);
                }
                // getFileStreamPath resolves the name in the app's private files directory; that
                // file is deleted and the result is ignored.
                File cacheFile = getFileStreamPath(name);
                String auxPath = cacheFile.getAbsolutePath();
                if(cacheFile.exists())
                {
                    new FileDeleter(new FileDeleter.DeleteCallback()
                    {
                        @Override
                        public final void onDeleteResult(boolean success)
                        {
                        }
                    }).execute(auxPath);
                }
                // The name is flagged as not found and dropped from the registry, so isNotFound
                // reports it gone even if the delete fails.
                markNotFound(this, name);
                if(name != null && name.length() > 0 && cacheMaps != null) cacheMaps.remove(name);
                return true;
            }
        }
        return false;
    }

    final void setCurrentFile(String name, boolean merge)
    {
        // With no map registered under the name, an empty map is made current and registered and a
        // load is started; when the loader reports LOADED for this name, this method runs again
        // with merge true and adopts whatever map is then registered, merging the older one into
        // it only if they are different objects.
        AudioCacheMap cacheMap = getCacheMap(name);
        if(cacheMap == null)
        {
            audioCacheMap = new AudioCacheMap(mapListener);
            audioCacheMap.statusListener = serviceListener;
            putCacheMap(name, audioCacheMap);
            startLoader(name);
        }
        else
        {
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = serviceListener;
            // With merge false the previous map is dropped without its entries being carried over.
            if(merge && audioCacheMap != null && cacheMap != audioCacheMap) cacheMap.merge(audioCacheMap);
            audioCacheMap = cacheMap;
        }
        // currentFile changes even while a load is still running, so later replies are matched
        // against the new name.
        currentFile = name;
    }

    //endregion -- local API --

    //region -- receivers --

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.music.miiiido.extra.AUDIO_CACHE_FILENAME");
            // A reply counts if it came from a download started for the current file or its key
            // exists in the in-use map; the others are ignored, except that DOWNLOADED is still
            // forwarded to the updater.
            boolean isCurrentFile = filename != null && filename.equals(currentFile);
            if("com.example.music.miiiido.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.example.music.miiiido.extra.FROM_URI");
                if(key != null && key.length() > 0 && (isCurrentFile || audioCacheMap.hasItem(key)))
                {
                    String path = intent.getStringExtra("com.example.music.miiiido.extra.TO_PATH");
                    audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Adding the key marks it pending without raising activeDownloads.
                    addPendingDownload(key);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.music.miiiido.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.music.miiiido.extra.FROM_URI", key);
                    broadcast.putExtra("com.example.music.miiiido.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            if("com.example.music.miiiido.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.example.music.miiiido.extra.FROM_URI");
                if(key != null && key.length() > 0)
                {
                    if(isCurrentFile || audioCacheMap.hasItem(key))
                    {
                        String path = intent.getStringExtra("com.example.music.miiiido.extra.TO_PATH");
                        audioCacheMap.setDownloaded(key, true);
                        audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires the PendingIntent passed to download(); if it was
                        // cancelled the exception is swallowed and playback is skipped.
                        if(intent.getBooleanExtra("com.example.music.miiiido.extra.AUTOPLAY", false))
                        {
                            PendingIntent p = intent.getParcelableExtra("com.example.music.miiiido.extra.AUTOPLAY_INTENT");
                            if(p != null)
                            {
                                try
                                {
                                    p.send();
                                }
                                catch(PendingIntent.CanceledException exc)
                                {

                                }
                            }
                        }
                        // wasPending must be read before the key is removed below; it decides
                        // whether this reply counts down activeDownloads.
                        boolean wasPending = isCurrentFile || isPending(key);
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if(wasPending)
                        {
                            --activeDownloads;
                            // Example: two started downloads give 2; the first result leaves 1 and
                            // keeps the notification, the second reaches 0, starts a save if
                            // anything changed and removes the notification.
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is recorded in that file through
                    // AudioCacheUpdater, which receives all original extras plus the file name,
                    // key and path; its replies are handled by AudioCacheUpdaterReceiver.
                    if(! isCurrentFile)
                    {
                        String path = intent.getStringExtra("com.example.music.miiiido.extra.TO_PATH");
                        if(filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0)
                        {
                            Intent updater = new Intent("com.example.music.miiiido.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updater.putExtras(intent.getExtras());
                            updater.putExtra("com.example.music.miiiido.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.example.music.miiiido.extra.KEY", key);
                            updater.putExtra("com.example.music.miiiido.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            else if("com.example.music.miiiido.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.example.music.miiiido.extra.FROM_URI");
                if(key != null && key.length() > 0 && (isCurrentFile || audioCacheMap.hasItem(key)))
                {
                    long progress = intent.getLongExtra("com.example.music.miiiido.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.example.music.miiiido.extra.TOTAL_BYTES", 0);
                    String file = intent.getStringExtra("com.example.music.miiiido.extra.TO_PATH");
                    // file name without its directory
                    String extra = "";
                    // Example: /storage/cache/song.mp3 gives song.mp3; a path with only
                    // backslashes is cut at the last backslash, and a name with no separator is
                    // used whole.
                    if(file != null)
                    {
                        extra = file;
                        int ix = extra.lastIndexOf('/');
                        if(ix < 0) ix = extra.lastIndexOf('\\');
                        if(ix >= 0) extra = extra.substring(ix + 1);
                    }
                    // The byte counts are cast to int for setProgress; the notification id is the
                    // one given to startForeground, so this updates the foreground notification.
                    Notification n = getNotificationBuilder().setContentText(extra).setProgress((int) size, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            else if("com.example.music.miiiido.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.music.miiiido.extra.FROM_URI");
                if(key != null && key.length() > 0 && (isCurrentFile || audioCacheMap.hasItem(key)))
                {
                    // A cancel for a key that is neither pending nor from the current file only
                    // changes the status.
                    audioCacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if(isCurrentFile || isPending(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.example.music.miiiido.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.music.miiiido.extra.FROM_URI");
                if(key != null && key.length() > 0 && (isCurrentFile || audioCacheMap.hasItem(key)))
                {
                    audioCacheMap.setStatus(key, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.example.music.miiiido.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with the key; without one the
                    // generic error with an empty FILE is sent.
                    if(error != null && error.length() > 0)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.music.miiiido.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.music.miiiido.extra.ERROR_MESSAGE", error);
                        broadcast.putExtra("com.example.music.miiiido.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    else broadcastError();
                    if(isCurrentFile || isPending(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.example.music.miiiido.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String name = intent.getStringExtra("com.example.music.miiiido.extra.FILENAME");
                // Only the reply for the save named in savingFile is taken; replies for older or
                // unknown names are dropped.
                if(name != null && name.equals(savingFile))
                {
                    // lastSaveTime is when the save started, so changes made during the save still
                    // count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.example.music.miiiido.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.example.music.miiiido.extra.FILENAME", name);
                    localBroadcastManager.sendBroadcast(localIntent);
                    savingFile = "";
                    // The save is over, so a load that waited on it can start now.
                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if("com.example.music.miiiido.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String name = intent.getStringExtra("com.example.music.miiiido.extra.FILENAME");
                // lastSaveTime is not moved here or on ERROR, so the map stays marked as changed
                // and the next saveIfChanged tries again.
                if(name != null && name.equals(savingFile))
                {
                    broadcastCancelled(name);
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if("com.example.music.miiiido.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String name = intent.getStringExtra("com.example.music.miiiido.extra.FILENAME");
                if(name != null && name.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.example.music.miiiido.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String name = intent.getStringExtra("com.example.music.miiiido.extra.FILENAME");
                if(name != null && name.length() > 0)
                {
                    // MERGE_AND_DELETE marks a load whose map is folded into the in-use one and
                    // whose file is then deleted, instead of being made current.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.music.miiiido.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete)
                    {
                        if(mergeCacheMap(name))
                        {
                            // Setting lastUpdateTime makes the merged map count as unsaved.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                    }
                    else if(name.equals(currentFile))
                    {
                        // A plain load is adopted only while its name is still currentFile; a load
                        // that ends after a switch to another file is not adopted.
                        setCurrentFile(name, true);
                        if(name.equals(queuedFile)) queuedFile = "";
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(name);
                        loadingFile = "";
                    }
                    // A load that is no longer current still frees its name for later loads.
                    if(name.equals(loadingFile)) loadingFile = "";
                }

            }
            else if("com.example.music.miiiido.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String name = intent.getStringExtra("com.example.music.miiiido.extra.FILENAME");
                if(name != null && name.equals(loadingFile))
                {
                    broadcastCancelled(name);
                    loadingFile = "";
                }
            }
            else if("com.example.music.miiiido.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String name = intent.getStringExtra("com.example.music.miiiido.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.music.miiiido.extra.MERGE_AND_DELETE", false);
                // For a merge load a missing file only sets the not-found flag, and no error is
                // broadcast.
                if(mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, name);
                }
                else if(name != null && name.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if("com.example.music.miiiido.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String name = intent.getStringExtra("com.example.music.miiiido.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.music.miiiido.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without a broadcast.
                if(! mergeAndDelete && name != null && name.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.example.music.miiiido.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.example.music.miiiido.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.example.music.miiiido.extra.PATH");
                    // Autoplay is read from the extras copied from the downloader's reply.
                    if(intent.getBooleanExtra("com.example.music.miiiido.extra.AUTOPLAY", false))
                    {
                        PendingIntent p = intent.getParcelableExtra("com.example.music.miiiido.extra.AUTOPLAY_INTENT");
                        if(p != null)
                        {
                            try
                            {
                                p.send();
                            }
                            catch(PendingIntent.CanceledException exc)
                            {

                            }
                        }
                    }
                    // Together with the DOWNLOADED handler this counts each pending key down once:
                    // if that handler already removed the key, only the broadcast is sent here.
                    if(isPending(key))
                    {
                        // isPending has just shown that pendingDownloads is not null.
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if("com.example.music.miiiido.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.music.miiiido.extra.KEY");
                // Cancelled or failed updates count down only keys still pending, and send no
                // broadcast.
                if(key != null && key.length() > 0 && isPending(key))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if("com.example.music.miiiido.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.music.miiiido.extra.KEY");
                if(key != null && key.length() > 0 && isPending(key))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    //endregion -- receivers --

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // The START action needs no work beyond the service being created.
        if(! action.equals("com.example.music.miiiido.AudioCache.action.START"))
        {
            if(action.equals("com.example.music.miiiido.AudioCache.action.SAVE_CACHE"))
            {
                String name = intent.getStringExtra("com.example.music.miiiido.extra.FILENAME");
                // An empty FILENAME falls back to currentFile; if both are empty, startSaver skips
                // the save.
                if((name == null || name.length() == 0) && currentFile != null && currentFile.length() > 0) name = currentFile;
                boolean saveIfChanged = intent.getBooleanExtra("com.example.music.miiiido.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED true the save runs only when hasChangedSinceSave holds;
                // without it the save runs regardless.
                if(! saveIfChanged || hasChangedSinceSave()) saveCache(name);
            }
            else if(action.equals("com.example.music.miiiido.AudioCache.action.LOAD_CACHE"))
            {
                String name = intent.getStringExtra("com.example.music.miiiido.extra.FILENAME");
                if((name == null || name.length() == 0) && currentFile != null && currentFile.length() > 0) name = currentFile;
                // Same fallback for loads; an empty name is skipped in startLoader.
                startLoader(name);
            }
            else if(action.equals("com.example.music.miiiido.AudioCache.action.SET_ITEM"))
            {
            }
            else if(action.equals("com.example.music.miiiido.AudioCache.action.DOWNLOAD"))
            {
                String key = intent.getStringExtra("com.example.music.miiiido.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.example.music.miiiido.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.example.music.miiiido.extra.AUTOPLAY", false);
                // The intent's values are passed on unchanged and the returned result is not used.
                download(key, overwrite, autoplay, intent.getParcelableExtra("com.example.music.miiiido.extra.AUTOPLAY_INTENT"));
            }
            else if(action.equals("com.example.music.miiiido.AudioCache.action.DELETE"))
            {
                String key = intent.getStringExtra("com.example.music.miiiido.extra.FROM_URI");
                // Deletion is asynchronous; its outcome arrives as DELETED or ERROR broadcasts.
                deleteCache(key);
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    final void saveCache(String name)
    {
        // Saves the in-use map under the given name, which may differ from currentFile; the map is
        // then also registered in cacheMaps under that name.
        startSaver(name, audioCacheMap);
    }
}
