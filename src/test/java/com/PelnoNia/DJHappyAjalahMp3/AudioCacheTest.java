/*
 * Checks the audio cache service against a loopback HTTP server: a download stores the exact bytes
 * and is then played from the file, a stalled download can be cancelled, an HTML answer is refused
 * with an error broadcast, and a saved cache map is read back by a restarted service. The services
 * never run on their own here. Each test takes the start requests the cache service records and
 * hands them itself to FileDownloader, AudioCacheSaver or AudioCacheLoader. It then idles the main
 * looper so that results posted there arrive. The server, the resume latch and the error list are
 * per-test state shared by the helpers.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Prefix of the app's action and extra names; the helpers append names such as
     * "AudioCache.action.DOWNLOAD".
     */
    static final String APP = "com.PelnoNia.DJHappyAjalahMp3.";
    /**
     * Body that every route serves. setUp fills byte i with (byte)i, so the pattern repeats every
     * 256 bytes (byte 300 holds 44), and a copy with a chunk dropped, doubled or moved fails
     * assertArrayEquals.
     */
    static final byte[] TRACK = new byte[50000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds /slow.mp3 after its first half until a test or tearDown counts it down.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    /**
     * Every error broadcast received since setUp, in arrival order.
     */
    private final List<Intent> errors = new ArrayList<>();
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    /** Serves TRACK as audio; "slow" pauses after the first half until resume opens; "page" is HTML. */
    private void serve(HttpExchange exchange, String type, boolean slow) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The header announces all 50000 bytes even though the body goes out in two writes of
        // 25000.
        exchange.sendResponseHeaders(200, TRACK.length);
        try(OutputStream out = exchange.getResponseBody())
        {
            out.write(TRACK, 0, TRACK.length / 2);
            // Flushing pushes the first half to the client before the wait, so a slow download is
            // already under way when the test cancels it.
            out.flush();
            // The wait is capped at 10 seconds, so the exchange still ends if no one opens the
            // latch.
            try { if(slow) this.resume.await(10, TimeUnit.SECONDS); } catch(InterruptedException e) { }
            out.write(TRACK, TRACK.length / 2, TRACK.length - TRACK.length / 2);
        }
        catch(IOException e)
        {
            // The client went away (cancelled).
        }
    }

    @Before
    public void setUp() throws IOException
    {
        // Refilled on every run because TRACK is static.
        for(int i = 0; i < TRACK.length; i++) TRACK[i] = (byte)i;
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/track.mp3", e -> this.serve(e, "audio/mpeg", false));
        this.server.createContext("/slow.mp3", e -> this.serve(e, "audio/mpeg", true));
        this.server.createContext("/page.mp3", e -> this.serve(e, "text/html; charset=utf-8", false));
        // A thread pool lets a stalled /slow.mp3 exchange run beside other requests instead of
        // holding up the server's dispatch.
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.start();
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();

        IntentFilter filter = new IntentFilter("com.example.musicapp.AudioCache.broadcast.ERROR");
        // With the default category in the filter, error intents that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                AudioCacheTest.this.errors.add(intent);
            }
        }, filter);

        // A new cache service for each test; setCurrentFile gives the name under which its map is
        // saved, and the reload test reuses that name for the restarted service.
        this.service = Robolectric.buildService(AudioCacheService.class).create().get();
        this.service.setCurrentFile("audio_cache.dat");
    }

    @After
    public void tearDown()
    {
        // Releasing the latch first frees any slow handler still waiting, so no handler thread
        // stays parked on it after the test.
        this.resume.countDown();
        this.server.stop(0);
    }

    /** The next request the cache service started for that class (Robolectric only records it). */
    private Intent nextStarted(Class<?> service)
    {
        Intent intent;
        // Drops recorded starts meant for other classes until one for the requested class turns
        // up. When the queue runs dry the call returns null and the loop ends in a
        // NullPointerException, so a test must only ask for a start that the code under test has
        // made.
        do
        {
            intent = shadowOf(this.app).getNextStartedService();
        }
        while(!service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private void download(String uri)
    {
        Intent intent = new Intent(APP + "AudioCache.action.DOWNLOAD", null, this.app, AudioCacheService.class);
        // The download request goes in as start 1; the delete in the first test uses 2.
        this.service.onStartCommand(intent.putExtra(APP + "extra.FROM_URI", uri), 0, 1);
        // The FileDownloader request that onStartCommand recorded is run synchronously on the test
        // thread, so the file is complete when this returns.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(this.nextStarted(FileDownloader.class));
        // Delivers what the downloader posted to the main thread, such as the change of cache
        // state.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void downloadsPlaysAndDeletesTrack() throws Exception
    {
        String uri = this.base + "/track.mp3";
        this.download(uri);

        CacheItem item = this.service.getCacheItem(uri);
        // The item's stored path is turned into the file on disk through getCachePath.
        File file = new File(this.service.getCachePath(item.path));
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));

        // Only the cached file is known to the shadow player, so streaming the URI would fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // A one-track playlist whose item names the remote URI; isStreaming being false shows that
        // the cached file was played instead.
        player.setPlaylist(new Playlist("test", "", Collections.singletonList(new AudioItem("Track", "", uri, AudioItem.TrackType.URL))));
        player.onStartCommand(new Intent(APP + "audio.action.PLAY").putExtra(APP + "extra.TRACK_INDEX", 0), 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertFalse(player.isStreaming());

        // AsyncTasks now run inline on the calling thread, so the delete's background work is done
        // by the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent delete = new Intent(APP + "AudioCache.action.DELETE", null, this.app, AudioCacheService.class);
        this.service.onStartCommand(delete.putExtra(APP + "extra.FROM_URI", uri), 0, 2);
        ShadowLooper.idleMainLooper();

        assertFalse(file.exists());
        assertFalse(this.service.getCacheItem(uri).downloaded);
        // After deletion the item is still known, back in READY with downloaded false.
        assertEquals(CacheItem.CacheState.READY, this.service.getCacheItem(uri).state);
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception
    {
        String uri = this.base + "/slow.mp3";
        // queueDownload records a FileDownloader start. The test runs it itself on another thread,
        // because the server stalls halfway through the body.
        this.service.queueDownload(uri, false, false, null);
        final Intent request = this.nextStarted(FileDownloader.class);
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Off the test thread, the downloader can sit blocked mid-body while the test cancels.
        Thread thread = new Thread(() -> downloader.onHandleIntent(request));
        thread.start();

        // cancelDownload records a second FileDownloader start. It goes to the same downloader
        // through onStartCommand, which reaches the downloader while its onHandleIntent is still
        // busy.
        this.service.cancelDownload(uri);
        downloader.onStartCommand(this.nextStarted(FileDownloader.class), 0, 2);
        // Only now is the second half released, so the cancel reaches the downloader while it is
        // still reading.
        this.resume.countDown();
        // Waits up to 10 seconds for the download thread, then idles the looper so its results are
        // in before the state is checked.
        thread.join(10000);
        ShadowLooper.idleMainLooper();

        assertEquals(CacheItem.CacheState.CANCELLED, this.service.getCacheItem(uri).state);
        assertFalse(new File(this.service.getCachePath(uri)).exists());
    }

    @Test
    public void htmlAnswerIsRefusedAndErrorNamesTrack()
    {
        String uri = this.base + "/page.mp3";
        this.download(uri);

        // The server answers 200 with a text/html type, and the cache is expected to mark that as
        // ERROR and keep no file.
        assertEquals(CacheItem.CacheState.ERROR, this.service.getCacheItem(uri).state);
        assertFalse(new File(this.service.getCachePath(uri)).exists());
        // The first error broadcast carries the failing URI in its FILE extra.
        assertEquals(uri, this.errors.get(0).getStringExtra("com.example.musicapp.extra.FILE"));
    }

    @Test
    public void downloadedTrackIsSavedAndLoadedAgain()
    {
        String uri = this.base + "/track.mp3";
        this.download(uri);
        // The last download ended, so the service saved its map.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(this.nextStarted(AudioCacheSaver.class));

        // Null is registered under the map file's name before the restart, so the restarted
        // service's item is expected to come from the file that AudioCacheLoader reads.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.setCurrentFile("audio_cache.dat");
        // The loader start that the restart recorded is run here by hand; the idle that follows
        // delivers its result.
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(this.nextStarted(AudioCacheLoader.class));
        ShadowLooper.idleMainLooper();

        assertTrue(restarted.getCacheItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getCacheItem(uri).state);
    }
}
