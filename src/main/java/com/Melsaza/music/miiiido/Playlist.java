package com.Melsaza.music.miiiido;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks.
 */
public class Playlist {

	public String id, title, description, author, genre, imageName;
	public final List<AudioItem> tracks = new ArrayList<>();

	private Playlist() {
	}

	/**
	 * Makes the playlist that file held. The context and the byte are not used.
	 */
	public Playlist(PlaylistFile file, Context context, byte flags) {
		// The track list is new, but its AudioItem objects are shared with the file's playlist.
		Playlist p = file.playlist;
		id = p.id;
		title = p.title;
		description = p.description;
		author = p.author;
		genre = p.genre;
		imageName = p.imageName;
		tracks.addAll(p.tracks);
	}

	/**
	 * A playlist saved in the app's files: a timestamp, the six details, a track count and the
	 * four strings of each track.
	 */
	public static class PlaylistFile {

		public enum State { LOADING, SAVING, DONE, FAILED, CANCELLED }

		// Set to CANCELLED from the main thread while load runs on a worker.
		public volatile State state;
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
			// This constructor starts LOADING; the other leaves state null.
			state = State.LOADING;
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() { return state == State.CANCELLED; }

		/**
		 * Reads the playlist saved as filename. A cancel stops it and is never overwritten.
		 */
		public void load(Context context, String filename) throws IOException {
			// A missing file throws FileNotFoundException, which sets FAILED.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				timestamp = in.readLong();
				Playlist p = new Playlist();
				p.id = read(in);
				p.title = read(in);
				p.description = read(in);
				p.author = read(in);
				p.genre = read(in);
				p.imageName = read(in);
				// A cancel stops the loop, yet the tracks read so far are still stored below while
				// the state stays CANCELLED.
				for (int n = in.readInt(); n > 0 && !isCancelled(); n--)
					p.tracks.add(new AudioItem(read(in), read(in), read(in), read(in)));
				playlist = p;
				if (!isCancelled())
					state = State.DONE;
			} catch (IOException e) {
				if (!isCancelled())
					state = State.FAILED;
				throw e;
			}
		}

		/**
		 * Writes the playlist in the format load reads, stamped with the time of writing.
		 */
		public void write(DataOutputStream out) throws IOException {
			// The timestamp changes even when a later write fails.
			out.writeLong(timestamp = System.currentTimeMillis());
			// Requires the constructor that takes a playlist; the other leaves it null.
			Playlist p = playlist;
			write(out, p.id);
			write(out, p.title);
			write(out, p.description);
			write(out, p.author);
			write(out, p.genre);
			write(out, p.imageName);
			out.writeInt(p.tracks.size());
			for (AudioItem t : p.tracks) {
				write(out, t.path);
				write(out, t.title);
				write(out, t.description);
				write(out, t.type);
			}
		}

		// A flag before each string tells null apart.
		private static void write(DataOutputStream out, String s) throws IOException {
			out.writeBoolean(s != null);
			if (s != null)
				out.writeUTF(s);
		}

		private static String read(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}
	}

	/**
	 * Builds a playlist from arrays of track files, titles, descriptions and types.
	 */
	public static class PlaylistExpander {

		public enum State { PENDING, RUNNING, DONE }

		public volatile State state = State.PENDING;
		// Set from the main thread while the expander runs on a worker.
		private volatile boolean cancelled;
		public String description, author, genre, imageName;
		private final Playlist playlist = new Playlist();

		public PlaylistExpander(String id, String title) {
			playlist.id = id;
			playlist.title = title;
		}

		/**
		 * Adds one track per index of files; stops when cancelled.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// titles, descriptions and trackTypes must be at least as long as files.
			state = State.RUNNING;
			// A cancel stops after the current track; tracks already added stay.
			for (int i = 0; i < files.length && !cancelled; i++)
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			return this;
		}

		/**
		 * Returns the playlist, or null once cancelled.
		 */
		public Playlist build() {
			// After a cancel the state stays RUNNING and no playlist is returned.
			if (cancelled)
				return null;
			// The details are copied only here, so they must be set before build.
			playlist.description = description;
			playlist.author = author;
			playlist.genre = genre;
			playlist.imageName = imageName;
			state = State.DONE;
			return playlist;
		}

		public void cancel() { cancelled = true; }

		public boolean isCancelled() { return cancelled; }
	}
}
