/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it to private app storage.
 * Each job moves a PlaylistStatus that setStatus both keeps in a field and writes to
 * SharedPreferences, so other components can query progress through the static readStatus helpers.
 * Results go out as local broadcasts, and loaded or expanded playlists also reach AudioService and
 * the static currentPlaylist. A CANCEL intent is caught in onStartCommand on the main thread,
 * because queued intents would otherwise wait behind the running job. It raises flags that the
 * worker checks after loading or expanding.
 */
package com.Melsaza.music.miiiido;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Melsaza.music.miiiido.Playlist.PlaylistExpander;
import com.Melsaza.music.miiiido.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521004_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it and SAVE writes
	 * whatever it holds.
	 */
	private static Playlist currentPlaylist = null;
	
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the main thread (onStartCommand, onDestroy) changes or cancels these while
     * the worker thread uses them.
     */
    private volatile Playlist.PlaylistFile	loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent, and read by the worker between steps to abandon a load or an
     * expand.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; broadcasts read this field, while other components read
     * the copy in SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio521004_PlaylistManager() {
        super("Audio521004_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built this way
     * loads however old its file is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent("com.example.music.miiiido.Audio521004.PlaylistManager.action.LOAD", null, context, Audio521004_PlaylistManager.class);
    	intent.putExtra("com.example.music.miiiido.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.example.music.miiiido.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading was cancelled, failed, found the file
     * stale or missing, or hit an I/O error; each outcome except cancel and a FAILED state sets
     * its own status.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
   		Playlist playlist = null;
   		
   	    PlaylistFile plf = loader = new PlaylistFile();
   	    
   		if (plf != null)
   		try {
   			long now = System.currentTimeMillis();
   			loader.load(this, filename);
   			if (!plf.isCancelled()) {
   				if (plf.state != PlaylistFile.State.FAILED) {
   					// The clock is read before loading, so a file timestamp later than that makes
   					// the age negative, which also counts as stale.
   					long playlistAgeMillisecs = now - loader.timestamp;
   					// With the one-day default, a file written two days ago is 172800000 ms old,
   					// above 86400000, so it is STALE and null is returned.
   					if (maxPlaylistAgeMillisecs > 0L && (playlistAgeMillisecs < 0L || playlistAgeMillisecs > maxPlaylistAgeMillisecs))
   						setStatus(PlaylistStatus.STALE);
   					else {
   						// AudioService learns of the new playlist here, before onHandleIntent
   						// decides whether to broadcast it.
   						playlist = new Playlist(plf, this, (byte) 0);
   						setStatus(PlaylistStatus.FRESH);
   						AudioService.onPlaylistLoaded(playlist);
   					}
   				}
   			}
   		}
   		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
   		
   		return playlist;
    }
     
    /**
     * Falls back to UNKNOWN when no status was ever stored; a stored name that is not a
     * PlaylistStatus makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences sp = c.getSharedPreferences("com.example.music.miiiido.Audio521004.PlaylistManager", Context.MODE_PRIVATE);
    	if (sp != null && sp.contains("STATUS"))
    		status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	
    	return status;
    }

    public static String getActionPrefix() { return "com.example.music.miiiido.Audio521004.PlaylistManager."; }
    
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A null playlist or a null or empty file name is reported as ERROR_SAVING with an error
     * broadcast, and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistFile(playlist);

		if (loader == null)
			return;

		try {
			DataOutputStream dos = null;
			loader.state = PlaylistFile.State.SAVING;
			try {
				// The file lives in the app's private storage; MODE_PRIVATE replaces any earlier
				// file of the same name.
				dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				loader.write(dos);
				loader.state = PlaylistFile.State.DONE;
			} catch (IOException e1) {
				loader.state = PlaylistFile.State.FAILED;
				// The exception is rethrown after the state is marked, so the outer catch still
				// reports ERROR_SAVING.
				throw(e1);
			} finally {
				// The flush runs before the close, and the inner finally closes the stream even
				// when flushing throws.
				if (dos != null) {
					try {
						dos.flush();
					} finally {
						dos.close();
					}
				}
			}

			// SAVED and its broadcast are reached only when writing, flushing and closing all
			// succeeded.
			setStatus(PlaylistStatus.SAVED);
	        Intent broadcast = new Intent();
	        broadcast.setAction("com.example.music.miiiido.Audio521004.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcast.putExtra("com.example.music.miiiido.PlaylistManager.extra.FILENAME", filename);
	        broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
   }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	
    	SharedPreferences sp = getSharedPreferences("com.example.music.miiiido.Audio521004.PlaylistManager", Context.MODE_PRIVATE);
    	if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", newStatus.name());
				spe.commit();
			}
    	}
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.music.miiiido.Audio521004.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the error status first and then call
        // this method.
        broadcast.putExtra("com.example.music.miiiido.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        	broadcast.putExtra("com.example.music.miiiido.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
        	broadcast.putExtra("com.example.music.miiiido.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the stored status, not the service's field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(ContextWrapper c) {
    	return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
       // The broadcast manager must exist before any intent is handled, since every job ends in a
       // broadcast.
       super.onCreate();
       // Get an instance of the local broadcast manager.
       broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    // Cancel any current process.
	@Override
	public void onDestroy() {
      	// A save is not marked cancelled here, so a save in progress runs on; only a load, or an
      	// expander that is pending or running, is cancelled.
      	if (status != PlaylistStatus.SAVING && loader != null 
      	&& (loader.state == PlaylistFile.State.LOADING || loader.state == PlaylistFile.State.SAVING))
       		loader.state = PlaylistFile.State.CANCELLED;
    	
    	if (expander != null) {
    		if (expander.state == PlaylistExpander.State.PENDING 
    		|| (expander.state == PlaylistExpander.State.RUNNING))
    			expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.music.miiiido.Audio521004.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file name is checked, so status readers see the job
                // even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.example.music.miiiido.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                final long maxPlaylistAgeMillisecs = intent.getLongExtra("com.example.music.miiiido.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                	return;
                }

                final Playlist playlist = loadPlaylist(fileName, maxPlaylistAgeMillisecs);

                // A result is published only if no cancel flag was raised while loading; otherwise
                // the outcome becomes CANCELLED_LOADING.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                	if (playlist != null) {
                        // Broadcast a message to any receivers to inform them that the playlist is loaded and ready.
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.example.music.miiiido.Audio521004.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared current playlist is replaced only on this success path,
                            // so a failed load leaves the previous one in place.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.example.music.miiiido.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("com.example.music.miiiido.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.music.miiiido.Audio521004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	// Here the status holds the reason loadPlaylist set, such as STALE or
                    	// NOT_FOUND, and receivers read it to tell why nothing loaded.
                    	broadcast.putExtra("com.example.music.miiiido.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.example.music.miiiido.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(fileName, null);
                }
            } else if ("com.example.music.miiiido.Audio521004.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = currentPlaylist;
               	if (playlist != null) {
               		boolean saveAfterExpanding = false;
               		// A missing resource-id extra defaults to 0, which getStringArray cannot
               		// resolve.
               		int playlistFilesResId = intent.getIntExtra("com.example.music.miiiido.PlaylistManager.extra.FILES_RES_ID", 0);
               		int playlistTitlesResId = intent.getIntExtra("com.example.music.miiiido.PlaylistManager.extra.TITLES_RES_ID", 0);
               		int playlistDescriptionsResId = intent.getIntExtra("com.example.music.miiiido.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               		int playlistTrackTypesResId = intent.getIntExtra("com.example.music.miiiido.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               		String fileName = intent.getStringExtra("com.example.music.miiiido.PlaylistManager.extra.FILENAME");
               		// Saving after expansion is read from the intent only when the file name is
               		// not empty.
               		if (!"".equals(fileName))
               			saveAfterExpanding = intent.getBooleanExtra("com.example.music.miiiido.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

               		Playlist result = null;
                    if (cancelled) {
                   		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);
                    	return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander takes the current playlist's id and title, and its
                            // description, author, genre and image are copied across before tracks
                            // are added.
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                        	if (expander != null) {
                        		String[] playlistFiles = resources.getStringArray(playlistFilesResId);
                        		String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
                        		String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
                        		String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);
     
                        		expander.description = playlist.description;
                        		expander.author = playlist.author;
                        		expander.genre = playlist.genre;
                        		expander.imageName = playlist.imageName;
                        		// The four arrays are passed in the same order as their resource
                        		// ids: files, titles, descriptions, track types.
                        		result = expander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                        	}
                        }
                    }
                    // Cancellation is checked after building, so a cancel that arrives
                    // mid-expansion discards the result even if build returned one.
                    if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);
                    	return;
                    }                    	
                    if (result != null) {
                   		setStatus(PlaylistStatus.EXPANDED);
                   		// AudioService receives the expanded playlist before the broadcast goes
                   		// out and before it replaces the shared current playlist.
                   		AudioService.onPlaylistExpanded(result);
                        // Broadcast a message to any receivers to inform them that the playlist is expanded and ready.
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.example.music.miiiido.Audio521004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcast.putExtra("com.example.music.miiiido.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save uses the expanded result, not the playlist that was expanded,
                        // so the file holds the added tracks.
                        if (saveAfterExpanding)
                        	savePlaylist(result, fileName);
                    }
                    else {
                   		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlist.id);
                    }
                }
               	else {
               		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            }
            else if ("com.example.music.miiiido.Audio521004.PlaylistManager.action.SAVE".equals(action)) {
               	// Setting SAVING here before savePlaylist runs means readers see the save as
               	// started even before the null checks.
               	setStatus(PlaylistStatus.SAVING);
               	savePlaylist(currentPlaylist, intent.getStringExtra("com.example.music.miiiido.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.example.music.miiiido.Audio521004.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, not after the job in progress,
        // which is why the flags are set here.
        if (intent != null
                && "com.example.music.miiiido.Audio521004.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = PlaylistFile.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued to the worker, where onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
