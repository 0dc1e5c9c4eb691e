/*
 * Runs SetRingtoneService's intent handler under Robolectric and checks what it leaves behind: a
 * copied file in the public folder for the sound type, a row in a fake media provider, the default
 * sound URI, and a local broadcast naming the outcome. setUp installs the provider and a receiver
 * that records each broadcast action in arrival order, so tests read answers and rows by index.
 * setSound builds the request intent, runs the handler on the calling thread, then drains the main
 * looper so queued broadcasts and toasts arrive before the asserts.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Asset subfolder the service is told to read from; the tone used by the first test must exist
     * under it.
     */
    static final String FOLDER = "Audio371462/playlist_839204_417767_371462";
    static final String TONE = "tone_440.wav";

    /** Stands in for the device's media provider: keeps inserted rows and answers an audio type. */
    public static class MediaProvider extends ContentProvider
    {
        /**
         * Inserted rows in insert order, so a test can find the row from its n-th request at index
         * n.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        /**
         * The returned id is the 1-based row count, e.g. the third insert yields the given URI
         * with /3 appended; the first test relies on this to predict the default sound URI.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { this.rows.add(values); return ContentUris.withAppendedId(uri, this.rows.size()); }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Actions of the received broadcasts, in arrival order.
     */
    private final List<String> answers = new ArrayList<>();
    private MediaProvider media;

    @Before
    public void setUp()
    {
        // The filter takes both outcome actions, so success and failure land in the same list.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering under the media store authority sends the service's inserts to this
        // provider; a new one is set up before each test, so rows start empty.
        this.media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                SetRingtoneServiceTest.this.answers.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(String uri, AudioItem.TrackType source, int type)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("Test tone", "", uri, source));
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // Calling onHandleIntent directly runs the whole job synchronously, so it is finished when
        // this returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Broadcasts and toasts posted to the main looper are only delivered once it is idled.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void assetBecomesDefaultSoundOfEachType() throws Exception
    {
        // The three arrays are parallel: index i pairs a sound type with its public folder and the
        // one media flag that must be true for it.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        // The expected copy size is the asset's own length.
        long size = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/" + TONE).getLength();

        for(int i = 0; i < types.length; i++)
        {
            // Each pass adds one row and one broadcast, so after pass i the newest of each sit at
            // index i.
            this.setSound(TONE, AudioItem.TrackType.ASSET, types[i]);

            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), TONE);
            ContentValues row = this.media.rows.get(i);
            assertEquals(size, copy.length());
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            for(String flag : flags)
            {
                // For the notification pass (i = 1) only IS_NOTIFICATION must be true and the
                // other two false; the flag name is the failure message.
                assertEquals(flag, flag.equals(flags[i]), row.getAsBoolean(flag));
            }
            // Pass i made insert number i + 1, so the default for that type must be that id under
            // the external audio content URI.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                         RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), types[i]));
            assertEquals(SetRingtoneService.RINGTONE_SET, this.answers.get(i));
        }
    }

    @Test
    public void missingAssetEndsInError()
    {
        // No asset of this name exists under FOLDER, so the copy cannot start.
        this.setSound("missing.wav", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.ERROR, this.answers.get(0));
        assertTrue(this.media.rows.isEmpty());
        // The message formats unable_to_set_sound with the alarm label, matching the type that was
        // requested.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_set_sound,
                     RuntimeEnvironment.getApplication().getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    /** A downloaded track is copied from its cached file: its URL here answers nothing. */
    @Test
    public void downloadedTrackIsCopiedFromItsCachedFile() throws Exception
    {
        // Nothing listens on loopback port 1, so the test passes only if the bytes come from the
        // cache rather than the network.
        String uri = "http://127.0.0.1:1/song.mp3";
        // The cache directory is static; pointing it at the app files folder lets the test place
        // the cached file there.
        AudioCacheMap.directory = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        Files.write(new File(AudioCacheMap.directory, "cached.mp3").toPath(), new byte[]{1, 2, 3});
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(uri, "cached.mp3");
        cache.setDownloaded(uri, true);
        // The map marks the URL as downloaded at cached.mp3 and is registered under
        // audio_cache.dat so the service can look it up.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);

        this.setSound(uri, AudioItem.TrackType.URL, RingtoneManager.TYPE_RINGTONE);
        // Clearing the static registration keeps this cache map out of later tests.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);

        assertEquals(SetRingtoneService.RINGTONE_SET, this.answers.get(0));
        // The copy takes the name of the URL's last path segment and holds exactly the three
        // cached bytes.
        assertEquals(3, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "song.mp3").length());
    }
}
