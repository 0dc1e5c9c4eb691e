/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * cached playlist file, expanding the current playlist from string-array resources, and saving it.
 * Outcomes reach other components as local broadcasts that carry a status name, and each status
 * change is also committed to shared preferences so that the static getStatus, isLoading, isSaving
 * and isExpanding work from any context, even when the service is not running. The static
 * currentPlaylist is shared across the process and is replaced only after a successful load or
 * expand. Cancel intents are handled in onStartCommand on the main thread, because the worker may
 * still be busy with an earlier intent; they set flags on the loader and expander, which the
 * worker checks after each step.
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

public class Audio371467_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; getCurrentPlaylist and setCurrentPlaylist
	 * expose it to other classes.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile, because the worker thread writes the loader, expander, status and cancel fields
	 * while onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * The in-memory copy of the status that broadcasts carry; setStatus keeps it in step with the
	 * stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent, and nothing in this class clears it, so it holds for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;

	/// Broadcast manager used to send local broadcasts
	private LocalBroadcastManager broadcastManager;

	/// Action to initiate loading of the playlist.
	private final static String ACTION_LOAD = "com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.action.LOAD";

	/// Action to expand the currently loaded playlist.
	private final static String ACTION_EXPAND = "com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.action.EXPAND";

	/**
	 * Saves currentPlaylist to the file named in EXTRA_FILENAME.
	 */
	private final static String ACTION_SAVE = "com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.action.SAVE";

	/**
	 * Handled in onStartCommand rather than onHandleIntent.
	 */
	private final static String ACTION_CANCEL = "com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.action.CANCEL";

	/// Action to broadcast when the playlist could not be loaded
	private final static String PLAYLIST_NOT_LOADED = "com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/// Action to broadcast when playlist is loaded
	private final static String PLAYLIST_LOADED = "com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/// Action to broadcast when playlist is expanded
	private final static String PLAYLIST_EXPANDED = "com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/// Action to broadcast when playlist is saved
	private final static String PLAYLIST_SAVED = "com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/// Action to broadcast when an operation fails or is cancelled
	private final static String PLAYLIST_ERROR = "com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.broadcast.ERROR";

	/// Extra in intent with name of playlist file.
	private final static String EXTRA_FILENAME = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME";

	/// Extra in intent with maximum acceptable age of stored playlist in milliseconds.
	private final static String EXTRA_MAX_AGE = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/// Extra in intent with status.
	private final static String EXTRA_STATUS = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.STATUS";

	/// Extra in intent with playlist id.
	private final static String EXTRA_PLAYLIST_ID = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Ids of string-array resources for the expander; a missing extra reads as 0.
	 */
	private final static String EXTRA_FILES_RES_ID = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILES_RES_ID";

	private final static String EXTRA_TITLES_RES_ID = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TITLES_RES_ID";

	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Read only when the filename extra is not an empty string.
	 */
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file that holds the last status, shared by setStatus and getStatus.
	 */
	private final static String SHARED_PREFS_NAME = "com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager";

	private final static String SHARED_PREF_STATUS = "STATUS";

	/**
	 * Create an Intent to load a playlist.
	 * 
	 * @param context Application context
	 * @param filename Name of the cached playlist file
	 * @return Intent To initiate loading, send it to context.startService(intent)
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
		// maxAge > 0.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio371467_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	public Audio371467_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio371467_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Obtained here so that it is set before any intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread as soon as the intent arrives, so it can stop work that a
		// queued cancel intent would only reach afterwards.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistLoader != null) {
				// The loader is cancelled by setting its state directly; loadPlaylist and
				// onHandleIntent read it back through isCancelled.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still passed on and queued, where the empty cancel branch of
		// onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loading or saving outside the SAVING status
		// is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is 86,400,000 ms, which is 24 hours; createLoadIntent
				// puts 0 in the extra, which disables the check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

				// Make sure we have a filename. Otherwise we have nothing to open.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist sets its own status (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
				// returns non-null only for a fresh playlist.
				Playlist playlist = loadPlaylist(filename, maxAge);

				// If someone cancelled loading, raise an ERROR intent
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null) && playlistExpander.isCancelled()) {
					// A cancellation overrides the result, so even a playlist that loaded is
					// dropped and currentPlaylist stays unchanged.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}				

				if (playlist != null) {
					handleLoadedPlaylist(filename, playlist);
				}
				else {
					// Playlist did not load. Raise NOT_LOADED intent.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy of the static field, so that a concurrent setCurrentPlaylist cannot
				// swap the playlist partway through the expand.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					// No loaded playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured early so the error broadcasts below can name the playlist.
				final String playlistId = playlist.id;
				// Each id must name a string-array resource, since all four are looked up with
				// getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean savePlaylist = false;
				// A null filename passes this test, so saving may be requested; savePlaylist then
				// rejects the null name and broadcasts ERROR_SAVING.
				if (! "".equals(filename)) {
					savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) { // we have a loaded playlist to expand.
					final Resources res = getResources();
					if (res != null) {
						// Kept in the field so that onStartCommand and onDestroy can cancel it
						// while expand runs.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (playlistExpander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							// The expander takes the loaded playlist's metadata before the
							// resource arrays are passed to expand.
							playlistExpander.description = playlist.description;
							playlistExpander.genre = playlist.genre;
							playlistExpander.author = playlist.author;
							playlistExpander.coverArt = playlist.coverArt;
							// expand returns a builder, and build produces the new playlist.
							expandedPlaylist =
								playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancellation during expand takes precedence over any playlist it produced.
				if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the broadcast is sent and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// The save runs after the EXPANDED broadcast, so a failed save sends
						// ERROR_SAVING after the expand was already reported.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Worked example: with now = 1,000,000, timestamp = 900,000 and maxAge = 86,400,000, the age
	 * is 100,000, which is within the limit, so the status is FRESH; a timestamp later than now
	 * gives a negative age, which counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Time is taken before load, so the time spent loading does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// When the loader was cancelled or reports failure, null is returned and the
				// status is left as the caller set it.
				if (! (playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					final long playlistAge = now - playlistLoader.timestamp;
					if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) {
						// The stored playlist is too old or appears to be loaded in the future.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the load before handleLoadedPlaylist sets
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void handleLoadedPlaylist(String filename, Playlist playlist) {

		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Assigned before the broadcast, so a receiver that calls getCurrentPlaylist sees the
			// new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(SHARED_PREF_STATUS)) {
			String statusName = prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		return playlistStatus;
	}

	public static String getPrefix() {
		// This matches the action and broadcast names above, but not the extras, which use a
		// shorter prefix.
		return "com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.";
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the field with a saving loader, while the status is SAVING, keeps
			// onDestroy from cancelling it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, filename);
				// Set before the broadcast, so a receiver that calls getStatus reads SAVED.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				saved = true;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Covers both rejected input and an IOException from save.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(SHARED_PREF_STATUS, newStatus.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value at once; callers here run on the worker thread, so the block does not hit
				// the UI.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name carries the reason; the filename and id are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio371467_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
