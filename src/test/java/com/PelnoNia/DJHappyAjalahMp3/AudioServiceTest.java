/*
 * Drives AudioService through its start commands with a shadow media player that accepts any
 * source. Each test checks the playback state, the data source handed to the player, the
 * broadcasts sent and the playlist the service ends on. Every command goes through send, which
 * idles the main looper so that posted work and broadcasts land before the asserts. last then
 * reads the latest broadcast of a kind from the list the receiver fills. Completion and error
 * callbacks are fired by hand on the shadow of the player the service last created. The service
 * holds the test's playlist object, so changing its repeat or shuffle mode changes what the
 * service does next.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService plays a playlist's tracks, follows its repeat and shuffle rules and reports through broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefix of the app's action, extra and broadcast names.
     */
    private static final String P = "com.PelnoNia.DJHappyAjalahMp3.";
    /**
     * The screen class name, used both as the playlist id and as the class that the notification's
     * tap is expected to open.
     */
    private static final String SCREEN = P + "Audio371462";

    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ShadowMediaPlayer player;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        // Every source reports a duration of 60000 ms, so any data source the service sets
        // prepares without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Keeps the shadow of the newest player the service created, so assertions look at the
        // player in use after a track change.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> this.player = shadow);
        IntentFilter filter = new IntentFilter();

        // One filter for the five broadcasts that the tests read back through last.
        for(String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
        {
            filter.addAction(P + "broadcast." + name);
        }

        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                AudioServiceTest.this.broadcasts.add(intent);
            }
        }, filter);
        this.service = Robolectric.buildService(AudioService.class).create().get();
        this.playlist = playlist(SCREEN);
        this.service.setPlaylist(this.playlist);
    }

    private static Playlist playlist(String id)
    {
        // Three remote entries titled "Zero", "One" and "Two"; the shadow player never connects,
        // so no server has to answer at those addresses.
        return new Playlist.PlaylistExpander(id, "Audio371462/tracks")
                .expand(new String[] {"http://127.0.0.1/0.mp3", "http://127.0.0.1/1.mp3", "http://127.0.0.1/2.mp3"},
                        new String[] {"Zero", "One", "Two"}, new String[] {"", "", ""}, new String[] {"url", "url", "url"})
                .build();
    }

    private void send(String action, int index)
    {
        // Every command uses startId 1 and PLAYER_TYPE 0; the state broadcast is expected to echo
        // that 0 back.
        this.service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private String last(String broadcast, String extra)
    {
        String found = null;

        // The whole list is scanned and the last match wins. With extra null the result is "" once
        // the broadcast was seen; otherwise it is the extra as text, so an absent extra reads
        // "null". A broadcast that was never sent gives null.
        for(Intent intent : this.broadcasts)
        {
            if((P + "broadcast." + broadcast).equals(intent.getAction()))
            {
                found = (extra == null) ? "" : String.valueOf(intent.getExtras().get(P + "extra." + extra));
            }
        }

        return found;
    }

    @Test
    public void playsPausesAndStopsATrackWithItsBroadcasts()
    {
        this.send(this.service.getPlayAction(), 1);

        // The player was handed the entry at index 1.
        assertEquals(DataSource.toDataSource("http://127.0.0.1/1.mp3"), this.player.getDataSource());
        assertEquals(AudioService.PlaybackState.Playing, this.service.getPlaybackState());
        assertEquals("Playing", this.last("STATE_CHANGED", "STATE"));
        assertEquals("0", this.last("STATE_CHANGED", "PLAYER_TYPE"));
        assertEquals("One", this.last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        // TRACK_CHANGED only has to have been sent, so no extra is read.
        assertEquals("", this.last("TRACK_CHANGED", null));
        // The playlist records the state as well, since the service holds this same instance.
        assertEquals(AudioService.PlaybackState.Playing, this.playlist.playerState);

        Notification notification = shadowOf(this.service).getLastForegroundNotification();
        // The intent saved in the notification's PendingIntent is what a tap would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        this.send(this.service.getPauseAction(), 0);
        assertEquals("Paused", this.last("STATE_CHANGED", "STATE"));
        assertTrue(this.service.isPaused());

        this.send(this.service.getStopAction(), 0);
        assertEquals("Stopped", this.last("STATE_CHANGED", "STATE"));
        assertTrue(this.service.isStopped());
        // Stop also clears the current track, not only the playing state.
        assertFalse(this.service.hasTrack());
    }

    /** The play button sends the playlist's current index: -1 before any track was chosen. */
    @Test
    public void playsAnAssetFromThePlaylistsFolder()
    {
        this.service.setPlaylist(new Playlist.PlaylistExpander(SCREEN, "Audio371462/playlist_839204_417767_371462")
                .expand(new String[] {"tone_440.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build());
        this.send(this.service.getPlayAction(), -1);

        // The asset plays from the app's own files, so the service is not streaming it.
        assertTrue(this.service.isPlaying());
        assertFalse(this.service.isStreaming());
    }

    @Test
    public void advancesByRepeatAndShuffleRules()
    {
        // Index 2 is the last of three tracks, so under the repeat mode the playlist was built
        // with, its completion ends playback.
        this.send(this.service.getPlayAction(), 2);
        this.player.invokeCompletionListener();
        assertTrue(this.service.isStopped());

        this.playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        this.send(this.service.getPlayAction(), 2);
        // Under ALL_TRACKS the completion of the last track wraps to index 0.
        this.player.invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals(DataSource.toDataSource("http://127.0.0.1/0.mp3"), this.player.getDataSource());

        this.playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 0 across a completion, yet the next command still moves on to
        // index 1.
        this.player.invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals(0, this.playlist.getCurrentIndex());
        this.send(this.service.getNextAction(), 0);
        assertEquals(DataSource.toDataSource("http://127.0.0.1/1.mp3"), this.player.getDataSource());

        // Shuffle set the way the screens set it on a loaded playlist, with no order drawn yet.
        String[] uris = new String[12];
        String[] types = new String[12];

        for(int i = 0; i < uris.length; i++)
        {
            uris[i] = "http://127.0.0.1/" + i + ".mp3";
            types[i] = "url";
        }

        // The twelve URIs also serve as titles and descriptions; this new playlist object replaces
        // the three-track one the service held.
        this.playlist = new Playlist.PlaylistExpander(SCREEN, "Audio371462/tracks").expand(uris, uris, uris, types).build();
        this.playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        this.playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        this.service.setPlaylist(this.playlist);
        this.send(this.service.getPlayAction(), 0);
        Set<Integer> played = new HashSet<Integer>();
        boolean inOrder = true;

        // Twelve completions under ALL_TRACKS walk one full cycle. The index before each one is
        // recorded, and inOrder stays true only if every step went to the next index, wrapping 11
        // to (11 + 1) % 12 = 0.
        for(int i = 0; i < uris.length; i++)
        {
            int before = this.playlist.getCurrentIndex();
            played.add(before);
            this.player.invokeCompletionListener();
            ShadowLooper.idleMainLooper();
            inOrder &= this.playlist.getCurrentIndex() == (before + 1) % uris.length;
        }

        // Each of the twelve indexes came up exactly once, the cycle ended back at index 0, and at
        // least one step was not the plain next index.
        assertEquals(uris.length, played.size());
        assertEquals(0, this.playlist.getCurrentIndex());
        assertFalse(inOrder);
    }

    @Test
    public void reportsSeeksAndErrors()
    {
        this.send(this.service.getPlayAction(), 0);
        // seekTo is called on the service directly; the position broadcast it posts needs the idle
        // below.
        this.service.seekTo(5000);
        ShadowLooper.idleMainLooper();
        assertEquals("5000", this.last("POSITION_CHANGED", "SEEK_POSITION"));

        // The error fires on the current shadow player; the service is expected to broadcast its
        // localized error text and stop.
        this.player.invokeErrorListener(1, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.audio_service_error_playing), this.last("ERROR", "ERROR_MESSAGE"));
        assertTrue(this.service.isStopped());
    }

    @Test
    public void playsAnotherPlaylistOnceItsManagerLoadsIt()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Load request for the other screen's playlist manager; the play command below carries it
        // wrapped in a PendingIntent.
        Intent load = new Intent(P + "Audio371463.PlaylistManager.action.LOAD").setClassName(app, P + "Audio371463_PlaylistManager");
        Intent play = new Intent(this.service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", P + "Audio371463").putExtra(P + "extra.TITLE", "Two")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));

        // The requested playlist id differs from the one set in setUp, so the service is expected
        // to send the load intent and stay stopped until that playlist arrives.
        this.service.onStartCommand(play, 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(this.service.isStopped());

        // A playlist with the requested id makes the service switch to it and play the waiting
        // index 2.
        AudioService.onPlaylistLoaded(playlist(P + "Audio371463"));
        ShadowLooper.idleMainLooper();
        assertEquals(P + "Audio371463", this.service.getPlaylist().id);
        assertEquals(DataSource.toDataSource("http://127.0.0.1/2.mp3"), this.player.getDataSource());
        assertTrue(this.service.isPlaying());
    }
}
