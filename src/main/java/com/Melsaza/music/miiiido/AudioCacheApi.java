/*
 * Declares the cache operations keyed by download address: reading and setting an entry's status,
 * downloaded flag, file path and progress, and starting downloads.
 */
package com.Melsaza.music.miiiido;

import android.app.PendingIntent;

public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    CacheItem getItem(String key);
    boolean hasItem(String key);
    void setStatus(String key, CacheItem.Status status);
    boolean isCached(String key);
    void setDownloaded(String key, boolean downloaded);
    String getFilePath(String key);
    void setProgress(String key, int progress);
    boolean download(String key);
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
