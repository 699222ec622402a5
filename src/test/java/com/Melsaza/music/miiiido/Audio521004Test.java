/*
 * Runs the main activity under Robolectric against a saved playlist and checks the track list, and
 * the dialog or toast that a tapped track produces. start() must run first: it writes the playlist
 * file, launches the activity and runs the playlist load by hand, because Robolectric only records
 * started services. Track tags are faked per file path through the shadow metadata retriever.
 * idleUntil idles the main looper between short sleeps until the dialog or toast has appeared.
 */
package com.Melsaza.music.miiiido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio521004Test {

	private Audio521004 audio;

	/**
	 * Saves a playlist under the app's playlist file name, starts the activity and runs the
	 * playlist load it asks for.
	 */
	private void start(String imageName, String[] paths, String[] titles) throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("1", "Songs");
		expander.imageName = imageName;
		// addTracks takes four parallel arrays, so the last two are filled with one empty string
		// per path to keep their lengths equal.
		String[] empty = new String[paths.length];
		Arrays.fill(empty, "");
		Playlist playlist = expander.addTracks(paths, titles, empty, empty).build();
		// The playlist is written under the activity's own file name, so the load the activity
		// asks for at start finds it.
		try (DataOutputStream out = new DataOutputStream(
				context.openFileOutput(Audio521004.PLAYLIST_FILENAME, Context.MODE_PRIVATE))) {
			new Playlist.PlaylistFile(playlist).write(out);
		}

		audio = Robolectric.buildActivity(Audio521004.class).setup().get();
		// The activity must start the cache service before it asks for the playlist load, because
		// the test takes the started services in that order.
		Intent cacheStart = shadowOf(audio).getNextStartedService();
		assertEquals(AudioCacheService.class.getName(), cacheStart.getComponent().getClassName());
		assertEquals("com.example.music.miiiido.AudioCache.action.START", cacheStart.getAction());
		Intent load = shadowOf(audio).getNextStartedService();
		// Calling onHandleIntent directly runs the load on this thread. Idling afterwards runs
		// what the load posted to the main looper, such as its broadcasts back to the activity.
		Robolectric.buildService(Audio521004_PlaylistManager.class, load).create().get().onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File file(String name, byte[] data) throws IOException {
		File file = RuntimeEnvironment.getApplication().getFileStreamPath(name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	private void tap(int position) {
		ListView list = audio.findViewById(R.id.tracks);
		list.performItemClick(null, position, position);
	}

	/**
	 * Polls up to 500 times, idling the main looper and sleeping 10 ms each round, which gives
	 * work on other threads roughly five seconds to post its result.
	 */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Checks once more after the loop, so a timeout fails the test instead of letting it go on
		// quietly.
		assertTrue(done.getAsBoolean());
	}

	/**
	 * The track dialog is told apart from the earlier progress dialog by its track_text view.
	 */
	private static boolean trackDialogShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.track_text) != null;
	}

	private static Dialog trackDialog() throws InterruptedException {
		idleUntil(Audio521004Test::trackDialogShown);
		return ShadowDialog.getLatestDialog();
	}

	private String text(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.track_text)).getText().toString();
	}

	@Test
	public void startListsTheLoadedPlaylistsTracks() throws IOException {
		start(null, new String[] { "/a.mp3", "/b.mp3" }, new String[] { "First", "Second" });

		ListView list = audio.findViewById(R.id.tracks);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("First", list.getAdapter().getItem(0));
		assertEquals("Second", list.getAdapter().getItem(1));
	}

	@Test
	public void tappingATaggedTrackShowsItsTagsAndThePlaylistImage() throws Exception {
		Bitmap cover = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		// file() first creates an empty cover.png, and this stream then overwrites it with a 40 by
		// 20 PNG.
		try (FileOutputStream out = new FileOutputStream(file("cover.png", new byte[0]))) {
			cover.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		String path = file("song.mp3", new byte[] { 1, 2, 3 }).getAbsolutePath();
		DataSource source = DataSource.toDataSource(path);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		start("cover.png", new String[] { path }, new String[] { "Song" });

		tap(0);
		Dialog dialog = trackDialog();

		// The first dialog shown is a progress dialog; the track dialog comes after it.
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		assertEquals(audio.getString(R.string.track_info, "Song", "Artist", "Album", "1999", "", path), text(dialog));
		ImageView image = dialog.findViewById(R.id.track_image);
		assertEquals(40, image.getDrawable().getIntrinsicWidth());
		// Measured at exactly 300 wide with free height, the 40 by 20 image keeps its 2:1 ratio:
		// 300 * 20 / 40 = 150.
		image.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(150, image.getMeasuredHeight());
	}

	@Test
	public void tappingAStreamShowsItsTitleAndPathOnly() throws Exception {
		start(null, new String[] { "http://127.0.0.1/stream.mp3" }, new String[] { "Stream" });

		tap(0);

		// No tags are recorded for the address, so artist, album and year all come out empty.
		assertEquals(audio.getString(R.string.track_info, "Stream", "", "", "", "", "http://127.0.0.1/stream.mp3"),
				text(trackDialog()));
	}

	@Test
	public void unreadableTagsShowTheErrorAndNoTrackDialog() throws Exception {
		String path = file("bad.mp3", new byte[] { 1 }).getAbsolutePath();
		// Every retriever read of this path now throws, and the activity turns that into a toast.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
		start(null, new String[] { path }, new String[] { "Song" });

		tap(0);

		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(audio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(trackDialogShown());
	}

	@Test
	public void anImageThatIsNoImageIsSkippedForThePlaceholder() throws Exception {
		file("cover.png", new byte[] { 'n', 'o', 't' });
		start("cover.png", new String[] { "http://127.0.0.1/a.mp3" }, new String[] { "A" });

		tap(0);
		// The first tap fails to decode the three-byte image, records the file's name and shows no
		// dialog.
		idleUntil(() -> "cover.png".equals(audio.failedFileName));
		assertFalse(trackDialogShown());

		// A second tap shows the dialog, with a gradient placeholder where the image would be.
		tap(0);
		Drawable image = ((ImageView) trackDialog().findViewById(R.id.track_image)).getDrawable();
		assertTrue(image instanceof GradientDrawable);
	}
}
