/*
 * Runs playlist load, expand and save jobs one intent at a time on the service's worker thread,
 * selected by the ACTION_* intent action, and reports each outcome as a local broadcast. Each step
 * records a PlaylistStatus both in the volatile field and in a private SharedPreferences file, so
 * the static helpers such as isLoading can query progress without a service instance. The loaded
 * or expanded playlist lives in a static field shared with callers, and EXPAND and SAVE act on
 * whatever it holds, so a LOAD or setCurrentPlaylist must come first. Cancel requests arrive on
 * the main thread in onStartCommand and set flags that the worker checks between steps.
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

public class Audio371481_PlaylistManager extends IntentService {

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by the action names, the broadcast names and the preferences file name;
     * getPackagePrefix returns this prefix, not extraPrefix.
     */
    private static final String prefix = "com.PelnoNia.DJHappyAjalahMp3.Audio371481.PlaylistManager.";
    // Intent extras use a prefix without the "Audio371481" part.
    private static final String extraPrefix = "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.";
    /**
     * Set only by onStartCommand and never reset here, so once set it makes every later LOAD or
     * EXPAND handled by this service instance report as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy mark it CANCELLED from the main
     * thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance; it is set after a successful load or
     * expand and read by EXPAND and SAVE through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static final String ACTION_CANCEL = prefix + "action.CANCEL";
    static final String ACTION_LOAD = prefix + "action.LOAD";
    static final String ACTION_SAVE = prefix + "action.SAVE";
    static final String ACTION_EXPAND = prefix + "action.EXPAND";

    static final String PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ERROR = prefix + "broadcast.ERROR";

    static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
    static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";

    /**
     * The status is stored in this private preferences file under SP_STATUS as the enum constant's
     * name.
     */
    static final String SP_FILE = "com.PelnoNia.DJHappyAjalahMp3.Audio371481.PlaylistManager";
    static final String SP_STATUS = "STATUS";

    public Audio371481_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audio371481_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age, so a load started from
     * this intent never ends as STALE; without the extra, onHandleIntent would apply its 24-hour
     * default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                Audio371481_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio371481_PlaylistManager.class);
        loadIntent.putExtra(Audio371481_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audio371481_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
        return loadIntent;
    }

    /**
     * Returns a playlist only when the loader finished without cancel or failure and its timestamp
     * is fresh enough; otherwise it returns null and leaves status at STALE, NOT_FOUND,
     * ERROR_LOADING, or still LOADING when the loader was cancelled or failed. Example: maxAge
     * 86,400,000, read begun at 1,000,000,000 and timestamp 950,000,000 give delta 50,000,000,
     * which is within range, so the result is FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before load, so the age is measured from when the read began.
                long nowRead = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if ((playlistLoader.isCancelled() == false) && (playlistLoader.hasFailed() == false)) {
                    long deltaRead = 0;
                    deltaRead = nowRead - playlistLoader.timestamp;
                    // A timestamp later than the read time gives a negative delta and counts as
                    // STALE, unless maxAgeMillis is 0 or negative, which skips the age check
                    // entirely.
                    if ((maxAgeMillis <= 0) || ((deltaRead >= 0) && (deltaRead <= maxAgeMillis))) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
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
     * Reads the persisted status, so any component with a context can check progress. Returns
     * UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the stored text
     * matches no enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(SP_FILE, MODE_PRIVATE);

        if (sp != null) {
            if (sp.contains(SP_STATUS) == true) {
                status = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;

    }

    public static String getPackagePrefix() {
        return prefix;
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. On success it
     * broadcasts PLAYLIST_SAVED with the filename; an IOException falls through to the same error
     * path, whose broadcast carries the filename when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                // Status is set before the broadcast, so a receiver calling readStatus already
                // sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcaster = new Intent();
                broadcaster.setAction(Audio371481_PlaylistManager.PLAYLIST_SAVED);
                broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
                broadcaster.putExtra(Audio371481_PlaylistManager.EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(broadcaster);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }


    /**
     * commit writes synchronously, so the static readers see the new status as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences sp = getSharedPreferences(SP_FILE, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(SP_STATUS, status.name());
                editor.commit();
            }
        }

    }

    /**
     * Takes the reason from the status field, so the status must be set before calling; each call
     * in this class follows setStatus.
     */
    private void broadcastError(String filename, String playlistid) {
        Intent broadcaster = new Intent();

        broadcaster.setAction(Audio371481_PlaylistManager.ERROR);
        broadcaster.addCategory(Intent.CATEGORY_DEFAULT);

        broadcaster.putExtra(Audio371481_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcaster.putExtra(Audio371481_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playlistid != null) {
            broadcaster.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        }

        this.broadcaster.sendBroadcast(broadcaster);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast from this class goes through it
        // and stays within the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader is left alone while status is SAVING, so a write in progress is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) &&
                    ((playlistLoader.isLoading() == true) || (playlistLoader.isSaving() == true))) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An expander still running or pending is cancelled so that it does not outlive the
        // service.
        if (playlistExpander != null) {
            if ((playlistExpander.isRunning() == true) || (playlistExpander.isPending() == true)) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread; intents are handled one after another, never in parallel.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename;
            String action = intent.getAction();

            Playlist playlist;

            String playlistid;

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(Audio371481_PlaylistManager.EXTRA_FILENAME);

                // 1000 * 3600 * 24 = 86,400,000 ms, one day, used when the intent has no max-age
                // extra; the int product fits without overflow.
                final long MAX_AGE_MILLISECS = 1000 * 3600 * 24;
                long maxAgeMillis = intent.getLongExtra(
                        Audio371481_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        MAX_AGE_MILLISECS);

                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even when a playlist was read; an expander cancelled
                    // earlier in this instance also counts.
                    if (cancelled == true
                            || ((playlistLoader != null) && (playlistLoader.isCancelled() == true))
                            || ((playlistExpander != null) && (playlistExpander.isCancelled() == true))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {

                            Intent broadcaster = new Intent();
                            broadcaster.setAction(PLAYLIST_LOADED);
                            broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            broadcaster.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(broadcaster);

                        }
                    } else {
                        // The status extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the loader was cancelled or
                        // failed without an exception.
                        Intent broadcaster = new Intent();
                        broadcaster.setAction(PLAYLIST_NOT_LOADED);
                        broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcaster.putExtra(EXTRA_STATUS, status.name());
                        broadcaster.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(broadcaster);
                    }
                } else {
                    // Reached when the intent has no filename or an empty one.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean saveAfter = false;
                String saveAfterFilename = null;
                int resourceFilesID = 0;
                int resourceTitlesID = 0;
                int resourceDescriptionsID = 0;
                int resourceTrackTypesID = 0;


                setStatus(PlaylistStatus.EXPANDING);

                // Expansion acts on the shared current playlist; with none set, it ends at once as
                // ERROR_EXPANDING with no filename or id.
                playlist = getCurrentPlaylist();
                playlistid = null;

                if (playlist != null) {
                    playlistid = playlist.id;

                    // Missing resource-id extras become 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must pass all four ids.
                    resourceFilesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    resourceTitlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    resourceDescriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    resourceTrackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    saveAfterFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not empty; a missing filename keeps saveAfter true, and savePlaylist then
                    // reports ERROR_SAVING.
                    saveAfter = true;
                    if (("".equals(saveAfterFilename))
                            || (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == false)) {
                        saveAfter = false;
                    }

                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;

                // This check runs before any expansion work starts.
                if (cancelled == true) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {

                    Resources res = this.getResources();

                    if (res != null) {

                        // A new expander replaces any earlier one and is built from the source
                        // playlist's id and folder.
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

                        if (this.playlistExpander != null) {

                            String[] filePaths;
                            String[] trackTitles;
                            String[] trackDescriptions;
                            String[] trackTypes;

                            filePaths = res.getStringArray(resourceFilesID);
                            trackTitles = res.getStringArray(resourceTitlesID);
                            trackDescriptions = res.getStringArray(resourceDescriptionsID);
                            trackTypes = res.getStringArray(resourceTrackTypesID);

                            // Carries the source playlist's description, genre, author and
                            // cover art over to the expanded playlist.
                            playlistExpander.description = playlist.description;
                            playlistExpander.genre = playlist.genre;
                            playlistExpander.author = playlist.author;
                            playlistExpander.coverArt = playlist.coverArt;
                            // Expansion and build run synchronously on this worker thread.
                            expandedPlaylist = playlistExpander.expand(filePaths, trackTitles, trackDescriptions, trackTypes).build();

                        }
                    }
                }

                // A cancelled expander wins over any result, so a built playlist is then
                // discarded.
                if ((playlistExpander != null) && (playlistExpander.isCancelled() == true)) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistid);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before it becomes the current
                    // playlist and before PLAYLIST_EXPANDED is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {

                        Intent broadcaster = new Intent();
                        broadcaster.setAction(PLAYLIST_EXPANDED);
                        broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcaster.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        // Broadcast the event.
                        this.broadcaster.sendBroadcast(broadcaster);

                    }

                    // Saving moves status on to SAVING and then SAVED or ERROR_SAVING, so EXPANDED
                    // is soon overwritten in preferences.
                    if (saveAfter == true) {
                        savePlaylist(expandedPlaylist, saveAfterFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistid);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself when its inputs are valid, or ERROR_SAVING
                // when they are not.
                setStatus(PlaylistStatus.SAVING);

                playlist = getCurrentPlaylist();
                filename = intent.getStringExtra(Audio371481_PlaylistManager.EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the job in progress. stopSelf then leads to onDestroy, which also
     * cancels pending work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            this.stopSelf();
        }

        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
