/*
 * Drives a screen that lists one fixed audio playlist, with a control bar (play, pause, previous,
 * next, seek bar, shuffle and repeat icons) and menus for sharing, track info, cache actions and
 * setting a track as a ringtone, notification or alarm sound. Playback itself runs in
 * AudioService: onStart binds it and AudioCacheService and registers three local broadcast
 * receivers, and onStop undoes each step, so the screen follows the player only between those two
 * calls. The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded by Audio371466_PlaylistManager, whose broadcasts replace the playlist field and pass it
 * on to the service. Shuffle and repeat modes are kept in a shared preferences file and read back
 * whenever they are needed. Track info is fetched by a task behind a progress dialog and then
 * shown in a second dialog, whose fields survive recreation through the saved instance state.
 */
package com.PelnoNia.DJHappyAjalahMp3;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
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

import java.io.File;
import java.io.IOException;

/**
 * As PlaylistAdapter's ItemClickListener and ContextMenuListener, the activity receives row
 * positions in onItemClick and onCreateContextMenu; refreshList passes it to the adapter's
 * constructor. It is also the click listener that onCreate puts on each control bar button it
 * finds.
 */
public class Audio371466 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about this activity under the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last swatch passed to onToolbarSwatchReady, painted as the background of the music controls
     * bar; it stays unset while the swatch given is -1.
     */
    private int toolbarSwatch;
    /**
     * Text last passed to setTrackTitle, kept even when no title view exists. It is saved and
     * restored with the instance state, and refreshControls and the player receiver compare it
     * with the no_track string to decide whether the shown title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Bound player service, taken from the binder in onServiceConnected and dropped in onDestroy.
     * It is null until the first connection, so callers test it directly or go through
     * isPlayingThisPlaylist, which tests it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until onServiceDisconnected or the
     * unbind in onStop; onStart binds the cache service only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Bound cache service. When it is null, the cache actions in onContextItemSelected fall back
     * to sending DOWNLOAD or DELETE intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Receivers created and registered in onStart and unregistered and nulled in onStop; the null
     * test in onStart keeps a second instance of each from being registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Fetched in onCreate; the three receivers registered in onStart go through it, so only
     * broadcasts sent inside this process with LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Started on each cache service connection and cancelled in onStop. CacheSyncTask checks
     * isCancelled between tracks, and its onPostExecute skips the list redraw once cancelled.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog fills its
     * child views and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. onSaveInstanceState reads it from the
     * view, onCreate restores it (0 when absent), onPrepareDialog scrolls back to it, and new info
     * from showTrackInfoAndStart resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog, filled by showTrackInfo and kept in the instance state so a
     * recreated activity can show the dialog again. A null or empty value hides that section's
     * heading, divider and text; only the title falls back to the track_has_no_title string
     * instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind progress dialog 3. It is saved under
     * "GettingTrackInfo" and, when restored, forces a fresh playlist load; it is cleared when the
     * lookup ends, is cancelled, or its asset cannot be opened.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, cancelled in onDestroy or when the progress dialog is cancelled, and
     * cleared when the lookup hands back its result.
     */
    InfoLoadTask currentTask;
    /**
     * Volatile, so a write from one thread is seen by the others. isDifferentFromLastHtml compares
     * a live stream's uri against it: an equal uri skips the stream lookup and shows the dialog
     * with empty metadata. It is saved and restored with the instance state.
     */
    volatile String lastBad7Html;
    /**
     * True when the playlist comes through the playlist manager (load or expand) rather than being
     * built in place from the resource arrays; it gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only by onCreate, and only for a fresh launch not coming from a notification. The first
     * of refreshList or onServiceConnected that sees both a playlist and the service clears it,
     * playing track 0 if the player is idle and no AutoPlayTrack was given.
     */
    private boolean autoPlayPending;
    /**
     * Set while the framework takes a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only while needRefreshAction leaves it in the menu; null before
     * the menu is created or after it is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the refresh item existed, so onCreateOptionsMenu
     * can expand the item once created; saved as "StartProgressWhenActionReady".
     */
    private boolean startProgress;
    /**
     * Whether the refresh item stays in the options menu; set when the track arrays describe an
     * expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is showing; its button and its cancel listener clear it. Being
     * saved, it makes a recreated activity reload the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. onServiceConnected can replace it with the service's matching instance,
     * and PlaylistManagerReceiver with the manager's result; it stays null until one of the
     * creation paths sets it.
     */
    private Playlist playlist;
    private AudioCacheManager cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, looked up once in onCreate and used in the share text when
     * nothing better is available.
     */
    int appNameId = -1;
    /**
     * Context action (1 ringtone, 2 notification, 3 alarm) and track position waiting behind a
     * permission prompt; -1 means none. Every callback that finishes or abandons a prompt resets
     * both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * Tints for the control icons and labels; applyToolbarColors recomputes both during onCreate
     * and again when a toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceStarting marks a bind in progress, so onStart does not bind a second time before
     * onServiceConnected sets serviceBound; onStop clears both after unbinding a bound service.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase of the current time label, flipped on each blinker tick.
     */
    private boolean currentTimeHidden = false;
    /**
     * Created with the activity, so it posts to the main thread; dialog work and lookup failures
     * are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track from the launch intent's "AutoPlayTrack" extra, -1 when absent. refreshList or
     * onServiceConnected uses it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Player connection, bound in onStart and again in playTrack when not bound, and unbound in
     * onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on each connection. It redraws the controls, resumes blinking for a paused track,
        // then settles which playlist instance the screen and the service share, and finally
        // handles any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is read from the binder's serviceRef; the steps below test it for null
            // before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls are redrawn first so the seek bar, times and title show the state of the
            // now-known service.
            refreshControls();
            // A service paused on this playlist brings back the blinking time label that marks a
            // paused track.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // A non-empty service playlist that matches ours replaces the local instance, so the
            // list and the service share one object and one current track; a service with no
            // tracks receives ours instead. A service holding some other playlist is left alone,
            // and the list keeps its own.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex goes back to 0 and auto-start is switched off here, as at
                        // every other point where this activity hands a playlist to the service.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit AutoPlayTrack from the launch intent wins over the pending auto-play
                // of track 0. Both flags are cleared so a later reconnect does not play again.
                // As in refreshList, playback already under way is not interrupted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The shuffle and repeat icons are redrawn even without a playlist, from the stored
            // modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Tells the cache service its file names, then starts CacheSyncTask so the list's cache
        // marks agree with the cache.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio371466_cache.dat");
            // The list's cache marks are brought in line with the cache.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio371466.this;
            // execute runs doInBackground off the main thread and onPostExecute back on it.
            cacheTask.execute();
        }

        // The observer reference is dropped along with the binding.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };
    // Toggles the current time label while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Ticks that arrive before setCurrentTime has looked up the label do nothing.
            if (currentTimeView != null) {
                if (currentTimeHidden) {
                    // INVISIBLE keeps the label's space, so the layout does not shift while
                    // blinking.
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });
    /**
     * Reads the service position into the seek bar and current time label, then reposts itself on
     * the seek bar every 1000 ms for as long as the service reports playing. A pause ends the
     * chain until refreshControls posts it again; onStop nulling seekBar also ends it at the next
     * tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio371466.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Negative positions are ignored. Otherwise the row is played through playTrack, which also
     * makes it the playlist's current track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called by the base class to set the layout; audio_main holds the views onCreate looks up:
     * the controls stub, the list and the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the controls bar's background as it is; the accent color is passed on
     * either way, and -1 there makes applyToolbarColors derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrantSwatch, int primaryAccentColor) {
        if (darkVibrantSwatch != -1) {
            this.toolbarSwatch = darkVibrantSwatch;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarSwatch);
            }
        }
        applyToolbarColors(primaryAccentColor);
    }

    /**
     * Wires up the controls and the list, restores dialog, menu and title state, then takes one of
     * three playlist paths: wait for a manager operation already running, ask the manager to load
     * the expandable playlist, or build the fixed playlist from resource arrays at once. Playback
     * waits for the service connection started in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio371466_activity_title);
        // The music controls come from a stub. With an inflated id of -1 (View.NO_ID) the inflated
        // view keeps the id set in its own layout; a failed inflate hides the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons need only the click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list view's
        // own size.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // appNameId starts at -1 and is looked up only once.
        if (this.appNameId == -1) {
            this.appNameId = AppInfoHelper.getAppNameResId(this);
        }
        // needRefreshList turns true when the saved state had the info dialog open or a lookup
        // pending; it drops the playlist load's maximum age to 0 below.
        boolean needRefreshList = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needRefreshList = this.showingTrackInfo;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                needRefreshList = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved status goes back on the title at once, before the service connects and
            // refreshControls decides again.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start once the service is bound; fromNotification
            // marks a launch from the player's notification, which does not auto-play track 0.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // A load or expand already running is not started again; its broadcast will deliver the
        // playlist. On a fresh create the refresh item is enabled when the track arrays describe
        // an expandable playlist, and the spinner is requested while expanding.
        if (Audio371466_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio371466_track_types, R.array.Audio371466_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            if (Audio371466_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        } else {
            // With no manager operation running, an expandable playlist is loaded from its saved
            // file. The maximum age passed is 0 when dialog state was restored and 86400000 ms (24
            // hours) otherwise; PlaylistManagerReceiver handles the reply.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio371466_track_types, R.array.Audio371466_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                refreshPlaylist((needRefreshList || this.showingTrackInfo) ? 0 : 86400000);
            } else {
                // A non-expandable playlist is built in place from the four track resource arrays,
                // with the stored shuffle and repeat modes and the class name as its id, and shown
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio371466/playlist_839204_417767_371466";
                expander = expander.withTracks(this, R.array.Audio371466_track_files, R.array.Audio371466_track_titles, R.array.Audio371466_track_descriptions, R.array.Audio371466_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the window service name; the rotation at creation is recorded.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Ads that the base class delays are loaded into the same container onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each time the activity leaves the foreground, the list's scroll position and the playlist's
     * player state and current index go to this activity's preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what the dialogs, refresh menu and title need; onCreate reads the same keys back. The
     * scroll offset is read from the view and saved only while the info dialog is up, so otherwise
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On return from the background an expandable playlist is brought up to date: an EXPANDED
     * status reruns the expansion and a SAVED status reloads the saved file with a maximum age of
     * 86400000 ms. Ads are refreshed first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio371466_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000);
            }
        }
    }

    /**
     * The lookup task is cancelled and the pending item and service reference dropped before the
     * base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Each time the menu is shown, checks the radio items matching the stored modes: shuffle on or
     * off, and repeat single, all or off, where off also covers any other value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds both services and registers the receivers each time the activity becomes visible;
     * onStop undoes each step. The player is bound with its START action and player type 0, and
     * BIND_AUTO_CREATE creates it when needed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent playerServiceIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.audio.action.START", null, this, AudioService.class);
            playerServiceIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE: binding also creates the service.
            bindService(playerServiceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only while its field is null, which onStop restores by nulling
        // the field after unregistering.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.broadcast.STATE_CHANGED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        // The playlist manager's actions carry the Audio371466 prefix, matching the prefix this
        // activity passes to the manager in its play intents.
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.Audio371466.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371466.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371466.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // The controls are redrawn now; while the service is not yet bound they show the idle
        // state until onServiceConnected redraws them.
        refreshControls();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding already, cancels the
     * cache sync, unbinds both services, unregisters the three receivers and stops the blinker.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio371466_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.blinker != null) {
            this.blinker.stop();
        }
        // Both views are looked up again on the next start; the progress updater sees the null
        // seekBar and stops rescheduling.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshMenu();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio371466_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates the list menu, pins the share item to the action bar when sharing is enabled, and
     * keeps the refresh item only when needRefreshAction is set, applying a progress request made
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                shareMenu.setShowAsAction(2);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(2);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgress) {
                updateRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handled items return true; any other item goes to the superclass, and false is returned only
     * if it declines too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent shareIntent = null;
        switch (item.getItemId()) {
            // goto_current_track only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position first, then asks the manager to rebuild the
            // playlist; the spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            // With a service track, the text is the service's now-playing text (unless empty or
            // no_track) plus the item's uri when the item shows it; otherwise it is the playlist's
            // current item through buildNowPlayingText. Example: now playing "Song" with uri U
            // gives listening_to("Song") + " U". An empty result becomes listening_to with the app
            // name.
            case R.id.share:
                String shareText = "";
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (!(currentItem == null || !currentItem.showsUri())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfoHelper.getAppName(this, this.appNameId));
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // These leave handled false, so after the mode changes the item is also offered to the
            // superclass, whose answer is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop reaches the service as a started-service command with its own stop action,
            // rather than by a method call.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Play, pause and stop go to the service as start commands. Previous and next go to the
     * service only while it plays this playlist; otherwise they move the list's current track
     * locally, so a later play starts there.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent playerServiceIntent;
            // Play first hands the service this playlist, then asks it to play the playlist's
            // current index, or 0 without a playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    playerServiceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playerServiceIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playerServiceIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
                    startService(playerServiceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    playerServiceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(playerServiceIntent);
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    playerServiceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(playerServiceIntent);
                    return;
                }
                return;
            } else if (id == R.id.prev) {
                // Previous and next without the service on this playlist only move the highlight
                // and redraw the list; with no playlist at all an error toast is shown.
                if (isPlayingThisPlaylist()) {
                    playerServiceIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    startService(playerServiceIntent);
                    return;
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    playerServiceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(playerServiceIntent);
                    return;
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between the two shuffle modes and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Group ids name the action (1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track
     * info) and the item id carries the row position, which onContextItemSelected reads back.
     * Invalid positions get no menu, and a row without an item gets no info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices isCellularPhone accepts.
            if (this.ringtoneEnabled && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the track position in the item id. An item id of -1 carries
     * no position and goes to the superclass, as do unknown groups. Known groups return true even
     * when their preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        boolean logEvent = false;
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        Intent downloadIntent;
        Intent serviceIntent;
        switch (item.getGroupId()) {
            // The three sound actions need WRITE_SETTINGS: with it, the storage permission is
            // checked next; without it, the user is sent to the system settings screen and
            // onActivityResult resumes the action.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, pos);
                        return true;
                    }
                    requestSettingsPermission(1, pos);
                    return true;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, pos);
                        return true;
                    }
                    requestSettingsPermission(2, pos);
                    return true;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, pos);
                        return true;
                    }
                    requestSettingsPermission(3, pos);
                    return true;
                }
                break;
            // Shares one row's text from buildNowPlayingText, or reports a missing item or
            // playlist.
            case 4:
                Intent sendIntent = null;
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(pos);
                        if (selectedItem != null) {
                            String shareText = buildNowPlayingText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfoHelper.getAppName(this, this.appNameId));
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            // The row becomes pendingItem and progress dialog 3 is shown; onPrepareDialog then
            // starts the lookup for that item.
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(pos);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download then play, for playable non-live tracks: a PendingIntent that plays this
            // position, carrying the playlist id, the manager's action prefix, the title and a
            // PendingIntent that reloads the saved playlist, goes with the download request,
            // either straight to the cache service or in a DOWNLOAD intent with AUTOPLAY true.
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(pos);
                    if (audioItem != null && audioItem.isPlayable() && !audioItem.source.isLive()) {
                        // Fresh request codes from PendingIntentIds.next() keep these
                        // PendingIntents apart from earlier ones, since PendingIntents with an
                        // equal intent and request code are shared.
                        int downloadPendingIntentId = PendingIntentIds.next();
                        Playlist plist = this.playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
                        if (plist != null) {
                            playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_ID", plist.id);
                        }
                        playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_MANAGER_PREFIX", Audio371466_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TITLE", itemTitle);
                        }
                        Intent loadPlaylistIntent = Audio371466_PlaylistManager.createLoadIntent(this, "Audio371466_playlist.json");
                        PendingIntent playListLoadIntent = PendingIntent.getService(this, PendingIntentIds.next(), loadPlaylistIntent, 0);
                        playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_LOAD_INTENT", playListLoadIntent);
                        PendingIntent pending = PendingIntent.getService(this, downloadPendingIntentId, playIntent, 0);
                        if (pending != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(audioItem.uri, false, true, pending);
                            } else {
                                downloadIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Download only, for playable non-live tracks, through the cache service or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(pos);
                    if (audioItem != null && audioItem.isPlayable() && !audioItem.source.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            downloadIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the group still counts as
            // handled with no effect.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(pos);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row and mark the event for logging.
            case 14:
            case 15:
                playTrack(pos);
                logEvent = true;
                break;
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    // Pause (16) and stop (17) apply only when the service plays this playlist and
                    // pos is its current track.
                    handled = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos);
                    if (handled) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    handled = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos);
                    if (handled) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            // When the row is the service's current track in this playlist, the service seeks to
            // 0. Either way setProgress2 is called with 0 for the row's uri when the cache service
            // is bound, and the list redraws after any of these changes.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    RecyclerView.Adapter adapter;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
                        handled = true;
                    } else {
                        handled = false;
                    }
                    if (handled) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(pos), 0);
                        }
                        handled = true;
                    } else {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(pos), 0);
                            handled = true;
                        } else {
                            handled = false;
                        }
                    }
                    if (handled) {
                        adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the row's cached file, directly or through a DELETE intent to
            // AudioCacheService.
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(pos);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            serviceIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        // Known groups end here as handled, whether or not they acted.
        return true;
    }

    /**
     * Dialog 2 shows the info view and closes by its button or by cancel, both clearing
     * showingTrackInfo; dialog 3 is an indeterminate progress dialog whose cancel stops the
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            // removeDialog drops dialog 3 entirely, so the next showDialog(3)
                            // builds it afresh.
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        // Each section (heading, divider, text) is GONE when its string is null or empty, and
        // VISIBLE otherwise.
        if (id == 2) {
            // Filled only while showingTrackInfo is set; a prepare without it leaves the old
            // contents.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                String titleText;
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows track_has_no_title rather than hiding the title.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText = getString(R.string.track_has_no_title);
                    } else {
                        titleText = this.trackInfoTitle;
                    }
                    textView.setText(titleText);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
                TextView trackArtist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (trackArtist != null) {
                        trackArtist.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackArtist != null) {
                        trackArtist.setText(this.trackInfoArtist);
                        trackArtist.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
                TextView trackAlbum = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (trackAlbum != null) {
                        trackAlbum.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbum != null) {
                        trackAlbum.setText(this.trackInfoAlbum);
                        trackAlbum.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
                TextView trackYear = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (trackYear != null) {
                        trackYear.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackYear != null) {
                        trackYear.setText(this.trackInfoYear);
                        trackYear.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
                TextView trackDescription = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (trackDescription != null) {
                        trackDescription.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.VISIBLE);
                }
                if (trackDescription != null) {
                    trackDescription.setText(this.trackInfoDescription);
                    trackDescription.setVisibility(View.VISIBLE);
                    // Only a shown description restores the scroll offset; the scroll is posted so
                    // it runs after the new text has been laid out.
                    final ScrollView v = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (v != null) {
                        v.post(new Runnable() {
                            @Override
                            public final void run() {
                                v.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup. Live streams use ItemListener, assets
            // AssetInfoLoader, and anything else FileInfoLoader.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live stream whose uri equals lastBad7Html skips the ItemListener lookup
                    // and opens the dialog straight away with empty metadata.
                    if (isDifferentFromLastHtml(item.uri)) {
                        this.pendingItem = item;
                        ItemListener task = new ItemListener(new Audio371466_StreamInfoListener(this, item));
                        this.currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    } else {
                        showTrackInfoAndStart(item, LoadResult.emptyMetadata());
                        return;
                    }
                }
                this.pendingItem = item;
                Audio371466_TrackTagsListener listener = new Audio371466_TrackTagsListener(this, item);
                if (item.isAsset()) {
                    AssetInfoLoader assetTask = new AssetInfoLoader(listener);
                    this.currentTask = assetTask;
                    try {
                        String url = item.uri;
                        // Asset paths are relative to the playlist folder when one is set: for
                        // folder "music" and uri "a.mp3" the asset opened is "music/a.mp3".
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        if (!(folder == null || "".equals(folder))) {
                            url = folder + "/" + url;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio371466_AssetOpenFailed(this, item));
                            return;
                        }
                        return;
                    }
                }
                FileInfoLoader rawTask = new FileInfoLoader(listener);
                this.currentTask = rawTask;
                rawTask.execute(new String[]{item.uri});
                return;
            }
            // Dialog 3 without a pending item posts Audio371466_NoPendingItem instead of starting
            // a lookup.
            if (this.handler != null) {
                this.handler.post(new Audio371466_NoPendingItem(this));
            }
        }
    }

    /**
     * The request code is the context action id set by setAsSoundWithPermission. A grant
     * (grantResults[0] == 0, PERMISSION_GRANTED) sets the pending track as the matching sound,
     * action 3 mapping to sound type 4, the alarm. The pending fields are cleared whatever the
     * outcome, even for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Marks that an instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent candidates are the class names in the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 is the return from the WRITE_SETTINGS screen. If the permission is now held
     * and an action is still pending, that action continues into the storage permission check;
     * otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingPermissionType == -1 || this.pendingPermissionTrack == -1)) {
                    setAsSoundWithPermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the service is bound, a playlist is set and the service's playlist matches it;
     * most control updates and all player broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, a device without telephony; a missing TelephonyManager
     * counts as a phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Settings.System.canWrite exists from API 23; below that the method reports true and no
     * settings prompt is shown.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Title first, then the non-empty album, artist and year in that order in parentheses, then
     * the uri when the item shows it. Examples: title T, album A, year Y give "T (A, Y)"; artist R
     * alone gives "T (R)". Without a title the uri alone is used; with neither, or a null item,
     * listening_to gets an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (item.showsUri()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved row, then settles any pending
     * auto-play once both the playlist and the service exist.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio371466));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                // listIndex is written by savePlaylistState and defaults to 0.
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean isSame = this.playlist.matches(this.audioService.getPlaylist());
                    // Auto-play starts only when the service is stopped or is paused on
                    // another playlist, so playback already under way is not interrupted.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    boolean isSameAsService = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameAsService)) {
                        playTrack(0);
                    }
                }
                // Cleared whether or not a track started, so auto-play is tried at most once per
                // creation.
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to expand the playlist from the track resource arrays and save it to the
     * JSON file afterwards. The manager's current playlist is first set to one built with the
     * path, source, modes and id but without the withTracks step onCreate uses; the refresh
     * spinner then starts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371466.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio371466_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio371466/playlist_839204_417767_371466";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio371466_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio371466_track_files);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio371466_track_titles);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio371466_track_descriptions);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio371466_track_types);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371466_playlist.json");
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Asks the manager to load the saved JSON playlist with maxAgeMilliseconds as its maximum age;
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back, and the latter starts an expansion.
     */
    private void refreshPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371466.PlaylistManager.action.LOAD", null, this, Audio371466_PlaylistManager.class);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371466_playlist.json");
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * With the service off this playlist, the bar is disabled and reset to 0:00 under the no_track
     * title with no blinking. Otherwise the bar's maximum is the duration, positions and durations
     * of -1 show 0:00, and the progress updater starts if the service is playing.
     */
    private void refreshControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            String sliderTime;
            int progress;
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title replaces the shown one only when no title view is cached
                    // or the status is missing or no_track, so an error message stays up.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    progress = this.audioService.getPosition();
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        sliderTime = TimeFormat.format(progress);
                    } else {
                        this.seekBar.setProgress(0);
                        sliderTime = "0:00";
                    }
                    setCurrentTime(sliderTime);
                    progress = this.audioService.getDuration();
                    if (progress != -1) {
                        sliderTime = TimeFormat.format(progress);
                    } else {
                        sliderTime = "0:00";
                    }
                    setTotalTime(sliderTime);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener goes on at each refresh. Only user drags seek, and only while the
                // service plays this playlist, but the label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormat.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so the slot is set before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371466.PlaylistManager.action.SAVE", null, this, Audio371466_PlaylistManager.class);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371466_playlist.json");
        Audio371466_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * When both buttons exist exactly one is visible: pause only while isPlaying is true and the
     * service plays this playlist, play otherwise. Buttons are looked up on demand in case they
     * were not found in onCreate.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        if (this.audioService == null || !isPlaying || !isPlayingThisPlaylist()) {
            showPause = false;
        } else {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sequential shows the plain shuffle icon in the inactive tint; shuffle keeps the current icon
     * and takes the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local and the service playlists, redraws the icon, stores the mode
     * under PLAYLIST_MODE and toasts any message. Switching to SHUFFLE reorders the local
     * playlist; the service's playlist is reordered when there is no local one or when
     * hasSameOrder reports false against it.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!servicePlaylist.hasSameOrder(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newShuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newShuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, ALL_TRACKS the plain icon ending in the active tint; any other value gets the
     * OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            int color;
            switch (mode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int activeStatusIconColor = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    v.setColorFilter(activeStatusIconColor);
                    color = this.activeColor;
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon, stores the mode
     * under REPEAT_MODE and toasts any message.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newRepeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIndicator(newRepeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newRepeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored name wins, read with OFF as its default, so the playlist and service fallbacks
     * apply only when no preferences object comes back. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is no RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same order as getRepeatMode: the PLAYLIST_MODE preference with SEQUENTIAL as default, then
     * the playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's player state name
     * and current index when there is a playlist, in this activity's own preferences.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The modes live in this named file, apart from getPreferences' per-activity file that holds
     * the list position and current track.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.PelnoNia.DJHappyAjalahMp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Collapses the refresh item's action view when the item exists and forgets any pending
     * progress request.
     */
    void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgress = false;
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise startProgress holds the
     * request until onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        boolean waitForCreate;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            waitForCreate = false;
        } else {
            waitForCreate = true;
        }
        this.startProgress = waitForCreate;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stopping also forces the label visible, since a blink may have left it hidden; without a
     * label the blinker is left running.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back to zero, looking the bar up again if onStop cleared it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds another instance that matches treats as this playlist,
                // the playing position is carried over into newPlaylist. A service playing some
                // other playlist is left alone, and the method returns without handing it
                // anything.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // If the service's current index does not hold the item it is playing, that
                    // item is looked up in newPlaylist, first as an item and then by uri. Example:
                    // the service plays X, its index 3 holds Y, and X sits at 5 in newPlaylist, so
                    // 5 becomes current. Not found gives -1, which isValidIndex rejects.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // newPlaylist takes over the service's playback state.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, which then receives newPlaylist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service and a non-empty path whose file, at the cache service's
     * path for it, exists.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    /**
     * statusText is stored even when the title view cannot be found, so it is saved and compared
     * later.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (4) through SetRingtoneService.
     * External storage must be mounted, a track must exist at the index, live streams are refused,
     * and a ringtone is refused without telephony; each refusal shows a toast. The service gets
     * the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem selectedItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isCellularPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Names sound types 1, 2 and 4 for toasts; any other id throws IllegalArgumentException. Every
     * caller in this class passes one of the three.
     */
    private String getSoundTypeName(int id) {
        switch (id) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + id);
        }
    }

    /**
     * Records the pending action, then checks WRITE_EXTERNAL_STORAGE (0 is PERMISSION_GRANTED).
     * Without it, a rationale dialog leads to the request or the request goes out directly, with
     * the action id as request code for onRequestPermissionsResult. With it, the action runs at
     * once: 1 ringtone, 2 notification, 3 alarm as sound type 4.
     */
    private void setAsSoundWithPermission(int actionId, int trackIndex) {
        this.pendingPermissionType = actionId;
        this.pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE; any other button abandons the
                            // action.
                            case -1:
                                ActivityCompat.requestPermissions(Audio371466.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, actionId);
            return;
        }
        switch (actionId) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Explains why WRITE_SETTINGS is needed; yes opens the system screen for this package with
     * request code 50, while no or cancel drops the pending action.
     */
    private void requestSettingsPermission(int actionId, int trackIndex) {
        this.pendingPermissionType = actionId;
        this.pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.PelnoNia.DJHappyAjalahMp3"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * One listener serves yes and no and tells them apart by its button value.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Without metadata the title is the item's own and the stream section is empty. With it, the
     * song title follows a blank line, e.g. "Radio" and "Tune" give "Radio", two line separators,
     * "Tune", and the stream section lists status, current and unique listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are cleared, hiding those sections.
     */
    private void showTrackInfo(AudioItem item, LoadResult metadata) {
        String trackComment;
        // emptyMetadata is compared by identity with the instance LoadResult.emptyMetadata()
        // returns.
        if (metadata == null || metadata == LoadResult.emptyMetadata()) {
            this.trackInfoTitle = item.title;
            trackComment = "";
        } else {
            String newline = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            StringBuilder stringBuilder = new StringBuilder();
            // online is an int, and any non-zero value counts as online.
            int statusResId = metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            stringBuilder.append(getString(statusResId));
            stringBuilder.append(newline);
            stringBuilder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
            stringBuilder.append(newline);
            stringBuilder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            stringBuilder.append(newline);
            stringBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
            stringBuilder.append(newline);
            stringBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackComment = stringBuilder.toString();
        }
        this.trackInfoShoutcast = trackComment;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then on the main thread replaces the progress
     * dialog with the info dialog, filled from the item and metadata and scrolled to the top.
     */
    void showTrackInfoAndStart(final AudioItem item, final LoadResult metadata) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    showTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * New track info opens the dialog scrolled to the top.
     */
    void refreshTrackInfoFields() {
        this.trackInfoScrollY = 0;
    }

    /**
     * The finished lookup is forgotten, so onSaveInstanceState no longer saves it as pending.
     */
    void dismissLoadingState() {
        this.currentTask = null;
        this.pendingItem = null;
    }

    /**
     * One toast is reused; each message replaces its text and shows it again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBad7Html; a null uri counts as not different.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(this.lastBad7Html);
    }

    /**
     * With -1, the active color becomes the toolbar theme's text color when that theme resolves;
     * otherwise the given accent is used. The inactive color is the theme's tint of the active
     * one, or the active one itself. The labels and the play, pause, prev and next icons get the
     * active color, the mode icons the inactive one.
     */
    private void applyToolbarColors(int primaryAccentColor) {
        int theme_id = 0;
        if (primaryAccentColor == -1) {
            theme_id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme_id != 0) {
                primaryAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeWrapper(this, theme_id));
                this.activeColor = primaryAccentColor;
            }
        } else {
            this.activeColor = primaryAccentColor;
        }
        this.inactiveColor = this.activeColor;
        int tintThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (tintThemeId != 0) {
            this.inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getThemeWrapper(this, tintThemeId), this.activeColor);
        }
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
    }

    /**
     * The lower-cased type name plus "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Makes index current in the playlist and, when the adapter has an item there and the service
     * exists, hands the service this playlist and sends PLAY with that index. trackTitleView is
     * dropped so the title is looked up again. An unbound service is bound with the same intent;
     * otherwise the controls are redrawn at once.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", index);
            startService(playIntent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshControls();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED replace the local playlist with the manager's, apply the stored modes,
     * sync the service and redraw; NOT_LOADED starts an expansion, and an expanding error stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.PelnoNia.DJHappyAjalahMp3.Audio371466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService turns false when there is no service or the service holds a
                // non-null playlist that does not match the current one; in that case the
                // hand-over below is skipped and the service keeps what it plays.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // The stored modes are read before the swap, so the new playlist takes them over
                // instead of keeping its own.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio371466_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded playlist is saved back through the manager; afterwards the controls
                    // are redrawn and blinking resumes for a paused track.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // With no saved playlist to load, it is built by expansion instead.
            if ("com.PelnoNia.DJHappyAjalahMp3.Audio371466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.PelnoNia.DJHappyAjalahMp3.Audio371466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio371466_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                hideRefreshMenu();
                return;
            }
            // Of the error statuses, only ERROR_EXPANDING has an effect here: it stops the refresh
            // spinner.
            if (!"com.PelnoNia.DJHappyAjalahMp3.Audio371466.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.PelnoNia.DJHappyAjalahMp3.Audio371466.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            return;
                        default:
                            return;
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
     * Player broadcasts update the screen only while the service plays this playlist; all others
     * are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.STATE");
                intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
                // Preparing shows the service's title and the pause button at 0:00; Stopped resets
                // progress and blanks the title; Playing redraws the whole bar; Paused shows play
                // and starts blinking. The list redraws after each state change.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only while it shows something other than no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position broadcasts move the bar and label directly, between the updater's ticks.
            if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
                return;
            }
            // Empty now-playing text becomes no_track; real text is blanked while the service is
            // stopped and a status other than no_track is shown.
            if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Error broadcasts put their message in the title; TRACK_CHANGED changes nothing here.
            if (!"com.PelnoNia.DJHappyAjalahMp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.PelnoNia.DJHappyAjalahMp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the activity's fields from its background
         * thread.
         */
        Audio371466 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist and a bound cache service nothing is checked and the result is
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownload();
                // With the player bound, the current item is the service's item when it plays this
                // playlist, and AudioItem.empty() otherwise.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentItem);
                            // Only tracks the cache service reports as downloaded are checked
                            // against the disk and the cache setting.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is cleared when caching is off or
                                    // the file is gone.
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads restart when auto-download is on, for playable
                                // non-live tracks only.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isPlayable() && !trackItem.source.isLive()) {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change in any other
                            // state.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the downloaded flags and states are reconciled; play
                    // marks stay as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // changed tells onPostExecute whether the list must redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when some mark changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
