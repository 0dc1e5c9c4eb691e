/*
 * Runs a playlist screen for audio tracks: it builds or loads a Playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, previous and next to a bound AudioService as
 * startService intents. onStart binds the audio service and an AudioCacheService and registers
 * three local broadcast receivers, and onStop unbinds and unregisters them, so the service fields
 * are usable only between those two calls. A playlist comes either straight from string-array
 * resources or, when expandable, from Audio371473_PlaylistManager, which replies through
 * broadcasts that PlaylistManagerReceiver handles. Shuffle and repeat choices are stored in shared
 * preferences and applied to both the activity's playlist and the service's copy. Context-menu
 * actions set a track as ringtone, notification or alarm sound after permission checks, show a
 * track-info dialog filled by background loaders, share a description, or manage cached downloads.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * The activity is its own click listener for the transport buttons and also the adapter's
 * item-click and context-menu listener, which is why refreshPlaylistView passes this three times
 * to the PlaylistAdapter constructor.
 */
public class Audio371473 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Item whose track info is being fetched. onContextItemSelected sets it before showing dialog
     * 3, onPrepareDialog reads it to choose a loader, showTrackInfo clears it, and
     * onSaveInstanceState stores it under "GettingTrackInfo" so a recreated activity can resume
     * the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running track-info loader, if any. It is cancelled when the progress dialog is cancelled
     * and in onDestroy, and cleared by showTrackInfo once a result is shown.
     */
    InfoLoadTask currentDialogTask;
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet looked up; onCreate fills it from AppInfoHelper, and it is used to name the
     * app in share text when no track description is available.
     */
    int appNameId = -1;
    private int toolbarColor;
    /**
     * Request code of a pending "set as sound" action (0x01 ringtone, 0x02 notification, 0x03
     * alarm) or -1 when none is pending. It survives the permission dialog and the system
     * write-settings screen so the action can resume in onRequestPermissionsResult or
     * onActivityResult.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position the pending sound action applies to, paired with permissionRequestCode;
     * both are reset to -1 together on every completion, refusal or cancel path.
     */
    private int permissionTrackIndex = -1;
    /**
     * Cache reconciliation task started each time the cache service connects; onStop cancels it so
     * it does not outlive the binding.
     */
    private CacheUpdateTask currentTask;
    /**
     * Last text put into the track-title view, kept even when the view is missing so it can be
     * saved in the instance state and compared against the no-track placeholder.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * Replaced from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Tint for playback controls and time labels; applyColorTheme overwrites this starting value.
     */
    private int defaultColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their non-default states; applyColorTheme
     * derives it from defaultColor through the toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    private AudioService audioService;
    /**
     * True from onServiceConnected until the connection drops or onStop unbinds.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued so onStart does not bind a second time while the first
     * connection is still pending; onStop clears it with serviceBound.
     */
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Current phase of the blinking current-time label; each blink tick shows or hides the label
     * and flips this flag.
     */
    private boolean blinkVisible = false;
    private TextView timeCurrentView;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Created on the thread that constructs the activity, so runnables posted from loader
     * callbacks run on that thread and may touch views and dialogs.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * by whichever of onServiceConnected or refreshPlaylistView first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Marked volatile. The live-item loader's error callback stores its message here, and
     * isNewHtml compares an item's uri against it before a live item's info is fetched; it is also
     * saved and restored with the instance state.
     */
    volatile String lastBad7Html;
    private TextView timeTotalView;
    /**
     * Whether the track resources describe a playlist that must be expanded by the playlist
     * manager; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a first launch that did not come from a notification; it lets the first track
     * start automatically once, then is cleared.
     */
    private boolean shouldAutoPlay;
    private View trackInfoView;
    /**
     * Set true when the activity hands over a non-configuration instance and false again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Scroll offset of the track-info dialog, read from its ScrollView in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields are the texts shown by dialog 2. showTrackInfo fills them,
     * onPrepareDialog copies them into the dialog's views, and the instance state saves and
     * restores them so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private AudioServiceReceiver audioServiceReceiver;
    private TextView trackTitleView;
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu replays the animation and startRefreshAnimation clears the flag.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean needRefreshAction;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheManager progressDialog;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while dialog 2 is meant to be visible; both of the dialog's dismiss paths clear it, and
     * onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Connection to the playback service. On connect it reconciles the activity's playlist with
     * the one the service already holds, possibly starts automatic playback, and updates the
     * controls.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder must be a ServiceBinder or the cast throws ClassCastException; the
            // service comes from the reference it holds, which is why audioService is null-checked
            // below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar, times and buttons first, so the screen reflects what the
            // service is already doing before any playlist is exchanged.
            refreshPlaybackUi();

            // A paused service playing this playlist makes the current-time label blink as the
            // paused cue.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinkTimer();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // Adopting the service's own instance makes the activity and the service share
                    // one Playlist object, so index and state changes made by either are seen by
                    // both.
                    if (playlist.matches(audioServicePlaylist)) {
                        // The audio service is currently playing this playlist (or one
                        // identical to it)
                        playlist = audioServicePlaylist;
                        // The same reset of startIndex and autoStart follows every place in this
                        // class that gives the service a playlist or tells it to pause or stop.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // switch it over to using the playlist from the service
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // Nothing is currently playing; make sure the audio service
                    // starts out with this playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // autoPlayTrack from the launching intent takes priority over autoplaying track 0.
                // Both are cleared so playback starts only once. This only runs when a playlist
                // already exists; a playlist that arrives later is handled in refreshPlaylistView.
                // As there, playback already under way is not interrupted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }

            // Brings the shuffle and repeat icons in line with the stored modes now that the
            // service is connected.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is reset; audioService keeps its last value until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Same binder contract as the audio connection: a binder that is not a ServiceBinder
            // fails the cast.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheServiceBound = true;
            // The cache service is pointed at its data files before the reconciliation task
            // starts, so the task sees loaded cache entries.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio371473_cache.dat");

            // A fresh task is created on every connection because an AsyncTask runs only once;
            // owner must be set before execute since doInBackground reads the playlist and both
            // services through it.
            currentTask = new CacheUpdateTask();
            currentTask.owner = Audio371473.this;
            currentTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // progressDialog is dropped with the binding.
            cacheServiceBound = false;
            progressDialog = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; startBlinkTimer starts
     * the ticks and startBlinking or onStop stop them.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // timeCurrentView stays null until setCurrentTimeText first looks it up, so ticks
            // before that do nothing.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current-time label to the service's position, then reschedules itself
     * one second later while the service is playing; the chain ends once playback stops or onStop
     * clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentMillisecs = audioService.getPosition();

                    // A position of -1 means the service has none, so the label shows "0:00".
                    if (currentMillisecs != -1) {
                        seekBar.setProgress(currentMillisecs);

                        String currentTimeText = TimeFormat.format(currentMillisecs);
                        setCurrentTimeText(currentTimeText);
                    } else {
                        seekBar.setProgress(currentMillisecs);
                        String currentTimeText = "0:00";
                        setCurrentTimeText(currentTimeText);
                    }

                    if (audioService.isPlaying()) {
                        // continue updating every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track. With title "Song", album "Live" and artist "Band" it yields
     * "Song (Live, Band)"; album, year and artist appear in that order, joined by ", ", inside one
     * pair of parentheses. Items that show their uri get it appended after a space; an item
     * without a title falls back to its uri. The result always goes through the listening_to
     * string, even when the description is empty.
     */
    private String describeItem(final AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String trackAlbum = item.album;
                String trackYear = item.year;
                String trackArtist = item.artist;

                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;

                if (haveAlbum || haveYear || haveArtist) {
                    // The parentheses are added only when at least one of album, year or artist is
                    // non-empty, so a bare title stays unchanged.
                    title += " (";

                    if (haveAlbum) {
                        title += trackAlbum;

                        if (haveYear) {
                            title += ", " + trackYear;
                        }

                        if (haveArtist) {
                            title += ", " + trackArtist;
                        }
                    } else if (haveYear) {
                        title += trackYear;

                        if (haveArtist) {
                            title += ", " + trackArtist;
                        }
                    } else if (haveArtist) {
                        title += trackArtist;
                    }

                    title += ")";
                }

                if (item.showsUri()) {
                    String description = item.uri;
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += description;
                }

                itemDescription = title;
            } else {
                String description = item.uri;
                if (description != null && description.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
     * The code and index are stored first so that, when the method has to ask for permission and
     * return early, onRequestPermissionsResult can finish the action. When permission is already
     * granted it maps 0x01, 0x02 and 0x03 to the matching RingtoneManager type and clears the
     * pending fields.
     */
    private void setSoundWithPermission(final int permissionRequestCode, final int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        permissionTrackIndex = trackIndex;

        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms in a dialog
            // before the permission request; refusing or cancelling that dialog drops the pending
            // action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The stored request code is passed through so
                            // onRequestPermissionsResult can tell which sound type was asked for.
                            ActivityCompat.requestPermissions(
                                Audio371473.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                Audio371473.this.permissionRequestCode);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            Audio371473.this.permissionRequestCode = -1;
                            Audio371473.this.permissionTrackIndex = -1;
                            break;
                        }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio371473.this.permissionRequestCode = -1;
                        Audio371473.this.permissionTrackIndex = -1;
                    }
                });

                return;
            }

            // No rationale is needed, so permission is requested directly; the pending fields stay
            // set for the result callback.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
            return;
        }

        switch (permissionRequestCode) {
        case 0x01: { // Requested ringtone
            setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        }

        case 0x02: { // Requested notification sound
            setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        }

        case 0x03: { // Requested alarm sound
            setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }

        default:
            break;
        }

        // Cleared only after the sound was requested, so an unknown code also leaves nothing
        // pending.
        this.permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer arrives
     * through PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist; maxAgeMillisecs is passed through to the manager unchanged.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        final Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371473.PlaylistManager.action.LOAD", null, this, Audio371473_PlaylistManager.class);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371473_playlist.json");
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Shows the loader result in dialog 2. The pending fields are cleared at once, but the dialog
     * work is posted to mainHandler because the loader callbacks that call this may not run on the
     * UI thread. Artist, album and year are reset to empty so their sections stay hidden; only the
     * title, stream status and item description are shown.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        currentDialogTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog before the info dialog is shown, so
                    // onCreateDialog builds dialog 3 afresh next time.
                    removeDialog(3);

                    String shoutcastInfo;
                    // Compared by reference against LoadResult.emptyMetadata(), the value the
                    // file, asset and error paths pass in; any other result counts as stream
                    // metadata.
                    if (result != null && result != LoadResult.emptyMetadata()) {
                        String newLine = System.getProperty("line.separator");

                        // With item title "Radio" and song title "Tune" the title reads "Radio", a
                        // blank line, then "Tune"; an empty song title leaves just "Radio".
                        trackInfoTitle = (result.getSongTitle().length() > 0) ? (item.title + newLine + newLine + result.getSongTitle()) : item.title;
                        // Five lines: online or offline status chosen by online != 0, then current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcastInfo =
                            getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The sequential state (and any other value) uses the shuffle icon with activeColor, while
     * shuffle on uses defaultColor. A null mode makes the switch throw NullPointerException.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode order) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (order) {
            case SEQUENTIAL: {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case SHUFFLE: {
                shuffleIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default: {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, shuffling
     * each when the mode is SHUFFLE, then updates the icon, stores the mode and shows the optional
     * toast. A null or empty toastText shows nothing, which the options-menu paths rely on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode order, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service playlist may be the same object as the activity's when onServiceConnected
        // adopted it.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldCalculateOrder = true;

                if (playlist != null) {
                    // Skips a second shuffle when hasSameOrder reports that the service playlist is
                    // the one already shuffled above.
                    shouldCalculateOrder = !servicePlaylist.hasSameOrder(playlist);
                }

                if (shouldCalculateOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(order);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant name. getShuffleMode reads it back with valueOf, so
                // renaming a ShuffleMode constant makes a stored value throw
                // IllegalArgumentException.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the repeat icon in activeColor, ONE_TRACK the repeat-one icon in defaultColor,
     * ALL_TRACKS the repeat icon in defaultColor; any other value falls back to the OFF look.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
            case OFF: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ONE_TRACK: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ALL_TRACKS: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // setColorFilter keeps only the last filter set, so the icon ends up tinted with
                // defaultColor in SRC_IN mode.
                repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default: {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * Applies a repeat mode through the service's setter and to the activity's playlist, updates
     * the icon, stores the mode name under "REPEAT_MODE" (read back by getRepeatMode with valueOf)
     * and shows the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of the play and pause buttons is visible. The buttons are looked up once and
     * cached; with isPlaying true but the service on another playlist, the play button is shown.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Only show as playing when the service plays the displayed playlist
        final boolean wasPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (wasPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (wasPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise asks the
     * service for the file's full path and checks that it exists on disk. CacheUpdateTask calls
     * this from its background thread.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null value that differs from lastBad7Html, so while that field is null
     * every non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Used when the app cannot modify system settings. The pending code and index are stored, then
     * a confirmation dialog opens the system write-settings screen for this package with request
     * code 50; onActivityResult rechecks the permission and resumes the action. Refusing or
     * cancelling clears the pending fields.
     */
    private void requestWriteSettings(final int permissionRequestCode, final int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.PelnoNia.DJHappyAjalahMp3"));
                    startActivityForResult(intent, 50);
                    break;
                }

                case DialogInterface.BUTTON_NEGATIVE:
                default: {
                    Audio371473.this.permissionRequestCode = -1;
                    Audio371473.this.permissionTrackIndex = -1;
                    break;
                }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Audio371473.this.permissionRequestCode = -1;
                Audio371473.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Gives the service a newly loaded playlist while keeping its place. When the service holds a
     * different playlist that does not match the new one, the method returns without touching the
     * service. Otherwise the current index is carried over: the service's index when it still
     * points at the service's current item, else the position of that item in the new list,
     * searched by item and then by uri. For example, an item that moved from index 4 to index 6
     * makes 6 the new index.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            // Searching by uri finds the track even when the new list holds a
                            // different AudioItem instance for it.
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the new playlist reports the service's state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text shows nothing; the single Toast is created lazily with empty text and
     * reused for every message.
     */
    private void showToast(String stringValue) {
        if (stringValue != null && stringValue.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(stringValue);
                toast.show();
            }
        }
    }

    /**
     * Sets defaultColor and activeColor and tints the playback controls with them. A color of -1
     * means derive the color from the toolbar theme's text color; since -1 is also the value of
     * opaque white, that color always takes the derive path. When no toolbar theme exists,
     * defaultColor keeps its previous value. Called from onCreate with -1 and from
     * onToolbarSwatchReady with the swatch color.
     */
    private void applyColorTheme(int color) {
        // Without a sample color, derive one from the toolbar theme
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeWrapper(this, toolbarTheme));
                defaultColor = color;
            }
        } else {
            defaultColor = color;
        }

        // activeColor starts equal to defaultColor and becomes the toolbar theme's tint of it when
        // that theme exists.
        activeColor = defaultColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemeWrapper(this, toolbarTheme);
            activeColor = ThemeUtils.getTintColor(toolbarContext, defaultColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        // Show indicators
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultColor);
        }
    }

    /**
     * Negative positions are ignored; any other position starts that track through playTrack,
     * which sets it as the playlist's current index.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Each entry's group id selects the action in onContextItemSelected
     * and its item id carries the track position: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. The ringtone entry appears only when the device has telephony, and an out-of-range
     * position leaves the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio371473_activity_title);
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
        // Delegates to the shared static helper with the "material" style name.
        return Audio371473.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettings. If
     * the permission is now granted and an action is pending, the storage-permission step runs; if
     * not, the pending action is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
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
     * Routes control taps by view id. Play gives the service this activity's playlist and starts
     * it at the playlist's current index (0 when there is no playlist); pause and stop go straight
     * to the service. Previous and next go through the service only when it holds a matching
     * playlist, otherwise they move the local cursor and redraw the list.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Starting playback with this activity's current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    startIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode rather
                // than the icon.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                    break;
                }
            }
        }
    }

    /**
     * Handles the per-track menu. The item id is the track position set in onCreateContextMenu and
     * the group id picks the action; ids of -1 and unknown groups go to the superclass. Every
     * handled group returns true even when its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedPage = item.getItemId();
        if (selectedPage == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
        case 6: { // Track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(selectedPage);
                if (selectedItem != null) {
                    selectedItem.source.isLive();
                    pendingItem = selectedItem;
                    // Showing dialog 3 makes onPrepareDialog start the loader that matches
                    // pendingItem.
                    showDialog(3);
                }
            }
            return true;
        }

        // The write-settings check comes first; the storage-permission check follows inside
        // setSoundWithPermission.
        case 1: { // Set as ringtone
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(0x01, selectedPage);
                } else {
                    requestWriteSettings(0x01, selectedPage);
                }
            }
            return true;
        }

        case 2: { // Set as notification sound
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(0x02, selectedPage);
                } else {
                    requestWriteSettings(0x02, selectedPage);
                }
            }
            return true;
        }

        case 3: { // Set as alarm sound
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(0x03, selectedPage);
                } else {
                    requestWriteSettings(0x03, selectedPage);
                }
            }
            return true;
        }

        case 4: { // Share
            if (shareMenuEnabled) {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(selectedPage);
                    if (selectedItem != null) {
                        // describeItem goes through the listening_to string, so the empty-message
                        // fallback to the app name is reached only if that formatting yields an
                        // empty string.
                        String message = describeItem(selectedItem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameId));
                        }

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(shareIntent);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }

        // Download and play: builds a PLAY intent for the service carrying the track index,
        // playlist id, manager action prefix, optional title and a pending load intent for the
        // playlist file, wraps it in a PendingIntent, and hands that to the cache service so
        // playback starts once the download ends. Live or unplayable items are skipped.
        case 11: { // Download and play
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(selectedPage);
                if (selectedItem != null && selectedItem.isPlayable() && !selectedItem.source.isLive()) {
                    // PendingIntentIds.next supplies a new request code for each PendingIntent, so
                    // this one and the load intent below are not merged with earlier ones that
                    // have equal intents.
                    int requestCode = PendingIntentIds.next();
                    Playlist currentPlaylist = playlist;
                    String title = selectedItem.title;

                    Intent playIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", selectedPage);
                    playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_MANAGER_PREFIX", Audio371473_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio371473_PlaylistManager.createLoadIntent(this, "Audio371473_playlist.json");
                    playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));

                    PendingIntent startPlaybackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (startPlaybackIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(selectedItem.uri, false, true, startPlaybackIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY_INTENT", startPlaybackIntent);
                        startService(downloadIntent);
                    }

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            return true;
        }

        // Download only: the bound cache service is used directly, else a DOWNLOAD intent with
        // AUTOPLAY false is sent; live or unplayable items are skipped.
        case 12: { // Download
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(selectedPage);
                if (selectedItem != null && selectedItem.isPlayable() && !selectedItem.source.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(selectedItem.uri);
                        return true;
                    }

                    Intent downloadIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", selectedItem.uri);
                    downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            return true;
        }

        case 13: { // Cancel download
            if (playlist != null && audioCacheService != null) {
                AudioItem selectedItem = playlist.getItem(selectedPage);
                if (selectedItem != null) {
                    audioCacheService.cancelDownload(selectedItem.uri);
                }
            }
            return true;
        }

        case 14:
        case 15: {
            playTrack(selectedPage);

            getEventPrefix();
            getActivityTitleForAnalytics();
            return true;
        }

        // Pause and stop act only when the service holds a matching playlist whose current index
        // is the selected row, so a menu on another row does nothing.
        case 16: { // Pause
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPage)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            return true;
        }

        case 17: { // Stop
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPage)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            return true;
        }

        // Resets a track to its start. For the service's current track it seeks to 0 and also
        // clears the stored progress; for any other track only the cache service's stored progress
        // is cleared. The list is redrawn only when something changed.
        case 18: { // Reset track position
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPage)) {
                    // Reset track to beginning
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(selectedPage), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(selectedPage), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        }

        // Delete download uses the bound cache service when it is available, otherwise starts it
        // with a DELETE intent for the item's uri.
        case 19: { // Delete download
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(selectedPage);
                if (selectedItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(selectedItem.uri);
                        return true;
                    }

                    Intent deleteIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", selectedItem.uri);
                    startService(deleteIntent);
                    return true;
                }
            }
            return true;
        }

        default: {
            return super.onContextItemSelected(item);
        }
        }
    }

    /**
     * Sets up the screen in order: local broadcasts, toolbar title, the inflated control bar and
     * its click listeners, the list, restored state, intent extras, then the playlist source.
     * Service binding waits until onStart, so audioService is still null when the playlist is
     * first shown here.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio371473_activity_title);

        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) keeps the id the inflated layout already has, so
            // findViewById(R.id.music_controls) in onToolbarSwatchReady still finds the control
            // bar.
            controlsViewStub.setInflatedId(-1);

            if (controlsViewStub.inflate() == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; a missing list would throw NullPointerException
        // here.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameId as unset.
        if (appNameId == -1) {
            appNameId = AppInfoHelper.getAppNameResId(this);
        }

        // These locals shadow the fields of the same name and decide below whether the playlist
        // load should use a zero maximum age.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A first launch from the app gives true, while a recreation or a launch with
        // "fromNotification" gives false, so returning from the notification never restarts
        // playback.
        shouldAutoPlay = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its saved file (24-hour
        // maximum age, or 0 while a track-info dialog was showing or loading); any other playlist
        // is built at once from the resource arrays with the stored modes and shown.
        if (!Audio371473_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio371473_track_types, R.array.Audio371473_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillisecs = 86400000; // 24 hours
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillisecs = 0;
                }

                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio371473/playlist_839204_417767_371473";
                Playlist.PlaylistExpander loadedExpander = expander.withTracks(
                    this, R.array.Audio371473_track_files, R.array.Audio371473_track_titles,
                    R.array.Audio371473_track_descriptions, R.array.Audio371473_track_types
                );

                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.playlistId = getClass().getName();

                playlist = loadedExpander.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is already busy and its result will arrive as a broadcast; the flags are
            // recomputed only on a first launch because a recreated activity restored them above.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio371473_track_types, R.array.Audio371473_track_files);
                playlistExpandable = needRefreshAction;
            }

            // The animation stays pending until the options menu exists.
            if (Audio371473_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyColorTheme(-1);
    }

    /**
     * Dialog 2 is the track-info dialog; its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the running loader and removes the dialog, so the next showDialog(3) recreates
     * it.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        switch (dialogId) {
        case 2: { // Track info dialog
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            return builder.setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        }

        case 3: { // Getting track info progress dialog
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    // Only a running loader is cancelled; cancelling with no loader leaves
                    // pendingItem as it is.
                    if (currentDialogTask != null) {
                        currentDialogTask.cancel(true);
                        currentDialogTask = null;
                        pendingItem = null;

                        removeDialog(3);
                    }
                }
            });

            return progress;
        }

        default:
            return super.onCreateDialog(dialogId);
        }

    }

    /**
     * Share is forced into the toolbar when enabled. The refresh item is kept only for expandable
     * playlists; if an animation was requested earlier, it starts now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the loader here stops its callbacks from calling showTrackInfo after the activity
     * is gone.
     */
    @Override
    protected void onDestroy() {
        if (currentDialogTask != null) {
            // Make sure we stop the InfoLoadTask if it is active (since it holds a reference to the activity)
            currentDialogTask.cancel(true);
            currentDialogTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Each choice either acts and reports handled or falls through to the superclass. The shuffle
     * choices apply the mode but still report unhandled, so the superclass also sees them; repeat
     * choices are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
            break;
        }

        case R.id.refresh: {
            savePlaylistPosition();
            expandPlaylist();

            getEventPrefix();
            getActivityTitleForAnalytics();

            handled = true;
            break;
        }

        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        }

        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        }

        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        }

        case R.id.share: {
            String message = "";

            // With a track in the service, the share text is the now-playing text (skipping the
            // no-track placeholder) plus the item's uri when it shows one; without one it
            // describes the activity's current item, and if all of that is empty it names the app.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showsUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                message = describeItem(currentItem);
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(shareIntent);
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off: {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

            handled = false;
            break;
        }

        case R.id.shuffle_mode_on: {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

            handled = false;
            break;
        }

        case R.id.stop: {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        }

        default: {
            handled = false;
            break;
        }
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the list position and playback state while the activity can still be killed without
     * onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Dialog 2 gets its title plus one section each for artist, album, year, stream status and
     * description; a section's heading, divider and text are shown only when its text is
     * non-empty. Dialog 3 picks a loader for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
        case 2: { // Track info dialog
            String artist;
            String description;
            View viewGroup;

            if (showingTrackInfo && trackInfoView != null) {
                TextView text;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // artist tag section
                viewGroup = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                artist = trackInfoArtist;

                if (artist != null && artist.length() > 0) {
                    if (viewGroup != null) {
                        viewGroup.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(artist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewGroup != null) {
                        viewGroup.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // album tag section
                viewGroup = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                description = trackInfoAlbum;

                if (description != null && description.length() > 0) {
                    if (viewGroup != null) {
                        viewGroup.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(description);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewGroup != null) {
                        viewGroup.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // year tag section
                viewGroup = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                description = trackInfoYear;

                if (description != null && description.length() > 0) {
                    if (viewGroup != null) {
                        viewGroup.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(description);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewGroup != null) {
                        viewGroup.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // shoutcast metadata section
                viewGroup = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                description = trackInfoShoutcast;

                if (description != null && description.length() > 0) {
                    if (viewGroup != null) {
                        viewGroup.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(description);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewGroup != null) {
                        viewGroup.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // description tag section
                viewGroup = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                description = trackInfoDescription;

                if (description != null && description.length() > 0) {
                    if (viewGroup != null) {
                        viewGroup.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(description);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog's views are laid out;
                            // before layout the content has no height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewGroup != null) {
                        viewGroup.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }

        // Picks a loader by item kind. Live items are fetched by uri with ItemListener unless the
        // uri equals lastBad7Html, in which case empty metadata is shown at once; bundled assets
        // are read through an asset file descriptor; other items by uri with FileInfoLoader. Every
        // route ends in showTrackInfo, which removes this dialog.
        case 3: { // Getting track info progress dialog
            // Copied into a final local so the callbacks and posted runnables below keep the item
            // even after showTrackInfo or onDestroy clears the field.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.source.isLive()) {
                    if (isNewHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;

                        // onError records the message and shows nothing, so the progress dialog
                        // stays until the user cancels it.
                        ItemListener.TrackCallback callback = new ItemListener.TrackCallback() {
                            @Override
                            public final void onError(String message, int code) {
                                // The failed uri is remembered, so isNewHtml skips its fetch next time.
                                lastBad7Html = message;
                            }

                            @Override
                            public final void onLoaded(final LoadResult result) {
                                showTrackInfo(pendingItem, result);
                            }
                        };

                        ItemListener task = new ItemListener(callback);
                        currentDialogTask = task;

                        task.execute(new String[] { pendingItem.uri });
                        return;
                    }

                    showTrackInfo(pendingItem, LoadResult.emptyMetadata());
                    return;
                }

                this.pendingItem = pendingItem;

                // The TrackInfo is not used; file and asset items show only their title and
                // description.
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo info) {
                        showTrackInfo(pendingItem, LoadResult.emptyMetadata());
                    }
                };

                // Bundled assets are read through an asset file descriptor
                if (pendingItem.isAsset()) {
                    AssetInfoLoader infoLoader = new AssetInfoLoader(callback);
                    currentDialogTask = infoLoader;

                    try {
                        String filename = pendingItem.uri;

                        String directory = (playlist != null) ? playlist.folder : null;
                        // The asset path is relative to playlist.folder. For example, folder
                        // "audio" with uri "a.mp3" gives "audio/a.mp3", and an empty or null
                        // folder gives "a.mp3"; so does a playlist not loaded yet.
                        String path = directory != null && !"".equals(directory) ? directory + "/" + filename : filename;

                        // openFd throws for a missing asset and for one stored compressed in the
                        // package; both end in the catch below.
                        infoLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentDialogTask = null;
                        this.pendingItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(pendingItem, LoadResult.emptyMetadata());
                                }
                            });
                        }
                        return;
                    }
                }

                FileInfoLoader infoLoader = new FileInfoLoader(callback);
                currentDialogTask = infoLoader;

                infoLoader.execute(new String[] { pendingItem.uri });
                return;
            }

            // Without an item, as after a recreation that restored none, the progress dialog is
            // removed again right after being shown.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }

            break;
        }

        default:
            break;
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown; one
     * variable is reused for both submenus.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                shuffleMenu = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenu != null) {
                    shuffleMenu.setChecked(true);
                }
            }
        }

        shuffleMenu = menu.findItem(R.id.repeat_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int repeatResId;
                switch (getRepeatMode()) {
                case ONE_TRACK: {
                    repeatResId = R.id.repeat_mode_single;
                    break;
                }

                case ALL_TRACKS: {
                    repeatResId = R.id.repeat_mode_all;
                    break;
                }

                case OFF:
                default: {
                    repeatResId = R.id.repeat_mode_off;
                    break;
                }
                }

                shuffleMenu = shuffleSubMenu.findItem(repeatResId);
                if (shuffleMenu != null) {
                    shuffleMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 0x01 to 0x03 map to ringtone, notification and alarm. An empty result array, which
     * arrives when the request is interrupted, counts as a refusal. Other codes go to the
     * superclass, and the pending action is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 0x01: { // Requested ringtone file write permission
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case 0x02: { // Requested notification file write permission
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case 0x03: { // Requested alarm file write permission
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For expandable playlists only: a manager status of EXPANDED expands again, SAVED reloads the
     * saved file with a 24-hour maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio371473_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000; // 24 hours
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read back in onCreate. The dialog scroll offset is read from the live view
     * only while dialog 2 is showing; otherwise the key is left out and onCreate's default of 0
     * applies.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    /**
     * Binds the audio service with a START intent unless bound or already binding, binds the cache
     * service, and registers each receiver only when its field is null; onStop nulls them, so each
     * start and stop pair registers and unregisters once. refreshPlaybackUi runs before the
     * binding completes, so it usually shows the no-track state until onServiceConnected refreshes
     * again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.audio.action.START", null, this, AudioService.class);

            serviceIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service when it is not already running.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.Audio371473.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371473.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371473.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds both services and resets their flags so onStart binds again, unregisters the
     * receivers and stops blinking. Clearing seekBar ends the progressUpdater chain and makes the
     * next refresh look the views up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio371473_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A foreground color other than -1 becomes the control bar's background; the background color
     * always goes to applyColorTheme, where -1 means derive from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int foregroundColor, final int backgroundColor) {
        if (foregroundColor != -1) {
            toolbarColor = foregroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(backgroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sends the track to SetRingtoneService with the item, the playlist folder and the sound type.
     * It requires mounted external storage, a playlist, a valid index and a non-live item; each
     * failure shows its own toast. Results come back as broadcasts to SetRingtoneReceiver.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {
        // Check if a storage device is available
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone needs a phone; notification and alarm sounds are set on
                    // devices without telephony too.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String timeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(timeString);
        }
    }

    /**
     * Sets the current index, then plays only if the adapter has an item at that position, so
     * nothing plays before the playlist is shown. The service gets the playlist and a PLAY intent
     * with the index; nulling trackTitleView makes the next refresh rewrite the title. If the
     * service is not bound yet, the start intent is also used to bind, and onServiceConnected does
     * the refresh.
     */
    private void playTrack(final int selectedPage) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedPage);
        }

        AudioItem nextItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            nextItem = adapter.getItem(selectedPage);
        }

        if (nextItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", selectedPage);
                startService(startIntent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(final String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Every caller in this class passes one of the three RingtoneManager types; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int ringtoneType) {
        int typeResId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE: {
            typeResId = R.string.ringtone;
            break;
        }

        case RingtoneManager.TYPE_NOTIFICATION: {
            typeResId = R.string.notification_sound;
            break;
        }

        case RingtoneManager.TYPE_ALARM: {
            typeResId = R.string.alarm_sound;
            break;
        }

        default: {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        }

        return getString(typeResId);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the placeholder
     * checks stay accurate.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays. A template
     * playlist with the current modes and this class's name as id is handed over through the
     * manager's static current-playlist slot before the intent is sent, and the manager is asked
     * to save after expanding. The result arrives as PLAYLIST_EXPANDED or as an ERROR with
     * ERROR_EXPANDING, both of which stop the animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371473.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio371473_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio371473/playlist_839204_417767_371473";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Playlist template = expander.build();
        Audio371473_PlaylistManager.setCurrentPlaylist(template);

        expandIntent.putExtra(
            "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio371473_track_files
        );

        expandIntent.putExtra(
            "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio371473_track_titles
        );

        expandIntent.putExtra(
            "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio371473_track_descriptions
        );

        expandIntent.putExtra(
            "com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio371473_track_types
        );

        expandIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371473_playlist.json");
        expandIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Shows the playlist: the adapter is created once and afterwards only gets the new playlist,
     * then the list scrolls to the row stored by savePlaylistPosition. Automatic playback runs
     * only once a service is bound; before that, onServiceConnected does it. For example,
     * autoPlayTrack 2 with a stopped service plays track 2, with the service paused on another
     * playlist also plays it, and with the service paused on this playlist or playing leaves it as
     * is.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio371473
                )
            );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!playlistsMatch) {
                        // The paused playlist is not the same as the one requested, so play it
                        playTrack(autoPlayTrack);
                    }
                }

                autoPlayTrack = -1;
            } else {
                if (shouldAutoPlay) {
                    boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused()) {
                        if (!playlistsMatch) {
                            // The paused playlist is not the same as the one requested, so play it
                            playTrack(0);
                        }
                    }
                }
            }

            // Cleared after either branch, so automatic playback is tried once per launch.
            shouldAutoPlay = false;
        }
    }

    /**
     * A named preference file for the shuffle and repeat modes, separate from the activity's own
     * preferences that hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.PelnoNia.DJHappyAjalahMp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name and converts it with valueOf, defaulting to OFF when none is stored; a
     * name that is not a RepeatMode constant throws IllegalArgumentException. The playlist,
     * service and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, when a playlist
     * exists, its player state and current index; commit writes synchronously before returning.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching the activity's, whatever the playback
     * state; receivers and controls use it to tell whether the service's state belongs to this
     * screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (this.audioService != null && this.playlist != null) {
            return this.playlist.matches(this.audioService.getPlaylist());
        }

        return false;
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only later
     * versions need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise a phone type of
     * PHONE_TYPE_NONE means no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view; before the menu exists only refreshPending is set,
     * and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up again on every call. When the service holds this playlist, the bar is
     * enabled and set from the service's duration and position, the title is rewritten when stale,
     * progress updates are scheduled while playing, and drags seek the service. Otherwise the bar
     * is disabled, times read "0:00", the no-track title is shown and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int totalMillisecs = audioService.getDuration();
                    seekBar.setMax(totalMillisecs);

                    // The title is rewritten when the view was dropped, nothing was recorded yet,
                    // or the no-track placeholder is showing.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int currentMillisecs = audioService.getPosition();
                    String currentTimeText;
                    if (currentMillisecs != -1) {
                        seekBar.setProgress(currentMillisecs);

                        currentTimeText = TimeFormat.format(currentMillisecs);
                    } else {
                        seekBar.setProgress(0);

                        currentTimeText = "0:00";
                    }

                    setCurrentTimeText(currentTimeText);

                    totalMillisecs = audioService.getDuration();

                    String totalTimeText;
                    if (totalMillisecs != -1) {
                        totalTimeText = TimeFormat.format(totalMillisecs);
                    } else {
                        totalTimeText = "0:00";
                    }

                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying()) {
                        // If playback is on, update every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still holds this
                        // playlist; the label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                // Update the display to reflect the user's selection
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                // Stops the blink timer and leaves the current-time label visible.
                startBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, because
     * the manager saves whatever playlist is in that slot.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371473.PlaylistManager.action.SAVE", null, this, Audio371473_PlaylistManager.class);
        saveIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371473_playlist.json");
        Audio371473_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Starts the blink ticks that toggle the current-time label; used while the service is paused
     * on this playlist.
     */
    private void startBlinkTimer() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink ticks and shows the label again; does nothing until the label has been
     * looked up.
     */
    private void startBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Brings cache entries for the playlist's items in line with the files on disk and the current
     * playback, off the UI thread. An entry keeps or gains its downloaded flag only when caching
     * is enabled and its file exists; otherwise the flag is cleared or the state set to NONE. With
     * a bound service, queued items are downloaded again when auto download is on, stale PLAYING
     * or STREAMING states become STOPPED, and the service's current item gets STREAMING, PLAYING
     * or PAUSED.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio371473 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean dataChanged = false;

            if (currentPlaylist != null && owner.audioCacheService != null) {
                boolean cleanupCache = CachePrefs.isCacheEnabled();
                boolean refreshDownloadQueue = CachePrefs.isAutoDownload();

                if (owner.audioService != null) {
                    boolean playingMatchingTrack = owner.playlist.matches(owner.audioService.getPlaylist());
                    // An empty item stands in when the service holds another playlist, so no row
                    // is treated as the playing one.
                    AudioItem currentServiceItem = playingMatchingTrack ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uriText = item.uri;
                            boolean itemMatchesServiceItem = item.isSameAs(currentServiceItem);

                            // If the cache service already has it in the cache...
                            if (owner.audioCacheService.isDownloaded(uriText)) {
                                CacheItem existingCacheItem = owner.audioCacheService.getCacheItem(uriText);
                                if (existingCacheItem.downloaded) {
                                    // The downloaded flag survives only when caching is enabled
                                    // and the file exists.
                                    if (!(cleanupCache && owner.cacheFileExists(existingCacheItem.path))) {
                                        owner.audioCacheService.setDownloaded(uriText, false);
                                        dataChanged = true;
                                    }
                                } else if (existingCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cleanupCache && owner.cacheFileExists(existingCacheItem.path)) {
                                        owner.audioCacheService.setDownloaded(uriText, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uriText, CacheItem.CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }

                                CacheItem.CacheState currentCacheState = existingCacheItem.state;
                                if (refreshDownloadQueue && currentCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isPlayable() && !item.source.isLive()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((currentCacheState == CacheItem.CacheState.PLAYING || currentCacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingMatchingTrack || !itemMatchesServiceItem)) {
                                    // Items that are no longer being played are marked as stopped
                                    owner.audioCacheService.setStatus(uriText, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // If the item matches the current audioService item, update its status
                            // based on current playback state
                            if (playingMatchingTrack && itemMatchesServiceItem) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState newCacheState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        audioCacheService = owner.audioCacheService;
                                        newCacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = owner.audioCacheService;
                                        newCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    audioCacheService = owner.audioCacheService;
                                    newCacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A stopped service leaves the current item's state untouched.
                                    continue;
                                }

                                audioCacheService.setStatus(uriText, newCacheState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uriText = item.uri;

                            // If the cache service already has it in the cache...
                            if (owner.audioCacheService.isDownloaded(uriText)) {
                                CacheItem existingCacheItem = owner.audioCacheService.getCacheItem(uriText);
                                if (existingCacheItem.downloaded) {
                                    if (cleanupCache && owner.cacheFileExists(existingCacheItem.path)) {
                                        continue;
                                    }

                                    owner.audioCacheService.setDownloaded(uriText, false);
                                } else {
                                    if (existingCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cleanupCache && owner.cacheFileExists(existingCacheItem.path)) {
                                        owner.audioCacheService.setDownloaded(uriText, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uriText, CacheItem.CacheState.NONE);
                                    }
                                }

                                dataChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and changed at least one entry;
         * cancellation leaves the list untouched because onCancelled does nothing.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean dataChanged = (Boolean) result;

            if (!isCancelled() && dataChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies broadcasts from the audio service to the controls, but ignores every broadcast while
     * the service holds a playlist that does not match this screen's. A state change also redraws
     * the list so row states follow playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.STATE");
                intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);

                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing shows the new title, the pause button and a zeroed position; Stopped
                // resets the bar, shows the play button and blanks the title unless it is the
                // placeholder; Playing runs a full refresh; Paused shows the play button and
                // starts blinking.
                case Preparing: {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    startBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;
                }

                case Stopped: {
                    resetSeekBar();

                    updatePlayPauseButtons(false);

                    startBlinking();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }

                case Playing: {
                    refreshPlaybackUi();

                    updatePlayPauseButtons(true);

                    startBlinking();
                    break;
                }

                case Paused: {
                    updatePlayPauseButtons(false);

                    startBlinkTimer();
                    break;
                }

                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track placeholder; with the service stopped and a real
                // title on screen, the title is blanked instead.
                String nowPlayingText = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.PelnoNia.DJHappyAjalahMp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.PelnoNia.DJHappyAjalahMp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Applies playlist manager results: a loaded or expanded playlist replaces the activity's,
     * keeps the stored modes, is synced into the service and shown; a failed load starts an
     * expansion; an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.PelnoNia.DJHappyAjalahMp3.Audio371473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistMatches = true;

                // For example, no bound service gives false, a service without a playlist gives
                // true, and a service playlist that matches the current one gives true; only then
                // does the service get the new playlist below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Audio371473.this.playlist)) {
                    playlistMatches = false;
                }

                // Save current settings, since we're going to use the loaded list while retaining them
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode order = getShuffleMode();

                Playlist playlist = Audio371473_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio371473.this.playlist = playlist;

                    Audio371473.this.playlist.repeatMode = repeatMode;
                    Audio371473.this.playlist.shuffleMode = order;

                    syncServicePlaylist(Audio371473.this.playlist);

                    refreshPlaylistView();
                    updateIndicators();
                    // Writes the loaded playlist back through the manager, with the carried-over
                    // modes and index.
                    savePlaylist();

                    // We were able to load the playlist, so tell the audio service to use it
                    if (playlistMatches) {
                        audioService.setPlaylist(Audio371473.this.playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinkTimer();
                    }
                }
            } else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The stored playlist was not found or could not be loaded; expand it again
                expandPlaylist();
            } else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistChanged = true;

                // Same test as for a loaded playlist; no save follows here because the expand
                // request already asked the manager to save after expanding.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Audio371473.this.playlist)) {
                    playlistChanged = false;
                }

                // Save current settings, since we're going to use the loaded list while retaining them
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode order = getShuffleMode();

                Playlist newPlaylist = Audio371473_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio371473.this.playlist = newPlaylist;

                    Audio371473.this.playlist.repeatMode = repeatMode;
                    Audio371473.this.playlist.shuffleMode = order;

                    syncServicePlaylist(Audio371473.this.playlist);

                    refreshPlaylistView();
                    updateIndicators();

                    // We were able to load the playlist, so tell the audio service to use it
                    if (playlistChanged) {
                        audioService.setPlaylist(Audio371473.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stopped even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if (!"com.PelnoNia.DJHappyAjalahMp3.Audio371473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.PelnoNia.DJHappyAjalahMp3.Audio371473.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field; an unknown status name makes valueOf
                // throw, and only ERROR_EXPANDING acts, by stopping the refresh animation.
                String statusText = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_LOADING: {
                        break;
                    }

                    case ERROR_EXPANDING: {
                        stopRefreshAnimation();
                        break;
                    }

                    case ERROR_SAVING: {
                        break;
                    }

                    default:
                        break;
                    }
                }
            }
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
}
