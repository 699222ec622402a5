/*
 * One cache entry's mutable state: its file path, empty at first, downloaded flag, status starting
 * at READY, and progress.
 */
package com.Melsaza.music.miiiido;

public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
