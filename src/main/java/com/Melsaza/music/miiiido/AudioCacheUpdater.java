package com.Melsaza.music.miiiido;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not the current
 * one. Its broadcasts carry the request's extras: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Id 2, apart from the saver's 1.
        AudioCacheSaver.startForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        String key = intent.getStringExtra("com.example.music.miiiido.extra.KEY");
        File file = getFileStreamPath(intent.getStringExtra("com.example.music.miiiido.extra.AUDIO_CACHE_FILENAME"));
        Intent result = new Intent("com.example.music.miiiido.AudioCacheUpdater.broadcast.ERROR");
        try
        {
            // The registered map of that file, else the file itself.
            AudioCacheMap map = AudioCacheService.getCacheMap(intent.getStringExtra("com.example.music.miiiido.extra.AUDIO_CACHE_FILENAME"));
            // A missing file throws FileNotFoundException here, an IOException, and the ERROR
            // broadcast is sent.
            if(map == null)
            {
                map = new AudioCacheMap(null);
                map.load(file);
            }
            map.setDownloaded(key, true);
            map.setFilePath(key, intent.getStringExtra("com.example.music.miiiido.extra.PATH"));
            // The whole map is written back, so the other entries in the file are kept.
            map.save(file);
            result.setAction("com.example.music.miiiido.AudioCacheUpdater.broadcast.SAVED");
        }
        catch(IOException exc)
        {
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, whatever the action ends up being.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
