package com.Melsaza.music.miiiido;

/**
 * Keeps the playlist Audio521004_PlaylistManager last handed over; nothing here plays audio.
 */
class AudioService {

	/**
	 * Null until the first playlist is handed over; each call replaces it whole.
	 */
	static Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) { playlist = loaded; }

	static void onPlaylistExpanded(Playlist expanded) { playlist = expanded; }
}
