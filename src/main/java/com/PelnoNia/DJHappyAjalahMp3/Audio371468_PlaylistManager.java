/*
 * Background service that loads, expands and saves one playlist, handling queued intents one at a
 * time on a worker thread and reporting each outcome through local broadcasts. Load reads a file
 * through Playlist.PlaylistLoader, rejects it if stale, and makes it the shared static current
 * playlist. Expand builds a new playlist from string-array resources plus the current playlist's
 * metadata, replaces the current one and can save it; save writes the current playlist out. Each
 * step records a PlaylistStatus in memory and in shared preferences, so other components can poll
 * it through the static helpers. Cancel requests skip the queue in onStartCommand and flag the
 * running loader or expander.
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

public class Audio371468_PlaylistManager extends IntentService {
	/** Action that loads the playlist specified by the
	  * EXTRA_FILENAME extra. */
	public static final String ACTION_LOAD = "com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.action.LOAD";

	/** Action that constructs a playlist from the settings in the
	  * intent extras and, if EXTRA_SAVE_AFTER_EXPANDING is set, saves it
	  * to the file specified by the EXTRA_FILENAME extra. */
	public static final String ACTION_EXPAND = "com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.action.EXPAND";

	/** Action that saves the current playlist (if any) to the file
	  * specified by the EXTRA_FILENAME extra. */
	public static final String ACTION_SAVE = "com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.action.SAVE";

	/** Action that cancels loading or expanding of a playlist. */
	public static final String ACTION_CANCEL = "com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.action.CANCEL";

	/**
	 * Results are sent through LocalBroadcastManager, so only receivers in this app get them;
	 * ERROR carries EXTRA_STATUS and, when known, the file name or playlist id.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by the request intents and the result broadcasts; the four *_RES_ID extras
	 * name string-array resources that expand reads.
	 */
	public static final String EXTRA_FILENAME = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24*60*60*1000 = 86,400,000 ms, used only when a load intent has no EXTRA_MAX_AGE_MILLISECS;
	 * createLoadIntent puts 0, which turns the age check off.
	 */
	final static long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000; // 1 day

	private LocalBroadcastManager broadcastManager;

	public static final String KEY_STATUS = "STATUS";
	/**
	 * Preferences file holding KEY_STATUS; the static status helpers read it, so they work without
	 * a service instance.
	 */
	private static final String PREFS_NAME = "com.samplelabel.sampletracks.Audio371468.PlaylistManager";
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance; expand and save
	 * both start from it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader; // for cancellation
	private volatile Playlist.PlaylistExpander playlistExpander; // for cancellation
	private volatile boolean cancelled;

	public Audio371468_PlaylistManager() {
		super("Audio371468_PlaylistManager");
	}

	/**
	 * Builds a load request with max age 0, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio371468_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Status
	 * becomes STALE, FRESH, NOT_FOUND or ERROR_LOADING, and in the other cases stays as the caller
	 * set it. Example: with the 86,400,000 ms default and a timestamp two days old, age is
	 * 172,800,000, which is above the maximum, so the status becomes STALE and null is returned. A
	 * timestamp in the future gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist res = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// set status
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// AudioService gets the playlist here, before onHandleIntent stores it as
					// current and broadcasts.
					res = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(res);
				}
			} catch(FileNotFoundException e) {setStatus(PlaylistStatus.NOT_FOUND);}
			catch(IOException e) {e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		return res;
	}

	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS))
				res = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return res;
	}

	public static String getPrefix() {return PREFS_NAME + ".";}

	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

	/**
	 * Runs synchronously. Success returns right after the SAVED broadcast; every other path (null
	 * playlist, null or empty name, IOException) falls through to ERROR_SAVING and an error
	 * broadcast with the attempted name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Notify clients
					Intent savedIntent = new Intent();
					savedIntent.setAction(ACTION_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					return;
				} catch(IOException e) {e.printStackTrace(); }
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit blocks until the value is stored, so a status poll made right after this call already
	 * sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast reports the status field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String attemptedFile, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (attemptedFile != null) i.putExtra(EXTRA_FILENAME, attemptedFile);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {return currentPlaylist;}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load or save is marked cancelled unless the status is SAVING, which lets a
		// save in progress finish; a running or pending expansion is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Handle intents
	 *
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Load sets LOADING, rejects a null or empty name, loads, checks for cancellation,
			// then broadcasts LOADED or NOT_LOADED.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				Playlist loadedPlaylist;
				if (filename != null && !"".equals(filename))
					loadedPlaylist = loadPlaylist(filename, maxAge);
				else {
					// no file name given: set status and broadcast error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading, because a cancel comes in through onStartCommand on the
				// main thread while the load runs.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null); // attempted file name
					return;
				}
				// NOT_LOADED carries the status loadPlaylist left, e.g. STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING if the loader failed without throwing.
				if (loadedPlaylist == null) {
					// broadcast that nothing was loaded
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
				else {
					// Notify clients
					if (loadedPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			} // ACTION_LOAD
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = Audio371468_PlaylistManager.currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (currentPlaylist != null)
					playlistId = currentPlaylist.id;
				else { // bail
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so a save request then reaches savePlaylist,
				// which reports ERROR_SAVING.
				boolean save = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander gets the current playlist's id and folder, and is kept in
						// the field so a cancel can reach it during expand.
						playlistExpander = new Playlist.PlaylistExpander(
							currentPlaylist.id, currentPlaylist.folder);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descriptions = res.getStringArray(descriptionsResID);
							String[] trackTypes = res.getStringArray(trackTypesResID);
							// The expanded playlist takes its description, genre, author and cover art from
							// the current one.
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.genre = currentPlaylist.genre;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.coverArt = currentPlaylist.coverArt;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation overrides a built result, and the current playlist is left
				// unchanged.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. The static is
					// replaced with expandedPlaylist only below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio371468_PlaylistManager.currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving comes after the EXPANDED broadcast, so clients see EXPANDED first,
					// then SAVED or ERROR.
					if (save) {
						savePlaylist(expandedPlaylist, filename); // does not return until finished
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio371468_PlaylistManager.currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs at once on the main thread, while
		// onHandleIntent takes intents one by one and would reach the cancel only after the
		// running job ended. The intent still goes to super and later reaches onHandleIntent,
		// which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// If intent was to cancel, cancel
			cancelled = true;
			// Cancel loader if not null
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			// Cancel expander if not null
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
