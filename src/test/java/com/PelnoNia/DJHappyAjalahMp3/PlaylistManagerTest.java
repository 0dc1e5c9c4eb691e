/*
 * Runs Audio371462_PlaylistManager by hand on the test thread and checks what it broadcasts for
 * each request. The requests cover expanding the screen's resource arrays into a playlist and
 * saving it, loading the saved file back only while it is younger than a given age, cancelling a
 * load, and handing an expanded playlist to an AudioService that waits for it. Requests go through
 * handle, which calls onHandleIntent directly and idles the main looper so that broadcasts reach
 * the list. The manager's current playlist is static state: tests set it before an expand and
 * clear it before a load.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Name of the saved playlist in the app's files directory; expand writes it and load reads it.
     */
    static final String FILE = "Audio371462_playlist.json";

    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    @Before
    public void setUp()
    {
        this.app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Audio371462_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio371462_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio371462_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audio371462_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        filter.addAction(Audio371462_PlaylistManager.BROADCAST_ERROR);
        // With the default category in the filter, broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                PlaylistManagerTest.this.broadcasts.add(intent);
            }
        }, filter);
    }

    private Audio371462_PlaylistManager handle(Intent intent)
    {
        // The service is built with the same intent it then handles, and onHandleIntent runs
        // synchronously, so the work is done before the looper is idled.
        Audio371462_PlaylistManager manager = Robolectric.buildService(Audio371462_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        return manager;
    }

    private Intent lastBroadcast()
    {
        // The newest broadcast; this throws if nothing has been broadcast yet.
        return this.broadcasts.get(this.broadcasts.size() - 1);
    }

    /** The screen's skeleton (as expandPlaylist builds it) expanded by the manager from its arrays. */
    private void expand()
    {
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(this.app);
        skeleton.path = "Audio371462/playlist_839204_417767_371462";
        skeleton.playlistId = "com.PelnoNia.DJHappyAjalahMp3.Audio371462";
        // The manager expands whatever playlist is current, so the skeleton has to be set first.
        Audio371462_PlaylistManager.setCurrentPlaylist(skeleton.build());
        Intent intent = new Intent(Audio371462_PlaylistManager.ACTION_EXPAND);
        // The four arrays give each track's file, title, description and type, matched by index.
        intent.putExtra(Audio371462_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio371462_track_files);
        intent.putExtra(Audio371462_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio371462_track_titles);
        intent.putExtra(Audio371462_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio371462_track_descriptions);
        intent.putExtra(Audio371462_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio371462_track_types);
        intent.putExtra(Audio371462_PlaylistManager.EXTRA_FILENAME, FILE);
        // Asks the manager to save right after expanding, which is why a SAVED broadcast follows.
        intent.putExtra(Audio371462_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        this.handle(intent);
    }

    private Intent load(long maxAge)
    {
        Intent intent = Audio371462_PlaylistManager.createLoadIntent(this.app, FILE);
        // Age limit of the saved file, in milliseconds.
        intent.putExtra(Audio371462_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt()
    {
        this.expand();

        assertEquals(Audio371462_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, this.broadcasts.get(0).getAction());
        assertEquals(Audio371462_PlaylistManager.BROADCAST_PLAYLIST_SAVED, this.lastBroadcast().getAction());
        assertEquals(PlaylistStatus.SAVED, Audio371462_PlaylistManager.getStatus(this.app));
        Playlist playlist = Audio371462_PlaylistManager.getCurrentPlaylist();
        // Four plain entries, and the playlist entry replaced by the one track its .m3u lists.
        assertEquals(5, playlist.size());
        assertEquals("Tone C", playlist.getItem(4).title);
        assertTrue(playlist.getItem(4).isAsset());
        // The entry at 3 is a live stream; the one at 4 is the asset track that the .m3u lists.
        assertTrue(playlist.getItem(3).source.isLive());
        assertTrue(new File(this.app.getFilesDir(), FILE).exists());
    }

    /** A play request that waits for this playlist (a finished download's autoplay) plays it once expanded. */
    @Test
    public void expandHandsTheExpandedPlaylistToAWaitingService()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        String p = "com.PelnoNia.DJHappyAjalahMp3.";
        // The service is asked for track 4 of a playlist it does not hold, with a load intent it
        // can send, so it waits for that playlist.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(p + "extra.TRACK_INDEX", 4).putExtra(p + "extra.PLAYLIST_ID", p + "Audio371462")
                .putExtra(p + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this.app, 0, this.load(0L), 0)), 0, 1);

        // The expand alone delivers the playlist; the load intent is never run here.
        this.expand();

        assertEquals(5, service.getPlaylist().size());
        assertEquals("Tone C", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void loadReadsTheSavedPlaylistBackWhenFreshOnly() throws Exception
    {
        // Nothing has been saved yet, so the load answers NOT_LOADED with status NOT_FOUND.
        this.handle(this.load(0L));
        assertEquals(Audio371462_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, this.lastBroadcast().getAction());
        assertEquals("NOT_FOUND", this.lastBroadcast().getStringExtra(Audio371462_PlaylistManager.EXTRA_STATUS));

        this.expand();
        Playlist expanded = Audio371462_PlaylistManager.getCurrentPlaylist();
        // With the current playlist cleared, a LOADED result can only come from the saved file.
        Audio371462_PlaylistManager.setCurrentPlaylist(null);
        // A limit of 86400000 ms, one day, keeps the file that was just written fresh.
        this.handle(this.load(86400000L));
        assertEquals(Audio371462_PlaylistManager.BROADCAST_PLAYLIST_LOADED, this.lastBroadcast().getAction());
        Playlist loaded = Audio371462_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist must match the expanded one and keep its order.
        assertTrue(loaded.matches(expanded) && loaded.hasSameOrder(expanded));
        assertEquals("Tone C", loaded.getItem(4).title);

        // After 5 ms the file is at least 5 ms old, over the 1 ms limit of the next load, so that
        // load reports STALE.
        Thread.sleep(5L);
        this.handle(this.load(1L));
        assertEquals(Audio371462_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, this.lastBroadcast().getAction());
        assertEquals("STALE", this.lastBroadcast().getStringExtra(Audio371462_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void cancelStopsTheLoad()
    {
        // A saved file now exists, so a load that was not cancelled would find it.
        this.expand();
        Intent load = this.load(0L);
        Audio371462_PlaylistManager manager = Robolectric.buildService(Audio371462_PlaylistManager.class, load).create().get();
        // The cancel arrives through onStartCommand before the load runs, so the load ends with
        // CANCELLED_LOADING.
        manager.onStartCommand(new Intent(Audio371462_PlaylistManager.ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(load);
        ShadowLooper.idleMainLooper();

        assertEquals(Audio371462_PlaylistManager.BROADCAST_ERROR, this.lastBroadcast().getAction());
        assertEquals("CANCELLED_LOADING", this.lastBroadcast().getStringExtra(Audio371462_PlaylistManager.EXTRA_STATUS));
    }
}
