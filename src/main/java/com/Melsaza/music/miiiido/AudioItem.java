package com.Melsaza.music.miiiido;

/**
 * One track of a playlist; path is its file or address.
 */
public class AudioItem {

	/**
	 * Any field may be null; the playlist file keeps nulls as nulls.
	 */
	public String path, title, description, type;

	AudioItem(String path, String title, String description, String type) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
