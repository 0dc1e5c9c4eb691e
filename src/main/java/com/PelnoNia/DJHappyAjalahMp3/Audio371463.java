/*
 * Drives a screen that lists one playlist's tracks and controls their playback through a bound
 * AudioService, while downloads and cache marks go through a bound AudioCacheService. The playlist
 * is either built at once from resource arrays or loaded and expanded by
 * Audio371463_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Commands reach the player as intents, and its state returns through
 * AudioServiceReceiver broadcasts and a once-per-second progress ticker. onStart binds both
 * services and registers the receivers, and onStop undoes all of it. Shuffle and repeat modes live
 * in shared preferences and are pushed to both the local and the service playlist.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.PelnoNia.DJHappyAjalahMp3.AudioService.PlaybackState;
import com.PelnoNia.DJHappyAjalahMp3.CacheItem.CacheState;
import com.PelnoNia.DJHappyAjalahMp3.Playlist.AdvanceReason;
import com.PelnoNia.DJHappyAjalahMp3.Playlist.PlaylistExpander;
import com.PelnoNia.DJHappyAjalahMp3.Playlist.PlaylistSource;
import com.PelnoNia.DJHappyAjalahMp3.Playlist.RepeatMode;
import com.PelnoNia.DJHappyAjalahMp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. Taps on a row arrive in onItemClick, and long presses build their menu in
 * onCreateContextMenu with the row position as each entry's item id.
 */
public class Audio371463 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it about reachability,
     * passing "material" as the key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Only set from onToolbarSwatchReady when a primary color other than -1 arrives, and then
     * painted onto the music controls background.
     */
    private int toolbarColor;                              // the color of the toolbar

    /**
     * Found in onCreate. playTrackAt, refreshPlayerUi and the receivers call
     * recyclerView.getAdapter() without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Kept even when the title view is missing. refreshPlayerUi and the receivers compare it with
     * R.string.no_track to decide whether the title still needs filling or clearing, and it
     * survives recreation under the "StatusText" key.
     */
    private String statusText;                     // contains the now playing text

    /**
     * Carries every broadcast this screen listens to. The three receivers are registered on it in
     * onStart and unregistered in onStop, so broadcasts sent while the screen is stopped are not
     * seen here.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Resolved lazily by setTitleText; playTrackAt and onStop reset it to null so the next call
     * looks the view up again.
     */
    private TextView titleView;                    // contains the track title
    private TextView currentTimeView;              // contains the current time in m:ss format
    private TextView totalTimeView;                // contains the total time in m:ss format

    /**
     * Resolved in onCreate or lazily in updatePlayPauseButtons; after each updatePlayPauseButtons
     * call exactly one of the two buttons is visible, when both exist.
     */
    private ImageButton playButton;                // contains the play button
    private ImageButton pauseButton;               // contains the pause button

    /**
     * Null until playerConnection delivers the service, and again after onDestroy, so every use is
     * guarded by a null check or by isPlayingPlaylist, which includes one.
     */
    private AudioService audioService;             // contains the audio service
    /**
     * Receives the bound AudioService. Binding starts in onStart, or in playTrackAt when no
     * binding is active, and onStop unbinds it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the null checks on audioService
            // below also cover the case where get() yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first, so the seek bar, times and buttons match the service's
            // state before the playlist handover below can start a track.
            refreshPlayerUi();

            // if the song is paused, tell the blinker to start blinking
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // the active playlist needs to be kept in sync
            if (playlist != null && audioService != null) {
                // Three cases follow. Either the service has no list and adopts this one, or its
                // list matches this one and this activity switches to the service's own object so
                // both sides share position and state, or it plays another list, which is left
                // alone.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    // if the service has no playlist, then pass this activity's playlist to it
                    audioService.setPlaylist(playlist);
                    // Handing over a list resets the start index and turns off autostart, as
                    // playTrackAt does.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(activePlaylist)) {
                    // if this activity and the service have equal playlists, then make this
                    // activity's playlist identical to the service's playlist
                    playlist = activePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    // The adapter must show the adopted object too; otherwise the rows would
                    // reflect the replaced copy's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                // make sure to look at pendingTrackIndex first
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // canAutoPlay is true when the service is stopped, or paused on a different list.
                // For example, a service paused on this same list gives false, so a reconnect does
                // not restart it, while one paused on another screen's list gives true and
                // playback switches to this list.
                if (pendingTrackIndex >= 0) {
                    // An explicit track from the launching intent wins over the plain auto-play of
                    // track 0. Both flags are cleared so a later reconnect does not start playback
                    // again.
                    // As when the playlist arrives later, playback already under way is
                    // not interrupted.
                    if (canAutoPlay) {
                        playTrackAt(pendingTrackIndex);
                    }
                    pendingTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Auto-play starts the first row. The flag is cleared even when playback is
                    // already running, so it only applies to the first connection after a fresh
                    // launch.
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators are read back from preferences rather than from the service, so they
            // show what the user last chose.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Set when cacheConnection connects. Context menu actions call it directly when it is present
     * and fall back to sending AudioCacheService intents when it is null.
     */
    private AudioCacheService cacheService;                // contains the cache service
    private boolean cacheBound;                         // true if the cache service is bound
    /**
     * Bound in onStart whenever cacheBound is false and unbound in onStop; each connection loads
     * the cache file and starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The working cache file name is set first, then a load of this screen's cache file is
            // requested; the sync task started below reads cache records through the same service.
            cacheService.setCurrentFile("audio_cache.dat");            // set the cache filename
            cacheService.requestLoad("Audio371463_cache.dat");    // load the cache

            // bring the list's cache marks in line with the cache
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio371463.this;
            // A new task is created on every connection. onStop cancels whichever one is still
            // stored, and the task's Boolean result decides whether the list is redrawn.
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // pendingLoader is dropped together with the connection; cacheService keeps its
            // reference.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    private AudioCacheManager pendingLoader;
    /**
     * Filled from the launching intent's "AutoPlayTrack" extra, where -1 means none. Whichever of
     * onServiceConnected or refreshPlaylistList first has both a playlist and the service plays
     * that row and resets this field to -1.
     */
    private int pendingTrackIndex = -1;           // contains the next track's index to play
    /**
     * True only on a fresh launch that did not come from the notification; it is consumed together
     * with pendingTrackIndex.
     */
    private boolean autoPlayPending;                       // true if we're starting up
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. It selects manager
     * loading over building from resources, makes onRestart reload and onStop save, and survives
     * recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;                    // true if automatic expansion is allowed
    /**
     * Set when startRefreshAnimation runs before the menu exists; onCreateOptionsMenu replays the
     * animation once the refresh item is found, and the flag survives recreation.
     */
    private boolean startProgressPending;                  // true if the refresh animation is pending
    /**
     * When false, onCreateOptionsMenu removes the refresh item and clears refreshMenuItem; when
     * true, the item is kept and cached.
     */
    private boolean needRefresh;                           // true if we need the refresh action
    /**
     * Recorded once in onCreate from the default display's rotation.
     */
    private int lastRotation = -1;                         // the last known screen rotation
    /**
     * Set to true when the activity hands over a non-configuration instance during a configuration
     * change, and reset to false in onPause.
     */
    private boolean resumed;                               // true while a configuration change is retained
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu has no
     * refresh action, which makes startRefreshAnimation defer the start.
     */
    private MenuItem refreshMenuItem;                      // contains the refresh action

    private SeekBar seekBar;                               // contains the seek bar
    /**
     * Runs the toggle below on each tick. It is started when the player is paused on this
     * playlist, and it is stopped through stopBlinking or in onStop.
     */
    private Blinker blinker =                // handles blinking the time text
            new Blinker(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ?
                                View.VISIBLE : View.INVISIBLE);
                        // Each run flips the visibility, so the time text alternates between shown
                        // and hidden on every Blinker tick. stopBlinking forces it back to
                        // visible.
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Advances the seek bar once per second. refreshPlayerUi posts the first run, and each run
     * posts the next only while the service reports playing, so pausing or stopping ends the chain
     * after at most one more tick.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            // Both fields can be null before binding or after onStop or onDestroy; returning here
            // ends the chain without rescheduling.
            if (audioService == null || seekBar == null) {
                return;
            }
            int msec = audioService.getPosition();
            // A position of -1 means the service has none, and the time text then shows 0:00
            // instead of a formatted time.
            if (msec != -1) {
                seekBar.setProgress(msec);
                setCurrentTimeText(TimeFormat.format(msec));
            } else {
                seekBar.setProgress(msec);
                setCurrentTimeText("0:00");
            }

            // if music is still playing, then we need another message in the queue to call
            // this Runnable again one second from now to advance the seek bar
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressTicker, 1000);
            }
        }
    };

    /**
     * Holds the sync task started by the cache connection so that onStop can cancel it.
     */
    private CacheSyncTask cacheTask;                      // syncs the internal cache

    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareMenuShown = true;                 // true if share should be on the menu
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfoHelper.
     */
    int appNameId = -1;

    /**
     * Set when the track info dialog is shown and cleared by its button or by cancelling it. It is
     * saved in instance state so onPrepareDialog can refill a restored dialog.
     */
    boolean showingTrackInfo;                      // true if showing track info

    /**
     * Both tints start with the same value until applyToolbarColors computes them. defaultTint
     * colors the icons and text, and on the shuffle and repeat indicators it marks an active mode
     * while accentTint marks an inactive one.
     */
    private int defaultTint = -536870913;                  // for task bar + time text coloring
    private int accentTint = -536870913;                   // for play mode indicators

    /**
     * The track info fields are written by showTrackInfo or by the tag listener in
     * onPrepareDialog, read by onPrepareDialog when filling dialog 2, and saved and restored
     * across recreation.
     */
    String trackInfoTitle;                         // contains the track title for details
    String trackInfoAlbum;                         // contains the album title for details
    String trackInfoArtist;                        // contains the artist name for details
    String trackInfoYear;                          // contains the year for details
    String trackInfoShoutcast;                     // contains the shoutcast data
    String trackInfoDescription;                   // contains the track's description
    /**
     * Captured from the dialog's scroll view in onSaveInstanceState and reapplied with a posted
     * scrollTo; it is reset to 0 for each new track.
     */
    int trackInfoScrollY;                          // contains the scroll position
    /**
     * The item whose information is being fetched. The track info context action sets it before
     * dialog 3 is shown, and it is cleared when a result arrives or the fetch is cancelled. It is
     * saved so that a recreated activity fetches again.
     */
    AudioItem pendingItem;                                // contains the pending Item
    /**
     * Whichever loader task is running; the progress dialog's cancel and onDestroy cancel it with
     * interruption allowed.
     */
    InfoLoadTask infoTask;                   // fetches the track info
    /**
     * Inflated in onCreateDialog for dialog 2 and used to find the fields to fill and the scroll
     * position to save.
     */
    private View trackInfoView;                            // contains the inflated view
    /**
     * Holds the URI of the last live stream whose metadata fetch reported code -3 or -1. It is
     * written from the loader callback, hence volatile, and isDifferentFromLast compares against
     * it.
     */
    volatile String lastHtml;

    /**
     * Set before bindService so onStart does not bind a second time while the connection is
     * pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;                // true if we're binding to the service
    private boolean serviceBound = false;                  // true if the service is bound
    /**
     * Created once by showToast and reused, so a new message replaces the text of the previous
     * toast instead of queuing another one.
     */
    private Toast toast = null;                            // contains the last toast displayed

    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioReceiver;            // contains the audio service receiver
    private SetRingtoneReceiver ringtoneReceiver;          // contains the ringtone receiver
    private PlaylistManagerReceiver playlistReceiver;      // contains the playlist manager receiver

    /**
     * The list shown in the recycler view. It may be replaced by a loaded or expanded list, or by
     * the service's own object when the two match.
     */
    private Playlist playlist;                           // contains the current playlist
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;              // contains the stream type

    /**
     * The type of sound to set comes from permissionRequestCode (1, 2 or 3).
     */
    private int permissionTrackIndex = -1;        // contains the index of the pending track
    /**
     * -1 means no request is pending. This field and permissionTrackIndex are set together and
     * cleared together on every exit path.
     */
    private int permissionRequestCode = -1;       // contains the permission request code

    // provide the ability to enable or disable specific context menu options
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Visibility applied on the next blink tick; the tick flips it after use.
     */
    private boolean blinkVisible = false;                  // true if it's time to show the text

    /**
     * Created on the thread that builds the activity, so runnables posted from loader callbacks
     * run there and can touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share text for an item, wrapped in R.string.listening_to. The part in brackets
     * lists artist, album and year in that order, skipping empty ones. For example, title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". If the item has a public
     * URI, it is appended after a space. Without a title the URI alone is used; with neither, or
     * with a null item, an empty description is formatted.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // get the item's description items
                String artistName = item.artist;
                String albumTitle = item.album;
                String year = item.year;

                // figure out what the item includes
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Example: no artist, album "B" and no year give "Song (B)"; artist "A" and album
                // "B" give "Song (A, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        // the artist is first
                        trackTitle += artistName;
                        if (hasAlbum) {
                            // album title is next
                            trackTitle += ", " + albumTitle;
                        }
                        if (hasYear) {
                            // year goes last
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += albumTitle;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        // if no artist or album, use the year alone
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                // add the uri to the end if the item asks for it
                if (item.showsUri()) {
                    // The title is non-empty at this point, so a single space always separates it
                    // from the URI.
                    description = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle)
                            + item.uri;
                } else {
                    description = trackTitle;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // without a title, fall back to the uri
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Starts setting track itemIndex as the sound type picked by requestCode: 1 for ringtone, 2
     * for notification, 3 for alarm. The code and index are stored first because the storage
     * permission reply arrives later in onRequestPermissionsResult under the same request code.
     * With the permission already granted, setRingtone runs at once and both fields are reset to
     * -1.
     */
    private void saveWithPermission(int requestCode, int itemIndex) {
        // request the WRITE_EXTERNAL_STORAGE for Marshmallow+ devices
        permissionRequestCode = requestCode;
        permissionTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user confirms first; declining or
            // cancelling that dialog clears the pending request without asking the system.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // display an explanation before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // permissionRequestCode still equals requestCode here, so the
                                    // reply is routed to the matching case in
                                    // onRequestPermissionsResult.
                                    case (DialogInterface.BUTTON_POSITIVE):
                                        // Yes button clicked
                                        ActivityCompat.requestPermissions(Audio371463.this,
                                                new String[]
                                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case (DialogInterface.BUTTON_NEGATIVE):
                                        // No button clicked
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    // Any other button value is treated like No and drops the
                                    // pending request.
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps request codes to RingtoneManager types; an unknown code does nothing but still
            // clears the pending fields below.
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMSeconds
     * along. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter makes PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMSeconds) {
        // load the playlist
        Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.action.LOAD",
                null, this, Audio371463_PlaylistManager.class);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME",
                "Audio371463_playlist.json");
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMSeconds);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream from fetched metadata and opens dialog 2. The
     * task and pending item are cleared at once, so a save during the switch does not restart the
     * fetch, and the dialog work is posted to the handler so it runs on the thread that created
     * the activity.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult track) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog; removeDialog also discards it, so the next
                    // showDialog(3) builds a new one.
                    removeDialog(3);
                    String dialogText = "";
                    String separator = System.getProperty("line.separator");
                    // The comparison is by reference: the cached-failure path passes the very
                    // object returned by LoadResult.emptyMetadata, so it lands in the plain branch
                    // below.
                    if (track != null && track != LoadResult.emptyMetadata()) {
                        // we have some track description - see if we have a title
                        if (track.getSongTitle().length() > 0) {
                            // Example: item "Radio X" with stream title "Now Song" becomes "Radio
                            // X", a blank line, then "Now Song".
                            trackInfoTitle = item.title +
                                    separator + separator + track.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // set Shoutcast info
                        dialogText += getString(track.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // After the online or offline status, each line adds a separator and then
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate in turn.
                        dialogText += separator + getString(R.string.metadata_current_listeners,
                                track.currentListeners, track.uniqueListeners);
                        dialogText += separator + getString(R.string.metadata_peak_listeners,
                                track.peakListeners);
                        dialogText += separator + getString(R.string.metadata_max_listeners,
                                track.maxListeners);
                        dialogText += separator + getString(R.string.metadata_bitrate,
                                track.bitrate);

                        // we can't get artist, album, or year for LoadResult
                        trackInfoShoutcast = dialogText;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    } else {
                        // we don't have track info
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }

                    // The description comes from the playlist item in both branches, and the
                    // scroll position restarts at the top for the new content.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog only fills the
                    // fields while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Hands a newly loaded or expanded list to the service while carrying over the position of the
     * track it is on. If the service has no list, newList is handed over as it is.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();

                // if the service's playlist isn't this activity's, carry its current track over
                if (!serviceList.isEqualTo(playlist)) {
                    // The service is on a list other than this activity's; unless that list
                    // matches newList, the method returns and leaves the service untouched.
                    if (!serviceList.matches(newList)) {
                        return;
                    }

                    // make sure the current position is correct
                    int index = serviceList.getCurrentIndex();
                    // The service list's index is trusted only if the item there is the one the
                    // service reports as current. Otherwise the current item is searched in
                    // newList, first as an item and then by its URI, so a track whose object
                    // differs but whose URI is the same is still found.
                    if (index == -1 || !AudioItem.areSame(
                            serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        // locate the current track by item or by URI
                        AudioItem activeTrack = audioService.getCurrentItem();
                        if (activeTrack != null) {
                            index = newList.indexOf(activeTrack);
                            if (index == -1) {
                                index = newList.indexOf(activeTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newList at its own current position.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // preserve the player state
                newList.playerState = audioService.getPlaybackState();
            }

            // set the service's playlist
            audioService.setPlaylist(newList);
            // newList also took the service's playback state above, which savePlaybackState later
            // stores under "playerState". startIndex is reset to 0 here, as after each other
            // setPlaylist call in this class.
            audioService.startIndex = 0;
        }
    }

    /**
     * The shuffle icon uses defaultTint when shuffle is on and accentTint otherwise; the SHUFFLE
     * case keeps whatever drawable is already set and only changes the tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffle) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(defaultTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies mode to the local list, then to the service's list, then updates the icon, stores
     * the choice and shows message when it has text. With SHUFFLE the local list is reordered at
     * once.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        // set local playlist's shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // shuffle the playlist
                playlist.shuffle();
            }
        }

        // set service's playlist only if needed
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // shuffle the playlist if needed
                boolean populateRequired;
                if (playlist != null) {
                    // The service's list is reshuffled only when its order differs from the
                    // freshly shuffled local list, or when there is no local list; when both
                    // already share one order, a second shuffle is skipped.
                    populateRequired = !serviceList.hasSameOrder(playlist);
                } else {
                    populateRequired = true;
                }
                if (populateRequired) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The mode is stored by enum name and getShuffleMode reads it back with valueOf,
                // so a renamed ShuffleMode constant would make valueOf throw on an old stored
                // value.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning, so the following getShuffleMode calls see the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS show defaultTint with their own icons; OFF and any other value show
     * the plain repeat icon with accentTint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(defaultTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(
                            ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(defaultTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Unlike setShuffleMode, the service is told through its own setRepeatMode method instead of
     * by writing its playlist's field; the local list, icon, preference and toast follow.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // set mode on both local and service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by name under REPEAT_MODE and read back by getRepeatMode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener is attached to Yes and No, so it must tell them apart by the which
     * argument; back presses and outside taps go to cancelListener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)                                // yes button
                .setNegativeButton(android.R.string.no, listener)                                // no button
                .setOnCancelListener(cancelListener)
                .create()
                .show();                                    // add dialog to screen
    }

    /**
     * Example: the service plays another screen's list, so isPlaying is true but isPlayingPlaylist
     * is false, and the play button stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // shows either the play or the pause button, depending on whether
        // this activity's playlist is playing
        boolean showPause = isPlaying && isPlayingPlaylist();

        // make sure the play button is either there or gone
        if (playButton == null) {
            // see if we need to resolve the play button
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                // playing, so hide the play button
                playButton.setVisibility(View.GONE);
            } else {
                // not playing, so show the play button
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // make sure the pause button is either there or gone
        if (pauseButton == null) {
            // see if we need to resolve the pause button
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                // playing, so show the pause button
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // not playing, so hide the pause button
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URI counts as already seen. Example: after a failed fetch stored "u" in lastHtml, a
     * new request for "u" returns false and takes the cached-failure path, while "v" returns true.
     */
    private boolean isDifferentFromLast(String html) {
        // return true if we haven't seen this before
        return !(html == null || html.equals(lastHtml));
    }

    /**
     * WRITE_SETTINGS cannot be granted through the runtime permission dialog. After the user
     * confirms, the system's manage-write-settings screen for this package opens, and its result
     * returns to onActivityResult under request code 50, which resumes with saveWithPermission.
     */
    private void requestSettingsPermission(final int requestCode, final int itemIndex) {
        // request the WRITE_SETTINGS permission for Marshmallow+
        permissionRequestCode = requestCode;
        permissionTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case (DialogInterface.BUTTON_POSITIVE):
                                // Yes button clicked
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.PelnoNia.DJHappyAjalahMp3"));
                                startActivityForResult(intent, 50);
                                break;
                            case (DialogInterface.BUTTON_NEGATIVE):
                                // No button clicked
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are skipped; otherwise the single stored toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // create the toast
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the two tints and paints the controls. With color -1 the default tint is the toolbar
     * theme's text color, else color itself; the accent tint is the theme's tint computed from it,
     * and equals the default tint when the toolbar theme attribute resolves to 0. Shuffle and
     * repeat take the accent tint here, until their update methods apply per-mode tints.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            // If the attribute resolves to 0 while color is -1, defaultTint keeps its previous
            // value.
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context themedContext = ThemeUtils.getThemeWrapper(this, toolbarThemeId);
                defaultTint = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            defaultTint = color;
        }
        accentTint = defaultTint;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context themedContext = ThemeUtils.getThemeWrapper(this, toolbarThemeId);
            accentTint = ThemeUtils.getTintColor(themedContext, defaultTint);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(defaultTint,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(defaultTint,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(defaultTint);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(defaultTint);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(defaultTint,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(defaultTint,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentTint,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentTint,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(defaultTint);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, an item
     * that is not a live stream, and for ringtones a phone-capable device. Only when all pass does
     * SetRingtoneService get the item, the playlist folder and the type; its outcome comes back as
     * a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType) {
        // the WRITE_EXTERNAL_STORAGE permission has already been granted
        String sdCard = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdCard)) {
            if (playlist != null) {

                // see if we can really use this playlist index
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        // a live stream can't be used as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // kick off an intent to set the ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        // add the item and the folder into the intent's extras
                        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    // we can't resolve the object from the index
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // we don't have a playlist?
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // no external storage available
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up only when first needed, and nothing happens if the layout has no total
     * time view.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            // see if we need to resolve the total time view
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            // we have a view, so set the text
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the local list to pos and asks the service to play it. The item comes from the
     * adapter, so refreshPlaylistList must have installed one; without an item or a service only
     * the local index changes. The service gets this list before the play intent carries the
     * index, and if no binding is active the same intent starts a bind whose connection refreshes
     * the UI.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(pos);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", pos);
            startService(intent);
            // Cleared so the next setTitleText looks the title view up again.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText, for the current time view.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            // see if we need to resolve the current time view
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            // we have a view, so set the text
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, and callers in this class only pass those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * statusText is updated even when no title view exists, so later checks against
     * R.string.no_track see the latest text.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            // see if we need to resolve the title view
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            // we have a view, so set the text
            titleView.setText(title);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from this screen's resource arrays. An
     * expander-built list with the current modes becomes the manager's current playlist before the
     * EXPAND intent is sent, and the intent asks for the result to be saved to the playlist file.
     * The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // launch the playlist manager
        Intent startup = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio371463_PlaylistManager.class);

        // create the playlist expander
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Audio371463/playlist_839204_417767_371463";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The list id is the activity's class name, the same id that is used when onCreate builds
        // the list directly.
        expander.playlistId = getClass().getName();

        // set the manager's singleton as well
        Audio371463_PlaylistManager.setCurrentPlaylist(expander.build());

        // add the required resources
        int idFiles = R.array.Audio371463_track_files;
        int idTitles = R.array.Audio371463_track_titles;
        int idDescriptions = R.array.Audio371463_track_descriptions;
        int idTypes = R.array.Audio371463_track_types;

        startup.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILES_RES_ID", idFiles);
        startup.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TITLES_RES_ID", idTitles);
        startup.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                idDescriptions);
        startup.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", idTypes);

        // set the filename and tell the service to save the playlist after expanding
        startup.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME",
                "Audio371463_playlist.json");
        startup.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // start the service
        startService(startup);

        // start the refresh animation
        startRefreshAnimation();
    }

    /**
     * Installs the playlist in the adapter, creating the adapter on first use, scrolls to the row
     * saved by savePlaybackState, and then consumes a pending track or auto-play request. That
     * last step only runs when both the playlist and the service exist; otherwise the requests
     * stay for onServiceConnected.
     */
    private void refreshPlaylistList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio371463));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll the list to the last stored index
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                // play the requested track unless the service is busy with this playlist
                boolean playingFromThisActivity =
                        playlist.matches(audioService.getPlaylist());
                // Same rule as in onServiceConnected: play only if the service is stopped, or
                // paused on a different list.
                if (audioService.isStopped()
                        || (audioService.isPaused() &&
                        !playingFromThisActivity)) {
                    playTrackAt(pendingTrackIndex);
                }
                pendingTrackIndex = -1;
            } else if (autoPlayPending) {
                // play the first track unless the service is busy with this playlist
                boolean playingFromThisActivity =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() &&
                        !playingFromThisActivity)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending, the method returns before the flag reset below.
                return;
            }
            // Reached after either kind of request, so both are consumed together.
            autoPlayPending = false;
        }
    }

    /**
     * Preference file shared by the shuffle and repeat settings under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.PelnoNia.DJHappyAjalahMp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF. getString returns the default for a missing key,
     * and valueOf rejects null and unknown names by throwing, so the fallback to the local list
     * and then the service is reached only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(prefString);
        }
        if (repeatMode == null) {
            // no preferences, so use local or service if available
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as both the stored default and the final
     * fallback.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefString = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(prefString);
        }
        if (shuffleMode == null) {
            // no preferences, so use local or service if available
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, plus the list's player
     * state name and current index, in the activity's own preferences. Nothing is written without
     * a layout manager.
     */
    private void savePlaybackState() {
        // get current 1st visible item
        int position;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // returns true if the service is active and playing this
        // activity's playlist
        return (audioService != null && playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below Android M every app may write settings, so true is returned there.
     */
    private boolean canWriteSettings() {
        // System.canWrite() only exists on Marshmallow+
        boolean writeSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = android.provider.Settings.System.canWrite(this);
        }
        return writeSettings;
    }

    /**
     * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE gives false.
     */
    private boolean isCellular() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view. If the options menu has not been built yet, the
     * request is remembered and onCreateOptionsMenu repeats it.
     */
    private void startRefreshAnimation() {
        // see if the action itself is ready
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            // the menu isn't created yet, so start once it is
            startProgressPending = true;
        }
    }

    /**
     * Collapses the action view if present and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Re-reads the seek bar and brings all player controls in line with the service. When the
     * service plays this list, the bar is enabled with the track's duration as its range, times
     * and title are filled, the ticker starts if playing, and user drags seek the service.
     * Otherwise every control is reset to the no-track state and the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int length = audioService.getDuration();
                    // The bar's range is the track duration, in the same units as
                    // getPosition and seekTo.
                    seekBar.setMax(length);
                    // The title is only replaced when its view is unresolved, no text is stored,
                    // or the text is still the no-track text, so a title set from a broadcast is
                    // kept.
                    if (titleView == null
                            || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // the title may not have been set yet
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as total time, though the bar's maximum was
                    // already set from it above.
                    length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTimeText(TimeFormat.format(length));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Starts the one-second progress chain described at progressTicker.
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    // Without a current track the bar sits at 0.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar,
                                                                int progress, boolean fromUser) {
                                // Only user drags count, so the ticker's own setProgress calls do
                                // not seek. A drag while the service plays another list moves the
                                // time text but not playback.
                                if (fromUser && audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled state: the bar, buttons, times and title show no track, and blinking
                // stops.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's singleton, then asks the manager to
     * save it to the playlist file; the PLAYLIST_SAVED reply triggers no action here.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.action.SAVE",
                null, this, Audio371463_PlaylistManager.class);
        save.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME",
                "Audio371463_playlist.json");
        Audio371463_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Ends blinking and leaves the time text visible; nothing happens before the time view has
     * been resolved.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id picks the action, and its item id carries the row position, which
     * onContextItemSelected reads back. The track info entry appears only when the row's item
     * exists.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Uses the same phone check as setRingtone, so the ringtone entry is not offered where
            // it would be refused.
            if (ringtoneEnabled && isCellular()) {
                menu.add(1,
                        position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2,
                        position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3,
                        position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4,
                        position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio371463_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // use the parent checker to see if we have any parents
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes from requestSettingsPermission. If the user granted write-settings access, the
     * stored sound request continues into the storage permission step; otherwise it is dropped.
     * Every code is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // we need to continue saving
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    saveWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by view id. Play, pause and stop need the service, while
     * previous and next fall back to moving the local selection when the service is not playing
     * this list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands this list to the service and starts it at the list's current index, or 0
            // without a list, tagged as player type 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int currentIndex = 0;
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list it does the move; otherwise only the highlighted
            // row changes and no playback starts.
            if (isPlayingPlaylist()) {
                // we are currently playing, so do a previous call to the service
                Intent intent = new Intent(
                        audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // we don't have a playlist!
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                // we are currently playing, so do a next call to the service
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // we don't have a playlist!
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle: SEQUENTIAL goes to SHUFFLE, and anything else goes back to SEQUENTIAL, each
            // with a toast.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // current repeat mode gets checked here
            RepeatMode mode = getRepeatMode();
            // Cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
            }
        }
    }

    /**
     * The item id is the playlist position set in onCreateContextMenu, and the group id picks the
     * action. An id of -1 or an unknown group is passed to the superclass, and each handled group
     * returns true even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:             // ringtone
                if (ringtoneEnabled) {
                    // Write-settings access is checked first: with it the flow goes to the storage
                    // permission step, and without it the user is sent to the system settings
                    // screen. Groups 2 and 3 follow the same path.
                    if (canWriteSettings()) {
                        // we have permission for Marshmallow+ apps
                        saveWithPermission(1, id);
                    } else {
                        requestSettingsPermission(1, id);
                    }
                }
                break;
            case 2:             // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        // we have permission for Marshmallow+ apps
                        saveWithPermission(2, id);
                    } else {
                        requestSettingsPermission(2, id);
                    }
                }
                break;
            case 3:             // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        // we have permission for Marshmallow+ apps
                        saveWithPermission(3, id);
                    } else {
                        requestSettingsPermission(3, id);
                    }
                }
                break;
            case 4:             // share
                if (shareEnabled) {
                    AudioItem selItem;
                    Intent shareIntent = null;
                    // Shares plain text built by describeTrack, with the app name text as a
                    // fallback for an empty result; a missing list or item gives an error toast
                    // instead of a share sheet.
                    if (playlist != null) {
                        selItem = playlist.getItem(id);
                        if (selItem != null) {
                            String description = describeTrack(selItem);
                            if (description.length() == 0) {
                                description =
                                        getString(R.string.listening_to,
                                                AppInfoHelper.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: {           // get track info
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null) {
                        playlistItem.source.isLive();
                        // Only the item is recorded here; the fetch itself starts in
                        // onPrepareDialog when dialog 3 is shown.
                        pendingItem = playlistItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11:            // play
                // Plays a downloadable, non-live item after caching it: a play intent for
                // AudioService is wrapped in a PendingIntent and handed to the cache service
                // together with the download request.
                if (playlist != null) {
                    AudioItem pendingItem = playlist.getItem(id);
                    if (pendingItem != null && pendingItem.isPlayable()
                            && !pendingItem.source.isLive()) {
                        // start playing through the cache using a pending intent
                        int requestCode = PendingIntentIds.next();
                        Playlist playlistCopy = playlist;
                        String pendingTitle = pendingItem.title;
                        Intent intent = new Intent(
                                "com.PelnoNia.DJHappyAjalahMp3.audio.action.PLAY",
                                null, this, AudioService.class);

                        // add the index of the track to play
                        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", id);

                        // identify the audio service as an audio player
                        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);

                        // if we have an active playlist, set it
                        if (playlistCopy != null) {
                            intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_ID",
                                    playlistCopy.id);
                        }

                        // pass the manager's prefix for the Intents
                        // broadcast back to this activity
                        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio371463_PlaylistManager.getActionPrefix());

                        if (pendingTitle != null && !pendingTitle.isEmpty()) {
                            intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TITLE", pendingTitle);
                        }

                        // add an Intent to load the playlist asynchronously
                        Intent loadIntent =
                                Audio371463_PlaylistManager.createLoadIntent(this,
                                        "Audio371463_playlist.json");
                        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        PendingIntentIds.next(),
                                        loadIntent, 0));

                        PendingIntent pendingPlayIntent =
                                PendingIntent.getService(this,
                                        requestCode, intent, 0);
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the same URI and autoplay intent starts it.
                        if (cacheService != null) {
                            // download the file and start playing when downloaded
                            cacheService.queueDownload(pendingItem.uri,
                                    false, true, pendingPlayIntent);
                        } else {
                            // start the cache service with the URI to download and the
                            // intent that starts playing when downloaded
                            Intent cacheIntent =
                                    new Intent(
                                            "com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI",
                                    pendingItem.uri);
                            cacheIntent.putExtra(
                                    "com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY",
                                    true);
                            cacheIntent.putExtra(
                                    "com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY_INTENT",
                                    pendingPlayIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:            // download
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(id);
                    if (cachedItem != null && cachedItem.isPlayable()
                            && !cachedItem.source.isLive()) {
                        // Downloads without playing; the unbound path sends the DOWNLOAD intent
                        // with AUTOPLAY set to false.
                        if (cacheService != null) {
                            cacheService.download(cachedItem.uri);
                        } else {
                            // download content
                            Intent cacheIntent =
                                    new Intent(
                                            "com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI",
                                    cachedItem.uri);
                            cacheIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:            // stop download
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem streamItem = playlist.getItem(id);
                    if (streamItem != null) {
                        cacheService.cancelDownload(streamItem.uri);
                    }
                }
                break;
            // Both groups play the row through playTrackAt.
            case 14:
            case 15:            // play
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:            // pause audio
                // Pause, and stop below, only act when the row is the current item of the list the
                // service is playing; for any other row the action is ignored.
                if (audioService != null && playlist != null) {
                    boolean isCurrent =
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent =
                                new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:            // stop audio
                if (audioService != null && playlist != null) {
                    boolean isCurrent =
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent =
                                new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:            // reset position
                // For the row the service is on, playback seeks to 0 and the cached progress is
                // reset. For any other row only the cached progress is reset, which needs a bound
                // cache service. The list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(id), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:            // delete local
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the service is unbound.
                if (playlist != null) {
                    AudioItem localItem = playlist.getItem(id);
                    if (localItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(localItem.uri);
                        } else {
                            Intent deleteIntent =
                                    new Intent(
                                            "com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI",
                                    localItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen in a fixed order: music controls and their listeners, the recycler view,
     * restored dialog state, the launching intent's requests, then the playlist source. The
     * recycler must exist before refreshPlaylistList runs in the non-expandable branch, and the
     * pending flags must be set before it because it reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instantiate the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set activity title the way we want it
        setToolbarTitle(R.string.Audio371463_activity_title);

        // load music controls
        ViewStub stub = (ViewStub) findViewById(
                R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id declared on its own root.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // set click listeners
        if (playButton == null) {
            // see if we need to resolve the play button
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // we have a play button, so set a listener on it
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            // see if we need to resolve the pause button
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // we have a pause button, so set a listener on it
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // get the RecyclerView and set its LayoutManager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share fallbacks pass it to AppInfoHelper.getAppName.
        if (appNameId == -1) {
            appNameId = AppInfoHelper.getAppNameResId(this);
        }

        // see if we need to restore any track info
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // we have a savedInstanceState, so check it for values
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open dialog, or a fetch that was running, marks track info as pending, which also
            // makes the playlist load below pass a maximum age of 0.
            trackInfoPending = showingTrackInfo;
            // Restores the URI of the last failed metadata fetch.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            // any of these could be null (which is ok)
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");

            // this will default to 0 if not previously set
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // get the text if we have it
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            // get stored variables
            startProgressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get the intent in case it asks for a track or comes from the notification
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // check intent for any default track
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from the launcher gives true, a launch from the notification
        // gives false, and a recreation after rotation gives false.
        autoPlayPending =
                ((savedInstanceState == null) && !fromNotification);

        // When the manager is idle, an expandable playlist is loaded from the saved file with a
        // maximum age of 86400000 ms, or 0 while track info is involved. Any other playlist is
        // built at once from the resource arrays and shown.
        if (!Audio371463_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio371463_track_types,
                    R.array.Audio371463_track_files);
            if (playlistExpandable) {
                // show the menu item
                needRefresh = true;
                loadPlaylist(
                        (!showingTrackInfo && !trackInfoPending) ?
                                86400000L : 0L);
            } else {
                // create the playlist expander
                PlaylistExpander expander =
                        new PlaylistExpander(this);
                expander.path = "Audio371463/playlist_839204_417767_371463";

                // add the required resources
                int idFiles = R.array.Audio371463_track_files;
                int idTitles = R.array.Audio371463_track_titles;
                int idDescriptions = R.array.Audio371463_track_descriptions;
                int idTypes = R.array.Audio371463_track_types;
                PlaylistExpander resources = expander.withTracks(this, idFiles, idTitles,
                        idDescriptions, idTypes);
                resources.source = PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.playlistId = getClass().getName();
                // Built synchronously, so the list shows right away; audioService is still null at
                // this point, so a pending play request waits for onServiceConnected.
                playlist = resources.build();
                refreshPlaylistList();
            }
        } else {
            // When the manager is busy, its loaded or expanded broadcast will deliver the list. On
            // a fresh start the refresh flags are recomputed here because no saved state supplies
            // them.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio371463_track_types,
                                R.array.Audio371463_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio371463_PlaylistManager.isExpanding(this)) {
                // we're currently expanding, so start the animation
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // keep track of last screen rotation
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the tints from the toolbar theme;
        // onToolbarSwatchReady repaints later with the swatch color.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows track info filled by onPrepareDialog, and 3 is an
     * indeterminate progress dialog shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:         // track info
                // inflate a new view for this dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                // return a new dialog constructed from it
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so a later save does not
                                // restore the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:         // getting track info
                // shows progress while the track info is fetched
                ProgressDialog progress =
                        new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));

                // we don't know how long the fetch will take
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling with a running task stops it and forgets the pending item so
                        // onSaveInstanceState does not store it; without a task the dialog just
                        // closes.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Pins the share item or removes it, keeps or removes the refresh item according to
     * needRefresh, and replays a refresh animation that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // is there something to share?
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // no share feature for this activity, so remove the item
            menu.removeItem(R.id.share);
        }

        // determine if the playlist can be refreshed
        if (needRefresh) {
            // cache the refresh action
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle menu choices do not set handled, so those items are also passed to the superclass;
     * repeat choices are ignored while there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // save the list position and expand the playlist again
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // get the currently playing or current audio item's description
                String description = "";
                // Prefers the service's now-playing text, which is skipped when empty or equal to
                // the no-track text, plus the item URI when the item asks for it. Without a
                // service track, the local current item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0
                            && !serviceTitle.equals(getString(R.string.no_track))) {
                        description =
                                getString(R.string.listening_to, serviceTitle);
                    }

                    // add the uri if the item asks for it
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }

                // fall back to the default share text
                if (description.length() == 0) {
                    description =
                            getString(R.string.listening_to,
                                    AppInfoHelper.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            default:
        }
        boolean result = handled ? true : super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Stores the scroll row and playback index each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        resumed = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills each section from the track
     * info fields; for dialog 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:                 // track info
                // Each section below (artist, album, year, stream data and description) shows its
                // heading, line view and text only when its field has text, and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    // we're showing track info, so set all fields
                    TextView titleView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // do we have a title?
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            // the title as the text
                            titleView.setText(trackInfoTitle);
                        } else {
                            // we have no title
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingView =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        // show artist view
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide artist view
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        // show album view
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide album view
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        // show year view
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide year view
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        // show shoutcast view
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide shoutcast view
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        // show description view
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // scroll to previously cached Y position
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the scroll happens after the dialog has laid out
                                // its text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        // hide description view
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // Live streams get stream metadata through ItemListener, unless the URI matches
                // the last failed fetch; in that case the dialog opens at once with only the
                // item's title and description. Other items have their tags read from an asset or
                // from the URI.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // this is a radio stream, so use metadata
                        if (isDifferentFromLast(item.uri)) {
                            pendingItem = item;

                            // fetch the stream's metadata
                            ItemListener task =
                                    new ItemListener(
                                            new ItemListener.TrackCallback() {
                                                @Override
                                                public final void onLoaded(LoadResult track) {
                                                    showTrackInfo(item, track);
                                                }

                                                @Override
                                                public final void onError(String html, int code) {
                                                    // A failed uri is kept in lastHtml, so the next
                                                    // request for it skips the fetch.
                                                    if (code == -3 || code == -1) {
                                                        lastHtml = html;
                                                    }
                                                }
                                            });
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, LoadResult.emptyMetadata());
                        }
                    } else {
                        pendingItem = item;

                        // set up a new downloader that will receive the track's tags
                        final TrackInfoListener downloader =
                                new TrackInfoListener() {
                                    @Override
                                    public final void onTrackInfo(final TrackInfo info) {
                                        // The result is posted to the handler before any dialog or
                                        // field is touched. A blank fetched title falls back to
                                        // the item title; tags that cannot be read (null) leave
                                        // the other fields blank.
                                        infoTask = null;
                                        pendingItem = null;
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                                trackInfoTitle = (info != null && info.title != null && info.title.length() > 0)
                                                        ? info.title : item.title;
                                                trackInfoAlbum = (info != null) ? info.album : "";
                                                trackInfoArtist = (info != null) ? info.artist : "";
                                                trackInfoYear = (info != null) ? info.year : "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                };
                        // The asset loader and the file loader both report through the same
                        // downloader listener above.
                        if (item.isAsset()) {
                            // the file is an asset, so read it directly
                            AssetInfoLoader task =
                                    new AssetInfoLoader(downloader);
                            infoTask = task;
                            try {

                                // get the asset based on the folder of the playlist
                                String uri = item.uri;
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3"; an empty or null folder uses the uri alone.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                // start the task
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // cancel the progress dialog manually
                                            removeDialog(3);
                                            Toast.makeText(Audio371463.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // read the file from its uri
                            FileInfoLoader task = new FileInfoLoader(downloader);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // nothing to fetch, so close the dialog
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default:
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; repeat values
     * other than ALL_TRACKS and ONE_TRACK check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;

        // configure the options menu based on the active playlist
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem =
                        subMenu.findItem(getShuffleMode() ==
                                ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Codes 1 to 3 come from saveWithPermission and continue with the index it stored, while a
     * denied or empty reply drops the request. The pending fields are cleared after every code,
     * including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For an expandable playlist, coming back from the stopped state refreshes the ad and acts on
     * the manager status: EXPANDED runs a new expansion, SAVED loads the saved file with the same
     * maximum age as onCreate, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio371463_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumed = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what a recreated activity needs to restore the track info dialog, the refresh action
     * and the title. The scroll offset is read from the live dialog only while it is showing;
     * otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        if (pendingItem != null) {
            // we're going to let onPrepareDialog() resume the AsyncTask for us
            icicle.putParcelable("GettingTrackInfo", pendingItem);
        }
        icicle.putString("LastBad7Html", lastHtml);
        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // store any text we currently have
        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);

        // store variables such as startProgressPending,
        // needRefresh, and playlistExpandable
        icicle.putBoolean("StartProgressWhenActionReady", startProgressPending);

        // we are creating the menu here based on whether or not we need a refresh
        icicle.putBoolean("NeedRefreshAction", needRefresh);

        // we use this to determine if we need to kick off a playlist expansion
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // store the statusText
        icicle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action and player type 0, binds the cache service,
     * and registers the three receivers. It then refreshes the controls, which show the no-track
     * state while no service is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // update the stream type
        streamType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service so we can interact with it in real-time
        if (!serviceBound && !serviceBinding) {
            // serviceBinding prevents a second bind while the first connection is still pending.
            serviceBinding = true;
            Intent playerIntent = new Intent(
                    "com.PelnoNia.DJHappyAjalahMp3.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // bind to the cache service for downloads
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // register an intent receiver to handle various broadcast messages
        // from the audio service
        if (audioReceiver == null) {
            // Listens for state, now-playing text, position, track change and error broadcasts
            // from the audio service.
            IntentFilter mainFilter =
                    new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.broadcast.STATE_CHANGED");
            mainFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mainFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.POSITION_CHANGED");
            mainFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.TRACK_CHANGED");
            mainFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.ERROR");
            mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, mainFilter);
            }
        }

        // register an intent receiver to handle broadcasts from the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter mainFilter = new IntentFilter(
                    "com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_SET");
            mainFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.ERROR");
            mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, mainFilter);
            }
        }

        // set up the playlist manager receiver to report back via Intents.
        if (playlistReceiver == null) {
            // Covers the loaded, not-loaded, saved, expanded and error results from this screen's
            // playlist manager.
            IntentFilter mainFilter = new IntentFilter(
                    "com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.broadcast.PLAYLIST_LOADED");
            mainFilter.addAction(
                    "com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mainFilter.addAction(
                    "com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mainFilter.addAction(
                    "com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mainFilter.addAction(
                    "com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.broadcast.ERROR");
            mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, mainFilter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Undoes onStart: it saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds both services, unregisters the receivers, stops
     * blinking and the refresh animation, and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // save an expandable playlist unless the manager is already saving or expanding it
            if (!Audio371463_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel any remaining sync tasks
        if (cacheTask != null) {
            // After this cancel, AsyncTask runs onCancelled instead of onPostExecute, so no redraw
            // happens.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unregister the intent receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (blinker != null) {
            blinker.stop();
        }

        // making these null will force a reload of values
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The primary color paints the music controls, and the secondary color becomes the default
     * tint; -1 there means the toolbar theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor,
                                        int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for the ringtone-set and error broadcasts; both are received, and neither changes
     * anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do once the ringtone is set
            } else if ("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.ERROR".equals(action)) {
                // errors are not reported here
            }
        }
    }

    /**
     * Applies results from the playlist manager. A loaded or expanded list replaces the local one,
     * takes the stored modes, is synced to the service and shown. A failed load falls back to
     * expansion, and an expansion error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // determine if we should hand the playlist to the service
                boolean playNow =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));
                // playNow was computed above against the list being replaced: it is true when the
                // service has no list or its list matches the old local one, and then the new list
                // is handed over again after syncing. The modes come from preferences, so the
                // loaded list follows the user's stored choices.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList =
                        Audio371463_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;

                    // set the loaded playlist's repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // keep the service's playlist in sync
                    syncServicePlaylist(playlist);

                    // assign the list to the component
                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager right after it is shown.
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();

                    // if the song is paused, tell the blinker to start blinking
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager reports that no list was loaded, the playlist is rebuilt by
                // expansion.
                expandPlaylist();

            } else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // determine if we should hand the playlist to the service
                boolean playNow =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));
                // Handled like a loaded list, except that nothing is saved here, since the EXPAND
                // request already asked the manager to save, and the refresh animation ends even
                // when no list came back.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedList =
                        Audio371463_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;

                    // set the expanded playlist's repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // keep the service's playlist in sync
                    syncServicePlaylist(playlist);

                    // assign the list to the component
                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371463.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must be a PlaylistStatus name for valueOf. Only ERROR_EXPANDING
                // has an effect, stopping the animation, while load and save errors are ignored.
                String status = intent.getStringExtra(
                        "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                        default:
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts, but only while the service plays this
     * activity's list; broadcasts about other lists are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingPlaylist = isPlayingPlaylist();
            if (!playingPlaylist) {
                return;
            }
            if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState =
                        intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.STATE");
                intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name for valueOf to accept it.
                PlaybackState state = PlaybackState.valueOf(playbackState);
                switch (state) {
                    // Playing refreshes everything and stops blinking. Paused shows play and
                    // starts blinking, Stopped zeroes the bar and time, and Preparing takes the
                    // new title and shows pause while the track loads. The list is redrawn after
                    // each state so row markers follow.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Example: a stopped player clears a real title to an empty string, while
                        // a null title or the no-track text stays as it is.
                        if (!(statusText == null ||
                                statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek position updates move the bar only once refreshPlayerUi has found it.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.PelnoNia.DJHappyAjalahMp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText =
                        intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track text. Real text that arrives while the player is
                // stopped and the title is already a real one is blanked, matching the Stopped
                // case above.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }
                setTitleText(titleText);
            } else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title alone.
                String titleText =
                        intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.ERROR_MESSAGE");
                if (titleText != null) {
                    setTitleText(titleText);
                }
            }
        }
    }

    /**
     * Background pass over the activity's playlist that reconciles cache records with the files on
     * disk and with what the player is doing. It reads the activity's fields from a worker thread
     * and returns a Boolean telling onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio371463 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // clean up any footprints from the cache
            boolean refreshList = false;
            // Nothing is checked without both a playlist and a cache service, and the result is
            // then false.
            if (activity.playlist != null && activity.cacheService != null) {

                // With the cache disabled no file lookup is made, so fileExists stays false and
                // each downloaded record below is treated as missing its file.
                boolean enabled = CachePrefs.isCacheEnabled();
                boolean downloadNext = CachePrefs.isAutoDownload();
                AudioItem streamItem;
                String uri;

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, an empty item is used here, and the
                    // playing-state marks further down are skipped because isPlayingPlaylist is
                    // false.
                    AudioItem serviceItem = isPlayingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per row, so a cancel from onStop ends the
                        // loop at the next row.
                        if (isCancelled()) {
                            break;
                        }
                        streamItem = activity.playlist.getItem(i);
                        if (streamItem != null) {
                            uri = streamItem.uri;
                            boolean isServiceItem = streamItem.isSameAs(serviceItem);

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cachedItem =
                                        activity.cacheService.getCacheItem(uri);

                                // remove downloads from the file system when warranted
                                if (cachedItem.downloaded) {
                                    // A record marked downloaded whose file is gone loses the
                                    // mark. Example: path "x.mp3" is resolved through
                                    // getCachePath; if that file does not exist,
                                    // setDownloaded(uri, false) runs and the list is marked for a
                                    // redraw.
                                    boolean fileExists = false;
                                    String pathname;
                                    if (enabled && activity.cacheService != null) {
                                        String basePath = cachedItem.path;
                                        if (basePath != null && basePath.length() > 0) {
                                            pathname = activity.cacheService.getCachePath(basePath);
                                            File file = new File(pathname);
                                            fileExists = file.exists();
                                        } else {
                                            fileExists = false;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        refreshList = true;
                                    }
                                } else if (cachedItem.state == CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the downloaded flag is settled
                                    // either way: an existing file sets the flag, and a missing
                                    // file resets the state to NONE.
                                    boolean fileExists = false;
                                    String pathname;
                                    if (enabled && activity.cacheService != null) {
                                        String basePath = cachedItem.path;
                                        if (basePath != null && basePath.length() > 0) {
                                            pathname =
                                                    activity.cacheService.getCachePath(basePath);
                                            File file = new File(pathname);
                                            fileExists = file.exists();
                                        } else {
                                            fileExists = false;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    refreshList = true;
                                }
                                CacheState cacheState = cachedItem.state;
                                // With auto-download on, queued items that are playable and not
                                // live start downloading.
                                if (downloadNext && cacheState == CacheState.QUEUED) {
                                    // download only downloadable, non-live items
                                    if (streamItem.isPlayable() && !streamItem.source.isLive()) {
                                        activity.cacheService.download(streamItem.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING ||
                                        cacheState == CacheState.STREAMING) &&
                                        (!isPlayingPlaylist || !isServiceItem)) {
                                    // if the playlist isn't active or it is, but this stream
                                    // isn't the active stream, then set the status to stopped
                                    activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }
                            // The player's current item on this list gets STREAMING, PLAYING or
                            // PAUSED from the service; a stopped player leaves its mark unchanged.
                            if (isPlayingPlaylist && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheState.PLAYING);
                                    }
                                    refreshList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                } else {
                    // without the audio service, only check the downloaded files
                    int count = activity.playlist.size();
                    // Without a service only the file checks run, and the playing marks are left
                    // as they are.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        streamItem = activity.playlist.getItem(i);
                        if (streamItem != null) {
                            uri = streamItem.uri;

                            if (activity.cacheService.isDownloaded(uri)) {
                                boolean fileExists = false;
                                String pathname;
                                CacheItem cachedItem =
                                        activity.cacheService.getCacheItem(uri);

                                // remove downloads from the file system when warranted
                                if (cachedItem.downloaded) {
                                    if (enabled && activity.cacheService != null) {
                                        String basePath = cachedItem.path;
                                        if (basePath != null && basePath.length() > 0) {
                                            pathname =
                                                    activity.cacheService.getCachePath(basePath);
                                            File file = new File(pathname);
                                            fileExists = file.exists();
                                        } else {
                                            fileExists = false;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        refreshList = true;
                                    }
                                } else if (cachedItem.state == CacheState.DOWNLOADED) {
                                    if (enabled && activity.cacheService != null) {
                                        String basePath = cachedItem.path;
                                        if (basePath != null && basePath.length() > 0) {
                                            pathname =
                                                    activity.cacheService.getCachePath(basePath);
                                            File file = new File(pathname);
                                            fileExists = file.exists();
                                        } else {
                                            fileExists = false;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed into a Boolean, which onPostExecute unboxes.
            return refreshList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // get whether we need to refresh the list
            boolean refreshList = ((Boolean) result).booleanValue();
            // A cancelled task leaves the list as drawn, even if it already changed cache records.
            if (!isCancelled() && refreshList) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
