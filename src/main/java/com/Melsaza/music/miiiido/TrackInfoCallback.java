package com.Melsaza.music.miiiido;

/**
 * Receives the tags read from a track, on the main thread.
 */
interface TrackInfoCallback {

	/**
	 * Runs on the main thread, so it may touch views but must not block.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
