/*
 * Runs each download request on the IntentService worker. It announces DOWNLOADING, refuses an
 * existing target unless OVERWRITE is set, and opens an HTTP connection with the requested Accept
 * header. It then rejects non-2xx responses and listed content types, and streams the body into
 * the file. PROGRESS goes out at most every 500 ms, followed by DOWNLOADED. Any IOException ends
 * in one ERROR broadcast with its message. Every broadcast is built by broadcast(), so it copies
 * all of the request's extras.
 */
package com.Melsaza.music.miiiido;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH. Each broadcast carries the request's extras, so the receiver
 * finds FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT in it.
 */
public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Copies every extra of the request into the new broadcast, so receivers can match it to its
     * request.
     */
    private Intent broadcast(final String action, final Intent request)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtras(request);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        File file = new File(intent.getStringExtra("com.example.music.miiiido.extra.TO_PATH"));
        manager.sendBroadcast(broadcast("com.example.music.miiiido.FileDownloader.broadcast.DOWNLOADING", intent));
        try
        {
            // This check runs before any connection is made, so an existing file is left
            // untouched.
            if(file.exists() && ! intent.getBooleanExtra("com.example.music.miiiido.extra.OVERWRITE", false))
                throw new IOException(file.getName() + " exists");
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.music.miiiido.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.music.miiiido.extra.ACCEPT_HEADER"));
            // Integer division keeps the status class. For example, 200 and 206 give 2 and pass,
            // while 304 gives 3 and 404 gives 4 and fail.
            if(connection.getResponseCode() / 100 != 2)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            // The content type is compared without parameters such as the charset.
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.music.miiiido.extra.UNACCEPTABLE_MIME_TYPES");
            // "audio/mpeg; charset=x" is compared as "audio/mpeg".
            if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable content type " + type);
            // -1 when the server sends no length; receivers get that value as the total.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Zero makes the first chunk always send a progress broadcast.
            long lastTime = 0;
            byte[] buffer = new byte[8192];
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                // read returns -1 at end of stream, which ends the loop.
                for(int n; (n = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress broadcasts a second.
                    if(System.currentTimeMillis() - lastTime >= 500)
                    {
                        lastTime = System.currentTimeMillis();
                        Intent progress = broadcast("com.example.music.miiiido.FileDownloader.broadcast.PROGRESS", intent);
                        progress.putExtra("com.example.music.miiiido.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.example.music.miiiido.extra.TOTAL_BYTES", total);
                        manager.sendBroadcast(progress);
                    }
                }
            }
            catch(IOException exc)
            {
                // No partial file is left behind.
                file.delete();
                // Rethrown so the outer catch sends the ERROR broadcast.
                throw exc;
            }
            // Sent only after try-with-resources has closed both streams.
            manager.sendBroadcast(broadcast("com.example.music.miiiido.FileDownloader.broadcast.DOWNLOADED", intent));
        }
        catch(IOException exc)
        {
            Intent error = broadcast("com.example.music.miiiido.FileDownloader.broadcast.ERROR", intent);
            error.putExtra("com.example.music.miiiido.extra.ERROR_MESSAGE", exc.getMessage());
            manager.sendBroadcast(error);
        }
    }
}
