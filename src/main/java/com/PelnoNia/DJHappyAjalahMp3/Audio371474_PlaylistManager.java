/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a new playlist from string-array resources on top of the current one, and SAVE writes the
 * current playlist to a file. The current playlist lives in the static loadedPlaylist, so EXPAND
 * and SAVE depend on an earlier successful load or expand, or on setLoadedPlaylist. Each step
 * records a PlaylistStatus both in a field and in shared preferences, where readStatus and the isX
 * helpers read it. Each outcome goes out as a local broadcast, and CANCEL is caught in
 * onStartCommand, which flags the loader and expander in use.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio371474_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and reach the loader
	 * and expander while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives each service instance; getLoadedPlaylist and
	 * setLoadedPlaylist share it with other classes.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
	 * this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to saveStatus; broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audio371474_PlaylistManager() {
		super("Audio371474_PlaylistManager");
	}

	/**
	 * Sets the max age to 0, which loadPlaylist treats as accepting a playlist of any age, so only
	 * intents built elsewhere meet the default age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {		
		Intent loadIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371474.PlaylistManager.action.LOAD", null, context, Audio371474_PlaylistManager.class);
		loadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a running loader unless a save is under way, so a file write is left to finish; a
	 * running or pending expander is cancelled in every status.
	 */
	@Override
	public void onDestroy() {		
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isLoading() || loader.isSaving())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending())
				expander.cancel();				
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		
		if(intent == null)
			return;
		action = intent.getAction();
		if("com.PelnoNia.DJHappyAjalahMp3.Audio371474.PlaylistManager.action.LOAD".equals(action)) {
			// Status goes to LOADING before the filename check, so an empty filename moves it
			// straight on to ERROR_LOADING.
			saveStatus(PlaylistStatus.LOADING);
			Playlist playlist;
			String filename = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME");
			// Without the extra the limit is 86400000 ms; createLoadIntent always supplies 0
			// instead.
			long max_age_millisecs = intent.getLongExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if(filename == null || "".equals(filename)) {
				saveStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, max_age_millisecs);
			// Three things count as cancelled: the CANCEL flag, a cancelled loader, or
			// a cancelled expander. In any of these cases nothing is published.
			if(!cancelled && !(loader != null && loader.isCancelled() || expander != null && expander.isCancelled())) {
				// A null playlist follows NOT_FOUND, STALE or ERROR_LOADING, or a failed loader
				// that left the status at LOADING; the status name in the broadcast tells
				// receivers which.
				if(playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.PelnoNia.DJHappyAjalahMp3.Audio371474.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// loadedPlaylist is replaced only on a published load; loadPlaylist has
					// already called AudioService.onPlaylistLoaded by now, even when cancellation
					// then suppresses this broadcast.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.PelnoNia.DJHappyAjalahMp3.Audio371474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// This status overrides whatever loadPlaylist saved.
				saveStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if("com.PelnoNia.DJHappyAjalahMp3.Audio371474.PlaylistManager.action.EXPAND".equals(action)) {
			Playlist sourcePlaylist;
			saveStatus(PlaylistStatus.EXPANDING);
			// Read once into a local so that a setLoadedPlaylist call during expansion does not
			// change the source mid-way.
			sourcePlaylist = loadedPlaylist;
			if(sourcePlaylist != null) {
				String playlistId = sourcePlaylist.id;
				// Each of the four ids must name a string-array resource; 0 from a missing extra
				// names none, and getStringArray then throws Resources.NotFoundException.
				int files_res_id = intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILES_RES_ID", 0);
				int titles_res_id = intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptions_res_id = intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int track_types_res_id = intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String save_to_filename = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, since "".equals(null) is false, and the later
				// savePlaylist call then reports ERROR_SAVING.
				boolean save_after_expanding = !"".equals(save_to_filename) && intent.getBooleanExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				// A CANCEL received before this point skips the expansion entirely.
				if(cancelled) {
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if(sourcePlaylist != null) {
					Resources resources = getResources();
					if(resources != null) {
						// Stored in the field before expand runs so that onStartCommand or
						// onDestroy can cancel it mid-run.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
						if(expander != null) {
							String[] files_array = resources.getStringArray(files_res_id);
							String[] titles_array = resources.getStringArray(titles_res_id);
							String[] descriptions_array = resources.getStringArray(descriptions_res_id);
							String[] track_types_array = resources.getStringArray(track_types_res_id);					
							// The expanded playlist keeps the source playlist's description,
							// genre, author and cover art.
							expander.description = sourcePlaylist.description;
							expander.genre = sourcePlaylist.genre;
							expander.author = sourcePlaylist.author;
							expander.coverArt = sourcePlaylist.coverArt;						
							expandedPlaylist = expander.expand(files_array, titles_array, descriptions_array, track_types_array).build();
						}
					}
				}
				// Checked before the result, so a cancelled expansion is not published even if
				// expand returned a playlist.
				if(expander != null && expander.isCancelled()) {
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(expandedPlaylist != null) {
					saveStatus(PlaylistStatus.EXPANDED);
					// AudioService, loadedPlaylist and the broadcast all get expandedPlaylist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.PelnoNia.DJHappyAjalahMp3.Audio371474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing loadedPlaylist makes a later SAVE write the expanded playlist.
					loadedPlaylist = expandedPlaylist;
					broadcastIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Saving runs after the EXPANDED broadcast within the same intent, moving the
					// status on to SAVING and then SAVED or ERROR_SAVING.
					if(save_after_expanding)
						savePlaylist(expandedPlaylist, save_to_filename);
				} else {
					// Reached when getResources returned null or build returned null.
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// No playlist has been loaded, so the error carries neither filename nor id.
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if("com.PelnoNia.DJHappyAjalahMp3.Audio371474.PlaylistManager.action.SAVE".equals(action)) {
			// Setting SAVING first also keeps onDestroy from cancelling the loader during the
			// write.
			saveStatus(PlaylistStatus.SAVING);
			savePlaylist(
				loadedPlaylist,
				intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME"));
		} else if("com.PelnoNia.DJHappyAjalahMp3.Audio371474.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Writes through a new PlaylistLoader wrapping the playlist; the field is replaced, so only
	 * this loader can be cancelled afterwards. Both failure paths report ERROR_SAVING, with the
	 * filename when it is not null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		saveStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader != null) {
			try {
				loader.save(this, filename);
				saveStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.PelnoNia.DJHappyAjalahMp3.Audio371474.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch(IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}	
	
	/**
	 * Returns the playlist only when it is fresh enough, leaving FRESH; every other outcome
	 * returns null with NOT_FOUND, STALE, ERROR_LOADING, or an unchanged status when the loader
	 * was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist;
		
		playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before load, so the time spent reading the file does not count toward the
				// playlist's age.
				long now_millisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed())
					return null;
				// Example: now 100000 and timestamp 40000 give an age of 60000, which is accepted
				// only when max age is 0 or less, or at least 60000. A negative age is rejected
				// unless max age is 0 or less.
				long load_age_millisecs = now_millisecs - loader.timestamp;
				// A maximum age of zero or less accepts a playlist of any age.
				if(max_age_millisecs <= 0 || (load_age_millisecs >= 0 && load_age_millisecs <= max_age_millisecs)) {
					// AudioService hears only about fresh playlists.
					playlist = loader.getPlaylist(this);
					saveStatus(PlaylistStatus.FRESH);					
					AudioService.onPlaylistLoaded(playlist);
				} else {
					saveStatus(PlaylistStatus.STALE);
				}			
			} catch (FileNotFoundException e) {
				// This handler must come before the one for its superclass IOException, or Java
				// rejects it as unreachable; a missing file gets NOT_FOUND with no stack trace.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;	
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after sees the new value; the
	 * file name and STATUS key must match readStatus.
	 */
	private void saveStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences("com.PelnoNia.DJHappyAjalahMp3.Audio371474.PlaylistManager", MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor sp_editor = sp.edit();
			if(sp_editor != null) {
				sp_editor.putString("STATUS", status.name());
				sp_editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status as the error cause; the filename and id extras are left out when
	 * null, so receivers must check for them.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.PelnoNia.DJHappyAjalahMp3.Audio371474.PlaylistManager.broadcast.ERROR");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			broadcast_intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", filename);
		if(playlist_id != null)
			broadcast_intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		broadcastManager.sendBroadcast(broadcast_intent);
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches the
	 * loader and expander while the worker is still busy with an earlier intent. The CANCEL intent
	 * itself is still passed to super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.PelnoNia.DJHappyAjalahMp3.Audio371474.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null) 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null) 
					expander.cancel();
				// stopSelf leads to onDestroy, which cancels again under its own rules.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Prefix of every action and broadcast string above; the extras use a different prefix without
	 * Audio371474.
	 */
	public static String getActionPrefix() {
		return "com.PelnoNia.DJHappyAjalahMp3.Audio371474.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf needs the stored text to be a PlaylistStatus
	 * name, which saveStatus ensures by writing status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.PelnoNia.DJHappyAjalahMp3.Audio371474.PlaylistManager", MODE_PRIVATE);
		if(sp != null && sp.contains("STATUS")) {	
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers reflect the last saved status, not whether the service is running right now.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Source for EXPAND and SAVE; null until a load or expand succeeds or setLoadedPlaylist is
	 * called.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}		
}
