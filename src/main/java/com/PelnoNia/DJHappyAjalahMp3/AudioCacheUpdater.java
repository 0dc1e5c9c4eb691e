package com.PelnoNia.DJHappyAjalahMp3;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the download KEY (a track URI) at PATH as downloaded in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one of AudioCacheService, and answers SAVED or
 * ERROR with the request's extras. Started in the foreground like the saver.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String cacheFileName = intent.getStringExtra("com.example.musicapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.musicapp.extra.KEY");
        String path = intent.getStringExtra("com.example.musicapp.extra.PATH");
        Intent reply = new Intent("com.example.musicapp.AudioCacheUpdater.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);

        try
        {
            // A map still registered in memory is updated and written; otherwise the file is.
            File file = this.getFileStreamPath(cacheFileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileName);

            if(map == null)
            {
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }

            map.setPath(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(file);
            reply.setAction("com.example.musicapp.AudioCacheUpdater.broadcast.SAVED");
        }
        catch(IOException | JSONException e)
        {
            // ERROR stays the answer.
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
