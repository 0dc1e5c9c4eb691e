/*
 * Runs as an IntentService, so onHandleIntent works on a worker thread, one request at a time. It
 * reads the track, folder and sound type from the extras, and copyTrack streams the track into the
 * public folder for that type. It then replaces and inserts the MediaStore row with the flag for
 * that type and sets the row's content URI as the default sound. answer reports the outcome as a
 * local broadcast and as a toast. An IOException or RuntimeException raised anywhere in copying,
 * inserting or setting ends in the ERROR answer instead.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset of the playlist's folder, a downloaded file or a remote file) into
 * the shared Ringtones, Notifications or Alarms folder, adds it to MediaStore.Audio and makes it
 * the default sound of its type. The screens hear RINGTONE_SET or ERROR; the user sees a toast.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Extra keys: AUDIO_ITEM holds the Parcelable AudioItem, AUDIO_FOLDER holds the asset folder,
     * which may be null or empty, and RINGTONE_TYPE holds a RingtoneManager type.
     */
    static final String AUDIO_ITEM = "com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Broadcast actions that answer sends with no extras.
     */
    static final String RINGTONE_SET = "com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = (AudioItem)intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The type's name is resolved before the try, so the error message can name the sound type
        // as well.
        String typeName = this.getString(this.getSoundTypeNameId(type));

        try
        {
            File file = this.copyTrack(item, folder, type);
            ContentValues values = new ContentValues();

            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is derived from the copy's extension; for example, "song.mp3" gives
            // "mp3" and then "audio/mpeg". An unknown extension stores null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            // At most one flag is true. A type outside the three known ones sets none, while
            // getDirectoryName still picks the Ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // A row left from an earlier copy of the same file is replaced.
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            this.getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri soundUri = this.getContentResolver().insert(contentUri, values);

            if(soundUri == null)
            {
                // A refused insert is turned into an IOException, so the catch below reports it
                // like a failed copy.
                throw new IOException("MediaStore refused " + file);
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            this.answer(RINGTONE_SET, this.getString(R.string.sound_set_to, typeName, item.title));
        }
        catch(IOException | RuntimeException e)
        {
            e.printStackTrace();
            this.answer(ERROR, this.getString(R.string.unable_to_set_sound, typeName));
        }
    }

    /**
     * An asset path is prefixed by the playlist folder when there is one, as the screens open
     * assets. A downloaded track is copied from its cached file, any other track is fetched.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException
    {
        InputStream in;
        // The copy is named after the URI's last path segment; for example, "music/song.mp3"
        // becomes "song.mp3". A URI with no path segment fails in the File constructor.
        Uri uri = Uri.parse(item.uri);
        // Without a cache map, a track that is not an asset is always fetched from its URL.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");

        if(item.isAsset())
        {
            String assetPath = item.uri;

            if((folder != null) && !"".equals(folder))
            {
                // For example, folder "mixes" and asset "a.mp3" open "mixes/a.mp3".
                assetPath = folder + "/" + assetPath;
            }

            in = this.getAssets().open(assetPath);
        }
        else if((cache != null) && cache.getItem(item.uri).downloaded)
        {
            in = new FileInputStream(cache.getPath(item.uri));
        }
        else
        {
            in = new URL(item.uri).openStream();
        }

        File directory = Environment.getExternalStoragePublicDirectory(this.getDirectoryName(type));
        // The result of mkdirs is ignored; a folder that cannot be made shows up as an IOException
        // when FileOutputStream opens the copy.
        directory.mkdirs();
        File file = new File(directory, new File(uri.getLastPathSegment()).getName());

        // The nested finally blocks close the output before the input, and close the input even
        // when the output cannot be opened.
        try
        {
            OutputStream out = new FileOutputStream(file);

            try
            {
                byte[] buffer = new byte[8192];
                int count;

                // Copies 8 KB chunks until read returns -1. Only count bytes of each chunk are
                // written, because the last chunk is usually short.
                while((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }

        return file;
    }

    private String getDirectoryName(int type)
    {
        // TYPE_RINGTONE and any unlisted type both map to the Ringtones folder.
        switch(type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private int getSoundTypeNameId(int type)
    {
        switch(type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;

            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;

            default:
                return R.string.ringtone;
        }
    }

    /**
     * The receivers read no extras, so the message reaches the user as a toast on the main thread.
     */
    private void answer(String action, final String message)
    {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        // The toast is posted to the main looper, because the IntentService worker thread has no
        // looper and stops once onHandleIntent returns.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(SetRingtoneService.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
