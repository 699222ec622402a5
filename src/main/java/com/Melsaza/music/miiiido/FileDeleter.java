/*
 * Deletes the first path passed to execute on a background thread and hands the result of
 * File.delete to the callback on the main thread. False covers both a missing file and a failed
 * delete.
 */
package com.Melsaza.music.miiiido;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the main thread and reports back on it.
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        // One path is expected; any further paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success)
    {
        callback.onDeleteResult(success);
    }
}
