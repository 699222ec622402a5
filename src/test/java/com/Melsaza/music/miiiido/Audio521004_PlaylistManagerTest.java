/*
 * Drives Audio521004_PlaylistManager directly through onHandleIntent. For each action it checks
 * the last local broadcast, the status stored in the manager's preferences and the shared current
 * playlist. Intents are built from raw action and extra strings, so the tests pin that string
 * contract rather than the class's constants. Broadcasts collect in got in the order they arrive,
 * and setUp clears the static current playlist and AudioService.playlist, both of which outlive a
 * single test.
 */
package com.Melsaza.music.miiiido;

import static com.Melsaza.music.miiiido.Audio521004_PlaylistManager.*;
import static com.Melsaza.music.miiiido.PlaylistStatus.*;
import static android.R.array.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.Melsaza.music.miiiido.Playlist.PlaylistExpander;
import com.Melsaza.music.miiiido.Playlist.PlaylistFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.nio.ByteBuffer;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class Audio521004_PlaylistManagerTest {

	/**
	 * A prefixes actions and broadcasts and E prefixes extras; both must match the manager's
	 * strings exactly.
	 */
	static final String A = "com.example.music.miiiido.Audio521004.PlaylistManager.", E = "com.example.music.miiiido.PlaylistManager.extra.";

	Application app;
	Audio521004_PlaylistManager service;
	final List<Intent> got = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(Audio521004_PlaylistManager.class).create().get();
		IntentFilter f = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			f.addAction(A + "broadcast." + b);
		// The default category is added so that broadcasts carrying it still match this filter.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) { got.add(i); }
		}, f);
		// Both playlists are static, so they are reset here to keep one test's playlist from
		// reaching the next.
		setCurrentPlaylist(null);
		AudioService.playlist = null;
	}

	// Returns the last broadcast.
	Intent run(Intent i) {
		service.onHandleIntent(i);
		// Idling delivers the broadcasts that LocalBroadcastManager posted; if none was sent, the
		// get below throws.
		shadowOf(Looper.getMainLooper()).idle();
		return got.get(got.size() - 1);
	}

	static Intent action(String a, String file) {
		return new Intent(A + "action." + a).putExtra(E + "FILENAME", file);
	}

	static Intent expand(String file) {
		// The four resource extras point at framework string arrays, one array for each track
		// field: files, titles, descriptions and track types.
		return action("EXPAND", file).putExtra(E + "FILES_RES_ID", organizationTypes)
				.putExtra(E + "TITLES_RES_ID", emailAddressTypes)
				.putExtra(E + "DESCRIPTIONS_RES_ID", imProtocols)
				.putExtra(E + "TRACK_TYPES_RES_ID", phoneTypes);
	}

	void check(Intent b, String broadcast, PlaylistStatus s) {
		assertEquals(A + "broadcast." + broadcast, b.getAction());
		// Not every broadcast carries a status extra, but the stored status is compared every
		// time.
		if (b.hasExtra(E + "STATUS"))
			assertEquals(s.name(), b.getStringExtra(E + "STATUS"));
		assertEquals(s, readStatus(app));
	}

	static Playlist sample() {
		PlaylistExpander e = new PlaylistExpander("p1", "Mix");
		e.description = "Late";
		e.author = "Me";
		e.genre = "Jazz";
		e.imageName = "cover.png";
		return e.addTracks(new String[] {"a.mp3", "b.ogg"}, new String[] {"A", "B"},
				new String[] {"first", null}, new String[] {"file", "stream"}).build();
	}

	/**
	 * Flattens a playlist into one string so that two playlists compare by value; null fields show
	 * up as the text null.
	 */
	static String text(Playlist p) {
		String s = p.id + p.title + p.description + p.author + p.genre + p.imageName;
		for (AudioItem t : p.tracks)
			s += "|" + t.path + t.title + t.description + t.type;
		return s;
	}

	// Saves as the activity does, stamped shift ms off.
	void save(String name, long shift) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		new PlaylistFile(sample()).write(new DataOutputStream(b));
		ByteBuffer d = ByteBuffer.wrap(b.toByteArray());
		// The first long of the file is its stamp. putLong at index 0 shifts it without moving the
		// buffer's position, so a shift of -2 days makes the file look two days old.
		d.putLong(0, d.getLong(0) + shift);
		try (FileOutputStream o = app.openFileOutput(name, Context.MODE_PRIVATE)) {
			o.write(d.array());
		}
	}

	@Test
	public void loadsSavedPlaylist() throws Exception {
		save("mix", 0);
		Intent b = run(createLoadIntent(app, "mix"));
		check(b, "PLAYLIST_LOADED", FRESH);
		assertEquals("mix", b.getStringExtra(E + "FILENAME"));
		assertEquals("p1", b.getStringExtra(E + "PLAYLIST_ID"));
		Playlist p = getCurrentPlaylist();
		assertEquals(text(sample()), text(p));
		assertSame(p, AudioService.playlist);
	}

	@Test
	public void oldOrFutureFileIsStaleOnlyWithMaxAge() throws Exception {
		long day = 86400000L;
		save("old", -2 * day);
		save("future", day);
		// A bare LOAD treats the two-day-old file as stale, and the future stamp counts as stale
		// even under a three-day limit. createLoadIntent then loads the same old file fresh.
		check(run(action("LOAD", "old")), "PLAYLIST_NOT_LOADED", STALE);
		check(run(action("LOAD", "future").putExtra(E + "MAX_AGE_MILLISECS", 3 * day)), "PLAYLIST_NOT_LOADED", STALE);
		check(run(createLoadIntent(app, "old")), "PLAYLIST_LOADED", FRESH);
	}

	@Test
	public void missingEmptyOrUnnamedFileIsNotLoaded() throws Exception {
		check(run(action("LOAD", "none")), "PLAYLIST_NOT_LOADED", NOT_FOUND);
		// An empty name produces an ERROR broadcast, while an empty file only fails to load.
		check(run(action("LOAD", "")), "ERROR", ERROR_LOADING);
		app.openFileOutput("empty", Context.MODE_PRIVATE).close();
		check(run(action("LOAD", "empty")), "PLAYLIST_NOT_LOADED", ERROR_LOADING);
		assertNull(getCurrentPlaylist());
	}

	@Test
	public void expandsCurrentPlaylistThenSaves() {
		setCurrentPlaylist(sample());
		// Expanding with SAVE_AFTER_EXPANDING sends EXPANDED first and SAVED last.
		check(run(expand("big").putExtra(E + "SAVE_AFTER_EXPANDING", true)), "PLAYLIST_SAVED", SAVED);
		assertEquals(A + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
		// The expansion keeps the playlist's id and metadata but drops both sample tracks, as the
		// expected string below shows.
		assertEquals("p1", got.get(0).getStringExtra(E + "PLAYLIST_ID"));
		assertSame(getCurrentPlaylist(), AudioService.playlist);
		// A track per file (organizationTypes has three).
		assertEquals("p1MixLateMeJazzcover.png|WorkHomeAIMHome|OtherWorkWindows LiveMobile|CustomOtherYahooWork",
				text(getCurrentPlaylist()));
	}

	@Test
	public void savedPlaylistLoadsBackWithTracks() {
		setCurrentPlaylist(sample());
		Intent b = run(action("SAVE", "kept"));
		check(b, "PLAYLIST_SAVED", SAVED);
		assertEquals("kept", b.getStringExtra(E + "FILENAME"));
		// Clearing the current playlist first shows that the tracks come back from the file and
		// not from memory.
		setCurrentPlaylist(null);
		check(run(action("LOAD", "kept")), "PLAYLIST_LOADED", FRESH);
		assertEquals(text(sample()), text(getCurrentPlaylist()));
	}

	@Test
	public void expandAndSaveNeedPlaylistAndName() {
		// Expand fails with no current playlist, and save fails both with no playlist and with an
		// empty name.
		check(run(expand("x")), "ERROR", ERROR_EXPANDING);
		check(run(action("SAVE", "x")), "ERROR", ERROR_SAVING);
		setCurrentPlaylist(sample());
		check(run(action("SAVE", "")), "ERROR", ERROR_SAVING);
	}

	// Cancels while the worker reads the file or the arrays.
	public static class CancelMidway extends Audio521004_PlaylistManager {
		/**
		 * Sends CANCEL through onStartCommand, as a client's startService would, while the worker
		 * is in the middle of a step.
		 */
		void cancel() {
			onStartCommand(new Intent(A + "action.CANCEL"), 0, 1);
		}

		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			cancel();
			return super.openFileInput(name);
		}

		@Override
		public Resources getResources() {
			Resources r = super.getResources();
			return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					cancel();
					return super.getStringArray(id);
				}
			};
		}
	}

	@Test
	public void cancelStopsLoadAndExpansion() throws Exception {
		save("mix", 0);
		Playlist p = sample();
		setCurrentPlaylist(p);
		service = Robolectric.buildService(CancelMidway.class).create().get();
		check(run(action("LOAD", "mix")), "ERROR", CANCELLED_LOADING);
		// The cancelled load leaves AudioService.playlist null.
		assertNull(AudioService.playlist);
		// An expansion queued behind the cancel is cancelled too.
		check(run(expand("x")), "ERROR", CANCELLED_EXPANDING);
		// The cancel flag stays set, so a new service expands.
		service = Robolectric.buildService(CancelMidway.class).create().get();
		check(run(expand("x")), "ERROR", CANCELLED_EXPANDING);
		// The cancelled expansion leaves the very same playlist object current.
		assertSame(p, getCurrentPlaylist());
	}

	@Test
	public void othersReadStoredStatus() throws Exception {
		assertEquals(UNKNOWN, readStatus(app));
		save("mix", 0);
		List<String> seen = new ArrayList<>();
		// At each preference write, records the status together with isExpanding,
		// isLoadingOrExpanding and isSavingOrExpanding. EXPANDING, for example, sets all three,
		// while SAVING sets only the last.
		SharedPreferences.OnSharedPreferenceChangeListener l = (sp, k) -> seen.add(readStatus(app) + " " + isExpanding(app)
				+ isLoadingOrExpanding(app) + isSavingOrExpanding(app));
		app.getSharedPreferences("com.example.music.miiiido.Audio521004.PlaylistManager", Context.MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(l);
		run(action("LOAD", "mix"));
		run(expand("mix").putExtra(E + "SAVE_AFTER_EXPANDING", true));
		assertEquals(Arrays.asList("LOADING falsetruefalse", "FRESH falsefalsefalse", "EXPANDING truetruetrue",
				"EXPANDED falsefalsefalse", "SAVING falsefalsetrue", "SAVED falsefalsefalse"), seen);
	}
}
