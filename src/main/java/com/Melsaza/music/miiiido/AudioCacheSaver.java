/*
 * Saves one registered cache map per request on the IntentService worker and reports the outcome
 * by a local broadcast carrying FILENAME. The service runs in the foreground with notification id
 * 1, through a helper that AudioCacheUpdater also uses with id 2.
 */
package com.Melsaza.music.miiiido;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the registered map of FILENAME to the app's file of that name.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    // A service started with startForegroundService must call startForeground at once.
    static void startForeground(final Service service, final int id)
    {
        // The notification uses the "audio_cache" channel and the system download icon.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(this, 1);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        String name = intent.getStringExtra("com.example.music.miiiido.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        // Starts as ERROR, so both a missing registered map and a failed write report ERROR; only
        // a finished save sets SAVED.
        Intent result = new Intent("com.example.music.miiiido.AudioCacheSaver.broadcast.ERROR");
        try
        {
            if(map != null)
            {
                // save is synchronized on the map, so changes from other threads wait until the
                // file is written.
                map.save(getFileStreamPath(name));
                result.setAction("com.example.music.miiiido.AudioCacheSaver.broadcast.SAVED");
            }
        }
        catch(IOException exc)
        {
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.music.miiiido.extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
