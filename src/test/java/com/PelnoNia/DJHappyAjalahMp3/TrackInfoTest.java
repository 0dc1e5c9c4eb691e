/*
 * Drives the track info loaders one at a time: each is executed with its source, its result
 * awaited, and the main looper drained so callbacks land in answers before the asserts. The live
 * loader is pointed at a loopback HTTP server holding a fixed body at /7.html, and its callback
 * records either a LoadResult or a "message code" string. The tag loaders get sources whose tags
 * or failures are registered on the media retriever shadow beforehand. stopServer shuts down
 * whatever server a test started.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The live loader reads a stream's status page, the tag loaders read tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Stays null unless serve runs, which only the live loader tests call.
     */
    private HttpServer server;
    /**
     * Everything the callbacks pass, in order: a LoadResult, an error string, a TrackInfo or null.
     */
    private final List<Object> answers = new ArrayList<>();

    @After
    public void stopServer()
    {
        if (this.server != null)
        {
            this.server.stop(0);
        }
    }

    /** Serves body as /7.html on loopback and returns a stream URL on that host. */
    private String serve(final String body) throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back for the returned URL.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/7.html", exchange ->
        {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        this.server.start();
        // The stream path is "/;stream.mp3" but the server answers only /7.html, so a test passes
        // only if the loader asks for the status page on the same host and port.
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/;stream.mp3";
    }

    private ItemListener.TrackCallback trackCallback()
    {
        return new ItemListener.TrackCallback()
        {
            @Override
            public void onLoaded(LoadResult loadResult)
            {
                TrackInfoTest.this.answers.add(loadResult);
            }

            @Override
            public void onError(String message, int code)
            {
                // An error becomes one string, e.g. code -3 for a URL gives that URL followed by "
                // -3".
                TrackInfoTest.this.answers.add(message + " " + code);
            }
        };
    }

    private <P> void run(InfoLoadTask<P, ?> task, P source) throws Exception
    {
        // get() blocks until the background work ends; idling then delivers the callbacks posted
        // to the main looper.
        task.execute(source).get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void liveLoaderReadsStatusPage() throws Exception
    {
        // The fields map in order to current 5, online 1, peak 12, max 100, unique 4 and bitrate
        // 128; the rest, comma included, is the title.
        String url = this.serve("<html><body>5,1,12,100,4,128,Artist - Song, Live</body></html>");

        this.run(new ItemListener(this.trackCallback()), url);

        // A successful load makes exactly one callback.
        assertEquals(1, this.answers.size());
        LoadResult result = (LoadResult)this.answers.get(0);
        assertEquals(1, result.online);
        assertEquals(5, result.currentListeners);
        assertEquals(4, result.uniqueListeners);
        assertEquals(12, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, Live", result.getSongTitle());
    }

    /** The screens record the URL for codes -3/-1 and show the empty result that follows. */
    @Test
    public void liveLoaderFailureHandsUrlThenEmptyResult() throws Exception
    {
        // This body has none of the comma-separated status fields, so parsing fails.
        String url = this.serve("ICY 200 OK");

        this.run(new ItemListener(this.trackCallback()), url);

        assertEquals(url + " -3", this.answers.get(0));
        // assertSame checks identity, so the empty result must be the one shared instance.
        assertSame(LoadResult.emptyMetadata(), this.answers.get(1));
    }

    @Test
    public void assetLoaderReadsRegisteredTags() throws Exception
    {
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio371462/playlist_839204_417767_371462/tone_440.wav");
        // The source is built from the same descriptor, offset and length the loader will use, so
        // the shadow matches the registered tags to it.
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "A Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        this.run(new AssetInfoLoader(info -> this.answers.add(info)), descriptor);

        TrackInfo info = (TrackInfo)this.answers.get(0);
        assertEquals("A Tone", info.title);
        assertEquals("Tone Maker", info.artist);
        assertEquals("Tones", info.album);
        assertEquals("2024", info.year);
        // After reading, the loader has closed the descriptor, so its file descriptor is no longer
        // valid.
        assertFalse(descriptor.getFileDescriptor().valid());
    }

    /** Unreadable tags reach the listener as null, the screens' sign of failure. */
    @Test
    public void fileLoaderFailureGivesNullInfo() throws Exception
    {
        String url = "http://127.0.0.1:1/missing.mp3";
        // The shadow throws this exception when a retriever is given this URL with empty headers,
        // so nothing is fetched.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new java.util.HashMap<String, String>()), new IllegalArgumentException("unreadable"));

        this.run(new FileInfoLoader(info -> this.answers.add(info)), url);

        // A failed read still makes exactly one callback, carrying null.
        assertEquals(1, this.answers.size());
        assertNull(this.answers.get(0));
    }
}
