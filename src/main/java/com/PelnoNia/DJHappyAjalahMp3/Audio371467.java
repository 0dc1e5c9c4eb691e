/*
 * An Android screen that lists a playlist of audio tracks, plays them through a bound AudioService
 * and offers per-track actions: set as ringtone, notification or alarm sound, share, show track
 * info, and download, cancel, rewind or delete cached copies through AudioCacheService. onCreate
 * either builds the playlist from resource arrays or asks the playlist manager service to load or
 * expand it, and the result comes back as a local broadcast. onStart binds the audio and cache
 * services and registers three local receivers, and onStop saves the playlist, cancels the cache
 * sync and unbinds and unregisters them again. The fields playlist, audioService and
 * audioCacheService arrive at different times through callbacks, so nearly every step checks them
 * for null first. Shuffle and repeat modes are stored in shared preferences and are pushed to both
 * the local playlist and the service's playlist.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audio371467 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialFlag = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Rotation of the default display when the Activity was created.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none. It is used up
     * exactly once, by whichever comes first of the service connecting or refreshPlaylistAdapter
     * seeing both playlist and service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Last non-default toolbar swatch color, also painted onto the music control panel in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * True when the playlist comes from the playlist manager service (load or expand) rather than
     * being built directly from resources. It is kept in the saved state and decides whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Whether to play the first track once the service and the playlist are ready.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when a non-configuration instance is retained, cleared in onPause().
     */
    private boolean retained;
    /**
     * The RecyclerView used to display the list of audio items.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to record the first fully visible row in savePlaylistPosition and to scroll back
     * to it in refreshPlaylistAdapter.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Keeps a reference to the refresh item on the options menu.
     */
    private MenuItem refreshItem;
    /**
     * Whether we need to show the progress animation on the refresh item once it is ready.
     */
    private boolean progressActive;
    /**
     * Whether we should show the refresh item on the options menu.
     */
    private boolean needRefreshAction;
    /**
     * Obtained in onCreate, so it exists before onStart registers the receivers and onStop
     * unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only while its receiver is registered; onStart creates and
     * registers one only when the field is null, and onStop unregisters it and nulls the field, so
     * they are never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created when the cache service connects and cancelled and dropped in onStop, before the
     * cache service is unbound.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True while the track info dialog (id 2) should be shown. It is saved across recreation, and
     * while it is set onCreate asks for the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * These feature switches start as true and decide which entries onCreateContextMenu adds and
     * which groups onContextItemSelected acts on.
     */
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * The playlist the list shows. It may be replaced by the service's own instance when the two
     * match on connect, or by the manager's playlist after a load or expand broadcast.
     */
    private Playlist playlist;
    /**
     * Set from the binder on connect and only cleared in onDestroy, so between onStop and the next
     * connection it can still hold the old service.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only in the connection callback. serviceBindRequested turns true as
     * soon as bindService is called, so onStart does not bind a second time while the first bind
     * is pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Non-null once the cache service connects. Several context menu actions call it directly when
     * present and fall back to a started-service intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheManager cacheManager;
    /**
     * The view fields below are looked up lazily on first use. onStop drops trackTitleView and
     * seekBar so that they are looked up again after the next start.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, -1 until onCreate caches it. Used for the fallback "listening
     * to" share text.
     */
    int appNameId = -1;
    /**
     * A set-as-sound request waiting on a permission: the type is the context menu group (1
     * ringtone, 2 notification, 3 alarm) and the track is the list position. Both are -1 when
     * nothing is pending and are reset after every outcome.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * ARGB colors for the control icons. applyThemeColor overwrites both from the toolbar theme;
     * active tints play, pause, prev, next and the time and title texts, inactive tints the
     * shuffle and repeat indicators.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved across
     * recreation and compared with the no_track string to decide whether a real title is on
     * screen.
     */
    private String statusText;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get the audio service from the binder.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Allow for updating the media controls.
            refreshPlaybackUi();

            // When the service is paused on this playlist, the current time starts blinking so the
            // paused state is visible right after binding.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState s = audioService.getPlaybackState();
                if (s == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Bring our playlist and the playlist of the audio service together.
            if (playlist != null && audioService != null) {
                // The service may already hold a playlist, for example after this screen was
                // closed and reopened while music played.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // Is the current playlist in the service the same as what we currently have?
                    if (playlist.matches(audioServicePlaylist)) {
                        // Adopting the service's own object means both sides share one current
                        // index and one shuffle order, and the adapter is pointed at the same
                        // object.
                        playlist = audioServicePlaylist;

                        // Reset the service's start index and turn off its auto start, as
                        // playTrack does, before anything asks it to play.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    // Make sure the audio service knows which playlist we're using.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A requested track is played only when the service is stopped, or paused on a
                // different playlist. For example, if the service is already playing this playlist
                // nothing is restarted, but autoPlayTrack is still reset to -1 so it is not tried
                // again.
                if (autoPlayTrack >= 0) {
                    // Play the selected track.
                    boolean bSame = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !bSame)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    // Play the first track in the playlist.
                    boolean bSame = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !bSame)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // Indicators are redrawn from the stored preferences, which win over whatever mode the
            // service's playlist carries.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get the cache service from the binder.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // The cache service is given fixed data file names for this screen, and the load is
            // requested before the sync task starts reading cache items.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio371467_cache.dat");

            // Bring the list's cache marks in line with the cache.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio371467.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheManager is cleared along with the bound flag; audioCacheService itself is left
            // set.
            cacheManager = null;
        }
    };
    /**
     * Each tick of the blinker toggles the current time view between visible and invisible. The
     * blinker is started for the paused state and stopped by startBlinking and onStop.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // With textBlinkVisible starting false, the first tick hides the time and the
                // second shows it again.
                currentTimeView.setVisibility(textBlinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    private boolean textBlinkVisible = false;

    /**
     * Created on the thread that builds the activity, so loader callbacks can post dialog and UI
     * work back to it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while it is playing. It reschedules itself only
     * while isPlaying is true, so the loop ends by itself on pause or stop; refreshPlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means the service has none; that value is passed to the
                    // seek bar unchanged and the time shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Lowercases the activity type and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class handles the delayed ad load, the content ad is loaded into the
        // contentAdLayout container.
        super.onDelayedAdLoad();

        // Try to load the ad.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // Called when a track is selected in the audio list.
    @Override
    public final void onItemClick(int index) {
        // A negative index, such as -1 for a row with no position, is ignored.
        if (index < 0) {
            return;
        }

        // Play the selected track.
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        // Out-of-range positions produce no menu at all.
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            // Group 6 (track info) is offered only when the row has an item; otherwise the header
            // falls back to the generic title.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            // The ringtone entry (group 1) also requires telephony hardware, so it is hidden on
            // devices with PHONE_TYPE_NONE.
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio371467_activity_title);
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
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        // Request code 50 is the one requestWriteSettingsPermission uses when it opens the system
        // write-settings screen.
        switch (requestCode) {
            case 50: {
                // User has (hopefully) toggled the "Modify System Settings" switch.
                if (canWriteSettings()) {
                    // Set the last requested item.
                    if (permissionRequestType != -1 && permissionRequestTrack != -1) {
                        checkStoragePermissionThenSet(permissionRequestType, permissionRequestTrack);
                    }
                }
                else {
                    // Without the grant the pending request is dropped.
                    permissionRequestType = -1;
                    permissionRequestTrack = -1;
                }
                break;
            }
        }

        // The base class always sees the result as well, including for code 50.
        super.onActivityResult(requestCode, resultCode, i);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Make sure the audio service knows which playlist we're using.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The player type extra is always 0 here, independent of the playerType field read
                // in onStart.
                i.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
                startService(i);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service only when it is on this playlist; otherwise they
            // just move the local playlist's cursor and redraw the list, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(i);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggle the shuffle mode.
            Playlist.ShuffleMode sm = getShuffleMode();
            if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycle through the repeat modes.
            Playlist.RepeatMode r = getRepeatMode();
            switch (r) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position stored by onCreateContextMenu; -1 means no row and goes
        // straight to the base class.
        int position = item.getItemId();
        if (position != -1) {
            // Each known group returns true even when its checks fail and nothing happens, so the
            // base class never sees those items.
            switch (item.getGroupId()) {
                // Groups 1 to 3 (ringtone, notification, alarm) first need the write-settings
                // grant. With it, the flow moves on to the storage permission; without it, the
                // user is asked to open the settings screen and the flow resumes in
                // onActivityResult.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    return true;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    return true;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    return true;
                }
                // Group 4 shares a text built by formatTrackTitle for the selected row, falling
                // back to the app name when that text is empty.
                case 4: {
                    if (shareEnabled) {
                        // Build the share intent.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareSubject = formatTrackTitle(audioItem);
                                if (shareSubject.length() == 0) {
                                    shareSubject = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameId));
                                }

                                // Launch the share activity.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    return true;
                }
                // Group 6 stores the item for onPrepareDialog and shows the progress dialog (id
                // 3); preparing that dialog is what starts the metadata loader.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();

                            // Display a progress dialog.
                            gettingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                // Group 11 downloads a remote, non-live track and plays it afterwards. A
                // PendingIntent for AudioService carries the track index, playlist id, manager
                // prefix, optional title and a second PendingIntent that loads the playlist, so
                // the service can rebuild the playlist when the download ends.
                case 11: {
                    // Play it later - only allowed for remote items that are not live streams.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isPlayable() && !audioItem.source.isLive()) {
                                // Create a pending intent to execute AudioService.
                                int playIntentRequestCode = PendingIntentIds.next();
                                String trackName = audioItem.title;
                                Intent playIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_ID", playlist.id);
                                }
                                // Set an extra to tell AudioService how to request that
                                // the playlist manager load the current playlist.
                                playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_MANAGER_PREFIX", Audio371467_PlaylistManager.getPrefix());
                                if (trackName != null && !trackName.isEmpty()) {
                                    playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TITLE", trackName);
                                }

                                // Set an extra to tell AudioService how to load the playlist.
                                Intent loadIntent = Audio371467_PlaylistManager.createLoadIntent(this, "Audio371467_playlist.json");
                                playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));

                                PendingIntent pi = PendingIntent.getService(this, playIntentRequestCode, playIntent, 0);
                                if (pi != null) {
                                    // With the cache service bound the download is queued
                                    // directly; otherwise a DOWNLOAD intent starts the service
                                    // with the same URI, auto-play flag and PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(audioItem.uri, false, true, pi);
                                    }
                                    else {
                                        // Launch the service to download the selected item.
                                        Intent downloadIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY_INTENT", pi);
                                        startService(downloadIntent);
                                    }
                                    // Breaking out, instead of returning, runs the analytics calls
                                    // after the switch.
                                    break;
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    return true;
                }
                // Group 12 downloads without auto play, under the same remote, non-live rule.
                case 12: {
                    // Download only - only allowed for remote items that are not live streams.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isPlayable() && !audioItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                }
                                else {
                                    // Launch the service to download the selected item.
                                    Intent downloadIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                return true;
                            }
                        }
                    }
                    return true;
                }
                // Group 13 cancels a download only through a bound cache service; there is no
                // started-service fallback here.
                case 13: {
                    // Stop downloading.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                }
                // Groups 14 and 15 both just play the row.
                case 14:
                case 15: {
                    playTrack(position);
                    break;
                }
                // Group 16 pauses and group 17 stops, but only when the row is the current track
                // of the playlist the service is playing; other rows are ignored.
                case 16:
                case 17: {
                    if (audioService != null && playlist != null) {
                        // Is the selected track the current one of the playing playlist?
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            if (item.getGroupId() == 16) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);

                                // Tell the audio service to pause playback.
                                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                            else {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);

                                // Tell the audio service to stop playback.
                                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                            return true;
                        }
                    }
                    return true;
                }
                // Group 18 rewinds a track. For the current track of the playing playlist it seeks
                // the service to 0 and also zeroes the cached progress; for any other row it only
                // zeroes the cached progress, which needs the cache service.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updateAdapter = false;
                        // Is the selected track the current one of the playing playlist?
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            updateAdapter = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            updateAdapter = true;
                        }
                        if (updateAdapter) {
                            // Refresh the list.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                }
                // Group 19 deletes the cached file, directly through the bound cache service or by
                // starting it with a DELETE intent.
                case 19: {
                    // Delete file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            else {
                                // Launch the service to delete the file of the selected item.
                                Intent deleteIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                    }
                    return true;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            // Only the cases that break (group 11 with a PendingIntent, and groups 14 and 15)
            // reach these analytics calls.
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedStateInstance) {
        // Order matters below: controls are inflated and wired before the recycler is set up,
        // saved state is read before the playlist decision uses showingTrackInfo, and the theme is
        // applied last, once all views exist.
        super.onCreate(savedStateInstance);

        // Needed before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio371467_activity_title);

        // Initialize the play/pause buttons.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the music controls layout. With NO_ID as the inflated id,
            // the inflated root keeps the id from its layout file.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlPanel = stub.inflate();
            if (controlPanel == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility; the other buttons only need a click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up the recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not resize the list, so RecyclerView can skip relayout of the list itself
        // when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Stash the app name resource ID, just to avoid repeated method calls.
        if (appNameId == -1) {
            appNameId = AppInfoHelper.getAppNameResId(this);
        }

        // Set when a track info fetch was interrupted by recreation; like showingTrackInfo, it
        // makes the playlist load use a maximum age of 0.
        boolean loadingTrackInfo = false;

        // If the activity has been recreated, restore the state.
        if (savedStateInstance != null) {
            showingTrackInfo = savedStateInstance.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedStateInstance.getString("LastBad7Html");

            // Restore the "get track metadata" dialog state.
            gettingTrackItem = savedStateInstance.getParcelable("GettingTrackInfo");
            loadingTrackInfo = (gettingTrackItem != null);

            // Restore the track metadata.
            trackTitle = savedStateInstance.getString("TrackInfoTitle");
            trackAlbum = savedStateInstance.getString("TrackInfoAlbum");
            trackArtist = savedStateInstance.getString("TrackInfoArtist");
            trackYear = savedStateInstance.getString("TrackInfoYear");
            trackShoutcast = savedStateInstance.getString("TrackInfoShoutcast");
            trackDescription = savedStateInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedStateInstance.getInt("TrackInfoScrollY", 0);

            // Restore the status text.
            statusText = savedStateInstance.getString("StatusText");
            // A restored status text is put back on screen at once; the track title view is looked
            // up lazily for that.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore playlist state.
            progressActive = savedStateInstance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedStateInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedStateInstance.getBoolean("PlaylistIsExpandable");
        }

        // Handle being launched from an intent or notification.
        boolean launchedFromNotification = false;
        Intent i = getIntent();
        if (i != null) {
            // A notification launch or a recreation never triggers first-track auto play. For
            // example, after a rotation savedStateInstance is non-null, so autoPlayOnStart becomes
            // false; an explicit AutoPlayTrack extra can still request a track.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = i.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedStateInstance == null && !launchedFromNotification);

        // Load, expand, or create the playlist.
        if (Audio371467_PlaylistManager.isLoading(this)) {
            if (savedStateInstance == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio371467_track_types, R.array.Audio371467_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio371467_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio371467_track_types, R.array.Audio371467_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved playlist up to one day old is accepted: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms. While track info is showing or loading, 0 is passed instead.
                long maxAge = (showingTrackInfo || loadingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
            else {
                // Create a playlist from the resources.
                Playlist.PlaylistExpander baseExpander = new Playlist.PlaylistExpander(this);
                baseExpander.path = "Audio371467/playlist_839204_417767_371467";
                Playlist.PlaylistExpander expander = baseExpander.withTracks(this,
                    R.array.Audio371467_track_files,
                    R.array.Audio371467_track_titles,
                    R.array.Audio371467_track_descriptions,
                    R.array.Audio371467_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the orientation of the Activity.
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme the Activity.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        android.support.v7.app.AlertDialog.Builder builder;
        Dialog dialog;
        switch (id) {
            case 2: {
                // Track info viewer.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
                // Both the OK button and cancelling clear showingTrackInfo, so a closed dialog is
                // not reopened after recreation.
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                return dialog;
            }
            case 3: {
                // Get track info progress indicator.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the loader, drops the item and removes the dialog so
                        // the next fetch gets a fresh one. All of this happens only while a loader
                        // is set.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept in a field for the spinner; a spinner requested before the menu
        // existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Intent i = null;
        String text = "";
        switch (item.getItemId()) {
            case R.id.share: {
                // Build the share text.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUri()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    }
                }
                else {
                    // Without a service track, the local current item is formatted instead; the
                    // app-name fallback below covers every text that is still empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = formatTrackTitle(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameId));
                }

                // Launch the share activity.
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                handled = true;
                break;
            }
            case R.id.stop: {
                // Tell the audio service to stop playback.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the playlist is rebuilt, so
                // refreshPlaylistAdapter can scroll back to it once the expanded playlist arrives.
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the visible row and the playlist's player state and current index each time the
        // screen leaves the foreground.
        savePlaylistPosition();

        // retained is set again only if onRetainCustomNonConfigurationInstance runs for the coming
        // configuration change.
        retained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title.
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title text rather than a
                    // blank line.
                    if (trackTitle == null || trackTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        textView.setText(trackTitle);
                    }
                }

                // Set the artist.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the album.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the year.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the SHOUTcast metadata.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the description.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling earlier would have no height to scroll into. It
                            // restores the position saved in onSaveInstanceState, or 0 for a fresh
                            // dialog.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            AudioItem item = gettingTrackItem;
            if (item != null) {
                // Live streams are asked for stream metadata by URL; files and assets have their
                // tags read instead.
                boolean isLiveStream = (item.source.isLive());
                if (isLiveStream) {
                    final String url = item.uri;
                    // A URL equal to lastBadHtml is not fetched again. For example, once stream X
                    // has failed, the next info request for X shows the playlist title immediately
                    // through the empty-metadata path.
                    boolean isNew = isNewBadHtml(url);
                    if (isNew) {
                        gettingTrackItem = item;
                        // onLoaded hands the result to setTrackInfoRunnable, which posts the
                        // dialog switch; onError only records the URL.
                        ItemListener.TrackCallback callback = new ItemListener.TrackCallback() {
                            @Override
                            public final void onLoaded(LoadResult track) {
                                setTrackInfoRunnable(item, track);
                            }

                            @Override
                            public final void onError(String message, int code) {
                                // Remember the URL that gave no usable metadata.
                                lastBadHtml = url;
                            }
                        };
                        ItemListener loader = new ItemListener(callback);
                        trackInfoLoader = loader;
                        loader.execute(new String[] { url });
                    }
                    else {
                        setTrackInfoRunnable(item, LoadResult.emptyMetadata());
                    }
                }
                else {
                    gettingTrackItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoLoader = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // An empty metadata title falls back to the playlist
                                        // title; tags that cannot be read (null) leave the others
                                        // blank. SHOUTcast data does not apply to files.
                                        trackTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
                                        trackAlbum = (info != null) ? info.album : "";
                                        trackArtist = (info != null) ? info.artist : "";
                                        trackYear = (info != null) ? info.year : "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened through the asset manager, with the playlist folder
                    // prefixed when it is non-empty: folder "music" and URI "a.mp3" give
                    // "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoLoader loader = new AssetInfoLoader(callback);
                        trackInfoLoader = loader;
                        try {
                            String path = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch then shows the info dialog with only the
                            // playlist's data.
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            loader.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoLoader = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, LoadResult.emptyMetadata());
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        // Returning keeps the asset path from also starting the file loader below.
                        return;
                    }
                    // Other items are read from their URI as a file path.
                    FileInfoLoader loader = new FileInfoLoader(callback);
                    trackInfoLoader = loader;
                    loader.execute(new String[] { item.uri });
                }
            }
            else {
                // With no item (for example a restored dialog after the fetch ended) the progress
                // dialog is removed. Posting lets the current prepare and show finish first.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem m = menu.findItem(R.id.shuffle_mode);
        if (m != null) {
            SubMenu sub = m.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode sm = getShuffleMode();
                int id = (sm == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = sub.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        m = menu.findItem(R.id.repeat_mode);
        if (m != null) {
            SubMenu sub = m.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (rm) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem repeatItem = sub.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Ringtone.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionRequestTrack, 1);
                }
                break;
            }
            // Notification sound.
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionRequestTrack, 2);
                }
                break;
            }
            // Alarm sound.
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionRequestTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every code, including codes passed on to the base
        // class.
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio371467_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Reset the playlist.
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist if it's more than a day old.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedStateInstance) {
        super.onRestoreInstanceState(savedStateInstance);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears it.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedStateInstance) {
        super.onSaveInstanceState(savedStateInstance);

        // If we're getting track info, remember the item.
        if (gettingTrackItem != null) {
            savedStateInstance.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedStateInstance.putString("LastBad7Html", lastBadHtml);

        // If we're showing the track info dialog, save the content.
        savedStateInstance.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll position is taken from the live view only while the dialog is
        // showing; otherwise the previous trackInfoScrollY is left unsaved.
        if (showingTrackInfo && trackInfoView != null) {
            // Remember the scroll position of the description view.
            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedStateInstance.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedStateInstance.putString("TrackInfoTitle", trackTitle);
        savedStateInstance.putString("TrackInfoAlbum", trackAlbum);
        savedStateInstance.putString("TrackInfoArtist", trackArtist);
        savedStateInstance.putString("TrackInfoYear", trackYear);
        savedStateInstance.putString("TrackInfoShoutcast", trackShoutcast);
        savedStateInstance.putString("TrackInfoDescription", trackDescription);

        // Remember playlist information.
        savedStateInstance.putBoolean("StartProgressWhenActionReady", progressActive);
        savedStateInstance.putBoolean("NeedRefreshAction", needRefreshAction);
        savedStateInstance.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text.
        savedStateInstance.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type that the user has chosen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service to get the current state.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service for downloads.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a broadcast receiver to receive progress updates from AudioService.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.broadcast.STATE_CHANGED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create a broadcast receiver to receive status from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create a broadcast receiver to receive playlist status from the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves the playlist, stops the cache sync before the cache service is unbound so the task
        // stops using it, unbinds both services, unregisters the receivers, stops the blinker and
        // the spinner, and drops cached views.
        super.onStop();

        // Save the playlist if necessary.
        if (playlistExpandable) {
            // A save is skipped while one is already running in the manager.
            if (!Audio371467_PlaylistManager.isSaving(this)) {
                savePlaylistToService();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unbind from the audio service.
        if (serviceBound) {
            unbindService(serviceConnection);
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

        if (blinker != null) {
            blinker.stop();
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, final int bodyColor) {
        // A swatch of -1 means no swatch; the body color is still applied to the controls.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Exactly one of the play and pause buttons is visible. A playing state counts only when the
     * service is on this playlist; otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingCurrentPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Saves the last URL that had no track metadata.
    volatile String lastBadHtml;
    /**
     * Track info shown by dialog 2. Filled by showTrackInfo or the file and asset callback, read
     * by onPrepareDialog, and saved across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose metadata is being fetched; non-null while the progress dialog (id 3) is pending,
     * and saved so a recreation restarts the fetch.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    InfoLoadTask trackInfoLoader;
    /**
     * True only for a non-null URL that differs from lastBadHtml; null counts as not new.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the pending request, then asks for WRITE_EXTERNAL_STORAGE if it is missing, with an
     * explanation dialog when Android says a rationale is needed. The permission type doubles as
     * the request code. When the permission is already held, the sound is set right away and the
     * request is cleared.
     */
    private void checkStoragePermissionThenSet(int permission, int position) {
        permissionRequestType = permission;
        permissionRequestTrack = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check if we need to explain to the user why we need the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a dialog to explain the permission request.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Request the permission. The result will be received in onRequestPermissionsResult()
                                    ActivityCompat.requestPermissions(Audio371467.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    permissionRequestType = -1;
                                    permissionRequestTrack = -1;
                                    break;
                                }
                                default: {
                                    permissionRequestType = -1;
                                    permissionRequestTrack = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestType = -1;
                            permissionRequestTrack = -1;
                        }
                    }
                );
            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission);
            }
        }
        else {
            // Permission has already been granted.
            switch (permission) {
                // Menu types map to audio types: 1 ringtone stays 1, 2 notification stays 2, 3
                // alarm becomes 4, the value getSoundTypeName accepts.
                case 1: {
                    // Ringtone
                    setItemAsSound(position, 1);
                    break;
                }
                case 2: {
                    // Notification tone
                    setItemAsSound(position, 2);
                    break;
                }
                case 3: {
                    // Alarm tone
                    setItemAsSound(position, 4);
                    break;
                }
            }
            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Yes and no share the same click listener; cancelling the dialog goes to the separate cancel
     * listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting a copy no older than
     * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.action.LOAD", null, this, Audio371467_PlaylistManager.class);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371467_playlist.json");
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for an item. Only a track other than the LoadResult.emptyMetadata()
     * object, compared by reference, is treated as SHOUTcast data. Its text has five lines: online
     * or offline from online != 0, current and unique listeners, peak, maximum and
     * bitrate. Artist, album and year are cleared in that case.
     */
    void showTrackInfo(AudioItem item, LoadResult track) {
        // Set the title field.
        String title = "";
        if (track != null && track != LoadResult.emptyMetadata()) {
            String newLine = System.getProperty("line.separator");
            // With a song title, the title is the item title, two line separators, then the song
            // title; for item "Radio" and song "Tune" the first line is Radio, then a blank line,
            // then Tune.
            if (track.getSongTitle().length() > 0) {
                title = item.title + newLine + newLine + track.getSongTitle();
            }
            else {
                title = item.title;
            }

            // Set the SHOUTcast field.
            String shoutcast = getString((track.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners)  + newLine +
                    getString(R.string.metadata_peak_listeners, track.peakListeners)  + newLine +
                    getString(R.string.metadata_max_listeners, track.maxListeners)  + newLine +
                    getString(R.string.metadata_bitrate, track.bitrate);
            this.trackShoutcast = shoutcast;

            // Empty the track info that doesn't apply to SHOUTcast.
            this.trackArtist = "";
            this.trackAlbum = "";
            this.trackYear = "";
        }
        else {
            // No metadata was found. Display the track title supplied by the playlist.
            title = item.title;
            trackShoutcast = "";
            trackArtist = "";
            trackAlbum = "";
            trackYear = "";
        }
        trackTitle = title;

        // Set the description field.
        trackDescription = item.description;
    }

    /**
     * Clears the loader state at once, then posts the switch from the progress dialog to the info
     * dialog onto the handler's thread, because the callback may come from the loader's thread.
     */
    void setTrackInfoRunnable(final AudioItem item, final LoadResult track) {
        trackInfoLoader = null;
        gettingTrackItem = null;

        // Display the results.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    showTrackInfo(item, track);
                    // A fresh result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share text: the title with album, artist and year in parentheses, joined by
     * commas in that order and skipping empty ones, then the URI when the item shows it. For title
     * "Song", artist "Band" and year "1999" this is "Song (Band, 1999)". An untitled item uses its
     * URI, and a null item gives an empty name; the result is always wrapped in the listening_to
     * string.
     */
    private String formatTrackTitle(AudioItem trackItem) {
        String trackName = "";

        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    if (haveAlbum) {
                        title = title + album;
                        if (haveArtist) {
                            title = title + ", " + artist;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        title = title + artist;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (trackItem.showsUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + trackItem.uri;
                }
                trackName = title;
            }
            else {
                String url = trackItem.uri;
                if (url != null && url.length() > 0) {
                    trackName = trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * The playlist object is handed over through a static setter rather than the intent, so it
     * must be set before the SAVE request starts. The file name matches the one loadPlaylist and
     * expandPlaylist use.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.action.SAVE", null, this, Audio371467_PlaylistManager.class);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371467_playlist.json");
        Audio371467_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Called when the audio service sends data to this activity.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore the notification if we're not playing the current playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.STATE");
                intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the state extra is missing or is not a PlaybackState
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // Preparing shows the pause button, stops any blinking and resets the time to
                    // 0:00 while the track loads.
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
                    // Stopped resets the seek bar and time, shows play, and blanks a real track
                    // title; a title that is already no_track is left as it is.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing gets a full refresh, which sets the seek bar maximum from the
                        // duration and restarts the once-a-second position updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button and starts the current time blinking.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                }

                // Update the display to reflect the currently-playing item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }
            else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.NOW_PLAYING_TEXT");
                if (s != null && s.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                }
                else {
                    s = getString(R.string.no_track);
                }
                setTrackTitle(s);
            }
            else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.ERROR".equals(action)) {
                // Show the error message in place of the track title.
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
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the local one, a
     * missing one triggers an expand, and errors stop the spinner when the error was during
     * expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist has been loaded.
                boolean sync = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Make sure we remember the correct repeat mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Manage the playlist.
                Playlist loadedPlaylist = Audio371467_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the playlist to the service.
                    syncPlaylistFromManager(playlist);

                    // Refresh the adapter.
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying the stored modes, is saved back through
                    // the manager.
                    savePlaylistToService();

                    if (sync) {
                        // Make sure the audio service knows which playlist we're using.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Allow for updating the media controls.
                    refreshPlaybackUi();
                    // Matches onServiceConnected: a paused service on this playlist restarts the
                    // blinking time.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState s = audioService.getPlaybackState();
                        if (s == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist.
                expandPlaylist();
            }
            else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, without saving here, since expandPlaylist asked
                // the manager to save after expanding; the spinner is stopped at the end.
                boolean sync = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Make sure we remember the correct repeat mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Manage the playlist.
                Playlist loadedPlaylist = Audio371467_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the playlist to the service.
                    syncPlaylistFromManager(playlist);

                    // Refresh the adapter.
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sync) {
                        // Make sure the audio service knows which playlist we're using.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the progress indicator.
                stopRefreshSpinner();
            }
            else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Enum.valueOf throws if the status string is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Hide the progress indicator.
                            stopRefreshSpinner();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Background pass that brings each track's cache record in line with the cache folder and the
     * service's playback. It returns a Boolean that says whether any record changed, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio371467 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean boolSyncRequired = false;
            // Nothing is checked until both the playlist and the cache service exist; the result
            // is then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean queueEnabled = CachePrefs.isAutoDownload();
                // With a service, the loop also corrects the playing, streaming and paused flags;
                // without one, only file presence is checked.
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in for its
                    // current item, so isCurrent is false and the playback branch below is skipped
                    // for every row.
                    AudioItem currentItem = (isCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on each item, so onStop's cancel ends the loop early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            // Do we have any information about this item?
                            CacheItem cacheItem;
                            String audioItemUrl = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.isSameAs(currentItem);
                            // The downloaded flag is cleared when caching is off, the file name is
                            // missing or empty, or the file is gone. A DOWNLOADED item becomes
                            // downloaded if its file exists, and NONE otherwise.
                            if (activity.audioCacheService.isDownloaded(audioItemUrl)) {
                                cacheItem = activity.audioCacheService.getCacheItem(audioItemUrl);

                                // The cached file may be gone or caching disabled; correct the cache flags.
                                if (cacheItem.downloaded) {
                                    // Make sure the file is in the cache.
                                    if (!cacheEnabled
                                            || cacheItem.path == null
                                            || cacheItem.path.length() <= 0
                                            || !(new File(activity.audioCacheService.getCachePath(cacheItem.path))).exists()) {
                                        activity.audioCacheService.setDownloaded(audioItemUrl, false);
                                        boolSyncRequired = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure the file is in the cache.
                                    if (!cacheEnabled
                                            || cacheItem.path == null
                                            || cacheItem.path.length() <= 0
                                            || !(new File(activity.audioCacheService.getCachePath(cacheItem.path))).exists()) {
                                        activity.audioCacheService.setStatus(audioItemUrl, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setDownloaded(audioItemUrl, true);
                                    }
                                    boolSyncRequired = true;
                                }

                                // Get the most recent cache state.
                                CacheItem.CacheState state = cacheItem.state;

                                // If the queued flag is set, download the item.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isPlayable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                // If the playing or streaming flag is set but the item is not currently being
                                // played, turn it off.
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                       if (!isCurrent || !isCurrentAudioItem) {
                                           activity.audioCacheService.setStatus(audioItemUrl, CacheItem.CacheState.STOPPED);
                                           boolSyncRequired = true;
                                       }
                                }
                            }

                            // Is the service playing this audio item? If so, make sure the current
                            // streaming or playing status is correctly set.
                            if (isCurrent && isCurrentAudioItem) {
                                // Sets the row of the item the service is on to STREAMING, PLAYING
                                // or PAUSED; a stopped service leaves its row untouched.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(audioItemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(audioItemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    boolSyncRequired = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioItemUrl, CacheItem.CacheState.PAUSED);
                                    boolSyncRequired = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No connection to the audio service.
                    int trackCount = activity.playlist.size();
                    // Without a service there is no current item, so only the downloaded flag and
                    // DOWNLOADED state are checked against the files.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            // Do we have any information about this item?
                            CacheItem cacheItem;
                            String audioItemUrl = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(audioItemUrl)) {
                                cacheItem = activity.audioCacheService.getCacheItem(audioItemUrl);

                                // The cached file may be gone or caching disabled; correct the cache flags.
                                if (cacheItem.downloaded) {
                                    // Make sure the file is in the cache.
                                    if (!cacheEnabled
                                            || cacheItem.path == null
                                            || cacheItem.path.length() <= 0
                                            || !(new File(activity.audioCacheService.getCachePath(cacheItem.path))).exists()) {
                                        activity.audioCacheService.setDownloaded(audioItemUrl, false);
                                        boolSyncRequired = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure the file is in the cache.
                                    if (!cacheEnabled
                                            || cacheItem.path == null
                                            || cacheItem.path.length() <= 0
                                            || !(new File(activity.audioCacheService.getCachePath(cacheItem.path))).exists()) {
                                        activity.audioCacheService.setStatus(audioItemUrl, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setDownloaded(audioItemUrl, true);
                                    }
                                    boolSyncRequired = true;
                                }
                            }
                        }
                    }
                }
            }
            // Wrapped because AsyncTask here is raw and returns Object; onPostExecute casts it
            // back.
            return new Boolean(boolSyncRequired);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolSyncRequired = (Boolean)result;
            // A task cancelled after finishing its loop still skips the redraw.
            if (!isCancelled()) {
                // Are any entries out of date?
                if (boolSyncRequired) {
                    // Update the UI.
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

    /**
     * audioType is 1 ringtone, 2 notification or 4 alarm. External storage must be mounted, the
     * index valid, the track not live, and a ringtone also needs telephony. The item, playlist
     * folder and type are sent to SetRingtoneService, which reports back through
     * SetRingtoneReceiver's actions.
     */
    private void setItemAsSound(final int position, int audioType) {
        // Get the storage state.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioTrack = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    audioTrack = this.playlist.getItem(position);
                }
                if (audioTrack != null) {
                    if (!audioTrack.source.isLive()) {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone is refused on devices with no phone.
                        if (hasTelephony() || audioType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.AUDIO_ITEM", audioTrack);
                            intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_TYPE", audioType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // Not allowed to save streaming audio as ringtones.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(audioType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(audioType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only audio types 1, 2 and 4. Passing a menu type such as 3 throws
     * IllegalArgumentException, so callers convert alarm 3 to 4 first.
     */
    private String getSoundTypeName(int audioType) {
        int typeName;
        switch (audioType) {
            case 1: {
                typeName = R.string.ringtone;
                break;
            }
            case 4: {
                typeName = R.string.alarm_sound;
                break;
            }
            case 2: {
                typeName = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + audioType);
            }
        }
        return getString(typeName);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons still see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blinker and leaves the current time visible, but only once the time view has been
     * looked up; before that the blinker keeps running.
     */
    private void startBlinking() {
        // Stop the blink handler and leave the current time visible.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        // The time and title views are looked up on first use and then reused.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Selects the track locally, then asks the service to play it. The item is taken from the
     * adapter at the same index; if there is no adapter, no item or no service, only the local
     * selection changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // Select the track.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            // Start the audio service.
            if (audioService != null) {
                // Make sure the audio service knows which playlist we're using.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", index);
                startService(i);

                // The title view is dropped so the next setTrackTitle looks it up again.
                trackTitleView = null;
                // If the service is known but not bound (for example before the connection
                // callback), it is bound with the same play intent; otherwise the controls are
                // refreshed right away.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    // Allow for updating the media controls.
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Applies the mode to both the local and the service playlist, shuffling each when switching
     * to SHUFFLE, then stores it in preferences and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist != null) {
                        // The service playlist is shuffled only when its order differs from the
                        // local one. When both are the same object, as after onServiceConnected
                        // adopts the service's playlist, this avoids shuffling it twice.
                        if (!servicePlaylist.hasSameOrder(playlist)) {
                            servicePlaylist.shuffle();
                        }
                    }
                    else {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save the settings for the next time the user brings up the list.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode sees the new value straight away.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SHUFFLE keeps the current icon and only switches to the active color; SEQUENTIAL
            // restores the shuffle icon in the inactive color.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter, the local playlist through its field, and the
     * choice is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save the settings for the next time the user brings up the list.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
            // and differ only in color.
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored name wins, defaulting to SEQUENTIAL; valueOf throws if the stored text is not a
     * ShuffleMode name. The playlist, service and SEQUENTIAL fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get the current shuffle mode for this playlist.
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(s);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same lookup as getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get the current repeat mode for this playlist.
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(s);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * A fixed preferences file name, so the modes stored here are shared by any code that opens
     * the same file. The list position uses getPreferences, whose file Android names after this
     * activity's class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.PelnoNia.DJHappyAjalahMp3.AudioActivity", MODE_PRIVATE);
    }

    // Brings the media controls in line with the state of the audio service.
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                boolean hasTrack = audioService.hasTrack();
                if (hasTrack) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is kept when a title view is already cached and shows a real
                    // title; in every other case the service's now-playing text is shown.
                    if (trackTitleView != null && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    }
                    else {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 is shown as 0:00; for example 185000 ms would be formatted
                    // by TimeFormat from that value instead.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Handle the case when the user drags the SeekBar to a position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do.
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do.
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A user drag seeks only when the service is on this playlist, but the
                        // time text follows the thumb whenever a service exists.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                // Seek to the chosen position.
                                audioService.seekTo(progress);
                            }

                            // Update the current time.
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Disable the SeekBar because we can't modify the amount that has been played.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Set the play icon.
                updatePlayPauseButtons(false);

                // Update the time.
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // Update the item title.
                setTrackTitle(getString(R.string.no_track));

                startBlinking();

                // Refresh the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Uses matches rather than object identity, so a separately loaded copy of the same playlist
     * still counts as current.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its position.
     * Callers set playlist to playlistToUpdate first, and the isEqualTo check below relies on that.
     */
    private void syncPlaylistFromManager(Playlist playlistToUpdate) {
        // Nothing is done without a service or a playlist to hand over.
        if (audioService == null) {
            return;
        }
        if (playlistToUpdate == null) {
            return;
        }
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            Playlist.prepare();
            if (!audioServicePlaylist.isEqualTo(playlist)) {
                // A service playing an unrelated playlist is left alone; the new playlist is not
                // pushed to it.
                if (!audioServicePlaylist.matches(playlistToUpdate)) {
                    return;
                }

                // Find the track the audio service is on in the new playlist.
                int newIndex = audioServicePlaylist.getCurrentIndex();
                if (newIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // See if we can find the current item by reference.
                        newIndex = playlistToUpdate.indexOf(currentItem);

                        // Otherwise look it up by URL.
                        if (newIndex == -1) {
                            newIndex = playlistToUpdate.indexOf(currentItem.uri);
                        }
                    }
                    else {
                        newIndex = -1;
                    }
                }
                // An index that is not valid, such as -1, leaves the new playlist's own current
                // index unchanged.
                if (playlistToUpdate.isValidIndex(newIndex)) {
                    playlistToUpdate.setCurrentIndex(newIndex);
                }
            }
            // The new playlist takes the service's playback state, which savePlaylistPosition
            // stores as "playerState".
            playlistToUpdate.playerState = audioService.getPlaybackState();
        }
        // Send the loaded playlist to the audio service.
        audioService.setPlaylist(playlistToUpdate);
        audioService.startIndex = 0;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, in this activity's own preferences.
     */
    private void savePlaylistPosition() {
        // Remember the currently-viewed track.
        if (layoutManager != null) {
            int currentTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentTrack == -1) {
                // Display the first track by default.
                currentTrack = 0;
            }

            // Save the list scroll position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentTrack);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23, changing system settings such as ringtones needs the special WRITE_SETTINGS
        // grant; earlier versions grant it with the manifest.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending request and asks the user whether to open the system write-settings
     * screen for this package; the answer returns to onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int permission, int position) {
        permissionRequestType = permission;
        permissionRequestTrack = position;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package URI is written out in full, so it must match the
                            // application id for the right settings page to open.
                            intent.setData(Uri.parse("package:com.PelnoNia.DJHappyAjalahMp3"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            permissionRequestType = -1;
                            permissionRequestTrack = -1;
                            break;
                        }
                        default: {
                            permissionRequestType = -1;
                            permissionRequestTrack = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestType = -1;
                    permissionRequestTrack = -1;
                }
            }
        );
    }

    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * A null telephony manager counts as having telephony. Only PHONE_TYPE_NONE, as on devices
     * without a phone, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null
            || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
        );
    }

    /**
     * With -1, the active color is the text color of the toolbar theme; with a real color, that
     * color is used. The inactive color is a tint of the active one from the same theme, or equal
     * to it when no toolbar theme is set.
     */
    private void applyThemeColor(int bodyColor) {
        ImageView iconView;
        TextView textView;
        // If the color is -1 and no toolbar theme resolves, activeColor keeps its previous value.
        if (bodyColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context toolbarContext = ThemeUtils.getThemeWrapper(this, theme);
                bodyColor = ThemeUtils.getTextColor(toolbarContext);
                activeColor = bodyColor;
            }
        }
        else {
            activeColor = bodyColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context toolbarContext = ThemeUtils.getThemeWrapper(this, theme);
            inactiveColor = ThemeUtils.getTintColor(toolbarContext, activeColor);
        }

        // Make the icons match the theme background.
        iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * If the menu already has the refresh item, its action view is expanded at once; otherwise
     * progressActive is left true so onCreateOptionsMenu starts it when the item appears.
     */
    private void startRefreshSpinner() {
        // If the refresh item isn't there yet, start the progress once it is.
        boolean startWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        progressActive = startWhenReady;
    }

    /**
     * Collapses the action view when the item exists and always clears the pending flag, so a
     * later menu build does not start it again.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
     * stored row and runs any pending auto play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio371467));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the stored position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The stored row defaults to 0, the top of the list.
            int currentTrack = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentTrack);
            }
        }

        // Start playing if requested.
        if (playlist != null && audioService != null) {
            // Applies the same stopped-or-paused-elsewhere rule as onServiceConnected, so
            // whichever of the two sees both playlist and service first plays the track.
            if (autoPlayTrack >= 0) {
                // Play the selected track.
                boolean bSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !bSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {
                // Play the first track in the playlist.
                boolean bSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !bSame)) {
                    playTrack(0);
                }
            }
            else {
                // Without a pending auto play, there is nothing more to do.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays. An expander
     * without tracks is handed over through the static setter, the array resource ids go in the
     * intent, and the manager is told to save afterwards. The result arrives as PLAYLIST_EXPANDED,
     * which also stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371467.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio371467_PlaylistManager.class);

        // Hand the playlist manager a playlist to be expanded.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio371467/playlist_839204_417767_371467";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The new playlist starts with the stored modes, the same ones the broadcast handler
        // applies again when it arrives.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio371467_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio371467_track_files);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio371467_track_titles);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio371467_track_descriptions);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio371467_track_types);
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371467_playlist.json");
        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the progress indicator.
        startRefreshSpinner();
    }
}
