/*
 * Reports whether external storage is mounted by comparing the platform's state string.
 */
package com.Melsaza.music.miiiido;

import android.os.Environment;

public class Storage
{
    public static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
