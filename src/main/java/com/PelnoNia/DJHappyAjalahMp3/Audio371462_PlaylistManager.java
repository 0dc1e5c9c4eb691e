/*
 * Background worker that loads, expands and saves the app's playlist one request at a time,
 * reporting each outcome through local broadcasts. onHandleIntent dispatches on the intent action;
 * load and save delegate to a PlaylistLoader and expand builds a new playlist with a
 * PlaylistExpander from string-array resources. The latest result is kept in a static
 * currentPlaylist that expand and save read, so a load or expand normally has to finish before the
 * others have anything to work on. Every state change is also written to private shared
 * preferences, so other components can query progress through the static status helpers without a
 * service reference. Cancellation arrives through onStartCommand, which flags the running loader
 * and expander from the calling thread.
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

public class Audio371462_PlaylistManager
	extends IntentService
{

	/**
	 * Actions, extras and broadcast names all share this prefix; receivers must filter on the
	 * exact full strings built from it.
	 */
	public static final String ACTION_PREFIX =
		"com.PelnoNia.DJHappyAjalahMp3.Audio371462.PlaylistManager.";
		
	private static final String PREFERENCES_NAME =
		"com.PelnoNia.DJHappyAjalahMp3.Audio371462.PlaylistManager";
		
	private static final String STATUS =
		"STATUS";
	
	public static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
		
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	public static final String EXTRA_FILENAME =
		"com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_FILES_RES_ID =
		"com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
		"com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID =
		"com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS =
		"com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.STATUS";
	
	private static final String BROADCAST_PREFIX =
		ACTION_PREFIX + "broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing here sets it back to false, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The in-memory copy, read by broadcastError and by the NOT_LOADED broadcast for their status
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * commit writes the preferences synchronously, so a getStatus call from another component sees
	 * the new value once this returns.
	 */
	private void setStatus(
		PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences sharedPref = 
			Audio371462_PlaylistManager.this
				.getSharedPreferences(
					PREFERENCES_NAME, MODE_PRIVATE);

		if (sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null)
			{
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; the stored value is always an enum
	 * name written by setStatus.
	 */
	static PlaylistStatus getStatus(
		ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPref = 
			contextWrapper
				.getSharedPreferences(
					PREFERENCES_NAME, MODE_PRIVATE);

		if ((sharedPref != null) &&
			(sharedPref.contains(STATUS)))
		{
			status =
				PlaylistStatus.valueOf(
					sharedPref.getString(
						STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(
		ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return
			((playlistStatus == PlaylistStatus.LOADING) ||
				(playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(
		ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return
			((playlistStatus == PlaylistStatus.SAVING) ||
				(playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(
		ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and is shared with
	 * getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(
		Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	public Audio371462_PlaylistManager()
	{
		super("Audio371462_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(
		Context context,
		String fileName)
	{
		final Intent newIntent =
			new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio371462_PlaylistManager.class);
		
		newIntent.putExtra(EXTRA_FILENAME, fileName);
		newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return newIntent;
	}
	
    /**
     * IntentService runs this on one worker thread, one intent at a time, so a load, expand and
     * save never overlap inside one instance.
     */
    @Override
	protected
    void onHandleIntent(
    	Intent intent)
    {
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra a saved playlist is accepted only up to one day old
				// (86,400,000 ms).
				final long maxAgeMillisecs =
					intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						(1000L * 60L * 60L * 24L));
				
				Playlist playlist = null;
				
				if ((fileName != null) &&
					(!"".equals(fileName)))
				{
    				playlist = loadPlaylist(fileName, maxAgeMillisecs);
				}
				else
				{
					// A null or empty file name fails immediately, before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// A cancel that arrives during loading wins even if a playlist was returned, and
				// the result is discarded without touching currentPlaylist.
				if ((cancelled) ||
					((loader != null) &&
						(loader.isCancelled())) ||
					((this.expander != null) &&
						(this.expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// The loaded playlist becomes currentPlaylist only on this path, and receivers get
				// its id to match against.
				if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						newIntent.putExtra(EXTRA_FILENAME, fileName);
						newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
				else
				{
					// The status extra carries whatever loadPlaylist left, such as STALE or
					// NOT_FOUND, so receivers can decide whether to rebuild.
					final Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra(EXTRA_STATUS, status.name());
					newIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(newIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expanding works on the current playlist and keeps its id, folder, description,
				// genre, author and cover art.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist loadedPlaylist = currentPlaylist;
				
				if (loadedPlaylist != null)
				{
					final String playlistId = loadedPlaylist.id;
					
        			final int filesResId =
        				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			final int titlesResId =
        				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			final int descriptionsResId =
        				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			final int trackTypesResId =
        				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			final String fileName =
        				intent.getStringExtra(EXTRA_FILENAME);
        			// An empty file name turns saving off; a null one does not, and then
        			// savePlaylist rejects it with ERROR_SAVING.
        			final boolean saveAfterExpanding =
        				("".equals(fileName)) ?
        					false :
        					intent.getBooleanExtra(
        						EXTRA_SAVE_AFTER_EXPANDING, false);
        			
    				if (cancelled)
    				{
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, loadedPlaylist.id);
    					return;
    				}
    				else if (loadedPlaylist != null)
    				{
						final Resources resources = getResources();
						if (resources != null)
						{
        					// The expander is stored in the field before the long expand call so
        					// that onStartCommand can cancel it mid-run.
        					this.expander =
        						new Playlist.PlaylistExpander(
        							loadedPlaylist.id,
        							loadedPlaylist.folder);
        					if (this.expander != null)
        					{
        						// The four string arrays are resource ids passed in the intent
        						// extras; their items are handed to expand together.
        						final String[] files =
        							resources.getStringArray(filesResId);
        			
        						final String[] titles =
        							resources.getStringArray(titlesResId);
        			
        						final String[] descriptions =
        							resources.getStringArray(descriptionsResId);
        			
        						final String[] trackTypes =
        							resources.getStringArray(trackTypesResId);
        			
        						this.expander.description = loadedPlaylist.description;
        			
        						this.expander.genre = loadedPlaylist.genre;
        						this.expander.author = loadedPlaylist.author;
        						this.expander.coverArt = loadedPlaylist.coverArt;
        			
        						expandedPlaylist = 
        							this.expander
        								.expand(files, titles, descriptions, trackTypes)
        								.build();
        					}
						}
    				}
    				
    				// A cancel during expand discards the result even when a playlist was built.
    				if ((this.expander != null) &&
    					(this.expander.isCancelled()))
    				{
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
    					return;
    				}

    				if (expandedPlaylist != null)
    				{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist; currentPlaylist is replaced
						// below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

            			if (expandedPlaylist != null)
            			{
            				final Intent newIntent = new Intent();
            				newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				currentPlaylist = expandedPlaylist;
            				newIntent.putExtra(
            					EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            				broadcastManager.sendBroadcast(newIntent);
            			}

            			// Saving runs after the EXPANDED broadcast and uses the same status flow
            			// as ACTION_SAVE, ending in SAVED or ERROR_SAVING.
            			if (saveAfterExpanding)
        				{
        					savePlaylist(expandedPlaylist, fileName);
        				}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

    /**
     * Returns the playlist only when the saved file is young enough; otherwise it returns null
     * with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING after a cancel
     * or failed load.
     */
    private
    Playlist loadPlaylist(
    	String fileName,
    	long maxAgeMillisecs)
    {
		Playlist newPlaylist = null;
    	this.loader = new Playlist.PlaylistLoader();

    	if (this.loader != null)
    	{
    		try
    		{
    			// The time is taken before loading so that the age reflects when the request
    			// began.
    			long now = System.currentTimeMillis();
				this.loader.load(this, fileName);
				if ((loader.isCancelled()) ||
					(loader.hasFailed()))
				{
					return null;
				}

				// Example: maximum age 86,400,000 and a file stamped two hours earlier give an age
				// of 7,200,000, which is fresh; a timestamp in the future gives a negative age and
				// counts as stale.
				long age = now - this.loader.timestamp;
    			if ((maxAgeMillisecs <= 0L) ||
    				((age >= 0L) &&
    					(age <= maxAgeMillisecs)))
    			{
    				newPlaylist = this.loader.getPlaylist(this);
    				
					setStatus(PlaylistStatus.FRESH);
        			// AudioService is told before onHandleIntent sends its LOADED broadcast.
        			AudioService.onPlaylistLoaded(newPlaylist);
    			}
    			else
    			{
    				setStatus(PlaylistStatus.STALE);
    			}
			}
    		catch(FileNotFoundException e)
    		{
    			newPlaylist = null;
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
			catch (IOException e)
			{
				e.printStackTrace();
    			newPlaylist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return newPlaylist;
    }

    /**
     * On success it sends PLAYLIST_SAVED and returns early; every other path, including a null
     * playlist or file name and I/O failures, falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private
    void savePlaylist(
    	Playlist playlist,
    	String fileName)
    {
		if ((playlist != null) &&
			(fileName != null) &&
			(!"".equals(fileName)))
		{
			setStatus(PlaylistStatus.SAVING);
        	// Replacing the loader field means a later cancel or onDestroy acts on this save
        	// loader.
        	this.loader = new Playlist.PlaylistLoader(playlist);

	    	if (this.loader != null)
	    	{
	    		try
				{
					this.loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					final Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(newIntent);
					return;
				}
	    		catch (IOException e)
	    		{
					e.printStackTrace();
				}
	    	}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
    }
    
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must run before any broadcast; the framework calls onCreate before the first
		// onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * A cancel has to be handled here because onHandleIntent is busy with the running job, and a
	 * queued cancel would only be seen after that job finished.
	 */
	@Override
	public int onStartCommand(
		Intent intent,
		int flags,
		int startId)
	{
		if ((intent != null) &&
			(ACTION_CANCEL.equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.loader != null)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			// The cancel intent is still passed to super below, so it is queued, and
			// onHandleIntent ignores it when it comes up.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Loader work is cancelled on shutdown unless the recorded status is SAVING, so a save in
		// progress is not cut short.
		if ((status != PlaylistStatus.SAVING) &&
			(this.loader != null) &&
			((this.loader.isLoading()) ||
				(this.loader.isSaving())))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((this.expander != null) &&
			((this.expander.isPending()) ||
				(this.expander.isRunning())))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Every failure broadcast carries the current status name, plus the file name and playlist id
	 * only when they are known.
	 */
	private void broadcastError(
		String fileName,
		String playlistId)
	{
		final Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			newIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(newIntent);
	}
	
}
