/*
 * Checks that the file exists, decodes it on a new thread, and posts one listener call to the main
 * looper. That call is onLoad with the bitmap, or onError with ERROR_NOT_FOUND or
 * ERROR_NOT_AN_IMAGE.
 */
package com.Melsaza.music.miiiido;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Decodes the dialog's image, a file in the app's own files, off the main thread and reports the
 * result on the main thread.
 */
final class DialogResourcesLoader {

	static final int ERROR_NOT_FOUND = -1;
	static final int ERROR_NOT_AN_IMAGE = -3;

	interface LoadListener {
		void onLoad(DialogResources dialogResources);

		void onError(String filename, int status);
	}

	private final File file;
	private final String filename;
	private final LoadListener listener;

	DialogResourcesLoader(Context context, String filename, LoadListener listener) {
		// Resolved in the app's private files directory when the loader is constructed.
		this.file = context.getFileStreamPath(filename);
		this.filename = filename;
		this.listener = listener;
	}

	void load() {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			if (!file.isFile()) {
				handler.post(() -> listener.onError(filename, ERROR_NOT_FOUND));
				return;
			}
			final Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
			// decodeFile returns null when the file's data cannot be decoded as an image.
			if (image == null)
				handler.post(() -> listener.onError(filename, ERROR_NOT_AN_IMAGE));
			else
				handler.post(() -> listener.onLoad(new DialogResources(image)));
		}).start();
	}
}
