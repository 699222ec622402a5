package com.Melsaza.music.miiiido;

import android.graphics.Bitmap;

/**
 * What the track dialog shows beside the track's text: the playlist's image.
 */
final class DialogResources {

	/**
	 * Never null when built by DialogResourcesLoader, which reports a failed decode as an error.
	 */
	final Bitmap image;

	DialogResources(Bitmap image) {
		this.image = image;
	}
}
