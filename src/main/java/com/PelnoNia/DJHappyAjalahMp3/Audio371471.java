/*
 * Drives one audio playlist screen: it shows the tracks in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloads, and keeps a control bar (play and pause,
 * previous and next, seek bar, time labels, shuffle and repeat icons) in step with the player
 * through local broadcasts. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by Audio371471_PlaylistManager, which hands it back through a
 * static slot and a broadcast; mergePlaylist then lines it up with the service's playlist. Row
 * context menus set a track as ringtone, notification or alarm sound through a permission flow
 * that keeps its request in pendingType and pendingPosition, share it, manage its cached download,
 * or show its metadata in managed dialogs 3 (loading) and 2 (result). onCreate builds views and
 * starts the playlist, onStart binds both services and registers the receivers, and onStop saves
 * the playlist, unbinds, unregisters and drops cached views.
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
 * Serves as the click listener for every control button and, through PlaylistAdapter, as the row
 * click and context menu listener, so taps on the list and on the control bar both end up in
 * methods of this class.
 */
public class Audio371471 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One checker shared by all instances of this class.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background color last given by onToolbarSwatchReady; it is stored only when the swatch is
     * not -1 and is then painted on the music controls.
     */
    private int swatchColor;
    /**
     * Text most recently passed to setTrackTitle, kept even when the title view is missing.
     * refreshPlaybackUi and the Stopped and now-playing broadcasts compare it with the no_track
     * string, and it is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It keeps its value after
     * onServiceDisconnected, which only clears serviceBound.
     */
    private AudioService audioService;
    /**
     * Non-null while registered with localBroadcast: onStart registers it when null, and onStop
     * unregisters it and sets it back to null. The two receivers below follow the same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until onStop unbinds or the connection
     * drops; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Read both on the main thread and from CacheSyncTask's background thread. It keeps its
     * reference after onStop unbinds, since only cacheBound is cleared there.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; onStart and onStop use it without a null check, so onCreate must have
     * run first.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * A new task is started on every cache service connection; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog fills
     * its rows and onSaveInstanceState reads its scroll offset, both only after the dialog has
     * been created.
     */
    private View infoView;
    /**
     * Vertical scroll of the track info dialog. It is reset to 0 for new info, captured in
     * onSaveInstanceState while the dialog is shown, and applied by a posted scrollTo in
     * onPrepareDialog.
     */
    int infoScrollY;
    /**
     * The six trackInfo strings feed the rows of the track info dialog; onPrepareDialog hides a
     * row whose string is null or empty, and all six go into the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null marks a pending load. onContextItemSelected
     * sets it before showDialog and onPrepareDialog reads it; showTrackInfoDialog,
     * updateTrackInfoMenu, the progress dialog's cancel and a failed asset open clear it.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata loader, one of ItemListener, AssetInfoLoader or FileInfoLoader; kept so the
     * progress dialog's cancel and onDestroy can call cancel(true) on it.
     */
    InfoLoadTask infoLoadTask;
    /**
     * Uri whose last metadata fetch failed; isNewHtml skips a fresh fetch for it. Marked volatile,
     * so a value written on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must load or expand. It
     * decides whether onRestart reloads and onStop saves the playlist file, and it survives
     * restores.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch not opened from the notification. onServiceConnected
     * or setupAdapter, whichever first sees both the service and the playlist, may start track 0
     * and then clears it.
     */
    private boolean autoStart;
    private boolean retainingInstance;
    /**
     * Looked up from R.id.recycler in onCreate and used without null checks in most methods.
     */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; setupAdapter scrolls it to the saved row and savePreferences reads the
     * first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, held only while needRefreshAction is true; its expanded action view
     * stands for a running refresh.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh started before the options menu existed, so onCreateOptionsMenu
     * expands the refresh item once it is found. Saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the refresh menu item should be offered, which is set only for an expandable
     * playlist; onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be up; onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by this screen. It is replaced by the manager's loaded or expanded playlist,
     * or by the service's own object when onServiceConnected finds that the two match.
     */
    private Playlist playlist;
    private AudioCacheManager cacheManager;
    /**
     * These views are found on first use and cached; onStop clears seekBar and titleView so they
     * are looked up again, and playTrack clears titleView to force a title rewrite.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks the accent color as unset until onCreate resolves a default.
     */
    int appNameId = -1;
    /**
     * -1 in pendingType and pendingPosition means no permission flow is in progress.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * 0xDF alpha is 223/255, about 87% opaque white, used until a theme color is applied.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true while connected to AudioService; serviceBinding is set before each
     * bindService call so onStart does not start a second bind, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that start as true. onCreateContextMenu adds an entry only when its switch
     * is on, and onContextItemSelected checks the switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies to the current time label on its next tick; it flips after
     * each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     * Loader callbacks rely on this to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 means the launching intent named no track to autoplay.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService, used both by onStart and by playTrack when the service is not
     * yet bound.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder hands out a reference that may already be cleared. Every use below checks
            // audioService for null.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // The control bar is redrawn first, so the seek bar, times and buttons show the
            // service's state before any autoplay below changes it.
            refreshPlaybackUi();

            // A service already paused on this playlist gets the blinking time label at once,
            // without waiting for a Paused broadcast.
            if((audioService != null) && (Audio371471.this.isPlayingPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                if(blinker != null)
                {
                    blinker.start();
                }
            }

            // Nothing below runs until both the playlist and the service exist; whichever arrives
            // second, this callback or setupAdapter, applies the pending autoplay request.
            if((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service has nothing to play, so it adopts this playlist. Autoplay is off, so
                // binding alone never starts sound.
                if((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if(playlist.matches(servicePlaylist))
                {
                    // The screen takes the service's own object when both describe the same
                    // playlist, so the current index and player state the service keeps show in
                    // the list. The adapter is pointed at that same object.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent takes precedence over autoStart.
                // Both are cleared after use, so a later rebind does not restart playback.
                // As when the playlist arrives later, playback already under way is
                // not interrupted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));

                // Example: launched with AutoPlayTrack 4 while the service is stopped, track 4
                // starts and both requests are cleared; if the service is already playing, nothing
                // starts but the requests are still cleared.
                if(autoPlayTrack >= 0)
                {
                    if(canAutoPlay)
                    {
                        Audio371471.this.playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoStart = false;
                }
                else if(autoStart)
                {
                    if(canAutoPlay)
                    {
                        Audio371471.this.playTrack(0);
                    }

                    autoStart = false;
                }
            }

            // The shuffle and repeat icons are redrawn from the saved preferences on every
            // connection.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service reference comes from the same binder pattern as the audio service.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at its working file and asked to load this screen's own
            // cache file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Audio371471_cache.dat");
            // Each connection starts a fresh CacheSyncTask that brings the item cache marks in
            // line with disk and player. Its audio field is set before execute, since
            // doInBackground reads everything through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio371471.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // cacheService keeps its reference; only the bound flag and cacheManager are cleared.
            cacheBound = false;
            cacheManager = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if(Audio371471.this.currentTimeView != null)
            {
                // Example: with blinkVisible false, the first tick hides the label and flips the
                // flag, and the next tick shows the label again.
                Audio371471.this.currentTimeView.setVisibility(Audio371471.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio371471.this.blinkVisible = !Audio371471.this.blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time label once a second while playing. refreshPlaybackUi
     * posts it first; each run posts itself again through the seek bar.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    // getPosition returns -1 when no position is known, and the label then shows
                    // 0:00 instead of a formatted time.
                    int position = audioService.getPosition();

                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        Audio371471.this.setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        Audio371471.this.setCurrentTime("0:00");
                    }

                    // When playback stops, the loop ends by not rescheduling. No separate cancel
                    // is needed.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(Audio371471.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song", album "Live", empty artist and
     * year "1999" give "Song (Live, 1999)"; with only artist "Ann" it gives "Song (Ann)". A uri is
     * added after a space when showsUri is true. An item without a title is described by its uri
     * alone, and a null item by an empty string; the result always goes through the listening_to
     * format.
     */
    private String buildDescription(AudioItem item)
    {
        String soundInfo = "";

        if(item != null)
        {
            String title = item.title;

            if((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title gets no empty pair.
                if(hasAlbum || hasArtist || hasYear)
                {
                    soundInfo = title + " (";

                    if(hasAlbum)
                    {
                        soundInfo += album;

                        if(hasArtist)
                        {
                            soundInfo += (", " + artist);
                        }

                        if(hasYear)
                        {
                            soundInfo += (", " + year);
                        }
                    }
                    else if(hasArtist)
                    {
                        soundInfo += artist;

                        if(hasYear)
                        {
                            soundInfo += (", " + year);
                        }
                    }
                    else if(hasYear)
                    {
                        soundInfo += year;
                    }

                    soundInfo += ")";
                }
                else
                {
                    soundInfo = title;
                }

                if(item.showsUri())
                {
                    if(soundInfo.length() > 0)
                    {
                        soundInfo += " ";
                    }

                    soundInfo += item.uri;
                }
            }
            else
            {
                String uri = item.uri;

                if((uri != null) && (uri.length() > 0))
                {
                    soundInfo = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, soundInfo);
    }

    /**
     * The request is stored before any prompt, so the permission and settings callbacks know what
     * to finish. The type doubles as the permission request code. Every exit path resets both
     * fields to -1.
     */
    private void setAsSoundWithPermission(int type, int position)
    {
        int permission;

        this.pendingType = type;
        this.pendingPosition = position;
        permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // With the permission already granted, the sound is set at once and the pending request
        // cleared; otherwise the result arrives in onRequestPermissionsResult with the type as
        // request code.
        if(permission != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, a confirm dialog comes first; otherwise the
            // system prompt opens directly.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Positive starts the system request, with pendingType as request code.
                        // Any other button drops the pending request.
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio371471.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio371471.this.pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio371471.this.pendingType = -1;
                                Audio371471.this.pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio371471.this.pendingType = -1;
                        Audio371471.this.pendingPosition = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Only the three request codes map to a RingtoneManager type; any other type sets
            // nothing but still clears the pending request.
            switch(type)
            {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_SOUND_NOTIFICATION:
                    this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_SOUND_ALARM:
                    this.setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.pendingType = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
     * milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio371471_PlaylistManager.class);

        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371471_playlist.json");
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * LoadResult.emptyMetadata() is compared by reference. Only a real result fills in the stream
     * status lines. The description always comes from the item, and artist, album and year are
     * always cleared.
     */
    private void updateTrackInfo(AudioItem item, LoadResult loadResult)
    {
        if((loadResult != null) && (loadResult != LoadResult.emptyMetadata()))
        {
            // The platform line separator joins the lines; the title block gets an empty line
            // between the item title and the stream's song title.
            String separator = System.getProperty("line.separator");
            String description = loadResult.getSongTitle();

            // Example: item title "Radio" and song title "Artist - Song" give "Radio", an empty
            // line, then "Artist - Song"; an empty song title leaves just "Radio".
            if(description.length() > 0)
            {
                this.trackInfoTitle = item.title + separator + separator + description;
            }
            else
            {
                this.trackInfoTitle = item.title;
            }

            // Any nonzero online value shows the online status string.
            int statusId = (loadResult.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;

            // The stream block has five lines: status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, each filled in by its string resource.
            this.trackInfoShoutcast = this.getString(statusId) + separator;
            this.trackInfoShoutcast += this.getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + separator;
            this.trackInfoShoutcast += this.getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + separator;
            this.trackInfoShoutcast += this.getString(R.string.metadata_max_listeners, loadResult.maxListeners) + separator;
            this.trackInfoShoutcast += this.getString(R.string.metadata_bitrate, loadResult.bitrate);
        }
        else
        {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Loader callbacks may arrive off the main thread, so the dialog work is posted to the
     * handler. The task and item are cleared first, so onSaveInstanceState no longer saves a load
     * as pending.
     */
    void showTrackInfoDialog(final AudioItem item, final LoadResult loadResult)
    {
        this.infoLoadTask = null;
        this.trackInfoItem = null;

        if(this.handler != null)
        {
            // The dialog work runs on the handler's thread: the progress dialog is removed, the
            // fields filled, the scroll reset, and the result dialog shown. showingTrackInfo is
            // set before showDialog because onPrepareDialog fills the dialog only when it is true.
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio371471.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Audio371471.this.updateTrackInfo(item, loadResult);
                    Audio371471.this.infoScrollY = 0;
                    Audio371471.this.showingTrackInfo = true;
                    Audio371471.this.showDialog(DIALOG_TRACK_INFO);
                    Audio371471.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * New track info opens the dialog scrolled to the top.
     */
    void refreshTrackInfoFields()
    {
        this.infoScrollY = 0;
    }

    /**
     * Ends the track info load: the task and item are cleared, so onSaveInstanceState no longer
     * saves a load as pending.
     */
    void updateTrackInfoMenu()
    {
        this.infoLoadTask = null;
        this.trackInfoItem = null;
    }

    /**
     * SHUFFLE keeps the current drawable and only recolors it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistOrder)
    {
        // Looked up on every call rather than cached, so it finds the icon once the control bar
        // has been inflated in onCreate.
        ImageButton indicatorView = (ImageButton)this.findViewById(R.id.indicator_shuffle);

        if(indicatorView != null)
        {
            int color;

            switch(playlistOrder)
            {
                case SEQUENTIAL:
                    // SEQUENTIAL resets the icon and tints it with the inactive color; the default
                    // branch does the same but returns before the common tint.
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;

                case SHUFFLE:
                    color = this.activeColor;
                    break;

                default:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the repeat mode by icon and tint: OFF uses the plain repeat icon in the inactive
     * color, ONE_TRACK the repeat-one icon in the active color, and ALL_TRACKS the plain icon with
     * the active color applied last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorView = (ImageView)this.findViewById(R.id.indicator_repeat);

        if(indicatorView != null)
        {
            int color;

            switch(repeatMode)
            {
                case OFF:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;

                default:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both the screen's playlist and the service's playlist get the new order. The service's
     * playlist is shuffled separately only when its content differs from the local one. The mode
     * is saved as the enum name that getShuffleMode reads back.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistOrder, String toastMessage)
    {
        // The local playlist is updated first; for SHUFFLE it is reshuffled even if it was
        // shuffled before.
        if(this.playlist != null)
        {
            this.playlist.shuffleMode = playlistOrder;

            if(playlistOrder == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if(this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistOrder;

            // Example: when the local playlist has just been shuffled and the service holds a list
            // in the same order, the service list is not shuffled a second time.
            if((playlistOrder == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || !servicePlaylist.hasSameOrder(this.playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(playlistOrder);

        // The name is written with commit, which writes synchronously, so getShuffleMode sees it
        // on the next call, including the one in updateIndicators.
        SharedPreferences prefs = this.getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the indicator taps produce a toast.
        if((toastMessage != null) && (toastMessage.length() > 0))
        {
            this.showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode on the service, the local playlist, the indicator and the preferences,
     * in that order. A null or empty toast message skips the toast, as the menu items do.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if(this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if((toastMessage != null) && (toastMessage.length() > 0))
        {
            this.showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener handles back presses and outside taps, which reach no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.yes, listener).
            setNegativeButton(android.R.string.no, listener).
            setOnCancelListener(cancelListener).
            create().
            show();
    }

    /**
     * The pause button is shown only while this screen's own playlist is playing; exactly one of
     * the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // isPlaying is narrowed: it stays true only if this screen's playlist is the one the
        // service holds.
        if((isPlaying != false) && (this.isPlayingPlaylist()))
        {
            isPlaying = true;
        }
        else
        {
            isPlaying = false;
        }

        // Buttons are found lazily and cached, so this works whether or not onCreate already
        // looked them up.
        if(this.playButton == null)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null)
        {
            if(isPlaying != false)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null)
        {
            if(isPlaying != false)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null or empty path, or no cache service, counts as not cached.
     */
    private boolean hasCachedFile(String path)
    {
        // Example: a cache path whose file was deleted from storage returns false, and
        // CacheSyncTask then clears the item's downloaded mark.
        return (this.cacheService != null) && (path != null) && (path.length() > 0) && new File(this.cacheService.getCachePath(path)).exists();
    }

    /**
     * Returns false for a null uri and for the uri whose last metadata load failed.
     */
    private boolean isNewHtml(String uri)
    {
        return (uri != null) && !uri.equals(this.lastBadHtml);
    }

    /**
     * WRITE_SETTINGS is granted on a system settings screen, not by a runtime dialog. Its result
     * comes back to onActivityResult under PERMISSIONS_REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        // Stores the request first, as setAsSoundWithPermission does, so onActivityResult can
        // resume it after the settings screen.
        this.pendingType = type;
        this.pendingPosition = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                                new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app only.
                        intent.setData(Uri.parse("package:com.PelnoNia.DJHappyAjalahMp3"));
                        Audio371471.this.startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio371471.this.pendingType = -1;
                        Audio371471.this.pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Audio371471.this.pendingType = -1;
                Audio371471.this.pendingPosition = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. When the service holds a
     * matching but distinct playlist, the new one inherits the service's current track and
     * playback state before it replaces the service's list. Nothing happens without a service or a
     * new playlist.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        if((this.audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if(servicePlaylist != null)
            {
                Playlist.prepare();

                // The new playlist inherits the playing position only when the service holds a
                // different object that is still the same playlist. A service playing an unrelated
                // playlist keeps it, and the method returns without handing anything over.
                if(!servicePlaylist.isEqualTo(this.playlist))
                {
                    if(!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    AudioItem currentItem;
                    // Example: the service's index is 2 but its item at 2 is not the track being
                    // played; the current item is then searched in the new playlist, and if found
                    // at 5 the new playlist's index becomes 5. When index and item agree, 2 is
                    // reused as is.
                    int itemIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only if it still points at the item being
                    // played. Otherwise the item is looked up in the new playlist, first as an
                    // item and then by its uri.
                    if((itemIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(itemIndex), this.audioService.getCurrentItem()))
                    {
                        currentItem = this.audioService.getCurrentItem();

                        if(currentItem != null)
                        {
                            itemIndex = newPlaylist.indexOf(currentItem);

                            if(itemIndex == -1)
                            {
                                itemIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            itemIndex = -1;
                        }
                    }

                    // An item that cannot be found leaves the new playlist's index unchanged,
                    // because -1 fails isValidIndex.
                    if(newPlaylist.isValidIndex(itemIndex))
                    {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }

                // The new playlist carries the service's playback state, so the list shows the
                // track as playing or paused.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }

            // Reached also when the service had no playlist; the new playlist is installed and
            // startIndex reset to 0 either way.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace the text instead of queuing several
     * toasts.
     */
    private void showToast(String message)
    {
        if((message != null) && (message.length() > 0))
        {
            if(this.toast == null)
            {
                // Made once with empty text and LENGTH_SHORT; later calls only change the text and
                // show it again.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means the color is taken from the toolbar theme. If the theme attribute is
     * missing, activeColor keeps its previous value. The inactive color is a tint of the active
     * one, or the active color itself without a theme.
     */
    private void applyToolbarTheme(int textColor)
    {
        int resId;

        // Example: onCreate passes -1, so the color comes from the toolbar theme's text color;
        // onToolbarSwatchReady passes its own textColor, which is used directly.
        if(textColor == -1)
        {
            resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if(resId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeWrapper(this, resId));

                this.activeColor = textColor;
            }
        }
        else
        {
            this.activeColor = textColor;
        }

        // The inactive color starts as the active color and is replaced by the theme's tint of it
        // when the toolbar theme attribute resolves.
        this.inactiveColor = this.activeColor;
        resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if(resId != 0)
        {
            this.inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getThemeWrapper(this, resId), this.activeColor);
        }

        // Play, pause, previous, next and both time labels take the active color; the shuffle and
        // repeat icons start with the inactive color until their indicators are updated.
        ImageView playImage = (ImageView)this.findViewById(R.id.play);

        if(playImage != null)
        {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);

        if(pauseImage != null)
        {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);

        if(trackTitle != null)
        {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView currentTimeLabel = (TextView)this.findViewById(R.id.time_current);

        if(currentTimeLabel != null)
        {
            currentTimeLabel.setTextColor(this.activeColor);
        }

        ImageView prevImage = (ImageView)this.findViewById(R.id.prev);

        if(prevImage != null)
        {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)this.findViewById(R.id.next);

        if(nextImage != null)
        {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)this.findViewById(R.id.indicator_shuffle);

        if(shuffleImage != null)
        {
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);

        if(repeatImage != null)
        {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeLabel = (TextView)this.findViewById(R.id.time_total);

        if(totalTimeLabel != null)
        {
            totalTimeLabel.setTextColor(this.activeColor);
        }
    }

    /**
     * Setting a sound needs mounted external storage, a playlist, a valid index and an item that
     * is not a live stream. Ringtones also need a phone. Each failure shows its own toast. The
     * actual work is done by SetRingtoneService.
     */
    private void setAsSound(int position, int type)
    {
        // Checks run in order: storage mounted, playlist present, index valid and item found, not
        // a live stream, and for ringtones a phone. Each failure shows a long toast naming the
        // problem.
        String state = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            if(this.playlist != null)
            {
                AudioItem item = null;

                if(this.playlist.isValidIndex(position))
                {
                    item = this.playlist.getItem(position);
                }

                if(item != null)
                {
                    if(!item.source.isLive())
                    {
                        // Example: on a tablet without a phone radio, TYPE_NOTIFICATION and
                        // TYPE_ALARM go ahead, while TYPE_RINGTONE shows the
                        // unable_to_set_ringtone_on_wifi toast.
                        if((this.hasPhone() != false) || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            // The item, the playlist folder and the RingtoneManager type travel to
                            // SetRingtoneService as extras; SetRingtoneReceiver listens for its
                            // RINGTONE_SET and ERROR broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                       this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)),
                                       Toast.LENGTH_LONG).show();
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
        else
        {
            Toast.makeText(this,
                           this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up lazily and cached, like the other control bar views.
     */
    private void setTotalTime(String time)
    {
        if(this.totalTimeView == null)
        {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null)
        {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * The adapter's index is assumed to equal the playlist's index. The service gets the playlist
     * with autoplay off. The explicit play intent then names the track, so only the intent starts
     * sound.
     */
    private void playTrack(int index)
    {
        // Selects the index in the local playlist, then starts it in the service. Nothing is sent
        // when the adapter has no item at that index or the service is not connected.
        AudioItem item = null;

        if(this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

        if(adapter != null)
        {
            item = adapter.getItem(index);
        }

        if((item != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);

            // The action and class come from the connected service, and TRACK_INDEX names the
            // track to start.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached view makes the next refreshPlaybackUi rewrite the title with the
            // new track's name.
            this.titleView = null;

            // When the service is not bound yet, the UI refresh waits for onServiceConnected.
            if(!this.serviceBound)
            {
                this.serviceBinding = true;
                // Binding uses the same play intent; onServiceConnected then refreshes the UI.
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                this.refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String time)
    {
        if(this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null)
        {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; anything else throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        // Maps a RingtoneManager type to its display name for the failure toasts in setAsSound.
        int resId;

        switch(type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    /**
     * Stores the text in statusText before touching the view, so the saved state and the no_track
     * checks see it even when the view is not found.
     */
    private void setTrackTitle(String trackTitle)
    {
        this.statusText = trackTitle;

        if(this.titleView == null)
        {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null)
        {
            this.titleView.setText(trackTitle);
        }
    }

    /**
     * The playlist is rebuilt from the resource arrays by the playlist manager service and saved
     * afterwards. The result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        // Asks the manager to rebuild the playlist from the four resource arrays, using the saved
        // shuffle and repeat modes, and then save it to Audio371471_playlist.json. The refresh
        // item stays expanded until PLAYLIST_EXPANDED or ERROR_EXPANDING calls stopRefreshing.
        Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager.action.EXPAND",
                                        null,
                                        this.getApplicationContext(),
                                        Audio371471_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio371471/playlist_839204_417767_371471";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        // The class name serves as the playlist id, so every build from this screen carries the
        // same id.
        expander.playlistId = this.getClass().getName();

        // The playlist is handed to the service through a static slot, not through the intent.
        Audio371471_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio371471_track_files);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio371471_track_titles);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio371471_track_descriptions);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio371471_track_types);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371471_playlist.json");
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    /**
     * Installs or updates the adapter for the current playlist, restores the saved scroll
     * position, and then runs any pending autoplay request if the service is already connected.
     */
    private void setupAdapter()
    {
        if(this.recyclerView == null)
        {
            return;
        }

        if(this.recyclerView.getAdapter() == null)
        {
            // This activity is passed as context, click listener and context menu listener,
            // together with the row layout.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio371471));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        // getPreferences uses a file private to this activity class, unlike getPrefs, so the list
        // position is not shared.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if(prefs != null)
        {
            // Restores the first fully visible row saved by savePreferences; 0 when nothing was
            // saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if(this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Mirrors the autoplay block in onServiceConnected, for the case where the playlist
        // arrives after the service.
        if((this.playlist != null) && (this.audioService != null))
        {
            if(this.autoPlayTrack >= 0)
            {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());

                // Autoplay happens only when the service reports itself stopped, or paused on a
                // different playlist. autoPlayTrack is cleared either way. autoStart is cleared
                // only when one of the two autoplay branches ran.
                if(this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
                {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            else if(this.autoStart)
            {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());

                if(this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
                {
                    this.playTrack(0);
                }
            }
            else
            {
                // Neither autoplay request is pending, so autoStart is left untouched.
                return;
            }

            this.autoStart = false;
        }
    }

    /**
     * Shuffle and repeat modes are kept in a file chosen by this name, not by getPreferences. The
     * name, not this class, decides who shares them. List position and player state use
     * getPreferences.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.PelnoNia.DJHappyAjalahMp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Example: no stored REPEAT_MODE yields OFF from the default string; a stored "ALL_TRACKS"
     * yields ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = this.getPrefs();

        if(prefs != null)
        {
            // valueOf never returns null, so the fallbacks below run only when prefs is null. A
            // stored string that is not a RepeatMode name throws IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            repeatMode = null;
        }

        if(repeatMode == null)
        {
            if(this.playlist != null)
            {
                return this.playlist.repeatMode;
            }

            if(this.audioService != null)
            {
                return this.audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Example: a stored "SHUFFLE" yields SHUFFLE; nothing stored yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistOrder;
        SharedPreferences prefs = this.getPrefs();

        if(prefs != null)
        {
            // Same rule as getRepeatMode: the fallbacks run only without prefs, and an unknown
            // stored name throws.
            playlistOrder = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            playlistOrder = null;
        }

        if(playlistOrder == null)
        {
            if(this.playlist != null)
            {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null)
            {
                return this.audioService.getShuffleMode();
            }

            playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistOrder;
    }

    /**
     * Runs in onPause and before a manual refresh. It does nothing without a layout manager;
     * player state and current index are written only when a playlist exists.
     */
    private void savePreferences()
    {
        if(this.layoutManager != null)
        {
            // Example: a list scrolled so that row 7 is the first one fully shown saves 7, and
            // setupAdapter scrolls back to it.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, from an empty list or no fully visible row, is saved as 0.
            if(listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if(this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The test used throughout: this screen treats the service as its own only when the service's
     * playlist matches the local one.
     */
    private boolean isPlayingPlaylist()
    {
        return (this.audioService != null) && (this.playlist != null) && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (M), WRITE_SETTINGS is granted at install, so access is assumed.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone. If there is no TelephonyManager, a phone is
     * assumed.
     */
    private boolean hasPhone()
    {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        if((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
        {
            hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * When the menu is not built yet, the flag defers this call until onCreateOptionsMenu finds
     * the refresh item.
     */
    private void updateRefreshItem()
    {
        // Expanding the action view shows the refresh progress; the flag is cleared because the
        // request has been carried out.
        if(this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Puts the seek bar and current time back to zero, looking the seek bar up again if onStop
     * cleared it.
     */
    private void resetSeekBar()
    {
        if(this.seekBar == null)
        {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh action when the menu exists and always drops a deferred start, so a
     * later onCreateOptionsMenu does not expand it again.
     */
    private void stopRefreshing()
    {
        if(this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call, because onStop clears the cached reference.
     * Without a bound service playing this playlist, everything resets to 0:00 and "no track".
     */
    private void refreshPlaybackUi()
    {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

        if(this.seekBar != null)
        {
            // The live branch needs a connected service playing this screen's playlist; otherwise
            // the else branch clears the control bar.
            if((this.audioService != null) && this.isPlayingPlaylist())
            {
                this.seekBar.setEnabled(true);

                // The seek bar takes the service's duration as its maximum and its position as
                // progress, so both are in the unit the service reports.
                if(this.audioService.hasTrack())
                {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is overwritten only when the view is not cached yet, or it shows
                    // nothing or "no track". Now-playing text and error messages from broadcasts
                    // therefore survive a refresh. playTrack clears titleView to force the title
                    // update.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
                    {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();

                    if(position != -1)
                    {
                        this.seekBar.setProgress(position);

                        String progress = TimeFormat.format(position);
                        this.setCurrentTime(progress);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();

                    if(duration != -1)
                    {
                        String totalTime = TimeFormat.format(duration);
                        this.setTotalTime(totalTime);
                    }
                    else
                    {
                        this.setTotalTime("0:00");
                    }

                    if(this.audioService.isPlaying())
                    {
                        // Starts the one-second progress loop; progressRunnable keeps rescheduling
                        // itself only while the service reports playing.
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // The listener is set again on every refresh and replaces the previous one on this
                // seek bar.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Programmatic setProgress calls also reach this listener. The fromUser
                        // check keeps the progress loop from seeking the player.
                        if(fromUser)
                        {
                            if(Audio371471.this.audioService != null)
                            {
                                // A drag while another playlist plays only moves the label; the
                                // player is left alone.
                                if(Audio371471.this.isPlayingPlaylist())
                                {
                                    Audio371471.this.audioService.seekTo(progress);
                                }

                                String time = TimeFormat.format(progress);
                                Audio371471.this.setCurrentTime(time);
                            }
                        }
                    }
                });

                // The buttons follow the service's playing flag, narrowed again inside
                // updatePlayPauseButtons.
                boolean isAudioServicePlaying = this.audioService.isPlaying();
                this.updatePlayPauseButtons(isAudioServicePlaying);
            }
            else
            {
                // With no service playing this playlist, the bar is disabled and reset, blinking
                // stops, and the list is redrawn.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                String zeroTime = "0:00";
                this.setCurrentTime(zeroTime);
                this.setTotalTime(zeroTime);
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves this screen's playlist to Audio371471_playlist.json through the manager service;
     * PlaylistManagerReceiver listens for the PLAYLIST_SAVED and ERROR results.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager.action.SAVE",
                                        null,
                                        this,
                                        Audio371471_PlaylistManager.class);

        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371471_playlist.json");
        // The manager saves whatever sits in the static slot, so it is set right before the
        // service starts.
        Audio371471_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Only acts once the time view has been found. It forces the view visible, because the blinker
     * may have left it hidden.
     */
    void stopBlinking()
    {
        if((this.blinker != null) && (this.currentTimeView != null))
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both modes are read back through the preference getters, so the icons show what was last
     * saved rather than what the service holds.
     */
    private void updateIndicators()
    {
        Playlist.ShuffleMode playlistOrder = this.getShuffleMode();
        this.updateShuffleIndicator(playlistOrder);

        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        this.updateRepeatIndicator(repeatMode);
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if(index < 0)
        {
            return;
        }

        this.playTrack(index);

        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int id)
    {
        // The menu is built only for a valid row index; the row index becomes every entry's item
        // id, which onContextItemSelected reads back.
        if((this.playlist != null) && this.playlist.isValidIndex(id))
        {
            AudioItem item = this.playlist.getItem(id);

            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group ids are the contract with onContextItemSelected: 1 ringtone, 2
                // notification, 3 alarm, 4 share, 6 track info.
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A null item still gets the sound and share entries, but no track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio; setAsSound refuses
            // ringtones elsewhere.
            if(this.ringtoneEnabled && (this.hasPhone() != false))
            {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled)
            {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled)
            {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled)
            {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The analytics helpers return the activity title and the type "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio371471_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * These overrides answer fixed values to the superclass: no custom window color, not a detail
     * screen, and a toolbar.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reachability is delegated to the shared parentChecker with the string "material".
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the settings screen result is handled here; every result is still passed to super
        // afterward.
        switch(requestCode)
        {
            case PERMISSIONS_REQUEST_WRITE_SETTINGS:
                if(this.canWriteSettings())
                {
                    // Granting settings access only resumes the flow. setAsSoundWithPermission may
                    // still ask for the storage permission.
                    if((this.pendingType != -1) && (this.pendingPosition != -1))
                    {
                        this.setAsSoundWithPermission(this.pendingType, this.pendingPosition);
                    }
                }
                else
                {
                    // When settings access was not granted, the pending request is dropped so a
                    // later permission result cannot act on it.
                    this.pendingType = -1;
                    this.pendingPosition = -1;
                }

                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop are sent to the service
     * as intents; prev and next fall back to moving the local selection when the service plays
     * something else.
     */
    @Override
    public void onClick(View v)
    {
        Intent intent;

        if(v != null)
        {
            switch(v.getId())
            {
                case R.id.play:
                    // Play hands this screen's playlist to the service first, so the play intent
                    // acts on it even if the service held another list.
                    if(this.audioService != null)
                    {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;

                        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int startIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                        // Playback starts at the playlist's current index, or at 0 without a
                        // playlist.
                        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", startIndex);
                        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
                        this.startService(intent);

                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }

                    break;

                // Pause and stop go straight to the service; its state broadcasts then update the
                // buttons and seek bar.
                case R.id.pause:
                    if(this.audioService != null)
                    {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }

                    break;

                case R.id.stop:
                    if(this.audioService != null)
                    {
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }

                    break;

                // If the service is not playing this playlist, prev and next only move the local
                // selection and redraw the list.
                case R.id.prev:
                    if(this.isPlayingPlaylist())
                    {
                        intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    else if(this.playlist != null)
                    {
                        // previous and advance(MANUAL) move only the local current index; nothing
                        // is sent to the service.
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.next:
                    if(this.isPlayingPlaylist())
                    {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    else if(this.playlist != null)
                    {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                // Example: with SEQUENTIAL stored, a tap switches to SHUFFLE and shows the
                // shuffle-on toast; any other stored mode switches back to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                case R.id.indicator_repeat:
                    // Each tap advances OFF → ONE_TRACK → ALL_TRACKS → OFF.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();

                    switch(repeatMode)
                    {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }

                    break;
            }
        }
    }

    /**
     * Routes a context menu choice by its group id. The sound entries go through the
     * WRITE_SETTINGS and storage permission flow, share builds a text intent, 6 opens track info,
     * and 11 to 19 act on the cache or on playback of the row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist index; onCreateContextMenu adds every entry with the row
        // index as its id.
        int index = item.getItemId();

        // An item id of -1 carries no row, so it goes straight to super.
        if(index != -1)
        {
            int groupId = item.getGroupId();

            switch(groupId)
            {
                case 1:
                    // The WRITE_SETTINGS access is checked before the storage permission. If it is
                    // missing, the settings screen comes first, and onActivityResult resumes here.
                    if(this.ringtoneEnabled)
                    {
                        if(this.canWriteSettings())
                        {
                            this.setAsSoundWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                        }

                        return true;
                    }

                    break;

                // Notification and alarm follow the same two-step permission flow as the ringtone
                // entry.
                case 2:
                    if(this.notificationEnabled)
                    {
                        if(this.canWriteSettings())
                        {
                            this.setAsSoundWithPermission(PERMISSIONS_REQUEST_SOUND_NOTIFICATION, index);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(PERMISSIONS_REQUEST_SOUND_NOTIFICATION, index);
                        }

                        return true;
                    }

                    break;

                case 3:
                    if(this.alarmEnabled)
                    {
                        if(this.canWriteSettings())
                        {
                            this.setAsSoundWithPermission(PERMISSIONS_REQUEST_SOUND_ALARM, index);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(PERMISSIONS_REQUEST_SOUND_ALARM, index);
                        }

                        return true;
                    }

                    break;

                // Share sends buildDescription's text for the chosen row; without a playlist or
                // item a toast explains, and the case still ends in a true result through the
                // final return.
                case 4:
                    if(this.shareEnabled)
                    {
                        Intent intent = null;

                        if(this.playlist != null)
                        {
                            AudioItem selectedItem = this.playlist.getItem(index);

                            if(selectedItem != null)
                            {
                                String soundInfo = this.buildDescription(selectedItem);

                                if(soundInfo.length() == 0)
                                {
                                    soundInfo = this.getString(R.string.listening_to, AppInfoHelper.getAppName(this, this.appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, soundInfo);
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

                        if(intent != null)
                        {
                            this.startActivity(intent);
                            return true;
                        }
                    }

                    break;

                // trackInfoItem must be set before showDialog, because onPrepareDialog for the
                // progress dialog reads it to start the load.
                case 6:
                    if(this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(index);

                        if(selectedItem != null)
                        {
                            selectedItem.source.isLive();
                            this.trackInfoItem = selectedItem;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;

                // The download carries a PendingIntent that starts playback of this index when it
                // finishes. A nested PendingIntent lets the service reload the playlist file
                // first.
                case 11:
                    if(this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(index);

                        // Only playable items that are not live streams can be downloaded for
                        // autoplay.
                        if((selectedItem != null) && selectedItem.isPlayable() && !selectedItem.source.isLive())
                        {
                            // requestId names the autoplay PendingIntent; a second code is drawn
                            // for the nested load intent.
                            int requestId = PendingIntentIds.next();
                            Playlist currentPlaylist = this.playlist;
                            String itemTitle = selectedItem.title;
                            Intent startIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", index);
                            startIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);

                            if(currentPlaylist != null)
                            {
                                startIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            // The manager action prefix and playlist id go with the play intent,
                            // together with the nested load intent, so the service can reload this
                            // screen's playlist before playing the index.
                            startIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_MANAGER_PREFIX", Audio371471_PlaylistManager.getActionPrefix());

                            if((itemTitle != null) && !itemTitle.isEmpty())
                            {
                                startIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TITLE", itemTitle);
                            }

                            // createLoadIntent builds the manager intent that reloads
                            // Audio371471_playlist.json; it is wrapped in its own PendingIntent
                            // and nested in the play intent.
                            Intent loadIntent = Audio371471_PlaylistManager.createLoadIntent(this, "Audio371471_playlist.json");

                            // Each PendingIntent gets its own request code from PendingIntentIds.
                            // Intents that differ only in extras are otherwise treated as the same
                            // PendingIntent and would replace each other.
                            startIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, startIntent, 0);

                            if(autoPlayIntent != null)
                            {
                                // With the cache service bound, the download is queued directly;
                                // otherwise a DOWNLOAD intent carries the same uri and autoplay
                                // PendingIntent.
                                if(this.cacheService != null)
                                {
                                    this.cacheService.queueDownload(selectedItem.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DOWNLOAD", null,
                                                                    this.getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    this.startService(intent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // A PendingIntent that could not be made is reported by toast and
                                // still counted as handled.
                                return true;
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                    }

                    break;

                // Group 12 downloads the row's file without autoplay, under the same playable and
                // not-live conditions as group 11.
                case 12:
                    if(this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(index);

                        if((selectedItem != null) && selectedItem.isPlayable() && !selectedItem.source.isLive())
                        {
                            if(this.cacheService != null)
                            {
                                this.cacheService.download(selectedItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DOWNLOAD", null,
                                                                this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }

                            return true;
                        }
                    }

                    break;

                // Cancelling needs the bound cache service; without it the case breaks out and the
                // item is still reported as handled.
                case 13:
                    if((this.playlist != null) && (this.cacheService != null))
                    {
                        AudioItem selectedItem = this.playlist.getItem(index);

                        if(selectedItem != null)
                        {
                            this.cacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }

                    break;

                // Groups 14 and 15 both start the row's track through playTrack.
                case 14:
                case 15:
                    this.playTrack(index);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;

                // Pause, stop and reset act on the player only when this playlist is the one the
                // service holds and the index can be played.
                case 16:
                    if((this.audioService != null) && (this.playlist != null)
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                    {
                        // startIndex is set to 0 and autoStart turned off before the pause intent,
                        // as on the other paths that hand work to the service.
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);

                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }

                    break;

                // Stop has the same guard as pause: the service must hold this playlist and the
                // row must be its current index.
                case 17:
                    if((this.audioService != null) && (this.playlist != null)
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);

                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }

                    break;

                // Resetting seeks the player to 0 when this playlist is playing. Otherwise it only
                // clears the cached progress stored for the uri.
                case 18:
                    if((this.audioService != null) && (this.playlist != null))
                    {
                        boolean didReset = false;

                        if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                        {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);

                            // The stored progress for the uri is zeroed as well when the cache
                            // service is bound, so the list shows the reset.
                            if(this.cacheService != null)
                            {
                                this.cacheService.setProgress2(this.playlist.getUri(index), 0);
                            }

                            didReset = true;
                        }
                        else if(this.cacheService != null)
                        {
                            this.cacheService.setProgress2(this.playlist.getUri(index), 0);
                            didReset = true;
                        }

                        // The list is redrawn only after a reset; whether or not one happened, the
                        // case ends in a true result.
                        if(didReset)
                        {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;

                // Group 19 deletes the row's cached file, directly through the bound cache service
                // or else with a DELETE intent.
                case 19:
                    if(this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(index);

                        if(selectedItem != null)
                        {
                            if(this.cacheService != null)
                            {
                                this.cacheService.deleteCachedFile(selectedItem.uri);
                                return true;
                            }

                            Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DELETE", null,
                                                            this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", selectedItem.uri);
                            this.startService(intent);
                            return true;
                        }
                    }

                    break;

                // Unknown groups are passed to super, and its answer is returned.
                default:
                    return super.onContextItemSelected(item);
            }

            // Any case that breaks out still reports the item as handled. Only an unknown group or
            // an item id of -1 reaches super.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views, restores saved state, reads the launch intent and starts the playlist: a busy
     * manager is waited for, an expandable playlist is loaded from its file, and a fixed one is
     * built from resources at once. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio371471_activity_title);

        // The music controls are inflated from a ViewStub; if inflation yields nothing, the stub
        // is hidden.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);

        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout rather than giving it
            // one from the stub. onToolbarSwatchReady looks the controls up by
            // R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View musicView = stub.inflate();

            if(musicView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button found in the inflated layout is wired to this activity's onClick; a
        // missing button is skipped.
        if(this.playButton == null)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);

        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);

        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);

        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);

        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Many methods call recyclerView.getAdapter() without a null check, so the layout must
        // contain R.id.recycler.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The app name resource id is resolved once and used by the share fallback text.
        if(this.appNameId == -1)
        {
            this.appNameId = AppInfoHelper.getAppNameResId(this);
        }

        // Set when a track info load was pending at save time; it forces a zero max age when the
        // playlist is loaded from its file below.
        boolean dialogVisible = false;

        // Restores the dialog flags, track info strings, scroll offset, title text and refresh
        // flags written by onSaveInstanceState.
        if(savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_TAG);
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_TAG);
            // A restored item marks an unfinished track info request.
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_TAG);

            if(this.trackInfoItem != null)
            {
                dialogVisible = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_TAG);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_TAG);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_TAG);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_TAG);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_TAG);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_TAG);
            this.infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_TAG, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT_TAG);
            // The saved title is shown at once instead of waiting for the service to connect.
            if(this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_TAG);
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_TAG);
            this.playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_TAG);
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;

        if(intent != null)
        {
            // EXTRA_AUTO_PLAY_TRACK names a row to start, -1 when absent; fromNotification
            // defaults to false.
            this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is wanted only on a fresh launch. A restore after rotation, or an open from the
        // playback notification, must not restart the track.
        this.autoStart = (savedInstanceState == null) && !fromNotification;
        // While the playlist manager is busy, this screen waits for its broadcast instead of
        // starting a second load. On a fresh start the refresh action is offered only for
        // playlists that need expansion.
        if(Audio371471_PlaylistManager.isLoadingOrExpanding(this))
        {
            // When resuming, playlistExpandable and needRefreshAction keep their restored values.
            boolean isResuming = savedInstanceState != null;

            if(!isResuming)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio371471_track_types, R.array.Audio371471_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // A running expansion shows the refresh progress at once, or as soon as the menu
            // exists.
            if(Audio371471_PlaylistManager.isExpanding(this))
            {
                this.updateRefreshItem();
            }
        }
        else
        {
            // An expandable playlist is read from its saved JSON file. A fixed one is built
            // straight from the resource arrays, and the list is filled at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio371471_track_types, R.array.Audio371471_track_files);

            if(this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // A restore with the track info dialog up, or with its load pending, passes a max
                // age of 0. Otherwise the age is 86,400,000 ms (24 × 60 × 60 × 1000, one day).
                long maxAge = (this.showingTrackInfo || dialogVisible) ? 0L : 86400000L;
                this.startPlaylistLoad(maxAge);
            }
            else
            {
                // Fixed playlist: the expander is filled from the four resource arrays, given the
                // saved shuffle and repeat modes, and built at once.
                Playlist.PlaylistExpander baseExpander = new Playlist.PlaylistExpander(this);

                baseExpander.path = "Audio371471/playlist_839204_417767_371471";

                Playlist.PlaylistExpander expander = baseExpander.withTracks(this,
                                                                                R.array.Audio371471_track_files,
                                                                                R.array.Audio371471_track_titles,
                                                                                R.array.Audio371471_track_descriptions,
                                                                                R.array.Audio371471_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                // The playlist id is the class name, the same value expandPlaylist uses, so both
                // builds identify the same playlist.
                expander.playlistId = this.getClass().getName();
                this.playlist = expander.build();
                this.setupAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A content ad is loaded into contentAdLayout; onDelayedAdLoad loads it again.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The display rotation is recorded at creation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null)
        {
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        this.applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs are built once here; onPrepareDialog fills them in, or starts loading, each
     * time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // The info view is kept in a field because onPrepareDialog and onSaveInstanceState
                // reach into it later.
                this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setCancelable(true).
                    setView(this.infoView).
                    setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // The OK button and cancel both clear showingTrackInfo, so a later save no
                        // longer records the dialog as shown.
                        Audio371471.this.showingTrackInfo = false;
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio371471.this.showingTrackInfo = false;
                    }
                }).
                create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog;

                // Dialogs are cancelable by default; cancelling this one aborts the loader when
                // one is running.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // A cancel only acts while a load is running. removeDialog drops the
                        // managed dialog, so the next showDialog rebuilds it and onPrepareDialog
                        // starts a fresh load.
                        if(Audio371471.this.infoLoadTask != null)
                        {
                            Audio371471.this.infoLoadTask.cancel(true);
                            Audio371471.this.infoLoadTask = null;
                            Audio371471.this.trackInfoItem = null;
                            Audio371471.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and expands the
     * refresh item if a refresh was started before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction on, share shows as an action with its own icon; otherwise the item
        // is removed from the menu.
        if(this.showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null)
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

        // The refresh item is held only while a refresh action is offered; otherwise it is removed
        // and the reference cleared.
        if(this.needRefreshAction)
        {
            // The refresh item is kept so updateRefreshItem and stopRefreshing can expand and
            // collapse it.
            this.refreshItem = menu.findItem(R.id.refresh);

            if(this.startProgressWhenReady)
            {
                this.updateRefreshItem();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant takes the inflater, the menu and false; its result is returned.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The content ad is loaded again into contentAdLayout after the superclass handles the
        // delayed load.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The running metadata load is cancelled, and the service reference dropped, before the
     * activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if(this.infoLoadTask != null)
        {
            this.infoLoadTask.cancel(true);
            this.infoLoadTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles menu items and passes unhandled ones to super; a true from super also counts as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch(item.getItemId())
        {
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the rebuild, so setupAdapter can scroll back
                // to it once the expanded playlist arrives.
                this.savePreferences();
                this.expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat items act only when a playlist exists; otherwise they fall through to
            // super.
            case R.id.repeat_mode_all:
                if(this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_off:
                if(this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if(this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }

                break;

            // This prefers the service's current title and uri, then the playlist's current item.
            // If both are empty, it shares the app label.
            case R.id.share:
                String soundInfo = "";

                // Example: the service plays "Song" from an item whose showsUri is true; the text
                // becomes listening_to with "Song", then a space and the uri. A no_track title is
                // skipped, leaving just the uri.
                if((this.audioService != null) && this.audioService.hasTrack())
                {
                    String title = this.audioService.getNowPlayingText();

                    if((title != null) && (title.length() > 0) && !title.equals(this.getString(R.string.no_track)))
                    {
                        soundInfo = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if((currentItem != null) && currentItem.showsUri())
                    {
                        if(soundInfo.length() > 0)
                        {
                            soundInfo += " ";
                        }

                        soundInfo += currentItem.uri;
                    }
                }
                else if((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                {
                    soundInfo = this.buildDescription(this.playlist.getCurrentItem());
                }

                if(soundInfo.length() == 0)
                {
                    soundInfo = this.getString(R.string.listening_to, AppInfoHelper.getAppName(this, this.appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, soundInfo);
                this.startActivity(intent);
                handled = true;
                break;

            // handled stays false, so the shuffle items are also passed to super.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop sends the stop intent when connected and is handled either way.
            case R.id.stop:
                if(this.audioService != null)
                {
                    Intent newIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(newIntent);
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if(!handled)
        {
            if(super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        // The list position and player state are saved on every pause.
        super.onPause();
        this.savePreferences();
        this.retainingInstance = false;
    }

    /**
     * Ids for showDialog and removeDialog; DIALOG_GETTING_TRACK_INFO shows the progress while the
     * metadata loads.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Fills the managed dialogs each time they are shown. For the info dialog, each of the five
     * detail rows has a heading, a divider line and a text view shown or hidden together. For the
     * progress dialog, the metadata load for trackInfoItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // Rows are filled only while showingTrackInfo is set and the info view exists;
                // otherwise the dialog keeps its previous contents.
                if((this.showingTrackInfo) && (this.infoView != null))
                {
                    TextView textView;

                    textView = (TextView)this.infoView.findViewById(R.id.title_text);

                    if(textView != null)
                    {
                        String trackInfoText;

                        // A missing title shows the track_has_no_title string in its place.
                        if((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                        {
                            trackInfoText = this.trackInfoTitle;
                        }
                        else
                        {
                            trackInfoText = this.getString(R.string.track_has_no_title);
                        }

                        textView.setText(trackInfoText);
                    }

                    // Example: trackInfoArtist "Ann" shows the artist heading, line and text; null
                    // or "" hides all three. The album, year, stream and description rows below
                    // follow the same rule.
                    final View artistHeadingView = this.infoView.findViewById(R.id.artist_heading);
                    final View artistLineView = this.infoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView)this.infoView.findViewById(R.id.artist_text);
                    boolean visible = false;

                    if(this.trackInfoArtist != null)
                    {
                        if(this.trackInfoArtist.length() > 0)
                        {
                            visible = true;
                        }
                    }

                    if(visible)
                    {
                        if(artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if(artistLineView != null)
                        {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if(artistTextView != null)
                        {
                            artistTextView.setText(this.trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if(artistLineView != null)
                        {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if(artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeadingView = this.infoView.findViewById(R.id.album_heading);
                    final View albumLineView = this.infoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView)this.infoView.findViewById(R.id.album_text);
                    visible = false;

                    if(this.trackInfoAlbum != null)
                    {
                        if(this.trackInfoAlbum.length() > 0)
                        {
                            visible = true;
                        }
                    }

                    if(visible)
                    {
                        if(albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if(albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if(albumTextView != null)
                        {
                            albumTextView.setText(this.trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if(albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if(albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeadingView = this.infoView.findViewById(R.id.year_heading);
                    final View yearLineView = this.infoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView)this.infoView.findViewById(R.id.year_text);
                    visible = false;

                    if(this.trackInfoYear != null)
                    {
                        if(this.trackInfoYear.length() > 0)
                        {
                            visible = true;
                        }
                    }

                    if(visible)
                    {
                        if(yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if(yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if(yearTextView != null)
                        {
                            yearTextView.setText(this.trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if(yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if(yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeadingView = this.infoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = this.infoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
                    visible = false;

                    if(this.trackInfoShoutcast != null)
                    {
                        if(this.trackInfoShoutcast.length() > 0)
                        {
                            visible = true;
                        }
                    }

                    if(visible)
                    {
                        if(shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(this.trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if(shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if(shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeadingView = this.infoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = this.infoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView)this.infoView.findViewById(R.id.description_text);
                    visible = false;

                    if(this.trackInfoDescription != null)
                    {
                        if(this.trackInfoDescription.length() > 0)
                        {
                            visible = true;
                        }
                    }

                    if(visible)
                    {
                        if(descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if(descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if(descriptionTextView != null)
                        {
                            descriptionTextView.setText(this.trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is restored only when the description row is
                            // shown.
                            final ScrollView scrollView = (ScrollView)this.infoView.findViewById(R.id.scrollview);

                            if(scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        // The scroll is posted so it runs after the new text is
                                        // laid out. infoScrollY is 0 for a fresh dialog and the
                                        // saved value after a restore.
                                        scrollView.scrollTo(0, Audio371471.this.infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if(descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if(descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            // Live items have their metadata fetched by uri, unless that uri is the last one that
            // failed; a failed fetch still opens the dialog with empty metadata. An asset that
            // cannot be opened shows the item's own title and description. Without an item, the
            // progress dialog closes with a toast.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = this.trackInfoItem;

                // Without an item, the failure is reported through the handler.
                if(item != null)
                {
                    if(item.source.isLive())
                    {
                        // Example: if the same stream uri failed last time, lastBadHtml equals it
                        // and the dialog opens with LoadResult.emptyMetadata() instead of fetching
                        // again.
                        boolean loadHtml = this.isNewHtml(item.uri);

                        if(loadHtml)
                        {
                            this.trackInfoItem = item;

                            // The loader is stored in infoLoadTask before execute, so a cancel of
                            // the progress dialog can stop it.
                            ItemListener listener = new ItemListener(new Audio371471TrackCallback(this, item));
                            this.infoLoadTask = listener;
                            listener.execute(new String[]{item.uri});
                        }
                        else
                        {
                            this.showTrackInfoDialog(item, LoadResult.emptyMetadata());
                        }
                    }
                    else
                    {
                        this.trackInfoItem = item;

                        // Assets and other files share one callback, Audio371471TrackInfoListener,
                        // and differ only in the loader and its input.
                        Audio371471TrackInfoListener callbacks = new Audio371471TrackInfoListener(this, item);

                        if(item.isAsset())
                        {
                            AssetInfoLoader loader = new AssetInfoLoader(callbacks);
                            this.infoLoadTask = loader;

                            try
                            {
                                String assetPath = item.uri;
                                String folder = (this.playlist != null) ? this.playlist.folder : null;

                                // An asset path is prefixed by the playlist folder when there is
                                // one. For example, folder "tracks" and uri "a.mp3" open
                                // "tracks/a.mp3".
                                if((folder != null) && !"".equals(folder))
                                {
                                    assetPath = folder + "/" + assetPath;
                                }

                                // openFd throws IOException for a missing or unreadable asset; the
                                // catch clears the pending load and posts the empty info dialog.
                                loader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                                this.infoLoadTask = null;
                                this.trackInfoItem = null;

                                if(this.handler != null)
                                {
                                    this.handler.post(new Audio371471ShowEmptyTrackInfo(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Non-asset items are read by their uri string with FileInfoLoader.
                            FileInfoLoader loader = new FileInfoLoader(callbacks);
                            this.infoLoadTask = loader;
                            loader.execute(new String[]{item.uri});
                        }
                    }
                }
                else if(this.handler != null)
                {
                    // The failure runnable is posted rather than run directly, so it acts after
                    // onPrepareDialog returns.
                    this.handler.post(new Audio371471TrackInfoFailure(this));
                }

                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entry that matches each saved mode before the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu subMenu;
        int modeId;

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if(shuffleItem != null)
        {
            subMenu = shuffleItem.getSubMenu();

            if(subMenu != null)
            {
                Playlist.ShuffleMode playlistOrder = this.getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the shuffle-on entry.
                modeId = (playlistOrder == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(modeId);

                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if(repeatItem != null)
        {
            subMenu = repeatItem.getSubMenu();

            if(subMenu != null)
            {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF is the default check; ONE_TRACK and ALL_TRACKS pick their own entries.
                modeId = R.id.repeat_mode_off;

                switch(repeatMode)
                {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(modeId);

                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted storage permission sets the sound for pendingPosition, stored when the request
     * began; a denial only clears the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                // An empty grantResults, as when the request is interrupted, is treated as denied.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case PERMISSIONS_REQUEST_SOUND_NOTIFICATION:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case PERMISSIONS_REQUEST_SOUND_ALARM:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every request code, including ones passed to super.
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Back from another screen, an expandable playlist is either expanded again or reloaded with a
     * one-day max age, depending on the manager's status.
     */
    @Override
    protected void onRestart()
    {
        // Runs when the activity comes back after being stopped. An EXPANDED status expands again
        // and SAVED reloads the file with a one-day max age; any other status leaves the playlist
        // as it is.
        super.onRestart();

        if(this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio371471_PlaylistManager.getStatus(this);

            if(status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is kept across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read only while the info dialog is shown; otherwise the last known
     * value is not re-saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the dialog and track info state, refresh flags and title text that onCreate reads
        // back.
        super.onSaveInstanceState(outState);

        // A non-null item after a restore means a metadata load was pending; onCreate uses it to
        // pick the max age.
        if(this.trackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_TAG, this.trackInfoItem);
        }

        // lastBadHtml may be null; putString stores the null and onCreate reads null back.
        outState.putString(LAST_BAD_7_HTML_TAG, this.lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_TAG, this.showingTrackInfo);

        if((this.showingTrackInfo) && (this.infoView != null))
        {
            final View scrollView = this.infoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
                // The offset is read from the live scroll view and also kept in infoScrollY.
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_TAG, this.infoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_TAG, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_TAG, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_TAG, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_TAG, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_TAG, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_TAG, this.trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_TAG, this.startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_TAG, this.needRefreshAction);
        outState.putBoolean(IS_EXPANDABLE_TAG, this.playlistExpandable);
        outState.putString(STATUS_TEXT_TAG, this.statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so a repeated
     * start does not double up, then refreshes the control bar with whatever state exists.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read from PodcastPreferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a repeated onStart does not bind twice while a connection is
        // still pending.
        if(!this.serviceBound && !this.serviceBinding)
        {
            this.serviceBinding = true;

            // The START action intent is used for binding; BIND_AUTO_CREATE creates the service if
            // it is not running.
            Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheBound)
        {
            // The cache service is bound with a plain class intent; its connection starts the
            // cache sync task.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null)
        {
            // Receivers use LocalBroadcastManager, so only broadcasts from inside this process
            // arrive. Each is registered once per start and removed in onStop.
            IntentFilter filter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.broadcast.STATE_CHANGED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if(this.audioServiceReceiver != null)
            {
                this.localBroadcast.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();

            if(this.ringtoneReceiver != null)
            {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if(this.playlistManagerReceiver != null)
            {
                this.localBroadcast.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Runs even before the service connects; with no service it resets the control bar to
        // no_track.
        this.refreshPlaybackUi();
    }

    /**
     * Reverses onStart: saves the playlist if needed, cancels the cache sync, unbinds both
     * services, unregisters the receivers, stops the blinker and drops cached views.
     * serviceBinding is cleared only together with serviceBound.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding.
        if(this.playlistExpandable && !Audio371471_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylistFile();
        }

        // The sync task is cancelled before the cache service unbinds, and its loops check
        // isCancelled on each item.
        if(this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // unbindService throws for a connection that is not bound, so each call is guarded by its
        // flag.
        if(this.cacheBound)
        {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.serviceBound)
        {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.audioServiceReceiver != null)
        {
            this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null)
        {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null)
        {
            this.localBroadcast.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Blinking stops while the screen is not visible.
        if(this.blinker != null)
        {
            this.blinker.stop();
        }

        // Cached views are dropped, so the next refresh looks them up again.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshing();
    }

    /**
     * Paints the music controls with the toolbar swatch and reapplies the text colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
        // A swatch of -1 means no color was found, so the controls keep their background.
        if(swatch != -1)
        {
            this.swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);

            if(musicControls != null)
            {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        // textColor is passed through; a -1 here again means the theme color is used.
        this.applyToolbarTheme(textColor);
    }

    /**
     * Empty override: leaving through Home adds no behavior here, and the superclass version is
     * not called.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the audio_main layout when the superclass asks for the content view.
     */
    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Keys for the saved instance state; onCreate reads back every one that onSaveInstanceState
     * writes.
     */
    final static String SHOWING_TRACK_INFO_TAG = "ShowingTrackInfo";
    final static String GETTING_TRACK_INFO_TAG = "GettingTrackInfo";
    final static String LAST_BAD_7_HTML_TAG = "LastBad7Html";
    final static String TRACK_INFO_TITLE_TAG = "TrackInfoTitle";
    final static String TRACK_INFO_ALBUM_TAG = "TrackInfoAlbum";
    final static String TRACK_INFO_ARTIST_TAG = "TrackInfoArtist";
    final static String TRACK_INFO_YEAR_TAG = "TrackInfoYear";
    final static String TRACK_INFO_SHOUTCAST_TAG = "TrackInfoShoutcast";
    final static String TRACK_INFO_DESCRIPTION_TAG = "TrackInfoDescription";
    final static String TRACK_INFO_SCROLL_Y_TAG = "TrackInfoScrollY";
    final static String START_PROGRESS_WHEN_READY_TAG = "StartProgressWhenActionReady";
    final static String NEED_REFRESH_ACTION_TAG = "NeedRefreshAction";
    final static String IS_EXPANDABLE_TAG = "PlaylistIsExpandable";
    final static String STATUS_TEXT_TAG = "StatusText";

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts for this screen. Loaded and expanded playlists
     * replace the local one, keep the preference modes, are merged into the service and shown; a
     * missing file triggers an expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before playlist is replaced, so it compares the service's
                // playlist with the old one. A service with no playlist counts as playing, so it
                // receives the loaded playlist.
                boolean playingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Audio371471.this.getRepeatMode();
                Playlist.ShuffleMode playlistOrder = Audio371471.this.getShuffleMode();
                // The manager hands the playlist over through its static slot; a null slot leaves
                // the screen unchanged.
                Playlist loadedPlaylist = Audio371471_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Repeat and shuffle come from preferences, not from the file. The user's last
                    // choice wins over whatever the saved playlist held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;
                    // mergePlaylist carries the service's current track and state into the new
                    // playlist before setupAdapter shows it.
                    mergePlaylist(playlist);
                    setupAdapter();
                    updateIndicators();
                    // The merged result is written back to the same JSON file, so the next load
                    // starts from it.
                    savePlaylistFile();

                    // Only a service that held this screen's old playlist, or none at all, is
                    // switched to the new one.
                    if(playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The control bar is redrawn after the swap, and blinking resumes if the
                    // service is paused on this playlist.
                    refreshPlaybackUi();

                    if((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if(blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved file to load, the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same capture as for PLAYLIST_LOADED: computed before the local playlist is
                // replaced.
                boolean playingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Audio371471.this.getRepeatMode();
                Playlist.ShuffleMode playlistOrder = Audio371471.this.getShuffleMode();
                Playlist loadedPlaylist = Audio371471_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;
                    mergePlaylist(playlist);
                    setupAdapter();
                    updateIndicators();

                    if(playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion ends the refresh progress whether or not a playlist was delivered.
                stopRefreshing();
            }
            else if("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.PelnoNia.DJHappyAjalahMp3.Audio371471.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus; a missing extra is ignored.
                String statusString = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.STATUS");

                if(statusString != null)
                {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Only ERROR_EXPANDING needs action, since only an expansion shows refresh
                    // progress.
                    switch(status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the control bar from AudioService broadcasts: state changes, position, now-playing
     * text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this screen's playlist.
            // Playback started from another playlist can then never move this seek bar, title or
            // buttons.
            if(Audio371471.this.isPlayingPlaylist() == false)
            {
                return;
            }

            if("com.PelnoNia.DJHappyAjalahMp3.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.STATE");
                intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; a missing or unknown value
                // throws.
                switch(AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing shows the new title, the pause button and a zeroed time, and stops
                    // any blinking.
                    case Preparing:
                        if(audioService != null)
                        {
                            Audio371471.this.setTrackTitle(audioService.getNowPlayingText());
                        }

                        Audio371471.this.updatePlayPauseButtons(true);
                        Audio371471.this.stopBlinking();

                        if(Audio371471.this.seekBar != null)
                        {
                            Audio371471.this.seekBar.setProgress(0);
                        }

                        Audio371471.this.setCurrentTime("0:00");
                        break;

                    // Stopped resets the seek bar and time, shows the play button and stops
                    // blinking.
                    case Stopped:
                        Audio371471.this.resetSeekBar();
                        Audio371471.this.updatePlayPauseButtons(false);
                        Audio371471.this.stopBlinking();

                        // Stopping clears the title, unless it already reads "no track".
                        if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            Audio371471.this.setTrackTitle("");
                        }

                        break;

                    // Playing redraws the whole bar, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        Audio371471.this.refreshPlaybackUi();
                        Audio371471.this.updatePlayPauseButtons(true);
                        Audio371471.this.stopBlinking();
                        break;

                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        Audio371471.this.updatePlayPauseButtons(false);

                        if(Audio371471.this.blinker != null)
                        {
                            Audio371471.this.blinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // After any state change the list is redrawn so the rows follow the player.
                RecyclerView.Adapter adapter = Audio371471.this.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.PelnoNia.DJHappyAjalahMp3.broadcast.POSITION_CHANGED".equals(action))
            {
                if(Audio371471.this.seekBar != null)
                {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int position = intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.extra.SEEK_POSITION", 0);
                    Audio371471.this.seekBar.setProgress(position);
                    Audio371471.this.setCurrentTime(TimeFormat.format(position));
                }
            }
            else if("com.PelnoNia.DJHappyAjalahMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Example: text that arrives while the service is
                // stopped, with a title that is not already no_track, is blanked instead of shown.
                if((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = Audio371471.this.getString(R.string.no_track);
                }
                else if((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                {
                    if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                Audio371471.this.setTrackTitle(nowPlayingText);
            }
            else if("com.PelnoNia.DJHappyAjalahMp3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.PelnoNia.DJHappyAjalahMp3.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.ERROR_MESSAGE");

                if(errorMessage != null)
                {
                    // A null message leaves the title unchanged.
                    Audio371471.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the cache connection right before execute; every field is read through it.
         */
        Audio371471 audio;

        /**
         * Runs on a background thread and reads the activity's playlist and services directly. It
         * returns true when any cache mark was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if((this.audio.playlist != null) && (this.audio.cacheService != null))
            {
                // The cache preferences are read once per run.
                boolean keepDownloads = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownload();

                if(this.audio.audioService != null)
                {
                    boolean isCurrent = this.audio.playlist.matches(this.audio.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isCurrent ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.audio.playlist.size();

                    // The loop stops early once the task is cancelled, as onStop does.
                    for(int i = 0; (i < size) && !this.isCancelled(); ++i)
                    {
                        AudioItem item = this.audio.playlist.getItem(i);

                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only items the cache service reports as downloaded are checked
                            // against disk here.
                            if(this.audio.cacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = this.audio.cacheService.getCacheItem(uri);

                                // A stored download stays marked only while downloads are kept and
                                // the file still exists.
                                if(cacheItem.downloaded)
                                {
                                    if(!(keepDownloads && this.audio.hasCachedFile(cacheItem.path)))
                                    {
                                        this.audio.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Example: an item in state DOWNLOADED whose file still exists
                                    // while downloads are kept gets its downloaded mark set; a
                                    // missing file resets it to NONE.
                                    if(keepDownloads && this.audio.hasCachedFile(cacheItem.path))
                                    {
                                        this.audio.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        this.audio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items start downloading when auto download is on and the
                                // item is playable and not live.
                                if(autoDownload && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if(item.isPlayable() && !item.source.isLive())
                                    {
                                        this.audio.cacheService.download(item.uri);
                                    }
                                }
                                else if(((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!isCurrent || !isCurrentItem))
                                {
                                    this.audio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item mirrors the player: STREAMING, PLAYING or PAUSED.
                            // Any other player state leaves its mark alone.
                            if(isCurrent && isCurrentItem)
                            {
                                AudioCacheService cacheService;
                                CacheItem.CacheState playerStatus;

                                if(this.audio.audioService.isPlaying())
                                {
                                    if(this.audio.audioService.isStreaming())
                                    {
                                        cacheService = this.audio.cacheService;
                                        playerStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheService = this.audio.cacheService;
                                        playerStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if(!this.audio.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    cacheService = this.audio.cacheService;
                                    playerStatus = CacheItem.CacheState.PAUSED;
                                }

                                cacheService.setStatus(uri, playerStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player, only the downloaded and stored marks are checked
                    // against the files.
                    int size = this.audio.playlist.size();

                    for(int i = 0; (i < size) && !this.isCancelled(); ++i)
                    {
                        AudioItem item = this.audio.playlist.getItem(i);

                        if(item != null)
                        {
                            String uri = item.uri;

                            if(this.audio.cacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = this.audio.cacheService.getCacheItem(uri);

                                // Same rules as the bound branch: a stored mark is dropped when
                                // the file is gone or downloads are off, and a DOWNLOADED state is
                                // either promoted or reset.
                                if(cacheItem.downloaded)
                                {
                                    if(keepDownloads && this.audio.hasCachedFile(cacheItem.path))
                                    {
                                        continue;
                                    }

                                    this.audio.cacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if(keepDownloads && this.audio.hasCachedFile(cacheItem.path))
                                    {
                                        this.audio.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        this.audio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed for the untyped AsyncTask result that onPostExecute casts back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread, so the adapter can be touched here.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            // The list is redrawn only when something changed and the task was not cancelled.
            if(!this.isCancelled() && changed && (this.audio.recyclerView != null))
            {
                RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Launch intent extra naming a row index to start; onCreate reads it with -1 as the default.
     */
    final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Codes 1–3 serve as pendingType values and as runtime permission request codes. 50 is kept
     * apart for the settings screen's activity result.
     */
    final static int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    final static int PERMISSIONS_REQUEST_SOUND_NOTIFICATION = 2;
    final static int PERMISSIONS_REQUEST_SOUND_ALARM = 3;
    final static int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
}
