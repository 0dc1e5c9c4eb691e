/*
 * Runs playlist jobs one at a time on a background worker: LOAD reads a saved playlist and checks
 * how old it is, EXPAND builds a full playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist out. The result of a load or expand goes into
 * the static currentPlaylist, so other classes can read it through getCurrentPlaylist. Each step's
 * status is written to SharedPreferences, so other components can query it through getStatus and
 * the is* helpers. Results go out as local broadcasts whose action is ACTION_PREFIX plus a
 * broadcast suffix. EXPAND and SAVE act on whatever an earlier LOAD or setCurrentPlaylist stored.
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

public class Audio371479_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it and onStartCommand and onDestroy read it on the
     * main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives one service instance and can be read without a reference to the
     * service.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last value setStatus persisted; broadcastError and the NOT_LOADED
     * broadcast read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker between steps.
     */
    private volatile boolean cancelRequested;

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which only applies when
     * maxAgeMillis > 0, so any readable copy is accepted.
     */
    static Intent createLoadIntent(Context context, String playlistAssetName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio371479_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistAssetName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio371479_PlaylistManager() {
        super("Audio371479_PlaylistManager");
        // Starts as UNKNOWN so status.name() has a value before any setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent by this service goes through this manager, so it has to be set
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent handles queued
            // intents one at a time and would only see the cancel after the running job had
            // finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels anything still pending
                // or running.
                this.stopSelf();
            }
        }
        // A CANCEL intent is still queued, but onHandleIntent matches no branch for it, so it does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running loader is left alone while the status is SAVING, so a save in progress is not
        // cut off; loads are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Receivers combine this with a broadcast suffix, for example prefix +
     * "broadcast.PLAYLIST_LOADED", to build their filters.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        Playlist.PlaylistExpander descriptor;
        Intent broadcastIntent;
        String playlistAssetName;
        Playlist playlist;
        Intent expandedIntent;
        Resources res;
        int filesResId, titlesResId, descriptionsResId;
        String[] files, titles, descriptions;
        int trackTypesResId;
        String[] trackTypes;
        String savePlaylistAssetName;
        boolean shouldSave;
        String playlistId;

        if (intent == null) {
            return;
        }
        action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            playlist = null;
            setStatus(PlaylistStatus.LOADING);
            playlistAssetName = intent.getStringExtra(EXTRA_FILENAME);
            // The default applies only when the extra is absent: 24 × 3600 × 1000 = 86,400,000 ms.
            // createLoadIntent always sets 0 instead.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L); // default to 1 day
            // With a null name, broadcastError leaves EXTRA_FILENAME out of the broadcast.
            if (playlistAssetName == null || "".equals(playlistAssetName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistAssetName, null);
            }
            else {
                playlist = loadPlaylist(playlistAssetName, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist that finished loading
                // after a cancel is thrown away.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistAssetName, null);
                }
                else if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                    // sees the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistAssetName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                else {
                    // A null result with no cancel carries the status loadPlaylist left behind,
                    // such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell these cases
                    // apart.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistAssetName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            Playlist expandedPlaylist;
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist stored by the last load, expand or
            // setCurrentPlaylist.
            playlist = currentPlaylist;
            expandedPlaylist = null;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else {
                playlistId = playlist.id;
                // Each of the four array resource ids defaults to 0 when the extra is missing, so
                // callers need to supply all four.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                savePlaylistAssetName = intent.getStringExtra(EXTRA_FILENAME);
                descriptor = null;
                // An empty name turns saving off here; a null name passes this test, but
                // savePlaylist then rejects it with ERROR_SAVING.
                shouldSave = !"".equals(savePlaylistAssetName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (playlist != null && (res = getResources()) != null) {
                    // Kept in the field so a CANCEL or onDestroy can cancel the expansion while it
                    // runs.
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                    if (this.expander != null) {
                        files = res.getStringArray(filesResId);
                        titles = res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);
                        // Metadata from the loaded playlist is copied onto the expander so the
                        // built playlist keeps it.
                        this.expander.description = playlist.description;
                        this.expander.genre = playlist.genre;
                        this.expander.author = playlist.author;
                        this.expander.coverArt = playlist.coverArt;
                        descriptor = this.expander
                                .expand(files, titles, descriptions, trackTypes);
                        expandedPlaylist = descriptor.build();
                    }
                }
                // Cancellation takes precedence, even when build returned a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist; currentPlaylist is replaced only
                    // afterwards.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        playlistId = expandedPlaylist.id;
                        expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PREFIX + ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers read the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Saving comes after the EXPANDED broadcast, so receivers get that broadcast
                    // before any SAVED or ERROR broadcast.
                    if (shouldSave) {
                        savePlaylist(expandedPlaylist, savePlaylistAssetName);
                    }
                }
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If no playlist is current or the name is missing or empty, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist;}

    /**
     * commit writes synchronously, so the new status can be read through getStatus as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus inStatus) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        status = inStatus;
        if ((prefs = getSharedPreferences(PREFERENCES_ID, MODE_PRIVATE)) != null && (editor = prefs.edit()) != null) {
            editor.putString(STATUS_KEY, status.name());
            editor.commit();
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; the stored name goes through valueOf, so it
     * must match a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus result;

        result = PlaylistStatus.UNKNOWN;
        if ((prefs = context.getSharedPreferences(PREFERENCES_ID, MODE_PRIVATE)) != null) {
            if (prefs != null && prefs.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work with just a
     * Context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;
        boolean result;

        status = getStatus(context);
        result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;
        boolean result;

        status = getStatus(context);
        result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return result;
    }

    /**
     * Creates a fresh loader on each call and stores it in the field so it can be cancelled. The
     * result is non-null only when the copy is FRESH. If the loader is cancelled or fails without
     * throwing, no status is set and null is returned.
     */
    private Playlist loadPlaylist(String playlistAssetName, long maxAgeMillis) {
        Playlist playlist;
        long lastModified, now, ageMillis;
        PlaylistStatus loadStatus;

        playlist = null;
        loadStatus = PlaylistStatus.UNKNOWN;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so the time spent loading does not count
                // toward the age.
                now = System.currentTimeMillis();
                loader.load(this, playlistAssetName);
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    ageMillis = now - loader.timestamp;
                    // A timestamp in the future counts as stale. For example, with a max of
                    // 86,400,000 ms and a file written 25 hours ago, the age is 90,000,000 ms, so
                    // the copy is STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        loadStatus = PlaylistStatus.STALE;
                        setStatus(loadStatus);
                    }
                    else {
                        // AudioService is told about a playlist only when it is fresh; a stale
                        // copy is never built.
                        playlist = loader.getPlaylist(this);
                        loadStatus = PlaylistStatus.FRESH;
                        setStatus(loadStatus);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnf) {
                loadStatus = PlaylistStatus.NOT_FOUND;
                setStatus(loadStatus);
            }
            catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(loadStatus);
            }
        }
        return playlist;
    }

    /**
     * Every path that does not reach a successful save ends in ERROR_SAVING. playlistId stays
     * null, so the error broadcast carries only the filename.
     */
    private void savePlaylist(Playlist playlist, String savePlaylistAssetName) {
        String playlistId;
        boolean error;

        // Starts as true, so any early exit or exception falls through to the error branch below.
        error = true;
        playlistId = null;
        if (playlist != null && savePlaylistAssetName != null && ! "".equals(savePlaylistAssetName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees a saving loader; it leaves it running
            // because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, savePlaylistAssetName);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, savePlaylistAssetName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePlaylistAssetName, playlistId);
        }
    }

    /**
     * Puts the current status into the broadcast, so callers must call setStatus before this; null
     * filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * ACTION_PREFIX names both the incoming actions and the outgoing broadcasts; extras use the
     * separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.PelnoNia.DJHappyAjalahMp3.Audio371479.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * These suffixes are added to ACTION_PREFIX when a broadcast is sent.
     */
    private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * setStatus and getStatus share this preferences file and key.
     */
    private static final String PREFERENCES_ID = "com.PelnoNia.DJHappyAjalahMp3.Audio371479.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
}
