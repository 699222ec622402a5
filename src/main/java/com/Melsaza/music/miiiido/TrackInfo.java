package com.Melsaza.music.miiiido;

/**
 * The tags read from a track's file.
 */
final class TrackInfo {

	/**
	 * Fixed once built; year is kept as text and never parsed.
	 */
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
