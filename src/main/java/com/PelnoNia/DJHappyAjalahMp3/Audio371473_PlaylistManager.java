/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every status change goes both into the
 * volatile status field and into a private shared-preferences entry, so the static getStatus and
 * is* helpers can read it from any context. The static currentPlaylist is set by a successful load
 * or expand and read by EXPAND and SAVE, so EXPAND needs an earlier load or setCurrentPlaylist
 * call. CANCEL is handled in onStartCommand before queuing, by flipping flags that running and
 * later work check.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.PelnoNia.DJHappyAjalahMp3.Playlist.PlaylistExpander;
import com.PelnoNia.DJHappyAjalahMp3.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio371473_PlaylistManager extends IntentService {
	
//Constants
	private static final String ACTION_PREFIX = "com.PelnoNia.DJHappyAjalahMp3.Audio371473.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.";
	/**
	 * The preferences file name is ACTION_PREFIX without its trailing dot.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	private static final String PREFS_STATUS_KEY = "STATUS";
	
	private static final String ACTION_LOAD 
		= ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND
		= ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE
		= ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL
		= ACTION_PREFIX+"action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID
		= EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
		= EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
		= EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING 
		= EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS
		= EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS
		= EXTRA_PREFIX+"extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID
		= EXTRA_PREFIX+"extra.PLAYLIST_ID";

	private static final String BROADCAST_ERROR
		= ACTION_PREFIX+"broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED
		= ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
		= ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED
		= ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED
		= ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";

	private static final String ANDROID_INTENT_CATEGORY_DEFAULT
		= "android.intent.category.DEFAULT";
	
//Data members
	// PlaylistManager stuff
	private volatile boolean cancelled;
	/**
	 * broadcastError and the NOT_LOADED broadcast send this field's name, so setStatus must run
	 * before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	
	// Playlist stuff
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Static, so it outlives any one service instance within the process and is shared by all of
	 * them.
	 */
	private static Playlist currentPlaylist;

//Constructors
	public Audio371473_PlaylistManager() {
		super("Audio371473_PlaylistManager");
	}
	


//Public class/instance methods
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a playlist of any age; without this extra,
	 * onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(
			Context context,
			String filename
			)
	{
		Intent intent = new Intent(
				getActionPrefix()+"action.LOAD",
				null,
				context,
				Audio371473_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = contextWrapper
			.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREFS_STATUS_KEY)) {
				result = PlaylistStatus.valueOf(settings
					.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand may end in a
		// save.
		return currentStatus == PlaylistStatus.LOADING
			|| currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING
			|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
//Private instance methods
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS_KEY, newStatus.name());
				// commit writes synchronously, so a getStatus call made right after this returns
				// the new value.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Returns null when the loader is cancelled or fails, the playlist is stale, the file is
	 * missing, or an IOException occurs; only the fresh path hands the playlist to AudioService.
	 * Example: now 10,000 and timestamp 4,000 give age 6,000, which is STALE with max 5,000 and
	 * FRESH with max 0 or 7,000.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {

			try {
				// The time is taken before loading, so load duration does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastPlaylistMod = loader.timestamp;
					// A timestamp later than now gives a negative age, which counts as stale
					// unless the max age is non-positive.
					long age = now - lastPlaylistMod;
					// A non-positive max age accepts a playlist of any age
					if (maxAgeMillis <= 0
						|| (age >= 0 && age <= maxAgeMillis))
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return result;
	}
	
	/**
	 * Replaces the loader field with one built from the playlist, so onDestroy and a CANCEL act on
	 * the save. A null or empty filename or a null playlist skips the save and reports
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null
				&& !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(ANDROID_INTENT_CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);	
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(
						filename,
						null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(
				filename,
				null);
		}
	}
	
	/**
	 * Sends ERROR with the current status name and whichever of filename and playlist id are
	 * non-null.
	 */
	private void broadcastError(
		String filename,
		String playlistId) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(ANDROID_INTENT_CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
		broadcastManager.sendBroadcast(broadcastIntent);	
	}

//Override methods
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must be set before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is left uncancelled; the expander is cancelled
		// either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isLoading() || loader.isSaving()))
			{
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra the default is 1000*60*60*24 = 86,400,000 ms, one day.
				long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				Playlist loadedPlaylist = null;
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(
						filename,
						maxAgeMillis);
					// A CANCEL handled on the main thread during the load can set any of these,
					// and the load result is then dropped.
					if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled()))
					{
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(ANDROID_INTENT_CATEGORY_DEFAULT);
								// The current playlist changes only after a load that finished and
								// was not cancelled.
								currentPlaylist = loadedPlaylist; 
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
										loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(ANDROID_INTENT_CATEGORY_DEFAULT);
							// The status names why nothing loaded, such as STALE, NOT_FOUND or
							// ERROR_LOADING, or LOADING when the loader failed without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name()); 
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(
							filename,
							null);
					}
				} else {
					// A null or empty filename is reported as a loading error without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(
						filename,
						null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the last load, expand or setCurrentPlaylist
				// left in the static field.
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					String playlistId = loadedPlaylist.id;
					Playlist expandedPlaylist = null;
					boolean savePlaylistAfterExpanding = false;
					// Each id is passed to getStringArray below, so all four must name
					// string-array resources.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, since "".equals(null) is false, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						savePlaylistAfterExpanding = true;
					}
					// A CANCEL that came in before this intent was dequeued stops the expand here,
					// before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
							null,
							loadedPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(
								loadedPlaylist.id,
								loadedPlaylist.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied onto the expander before expand so the built
								// playlist carries it over.
								expander.description = loadedPlaylist.description;
								expander.genre = loadedPlaylist.genre;
								expander.author = loadedPlaylist.author;
								expander.coverArt = loadedPlaylist.coverArt;
								expandedPlaylist = expander.expand(
										files,
										titles,
										descriptions,
										trackTypes)
									.build();
							}
						}
					}
					// Cancellation during expand wins over any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
							null,
							playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(ANDROID_INTENT_CATEGORY_DEFAULT);
							// Later SAVE intents write this expanded playlist, not the loaded one.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);	
						}
						// The save runs after the EXPANDED broadcast, so listeners get EXPANDED
						// first, then SAVED or ERROR.
						if (savePlaylistAfterExpanding) {
							savePlaylist(
								expandedPlaylist,
								filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(
							null,
							playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(
						null,
						null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlistToSave = currentPlaylist;
				savePlaylist(
					playlistToSave,
					filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
