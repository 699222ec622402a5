package com.Melsaza.music.miiiido;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, by the address each was downloaded from. The service uses it on
 * the main thread and the workers on theirs, so every access to the entries is synchronized.
 */
public class AudioCacheMap
{
    public interface MapDeleteListener
    {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Shared instance with no listeners.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheApi.StatusListener statusListener;
    public MapDeleteListener deleteListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(final MapDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    // The entry for key, added when missing.
    private synchronized CacheItem item(final String key)
    {
        CacheItem item = items.get(key);
        if(item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(final String key)
    {
        CacheItem item = items.get(key);
        // A miss returns a new default item that is not stored, so changes to it never reach the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(final String key)
    {
        return items.containsKey(key);
    }

    public void setStatus(final String key, final CacheItem.Status status)
    {
        item(key).status = status;
        // Read once into a local so that a null set by another thread between the check and the
        // call cannot throw; the listener runs outside the lock.
        AudioCacheApi.StatusListener listener = statusListener;
        if(listener != null) listener.onStatusChanged(key, status);
    }

    public synchronized boolean isCached(final String key)
    {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(final String key, final boolean downloaded)
    {
        item(key).downloaded = downloaded;
    }

    public synchronized String getFilePath(final String key)
    {
        return getItem(key).path;
    }

    public synchronized void setFilePath(final String key, final String path)
    {
        item(key).path = path;
    }

    public synchronized void setProgress(final String key, final int progress)
    {
        item(key).progress = progress;
    }

    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A path in the cache folder named from the key's last path segment, with " (n)" before the
     * extension while a file or another entry already holds the name.
     */
    public synchronized String createFilePath(final String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        if(name == null || name.length() == 0) name = "audio";
        int dot = name.lastIndexOf('.');
        // With no extension, or only a leading dot as in ".mp3", the number goes at the end: ".mp3
        // (1)".
        if(dot <= 0) dot = name.length();
        File file = new File(getDirectory(), name);
        // hasPath also counts paths already handed to entries whose files are not written yet.
        for(int n = 1; file.exists() || hasPath(file.getPath()); ++n)
            file = new File(getDirectory(), name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        return file.getPath();
    }

    /**
     * Must be called with this map's lock held.
     */
    private boolean hasPath(final String path)
    {
        for(CacheItem item : items.values())
            if(path.equals(item.path)) return true;
        return false;
    }

    // Takes in the entries of other; they replace entries of the same key.
    public void merge(final AudioCacheMap other)
    {
        Map<String, CacheItem> entries;
        // Each lock is taken on its own, never both at once, so two maps merging into each other
        // cannot deadlock.
        synchronized(other)
        {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized(this)
        {
            // The CacheItem objects are shared with other, not copied.
            items.putAll(entries);
        }
    }

    // File format: the entry count, then each entry's key, path and downloaded flag.
    public synchronized void save(final File file) throws IOException
    {
        // Status and progress are not saved; a reloaded entry starts READY with progress 0.
        try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
        {
            out.writeInt(items.size());
            for(Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                out.writeUTF(entry.getKey());
                // writeUTF limits each string to 65535 encoded bytes and throws otherwise.
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().downloaded);
            }
        }
    }

    public synchronized void load(final File file) throws IOException
    {
        try(DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
        {
            // Entries are added or overwritten, never cleared first; a count of zero or less reads
            // nothing, and a short file throws after storing the entries read so far.
            for(int n = in.readInt(); n > 0; --n)
            {
                CacheItem item = item(in.readUTF());
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
            }
        }
    }
}
