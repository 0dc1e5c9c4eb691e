/*
 * Runs every job of each screen listed on the home screen, the way a user would reach it, with one
 * parameterized run per screen class. A loopback HTTP server answers for the screen's remote and
 * live entries on the port that its first remote entry names. open, click, menu and contextItem
 * act on the screen and then pump. pump takes the service starts that Robolectric recorded and
 * feeds them to one shared instance per service class, looping until no new start appears.
 * bindService for the audio and cache services returns binders from those same instances. The
 * delivered actions are kept in handled, so tests can check which manager requests ran.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of an audio screen, each tried as a user would: from the home screen, through
 * the screen's views and menus. The services that the screen starts or binds are run here by
 * hand, as the host would run them. Per-screen data is found by name or type: the screen's
 * R.array.<Screen>_track_* arrays, its assets/<Screen>/ folder, its playlist manager's actions and
 * its Playlist field.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest
{
    /** The screens under test: every screen that the home screen lists. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        // Each entry is a one-element argument array for the constructor; "{0}" names each run
        // after its class.
        List<Object[]> screens = new ArrayList<Object[]>();

        for(Class<?> screen : Activity000.SCREENS)
        {
            screens.add(new Object[]{screen});
        }

        return screens;
    }

    /**
     * Body answered for any path ending in /7.html: the status page that the live entry's info
     * dialog reads.
     */
    private static final String TRACK_PAGE = "<html><body>3,1,7,100,2,128,Tone</body></html>";
    /**
     * Duration the shadow player reports for every source; the total-time label shows it
     * formatted.
     */
    private static final int TRACK_MILLIS = 60000;

    private final Class<? extends Activity> screenClass;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class name, made on first use by service, so every start and bind
     * reaches the same object.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * Actions of the intents pump delivered, in order; tests clear it before the step they check.
     */
    private final List<String> handled = new ArrayList<String>();
    /**
     * The bind intent the screen is expected to use for the audio service; pump skips intents that
     * filterEquals says are equal to it.
     */
    private final Intent bind = new Intent("com.PelnoNia.DJHappyAjalahMp3.audio.action.START").setClass(this.app, AudioService.class);
    private final Intent cacheBind = new Intent(this.app, AudioCacheService.class);
    private ActivityController<? extends Activity> controller;
    Activity screen;
    private HttpServer server;
    /**
     * Grows with every delivered start, so each onStartCommand gets a new id.
     */
    private int startId;

    public ScreenJobsTest(Class<? extends Activity> screenClass)
    {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AsyncTasks run inline, so background work ends before the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Reports external storage as mounted for code that checks this before writing there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The screen's remote and live entries name a port on this machine: a loopback server
        // answers there with a status page for /7.html and with a tone for anything else.
        final byte[] tone = this.read(this.app.getAssets().open(this.assetFolder() + "/" + this.entry("asset")));
        // Only the port of the first remote entry is used; the server binds that port on
        // 127.0.0.1.
        URL remote = new URL(this.entry("url"));

        // Another test run on this machine may hold the port for a while.
        for(long end = System.currentTimeMillis() + 120000; this.server == null; )
        {
            try
            {
                this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", remote.getPort()), 0);
            }
            catch(BindException e)
            {
                assertTrue("port " + remote.getPort() + " stays taken", System.currentTimeMillis() < end);
                Thread.sleep(250);
            }
        }

        this.server.createContext("/", exchange ->
        {
            // Only the end of the path is checked, so /7.html under any folder gets the page.
            boolean page = exchange.getRequestURI().getPath().endsWith("/7.html");
            byte[] body = page ? TRACK_PAGE.getBytes(StandardCharsets.UTF_8) : tone;

            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);

            try(OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        this.server.start();

        // bindService with either intent hands back the binder of the shared service instance, so
        // the screen's bound calls and pump's started calls reach the same object.
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(this.bind, this.bind.getComponent(), this.audio().onBind(this.bind));
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(this.cacheBind, this.cacheBind.getComponent(),
                                                                            this.service(AudioCacheService.class).onBind(this.cacheBind));
    }

    @After
    public void tearDown()
    {
        // The screen's receivers leave the broadcast manager, which outlives the test.
        if((this.controller != null) && !this.screen.isDestroyed())
        {
            // Skipped when the screen is already destroyed, as it is after close.
            this.controller.pause().stop().destroy();
        }

        if(this.server != null)
        {
            // Null when setUp never managed to bind the port.
            this.server.stop(0);
        }
    }

    @Test
    public void openListsPlaylistAndFreshOpenPlaysFirstTrack()
    {
        // fromHome gives the intent the home screen starts for this screen, and open builds the
        // activity from it.
        this.open(this.fromHome());

        List<String> shown = new ArrayList<String>();

        for(int i = 0; i < this.playlist().size(); i++)
        {
            // Each row is laid out at its position before its title is read.
            shown.add(((TextView)this.row(i).findViewById(R.id.title)).getText().toString());
        }

        String[] types = this.array("track_types");
        String[] titles = this.array("track_titles");

        // Counts the entries that are not playlists, each of which must appear by title. With five
        // entries of which one is a playlist, tracks ends at 4, so more than four rows must show.
        int tracks = 0;

        for(int i = 0; i < types.length; i++)
        {
            if(!"playlist".equals(types[i]))
            {
                assertTrue(titles[i], shown.contains(titles[i]));
                tracks++;
            }
        }

        // Each playlist entry is replaced by the tracks its file lists.
        assertTrue(shown.toString(), shown.size() > tracks || (tracks == types.length));

        // A fresh open starts the first playlist item playing.
        assertEquals(AudioService.PlaybackState.Playing, this.audio().getPlaybackState());
        assertEquals(this.playlist().getItem(0).uri, this.audio().getCurrentItem().uri);
    }

    @Test
    public void controlsPlayPauseStopSkipAndSeek()
    {
        this.open(this.fromHome());

        // The second asset track; the test expects a track after it for next to reach.
        int asset = this.index(AudioItem.TrackType.ASSET, 1);

        // Tapping a row plays that item once pump has delivered the play command.
        this.row(asset).performClick();
        this.pump();
        assertEquals(this.playlist().getItem(asset).uri, this.audio().getCurrentItem().uri);
        assertTrue(this.text(R.id.track_title).contains(this.playlist().getItem(asset).title));
        assertEquals(TimeFormat.format(TRACK_MILLIS), this.text(R.id.time_total));

        this.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, this.audio().getPlaybackState());
        this.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, this.audio().getPlaybackState());
        this.click(R.id.next);
        assertEquals(this.playlist().getItem(asset + 1).uri, this.audio().getCurrentItem().uri);
        this.click(R.id.prev);
        assertEquals(this.playlist().getItem(asset).uri, this.audio().getCurrentItem().uri);

        SeekBar seekBar = (SeekBar)this.screen.findViewById(R.id.seekbar);

        // The listener is called as a user drag (fromUser true) to 30000 ms; the position is
        // compared in whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        this.pump();
        assertEquals(30, this.audio().getPosition() / 1000);
        assertEquals(TimeFormat.format(30000), this.text(R.id.time_current));

        // Stop is reached here only through the options menu.
        this.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, this.audio().getPlaybackState());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossRestart()
    {
        this.open(this.fromHome());
        this.click(R.id.indicator_shuffle);
        assertEquals(this.screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The repeat indicator moves repeat to ONE_TRACK, and the menu then sets ALL_TRACKS.
        this.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.audio().getRepeatMode());
        this.menu(R.id.repeat_mode_all);

        // After a close and a fresh open from home, both modes must come back, checked through a
        // newly built options menu and the screen's playlist.
        this.close();
        this.open(this.fromHome());

        Menu menu = this.optionsMenu();

        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.playlist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.playlist().repeatMode);

        // Shuffle off chosen from the menu shows as checked in the menu built next.
        this.menu(R.id.shuffle_mode_off);
        assertTrue(this.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void refreshExpandsAndSavesAndNextOpenReadsSavedFile() throws Exception
    {
        this.open(this.fromHome());
        // Cleared so that only the starts caused by refresh are counted.
        this.handled.clear();
        this.menu(R.id.refresh);
        assertTrue(this.handled.toString(), this.handled.contains(this.managerAction("EXPAND")));

        // The file the screen's playlist manager saves to, named after the screen class.
        File saved = new File(this.app.getFilesDir(), this.screenClass.getSimpleName() + "_playlist.json");
        String title = this.playlist().getItem(0).title;

        this.close();
        // While the screen is closed, " (saved)" is appended to every occurrence of the first
        // title in the file, so the next open shows the edited title only if it reads that file.
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
                .replace(title, title + " (saved)").getBytes(StandardCharsets.UTF_8));
        this.handled.clear();
        this.open(this.fromHome());

        assertTrue(this.handled.toString(), this.handled.contains(this.managerAction("LOAD")));
        // Reopening loads the saved playlist instead of expanding the arrays again.
        assertFalse(this.handled.toString(), this.handled.contains(this.managerAction("EXPAND")));
        assertEquals(title + " (saved)", ((TextView)this.row(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void shareFromOptionsMenuAndContextMenu()
    {
        this.open(this.fromHome());
        this.menu(R.id.share);

        Intent shared = shadowOf(this.screen).getNextStartedActivity();

        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The share item starts ACTION_SEND with the listening_to text filled with the now-playing
        // text.
        assertEquals(this.screen.getString(R.string.listening_to, this.audio().getNowPlayingText()), shared.getStringExtra(Intent.EXTRA_TEXT));

        int remote = this.index(AudioItem.TrackType.URL, 0);

        // Group 4 of a remote row's context menu shares that item, and the text must name both its
        // title and its URI.
        this.contextItem(remote, 4, true);
        shared = shadowOf(this.screen).getNextStartedActivity();
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(this.playlist().getItem(remote).title));
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(this.playlist().getItem(remote).uri));
    }

    @Test
    public void trackInfoOfAssetTrackAndLiveStream()
    {
        this.open(this.fromHome());

        int asset = this.index(AudioItem.TrackType.ASSET, 0);

        // Group 6 opens the info dialog for the row.
        this.contextItem(asset, 6, true);

        Dialog info = ShadowDialog.getLatestDialog();

        assertTrue(info.isShowing());
        assertEquals(this.playlist().getItem(asset).title, ((TextView)info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(this.playlist().getItem(asset).description, ((TextView)info.findViewById(R.id.description_text)).getText().toString());

        info.dismiss();
        // Android prepares a managed dialog on every showDialog, Robolectric only when it creates
        // it: dropping the info dialog (id 2 on every screen) makes Robolectric prepare it again.
        this.screen.removeDialog(2);
        // The live entry's dialog shows status taken from the /7.html page the loopback server
        // answers.
        this.contextItem(this.index(AudioItem.TrackType.LIVE, 0), 6, true);
        info = ShadowDialog.getLatestDialog();

        String status = ((TextView)info.findViewById(R.id.shoutcast_text)).getText().toString();

        // Both expected texts are built from the app's own format strings.
        assertTrue(status, status.contains(this.screen.getString(R.string.metadata_current_listeners, 3, 2)));
        assertTrue(status, status.contains(this.screen.getString(R.string.metadata_bitrate, 128)));
    }

    /** A rotation while an asset's tags load: Android restores the progress dialog before the playlist. */
    @Test
    public void trackInfoPendingAcrossRotation()
    {
        this.open(this.fromHome());
        // With a no-op executor the asset's tag task never runs, so the info request is still
        // pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        this.contextItem(this.index(AudioItem.TrackType.ASSET, 0), 6, false);
        // Inline running is restored before the recreate, so the new instance's work does finish.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // recreate replaces the screen with a new instance built from the saved state, so the
        // reference is fetched again.
        this.controller.recreate();
        this.screen = this.controller.get();
        // Robolectric restores no managed dialog, so the test shows it (id 3 on every screen).
        this.screen.showDialog(3);
        this.pump();
        // The recreated screen must hold a playlist once pump has run.
        assertTrue(this.playlist().size() > 0);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughPermissionFlow()
    {
        AppOpsManager appOps = (AppOpsManager)this.app.getSystemService(Context.APP_OPS_SERVICE);

        // WRITE_SETTINGS starts out denied, so the ringtone job has to go through the settings
        // screen first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // A media provider from SetRingtoneServiceTest answers for the MediaStore authority, so
        // the sound can be inserted.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        this.open(this.fromHome());

        int asset = this.index(AudioItem.TrackType.ASSET, 0);

        // Ringtone: the settings screen grants WRITE_SETTINGS, then the storage permission is asked.
        this.contextItem(asset, 1, true);
        ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        this.pump();

        // The activity the dialog's positive button started is the system's write-settings screen.
        Intent settings = shadowOf(this.screen).getNextStartedActivity();

        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowing the op and then returning RESULT_OK plays the user granting it there.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(this.screen).receiveResult(settings, Activity.RESULT_OK, null);

        // After the settings result the screen asks for the storage permission, first in its list.
        String[] asked = shadowOf(this.screen).getLastRequestedPermission().requestedPermissions;

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(this.app).grantPermissions(asked);
        // The permission is granted in the app's state, and the result is handed to the screen
        // with the request code it used.
        this.screen.onRequestPermissionsResult(shadowOf(this.screen).getLastRequestedPermission().requestCode, asked,
                                               new int[]{PackageManager.PERMISSION_GRANTED});
        this.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_RINGTONE));

        // With both granted, notification and alarm sounds are set at once.
        this.contextItem(asset, 2, true);
        // Group 2 sets the notification sound and group 3 the alarm sound, with no dialog in
        // between.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_NOTIFICATION));
        this.contextItem(asset, 3, true);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadCancelDeleteAndPlayFromCache()
    {
        this.open(this.fromHome());

        int remote = this.index(AudioItem.TrackType.URL, 0);
        String uri = this.playlist().getItem(remote).uri;
        AudioCacheService cache = this.service(AudioCacheService.class);

        // Group 12 downloads the remote entry, and pump runs the download to its end.
        this.contextItem(remote, 12, true);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);

        // The stored file is at the path the cache item names.
        File file = new File(cache.getCachePath(cache.getCacheItem(uri).path));

        assertTrue(file.exists());
        // Tapping the row now plays the item from the cached file, not as a stream.
        this.row(remote).performClick();
        this.pump();
        assertEquals(uri, this.audio().getCurrentItem().uri);
        assertFalse(this.audio().isStreaming());

        // Group 19 deletes the cached file.
        this.contextItem(remote, 19, true);
        assertFalse(file.exists());

        // Without pump, the download request from group 12 is only recorded. The cancel from group
        // 13 follows before it has run, and the item must not end up DOWNLOADED.
        this.contextItem(remote, 12, false);
        this.contextItem(remote, 13, true);
        assertNotEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
    }

    @Test
    public void notificationReopensScreenAndUpReturnsHome()
    {
        this.open(this.fromHome());

        // The audio service's foreground notification; the intent saved in it is what a tap
        // reopens.
        Notification notification = shadowOf(this.audio()).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();

        assertEquals(this.screenClass.getName(), reopen.getComponent().getClassName());
        this.close();
        this.handled.clear();
        this.open(reopen);
        // Reopened from the notification, the screen must not send a play command, yet playback
        // goes on.
        assertFalse(this.handled.toString(), this.handled.contains(this.audio().getPlayAction()));
        assertEquals(AudioService.PlaybackState.Playing, this.audio().getPlaybackState());

        // The up button, android.R.id.home, is handled and starts Activity000.
        assertTrue(this.screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Activity000.class.getName(), shadowOf(this.screen).getNextStartedActivity().getComponent().getClassName());
    }

    private <T extends Service> T service(Class<T> serviceClass)
    {
        Service service = this.services.get(serviceClass.getName());

        if(service == null)
        {
            // The service is created once, the first time it is asked for.
            service = Robolectric.buildService(serviceClass).create().get();
            this.services.put(serviceClass.getName(), service);

            // The host hands an IntentService's intents to a thread of its own once onStartCommand
            // has seen them; here that queue is the main looper, so it runs when the test idles.
            if(service instanceof IntentService)
            {
                try
                {
                    // The handler is built by reflection from the platform's nested class and set
                    // into IntentService's private field; any reflection failure fails the test.
                    Constructor<?> handler = Class.forName("android.app.IntentService$ServiceHandler").getDeclaredConstructor(IntentService.class, Looper.class);
                    Field field = IntentService.class.getDeclaredField("mServiceHandler");

                    handler.setAccessible(true);
                    field.setAccessible(true);
                    field.set(service, handler.newInstance(service, Looper.getMainLooper()));
                }
                catch(ReflectiveOperationException e)
                {
                    throw new AssertionError(e);
                }
            }
        }

        return serviceClass.cast(service);
    }

    private AudioService audio()
    {
        return this.service(AudioService.class);
    }

    /**
     * Runs the main looper and hands each started service the intents started since, as the host
     * would, until nothing is left to run.
     */
    private void pump()
    {
        // Each pass idles the looper, then collects every start recorded since. Delivering them
        // can post work or record new starts, so the loop repeats until a pass finds none.
        for(List<Intent> started = new ArrayList<Intent>(); ; started.clear())
        {
            ShadowLooper.idleMainLooper();

            for(Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null; )
            {
                // Robolectric lists the intents of bindService calls with the started ones.
                if(!intent.filterEquals(this.bind) && !intent.filterEquals(this.cacheBind))
                {
                    started.add(intent);
                }
            }

            if(started.isEmpty())
            {
                return;
            }

            for(Intent intent : started)
            {
                // Recorded before delivery, so handled lists the action even if the service
                // throws.
                this.handled.add(intent.getAction());

                try
                {
                    // The class named in the intent's component picks the shared instance; startId
                    // grows by one with each delivery.
                    this.service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++this.startId);
                }
                catch(ClassNotFoundException e)
                {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Starts the app from the launcher and taps the screen's entry on the home screen. */
    Intent fromHome()
    {
        Activity home = HomeScreenTest.launch();
        ListView list = (ListView)home.findViewById(R.id.screens);

        // The home list's rows follow SCREENS, so the screen's index in that array is the row to
        // tap.
        shadowOf(list).performItemClick(Arrays.asList(Activity000.SCREENS).indexOf(this.screenClass));
        return shadowOf(home).getNextStartedActivity();
    }

    void open(Intent intent)
    {
        // setup() takes the screen through creation to resumed and visible; pump then runs what it
        // started.
        this.controller = Robolectric.buildActivity(this.screenClass, intent).setup();
        this.screen = this.controller.get();
        this.pump();
    }

    private void close()
    {
        // The pump afterwards delivers what the screen sent while it was being destroyed.
        this.controller.pause().stop().destroy();
        this.pump();
    }

    private Playlist playlist()
    {
        try
        {
            // The first declared field whose type is exactly Playlist is taken as the screen's
            // playlist; inherited fields and subclass types are not matched.
            for(Field field : this.screenClass.getDeclaredFields())
            {
                if(field.getType() == Playlist.class)
                {
                    field.setAccessible(true);
                    return (Playlist)field.get(this.screen);
                }
            }
        }
        catch(IllegalAccessException e)
        {
            throw new AssertionError(e);
        }

        throw new AssertionError("no playlist field");
    }

    /** The position of the nth track of a type in the screen's playlist. */
    private int index(AudioItem.TrackType type, int nth)
    {
        for(int i = 0; i < this.playlist().size(); i++)
        {
            // nth is decremented only when the type matches, because && skips its right side
            // otherwise. With nth 1 and matches at 2 and 5, the first match leaves nth at 0, and 5
            // is returned.
            if((this.playlist().getItem(i).source == type) && (nth-- == 0))
            {
                return i;
            }
        }

        throw new AssertionError("no " + type + " track " + nth);
    }

    private String[] array(String name)
    {
        // Resolves the array named <Screen>_<name>. A missing array gives id 0, which
        // getStringArray rejects.
        return this.app.getResources().getStringArray(this.app.getResources().getIdentifier(
                this.screenClass.getSimpleName() + "_" + name, "array", this.app.getPackageName()));
    }

    /** The file of the screen's first track entry of a type. */
    private String entry(String type)
    {
        String[] types = this.array("track_types");

        for(int i = 0; i < types.length; i++)
        {
            if(type.equals(types[i]))
            {
                // The entry of track_files at the same index as the matching type.
                return this.array("track_files")[i];
            }
        }

        throw new AssertionError("no " + type + " entry");
    }

    /** The screen's asset folder: the one folder in assets/<Screen>/. */
    private String assetFolder() throws Exception
    {
        String base = this.screenClass.getSimpleName();

        // The first name listed under assets/<Screen>, cut at its first slash.
        return base + "/" + this.app.getAssets().list(base)[0].split("/")[0];
    }

    private byte[] read(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;

        // Copies 4096-byte chunks until read reports no more bytes.
        while((count = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, count);
        }

        in.close();
        return out.toByteArray();
    }

    private String managerAction(String action)
    {
        // Builds <package>.<Screen>.PlaylistManager.action.<ACTION> for this run's screen.
        return "com.PelnoNia.DJHappyAjalahMp3." + this.screenClass.getSimpleName() + ".PlaylistManager.action." + action;
    }

    private View row(int position)
    {
        RecyclerView recycler = (RecyclerView)this.screen.findViewById(R.id.recycler);

        // scrollToPosition only records the target; the measure and layout at 480 by 800 that
        // follow make the recycler bind a holder for it.
        recycler.scrollToPosition(position);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);

        // A null holder means the position was not laid out, and the failure names the row.
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private String text(int id)
    {
        return ((TextView)this.screen.findViewById(id)).getText().toString();
    }

    private void click(int id)
    {
        // performClick returns true only when a click listener handled the click.
        assertTrue(this.screen.findViewById(id).performClick());
        this.pump();
    }

    private Menu optionsMenu()
    {
        // A new menu is built on each call, so its checked states come from the screen's current
        // state through onPrepareOptionsMenu.
        Menu menu = new MenuBuilder(this.screen);

        this.screen.onCreateOptionsMenu(menu);
        this.screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void menu(int id)
    {
        MenuItem item = this.optionsMenu().findItem(id);

        // A missing item fails with its resource name.
        assertNotNull("menu item " + this.screen.getResources().getResourceEntryName(id), item);
        this.screen.onOptionsItemSelected(item);
        this.pump();
    }

    /** Long-presses a row and picks the context menu entry of a group. */
    private void contextItem(int position, int group, boolean pump)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(this.screen);

        // Builds the context menu the row offers on a long press.
        this.row(position).createContextMenu(menu);

        for(int i = 0; i < menu.size(); i++)
        {
            // The first item in the chosen group is selected; the group number picks the job.
            if(menu.getItem(i).getGroupId() == group)
            {
                this.screen.onContextItemSelected(menu.getItem(i));

                // With pump false, the resulting starts stay recorded but undelivered, for steps
                // that must come before they run.
                if(pump)
                {
                    this.pump();
                }

                return;
            }
        }

        fail("row " + position + " offers no context menu entry of group " + group);
    }
}

