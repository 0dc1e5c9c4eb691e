/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and drives a bound AudioService by sending it intents whose actions the service supplies.
 * Playback progress, state and titles come back as local broadcasts, which AudioServiceReceiver
 * turns into seek bar, time and button updates. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by Audio371481_PlaylistManager, whose results
 * arrive through PlaylistManagerReceiver and are handed to the service through
 * syncServicePlaylist. A bound AudioCacheService plus CacheTask reconcile download records with
 * files on disk, and the context menu adds download, share, track info and set-as-ringtone actions
 * gated by runtime permissions. onCreate builds the views and playlist, onStart binds both
 * services and registers the receivers, the bind callbacks sync the playlist and run one-time
 * auto-play, and onStop saves, cancels, unbinds and unregisters in that order.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.PelnoNia.DJHappyAjalahMp3.Playlist.ShuffleMode;
import com.PelnoNia.DJHappyAjalahMp3.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and its own item and context-menu listener for
 * PlaylistAdapter, which is why refreshPlaylistView passes this three times when it creates the
 * adapter.
 */
public class Audio371481 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Registered on the local broadcast manager in onStart for five actions and unregistered in
    * onStop, so it only receives while the activity is started.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      /**
       * Every branch touches views, so it relies on LocalBroadcastManager delivering on the main
       * thread.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // None of the following applies if we are not playing from this playlist
         if (!isPlayingPlaylist()) {
            // isPlayingPlaylist is false while audioService is not yet bound or when the service
            // holds a different playlist, so playback from another screen never changes this
            // screen's controls.
            return;
         }

         if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.STATE_CHANGED".equals(action)) {
            // local broadcast from AudioService
            AudioService.PlaybackState state;
            String stateName = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.STATE");
            intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);

            // valueOf needs the extra to name a PlaybackState constant exactly; a missing or
            // unknown name makes valueOf throw instead of reaching the switch.
            state = AudioService.PlaybackState.valueOf(stateName);
            switch (state) {
               // While a track is still preparing the pause button is already shown and the
               // position reset to 0:00, so the controls look like playback has begun before audio
               // starts.
               case Preparing:
                  if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopProgressBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopProgressBlink();
                  break;
               // The paused state is the only one that starts the blinker; every other state calls
               // stopProgressBlink, which stops it and makes the time visible again.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (progressBlinker != null) {
                     progressBlinker.start();
                  }
                  break;
               // seekBar is looked up again here because onStop sets it to null and a stop
               // broadcast can arrive before refreshPlaybackUi has found it again.
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");

                  updatePlayPauseButtons(false);

                  stopProgressBlink();

                  // The title is blanked only when it is not already the no-track text, so that
                  // placeholder survives a stop while any real track title is cleared.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               default:
                  break;
            }
            // After any state change the whole list is redrawn so each row reflects the new
            // playing, paused or stopped state; recyclerView is set in onCreate and is assumed
            // non-null here.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
         else
            if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.POSITION_CHANGED".equals(action)) {
               // The same position value drives both the seek bar, whose maximum refreshPlaybackUi
               // sets from getDuration, and the formatted current time text; a missing extra gives
               // 0.
               if (seekBar != null) {
                  int position;
                  position = intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormat.format(position));
               }
            }
            else
               if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                  // An empty or missing text becomes the no-track string. When the service is
                  // stopped and the title shows anything but that string, the text is blanked, so
                  // a stopped player shows no stale title: stopped with "Song A" on screen, an
                  // incoming "Song A" ends up as "".
                  String nowPlaying = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.NOW_PLAYING_TEXT");
                  if (nowPlaying == null || nowPlaying.length() == 0) {
                     nowPlaying = getString(R.string.no_track);
                  } else if (audioService != null) {
                     if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                           nowPlaying = "";
                        }
                     }
                  }
                  setTrackTitle(nowPlaying);
               }
               else
                  if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.TRACK_CHANGED".equals(action)) {
                  }
                  else
                     if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.ERROR".equals(action)) {
                        // An error message replaces the track title; a broadcast without a message
                        // leaves the title unchanged.
                        String msg = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.ERROR_MESSAGE");
                        if (msg != null) {
                           setTrackTitle(msg);
                        }
                     }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Runs off the main thread to bring cached-download records in line with files on disk and with
    * the live player state. The activity field must be set before execute, as
    * cacheServiceConnection does; doInBackground returns whether any record changed, and
    * onPostExecute redraws the list on the main thread only in that case.
    */
   final class CacheTask extends AsyncTask {

      Audio371481 activity;

      /**
       * Reads activity fields from the background thread; the loops check isCancelled on each
       * pass, so cancelling in onStop ends the scan early.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = activity.playlist;
         boolean notify = false;

         if (playlist != null && activity.audioCacheService != null) {   // with playlist and cache service
            String source;
            AudioItem item;

            // Both cache preferences are read once per run, so a change made while the scan is in
            // progress only takes effect on the next run.
            boolean useCache = CachePrefs.isCacheEnabled();
            boolean autoDownload = CachePrefs.isAutoDownload();
            if (activity.audioService != null) {   // with audio and playlist and cache service
               // Only when the service holds this same playlist is its current item used as the
               // reference; otherwise a placeholder from AudioItem.empty is compared against each
               // item instead.
               boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
               AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int len = activity.playlist.size();

               for (int i=0; i < len && !isCancelled(); ++i) {
                  item = activity.playlist.getItem(i);
                  // Null entries are skipped rather than ending the scan, so a gap in the playlist
                  // does not stop later items from being checked.
                  if (item == null) {
                     continue;
                  }
                  source = item.uri;
                  boolean currentTrack = item.isSameAs(current);
                  // Only items the cache service already lists as downloaded get their record
                  // checked; the current-track block below runs for every item.
                  if (activity.audioCacheService.isDownloaded(source)) {
                     // does the CacheService think it is downloaded?
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
                     // A downloaded item is only demoted when its file is gone or caching is off. A
                     // present file leaves the record untouched and does not trigger a redraw.
                     if (cacheItem.downloaded) {
                        // Worked case: caching on and path "a.mp3" resolved through getCachePath
                        // to an existing file keeps the record as it is; if that file is gone,
                        // setDownloaded(false) runs and a redraw is requested.
                        boolean downloaded = false;
                        if (useCache && activity.audioCacheService != null) {   // enabled?
                           if (cacheItem.path != null && cacheItem.path.length() > 0) {
                              File file = new File(activity.audioCacheService.getCachePath(cacheItem.path));
                              if (file.exists()) {
                                 downloaded = true;   // we do have this item downloaded
                              }
                           }
                        }
                        // With caching disabled, every downloaded item counts as missing.
                        if (!downloaded) {   // we don't have it
                           activity.audioCacheService.setDownloaded(source, false);
                           notify = true;
                        }
                     } else
                     if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        // The record says DOWNLOADED while its flag is false. An existing file
                        // promotes it back with setDownloaded(true); a missing file, or caching
                        // off, resets the state to NONE. Either way notify is set, so the list
                        // redraws.
                        boolean downloaded = false;
                        if (useCache && activity.audioCacheService != null) {   // enabled?
                           if (cacheItem.path != null && cacheItem.path.length() > 0) {
                              File file = new File(activity.audioCacheService.getCachePath(cacheItem.path));
                              downloaded = file.exists();   // we do have this item downloaded
                           }
                        }
                        if (downloaded) {   // we do have it
                           activity.audioCacheService.setDownloaded(source, true);
                        } else {   // we don't have it
                           activity.audioCacheService.setStatus(source, CacheItem.CacheState.NONE);
                        }
                        notify = true;
                     }
                     // The state is taken from the record fetched at the start of this iteration
                     // and then decides between auto-download and clearing stale playback states.
                     CacheItem.CacheState state = cacheItem.state;
                     // With auto-download on, a QUEUED item starts downloading unless it is not
                     // playable or its source is live, because a live stream has no fixed file to
                     // store.
                     if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                        if (!item.isPlayable() || item.source.isLive()) {
                           // no download for streams
                        } else {
                           activity.audioCacheService.download(item.uri);
                        }
                     } else if (state == CacheItem.CacheState.PLAYING ||
                           state == CacheItem.CacheState.STREAMING) {
                        // A PLAYING or STREAMING state on anything but the service's current track
                        // of this playlist is left over from an earlier session and is reset to
                        // STOPPED; with another playlist in the service every such state is reset.
                        if (samePlaylist) {
                           if (!currentTrack) {
                              // we have stale state saved
                              activity.audioCacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                              // Each reset sets notify, so the rows redraw with the corrected
                              // status once the scan finishes.
                              notify = true;
                           }
                        } else {   // no current playlist
                           activity.audioCacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                           notify = true;
                        }
                     }
                  }
                  // The current track's record is forced to match the live player: STREAMING or
                  // PLAYING while playing, PAUSED while paused. A stopped player leaves the record
                  // unchanged.
                  if (samePlaylist && currentTrack) {
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                           activity.audioCacheService.setStatus(source, CacheItem.CacheState.STREAMING);
                        } else {
                           activity.audioCacheService.setStatus(source, CacheItem.CacheState.PLAYING);
                        }
                        notify = true;
                     } else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setStatus(source, CacheItem.CacheState.PAUSED);
                        notify = true;
                     }
                  }
               }
            } else {   // audio service not connected
               int len = activity.playlist.size();

               for (int i=0; i < len && !isCancelled(); ++i) {
                  item = activity.playlist.getItem(i);
                  if (item == null) {
                     continue;
                  }
                  source = item.uri;
                  if (activity.audioCacheService.isDownloaded(source)) {
                     // does the CacheService think it is downloaded?
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
                     if (cacheItem.downloaded) {
                        boolean downloaded = false;
                        if (useCache && activity.audioCacheService != null) {   // enabled?
                           if (cacheItem.path != null && cacheItem.path.length() > 0) {
                              File file = new File(activity.audioCacheService.getCachePath(cacheItem.path));
                              if (file.exists()) {
                                 downloaded = true;   // we do have this item downloaded
                              }
                           }
                        }
                        if (!downloaded) {   // we don't have it
                           activity.audioCacheService.setDownloaded(source, false);
                           notify = true;
                        }
                     } else
                     if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean downloaded = false;
                        if (useCache && activity.audioCacheService != null) {   // enabled?
                           if (cacheItem.path != null && cacheItem.path.length() > 0) {
                              File file = new File(activity.audioCacheService.getCachePath(cacheItem.path));
                              downloaded = file.exists();   // we do have this item downloaded
                           }
                        }
                        if (downloaded) {   // we do have it
                           activity.audioCacheService.setDownloaded(source, true);
                        } else {   // we don't have it
                           activity.audioCacheService.setStatus(source, CacheItem.CacheState.NONE);
                        }
                        notify = true;
                     }
                  }
               }
            }
         }

         // The boxed flag is the task's result, which onPostExecute unboxes; true means at least
         // one record was changed.
         return new Boolean(notify);
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Runs on the main thread after doInBackground; a task cancelled in onStop skips the redraw.
       */
      @Override
      protected final void onPostExecute(Object param) {
         Boolean changed = (Boolean) param;
         // The redraw happens only when the task was not cancelled and the scan changed something,
         // so an unchanged cache causes no list refresh.
         if (!isCancelled() && changed) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   private static boolean enabled = true;
   private View trackInfoView;

   /**
    * -1 means not yet resolved; onCreate fills it once and the share actions use it to name the
    * app when there is no track text.
    */
   int appNameId = -1;

   /**
    * Set only when the toolbar swatch arrives; the music controls bar is painted with it.
    */
   private int toolbarColor;
   /**
    * Mirrors the text last passed to setTrackTitle, even when the title view is missing, so it can
    * be saved in instance state and compared against the no-track string.
    */
   private String statusText;

   /**
    * Static, so one checker is shared by every instance of this activity for isParentReachable.
    */
   private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

   /**
    * Obtained in onCreate; all three receivers are registered and unregistered through it.
    */
   private LocalBroadcastManager localBroadcastManager;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * Set in onServiceConnected and set to null only in onDestroy; almost every playback action
    * checks it for null first.
    */
   private AudioService audioService;
   /**
    * Set when the cache service binds; the context menu falls back to starting the service with
    * intents while it is null.
    */
   private AudioCacheService audioCacheService;

   /**
    * At most one task is kept; onStop cancels it before unbinding the cache service it uses.
    */
   private CacheTask cacheTask;
   /**
    * Set when the cache service connects and cleared on unbind or disconnect, so onStart binds
    * again only when no binding is held.
    */
   private boolean cacheBound;
   private AudioCacheManager pendingServiceAction;

   /**
    * Together with permissionTrackIndex, records a pending set-as-sound request: 1 ringtone, 2
    * notification, 3 alarm, or -1 when nothing is pending. Both are filled before any dialog or
    * permission prompt and cleared once a result arrives.
    */
   private int permissionRequestCode = -1;
   /**
    * Track position the pending set-as-sound request applies to, or -1 when none is pending.
    */
   private int permissionTrackIndex = -1;

   /**
    * Refreshed from podcast preferences at each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   private Toast toast = null;
   private int activeColor = 0xDFFFFFFF;   // ~7/8 with no user changes
   private int inactiveColor = 0xDFFFFFFF;   // ~7/8 with no user changes

   /**
    * True only after onServiceConnected runs; with serviceStarted it keeps onStart and playTrack
    * from binding twice.
    */
   private boolean serviceBound = false;
   /**
    * Set as soon as a bind is requested, before the connection callback, so a second onStart in
    * between does not bind again; onStop resets it with serviceBound.
    */
   private boolean serviceStarted = false;

   /**
    * These flags decide which context-menu entries exist and whether a selected entry acts; all
    * start true.
    */
   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;
   private boolean shareAllowed = true;
   /**
    * Decides in onCreateOptionsMenu whether the toolbar share action is kept or removed.
    */
   private boolean shareVisible = true;

   /**
    * Toggled by each blinker tick to alternate the current-time text between visible and
    * invisible.
    */
   private boolean progressVisible = false;

// UI elements
   protected RecyclerView recyclerView;
   /**
    * Also used by savePlaybackState to find the first fully visible row and by refreshPlaylistView
    * to scroll back to it.
    */
   protected LinearLayoutManager layoutManager;
   private ImageButton playButton, pauseButton;
   private SeekBar seekBar;
   private TextView currentTimeView, totalTimeView;
   private TextView trackTitleView;

   /**
    * Null until onCreateOptionsMenu finds the refresh item, and set back to null when the menu
    * omits it.
    */
   private MenuItem refreshMenuItem;
   /**
    * Means a spinner start is waiting: set when startRefreshSpinner runs before the menu exists,
    * then acted on in onCreateOptionsMenu; it is also saved across recreation.
    */
   private boolean refreshSpinning;
   /**
    * Decides whether the refresh action stays in the options menu; true whenever the playlist is
    * expandable.
    */
   private boolean needRefreshAction;
   private boolean retainingInstance;
   /**
    * True when the playlist comes from Audio371481_PlaylistManager instead of being built
    * directly; it gates loading, expanding, saving and the restart refresh.
    */
   private boolean playlistExpandable;

   /**
    * Created on the thread that constructs the activity, so runnables posted to it run on the main
    * thread; showTrackInfo relies on that to touch dialogs from loader callbacks.
    */
   private final Handler handler = new Handler();

   /**
    * Can be replaced by the service's own instance when it matches, or by the manager's newly
    * loaded or expanded one, so code here should not keep old references to it.
    */
   private Playlist playlist;

   /**
    * A swatch of -1 means none was found and leaves the controls background alone; the text color
    * is passed on either way.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor) {
      // Paints the inflated music_controls bar with the swatch and keeps it in toolbarColor.
      if (swatchColor != -1) {
         toolbarColor = swatchColor;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
      }
      applyThemeColors(textColor);
   }

   /**
    * Derives two tints: activeColor for the transport buttons and time texts, and inactiveColor
    * for the shuffle and repeat indicators in their off state, then applies them to each control
    * found in the layout.
    */
   private void applyThemeColors(int textColor) {
      // theme colors

      if (textColor == -1) {   // not previously resolved
         // A textColor of -1 means the caller had none, so the text color of the toolbar theme is
         // used when the attribute resolves; otherwise activeColor keeps its field default.
         int fallbackTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (fallbackTheme != 0) {
            activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeWrapper(this, fallbackTheme));
         }
      } else {
         activeColor = textColor;
      }

      // inactiveColor starts equal to activeColor and stays equal when the toolbar theme attribute
      // does not resolve.
      inactiveColor = activeColor;

      // getTintColor derives inactiveColor from activeColor within the toolbar theme.
      int fallbackTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (fallbackTheme != 0) {
         inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getThemeWrapper(this, fallbackTheme), activeColor);
      }

      ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(activeColor);
      }

      TextView startTime = (TextView) findViewById(R.id.time_current);
      if (startTime != null) {
         startTime.setTextColor(activeColor);
      }

      ImageView prev = (ImageView) findViewById(R.id.prev);
      if (prev != null) {
         prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView next = (ImageView) findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      // The indicators start in their inactive tint; updateShuffleIndicator and
      // updateRepeatIndicator recolor them to the actual modes once the service connects or a mode
      // changes.
      ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView endTime = (TextView) findViewById(R.id.time_total);
      if (endTime != null) {
         endTime.setTextColor(activeColor);
      }
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      // False leaves window coloring to the base class.
      return false;
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      // The parent activity class names come from a string array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared static navigationHelper with the "material" argument.
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio371481_activity_title);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Overridden without calling super, so whatever the base class does when the user leaves is
    * skipped for this screen.
    */
   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The base class sets the content view, so the views looked up below already exist after
      // this call.
      super.onCreate(savedInstanceState);

      // Kept in a field because onStart registers and onStop unregisters through it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio371481_activity_title);

      // The music controls are a ViewStub that is replaced with the music_controls layout; a null
      // inflate result hides the stub.
      ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
      if (musicControlsStub != null) {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         // With -1 (View.NO_ID) ViewStub does not assign a new id, so the inflated root keeps the
         // id from its own layout.
         musicControlsStub.setInflatedId(-1);
         View inflated = musicControlsStub.inflate();
         if (inflated == null) musicControlsStub.setVisibility(View.GONE);
      }

      // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
      // them on every state change; the other buttons only need their click listener.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) playButton.setOnClickListener(this);

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) pauseButton.setOnClickListener(this);

      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) prevButton.setOnClickListener(this);

      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) nextButton.setOnClickListener(this);

      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

      ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

      // The recycler view is used without null checks here and in several later methods, so the
      // audio_main layout must contain it.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Fixed size lets RecyclerView skip relayout when rows change, which matters because the
      // list is redrawn whole on every playback state change.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Resolved once; a recreated activity starts again at -1 and resolves it again.
      if (appNameId == -1) {
         appNameId = AppInfoHelper.getAppNameResId(this);
      }

      // trackInfoPending records that a track info dialog was showing or an info load was in
      // progress before recreation; it later sets maxAge to 0 for the playlist load.
      boolean trackInfoPending = false;
      if (savedInstanceState != null) {
         trackInfoPending = savedInstanceState.getBoolean(SAVED_STATE_EXTRA_SHOWING_TRACK_INFO);
         this.showingTrackInfo = trackInfoPending;
         lastBadHtml = savedInstanceState.getString(SAVED_STATE_EXTRA_LAST_BAD_HTML);
         pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_EXTRA_GETTING_TRACK_INFO);
         // An info item in the bundle means a load was running, which also counts as pending.
         if (pendingInfoItem != null) trackInfoPending = true;
         trackInfoTitle = savedInstanceState.getString(SAVED_STATE_EXTRA_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_EXTRA_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(SAVED_STATE_EXTRA_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(SAVED_STATE_EXTRA_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_EXTRA_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(SAVED_STATE_EXTRA_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_EXTRA_TRACK_INFO_SCROLL_Y, 0);

         statusText = savedInstanceState.getString(SAVED_STATE_EXTRA_STATUS_TEXT);
         // Puts the saved title back on screen at once, before the service connects.
         if (statusText != null) setTrackTitle(statusText);

         refreshSpinning = savedInstanceState.getBoolean(SAVED_STATE_EXTRA_START_PROGRESS);
         needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_EXTRA_NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_EXTRA_PLAYLIST_IS_EXPANDABLE);
      }

      // The launch intent may name a track to play automatically (-1 when absent) and may mark a
      // launch from the playback notification.
      Intent intent = getIntent();
      boolean notificationClicked = false;
      if (intent != null) {
         autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
         notificationClicked = intent.getBooleanExtra("fromNotification", false);
      }

      // Auto-play is armed only for a fresh launch not started from the notification, so rotation
      // and restore do not start playback again.
      autoPlayPending = (savedInstanceState == null && !notificationClicked);

      // When the manager is idle the playlist is set up here; when it is already loading, the
      // result arrives later through PlaylistManagerReceiver.
      if (!Audio371481_PlaylistManager.isLoading(this)) {

         playlistExpandable = Playlist.isExpandable(this, R.array.Audio371481_track_types, R.array.Audio371481_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;

            // maxAge is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms. It becomes 0 while track
            // info is showing or pending.
            long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0;
            loadPlaylist(maxAge);
         } else {
            // A playlist that is not expandable is built synchronously from the four resource
            // arrays, tagged with the stored shuffle and repeat modes, and shown at once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio371481/playlist_839204_417767_371481";
            Playlist.PlaylistExpander withResources = expander.withTracks(this,
                  R.array.Audio371481_track_files,
                  R.array.Audio371481_track_titles,
                  R.array.Audio371481_track_descriptions,
                  R.array.Audio371481_track_types);
            withResources.source = Playlist.PlaylistSource.AUTOMATIC;
            withResources.shuffleMode = getShuffleMode();
            withResources.repeatMode = getRepeatMode();
            // The playlist id is the activity's class name.
            withResources.playlistId = getClass().getName();
            playlist = withResources.build();

            // Creates or refreshes the adapter and may run auto-play if the service is already
            // bound.
            refreshPlaylistView();
         }
      } else {   // loading

         // On a fresh launch during a load only the flags are set; on recreation they were
         // restored from the bundle already.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio371481_track_types, R.array.Audio371481_track_files);
            needRefreshAction = playlistExpandable;
         }

         if (Audio371481_PlaylistManager.isExpanding(this)) {
            // the refresh action may not be initialized yet - start progress when it is created
            startRefreshSpinner();
         }
      }

      // Change volume buttons to control music volume.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // The same content ad slot is loaded again in onDelayedAdLoad.
      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, contentAdLayout);
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         // Stores the display rotation when the window manager returns a display.
         rotation = display.getRotation();
      }

      // -1 makes applyThemeColors resolve the text color from the toolbar theme, since no swatch
      // exists yet.
      applyThemeColors(-1);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, contentAdLayout);
   }

   /**
    * Binds both services and registers the three local receivers; refreshPlaybackUi runs at the
    * end even before any service connects, showing the disabled no-track state until
    * onServiceConnected refreshes it again.
    */
   @Override
   protected void onStart() {
      super.onStart();

      // Reread on every start so a preference change made elsewhere applies when the screen
      // returns.
      playerType = PodcastPreferences.getPlayerType(this);

      // The two flags stop a second bind while a request is pending or a binding is held.
      if (!serviceBound && !serviceStarted) {
         serviceStarted = true;

         // The START action and the player type extra travel with the bind intent;
         // BIND_AUTO_CREATE creates the service if it is not running.
         Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      // Binding triggers cacheServiceConnection, which loads the cache file and starts a
      // CacheTask.
      if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created only when its field is null, and onStop unregisters it and sets
      // the field back to null, so each start registers it exactly once.
      if (audioServiceReceiver == null) {
         IntentFilter iFilter;
         // changes to playback state
         iFilter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.broadcast.STATE_CHANGED");
         // audio player updates UI with status
         iFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
         // position changes for playing items
         iFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.POSITION_CHANGED");
         // currently playing item changes
         iFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.TRACK_CHANGED");
         // errors reported by audio player
         iFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.ERROR");
         // The default category is added to each filter alongside its actions.
         iFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
         }
      }

      // Receives the outcome broadcasts from SetRingtoneService started by startSetRingtone.
      if (setRingtoneReceiver == null) {
         IntentFilter iFilter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_SET");
         iFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.ERROR");
         iFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
         }
      }
      // Receives loading, saving, expanding and error results from Audio371481_PlaylistManager.
      if (playlistManagerReceiver == null) {
         IntentFilter iFilter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.Audio371481.PlaylistManager.broadcast.PLAYLIST_LOADED");
         iFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         iFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371481.PlaylistManager.broadcast.PLAYLIST_SAVED");
         iFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         iFilter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371481.PlaylistManager.broadcast.ERROR");
         iFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
         }
      }
      // Brings the seek bar, times and title in line with whatever is bound at this moment.
      refreshPlaybackUi();
   }

   /**
    * Runs only when returning from the stopped state, never on first launch; expandable playlists
    * are refreshed from the manager's last recorded status.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.refresh();

         // expand and set playlist
         PlaylistStatus plStatus = Audio371481_PlaylistManager.readStatus(this);
         // EXPANDED starts a new expansion, SAVED reloads the saved file with a one-day maximum
         // age, and any other status leaves the playlist as it is.
         if (plStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else
            if (plStatus == PlaylistStatus.SAVED) {
               long maxAge = 86400000L;
               loadPlaylist(maxAge);
            }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Every value written here is read back in onCreate under the same key, so the two must change
    * together.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // The item whose info was being loaded is saved so onCreate can treat the load as still
      // pending.
      if (pendingInfoItem != null) outState.putParcelable(SAVED_STATE_EXTRA_GETTING_TRACK_INFO, pendingInfoItem);
      outState.putString(SAVED_STATE_EXTRA_LAST_BAD_HTML, lastBadHtml);
      outState.putBoolean(SAVED_STATE_EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
      // The dialog's live scroll offset is read only while it is showing, so reopening after
      // rotation returns to the same place.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(SAVED_STATE_EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
      }
      outState.putString(SAVED_STATE_EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(SAVED_STATE_EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(SAVED_STATE_EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(SAVED_STATE_EXTRA_TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(SAVED_STATE_EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(SAVED_STATE_EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

      outState.putBoolean(SAVED_STATE_EXTRA_START_PROGRESS, refreshSpinning);
      outState.putBoolean(SAVED_STATE_EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
      outState.putBoolean(SAVED_STATE_EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

      outState.putString(SAVED_STATE_EXTRA_STATUS_TEXT, statusText);
   }

   /**
    * Sets a flag and returns the base class's retained object unchanged.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the scroll position and player state on every pause, including before rotation.
    */
   @Override
   protected void onPause() {
      super.onPause();

      savePlaybackState();

      // The retain flag is cleared on each pause.
      retainingInstance = false;
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Order matters: the playlist is saved, then the cache task is cancelled before the cache
    * service it reads is unbound, then the audio service is unbound and the receivers removed, so
    * no callback reaches a stopped screen.
    */
   @Override
   protected void onStop() {
      super.onStop();

      // Expandable playlists are saved unless the manager is already saving, which avoids starting
      // a second save.
      if (playlistExpandable && !Audio371481_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }

      // cancel(true) interrupts the scan, and onPostExecute skips its redraw for a cancelled task.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      if (cacheBound) {
         unbindService(cacheServiceConnection);
         cacheBound = false;
      }
      // Unbinding also clears serviceStarted, so the next onStart binds again.
      if (serviceBound) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceStarted = false;
      }

      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Stops the paused-state blinking while the screen is not visible.
      if (progressBlinker != null) {
         progressBlinker.stop();
      }

      // Make sure we release references
      trackTitleView = null;
      // Setting seekBar to null also ends progressUpdater, which only reschedules itself while
      // seekBar is non-null.
      seekBar = null;

      // A spinner still running is stopped; refreshSpinning is cleared too, so it does not restart
      // when the menu is rebuilt.
      stopRefreshSpinner();
   }

   /**
    * Stores the list scroll position, the player state name and the current track in the
    * activity's private preferences.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         // NO_POSITION (-1) comes back when no row is fully visible, for example on an empty list,
         // and is stored as 0.
         int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (pos == RecyclerView.NO_POSITION) pos = 0;
         // getPreferences uses a file private to this activity; refreshPlaylistView reads the
         // position back under the same "listIndex" key.
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt(PLAYBACK_STATE_LIST_INDEX, pos);
               if (playlist != null) {
                  // Stored only when a playlist exists, so an early pause before loading keeps the
                  // previous values.
                  editor.putString(PLAYBACK_STATE_PLAYER_STATE, playlist.playerState.name());
                  editor.putInt(PLAYBACK_STATE_CURRENT_TRACK, playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * The info loader is cancelled and pendingInfoItem cleared before destruction, so a late loader
    * callback fails its identity check and shows nothing.
    */
   @Override
   protected void onDestroy() {
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Inflates the menu, then keeps or removes the share and refresh actions according to
    * shareVisible and needRefreshAction.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // The share action is always shown in the toolbar, with its own icon.
      if (shareVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // set refresh icon only if we need to enable a refresh action
      if (needRefreshAction) {
         // Keeping the refresh item lets startRefreshSpinner expand its action view later.
         refreshMenuItem = menu.findItem(R.id.refresh);
         // Starts a spinner that was requested before the menu existed, such as during an
         // expansion begun in onCreate.
         if (refreshSpinning) {
            startRefreshSpinner();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // The base class's three-argument overload finishes menu creation.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Runs before each display of the menu, so the checked submenu entries follow the stored modes
    * even after changes made with the indicator buttons.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleMenuItemMain = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenuItemMain != null) {
         SubMenu shuffleMenu = shuffleMenuItemMain.getSubMenu();
         if (shuffleMenu != null) {
            // SEQUENTIAL checks the off entry; any other mode checks the on entry.
            MenuItem shuffleMenuItem = shuffleMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (shuffleMenuItem != null) {
               shuffleMenuItem.setChecked(true);
            }
         }
      }

      MenuItem repeatMenuItemMain = menu.findItem(R.id.repeat_mode);
      if (repeatMenuItemMain != null) {
         SubMenu repeatMenu = repeatMenuItemMain.getSubMenu();
         if (repeatMenu != null) {
            // Each repeat mode maps to its submenu entry, with unknown modes shown as off.
            RepeatMode currentRepeatMode = getRepeatMode();
            int menuId;
            switch (currentRepeatMode) {
               case OFF:
                  menuId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  menuId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  menuId = R.id.repeat_mode_all;
                  break;
               default:
                  menuId = R.id.repeat_mode_off;
                  break;
            }
            MenuItem repeatModeMenuItem = repeatMenu.findItem(menuId);
            if (repeatModeMenuItem != null) {
               repeatModeMenuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handled cases return true directly; unhandled ones, including both shuffle entries, go to the
    * base class, and false is returned only when the base class also declines.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         // A manual refresh saves the scroll position first so the list can return to it after the
         // expanded playlist is shown.
         case R.id.refresh: {
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         }
         case R.id.share: {
            // Share text comes from the service's track when it has one, otherwise from the
            // playlist's current item, otherwise names the app.
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
               String trackTitle = audioService.getNowPlayingText();
               // The service title is used only when non-empty and not the no-track string; the
               // URI is appended when the item allows showing it.
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                  nowPlaying = getString(R.string.listening_to, trackTitle);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.showsUri()) {
                  if (nowPlaying.length() > 0) nowPlaying = nowPlaying + " ";
                  nowPlaying = nowPlaying + currentItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {   // we do have a current track
               // Without a playing service the text is built from the playlist's current item by
               // getNowPlayingText.
               nowPlaying = getNowPlayingText(playlist.getCurrentItem());
            }

            // Worked fallback: with nothing playing and no current index, the text becomes the
            // listening_to string formatted with the app's name.
            if (nowPlaying.length() == 0) {
               nowPlaying = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);

            handled = true;
            break;
         }
         // The jump action only shows a message.
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         // Stop goes through the service's own stop action.
         case R.id.stop: {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
         }
         case R.id.shuffle_mode_off: {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            // not handled here, so the base class also sees the action
            break;
         }
         case R.id.shuffle_mode_on: {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            // not handled here, so the base class also sees the action
            break;
         }
         // Repeat entries are handled only when a playlist exists; without one the selection falls
         // through to the base class.
         case R.id.repeat_mode_off: {
            if (playlist != null) {
               setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
      }
      if (!handled) {
         if (!super.onOptionsItemSelected(item)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Routes each control by view id. Play hands the service this playlist; prev and next go
    * through the service only while it plays this playlist and otherwise just move the local
    * cursor; the indicators cycle the modes.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               // The service gets this playlist before the play intent, so the index extra refers
               // to this list.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // The current playlist index is sent, or 0 without a playlist.
               intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else
            if (id == R.id.pause) {
               if (audioService != null) {
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }
            }
            else
               if (id == R.id.stop) {
                  if (audioService != null) {
                     startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                  }
               }
               else
                  if (id == R.id.prev) {
                     // Previous and next move the service's track only when it plays this
                     // playlist; otherwise the local cursor moves and the list redraws to show the
                     // new selection.
                     if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                     } else
                     if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                     } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                     if (id == R.id.next) {
                        if (isPlayingPlaylist()) {
                           startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        } else
                        if (playlist != null) {
                           playlist.advance(Playlist.AdvanceReason.MANUAL);
                           RecyclerView.Adapter adapter = recyclerView.getAdapter();
                           if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                           Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                     }
                     else
                        if (id == R.id.indicator_shuffle) {
                           // Shuffle toggles between its two modes, with a toast naming the new
                           // one.
                           if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                              setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                           } else {
                              setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                           }
                        }
                        else
                           if (id == R.id.indicator_repeat) {
                              // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                              // a toast for each step.
                              RepeatMode repeatMode = getRepeatMode();
                              switch (repeatMode) {
                                 case OFF:
                                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                    break;
                                 case ONE_TRACK:
                                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                    break;
                                 case ALL_TRACKS:
                                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                                    break;
                              }
                           }
      }
   }

   /**
    * Group id for the track info entry; it must stay distinct from groups 1 to 4 and 11 to 19 that
    * onContextItemSelected dispatches on.
    */
   private final static int MENU_ITEM_TRACK_INFO = 6;

   /**
    * Each entry carries the track position as its item id and the action as its group id, which
    * onContextItemSelected decodes.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, int position) {
      if (playlist != null) {
         // Invalid positions get no menu entries at all.
         if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
               menu.setHeaderTitle(item.title);
               // Track info is offered only for real items; a null item still gets a generic
               // header and the sound entries.
               menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, so devices without a phone radio never see it.
            if (ringtoneAllowed && hasTelephony()) {
               menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
               menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
               menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
               menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id carries the track position, set as the item id in onCreateContextMenu. The
      // group id selects the action.
      int position = item.getItemId();

      // NO_POSITION (-1) is not a track, so the base class handles the selection.
      if (position == RecyclerView.NO_POSITION) {
         return super.onContextItemSelected(item);
      }

      Intent intent = null;
      // Groups 1 to 4 and MENU_ITEM_TRACK_INFO are added by onCreateContextMenu. Groups 11 to 19
      // are only handled here.
      switch (item.getGroupId()) {
         // Stores the item as pending and shows the progress dialog; onPrepareDialog for that
         // dialog starts the actual load.
         case MENU_ITEM_TRACK_INFO:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  audioItem.source.isLive();
                  pendingInfoItem = audioItem;
                  showDialog(DIALOG_PROGRESS);
               }
            }
            break;
         // Each sound choice first needs permission to write system settings; without it the
         // settings screen is requested and the choice resumes in onActivityResult.
         case 1:   // ringtone
            if (ringtoneAllowed) {
               if (canWriteSettings()) {
                  setAsSoundWithPermission(1, position);
               } else {
                  requestWriteSettingsPermission(1, position);
               }
            }
            break;
         case 2:   // notification sound
            if (notificationAllowed) {
               if (canWriteSettings()) {
                  setAsSoundWithPermission(2, position);
               } else {
                  requestWriteSettingsPermission(2, position);
               }
            }
            break;
         case 3:   // alarm sound
            if (alarmAllowed) {
               if (canWriteSettings()) {
                  setAsSoundWithPermission(3, position);
               } else {
                  requestWriteSettingsPermission(3, position);
               }
            }
            break;
         // Share builds the text from the selected item, not the playing one, with the app name as
         // fallback.
         case 4:   // share
            if (shareAllowed) {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     String nowPlaying = getNowPlayingText(audioItem);
                     if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameId));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;
         // Download then play: the play request is wrapped in a PendingIntent for the cache
         // service to fire when the download finishes. Unplayable items and live streams are
         // skipped, since they cannot be stored.
         case 11:   // download + play
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null && audioItem.isPlayable() && !audioItem.source.isLive()) {
                  // Two separate request codes from PendingIntentIds keep the play and load
                  // PendingIntents from being matched to each other or to earlier ones.
                  int intentId = PendingIntentIds.next();
                  final String name = audioItem.title;
                  Intent playIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
                  if (playlist != null) {
                     playIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  }
                  // The manager prefix and a PendingIntent to load the saved playlist file travel
                  // with the play intent, along with the playlist id, for the service to use.
                  playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_MANAGER_PREFIX", Audio371481_PlaylistManager.getPackagePrefix());
                  if (name != null && !name.isEmpty()) {
                     playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TITLE", name);
                  }
                  Intent loadIntent = Audio371481_PlaylistManager.createLoadIntent(this, "Audio371481_playlist.json");
                  playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));

                  PendingIntent pendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                  if (pendingIntent != null) {
                     // A bound cache service queues directly; otherwise the download is requested
                     // by starting the service with the same URI, autoplay flag and PendingIntent.
                     if (audioCacheService != null) {
                        audioCacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                     } else {
                        Intent downloadIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(downloadIntent);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                  } else {
                     // A null PendingIntent means nothing can be queued, so the user is told the
                     // service could not be started.
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         // Download only follows the same bound or intent fallback, with autoplay off and no
         // PendingIntent.
         case 12:   // download only
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null && audioItem.isPlayable() && !audioItem.source.isLive()) {
                  if (audioCacheService != null) {
                     // service is bound
                     audioCacheService.download(audioItem.uri);
                  } else {
                     Intent downloadIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", audioItem.uri);
                     downloadIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
               }
            }
            break;
         // Cancelling needs the bound cache service; with none bound the selection does nothing
         // but is still reported handled.
         case 13:   // cancel download
            if (playlist != null && audioCacheService != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         // Groups 14 and 15 both play the track at the chosen position.
         case 14:   // play
            playTrack(position);
            // log analytics
            getEventName();
            getActivityTitleForAnalytics();
            break;
         case 15:   // onListItemClick
            playTrack(position);
            // log analytics
            getEventName();
            getActivityTitleForAnalytics();
            break;
         // Pause and stop only act when the service plays this playlist and the chosen row is its
         // current track; startIndex and auto-start are reset first.
         case 16:   // pause
            if (audioService != null && playlist != null) {
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(playIntent);
               }
            }
            break;
         case 17:   // stop
            if (audioService != null && playlist != null) {
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(playIntent);
               }
            }
            break;
         // Reset rewinds the service to 0 when the row is the current track and zeroes the stored
         // progress for that URI in the cache service; the list redraws when either happened.
         case 18:   // reset
            if (audioService != null && playlist != null) {
               boolean handled = false;
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  audioService.seekTo(0);
                  handled = true;
               }
               if (audioCacheService != null) {
                  audioCacheService.setProgress2(playlist.getUri(position), 0);
                  handled = true;
               }
               if (handled) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) adapter.notifyDataSetChanged();
               }
            }
            break;
         // Deleting uses the bound cache service when present, otherwise a DELETE intent with the
         // URI.
         case 19:   // delete download
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCachedFile(audioItem.uri);
                  } else {
                     Intent deleteIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", audioItem.uri);
                     startService(deleteIntent);
                  }
               }
            }
            break;
         // Unknown groups go to the base class; every group listed returns true even when its
         // checks let nothing happen.
         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Creates the managed dialogs once; their contents are filled each time in onPrepareDialog.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int id) {
                        // Both closing the dialog and cancelling it clear showingTrackInfo, so it
                        // is not reopened after recreation.
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
         case DIALOG_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling the progress dialog stops the loader, clears the pending item and
                  // removes the dialog so the next request builds it fresh; with no task running
                  // nothing is done.
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingInfoItem = null;
                     removeDialog(DIALOG_PROGRESS);
                  }
               }
            });
            return progressDialog;
      }
      return super.onCreateDialog(id);
   }

   /**
    * Runs on each showDialog call. Track info fills and shows or hides each section from the
    * trackInfo fields; the progress dialog starts loading info for pendingInfoItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO) {
         // The dialog is filled only while showingTrackInfo is set and its view exists.
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
               // An empty or missing title shows the track_has_no_title string.
               titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional field shows its heading, divider line and text together or hides all
            // three; showTrackInfo sets artist, album and year to empty, so those sections stay
            // hidden after a fresh load.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeadingView != null) {
                  artistHeadingView.setVisibility(View.VISIBLE);
               }
               if (artistLineView != null) {
                  artistLineView.setVisibility(View.VISIBLE);
               }
               if (artistTextView != null) {
                  artistTextView.setText(trackInfoArtist);
                  artistTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeadingView != null) {
                  artistHeadingView.setVisibility(View.GONE);
               }
               if (artistLineView != null) {
                  artistLineView.setVisibility(View.GONE);
               }
               if (artistTextView != null) {
                  artistTextView.setVisibility(View.GONE);
               }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeadingView != null) {
                  albumHeadingView.setVisibility(View.VISIBLE);
               }
               if (albumLineView != null) {
                  albumLineView.setVisibility(View.VISIBLE);
               }
               if (albumTextView != null) {
                  albumTextView.setText(trackInfoAlbum);
                  albumTextView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeadingView != null) {
                  albumHeadingView.setVisibility(View.GONE);
               }
               if (albumLineView != null) {
                  albumLineView.setVisibility(View.GONE);
               }
               if (albumTextView != null) {
                  albumTextView.setVisibility(View.GONE);
               }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeadingView != null) {
                  yearHeadingView.setVisibility(View.VISIBLE);
               }
               if (yearLineView != null) {
                  yearLineView.setVisibility(View.VISIBLE);
               }
               if (yearTextView != null) {
                  yearTextView.setText(trackInfoYear);
                  yearTextView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeadingView != null) {
                  yearHeadingView.setVisibility(View.GONE);
               }
               if (yearLineView != null) {
                  yearLineView.setVisibility(View.GONE);
               }
               if (yearTextView != null) {
                  yearTextView.setVisibility(View.GONE);
               }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeadingView != null) {
                  shoutcastHeadingView.setVisibility(View.VISIBLE);
               }
               if (shoutcastLineView != null) {
                  shoutcastLineView.setVisibility(View.VISIBLE);
               }
               if (shoutcastTextView != null) {
                  shoutcastTextView.setText(trackInfoShoutcast);
                  shoutcastTextView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastHeadingView != null) {
                  shoutcastHeadingView.setVisibility(View.GONE);
               }
               if (shoutcastLineView != null) {
                  shoutcastLineView.setVisibility(View.GONE);
               }
               if (shoutcastTextView != null) {
                  shoutcastTextView.setVisibility(View.GONE);
               }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeadingView != null) {
                  descriptionHeadingView.setVisibility(View.VISIBLE);
               }
               if (descriptionLineView != null) {
                  descriptionLineView.setVisibility(View.VISIBLE);
               }
               if (descriptionTextView != null) {
                  descriptionTextView.setText(trackInfoDescription);
                  descriptionTextView.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // The saved scroll offset is applied in a posted runnable, after the dialog's
                     // layout has run, so the scroll can reach the offset.
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (descriptionHeadingView != null) {
                  descriptionHeadingView.setVisibility(View.GONE);
               }
               if (descriptionLineView != null) {
                  descriptionLineView.setVisibility(View.GONE);
               }
               if (descriptionTextView != null) {
                  descriptionTextView.setVisibility(View.GONE);
               }
            }
         }
      }
      else
         if (id == DIALOG_PROGRESS) {
            // Captured in a final local so each callback can check it is still the pending item.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
               // Live streams get their info through ItemListener; assets and other files use a
               // track info loader whose callback shows empty metadata.
               if (item.source.isLive()) {
                  final String stream = item.uri;
                  // A stream whose last info request failed gets empty metadata at once instead of
                  // another request.
                  if (hasNewHtml(stream)) {   // not the stream that failed last time
                     pendingInfoItem = item;
                     ItemListener.TrackCallback listener = new ItemListener.TrackCallback() {
                        @Override
                        public void onLoaded(LoadResult result) {
                           // Results for an item no longer pending, because it was cancelled or
                           // replaced, are dropped.
                           if (item == pendingInfoItem) {
                              showTrackInfo(item, result);
                           }
                        }

                        @Override
                        public void onError(String message, int code) {
                           // Records the failing stream so the next request for it shows empty
                           // metadata without a new load.
                           lastBadHtml = stream;
                           if (item == pendingInfoItem) {
                              showTrackInfo(item, LoadResult.emptyMetadata());
                           }
                        }
                     };
                     // The task is stored in infoTask so the progress dialog's cancel listener and
                     // onDestroy can cancel it.
                     ItemListener task = new ItemListener(listener);
                     infoTask = task;
                     task.execute(new String[]{ item.uri });
                  } else {
                     // empty metadata
                     showTrackInfo(item, LoadResult.emptyMetadata());
                  }
               } else {
                  pendingInfoItem = item;
                  TrackInfoListener listener = new TrackInfoListener() {
                     @Override
                     public void onTrackInfo(TrackInfo info) {
                        // The loaded info is not shown; the dialog opens with empty metadata, that
                        // is the item's title and description.
                        if (item == pendingInfoItem) {
                           showTrackInfo(item, LoadResult.emptyMetadata());
                        }
                     }
                  };
                  if (item.isAsset()) {
                     AssetInfoLoader task = new AssetInfoLoader(listener);
                     infoTask = task;
                     try {
                        String file = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Worked case: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                        // or empty folder opens "a.mp3".
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + file : file;
                        task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                     } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public final void run() {
                                 showTrackInfo(item, LoadResult.emptyMetadata());
                              }
                           });
                        }
                     }
                  } else {
                     FileInfoLoader task = new FileInfoLoader(listener);
                     infoTask = task;
                     task.execute(new String[]{ item.uri });
                  }
               }
            } else {
               // With nothing pending, for example when the dialog is re-prepared after its load
               // was cancelled, the dialog removes itself; the removal is posted so it runs after
               // this call returns.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(DIALOG_PROGRESS);
                     }
                  });
               }
            }
         }
   }

   /**
    * Row taps play the tapped track.
    */
   @Override
   public void onItemClick(int position) {
      // Negative positions, such as NO_POSITION, are ignored.
      if (position >= 0) {
         playTrack(position);

         // log analytics
         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * May be called from loader callbacks; task state is cleared at once and all dialog work is
    * posted to the main-thread handler.
    */
   private void showTrackInfo(final AudioItem item, final LoadResult result) {
      infoTask = null;
      pendingInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(DIALOG_PROGRESS);

               String shoutcastText;
               // Empty or null results give only the item title and an empty stream section.
               if (result == null || result == LoadResult.emptyMetadata()) {
                  shoutcastText = "";
                  trackInfoTitle = item.title;
               } else {
                  // Worked case: title "Radio" and stream song "Song" give "Radio", two line
                  // separators, then "Song"; an empty song title leaves just "Radio".
                  String streamTitle = result.getSongTitle();
                  String lineBreak = System.getProperty("line.separator");
                  trackInfoTitle = item.title;
                  if (streamTitle.length() > 0) {
                     trackInfoTitle += lineBreak + lineBreak + result.getSongTitle();
                  }
                  // An online value of 0 is reported offline, and any other value online.
                  shoutcastText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak +
                        getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak +
                        getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak +
                        getString(R.string.metadata_bitrate, result.bitrate);
               }
               // The remaining fields are reset so no values from an earlier item show in this
               // one's dialog.
               trackInfoShoutcast = shoutcastText;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;

               // The flag is set before showDialog because onPrepareDialog only fills the view
               // when it is true.
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               hasNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Asks the manager to rebuild the playlist from resources and save it afterwards; the result
    * comes back as PLAYLIST_EXPANDED or ERROR.
    */
   private void expandPlaylist() {
      Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio371481_PlaylistManager.class);

      // A skeleton playlist with the same path, source, modes and id as onCreate's is handed to
      // the manager through its static setter before the service starts.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio371481/playlist_839204_417767_371481";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.playlistId = getClass().getName();
      Audio371481_PlaylistManager.setCurrentPlaylist(expander.build());

      // tell playlist manager to do the work
      intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio371481_track_files);
      // The manager receives resource ids, not data, and reads the four arrays itself.
      intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio371481_track_titles);
      intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio371481_track_descriptions);
      intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio371481_track_types);
      intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371481_playlist.json");
      // Saving after expanding is why the PLAYLIST_EXPANDED branch of the receiver does not save
      // again.
      intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      // The spinner keeps turning until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
      // status.
      startService(intent);

      // spin until PlaylistManagerReceiver gets the result
      startRefreshSpinner();
   }

   /**
    * Loads the saved JSON file, passing maxAge in milliseconds; the outcome arrives as
    * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
    */
   private void loadPlaylist(long maxAge) {
      // load from existing file
      Intent intent = new Intent(ACTION_LOAD, null, this, Audio371481_PlaylistManager.class);
      intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371481_playlist.json");
      intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   private void savePlaylist() {
      Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371481.PlaylistManager.action.SAVE", null, this, Audio371481_PlaylistManager.class);
      intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371481_playlist.json");
      // The manager gets the playlist through its static setter before the service starts, so the
      // save works on this instance.
      Audio371481_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * A named preferences file separate from getPreferences; it holds only the shuffle and repeat
    * modes.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.PelnoNia.DJHappyAjalahMp3.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * The stored name must match a ShuffleMode constant, or valueOf throws. The playlist and
    * service fallbacks apply only when no preferences are returned.
    */
   private ShuffleMode getShuffleMode() {
      SharedPreferences prefs = getPrefs();
      ShuffleMode mode = null;
      if (prefs != null) {
         // A missing key falls back to SEQUENTIAL.
         String currentMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
         mode = ShuffleMode.valueOf(currentMode);
      }
      if (mode == null) {
         if (playlist != null) return playlist.shuffleMode;
         if (audioService != null) return audioService.getShuffleMode();
         mode = ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   /**
    * Same lookup as getShuffleMode for the "REPEAT_MODE" key: a missing key gives OFF, a stored
    * name must match a RepeatMode constant, and the playlist and service fallbacks apply only
    * without preferences.
    */
   private RepeatMode getRepeatMode() {
      SharedPreferences prefs = getPrefs();
      RepeatMode mode = null;
      if (prefs != null) {
         String currentMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
         mode = RepeatMode.valueOf(currentMode);
      }
      if (mode == null) {
         if (playlist != null) return playlist.repeatMode;
         if (audioService != null) return audioService.getRepeatMode();
         mode = RepeatMode.OFF;
      }
      return mode;
   }

   /**
    * One-time auto-play of track 0 for a fresh launch; cleared once the service connection or
    * refreshPlaylistView has considered it.
    */
   private boolean autoPlayPending;
   /**
    * True while the track info dialog is meant to be visible; it is saved across recreation and
    * decides whether onPrepareDialog fills the view.
    */
   boolean showingTrackInfo;
   /**
    * Vertical scroll offset of the info dialog's scroll view, saved on recreation and reapplied
    * after layout.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo strings are what the info dialog displays; showTrackInfo fills them and the
    * instance state bundle carries them across recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is loading; loader callbacks compare against it by identity to drop stale
    * results.
    */
   AudioItem pendingInfoItem;
   InfoLoadTask infoTask;
   /**
    * volatile, so a value written on one thread is seen by reads on another.
    */
   volatile String lastBadHtml;

   /**
    * Keys in the activity's private preferences written by savePlaybackState.
    */
   private static final String PLAYBACK_STATE_PLAYER_STATE = "playerState";
   private static final String PLAYBACK_STATE_CURRENT_TRACK = "currentTrack";
   private static final String PLAYBACK_STATE_LIST_INDEX = "listIndex";

   /**
    * Same string as PLAYBACK_STATE_LIST_INDEX, so refreshPlaylistView reads back the position
    * savePlaybackState wrote.
    */
   private static final String SAVED_STATE_EXTRA_LIST_INDEX = "listIndex";
   /**
    * Saved-state keys for the refresh spinner, menu and expandable flags, read in onCreate.
    */
   private static final String SAVED_STATE_EXTRA_START_PROGRESS = "StartProgressWhenActionReady";
   private static final String SAVED_STATE_EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String SAVED_STATE_EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

   private static final String SAVED_STATE_EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String SAVED_STATE_EXTRA_LAST_BAD_HTML = "LastBad7Html";
   private static final String SAVED_STATE_EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String SAVED_STATE_EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String SAVED_STATE_EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String SAVED_STATE_EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String SAVED_STATE_EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String SAVED_STATE_EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String SAVED_STATE_EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String SAVED_STATE_EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

   private static final String SAVED_STATE_EXTRA_STATUS_TEXT = "StatusText";

   /**
    * Managed dialog ids passed to showDialog and removeDialog.
    */
   private final static int DIALOG_PROGRESS = 3;
   private final static int DIALOG_TRACK_INFO = 2;
   private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
   /**
    * Track to auto-play from the launch intent, or -1 when none or once it has been considered.
    */
   private int autoPlayTrack = -1;
   private int rotation = -1;

   /********** Playback Functions **********/

   private String getNowPlayingText(AudioItem item) {
      // Builds the share text. A title with metadata yields "Title (Artist, Album, Year)" with
      // only the present parts; title "T", artist "A" and year "Y" give "T (A, Y)". A title alone
      // is used as is, and the URI is appended when the item allows it.
      String text = "";
      if (item != null && item.title != null && item.title.length() > 0) {

         String artist = item.artist;
         String album = item.album;
         String year = item.year;
         boolean hasArtist = artist != null && artist.length() > 0;
         boolean hasAlbum = album != null && album.length() > 0;
         boolean hasYear = year != null && year.length() > 0;
         if (hasArtist || hasAlbum || hasYear) {
            text += item.title + " (";
            if (hasArtist) {
               text += artist;
               if (hasAlbum) {
                  text += ", " + album;
                  if (hasYear) text += ", " + year;
               } else if (hasYear) {
                  text += ", " + year;
               }
            } else if (hasAlbum) {
               text += album;
               if (hasYear) text += ", " + year;
            } else if (hasYear) {
               text += year;
            }
            text += ")";
         } else {
            text += item.title;
         }

         if (item.showsUri()) {
            if (text.length() > 0) text += " ";
            text += item.uri;
         }
      } else if (item != null && item.uri != null && item.uri.length() > 0) {   // missing information in metadata
         // Without a title the URI stands in for it.
         text = item.uri;
      }
      // The text, possibly empty when the item is null, is formatted into the listening_to string.
      return getString(R.string.listening_to, text);
   }

   /**
    * Second stage of a set-as-sound request: with storage permission it starts the ringtone
    * service at once; without it, it asks, optionally after a rationale dialog. type (1 to 3) is
    * also the permission request code.
    */
   private void setAsSoundWithPermission(int type, int trackIndex) {
      // Stored first so onRequestPermissionsResult knows which track and sound type the answer is
      // for.
      permissionRequestCode = type;
      permissionTrackIndex = trackIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                  switch (id) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The rationale path requests with the stored code, which equals type, so
                        // the result reaches the matching case.
                        ActivityCompat.requestPermissions(Audio371481.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              permissionRequestCode);
                        break;
                     // Any other button, including no, clears the pending request.
                     default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
               }
            });
         } else {

            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  type);
         }
      } else {   // we have the permission already
         // Type 1 maps to ringtone, 2 to notification and 3 to alarm.
         switch (type) {
            case 1:
               startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         // With permission already held the request completes here, so no state is left pending.
         permissionRequestCode = -1;
         permissionTrackIndex = -1;
      }
   }

   /**
    * Stores the request and shows an explanation; yes opens the system screen for write-settings
    * permission for this package, and the result returns through onActivityResult.
    */
   private void requestWriteSettingsPermission(int type, int trackIndex) {
      permissionRequestCode = type;
      permissionTrackIndex = trackIndex;

      // Show an explanation to the user *asynchronously* -- don't block
      // this thread waiting for the user's response! After the user
      // sees the explanation, try again to request the permission.
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int id) {
            switch (id) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.PelnoNia.DJHappyAjalahMp3"));
                  // The request code is how onActivityResult tells this return apart.
                  startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                  break;
               default:
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
         }
      });
   }

   /**
    * The settings screen's result code is ignored; permission is checked again with
    * canWriteSettings.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Check which request we're responding to

      switch (requestCode) {
         case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
            if (canWriteSettings()) {
               // With permission granted the stored request goes on to the storage check in
               // setAsSoundWithPermission; a missing track or type means there is nothing to
               // resume.
               if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                  setAsSoundWithPermission(permissionRequestCode, permissionTrackIndex);
               }
            } else {
               // Without permission the pending request is dropped.
               permissionRequestCode = -1;
               permissionTrackIndex = -1;
            }
            break;

         default:
            break;
      }

      // The base class still sees every result.
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Request codes 1 to 3 are the sound types passed as codes in setAsSoundWithPermission; the
    * track comes from the stored permissionTrackIndex.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults) {
      switch (requestCode) {
         case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
         }
         break;
         case 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
         }
         break;
         case 3: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
         }
         break;
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }

      // Pending state is cleared after every answer, granted or not, including codes passed to the
      // base class.
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
   }

   /**
    * One Toast is reused, so a quick series of messages replaces the text instead of queueing
    * several toasts.
    */
   private void showToast(String msg) {
      if (msg != null && msg.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(msg);
            toast.show();
         }
      }
   }

   /**
    * Applies the mode to the service, the local playlist and the indicator, and persists it; the
    * toast shows only when a message is given.
    */
   private void setRepeatMode(RepeatMode mode, String msg) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            // commit writes synchronously, so the new mode is stored before any later read through
            // getRepeatMode.
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      // show toast
      if (msg != null && msg.length() > 0) {
         showToast(msg);
      }
   }

   /**
    * ONE_TRACK uses the repeat-one icon and the other modes the plain repeat icon; OFF is tinted
    * inactive and the others active.
    */
   private void updateRepeatIndicator(RepeatMode mode) {
      ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         int color;
         switch (mode) {
            case OFF:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
               break;
            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = activeColor;
               break;
            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
               color = activeColor;
               break;
            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Sets the mode on both the local and the service playlists and reshuffles when turning shuffle
    * on; turning it off changes only the mode, not the current order.
    */
   private void setShuffleMode(ShuffleMode mode, String msg) {

      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      // The service can hold a different playlist object from the local one, so both are updated.
      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == ShuffleMode.SHUFFLE) {
            // The service list is reshuffled only when there is no local list, or when
            // hasSameOrder reports that its order differs from the local list just shuffled.
            boolean needsShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
            if (needsShuffle) {
               servicePlaylist.shuffle();
            }
         }
      }

      // The indicator, the stored preference and the optional toast follow in the same way as in
      // setRepeatMode.
      updateShuffleIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      // show toast
      if (msg != null && msg.length() > 0) {
         showToast(msg);
      }
   }

   /**
    * SEQUENTIAL sets the shuffle icon in the inactive tint, SHUFFLE only changes the tint to
    * active, and any other value falls back to the inactive icon.
    */
   private void updateShuffleIndicator(ShuffleMode mode) {
      ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         int color;
         switch (mode) {
            case SEQUENTIAL:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
               break;
            case SHUFFLE:
               color = activeColor;
               break;
            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Recolors both indicators from the stored modes, after the service connects or a playlist
    * arrives.
    */
   private void updateModeIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * Requires mounted external storage, a playlist and a valid item; live streams and ringtones on
    * devices without telephony are refused with a toast before SetRingtoneService is started.
    */
   private void startSetRingtone(int trackIndex, int type) {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         AudioItem item = null;
         if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
               item = playlist.getItem(trackIndex);
            }
            if (item != null) {
               if (item.source.isLive()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                  return;
               }
               // Only the ringtone type needs telephony; notification and alarm sounds are allowed
               // without it.
               if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               // The service gets the item itself, the playlist folder for resolving its file, and
               // the RingtoneManager type.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {   // other states: MEDIA_SHARED, MEDIA_BAD_REMOVAL, MEDIA_CHECKING, MEDIA_EJECTING, MEDIA_MOUNTED_READ_ONLY, MEDIA_NOFS, MEDIA_REMOVED, MEDIA_UNMOUNTABLE, MEDIA_UNMOUNTED
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * The same listener gets both yes and no, so it must switch on the button id; back or an
    * outside tap goes to the cancel listener.
    */
   private void showConfirmDialog(String message, final DialogInterface.OnClickListener okOnClickListener, final DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, okOnClickListener)
            .setNegativeButton(android.R.string.no, okOnClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   /**
    * Maps the three RingtoneManager types to labels for messages; any other value throws
    * IllegalArgumentException.
    */
   private String getTypeLabel(int type) {
      int resId;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(resId);
   }

   private static String getEventName() {
      // Worked value: "Audio" lowercased gives "audio", so the result is "audio_event".
      return ("Audio" + "").toLowerCase() + "_event";
   }

   /**
    * statusText is updated even when the view is missing, so the saved state keeps the latest
    * title.
    */
   private void setTrackTitle(String trackTitle) {
      statusText = trackTitle;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (this.trackTitleView != null) this.trackTitleView.setText(trackTitle);
   }

   /**
    * The time views are found lazily and cached; onStop does not clear them.
    */
   private void setCurrentTimeText(String progress) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) this.currentTimeView.setText(progress);
   }

   private void setTotalTimeText(String duration) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (this.totalTimeView != null) this.totalTimeView.setText(duration);
   }

   /**
    * Starts AudioService for playback and visual feedback.
    */
   private void playTrack(int index) {
      // The local current index is set first so the playlist handed to the service already points
      // at the chosen track.
      if (playlist != null) playlist.setCurrentIndex(index);

      // The item is taken from the adapter; if the adapter has no item there, or the service is
      // not bound yet, nothing is sent.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
      if (audioItem != null && audioService != null) {

         // Auto-start is turned off and startIndex reset before the play intent, which names the
         // track explicitly.
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoStart(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", index);
         startService(intent);

         // Clearing the cached view makes the next setTrackTitle look the title view up again.
         trackTitleView = null;
         // If the service is not bound yet the play intent also binds it and the UI refreshes in
         // onServiceConnected; otherwise it refreshes now.
         if (!serviceBound) {
            serviceStarted = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            refreshPlaybackUi();
         }
      }
   }

   /**
    * Updates all the playback related UI elements that may be shown
    * based on the AudioService instance. This may be called when the ui
    * is first connected to display the current playback status or when the
    * playing status/track changes.
    */
   private void refreshPlaybackUi() {
      // The seek bar is looked up again on every call because onStop clears the field.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         // Only when the service plays this playlist is the seek bar enabled and filled; otherwise
         // every control is reset to the no-track state.
         if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {

               int position, duration;

               // The seek bar's maximum is the duration, so progress values from the service map
               // directly onto it.
               seekBar.setMax(audioService.getDuration());
               // The service title is taken only when no real title is shown yet, so a title or
               // error text already on screen is kept.
               if (this.trackTitleView == null || this.statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               // A position or duration of -1 means unknown and shows as 0:00.
               position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormat.format(position));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               duration = audioService.getDuration();
               if (duration != -1) {
                  setTotalTimeText(TimeFormat.format(duration));
               } else {
                  setTotalTimeText("0:00");
               }

               // Starts the once-per-second progress loop while playing.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }

            // A new listener is set on each refresh; a user drag seeks only while this playlist is
            // still playing, but the time text always follows the drag.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               // Empty
               @Override
               public void onStartTrackingTouch(SeekBar seekBar) { }
               // Empty
               @Override
               public void onStopTrackingTouch(SeekBar seekBar) { }

               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormat.format(progress));
                  }
               }
            });

            // The play and pause buttons follow the service's playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopProgressBlink();

            // The list is redrawn so no row still shows a playing state from before.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * True only when the service is bound, a playlist exists and the service's playlist matches
    * this one; most handlers here depend on it.
    */
   private boolean isPlayingPlaylist() {
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

   private void updatePlayPauseButtons(boolean isPlaying) {
      // Also requiring isPlayingPlaylist keeps another screen's playback from showing the pause
      // button here.
      isPlaying = isPlaying && isPlayingPlaylist();   // don't get influenced by other audio activities

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      // Exactly one of play and pause is visible: pause while playing, play otherwise.
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void stopProgressBlink() {
      // Nothing happens until setCurrentTimeText has found the time view, since the view is made
      // visible again as part of stopping.
      if (progressBlinker != null && currentTimeView != null) {
         progressBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Blinks the current time text while playback is paused.
    */
   private Blinker progressBlinker = new Blinker(new Runnable() {
      @Override
      public void run() {
         // Each tick applies the current flag and then flips it, so successive ticks alternate
         // visible and invisible.
         if (currentTimeView != null) {
            int visibility;
            if (progressVisible) {
               visibility = View.VISIBLE;
            }
            else {
               visibility = View.INVISIBLE;
            }
            currentTimeView.setVisibility(visibility);
            progressVisible = !progressVisible;
         }
      }
   });

   /**
    * Updates the seek bar and current time every second while playing.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Returns without rescheduling when the service is gone, which ends the loop.
         if (audioService == null) {
            return;
         }

         if (seekBar != null) {
            int progress = audioService.getPosition();
            // -1 means the position is unknown; the text then reads 0:00.
            if (progress != -1) {
               seekBar.setProgress(progress);
               setCurrentTimeText(TimeFormat.format(progress));
            } else {
               seekBar.setProgress(progress);
               setCurrentTimeText("0:00");
            }

            // Reschedules itself every 1000 ms only while playing and while seekBar is set, so
            // pausing, stopping or onStop ends the loop.
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * Handles the bind to AudioService: it stores the service, refreshes the UI, lines up the
    * service's playlist with this one and runs the one-time auto-play.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      // Called when the connection with the service is established
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
         // Because we have bound to an explicit
         // service that is running in our own process, we can
         // cast its IBinder to a concrete class and directly access it.

         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         // Set only here, after the service instance is available.
         serviceBound = true;

         // this methods works with or without a playlist
         refreshPlaybackUi();

         // A service already paused on this playlist starts the blinker at once, since no state
         // broadcast will arrive for it.
         if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (progressBlinker != null) {
               progressBlinker.start();
            }
         }

         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // An empty service gets this playlist with auto-start off, so binding alone never
            // starts playback.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
            } else {
               boolean samePlaylist = playlist.matches(servicePlaylist);
               if (samePlaylist) {
                  // When the service already holds this playlist, the activity and adapter switch
                  // to the service's instance so both see the same current track.
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            // An explicit track from the launching intent wins over the default first-track
            // auto-play. Both are cleared so auto-play happens once per launch.
            // As in refreshPlaylistView, auto-play only runs when the service is stopped, or is
            // paused on another playlist.
            boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
            if (autoPlayTrack >= 0) {
               if (canAutoPlay) playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               if (canAutoPlay) playTrack(0);
               autoPlayPending = false;
            }
         }

         // Indicators reflect the stored modes now that the service can be updated.
         updateModeIndicators();
      }

      // Called when the connection with the service disconnects unexpectedly
      @Override
      public void onServiceDisconnected(ComponentName className) {
         // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Handles the bind to AudioCacheService: it selects and loads the cache files, then starts a
    * CacheTask to reconcile records with the disk.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      // Called when the connection with the service is established
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheBound = true;

         // The current file and the load request name two different cache files.
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.requestLoad("Audio371481_cache.dat");

         // A new task on each connection; the previous one was cancelled in onStop.
         cacheTask = new CacheTask();
         cacheTask.activity = Audio371481.this;
         cacheTask.execute();
      }

      // Called when the connection with the service disconnects unexpectedly
      @Override
      public void onServiceDisconnected(ComponentName className) {
         // Clears the bound flag so the next onStart binds again.
         cacheBound = false;
         pendingServiceAction = null;
      }
   };

   private boolean canWriteSettings() {
      // Before API 23 writing system settings needs no runtime grant, so the check only applies
      // from that level on.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing telephony service counts as having telephony; only PHONE_TYPE_NONE counts as
      // none.
      return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Request code for the write-settings screen, handled in onActivityResult.
    */
   private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

   private static final String ACTION_EXPAND = "com.PelnoNia.DJHappyAjalahMp3.Audio371481.PlaylistManager.action.EXPAND";
   private static final String ACTION_LOAD = "com.PelnoNia.DJHappyAjalahMp3.Audio371481.PlaylistManager.action.LOAD";

   private static final String EXTRA_PLAYLIST_ID = "com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_ID";

   /**
    * Receives the outcome broadcasts from SetRingtoneService; both actions are accepted with no
    * further handling.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Applies results from Audio371481_PlaylistManager: a loaded or expanded playlist replaces the
    * current one, a failed load falls back to expanding, and errors stop the spinner when
    * expanding failed.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.PelnoNia.DJHappyAjalahMp3.Audio371481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean isPlaying = true;
            // Evaluated before the playlist is replaced: true when the service is bound and either
            // has no playlist or holds one matching the old local list.
            if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
               isPlaying = false;
            }

            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode order = getShuffleMode();
            // The new playlist comes from the manager's static holder; a null one leaves
            // everything unchanged.
            Playlist newPlaylist = Audio371481_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = order;
               // Stored preferences override the modes loaded from the file, and the service then
               // gets the new list with its current track kept.
               syncServicePlaylist(playlist);

               refreshPlaylistView();
               updateModeIndicators();

               // save list - we may have removed items
               savePlaylist();

               // A service that held the old list gets the new one again, with startIndex reset.
               if (isPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               // After the refresh, a paused service on this playlist starts the blinker, matching
               // onServiceConnected.
               refreshPlaybackUi();
               if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  if (progressBlinker != null) {
                     progressBlinker.start();
                  }
               }
            }
         } else
            if ("com.PelnoNia.DJHappyAjalahMp3.Audio371481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

               // A failed load, for example a missing or too old file, falls back to rebuilding
               // from resources.
               expandPlaylist();

            } else
               if ("com.PelnoNia.DJHappyAjalahMp3.Audio371481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                  // Same handling as PLAYLIST_LOADED except that no save follows, since the
                  // expansion intent already asked the manager to save.
                  boolean isPlaying = true;
                  if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                     isPlaying = false;
                  }

                  RepeatMode repeatMode = getRepeatMode();
                  ShuffleMode order = getShuffleMode();
                  Playlist newPlaylist = Audio371481_PlaylistManager.getCurrentPlaylist();
                  if (newPlaylist != null) {
                     playlist = newPlaylist;
                     playlist.repeatMode = repeatMode;
                     playlist.shuffleMode = order;
                     syncServicePlaylist(playlist);

                     refreshPlaylistView();
                     updateModeIndicators();

                     if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                     }
                  }

                  // The spinner stops whether or not a playlist arrived.
                  stopRefreshSpinner();

               } else
                  if ("com.PelnoNia.DJHappyAjalahMp3.Audio371481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                  } else
                     if ("com.PelnoNia.DJHappyAjalahMp3.Audio371481.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String statusString = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.STATUS");
                        if (statusString != null) {
                           // The status extra must name a PlaylistStatus constant or valueOf
                           // throws; only ERROR_EXPANDING has a visible effect, stopping the
                           // spinner.
                           switch (PlaylistStatus.valueOf(statusString)) {
                              case ERROR_LOADING:

                                 break;
                              case ERROR_SAVING:

                                 break;
                              case ERROR_EXPANDING:

                                 stopRefreshSpinner();

                                 break;
                           }
                        }
                     }
      }
   }

   /**
    * Hands a newly loaded or expanded playlist to the audio service, keeping
    * the service's current track selected in it.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         // A service without a playlist simply receives the new one.
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            // At both call sites the playlist field was set to newPlaylist just before, so an
            // equal service list skips the index search.
            if (!servicePlaylist.isEqualTo(playlist)) {
               // A service list that neither equals nor matches the new one belongs to other
               // playback and is left alone, with nothing handed over.
               if (!servicePlaylist.matches(newPlaylist)) {
                  return;
               }
               // expanded
               int ix = servicePlaylist.getCurrentIndex();
               // When the service's index is missing or no longer points at the playing item, the
               // item is looked up in the new list, first as stored and then by its URI.
               if (ix == -1 || !AudioItem.areSame(servicePlaylist.getItem(ix), audioService.getCurrentItem())) {   // need to find the item
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     ix = newPlaylist.indexOf(item);   // look by stored filename (absolute or relative)
                     if (ix == -1) {
                        ix = newPlaylist.indexOf(item.uri);   // look by previous filename, in case the other one fails
                     }
                  } else {
                     ix = -1;
                  }
               }
               // Worked case: the service plays the item at 3 and it now sits at 5 in the new
               // list, so indexOf finds 5 and the new list selects it; a miss keeps the new list's
               // own index.
               if (newPlaylist.isValidIndex(ix)) {
                  newPlaylist.setCurrentIndex(ix);
               }
            }
            // The new list carries the service's playback state, which savePlaybackState later
            // stores by name.
            newPlaylist.playerState = audioService.getPlaybackState();
         }

         // The service always ends up holding the new list with startIndex reset.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
    * scroll position, then runs pending auto-play once the service is bound.
    */
   private void refreshPlaylistView() {

      if (recyclerView == null) return;

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio371481));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) adapter.setPlaylist(playlist);
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         // Reads the key savePlaybackState wrote, defaulting to the top of the list.
         int listIndex = prefs.getInt(SAVED_STATE_EXTRA_LIST_INDEX, 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      // Auto-play waits until both a playlist and the service are available; the other call path
      // is onServiceConnected.
      if (playlist != null && audioService != null) {
         // Auto-play only runs when the service is stopped, or is paused on another playlist, so a
         // paused session of this same playlist is not restarted. autoPlayTrack is cleared even
         // when nothing was played.
         if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else {
            // Without an explicit track or pending auto-play the method ends here.
            if (!autoPlayPending) {
               return;
            }
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrack(0);
            }
         }
         // Reached only after auto-play was considered, so it fires once even when the service
         // state did not allow playback.
         autoPlayPending = false;
      }
   }

   /**
    * Before the menu exists the request is remembered in refreshSpinning and acted on in
    * onCreateOptionsMenu; afterwards the refresh item's action view is expanded at once.
    */
   private void startRefreshSpinner() {
      if (refreshMenuItem == null) {
         refreshSpinning = true;
      } else {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         refreshSpinning = false;
      }
   }

   /**
    * Collapses the action view when present and always clears the pending flag.
    */
   private void stopRefreshSpinner() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshSpinning = false;
   }

   /**
    * False for a null stream or the stream whose last info load failed, so that stream is not
    * requested again.
    */
   private boolean hasNewHtml(String stream) {
      return stream != null && !stream.equals(lastBadHtml);
   }
}
