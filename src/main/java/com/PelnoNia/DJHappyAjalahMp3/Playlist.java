/*
 * Playlist keeps its tracks in a fixed order along with a current index, and advance and previous
 * map that index to a position in play order, which is either the list order or a shuffle
 * permutation drawn the first time it is needed. PlaylistExpander builds a Playlist from resource
 * arrays, reading .m3u or .pls entries in place of playlist entries; expand may be called only
 * while PENDING or RUNNING, and build reads the result. The static appContext, set by the
 * expander's Context constructor, is what addEntries uses to open assets. PlaylistLoader saves a
 * playlist's fields and tracks as JSON and reads them back; load must come before getPlaylist.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A screen's tracks with its repeat and shuffle modes and the current track. The list keeps the
 * order of the resource arrays; shuffling changes only the play order that advance and previous
 * follow.
 */
public class Playlist
{
    /**
     * OFF stops at either end, ALL_TRACKS wraps around, and ONE_TRACK differs from OFF only when a
     * track ends by itself.
     */
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistSource
    {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's next; TRACK_ENDED is the service moving on when a track has played out,
     * which repeats the same track under ONE_TRACK.
     */
    public enum AdvanceReason
    {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * A types entry equal to this text, ignoring case, marks a playlist file to expand.
     */
    private static final String TYPE_PLAYLIST = "playlist";

    /**
     * The application context from the last screen that built an expander. The managers build
     * theirs without a context and read playlist files in the asset folder through it.
     */
    private static Context appContext;

    public String id;
    public String folder;
    public String description;
    public String genre;
    public String author;
    public String coverArt;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Held as given to the constructor, not copied; build passes in a fresh list of its own.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of item indices: play position p plays items[shuffleOrder[p]]; empty until
     * first drawn.
     */
    private final List<Integer> shuffleOrder = new ArrayList<Integer>();
    /**
     * -1 means no current track, so getCurrentItem returns null; advance then starts at play
     * position 0, since -1 + 1 = 0.
     */
    private int currentIndex = -1;

    Playlist(String id, String folder, List<AudioItem> items)
    {
        this.id = id;
        this.folder = folder;
        this.items = items;
    }

    public int size()
    {
        return this.items.size();
    }

    public AudioItem getItem(int index)
    {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // Not checked; an out-of-range index makes getCurrentItem return null.
        this.currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return this.getItem(this.currentIndex);
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < this.items.size());
    }

    public boolean isCurrentIndex(int index)
    {
        return this.isValidIndex(index) && (index == this.currentIndex);
    }

    public String getUri(int index)
    {
        AudioItem item = this.getItem(index);

        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item)
    {
        for(int i = 0; i < this.items.size(); i++)
        {
            if(this.items.get(i).isSameAs(item))
            {
                return i;
            }
        }

        return -1;
    }

    public int indexOf(String uri)
    {
        // A null uri ends the loop at once and gives -1.
        for(int i = 0; (uri != null) && (i < this.items.size()); i++)
        {
            if(uri.equals(this.items.get(i).uri))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * The same screen's playlist, whichever object holds it.
     */
    public boolean matches(Playlist other)
    {
        return (other != null) && Objects.equals(this.id, other.id) && Objects.equals(this.folder, other.folder);
    }

    /**
     * Identity only, unlike matches, which compares id and folder.
     */
    public boolean isEqualTo(Object other)
    {
        return this == other;
    }

    /**
     * The same tracks played in the same order.
     */
    public boolean hasSameOrder(Playlist other)
    {
        if((other == null) || (other.size() != this.size()))
        {
            return false;
        }

        for(int i = 0; i < this.size(); i++)
        {
            // Compares the URIs in play order, so the same tracks in a different shuffle are not
            // equal; playOrderAt may first draw a shuffle order on either side.
            if(!Objects.equals(this.getUri(this.playOrderAt(i)), other.getUri(other.playOrderAt(i))))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Each call draws a new permutation. currentIndex stays put, so the current track keeps
     * playing but its play position changes.
     */
    public void shuffle()
    {
        this.shuffleOrder.clear();

        for(int i = 0; i < this.items.size(); i++)
        {
            this.shuffleOrder.add(i);
        }

        Collections.shuffle(this.shuffleOrder);
    }

    /**
     * Moves to the next track in play order. At the end it wraps only under ALL_TRACKS; a track
     * that ended under ONE_TRACK is played again. Returns false when nothing follows.
     */
    public boolean advance(AdvanceReason reason)
    {
        if(this.items.isEmpty())
        {
            return false;
        }

        // The index is left unchanged, so the same track plays again; a MANUAL advance still moves
        // on under ONE_TRACK.
        if((reason == AdvanceReason.TRACK_ENDED) && (this.repeatMode == RepeatMode.ONE_TRACK) && this.isValidIndex(this.currentIndex))
        {
            return true;
        }

        // Sequential with 3 tracks and current 2: next is 3, so OFF returns false with the index
        // unchanged, while ALL_TRACKS moves to 0. Shuffled [2,0,1] with current 0: position 1,
        // next 2, so index 1.
        int next = this.playPositionOf(this.currentIndex) + 1;

        if(next >= this.items.size())
        {
            if(this.repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }

            next = 0;
        }

        this.currentIndex = this.playOrderAt(next);
        return true;
    }

    /**
     * Moves to the track before in play order; at the first it wraps only under ALL_TRACKS.
     */
    public boolean previous()
    {
        if(this.items.isEmpty())
        {
            return false;
        }

        // With no current track, position -1 gives -2, so previous wraps to the last track under
        // ALL_TRACKS and fails otherwise. ONE_TRACK plays no part here.
        int before = this.playPositionOf(this.currentIndex) - 1;

        if(before < 0)
        {
            if(this.repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }

            before = this.items.size() - 1;
        }

        this.currentIndex = this.playOrderAt(before);
        return true;
    }

    /**
     * A playlist set to SHUFFLE without an order of its own (the screens set the mode on a loaded
     * or expanded playlist) draws one when it is first followed.
     */
    private boolean isShuffled()
    {
        // A stored order whose size differs from the item count is also redrawn.
        if((this.shuffleMode == ShuffleMode.SHUFFLE) && (this.shuffleOrder.size() != this.items.size()))
        {
            this.shuffle();
        }

        return this.shuffleMode == ShuffleMode.SHUFFLE;
    }

    /**
     * Maps a play position to an item index.
     */
    private int playOrderAt(int position)
    {
        return this.isShuffled() ? this.shuffleOrder.get(position) : position;
    }

    private int playPositionOf(int index)
    {
        // The inverse of playOrderAt, by a linear search; an index not in the order gives -1.
        return this.isShuffled() ? this.shuffleOrder.indexOf(index) : index;
    }

    /**
     * True when the track types hold a playlist entry, which the playlist manager expands.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        // Only positions present in both arrays are checked: with 5 types and 4 files, the fifth
        // type is ignored.
        int count = Math.min(types.length, resources.getStringArray(trackFilesResId).length);

        for(int i = 0; i < count; i++)
        {
            if(TYPE_PLAYLIST.equalsIgnoreCase(types[i]))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Nothing needs preparing: a playlist is a plain object. Kept for the screens that call it.
     */
    public static void prepare()
    {
    }

    /**
     * Builds a playlist from the four track arrays. Playlist entries (.m3u or .pls files, in the
     * asset folder or at a URL) are replaced by the tracks they list.
     */
    public static class PlaylistExpander
    {
        private enum ExpanderState
        {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public String path;
        public String playlistId;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String genre;
        public String author;
        public String coverArt;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile ExpanderState state = ExpanderState.PENDING;

        /**
         * Only sets the shared appContext; playlistId and path stay null until the caller sets
         * them.
         */
        public PlaylistExpander(Context context)
        {
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String folder)
        {
            this.playlistId = id;
            this.path = folder;
        }

        /**
         * expand indexes the titles, descriptions and types arrays by file position, so each must
         * be at least as long as the files array, or an ArrayIndexOutOfBoundsException is thrown.
         */
        public PlaylistExpander withTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
        {
            Resources resources = context.getResources();

            return this.expand(resources.getStringArray(filesResId),
                               resources.getStringArray(titlesResId),
                               resources.getStringArray(descriptionsResId),
                               resources.getStringArray(typesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Only PENDING moves to RUNNING. A second expand after DONE, FAILED or CANCELLED adds
            // nothing, because the loop runs only while RUNNING.
            if(this.state == ExpanderState.PENDING)
            {
                this.state = ExpanderState.RUNNING;
            }

            // state is volatile, so a cancel from another thread stops the loop before the next
            // entry.
            for(int i = 0; (i < files.length) && (this.state == ExpanderState.RUNNING); i++)
            {
                if(TYPE_PLAYLIST.equalsIgnoreCase(types[i]))
                {
                    try
                    {
                        this.addEntries(files[i], titles[i], descriptions[i]);
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        // One unreadable playlist ends the expansion, and build then returns null.
                        this.state = ExpanderState.FAILED;
                    }
                }
                else
                {
                    this.items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.fromName(types[i])));
                }
            }

            // FAILED and CANCELLED are kept, so build can tell them apart from success.
            if(this.state == ExpanderState.RUNNING)
            {
                this.state = ExpanderState.DONE;
            }

            return this;
        }

        /**
         * Reads an .m3u (one uri a line, #EXTINF titles) or .pls (FileN=, TitleN=) file. Entries
         * with a scheme are remote files; the others are files in the asset folder.
         */
        private void addEntries(String file, String title, String description) throws IOException
        {
            // Asset entries are opened relative to path: path "mixes" and file "set.m3u" open
            // "mixes/set.m3u".
            InputStream in = file.contains("://") ? new URL(file).openStream() : appContext.getAssets().open(this.path + "/" + file);

            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                List<String> uris = new ArrayList<String>();
                List<String> names = new ArrayList<String>();
                String entryTitle = null;
                String line;

                // A cancel also stops reading partway through a file, but the entries already
                // collected are still added below.
                while(((line = reader.readLine()) != null) && (this.state == ExpanderState.RUNNING))
                {
                    line = line.trim();

                    // "#EXTINF:215,Artist - Song" keeps "Artist - Song" as the title for the next
                    // bare uri line.
                    if(line.startsWith("#EXTINF:") && (line.indexOf(',') != -1))
                    {
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    }
                    else if(line.matches("(?i)file\\d+=.*"))
                    {
                        // A null name is added beside the uri so that a later TitleN line can fill
                        // it in.
                        uris.add(line.substring(line.indexOf('=') + 1).trim());
                        names.add(null);
                    }
                    else if(line.matches("(?i)title\\d+=.*") && !names.isEmpty())
                    {
                        // Names the most recent FileN entry whatever its number; a Title line with
                        // no File line before it is ignored.
                        names.set(names.size() - 1, line.substring(line.indexOf('=') + 1).trim());
                    }
                    else if((line.length() > 0) && !line.startsWith("#") && !line.startsWith("[") && !line.matches("(?i)[a-z]+\\d*=.*"))
                    {
                        uris.add(line);
                        names.add(entryTitle);
                        entryTitle = null;
                    }
                }

                for(int i = 0; i < uris.size(); i++)
                {
                    String uri = uris.get(i);
                    // A missing or empty entry title falls back to the title of the playlist entry
                    // itself.
                    String name = ((names.get(i) != null) && (names.get(i).length() > 0)) ? names.get(i) : title;

                    this.items.add(new AudioItem(name, description, uri, uri.contains("://") ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET));
                }
            }
            finally
            {
                in.close();
            }
        }

        /**
         * The playlist, or null when a playlist entry could not be read.
         */
        public Playlist build()
        {
            // Only FAILED gives null; a cancelled or never-run expander still builds, from
            // whatever it collected, possibly nothing.
            if(this.state == ExpanderState.FAILED)
            {
                return null;
            }

            // Copied, so the playlist does not share the expander's list.
            Playlist playlist = new Playlist(this.playlistId, this.path, new ArrayList<AudioItem>(this.items));

            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.description = this.description;
            playlist.genre = this.genre;
            playlist.author = this.author;
            playlist.coverArt = this.coverArt;
            return playlist;
        }

        /**
         * Takes effect from any state, even after DONE; build ignores it.
         */
        public void cancel()
        {
            this.state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return this.state == ExpanderState.CANCELLED;
        }

        public boolean isPending()
        {
            return this.state == ExpanderState.PENDING;
        }

        public boolean isRunning()
        {
            return this.state == ExpanderState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files, with the time it was saved.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Callers cancel by setting CANCELLED. It is volatile so that load and save, running on
         * another thread, see the change between lines.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when nothing was saved under the name.
         */
        public void load(Context context, String fileName) throws IOException
        {
            // A cancelled loader reads nothing and keeps any json it already holds.
            if(this.isCancelled())
            {
                return;
            }

            this.state = LoaderState.LOADING;
            // If the file is missing, this throws before the try, so there is no stream to close
            // and state stays LOADING.
            InputStream in = context.openFileInput(fileName);

            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder text = new StringBuilder();
                String line;

                while(((line = reader.readLine()) != null) && !this.isCancelled())
                {
                    text.append(line).append('\n');
                }

                // Returns without parsing, leaving json as it was.
                if(this.isCancelled())
                {
                    return;
                }

                this.json = new JSONObject(text.toString());
                // A missing timestamp throws JSONException, which ends the load as FAILED, wrapped
                // in an IOException.
                this.timestamp = this.json.getLong("timestamp");
                this.finish(LoaderState.DONE);
            }
            catch(JSONException e)
            {
                this.finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            finally
            {
                in.close();
            }
        }

        /**
         * The playlist read by load, or null when nothing was read.
         */
        public Playlist getPlaylist(Context context)
        {
            if(this.json == null)
            {
                return null;
            }

            try
            {
                // Each track needs a "source" that names a TrackType; an unknown name makes
                // valueOf throw IllegalArgumentException, which is caught below.
                JSONArray tracks = this.json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();

                for(int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    // optString gives "" for a missing title, description or uri.
                    AudioItem item = new AudioItem(track.optString("title"), track.optString("description"), track.optString("uri"), AudioItem.TrackType.valueOf(track.getString("source")));

                    item.album = optional(track, "album");
                    item.artist = optional(track, "artist");
                    item.year = optional(track, "year");
                    items.add(item);
                }

                // Repeat and shuffle modes are not saved, so a loaded playlist starts with OFF,
                // SEQUENTIAL and no current track.
                Playlist loaded = new Playlist(optional(this.json, "id"), optional(this.json, "folder"), items);

                loaded.description = optional(this.json, "description");
                loaded.genre = optional(this.json, "genre");
                loaded.author = optional(this.json, "author");
                loaded.coverArt = optional(this.json, "coverArt");
                return loaded;
            }
            catch(JSONException | IllegalArgumentException e)
            {
                e.printStackTrace();
                this.state = LoaderState.FAILED;
                return null;
            }
        }

        public void save(Context context, String fileName) throws IOException
        {
            if(this.isCancelled())
            {
                return;
            }

            this.state = LoaderState.SAVING;

            try
            {
                JSONObject out = new JSONObject();
                JSONArray tracks = new JSONArray();

                // load reads this value back into its own timestamp.
                this.timestamp = System.currentTimeMillis();
                out.put("timestamp", this.timestamp);
                // JSONObject.put with a null value removes the key; optional then reads the
                // missing key back as null.
                out.put("id", this.playlist.id);
                out.put("folder", this.playlist.folder);
                out.put("description", this.playlist.description);
                out.put("genre", this.playlist.genre);
                out.put("author", this.playlist.author);
                out.put("coverArt", this.playlist.coverArt);

                for(int i = 0; i < this.playlist.size(); i++)
                {
                    AudioItem item = this.playlist.getItem(i);
                    JSONObject track = new JSONObject();

                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("uri", item.uri);
                    // Stored by name so that load can rebuild it with TrackType.valueOf.
                    track.put("source", item.source.name());
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    tracks.put(track);
                }

                out.put("items", tracks);

                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE);

                try
                {
                    file.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                finally
                {
                    file.close();
                }

                this.finish(LoaderState.DONE);
            }
            catch(JSONException e)
            {
                this.finish(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        private void finish(LoaderState end)
        {
            // A cancel that arrived during the load or save is not overwritten by the final state.
            if(!this.isCancelled())
            {
                this.state = end;
            }
        }

        private static String optional(JSONObject object, String name)
        {
            // Gives null for a missing key or a JSON null; any other value comes back as text, so
            // a number is turned into its string.
            return object.isNull(name) ? null : object.optString(name);
        }

        public boolean isCancelled()
        {
            return this.state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return this.state == LoaderState.FAILED;
        }

        public boolean isLoading()
        {
            return this.state == LoaderState.LOADING;
        }

        public boolean isSaving()
        {
            return this.state == LoaderState.SAVING;
        }
    }
}
