/*
 * Handles each load request on the IntentService worker, one at a time, and always ends with one
 * local broadcast carrying FILENAME and MERGE_AND_DELETE. The broadcast's action is LOADED when
 * the map was read and registered with AudioCacheService, ERROR when reading failed, and
 * FILE_NOT_FOUND when the file is missing or a merge was asked for a name the service marks as not
 * found.
 */
package com.Melsaza.music.miiiido;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        String name = intent.getStringExtra("com.example.music.miiiido.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.example.music.miiiido.extra.MERGE_AND_DELETE", false);
        // Starts as FILE_NOT_FOUND, so both the skipped merge and the FileNotFoundException catch
        // report that action.
        Intent result = new Intent("com.example.music.miiiido.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // A file merged away before is gone for a merge, whatever is on disk.
        if(! merge || ! AudioCacheService.isNotFound(this, name))
        {
            try
            {
                AudioCacheMap map = new AudioCacheMap(null);
                map.load(getFileStreamPath(name));
                // Registered only after a complete read, so a partly read map is never put in the
                // service.
                AudioCacheService.putCacheMap(name, map);
                result.setAction("com.example.music.miiiido.AudioCacheLoader.broadcast.LOADED");
            }
            catch(FileNotFoundException exc)
            {
            }
            catch(IOException exc)
            {
                result.setAction("com.example.music.miiiido.AudioCacheLoader.broadcast.ERROR");
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.music.miiiido.extra.FILENAME", name);
        result.putExtra("com.example.music.miiiido.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
