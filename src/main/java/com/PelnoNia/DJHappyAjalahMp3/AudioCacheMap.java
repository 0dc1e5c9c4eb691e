package com.PelnoNia.DJHappyAjalahMp3;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by track URI. State changes go to statusCallback;
 * a download that setDownloaded(uri, false) removes from disk is reported to deleteListener.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String fileName, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The folder that holds the downloaded files; AudioCacheService sets it when it is created.
     */
    static String directory = "";

    AudioCacheManager.StatusListener statusCallback;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public String getDirectory()
    {
        return directory;
    }

    /**
     * True when the map holds an entry for the URI, whatever its state.
     */
    public boolean isDownloaded(String uri)
    {
        return (uri != null) && this.items.containsKey(uri);
    }

    public CacheItem getItem(String uri)
    {
        CacheItem item = (uri != null) ? this.items.get(uri) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    private CacheItem obtainItem(String uri)
    {
        CacheItem item = this.items.get(uri);

        if(item == null)
        {
            item = new CacheItem();
            this.items.put(uri, item);
        }

        return item;
    }

    public CacheItem.CacheState getState(String uri)
    {
        return this.getItem(uri).state;
    }

    public void setState(String uri, CacheItem.CacheState state)
    {
        if(uri == null)
        {
            return;
        }

        CacheItem item = this.obtainItem(uri);

        if(item.state != state)
        {
            item.state = state;

            if(this.statusCallback != null)
            {
                this.statusCallback.setStatus(uri, state);
            }
        }
    }

    /**
     * Clearing the mark of an entry whose file is still on disk deletes that file.
     */
    public void setDownloaded(final String uri, boolean downloaded)
    {
        if((uri == null) || (!downloaded && !this.items.containsKey(uri)))
        {
            return;
        }

        this.obtainItem(uri).downloaded = downloaded;

        final String path = this.getPath(uri);

        if(!downloaded && (path.length() > 0) && new File(path).exists())
        {
            new FileDeleter(new FileDeleter.DeleteCallback()
            {
                @Override
                public void onResult(boolean success)
                {
                    if(AudioCacheMap.this.deleteListener != null)
                    {
                        AudioCacheMap.this.deleteListener.onDeleteResult(uri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Takes the entry's file name for a URI in the map, any other key as a file name, and gives the
     * full path in the cache directory; "" when there is no name.
     */
    public String getPath(String key)
    {
        CacheItem item = (key != null) ? this.items.get(key) : null;
        String name = (item != null) ? item.path : key;

        if((name == null) || (name.length() == 0))
        {
            return "";
        }

        return new File(this.getDirectory(), name).getPath();
    }

    public void setPath(String uri, String name)
    {
        if(uri != null)
        {
            this.obtainItem(uri).path = name;
        }
    }

    /**
     * A file name for the URI's download: its hash with the extension of its last path segment.
     */
    public String createPath(String uri)
    {
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        String extension = (dot >= 0) ? segment.substring(dot) : "";
        return String.format(Locale.US, "%08x%s", uri.hashCode(), extension);
    }

    public void setProgress(String uri, int progress)
    {
        CacheItem item = (uri != null) ? this.items.get(uri) : null;

        if(item != null)
        {
            item.progress = progress;
        }
    }

    /**
     * The other map's entries replace this map's entries for the same URIs.
     */
    public void merge(AudioCacheMap other)
    {
        this.items.putAll(other.items);
    }

    public void save(File file) throws IOException, JSONException
    {
        JSONObject json = new JSONObject();

        for(Map.Entry<String, CacheItem> entry : this.items.entrySet())
        {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            value.put("path", item.path);
            value.put("downloaded", item.downloaded);
            value.put("state", item.state.name());
            value.put("progress", item.progress);
            json.put(entry.getKey(), value);
        }

        OutputStream out = new FileOutputStream(file);

        try
        {
            out.write(json.toString().getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Throws FileNotFoundException when the file is missing.
     */
    public static AudioCacheMap load(File file) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);

        try
        {
            byte[] buffer = new byte[8192];
            int count;

            while((count = in.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, count);
            }
        }
        finally
        {
            in.close();
        }

        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();

        while(keys.hasNext())
        {
            String uri = keys.next();
            JSONObject value = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.path = value.optString("path", "");
            item.downloaded = value.optBoolean("downloaded", false);
            item.state = CacheItem.CacheState.valueOf(value.optString("state", CacheItem.CacheState.NONE.name()));
            item.progress = value.optInt("progress", 0);
            map.items.put(uri, item);
        }

        return map;
    }
}
