/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with getActionPrefix(). A
 * LOAD reads a file into the shared static currentPlaylist, an EXPAND builds a new playlist from
 * currentPlaylist and four string-array resources and may save it, and a SAVE writes
 * currentPlaylist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * shared preferences, so the static query methods can report progress from any context. A CANCEL
 * intent is acted on in onStartCommand on the main thread, flagging the running loader or expander
 * while the worker is busy.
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

public class Audio371471_PlaylistManager extends IntentService {

    /**
     * Set in onCreate and used for every outcome broadcast, which stays inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Volatile because the worker thread assigns the loader and expander while onStartCommand and
     * onDestroy, on the main thread, read them to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last value passed to setStatus, and broadcasts read it for their STATUS extra;
     * other components read the persisted copy through getStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and not cleared in this class, so each later LOAD with a file name,
     * or EXPAND with a source playlist, handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance: LOAD and EXPAND replace it, EXPAND and
     * SAVE read it, and other classes in the package reach it through the accessors below.
     */
    private static Playlist currentPlaylist;


    /**
     * Broadcast actions are this prefix plus names like broadcast.ERROR, and the intent actions
     * handled below use the same prefix followed by action.
     */
    public static String getActionPrefix() {
        return "com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }


    public Audio371471_PlaylistManager() {
        super("Audio371471_PlaylistManager");
    }

    /**
     * Reads the status persisted by setStatus, or UNKNOWN when none is stored yet; the stored
     * string goes through valueOf, so it must be the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            statusValue = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return statusValue;


    }


    /**
     * Each of these three predicates reads the persisted status once; for example, a stored
     * EXPANDING makes all three true, while SAVING satisfies only isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }


    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so any copy that loads successfully
     * is accepted however old its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager.action.LOAD", null, context, Audio371471_PlaylistManager.class);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Writes through commit(), which stores the value before returning, so getStatus called after
     * a broadcast sees it; every broadcastError call is preceded by a setStatus, so its STATUS
     * extra matches.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;

        SharedPreferences sharedPrefs = getSharedPreferences("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString("STATUS", value.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unfinished work is cancelled, except while a save is running.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while
     * onHandleIntent is still busy with an earlier request instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // CANCEL intents also reach the queue through this call, and onHandleIntent's CANCEL
        // branch does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one queued intent on the worker thread and dispatches on its action; each branch
     * sets a starting status first, so getStatus reflects the work in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
                    // Cancellation outranks the result: the CANCEL flag, the loader's own state,
                    // or an expander left from an earlier EXPAND in this instance all lead to
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // The not-loaded broadcast carries the status loadPlaylist recorded, such
                        // as STALE or NOT_FOUND, or still LOADING when the loader reported failure
                        // without throwing.
                        if (loadedPlaylist == null) {
                            Intent notLoadedBroadcast = new Intent();
                            notLoadedBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedBroadcast.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.STATUS", status.name());
                            notLoadedBroadcast.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", fileName);
                            broadcastManager.sendBroadcast(notLoadedBroadcast);
                        } else {

                            if (loadedPlaylist != null) {
                                Intent loadedBroadcast = new Intent();
                                loadedBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = loadedPlaylist;
                                loadedBroadcast.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", fileName);
                                loadedBroadcast.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                                broadcastManager.sendBroadcast(loadedBroadcast);
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else {
                    // A null or empty file name never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a playlist already in place from an earlier LOAD or
                // setCurrentPlaylist; without one it ends at ERROR_EXPANDING with an error
                // broadcast that carries neither a file name nor an id.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;

                    int filesResId = intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILES_RES_ID" , 0);

                    int titlesResId = intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TITLES_RES_ID" , 0);
                    int descriptionsResId = intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID" , 0);
                    int trackTypesResId = intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID" , 0);
                    String saveFilename = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a non-empty name; a null name passes this
                    // test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? true : false;
                    Playlist newPlaylist = null;

                    // Checked before any resources are read, so a CANCEL that arrived while an
                    // earlier request ran skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before expand runs, so a CANCEL or onDestroy
                                // on the main thread can cancel it mid-expansion.
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The expander takes the current playlist's metadata, and expand
                                    // then works on the template
                                    // arrays.
                                    expander.description = sourcePlaylist.description;
                                    expander.genre = sourcePlaylist.genre;
                                    expander.author = sourcePlaylist.author;
                                    expander.coverArt = sourcePlaylist.coverArt;

                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Tested before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the new playlist before currentPlaylist changes,
                        // so during that call getCurrentPlaylist still returns the source
                        // playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            expandedBroadcast.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(expandedBroadcast);
                        }

                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast; savePlaylist moves the status on
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, saveFilename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds when this intent is handled, which includes
                // any LOAD or EXPAND queued ahead of it.
                savePlaylist(currentPlaylist, fileName);
            }
            else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Returns null when the copy is stale, not found, unreadable, cancelled or failed. Each
     * of these paths except cancelled and failed records its reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Assigned to the field, replacing any earlier loader, so CANCEL and onDestroy act on this
        // load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // age. For example, with a max age of 86,400,000 and timestamp 90,000,000 ms
                // before now, the age exceeds the limit and the result is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With a positive max age, a copy that is too old or dated in the future is rejected.
                    if (maxAge > 0l && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        // FRESH is recorded and AudioService notified only after getPlaylist has
                        // built the result.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast;
     * otherwise wraps the playlist in a new loader held in the field, so a CANCEL can mark it
     * while the save runs.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because EXPAND calls this method directly, after the status has reached
        // EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            // SAVED is recorded only when save returns without throwing an IOException.
            setStatus(PlaylistStatus.SAVED);
            Intent savedBroadcast = new Intent();
            savedBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            savedBroadcast.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(savedBroadcast);
        }
        catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Always carries the current status name; a file name accompanies load and save failures and a
     * playlist id accompanies expand failures, and either is left out when null.
     */
    private void broadcastError(String filename, String expandingId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorBroadcast.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (expandingId != null) {
            errorBroadcast.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.PLAYLIST_ID", expandingId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }
}
