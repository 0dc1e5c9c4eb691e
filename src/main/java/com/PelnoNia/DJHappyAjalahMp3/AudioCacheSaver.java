/*
 * Saves one cache map per queued intent on the IntentService worker thread, so requests for
 * several files are written one after another. onCreate runs before the first intent and puts the
 * service in the foreground on Android O and later. onHandleIntent looks the map up by name in
 * AudioCacheService and sends its reply through the local broadcast manager whatever the outcome.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        // The string names the worker thread.
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Started with startForegroundService, which needs a foreground notification from Android O on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            this.startForeground(R.id.audio_cache_save_notification,
                                 new NotificationCompat.Builder(this, "audio_cache")
                                     .setSmallIcon(android.R.drawable.stat_notify_sync)
                                     .setContentTitle(this.getString(R.string.status_saving_cache))
                                     .build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
        // When nothing is registered under the name, no file is written and the reply stays ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        Intent reply = new Intent("com.example.musicapp.AudioCacheSaver.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes back, while the loader and updater copy every request extra into
        // their replies.
        reply.putExtra("com.example.musicapp.extra.FILENAME", fileName);

        if(map != null)
        {
            try
            {
                map.save(this.getFileStreamPath(fileName));
                reply.setAction("com.example.musicapp.AudioCacheSaver.broadcast.SAVED");
            }
            catch(IOException | JSONException e)
            {
                // ERROR stays the answer.
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
