/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. LOAD reads a file through
 * PlaylistLoader into the static currentPlaylist. EXPAND builds a new playlist from four
 * string-array resources plus the current playlist's metadata, and can save it afterwards. SAVE
 * writes currentPlaylist to a file. Each status change is also persisted to private
 * SharedPreferences, so the static getStatus helpers let other components follow progress. CANCEL
 * is acted on in onStartCommand, which flags the live loader and expander while an earlier intent
 * may still be running.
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

public class Audio371463_PlaylistManager extends IntentService
{
    /**
     * Process-wide playlist that is replaced by successful LOAD and EXPAND results and by
     * setCurrentPlaylist. EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Written from onStartCommand on a CANCEL and read on the worker thread, hence volatile.
     * Nothing shown resets it, so it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The expander and loader of the operation in progress, each replaced per operation. They are
     * kept in fields so that onStartCommand and onDestroy can cancel them from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last value given to setStatus. The error and not-loaded broadcasts
     * report its name.
     */
    private volatile PlaylistStatus status;
    
    /**
     * The name passed to super names the worker thread. The status stays UNKNOWN until the first
     * setStatus.
     */
    public Audio371463_PlaylistManager() {
        super("Audio371463_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds an explicit LOAD intent whose maximum age of 0 turns off the staleness check in
     * loadPlaylist.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.action.LOAD", null, context, Audio371463_PlaylistManager.class);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * file passed the age check; on that path it sets FRESH and notifies AudioService. A stale
     * file sets STALE and returns null. A cancelled or failed loader returns null without touching
     * the status, which stays LOADING from onHandleIntent. A missing file or other I/O error sets
     * NOT_FOUND or ERROR_LOADING and returns null.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus failure;
            try {
                // The clock is read before loading, so the time the load takes does not count
                // toward the file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: file timestamp 1000, now 5000, age 4000. With maxAgeMillisecs = 3000
                    // the file is stale; with maxAgeMillisecs = 0 the check is skipped.
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // a positive maximum age rejects files that are too old or dated in the future
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(failure);
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status, so any component with a context can check it, and returns
     * UNKNOWN if the preference was never written. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return unknown;
    }
    
    /**
     * Common prefix of the action and broadcast strings below, for example prefix plus
     * "broadcast.PLAYLIST_LOADED" gives the loaded broadcast's action.
     */
    public static String getActionPrefix() {
        return "com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio371463_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Writes the playlist through a new PlaylistLoader built from it. On success it sets SAVED and
     * broadcasts PLAYLIST_SAVED with the file name. A null playlist, a null or empty file name, or
     * an IOException all end in ERROR_SAVING plus an error broadcast carrying the file name, which
     * may be null.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    
    /**
     * The field is updated first, then the name is persisted with commit. Because commit writes
     * synchronously, the stored value is current before any broadcast that follows.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the status field's name, so callers set the failure status first to tell receivers
     * what went wrong. The file name and playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio371463_PlaylistManager.currentPlaylist;
    }
    
    /**
     * These checks read the persisted status, not the instance field, so they answer from any
     * component holding a context even when no service instance exists.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate, which runs before any intent is handled, so every handler below
        // finds a non-null manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A loader still loading or saving is marked CANCELLED unless the status is SAVING, so a save
     * in progress is left to finish. A running or pending expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread and dispatches on the action. CANCEL has no effect here because
     * onStartCommand already acted on it.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before the file name is checked, so a missing name still passes
            // through LOADING on its way to ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME");
            // Without this extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
            // passes 0 to skip the check.
            final long maxAgeMillisecs = intent.getLongExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName != null && !"".equals(fileName)) {
                final Playlist loadedPlaylist = this.loadPlaylist(fileName, maxAgeMillisecs);
                // Cancellation overrides any result, and even a loaded playlist is dropped with
                // CANCELLED_LOADING. By this point loadPlaylist may already have set FRESH and
                // called AudioService.onPlaylistLoaded.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        final Intent loadedBroadcast = new Intent();
                        loadedBroadcast.setAction("com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedBroadcast.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        Audio371463_PlaylistManager.currentPlaylist = loadedPlaylist;
                        loadedBroadcast.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", fileName);
                        loadedBroadcast.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedBroadcast);
                    }
                }
                else {
                    // A null result reports whatever status loadPlaylist left. That is STALE,
                    // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader failed without
                    // an exception.
                    final Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction("com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedBroadcast.addCategory("android.intent.category.DEFAULT");
                    notLoadedBroadcast.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedBroadcast.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedBroadcast);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
            }
            return;
        }
        // EXPAND works on currentPlaylist. Without one it ends in ERROR_EXPANDING and the error
        // broadcast carries neither a file name nor a playlist id.
        if ("com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = Audio371463_PlaylistManager.currentPlaylist;
            Playlist noResult = null;
            if (playlist != null) {
                final String playlistId = playlist.id;
                // A missing extra yields id 0, and getStringArray throws
                // Resources.NotFoundException for that id, so callers must supply all four
                // resource ids.
                final int filesResId = intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME");
                // Saving afterwards needs the flag and a file name other than the empty string. A
                // null name passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded;
                // A cancel that arrived before this point skips building entirely and reports the
                // current playlist's id.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                }
                else {
                    expanded = noResult;
                    if (playlist != null) {
                        final Resources resources = this.getResources();
                        expanded = noResult;
                        if (resources != null) {
                            // The expander copies folder, author, genre and cover art from the
                            // current playlist.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.path = playlist.folder;
                                this.expander.author = playlist.author;
                                this.expander.genre = playlist.genre;
                                this.expander.coverArt = playlist.coverArt;
                                // build may return null, which ends in ERROR_EXPANDING below.
                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                expanded = noResult;
                            }
                        }
                    }
                }
                // A cancel during expansion takes precedence over a playlist that was built
                // anyway.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which also becomes
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent expandedBroadcast = new Intent();
                        expandedBroadcast.setAction("com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedBroadcast.addCategory("android.intent.category.DEFAULT");
                        Audio371463_PlaylistManager.currentPlaylist = expanded;
                        expandedBroadcast.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedBroadcast);
                    }
                    // The save runs after the EXPANDED broadcast, so the persisted status moves
                    // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, fileName);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                return;
            }
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
        }
        if ("com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again itself. A null currentPlaylist or an empty or missing
            // file name ends in ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio371463_PlaylistManager.currentPlaylist, intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME"));
            return;
        }
        "com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.action.CANCEL".equals(action);
    }
    
    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect while an earlier
     * intent is still running on the worker thread. It sets the flag, marks the loader cancelled,
     * cancels the expander and calls stopSelf. Every intent, CANCEL included, is still handed to
     * super, which queues it for onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
