/*
 * Shows the current playlist's track titles in a list and, on a tap, a dialog with that track's
 * tags and the playlist image. Playlist broadcasts refill tracks and the adapter in the same
 * order, so a list position indexes tracks. A tap may first decode the playlist image through
 * DialogResourcesLoader, then readTrackInfo shows progress dialog 3 and reads tags on a worker
 * thread. One of three main-thread runnables then closes dialog 3 and either fills the shared
 * track fields and shows dialog 2, or shows a toast. The fields must be set before makeTrackText
 * runs, and dialog 2 must be removed before it is shown again.
 */
package com.Melsaza.music.miiiido;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Main activity: lists the tracks of the current playlist and shows a track's info in a dialog.
 */
public class Audio521004 extends Activity {

	/**
	 * File name handed to the playlist load request in onCreate.
	 */
	static final String PLAYLIST_FILENAME = "playlist";

	/**
	 * Name of a playlist image that was missing or could not be decoded; showTrackInfo skips
	 * loading an image of this name.
	 */
	String failedFileName;
	/**
	 * Set on the main thread by the show runnables just before makeTrackText reads them for the
	 * current dialog.
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackPath;
	boolean trackInfoLoaded;

	/**
	 * Set by readTrackInfo; null makes makeTrackImage use the placeholder.
	 */
	private DialogResources dialogResources;
	private CharSequence trackText;
	private Drawable trackImage;
	/**
	 * Replaced, not changed, on each playlist broadcast; its order matches trackTitles.
	 */
	private List<AudioItem> tracks = new ArrayList<AudioItem>();
	private ArrayAdapter<String> trackTitles;
	private LocalBroadcastManager broadcastManager;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist playlist = Audio521004_PlaylistManager.getCurrentPlaylist();
			// With no current playlist the list becomes empty rather than keeping stale tracks.
			tracks = playlist != null ? playlist.tracks : new ArrayList<AudioItem>();
			// Cleared first so adapter positions line up with the new tracks list.
			trackTitles.clear();
			for (AudioItem track : tracks)
				trackTitles.add(track.title);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio521004);

		trackTitles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.tracks);
		list.setAdapter(trackTitles);
		// The position indexes tracks directly because the adapter was filled from it in order.
		list.setOnItemClickListener((parent, view, position, id) -> showTrackInfo(tracks.get(position)));

		broadcastManager = LocalBroadcastManager.getInstance(this);
		// A loaded or an expanded playlist both refresh the list.
		IntentFilter filter = new IntentFilter(Audio521004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(Audio521004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered after trackTitles exists, since the receiver writes to it; unregistered in
		// onDestroy.
		broadcastManager.registerReceiver(playlistReceiver, filter);

		startService(new Intent("com.example.music.miiiido.AudioCache.action.START", null, this, AudioCacheService.class));
		// The list stays empty until the playlist loaded broadcast arrives.
		startService(Audio521004_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		broadcastManager.unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * Loads the playlist's image first, unless there is none or it failed before.
	 */
	private void showTrackInfo(AudioItem item) {
		Playlist playlist = Audio521004_PlaylistManager.getCurrentPlaylist();
		String imageName = playlist != null ? playlist.imageName : null;
		// No image name, an empty one, or one that failed before goes straight to the tags with
		// null resources, so the placeholder is shown.
		if (imageName == null || imageName.length() == 0 || imageName.equals(failedFileName))
			readTrackInfo(item, null);
		else
			new DialogResourcesLoader(this, imageName, new ImageListener(this, item)).load();
	}

	/**
	 * Keeps the dialog's resources and reads the track's tags off the main thread.
	 */
	private void readTrackInfo(final AudioItem item, DialogResources resources) {
		dialogResources = resources;
		// The progress dialog stays up until one of the runnables removes dialog 3.
		showDialog(3);
		// Results are posted to the main looper, because the runnables touch dialogs and activity
		// fields.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			// A null path, or one that is not a regular file such as a web address, skips tag
			// reading and shows empty tags.
			if (item.path == null || !new File(item.path).isFile()) {
				handler.post(new ShowTrackWithoutInfo(this, item));
				return;
			}
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// An unreadable source throws a RuntimeException here, which ends in the error
				// toast.
				retriever.setDataSource(item.path);
				// Missing tags come back null; makeTrackText shows them as empty.
				final TrackInfo trackInfo = new TrackInfo(
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
				TrackInfoCallback callback = new ShowTrackInfo(this, item);
				handler.post(() -> callback.onTrackInfo(trackInfo));
			} catch (RuntimeException e) {
				handler.post(new ShowTrackInfoError(this));
			} finally {
				try {
					// Released in finally, so the retriever is freed on success and on failure.
					retriever.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * The track text shown in dialog 2, null tags shown empty.
	 */
	private void makeTrackText() {
		trackText = getString(R.string.track_info, trackTitle, nonNull(trackArtist), nonNull(trackAlbum),
				nonNull(trackYear), trackComment, trackPath);
	}

	/**
	 * The image shown in dialog 2: the playlist's, or the placeholder.
	 */
	private void makeTrackImage() {
		// Wraps the decoded playlist bitmap, else loads the placeholder drawable.
		trackImage = dialogResources != null ? new BitmapDrawable(getResources(), dialogResources.image)
				: getResources().getDrawable(R.drawable.placeholder, getTheme());
	}

	/**
	 * Drops the dialog built for an earlier track, so that showDialog(2) builds it anew.
	 */
	private void dropTrackDialog() {
		removeDialog(2);
	}

	private static String nonNull(String s) {
		return s != null ? s : "";
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the track dialog and id 3 the progress dialog.
		switch (id) {
			case 2: {
				// trackImage and trackText are read only when the dialog is built, so both must be
				// made before showDialog(2).
				View view = getLayoutInflater().inflate(R.layout.track_dialog, null);
				((ImageView) view.findViewById(R.id.track_image)).setImageDrawable(trackImage);
				((TextView) view.findViewById(R.id.track_text)).setText(trackText);
				return new AlertDialog.Builder(this).setView(view).setPositiveButton(android.R.string.ok, null).create();
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.reading_track_info));
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	private static final class ImageListener implements DialogResourcesLoader.LoadListener {

		final Audio521004 audio;
		final AudioItem item;

		ImageListener(Audio521004 audio521004, AudioItem audioItem) {
			audio = audio521004;
			item = audioItem;
		}

		@Override
		public final void onLoad(DialogResources dialogResources) {
			audio.readTrackInfo(item, dialogResources);
		}

		/**
		 * Only ERROR_NOT_AN_IMAGE and ERROR_NOT_FOUND record the failed file; any other status is ignored.
		 */
		@Override
		public final void onError(String filename, int status) {
			// On error no dialog is shown for this tap, and the recorded name makes later taps
			// skip the image.
			switch(status) {
				case DialogResourcesLoader.ERROR_NOT_AN_IMAGE:
				case DialogResourcesLoader.ERROR_NOT_FOUND: {
					audio.failedFileName = filename;
				}
			}
		}
	}

	private static final class ShowTrackInfo implements TrackInfoCallback {

		final Audio521004 audio;
		final AudioItem item;

		ShowTrackInfo(Audio521004 audio521004, AudioItem audioItem) {
			audio = audio521004;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 2 is dropped so that it is rebuilt with this track's text.
			audio.removeDialog(3);
			audio.dropTrackDialog();

			audio.trackTitle = item.title;

			// A null trackInfo clears the tags to empty strings.
			if (trackInfo != null) {
				audio.trackArtist = trackInfo.artist;
				audio.trackAlbum = trackInfo.album;
				audio.trackYear = trackInfo.year;
			}
			else {
				audio.trackArtist = "";
				audio.trackAlbum = "";
				audio.trackYear = "";
			}
			audio.trackComment = "";

			audio.trackPath = item.path;

			audio.makeTrackText();
			// The loaded flag is set after the text is made and before the image is.
			audio.trackInfoLoaded = true;
			audio.makeTrackImage();
			audio.showDialog(2);
		}
	}

	private static final class ShowTrackWithoutInfo implements Runnable {

		final Audio521004 audio;
		final AudioItem item;

		ShowTrackWithoutInfo(Audio521004 audio521004, AudioItem audioItem) {
			audio = audio521004;
			item = audioItem;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.dropTrackDialog();
			// The image depends only on dialogResources, so it may be made before the text fields
			// are set.
			audio.makeTrackImage();

			audio.trackTitle = item.title;

			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
			audio.trackComment = "";

			audio.trackPath = item.path;

			audio.makeTrackText();
			audio.trackInfoLoaded = true;
			audio.showDialog(2);
		}
	}

	private static final class ShowTrackInfoError implements Runnable {

		final Audio521004 audio;

		ShowTrackInfoError(Audio521004 audio521004) {
			audio = audio521004;
		}

		@Override
		public final void run() {
			// The track fields and any earlier dialog 2 are left as they were.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
