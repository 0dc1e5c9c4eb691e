/*
 * Shows one playlist of audio tracks as a list with a play bar, and controls playback by sending
 * intents to a bound AudioService instead of playing audio itself. On start it binds that service
 * and an audio cache service and registers local broadcast receivers. The service's state,
 * position and now-playing broadcasts then drive the seek bar, time texts, title and play/pause
 * buttons. The playlist is either built at once from resource arrays or, when expandable, loaded
 * or expanded by Audio371469_PlaylistManager, which hands it back through a shared static slot
 * followed by a broadcast. Shuffle and repeat modes are stored in shared preferences and copied
 * onto both this playlist and the service's playlist. Row context menus set a track as ringtone,
 * notification or alarm sound behind a write-settings and storage-permission flow, share it, show
 * its tags in a dialog, or manage its cached download.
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
 * The activity is its own click listener for the play bar buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows. That is why refreshTrackList passes this
 * three times when it builds the adapter.
 */
public class Audio371469 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The running cache reconciliation task. A new one is started on each cache service
     * connection, and onStop cancels it and clears this field before unbinding, so the task stops
     * touching the service.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills its sections, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private static boolean enabled = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour from the toolbar swatch, painted onto the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing. The
     * receivers and updateControls compare it with the no_track placeholder, and it is saved in
     * the instance state as "StatusText".
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every playback
     * action checks it for null first and does nothing without it.
     */
    private AudioService audioService;
    /**
     * True between a successful playback connection and onStop's unbind. onStart binds only when
     * both this and serviceStarting are false, which prevents a second bind.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind request that has not connected yet. playTrackAt and onStart set it, and only
     * onStop resets it.
     */
    private boolean serviceStarting = false;

    /**
     * Bound cache service. Context actions call it directly when it is present and otherwise send
     * the same request as an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheManager cacheClient;

    /**
     * Both receivers are non-null exactly while registered: onStart creates and registers them,
     * and onStop unregisters them and sets them to null. The null check in onStart therefore
     * prevents double registration.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Contents of the track-info dialog: its scroll offset, title, album, artist, year, stream
     * status and description. fillTrackInfo fills them, and they go through the instance-state
     * bundle so an open dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
     * to start the loader, and cleared when loading ends or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running info loader. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    InfoLoadTask currentTask;
    /**
     * Marked volatile because loader callbacks may touch it off the main thread. isNewHtml
     * compares a live stream's uri with it; on a match, onPrepareDialog skips the network load and
     * shows empty metadata at once.
     */
    volatile String lastBadHtml;

    /**
     * A sound request waiting for a permission answer: type 1, 2 or 3 (ringtone, notification,
     * alarm) and the track position. -1 in both means nothing is pending, and every path resets
     * them together.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * True when the track arrays need expansion by the playlist manager. onRestart uses it to
     * decide whether to re-expand or reload, and onStop uses it to decide whether to save the
     * playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 on a fresh launch that did not come from a notification. The first
     * of onServiceConnected or refreshTrackList that sees both the service and the playlist
     * consumes it.
     */
    private boolean autoPlayPending;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action while the menu keeps it, otherwise null. hideRefreshItem expands its
     * action view to show progress and stopRefreshSpinner collapses it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when hideRefreshItem runs before the menu exists. onCreateOptionsMenu then shows the
     * progress as soon as it finds the refresh item; the flag is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for an expandable playlist.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is on screen. Its buttons and cancel clear it, and
     * showTrackInfo sets it.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. After a playback connection it may be the very object the
     * service holds, so changes to its index or modes are then visible to the service too.
     */
    private Playlist playlist;

    /**
     * One toast reused by showToast, so quick mode changes replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Both start as white with alpha 0xdf. applyColorTheme replaces them: active for controls and
     * indicators that are on, inactive for indicators that are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Switches for the context-menu sound and share actions. onCreateContextMenu and
     * onContextItemSelected both check them, so a disabled action can neither be offered nor run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility to apply on the next blink tick; each tick applies it and then flips it.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread. Loader callbacks post dialog work through it
     * so that work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It takes
     * priority over autoPlayPending and is consumed by the same two methods.
     */
    private int autoPlayTrack = -1;

    /**
     * Once the playback service connects, this syncs the play bar, shares one playlist object with
     * the service, and runs at most one pending autoplay request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to ServiceBinder and its serviceRef yields the service. The null
            // checks below cover a reference that yields no service.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();

            serviceBound = true;

            // Runs before the playlists are reconciled. With no playlist yet,
            // isPlayingThisPlaylist is false, so this first shows the no-track state.
            updateControls();

            if (audioService != null)
            {
                // A paused track resumes blinking after rebinding, matching what the Paused
                // broadcast would have done.
                if (isPlayingThisPlaylist())
                {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();

                    if (playbackState == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    // When the service already holds the same track set, this screen adopts the
                    // service's own instance. The list then shows the service's current index and
                    // state, and both refer to one object from here on.
                    if (playlist.matches(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;

                        // Every hand-off to the service in this class resets startIndex to 0 and
                        // turns autoStart off. That way giving the service a playlist never starts
                        // playback by itself; playback starts only through an explicit play
                        // intent.
                        audioService.startIndex = 0;

                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else
                {
                    // A service with no playlist, or an empty one, receives this screen's playlist
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A track index from the launching intent takes priority over the plain autoplay
                // of track 0. Both requests are consumed here, so a later rebind does not start
                // playback again.
                // As when the playlist arrives later, playback already under way is not interrupted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));

                // Example: when the service is paused on another playlist, canAutoPlay is true and
                // the requested track starts. When it is paused on this playlist, or playing
                // anything, nothing starts, but the request is still consumed.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(0);
                    }

                    autoPlayPending = false;
                }
            }

            // The indicators show the stored preferences, which win over the modes carried by the
            // service or the adopted playlist.
            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, and the
            // next onStart binds again.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, this names its cache files and then reconciles each row's
     * cache state in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();

            cacheServiceBound = true;

            // Both files are set before CacheSyncTask starts, so the task reads cache state for
            // this playlist's data file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio371469_cache.dat");

            // A fresh task is needed for every connection because an AsyncTask instance can be
            // executed only once.
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only cacheServiceBound and cacheClient are cleared. audioCacheService keeps its
            // reference, so context actions go on calling it directly.
            cacheServiceBound = false;
            cacheClient = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * String resource id of the app name, looked up once in onCreate. Share actions use it as the
     * fallback text when a track yields no description.
     */
    private int stationId = -1;

    /**
     * The play bar views are looked up lazily and cached. onStop sets seekBar and trackTitleView
     * to null, so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;

    // toggles the current time text on and off while playback is paused
    private Blinker blinkHelper = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick shows or hides the current time and then flips blinkState, so the time
                // flashes while paused. startBlink stops the ticks and leaves the time visible.
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second. It reschedules itself only while the service reports
     * playing, so a pause or stop ends the loop after at most one more tick.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 is shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies playback broadcasts to the play bar. Every broadcast is dropped unless the service
     * is playing this playlist, so playback started from another screen leaves this one untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackStateString = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.STATE");
                intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
                // An extra that is absent or is not a PlaybackState name makes valueOf throw, so
                // the sender must always include a valid state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);

                switch (playbackState)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        // Preparing already counts as playing for the buttons, so the pause button
                        // appears before audio starts. startBlink ends any blinking left over from
                        // a pause.
                        updatePlayPauseButtons(true);
                        startBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            // The seek bar is looked up again here because onStop sets the cached
                            // one to null.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlink();

                        // A real title is blanked on stop, but the no_track placeholder is left in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }

                        break;
                    }

                    case Playing:
                    {
                        // updateControls also reloads the duration and restarts the one-second
                        // progress polling for the new play.
                        updateControls();
                        updatePlayPauseButtons(true);
                        startBlink();

                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }

                        break;
                    }

                    default:
                        break;
                }

                // The whole list is redrawn so each row's play state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in the same units as the seek bar maximum, which
                    // updateControls sets from getDuration. TimeFormat turns it into the text
                    // shown.
                    int position = intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }

            else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.NOW_PLAYING_TEXT");

                // An empty text shows the placeholder. A non-empty text that arrives while the
                // service is stopped is blanked, unless the title already shows the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitleText(nowPlayingText);
            }

            else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    // A null error message leaves the title unchanged.
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. Loaded or expanded playlists replace the shown
     * one, a failed load starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.PelnoNia.DJHappyAjalahMp3.Audio371469.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced: true when the service holds no
                // playlist or the same track set. In that case the service is moved onto the new
                // copy below.
                boolean playingThisPlaylist = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.matches(playlist))
                    {
                        playingThisPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode order = getShuffleModeSetting();

                // The manager does not put the playlist in the intent. It leaves it in a static
                // slot and only announces it by broadcast.
                Playlist newPlaylist = Audio371469_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The stored shuffle and repeat preferences override whatever modes the loaded
                    // file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;

                    // Copies the service's current track and state onto the new playlist before
                    // the list is drawn from it.
                    inheritPlaylistPosition(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    // The loaded list is written straight back through the manager with the
                    // preference modes now applied.
                    savePlaylistFile();

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();

                            if (playbackState == AudioService.PlaybackState.Paused)
                            {
                                if (blinkHelper != null)
                                {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            }

            else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist is available, the tracks are rebuilt from the resource
                // arrays instead.
                expandPlaylist();
            }

            else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingThisPlaylist = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.matches(playlist))
                    {
                        playingThisPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode order = getShuffleModeSetting();

                Playlist newPlaylist = Audio371469_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;

                    inheritPlaylistPosition(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshSpinner();
            }

            else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371469.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371469.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.STATUS");

                // An ERROR broadcast without a status is ignored. A status that is not a
                // PlaylistStatus name makes valueOf throw.
                if (statusString == null) return;

                PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                switch (status)
                {
                    case ERROR_EXPANDING:
                    {
                        // Only an expansion failure changes the screen: the spinner stops so
                        // refresh can be used again.
                        stopRefreshSpinner();
                        break;
                    }

                    case ERROR_SAVING:
                    case ERROR_LOADING:
                    {
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reports whether the parent screen can be reached, asking the shared checker with the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A bgColor of -1 means no swatch colour, so the controls bar keeps its layout colour. A
     * textColor of -1 is handled by applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        if (bgColor != -1)
        {
            toolbarColor = bgColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(textColor);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio371469_activity_title);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Colours the play bar. A textColor of -1 takes the text colour of the toolbar theme;
     * otherwise the given colour is used. Play, pause, previous, next and both times use the
     * active colour, and the shuffle and repeat indicators start out in the inactive colour until
     * their update methods recolour them.
     */
    private void applyColorTheme(int textColor)
    {
        int toolbarTheme;

        if (textColor == -1)
        {
            toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeWrapper(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = textColor;
        }

        // The inactive colour starts equal to the active one, so without a toolbar theme the on
        // and off indicator states look the same.
        inactiveColor = activeColor;

        toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            // The inactive colour is a tint that the toolbar theme derives from the active colour.
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getThemeWrapper(this, toolbarTheme), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null)
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null)
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Writes the current time text, looking up the view once and caching it. It does nothing when
     * the layout has no such view.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text)
    {
        // statusText is updated before the view lookup, so the placeholder checks see the latest
        // text even when the title view is missing.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * True only when both the service and the playlist exist and the playlist matches the
     * service's playlist. Both the receivers and the controls use it as their gate.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null && playlist != null)
        {
            return playlist.matches(audioService.getPlaylist());
        }
        else
        {
            return false;
        }
    }

    /**
     * Same lazy, cached lookup as setCurrentTimeText, for the total time view.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    // takes over the selected track and state of the service's playlist and hands the new playlist to the service
    private void inheritPlaylistPosition(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. When the service holds a different
        // track set it returns early, so the service keeps its own playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // When the service already holds a playlist equal to the shown one, only the
                // player state is copied and the index is not moved.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // Example: the service's index is 3, but its current item is not item 3 (or
                    // the index is -1). The current item is then looked up in the new playlist,
                    // first as an item and then by uri; if it now sits at 5, index becomes 5. An
                    // item that is not found gives -1, which isValidIndex rejects, so the new
                    // playlist keeps its own index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's state is copied even when the index was not, so savePlaybackState
                // records the service's real state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // The service gets the new playlist even when it held none before, and the start
            // index restarts for it.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Starts a rebuild of the tracks from the resource arrays. An empty skeleton carrying the
     * path, modes and id goes into the manager's static slot first. The manager then expands the
     * tracks named by the array ids, saves the result to the JSON file, and answers with
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371469.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio371469_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio371469/playlist_839204_417767_371469";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();

        // The class name serves as the playlist id, the same one onCreate gives a directly built
        // playlist, so both paths produce playlists with one id.
        expander.playlistId = getClass().getName();

        Audio371469_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio371469_track_files);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio371469_track_titles);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio371469_track_descriptions);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio371469_track_types);

        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371469_playlist.json");
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh progress at once, or as soon as the menu exists.
        hideRefreshItem();
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE counts as having no phone; a missing
     * TelephonyManager counts as having one. The ringtone menu item and ringtone requests are
     * gated on this.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A private preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * activity's own getPreferences file, which holds the list position and playback state.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("com.PelnoNia.DJHappyAjalahMp3.AudioActivity", MODE_PRIVATE);

        return sharedPreferences;
    }

    /**
     * The stored name wins, and OFF is the default when nothing is stored. The playlist, service
     * and OFF fallbacks apply only when no preferences object is returned, because valueOf never
     * yields null.
     */
    private Playlist.RepeatMode getRepeatModeSetting()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleModeSetting()
    {
        Playlist.ShuffleMode order = null;
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null)
        {
            // SEQUENTIAL is the default when nothing is stored; a stored name that is not a
            // ShuffleMode makes valueOf throw.
            order = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (order == null)
        {
            if (playlist != null)
            {
                order = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                order = audioService.getShuffleMode();
            }
            else
            {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * player state and current index. They go into the activity's own preferences, and
     * refreshTrackList scrolls back to "listIndex". Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == -1)
            {
                firstVisiblePosition = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns or an expansion starts.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 (M) no runtime check exists, so the answer is always true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    // soundType is the request type: 1 ringtone, 2 notification sound, 3 alarm sound
    private void setSoundWithPermission(int soundType, int position)
    {
        // The pending fields are set first so that a later permission callback, which gets only a
        // request code, can still find the track position.
        pendingType = soundType;
        pendingIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Shows the rationale dialog first when the system asks for it. Declining or
            // cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The sound type itself is the request code.
                                        // onRequestPermissionsResult maps 1, 2 and 3 back to
                                        // RingtoneManager types.
                                        ActivityCompat.requestPermissions(Audio371469.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);

                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingType = -1;
                                        pendingIndex = -1;

                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else
        {
            // With storage already granted, the sound is set at once and the pending request is
            // cleared.
            switch (soundType)
            {
                case 1:
                {
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument. Back
     * or a touch outside the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns false for null and for the uri remembered in lastBadHtml, and true for anything
     * else.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Applies the mode to both this playlist and the service's playlist, shuffling each only when
     * the mode is SHUFFLE. The service copy is not shuffled again when it already has this
     * playlist's order, so the two stay in step. The icon is then updated and the mode is stored.
     */
    private void applyPlaylistMode(Playlist.ShuffleMode mode)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist asPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (asPlaylist != null)
        {
            asPlaylist.shuffleMode = mode;
            boolean alreadyShuffled = false;

            if (playlist != null)
            {
                if (asPlaylist.hasSameOrder(playlist))
                {
                    alreadyShuffled = true;
                }
            }

            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && !alreadyShuffled)
            {
                asPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                // Stored so that getShuffleModeSetting, the icons and the menu checks all see the
                // new mode from now on.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
    }

    /**
     * Applies the mode and shows a toast only for a non-empty text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastString)
    {
        applyPlaylistMode(mode);

        if (toastString != null && toastString.length() > 0)
        {
            showToast(toastString);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only turns it to the active colour. Every other mode
     * resets the drawable and uses the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case SHUFFLE:
                {
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service is updated first, then this playlist, the icon and the stored preference, so
     * every reader agrees on the mode.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
    }

    /**
     * Applies the mode and shows a toast only for a non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString)
    {
        applyRepeatMode(mode);

        if (toastString != null && toastString.length() > 0)
        {
            showToast(toastString);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat drawable and differ only in colour, inactive
     * against active. ONE_TRACK switches to the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ONE_TRACK:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ALL_TRACKS:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicatorRepeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));

                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are present. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With showsUri the uri is
     * appended after a space. An item without a title uses its uri alone. The result is always
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String desc = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                String metadata = title;

                if (hasArtist || hasAlbum || hasYear)
                {
                    metadata = title + " (";

                    if (hasArtist)
                    {
                        metadata += artist;

                        if (hasAlbum)
                        {
                            metadata += ", " + album;
                        }

                        if (hasYear)
                        {
                            metadata += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        metadata += album;

                        if (hasYear)
                        {
                            metadata += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        metadata += year;
                    }

                    metadata += ")";
                }

                desc = metadata;

                if (item.showsUri())
                {
                    if (desc.length() > 0)
                    {
                        desc += " ";
                    }

                    desc += item.uri;
                }
            }
            else
            {
                String urlOrPath = item.uri;

                if (urlOrPath != null && urlOrPath.length() > 0)
                {
                    desc = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * The share item is always shown as an action when sharing is on, and is removed otherwise.
     * The refresh item is kept only when needRefreshAction is true. A progress request made before
     * the menu existed is applied here once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                hideRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items left unhandled go to the base class. The shuffle items leave handled false, so the
     * base class sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;
            }

            case R.id.shuffle_mode_on:
            {
                applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat changes from the menu are ignored until a playlist exists.
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
                    handled = true;
                }

                break;
            }

            case R.id.refresh:
            {
                // The list position and state are saved before expanding again, so
                // refreshTrackList can scroll back when the new list arrives.
                savePlaybackState();
                expandPlaylist();

                final String EVENT_NAME = getEventName();
                final String stationName = getActivityTitleForAnalytics();

                handled = true;

                break;
            }

            case R.id.share:
            {
                String shareText = "";

                // While the service has a track, the share text describes what it plays, even from
                // another playlist; otherwise it describes the selected row of this one.
                if (audioService != null && audioService.hasTrack())
                {
                    String metadata = audioService.getNowPlayingText();

                    if (metadata != null && metadata.length() > 0 && !metadata.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, metadata);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        if (currentItem.showsUri())
                        {
                            if (shareText.length() > 0)
                            {
                                shareText += " ";
                            }

                            shareText += currentItem.uri;
                        }
                    }
                }
                else
                {
                    // Without a track in the service, the share text describes this playlist's
                    // selected row, if there is one.
                    int selectedPosition = playlist != null ? playlist.getCurrentIndex() : -1;

                    if (selectedPosition != -1)
                    {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        shareText = describeTrack(currentTrack);
                    }
                }

                if (shareText.length() == 0)
                {
                    // Nothing to describe, so the share names the app.
                    shareText = getString(R.string.listening_to, AppInfoHelper.getAppName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                handled = true;

                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // The stop request goes to the service's own class with its own stop action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;

                break;
            }

            default:
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Selects the row in this playlist even when playback cannot start. The playlist is handed to
     * the service and a play intent carrying the index is sent. Without a bound service it also
     * binds, reusing the same intent. Nothing is sent when the adapter has no item at that
     * position or the service is missing.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio371469.this,
                    audioService.getClass());

            playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Clearing the cached title view makes the next updateControls look it up again and
            // refresh the title from the service.
            trackTitleView = null;

            if (!serviceBound)
            {
                // serviceStarting stops onStart from binding a second time while this bind is
                // still outstanding.
                serviceStarting = true;

                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0) return;

        playTrackAt(position);

        final String EVENT_NAME = getEventName();
        final String stationName = getActivityTitleForAnalytics();
    }

    // soundType is a RingtoneManager type
    private void setTrackAsSound(int trackPosition, int soundType)
    {
        // Checks in order: storage must be mounted, a playlist must exist, the item must be valid
        // and not a live stream, and a ringtone also needs a phone. Only then does
        // SetRingtoneService receive the item, the playlist folder and the type. Each failed check
        // ends with a toast naming the sound type.
        String externalStorageState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
        }
        else if (playlist != null)
        {
            AudioItem trackItem = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;

            if (trackItem != null)
            {
                if (trackItem.source.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                }
                else
                {
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // menu groups: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Each item's id is the row position and its group is the action. Track info is offered
        // only for a real item, the ringtone only on a device with a phone, and the other actions
        // only when their switch is on.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled)
            {
                if (hasPhoneService())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes a context item to its action by group, using the item id as the track position. An id
     * of -1 goes straight to the base class, as does any unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        // Every item's id is the track position, as passed to menu.add in onCreateContextMenu.
        // The group picks the action.
        switch (group)
        {
            // play, resume
            case 14:
            case 15:
            {
                // Play and resume both restart the track at that row through playTrackAt.
                playTrackAt(id);

                final String EVENT_NAME = getEventName();
                final String stationName = getActivityTitleForAnalytics();

                break;
            }

            // pause
            case 16:
            {
                boolean playing = false;

                // Pause is sent only when the service plays this playlist and the chosen row is
                // its current track. Any other row is ignored.
                if (audioService != null)
                {
                    if (isPlayingThisPlaylist())
                    {
                        if (playlist.isCurrentIndex(id))
                        {
                            playing = true;
                        }
                    }
                }

                if (playing)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }

                break;
            }

            // stop
            case 17:
            {
                boolean stopping = false;

                // Stop uses the same rule as pause: only the row the service is currently playing
                // from this playlist can be stopped.
                if (audioService != null)
                {
                    if (isPlayingThisPlaylist())
                    {
                        if (playlist.isCurrentIndex(id))
                        {
                            stopping = true;
                        }
                    }
                }

                if (stopping)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

                break;
            }

            // ringtone
            case 1:
            {
                if (ringtoneEnabled)
                {
                    // On API 23 and later, the write-settings permission is asked for first. After
                    // that screen returns, onActivityResult continues into the storage-permission
                    // step with the same pending type and position.
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(1, id);
                    }
                    else
                    {
                        setSoundWithPermission(1, id);
                    }
                }

                break;
            }

            // notification sound
            case 2:
            {
                if (notificationEnabled)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(2, id);
                    }
                    else
                    {
                        setSoundWithPermission(2, id);
                    }
                }

                break;
            }

            // alarm sound
            case 3:
            {
                if (alarmEnabled)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(3, id);
                    }
                    else
                    {
                        setSoundWithPermission(3, id);
                    }
                }

                break;
            }

            // track info
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(id);

                    if (trackItem != null)
                    {
                        boolean liveStream = trackItem.source.isLive();

                        // The item is kept for onPrepareDialog, which starts the info loader when
                        // the progress dialog opens.
                        pendingTrack = trackItem;

                        showDialog(3);
                    }
                }

                break;
            }

            // share
            case 4:
            {
                Intent shareIntent = null;

                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null)
                        {
                            String shareText = describeTrack(selectedItem);

                            // describeTrack always wraps its text in listening_to, so this
                            // fallback to the app name applies only if that wrapped text comes
                            // back empty.
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppInfoHelper.getAppName(this, stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            // remove cached file
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(id);

                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            // The bound cache service is called directly; otherwise the same
                            // request is sent as a DELETE intent carrying the uri.
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else
                        {
                            Intent removeCacheIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            removeCacheIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", selectedItem.uri);

                            startService(removeCacheIntent);
                        }
                    }
                }

                break;
            }

            // download to cache
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(id);

                    if (selectedItem != null)
                    {
                        // Only playable tracks that are not live streams can be downloaded.
                        if (selectedItem.isPlayable() && !selectedItem.source.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selectedItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                }

                break;
            }

            // download and play when ready
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(id);

                    if (selectedItem != null)
                    {
                        if (selectedItem.isPlayable() && !selectedItem.source.isLive())
                        {
                            // Each PendingIntent gets its own request code from PendingIntentIds.
                            // Android treats PendingIntents that differ only in extras as the same
                            // one, so a shared code would make later downloads reuse an earlier
                            // track's play extras.
                            int requestId = PendingIntentIds.next();

                            Playlist currentPlaylist = this.playlist;
                            String trackTitle = selectedItem.title;

                            Intent playIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio371469_PlaylistManager.getPackagePrefix());

                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TITLE", trackTitle);
                            }

                            // The play intent also carries a PendingIntent that reloads this
                            // playlist's saved JSON file, sent with a separate request code.
                            Intent reloadIntent = Audio371469_PlaylistManager.createLoadIntent(this, "Audio371469_playlist.json");

                            playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                    PendingIntentIds.next(), reloadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                            if (autoPlayIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // The download is queued with the play intent attached.
                                    // Without the bound service, the same request goes as a
                                    // DOWNLOAD intent with AUTOPLAY set.
                                    audioCacheService.queueDownload(selectedItem.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    Intent playOnDemandIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    playOnDemandIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", selectedItem.uri);
                                    playOnDemandIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY", true);
                                    playOnDemandIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(playOnDemandIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // No PendingIntent could be made, so a toast is shown and the item
                                // is consumed without downloading.
                                return true;
                            }

                            final String EVENT_NAME = getEventName();
                            final String stationName = getActivityTitleForAnalytics();
                        }
                    }
                }

                break;
            }

            // cancel download
            case 13:
            {
                // Cancelling needs the bound service; without it the item does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(id);

                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }

                break;
            }

            // reset playback position
            case 18:
            {
                boolean result = false;

                // Example: when the chosen row is the track the service plays from this playlist,
                // playback seeks to 0 and the cached progress for that uri is reset. For any other
                // row only the cached progress is reset, which needs the cache service. Either way
                // the list is redrawn when something changed.
                if (audioService != null && playlist != null)
                {
                    if (isPlayingThisPlaylist()
                            && playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                        }

                        result = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(id), 0);

                        result = true;
                    }

                    if (result)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }
  
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Stops the blinker and forces the current time visible. It does nothing until the time view
     * has been looked up.
     */
    private void startBlink()
    {
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the play bar buttons. Previous and next go to the service only while it plays this
     * playlist; otherwise they just move this playlist's selection and redraw the list. Shuffle
     * toggles between two modes and repeat cycles through three.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands this playlist to the service and starts its current index,
                    // or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());


                    playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    final String EVENT_NAME = getEventName();
                    final String stationName = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode order = getShuffleModeSetting();

                // The toggle reads the stored preference, not the playlist, so it matches the icon
                // on screen.
                if (order == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                // naming each new mode.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));

                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));

                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));

                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this playlist, so playback from another screen still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingFromThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playingFromThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playingFromThisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the adapter on first use and afterwards only swaps in the current playlist. It then
     * scrolls to the saved "listIndex". When the service is already bound, it consumes an autoplay
     * request with the same rule as onServiceConnected: start only when the service is stopped, or
     * paused on another playlist.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio371469));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            int savedIndex = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        boolean playingNow = false;

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                playingNow = playlist.matches(servicePlaylist);

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingNow))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                playingNow = playlist.matches(servicePlaylist);

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingNow))
                {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to read the saved JSON playlist, giving a maximum age in milliseconds. The
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylistService(long maxAgeMillisecs)
    {
        Intent loadIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371469.PlaylistManager.action.LOAD", null, this, Audio371469_PlaylistManager.class);

        loadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371469_playlist.json");
        loadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(loadIntent);
    }

    /**
     * The shared slot must hold the playlist before the SAVE intent is started, because the
     * manager saves whatever the slot holds.
     */
    private void savePlaylistFile()
    {
        Intent saveIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371469.PlaylistManager.action.SAVE", null, this, Audio371469_PlaylistManager.class);

        saveIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371469_playlist.json");

        Audio371469_PlaylistManager.setSharedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Sets up the play bar and list, restores saved dialog and menu state, and reads the autoplay
     * extras. It then loads, expands or directly builds the playlist, unless the manager is
     * already busy with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio371469_activity_title);

        // The controls layout is inflated from a ViewStub before any button lookup. NO_ID lets the
        // inflated root keep its own id, so later lookups of R.id.music_controls find the inflated
        // bar.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);

            stub.setInflatedId(ViewStub.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = null;

        imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = AppInfoHelper.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            // Restores the dialog and status fields saved by onSaveInstanceState. A saved
            // pendingTrack shows that an info load was under way.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean fromNotification = false;

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is wanted only on a fresh launch, not after recreation and not when opened from
        // a notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, as after a rotation, no second request
        // is made. The pending broadcast delivers the playlist instead.
        if (!Audio371469_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio371469_track_types,
                    R.array.Audio371469_track_files);

            if (playlistExpandable)
            {
                // 86400000 ms is 24 hours. A max age of 0 is passed instead while a track-info
                // dialog is showing or loading.
                needRefreshAction = true;

                // a saved playlist file may be up to one day old
                loadPlaylistService(showingTrackInfo || gettingTrackInfo
                        ? 0L : 86400000L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored modes and the class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio371469/playlist_839204_417767_371469";

                Playlist.PlaylistExpander result = expander.withTracks(this,
                        R.array.Audio371469_track_files,
                        R.array.Audio371469_track_titles,
                        R.array.Audio371469_track_descriptions,
                        R.array.Audio371469_track_types);

                result.source = Playlist.PlaylistSource.AUTOMATIC;
                result.shuffleMode = getShuffleModeSetting();
                result.repeatMode = getRepeatModeSetting();
                result.playlistId = getClass().getName();

                playlist = result.build();

                refreshTrackList();
            }
        }
        else
        {
            // On a fresh create the refresh flags are worked out here; after recreation the
            // restored values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio371469_track_types,
                        R.array.Audio371469_track_files);

                needRefreshAction = playlistExpandable;
            }

            // The progress spinner is shown while an expansion is running.
            if (Audio371469_PlaylistManager.isExpanding(this))
            {
                hideRefreshItem();
            }
        }

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Theme defaults apply until onToolbarSwatchReady supplies colours.
        applyColorTheme(-1);
    }

    /**
     * Creates the managed dialogs: id 2 shows track info and id 3 shows indeterminate progress
     * while info loads. The activity keeps a created dialog until removeDialog, so onPrepareDialog
     * refills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // track info
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the info dialog by the button or by cancelling clears
                                // showingTrackInfo, so it is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            // getting track info
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling while a loader runs stops it, drops the pending track and
                        // removes the dialog, so the next showDialog(3) builds a fresh one.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The loader is cancelled and the service reference dropped. Unbinding and unregistering
     * already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    // brings the cache state of every track in line with the cache service and the playing track
    final class CacheSyncTask extends AsyncTask<Boolean, Void, Boolean>
    {
        /**
         * Runs on a worker thread and reads the activity's playlist and service fields directly,
         * stopping early once cancelled. For each downloaded entry it clears the flag when the
         * file is gone, or sets the flag when the state says DOWNLOADED and the file exists. With
         * auto-download on it starts QUEUED items. With a playback service it also moves the
         * current track to STREAMING, PLAYING or PAUSED and moves any other playing or streaming
         * entry to STOPPED.
         */
        @Override
        protected final Boolean doInBackground(Boolean... args)
        {
            boolean refreshList = false;

            if (playlist != null && audioCacheService != null)
            {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownload();

                if (audioService != null)
                {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // isCurrent counts only together with isCurrentPlaylist, so the empty item
                    // used for another playlist marks no row as current.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String uriString = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (audioCacheService.isDownloaded(uriString))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uriString);

                                if (cacheItem.downloaded)
                                {
                                    // With caching disabled, fileExists is always false, so every
                                    // downloaded flag is cleared.
                                    boolean fileExists = cacheEnabled && audioCacheService != null
                                            && cacheItem.path != null && cacheItem.path.length() > 0
                                            && new File(audioCacheService.getCachePath(cacheItem.path)).exists();

                                    if (!fileExists)
                                    {
                                        audioCacheService.setDownloaded(uriString, false);
                                        refreshList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = cacheEnabled && audioCacheService != null
                                            && cacheItem.path != null && cacheItem.path.length() > 0
                                            && new File(audioCacheService.getCachePath(cacheItem.path)).exists();

                                    if (fileExists)
                                    {
                                        audioCacheService.setDownloaded(uriString, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }

                                    refreshList = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED items start downloading only with auto-download on, and
                                // only when playable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isPlayable() && !item.source.isLive())
                                    {
                                        audioCacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrent)
                                    {
                                        audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }

                            if (isCurrentPlaylist && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                        refreshList = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                                        refreshList = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only file existence is checked; play states are
                    // left unchanged.
                    for (int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String uriString = item.uri;

                            if (audioCacheService.isDownloaded(uriString))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uriString);

                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = cacheEnabled && audioCacheService != null
                                            && cacheItem.path != null && cacheItem.path.length() > 0
                                            && new File(audioCacheService.getCachePath(cacheItem.path)).exists();

                                    if (fileExists)
                                    {
                                        // A downloaded item whose file exists needs no change, so
                                        // the rest of the loop is skipped.
                                        continue;
                                    }

                                    audioCacheService.setDownloaded(uriString, false);
                                    refreshList = true;
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = cacheEnabled && audioCacheService != null
                                            && cacheItem.path != null && cacheItem.path.length() > 0
                                            && new File(audioCacheService.getCachePath(cacheItem.path)).exists();

                                    if (fileExists)
                                    {
                                        audioCacheService.setDownloaded(uriString, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }

                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            }

            // Tells onPostExecute whether any row's state changed and the list needs a redraw.
            return Boolean.valueOf(refreshList);
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Runs on the UI thread and redraws only when something changed and the task was not
            // cancelled.
            if (!isCancelled() && result)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the pending track, the info dialog fields and its scroll offset, the refresh flags and
     * the status text for onCreate to restore. The scroll offset is read only while the dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * configChanging is set just before a configuration change recreates the activity; onPause
     * resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the playback service unless bound or binding, binds the cache service unless bound,
     * and registers the three receivers once. Until the playback connection arrives,
     * updateControls shows the no-track state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            Intent playIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.audio.action.START", null, this,
                    AudioService.class);

            playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);

            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.Audio371469.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371469.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371469.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateControls();
    }

    /**
     * Coming back to an expandable playlist, an EXPANDED status starts a new expansion and a SAVED
     * status reloads a file up to 24 hours old. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio371469_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }

            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistService(86400000L);
            }
        }
    }

    /**
     * For id 2 it fills each section of the info dialog, hiding the heading, line and text of any
     * empty field, with a fallback title. For id 3 it starts the loader that fits pendingTrack.
     * Live streams go to the HTML loader unless they match lastBadHtml, assets are opened from the
     * playlist folder, and other files go to the file loader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // track info
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = null;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = null;

                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                textView = null;

                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a post, after the description has
                        // been laid out, so a rotated dialog returns to where it was.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

            }
        }

        // getting track info
        else if (id == 3)
        {
            final AudioItem item = pendingTrack;

            if (item != null)
            {
                boolean liveStream = item.source.isLive();

                if (liveStream)
                {
                    // A live stream whose uri equals lastBadHtml skips the network load and shows
                    // empty metadata at once.
                    if (isNewHtml(item.uri))
                    {
                        pendingTrack = item;

                        final AudioTrackCallback callback = new AudioTrackCallback(this, item);

                        ItemListener htmlLoader = new ItemListener(callback);

                        currentTask = htmlLoader;

                        htmlLoader.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, LoadResult.emptyMetadata());
                    }
                }
                else
                {
                    pendingTrack = item;

                    final TrackInfoCallback callback = new TrackInfoCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(callback);

                        currentTask = assetLoader;

                        try
                        {
                            String uriString = item.uri;
                            String assetDirectory = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder opens "a.mp3" as it is.
                            String assetPath = assetDirectory != null && !"".equals(assetDirectory) ? assetDirectory + "/" + uriString : uriString;
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
                            assetLoader.execute(new AssetFileDescriptor[]{fileDescriptor});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the load state is cleared and
                            // ShowTrackInfoTask is posted through the handler, so the dialog still
                            // changes on the UI thread.
                            e.printStackTrace();

                            currentTask = null;
                            pendingTrack = null;

                            if (handler != null)
                            {
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        FileInfoLoader fileLoader = new FileInfoLoader(callback);

                        currentTask = fileLoader;

                        fileLoader.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no pending track, a failure task is posted instead of a load.
                if (handler != null)
                {
                    handler.post(new UnableToGetInfoTask(this));
                }
            }
        }
    }

    /**
     * May be called from a loader thread. It clears the load state at once and posts the dialog
     * work to the handler, which removes the progress dialog before showing the filled info dialog
     * with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        currentTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    fillTrackInfo(item, result);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * LoadResult.emptyMetadata() is compared by identity. Only a real result adds the stream's
     * song title after a blank line (for example "Radio X", blank line, "Tune") and the status,
     * listener and bitrate lines. Artist, album and year are reset to empty here, so a freshly
     * filled dialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result)
    {
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        String title = "";
        String shoutcastInfo = "";

        if (result != null && result != LoadResult.emptyMetadata())
        {
            String newLine = System.getProperty("line.separator");

            title = result.getSongTitle().length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title;

            shoutcastInfo = getString((result.online != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            title = item.title;
        }

        trackInfoTitle = title;
        trackInfoShoutcast = shoutcastInfo;
        trackInfoDescription = item.description;
    }

    // The tag callbacks (TrackInfoCallback, ShowTrackInfoTask) end a load through these three.
    void clearWorkingState()
    {
        currentTask = null;
    }

    void prepareTrackInfo()
    {
        pendingTrack = null;
    }

    void updateTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists it records
     * startProgressWhenReady, so onCreateOptionsMenu can apply it later.
     */
    private void hideRefreshItem()
    {
        boolean needStart = false;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
        {
            needStart = true;
        }

        startProgressWhenReady = needStart;
    }

    /**
     * Collapses the progress view and drops any recorded request, so a menu created later does not
     * show the spinner.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again each time and does nothing without one. When the service plays
     * this playlist, it loads duration, position and time texts, starts polling while playing, and
     * attaches a seek listener. Otherwise it disables the bar, zeroes the times, shows the
     * no-track title and redraws the list.
     */
    private void updateControls()
    {
        String noTrackText = getString(R.string.no_track);

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null
                    && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the cached view was cleared or the title is
                    // unset or the placeholder. A title or error message from a broadcast is kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(noTrackText))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    String time;

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    }
                    else
                    {
                        time = "0:00";
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(time);

                    int totalTime = audioService.getDuration();

                    setTotalTimeText(totalTime != -1
                            ? TimeFormat.format(totalTime) : "0:00");

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // A drag seeks only while the service plays this playlist, but the time
                        // text follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                startBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the playlist file unless the manager is already saving or expanding. The cache task is
     * cancelled before the services are unbound, then the receivers are unregistered, blinking is
     * stopped and the cached views are cleared so onStart looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio371469_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (serviceBound)
        {
            unbindService(playbackConnection);

            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (blinkHelper != null)
        {
            blinkHelper.stop();
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. The permission is checked again
     * instead of trusting resultCode; when granted, the pending request continues into the
     * storage-permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // returning from the system's write settings screen
        if (requestCode == 50)
        {
            boolean granted = canWriteSettings();

            if (granted)
            {
                if (pendingType != -1 && pendingIndex != -1)
                {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reuses one toast, creating it only on the first non-empty text.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat preferences, falling back
     * to the repeat-off item for any other repeat mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

        if (shuffleMode != null)
        {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();

            if (shuffleModeMenu != null)
            {
                Playlist.ShuffleMode order = getShuffleModeSetting();

                MenuItem yesItem = shuffleModeMenu.findItem(order == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (yesItem != null)
                {
                    yesItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

        if (repeatMode != null)
        {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();

            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatModeSetting();

                int id = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkItem = repeatModeMenu.findItem(id);

                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types sent by setSoundWithPermission. A denial sets
     * nothing, and the pending request is cleared on every path, including codes passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Opens the system write-settings screen for this package. The answer arrives in
     * onActivityResult with request code 50, while a refusal or cancel clears the pending request
     * here.
     */
    private void requestWriteSettingsPermission(int soundType, int position)
    {
        pendingType = soundType;
        pendingIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.PelnoNia.DJHappyAjalahMp3"));
                                startActivityForResult(writeSettingsIntent, 50);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingType = -1;
                                pendingIndex = -1;

                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws, so callers must pass one
     * of the three types.
     */
    private String getSoundTypeLabel(int soundType)
    {
        int id = 0;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                id = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                id = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                id = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(id);
    }
}
