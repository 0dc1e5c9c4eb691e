/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast. A load reads a playlist file, rejects it if it is older than
 * a maximum age, and puts the result in a static shared slot. Expand and save both work on
 * whatever is in that slot, so they depend on an earlier load or a setSharedPlaylist call.
 * Progress is kept in memory and also under a "STATUS" key in private shared preferences, which
 * the static query methods read from any context. Cancel requests are handled in onStartCommand,
 * which flags the running loader or expander.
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

public class Audio371469_PlaylistManager extends IntentService {
	
	// Intent actions

	private static final String ACTION_LOAD =
		getPackagePrefix() + "action.LOAD";
	
	private static final String ACTION_EXPAND =
		getPackagePrefix() + "action.EXPAND";
	
	private static final String ACTION_SAVE =
		getPackagePrefix() + "action.SAVE";
	
	private static final String ACTION_CANCEL =
		getPackagePrefix() + "action.CANCEL";
	
	
	// Intent broadcasts

	private static final String BROADCAST_PLAYLIST_LOADED =
		getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Sent when a load ends without a playlist; its status extra holds whatever loadPlaylist left,
	 * such as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED =
		getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Sent for invalid input, cancellation, and expand or save failures; it carries the status
	 * name plus the filename or source playlist id when known.
	 */
	private static final String BROADCAST_ERROR =
		getPackagePrefix() + "broadcast.ERROR";
	
	
	// Intent extras

	private static final String EXTRA_FILENAME =
		"com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME";

	
	private static final String EXTRA_PLAYLIST_ID =
		"com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_STATUS =
		"com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.STATUS";

	
	/**
	 * Honoured only when the filename extra is not the empty string; see the expand branch.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The four resource ids name string arrays that are passed to the expander in this order; each
	 * defaults to 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID =
		"com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
		"com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

		
	/**
	 * Milliseconds; 0 or less accepts a playlist of any age, and a load intent without this extra
	 * gets 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

	
	// Shared preferences holding the persisted status

	private static final String PREFERENCES_NAME =
		"com.PelnoNia.DJHappyAjalahMp3.Audio371469.PlaylistManager";

	
	// Members

	private static Playlist loadedPlaylist;
	
	/**
	 * The loader and expander of the current job are written on the worker thread and read on the
	 * main thread by onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError reads this field, not
	 * the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a cancel request in onStartCommand; the load branch checks it after loading, the
	 * expand branch before expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled; every broadcast goes through
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;
	

	// Construction
	
	public Audio371469_PlaylistManager() {
		// The name is given to the IntentService worker thread that runs onHandleIntent.
		super("Audio371469_PlaylistManager");
	}
	
	
	// Public/internal methods
	
	public static String getPackagePrefix() {
		return "com.PelnoNia.DJHappyAjalahMp3.Audio371469.PlaylistManager.";
	}
	
	/**
	 * Builds the intent a client passes to startService to load the given path; the outcome
	 * arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
	 */
	static Intent createLoadIntent(Context context, String pathToPlaylist) {
		
		// No maximum age: a playlist of any age is accepted
		long max_age = 0;

		Intent loadIntent = 
			new Intent(
				ACTION_LOAD, null, context,
				Audio371469_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, pathToPlaylist);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, max_age);
				
		return loadIntent;
	}
	
	/**
	 * The slot holds the last loaded or expanded playlist, which the expand and save branches
	 * read; being static, it outlives a single service instance.
	 */
	static Playlist getSharedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Reads the status that setStatus persisted, so it reports the last step even after the
	 * service has stopped; it returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = 
			context.getSharedPreferences(
				PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		
		if (settings != null) {
			if (settings.contains("STATUS")) {
				// setStatus stores the enum constant's name, which valueOf maps back to the
				// constant.
				status =
					PlaylistStatus.valueOf(
						settings.getString(
								"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * These helpers compare the persisted status only; a service stopped while EXPANDING still
	 * reports true here until a later request writes another status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean is_expanding = false;
		
		PlaylistStatus status = getStatus(context);
		
		if (status == PlaylistStatus.EXPANDING) is_expanding = true;
		
		return is_expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean is_loading_or_expanding = false;

		PlaylistStatus status = getStatus(context);

		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING) { 
				is_loading_or_expanding = true;
		}
		
		return is_loading_or_expanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean is_saving_or_expanding = false;

		PlaylistStatus status = getStatus(context);

		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING) { 
				is_saving_or_expanding = true;
		}

		return is_saving_or_expanding;
	}
	
	// Private methods
	
	private void setStatus(PlaylistStatus status) {
		
		// The field is updated first, then the name is persisted with a synchronous commit, so a
		// reader on another thread sees it once this returns.
		this.status = status;
		
		SharedPreferences settings = 
			getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (settings != null) {
		
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
		
				editor.putString("STATUS", status.name());
				
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * young enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * with the caller's LOADING left in place on cancel or failure.
	 */
	private Playlist loadPlaylist(
		final String filename, final long max_age_millisecs) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
		
			try {
				// Load
				
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// Create Playlist object unless we've been cancelled or an
				// error has occurred
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// Age is measured from the time taken before loading began. Example: with a
					// max of 86,400,000 and a timestamp 7,200,000 ms before now the result is
					// FRESH; a timestamp after now gives a negative age, which is STALE unless the
					// max is 0 or less.
					long age_in_millisecs =
						now - loader.timestamp;
					
					if (max_age_millisecs <= 0 ||
						(age_in_millisecs >= 0 &&
						 age_in_millisecs <= max_age_millisecs)) {
					
						// onPlaylistLoaded is called here, before onHandleIntent stores the
						// playlist in the shared slot.
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// Assign play source
						
						AudioService.onPlaylistLoaded(playlist);
						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}

			} catch (FileNotFoundException e) {
				
				// No matching playlist
				
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
			
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Rejected input or an IOException ends in ERROR_SAVING and an error broadcast; only a
	 * completed save returns early with SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null &&
			filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// The loader is kept in the field so cancel handling can see it; onDestroy leaves it
			// alone while the status is SAVING, but onStartCommand flags it whatever the status.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			
			try {
				// Save
				
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				
				// Broadcast success
				
				Intent successIntent = new Intent();
				
				successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				successIntent.addCategory(Intent.CATEGORY_DEFAULT);
				successIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(successIntent);
				
				
				return;

			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Broadcast an error back to the client, including the current status.
	// Include either the filename or the playlistId, whichever is to be
	// expected
	
	private void broadcastError(String filename, String playlistId) {
		
		// Callers set the status before calling this, because the status extra is read from the
		// field at send time.
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	// More public callbacks
	
	@Override
	public void onCreate() {

		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs after stopSelf or when the system stops the service; a load or expansion that is still
	 * busy is flagged cancelled, while a save is left to finish.
	 */
	@Override
	public void onDestroy() {
		// Set cancelled flag on any running sub-tasks
		
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = 
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread one queued intent at a time, so load, expand and save requests run
	 * in the order they were sent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Intent will be null if the service is restarted

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// LOADING is persisted before the filename check, so even a rejected request
				// passes through it.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000*60*60*24 = 86,400,000 ms and applies only when the extra is
				// absent; createLoadIntent always sends 0.
				final long max_age =
						intent.getLongExtra(
							EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, max_age);
				
				// A load gets here even if it was cancelled partway; a cancel by the flag, the
				// loader or an expander falls through to CANCELLED_LOADING below.
				if (!cancelled) {
					
					// Don't continue if the loader or expander has been 
					// cancelled
					
					if ((loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
				
						if (playlist != null) {
							
							// Broadcast the results
							
							if (playlist != null) {
								
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(
									BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
								
								// Stored before the broadcast so receivers can fetch it with
								// getSharedPlaylist.
								Audio371469_PlaylistManager.setSharedPlaylist(
									playlist);
								
								playlistLoadedIntent.putExtra(
									EXTRA_FILENAME, filename);
	
								playlistLoadedIntent.putExtra(
									EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(playlistLoadedIntent);
								
							}
							
							return;
						
						} else {
							
							// Broadcast the failure
							
							Intent playlistLoadFailedIntent = new Intent();
							playlistLoadFailedIntent.setAction(
								BROADCAST_PLAYLIST_NOT_LOADED);
							playlistLoadFailedIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded.
							playlistLoadFailedIntent.putExtra(
								EXTRA_STATUS, status.name());
							playlistLoadFailedIntent.putExtra(
								EXTRA_FILENAME, filename);
								
							broadcastManager.sendBroadcast(playlistLoadFailedIntent);
							
							return;
						}
					}
				}
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
				
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				// Expands whatever is in the shared slot; with nothing there, no id is known, so
				// the error carries neither filename nor id.
				Playlist source_playlist = loadedPlaylist;
				
				if (source_playlist == null) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String source_playlist_id = source_playlist.id;
					
				Playlist playlist = null;
				
				final int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test because only the empty string is excluded;
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean save_after_expanding =
						!"".equals(filename) &&
						intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Only the service-wide flag is checked before expanding; a cancel that arrives
				// during expand() is seen through expander.isCancelled() below.
				if (cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source_playlist.id);
					return;
				} else {
				
					Resources resources = getResources();
					
					if (resources != null) {
					
						expander =
							new Playlist.PlaylistExpander(
								source_playlist.id, source_playlist.folder);
						
						if (expander != null) {
						
							final String[] files =
								resources.getStringArray(filesResId);
							
							final String[] titles =
								resources.getStringArray(titlesResId);
							
							final String[] descriptions =
								resources.getStringArray(descriptionsResId);
							
							final String[] trackTypes =
								resources.getStringArray(trackTypesResId);
							
							// The expanded playlist keeps the source's author, cover art, description
							// and genre.
							expander.author =
									source_playlist.author;
							expander.coverArt =
									source_playlist.coverArt;
									
							expander.description =
									source_playlist.description;
									
							expander.genre =
									source_playlist.genre;
							
							playlist =
								expander.expand(
										files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				if (expander == null || !expander.isCancelled()) {
					
					if (playlist != null) {

						// Having expanded the playlist, hand the expanded
						// playlist to the audio service
						
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							
							// Broadcast the results
							
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(
								BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the source in the shared slot, so a
							// later save or expand works on the expanded one.
							Audio371469_PlaylistManager.setSharedPlaylist(
								playlist);
							
							playlistExpandedIntent.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						
						// Save the playlist if required. Broadcast results
						// separately when done
						
						if (save_after_expanding) {
							
							// Runs after the expanded broadcast, so receivers get
							// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR; the
							// persisted status ends at SAVED or ERROR_SAVING, not EXPANDED.
							savePlaylist(playlist, filename);
						}

						return;
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, source_playlist_id);
						return;
					}
				}

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source_playlist_id);
				
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// Saves the shared playlist; if none is loaded, savePlaylist reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	
	/**
	 * Runs on the main thread before the intent reaches the worker queue, so a cancel reaches a
	 * load or expansion that is still running.
	 */
	@Override
	public int onStartCommand(Intent incomingIntent, int flags, int startId) {
		
		// Cancel requests are acted on immediately rather than queued
		
		if (incomingIntent != null) {
			
			final String action = incomingIntent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which flags the loader and expander again if they
				// are still busy.
				this.stopSelf();
			}
		}

		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(incomingIntent, flags, startId);
	}
}
