package com.PelnoNia.DJHappyAjalahMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's files, registers the map under that name with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);

        try
        {
            AudioCacheMap map = AudioCacheMap.load(this.getFileStreamPath(fileName));
            AudioCacheService.registerCacheMap(fileName, map);
            reply.setAction("com.example.musicapp.AudioCacheLoader.broadcast.LOADED");
        }
        catch(FileNotFoundException e)
        {
            reply.setAction("com.example.musicapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        }
        catch(IOException | JSONException e)
        {
            reply.setAction("com.example.musicapp.AudioCacheLoader.broadcast.ERROR");
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
