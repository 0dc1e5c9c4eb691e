/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager. onHandleIntent dispatches on the intent
 * action: loading and saving go through Playlist.PlaylistLoader, and expanding builds a new
 * playlist from four string-array resources with Playlist.PlaylistExpander. The static
 * currentPlaylist is the shared hand-off: a load or setCurrentPlaylist puts a playlist there, an
 * expand reads and replaces it, and a save writes whatever it holds. Every status change goes
 * through setStatus, which also persists it to SharedPreferences so that readStatus and the isXxx
 * helpers can query it from any ContextWrapper. Cancellation arrives on the main thread in
 * onStartCommand and reaches the worker through volatile fields.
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

/**
 * An {@link IntentService} subclass for managing our playlist data in the background.
 */
public class Audio371466_PlaylistManager extends IntentService
{
    //---------------------------- Action and Extra Names ----------------------------

    private static final String ACTION_PREFIX = "com.PelnoNia.DJHappyAjalahMp3.Audio371466.PlaylistManager.";
    private static final String EXTRA_PREFIX  = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.";

    /**
     * onHandleIntent and onStartCommand compare the incoming intent's action against these four
     * strings with equals.
     */
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Every broadcast below is sent through LocalBroadcastManager and carries CATEGORY_DEFAULT, so
     * a receiver must register with that manager and its filter must accept that category.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


    //! Current status of the playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    //---------------------------- Playlist Members ----------------------------

    //! Use this to notify the main thread
    private LocalBroadcastManager broadcastManager;

    //! Main data describing the music, playlist, etc.
    private static Playlist currentPlaylist;

    /**
     * onStartCommand sets this on the main thread and onHandleIntent reads it on the worker
     * thread, so volatile is what makes the write visible there.
     */
    private volatile boolean cancelled;
    /**
     * Each load or save replaces this loader, and onDestroy and onStartCommand may mark it
     * CANCELLED from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;


    //---------------------------- Methods ----------------------------

    public Audio371466_PlaylistManager()
    {
        // The string is the name IntentService gives its worker thread.
        super("Audio371466_PlaylistManager");
    }


    /**
     * Fills in the {@link android.content.Intent} for loading a playlist.
     * @param context Application context.
     * @param filename Filename to open the playlist from.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // The intent is explicit: it names this class, so it starts this service directly and is
        // not resolved by intent filters.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio371466_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness test in loadPlaylist (it requires maxAgeMillis >
        // 0), so any saved playlist is accepted whatever its timestamp.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }


    /**
     * Loads a {@link Playlist} object from scratch.
     * @param filename Filename to load the {@link Playlist} object from.
     * @param maxAgeMillis Maximum age, in milliseconds, of a valid {@link Playlist}
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Returns a playlist only on a successful, fresh load; in every other case it returns null
        // and the status it sets tells onHandleIntent which case happened.
        Playlist res = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
        {
            return res;
        }
        try
        {
            // The time is taken before load(), so time spent loading does not count toward the
            // playlist's age.
            final long currentTimeMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // When the loader is cancelled or has failed, no status is set here, so the status
            // stays LOADING (set by onHandleIntent) and null is returned.
            if (!playlistLoader.isCancelled() &&
                !playlistLoader.hasFailed())
            {
                final long lastSavedMillis = playlistLoader.timestamp;
                // Example: currentTimeMillis 10000 and timestamp 4000 give an age of 6000; with
                // maxAgeMillis 5000 that exceeds the limit and the status becomes STALE.
                final long playlistAgeMillis = currentTimeMillis - lastSavedMillis;
                // A negative age means the saved timestamp lies in the future; it is treated as
                // stale as well, but only when a positive limit is in force.
                if (maxAgeMillis > 0 &&
                    (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis))
                {
                    // Stale
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    // The status is set to FRESH only after getPlaylist() returns, so one that throws
                    // ends as ERROR_LOADING.
                    res = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(res);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // This catch must stay ahead of the IOException catch, because FileNotFoundException
            // is a subclass of IOException and would otherwise never be reached.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return res;
    }


    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        // The preferences file is named after ACTION_PREFIX without its trailing dot, the same
        // name setStatus writes to. With no STATUS key the result is UNKNOWN; a stored name that
        // matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        SharedPreferences sp = cw.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (sp != null &&
            sp.contains("STATUS"))
        {
            res = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return res;
    }


    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Provide a new current playlist
     * @param p Current playlist.
     */
    static void setCurrentPlaylist(Playlist p)
    {
        // Gives a later ACTION_EXPAND or ACTION_SAVE a playlist to work on; the status is not
        // changed.
        currentPlaylist = p;
    }


    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist, or a null or empty filename, skips to the ERROR_SAVING steps at the
        // end, and the error broadcast includes the filename only when it is not null.
        if (playlist != null &&
            filename != null &&
            !filename.equals(""))
        {
            // SAVING is set here again because an expand with save-afterwards calls this method
            // without going through the ACTION_SAVE branch.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, filename);
                // On success the method returns at once, so the ERROR_SAVING steps below run only
                // for invalid arguments or an IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Updates the volatile field that broadcastError and onDestroy read, then stores the status
     * name under STATUS. commit() writes synchronously on the worker thread, so a readStatus call
     * made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the specific error status before calling, because it is read here into the
        // STATUS extra.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * These helpers read the persisted status rather than the field, so any ContextWrapper can use
     * them without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        final PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.LOADING ||
                s == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        final PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.SAVING ||
                s == PlaylistStatus.EXPANDING);
    }


    ////////////////////////////// From IntentService/Service /////////////////////////////////

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every outcome in onHandleIntent broadcasts through this manager, and onCreate runs
        // before any intent is delivered, so it is set before first use.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left untouched. Otherwise a loader that is
        // still loading or saving is marked CANCELLED, and an expansion that is pending or running
        // is cancelled.
        if (status != PlaylistStatus.SAVING &&
            playlistLoader != null &&
            (playlistLoader.isLoading() || playlistLoader.isSaving()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        if (playlistExpander != null &&
            (playlistExpander.isPending() ||
             playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one queued intent at a time, in the order the intents
        // arrived.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; intents built by
                // createLoadIntent always carry 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null ||
                    filename.equals(""))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The cancellation test runs before the null test, so a cancelled load reports
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled ||
                        (playlistLoader != null &&
                         playlistLoader.isCancelled()) ||
                        (playlistExpander != null &&
                         playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
                        // when the loader reported failure without throwing.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expanding needs a playlist already in currentPlaylist, from a load or from
                // setCurrentPlaylist; without one the job ends at ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist saveImportPlaylist = currentPlaylist;
                if (saveImportPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = saveImportPlaylist.id;
                Playlist expandedPlaylist = null;
                // A missing resource-id extra defaults to 0, which getStringArray below rejects
                // with Resources.NotFoundException.
                final int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save afterwards needs the boolean extra to be true and a filename that is not
                // empty. A null filename passes this test, because "".equals(null) is false, and
                // savePlaylist then ends at ERROR_SAVING.
                final boolean saveAfterwards = (!"".equals(filename) &&
                                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // A cancel that arrived before this point stops the job before any resources are
                // read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, saveImportPlaylist.id);
                    return;
                }
                else
                {
                    final Resources res = getResources();
                    if (res != null)
                    {
                        // The expander is built from the source playlist's id and folder, and
                        // genre, description, author and cover art are then copied onto it, so the
                        // expanded playlist keeps that metadata.
                        playlistExpander = new Playlist.PlaylistExpander(saveImportPlaylist.id, saveImportPlaylist.folder);
                        if (playlistExpander != null)
                        {
                            final String[] audioFiles = res.getStringArray(audioFilesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.genre = saveImportPlaylist.genre;
                            playlistExpander.description = saveImportPlaylist.description;
                            playlistExpander.author = saveImportPlaylist.author;
                            playlistExpander.coverArt = saveImportPlaylist.coverArt;
                            expandedPlaylist = playlistExpander.expand(audioFiles, titles, descriptions, trackTypes)
                                               .build();
                        }
                    }
                }
                // The expander's cancel flag is checked first, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if a playlist was built.
                if (playlistExpander != null &&
                    playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the expanded playlist before
                    // currentPlaylist is replaced below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist takes the expanded playlist before the broadcast, as in
                        // the load branch.
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING, followed by SAVED or ERROR_SAVING.
                    if (saveAfterwards)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // The save uses whatever currentPlaylist holds at this moment; if it is null,
                // savePlaylist ends at ERROR_SAVING.
                final Playlist saveImportPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(saveImportPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before queued intents reach the worker, so a
     * cancel acts on the job in progress instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
				if (playlistLoader != null)
				{
					// Both flags are also set directly on the loader and the expander, so that
					// work already running inside them can see the cancel.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
                    playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which runs its own cancel checks as
				// well.
				stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and it reaches the empty ACTION_CANCEL
        // branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
