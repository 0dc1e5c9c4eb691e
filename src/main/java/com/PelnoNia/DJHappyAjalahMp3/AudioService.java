/*
 * Runs playback as a started and bound service. onStartCommand maps the five action strings to
 * play, pause, stop, next and previous, and every path that begins a track goes through play,
 * which builds a fresh MediaPlayer, picks its source and prepares it asynchronously. onPrepared
 * starts the sound, onCompletion advances through the Playlist, and onError or stop release the
 * player. setState is the one place that records the state, copies it into the playlist, moves the
 * notification in or out of the foreground and broadcasts it. Playlists loaded elsewhere reach the
 * service through the static instance and the main-thread handler.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist through MediaPlayer on the music stream. The screens bind to it
 * for its state and send it the play, pause, stop, next and previous actions; it reports back through
 * local broadcasts and shows an ongoing notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
    /**
     * Preparing covers the time from play until onPrepared; Stopped is the starting state and the
     * state after stop or an error. The name of the constant travels in the STATE_CHANGED
     * broadcast.
     */
    public enum PlaybackState
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * These stay private; screens get them through the get…Action methods and send them back as
     * intent actions.
     */
    private static final String ACTION_PLAY = "com.PelnoNia.DJHappyAjalahMp3.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.PelnoNia.DJHappyAjalahMp3.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.PelnoNia.DJHappyAjalahMp3.audio.action.STOP";
    private static final String ACTION_NEXT = "com.PelnoNia.DJHappyAjalahMp3.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.PelnoNia.DJHappyAjalahMp3.audio.action.PREVIOUS";

    /**
     * Keys for both the incoming PLAY intent and the outgoing broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX = "com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.PelnoNia.DJHappyAjalahMp3.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.PelnoNia.DJHappyAjalahMp3.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.PelnoNia.DJHappyAjalahMp3.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.PelnoNia.DJHappyAjalahMp3.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.PelnoNia.DJHappyAjalahMp3.extra.ERROR_MESSAGE";

    /**
     * These are sent only through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.PelnoNia.DJHappyAjalahMp3.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.PelnoNia.DJHappyAjalahMp3.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.PelnoNia.DJHappyAjalahMp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.PelnoNia.DJHappyAjalahMp3.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.PelnoNia.DJHappyAjalahMp3.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    /**
     * Every startForeground call uses this one id, so each entry into Playing replaces the same
     * notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the playlist managers' static calls.
    private static volatile AudioService instance;

    /**
     * The track played when a playlist asked for by a PLAY intent arrives and autostart is on.
     */
    public int startIndex;

    /**
     * Set when a PLAY intent sends another playlist's load intent. It is cleared when that
     * playlist arrives or when the send fails.
     */
    private boolean autoStart;
    /**
     * An arriving playlist starts playback only if its id equals this value.
     */
    private String pendingPlaylistId;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * A new player is built for each track, and the field is null after releasePlayer. The getters
     * touch it only when hasTrack is true.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * This is true only when the track plays from its URI rather than from an asset or a cached
     * file.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * Taken from the last PLAY intent and echoed in every state broadcast.
     */
    private int playerType;
    private LocalBroadcastManager localBroadcast;
    /**
     * This is bound to the main looper, so playlist hand-overs from worker threads run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained before anything can broadcast, since play, setState and onError all use it.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);

        // From Android O on, the channel must exist before startForeground can show a notification
        // on it; low importance keeps it silent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                                                                  this.getString(R.string.audio_service_notification_channel),
                                                                  NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // Published last, so static callers see a service whose broadcaster is already set.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action matches no branch, and the service only returns.
        String action = (intent != null) ? intent.getAction() : null;

        if(ACTION_PLAY.equals(action))
        {
            this.onPlayIntent(intent);
        }
        else if(ACTION_PAUSE.equals(action))
        {
            this.pause();
        }
        else if(ACTION_STOP.equals(action))
        {
            this.stop();
        }
        else if(ACTION_NEXT.equals(action))
        {
            // A false result from advance leaves the current player and state as they are.
            if((this.playlist != null) && this.playlist.advance(Playlist.AdvanceReason.MANUAL))
            {
                this.play(this.playlist.getCurrentIndex());
            }
        }
        else if(ACTION_PREVIOUS.equals(action))
        {
            if((this.playlist != null) && this.playlist.previous())
            {
                this.play(this.playlist.getCurrentIndex());
            }
        }

        // If the system kills the service, it is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Cleared first, so playlists that arrive after this are dropped.
        instance = null;
        this.releasePlayer();
        super.onDestroy();
    }

    public static void onPlaylistLoaded(Playlist playlist)
    {
        AudioService.onPlaylistArrived(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist)
    {
        AudioService.onPlaylistArrived(playlist);
    }

    // The managers call in on their worker thread; the service takes the playlist on the main thread.
    private static void onPlaylistArrived(final Playlist playlist)
    {
        // The volatile field is read once so the null check and the post use the same service.
        final AudioService service = instance;

        if((service != null) && (playlist != null))
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only the playlist that the pending PLAY asked for starts playback, and only
                    // once. For example, with a pending id of "X", an arrival with id "Y" is
                    // ignored, and the first "X" clears autoStart so a second "X" does not
                    // restart.
                    if(service.autoStart && (playlist.id != null) && playlist.id.equals(service.pendingPlaylistId))
                    {
                        service.autoStart = false;
                        service.setPlaylist(playlist);
                        service.play(service.startIndex);
                    }
                }
            });
        }
    }

    /**
     * A PLAY intent names a track of the service's playlist; a playlist with no current track (-1,
     * the play button before any track was chosen) starts at its first. One that names another
     * playlist (a finished download's autoplay) brings that playlist's load intent: the service
     * sends it and plays the track when the manager hands the loaded playlist over.
     */
    private void onPlayIntent(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Overwritten by every PLAY intent, including one that only resumes.
        this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

        // For example, while playlist "A" is loaded, an intent naming "B" with a load intent takes
        // this branch, and one naming "A" falls through to resume or play.
        if((playlistId != null) && (loadIntent != null) && ((this.playlist == null) || !playlistId.equals(this.playlist.id)))
        {
            this.pendingPlaylistId = playlistId;
            this.startIndex = index;
            this.autoStart = true;

            String title = intent.getStringExtra(EXTRA_TITLE);

            if(title != null)
            {
                // The title is shown at once, before the playlist has loaded.
                this.setNowPlayingText(title);
            }

            try
            {
                loadIntent.send();
            }
            catch(PendingIntent.CanceledException e)
            {
                // With autoStart off, the playlist that arrives later is not played.
                this.autoStart = false;
            }
        }
        else if((this.state == PlaybackState.Paused) && (this.playlist != null) && (index == this.playlist.getCurrentIndex()))
        {
            // The existing player resumes without preparing again, so the position is kept.
            this.player.start();
            this.setState(PlaybackState.Playing);
        }
        else
        {
            this.play(Math.max(index, 0));
        }
    }

    private void play(int index)
    {
        // A null item, including one when no playlist is set, leaves the old player and state
        // untouched.
        AudioItem item = (this.playlist != null) ? this.playlist.getItem(index) : null;

        if(item == null)
        {
            return;
        }

        // The old player is released before it is replaced, which stops the previous track and
        // frees its resources.
        this.releasePlayer();
        // The index is set before preparing, so next, previous and completion count from this
        // track.
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.player.setOnSeekCompleteListener(this);

        try
        {
            this.setDataSource(this.player, item);
        }
        catch(IOException e)
        {
            // onError releases the new player, sets Stopped and broadcasts the error;
            // TRACK_CHANGED is never sent for this track.
            this.onError(this.player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }

        this.setNowPlayingText(item.title);
        this.setState(PlaybackState.Preparing);
        this.localBroadcast.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // This returns at once, and onPrepared starts the sound later.
        this.player.prepareAsync();
    }

    // Asset entries play from the playlist's asset folder, downloaded tracks from their cached file,
    // everything else by its URL.
    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException
    {
        // A missing map, or an entry not marked downloaded, gives "" and so rules out the cached
        // file.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        String cachedPath = ((cache != null) && cache.getItem(item.uri).downloaded) ? cache.getPath(item.uri) : "";

        if(item.isAsset())
        {
            // For example, folder "music" and uri "a.mp3" open "music/a.mp3". A failure here is an
            // IOException, which play treats as a playback error.
            AssetFileDescriptor afd = this.getAssets().openFd(this.playlist.folder + "/" + item.uri);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // MediaPlayer keeps its own reference, so the caller may close the descriptor once
            // setDataSource returns.
            afd.close();
            this.streaming = false;
        }
        else if((cachedPath.length() > 0) && new File(cachedPath).exists())
        {
            // The cached file is used only while it still exists; otherwise the track streams.
            player.setDataSource(cachedPath);
            this.streaming = false;
        }
        else
        {
            player.setDataSource(item.uri);
            this.streaming = true;
        }
    }

    private void pause()
    {
        // In any other state, such as Preparing, the call is ignored.
        if(this.state == PlaybackState.Playing)
        {
            this.player.pause();
            this.setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        // Stopped removes the foreground notification before stopSelf. A service that is still
        // bound keeps running until its clients unbind.
        this.releasePlayer();
        this.setState(PlaybackState.Stopped);
        this.stopSelf();
    }

    private void releasePlayer()
    {
        if(this.player != null)
        {
            this.player.release();
            this.player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        this.setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // When advance returns false, stop ends both playback and the service.
        if((this.playlist != null) && this.playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
        {
            this.play(this.playlist.getCurrentIndex());
        }
        else
        {
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        this.releasePlayer();
        this.setState(PlaybackState.Stopped);

        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, this.getString(R.string.audio_service_error_playing));
        this.localBroadcast.sendBroadcast(intent);
        // Returning true keeps MediaPlayer from calling onCompletion after the error.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // The position is read after the seek finishes, so receivers get where playback really is.
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        this.localBroadcast.sendBroadcast(intent);
    }

    // Every state change is broadcast, kept in the playlist and shown by the notification while playing.
    private void setState(PlaybackState newState)
    {
        this.state = newState;

        if(this.playlist != null)
        {
            // The playlist keeps the last state, so code that holds only the playlist can see it.
            this.playlist.playerState = newState;
        }

        if(newState == PlaybackState.Playing)
        {
            // Each entry into Playing rebuilds the notification with the current nowPlayingText.
            // Preparing leaves the foreground as it is, and every other state removes the
            // notification.
            this.startForeground(NOTIFICATION_ID, this.buildNotification());
        }
        else if(newState != PlaybackState.Preparing)
        {
            this.stopForeground(true);
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        this.localBroadcast.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text)
    {
        this.nowPlayingText = text;

        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        this.localBroadcast.sendBroadcast(intent);
    }

    // A tap reopens the screen that owns the playing playlist; its id is that screen's class name.
    private Notification buildNotification()
    {
        Intent intent = new Intent();
        // This needs a playlist; Playing is reached only through play, which returns early without
        // one.
        intent.setClassName(this, this.playlist.id);
        // These flags bring an existing instance of that screen to the top instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fromNotification", true);

        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(this.getString(R.string.app_name))
                .setContentText(this.nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                .setOngoing(true)
                .build();
    }

    public Playlist getPlaylist()
    {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        // Swapping the playlist does not touch the player or the state.
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState()
    {
        return this.state;
    }

    public AudioItem getCurrentItem()
    {
        return this.currentItem;
    }

    public String getNowPlayingText()
    {
        return this.nowPlayingText;
    }

    public boolean hasTrack()
    {
        // Preparing is excluded, so position and duration read -1 while a track loads.
        return (this.state == PlaybackState.Playing) || (this.state == PlaybackState.Paused);
    }

    public int getPosition()
    {
        return this.hasTrack() ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return this.hasTrack() ? this.player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if(this.hasTrack())
        {
            // The new position arrives later through the POSITION_CHANGED broadcast in
            // onSeekComplete.
            this.player.seekTo(position);
        }
    }

    public boolean isPlaying()
    {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return this.state == PlaybackState.Stopped;
    }

    public boolean isStreaming()
    {
        // The flag can linger from the last track, so it counts only while a track is loaded.
        return this.hasTrack() && this.streaming;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // With no playlist, repeat reads OFF and shuffle reads SEQUENTIAL.
        return (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if(this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPrevAction()
    {
        return ACTION_PREVIOUS;
    }
}
