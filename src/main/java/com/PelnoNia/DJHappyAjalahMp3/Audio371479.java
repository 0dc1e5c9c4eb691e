/*
 * Runs one audio track-list screen: it shows a playlist in a RecyclerView, drives a bound playback
 * service through intents and direct calls, and offers per-track actions such as set-as-ringtone,
 * share, download, cache and track info. The playlist is either built in onCreate from resource
 * arrays or obtained from a playlist manager service through LOAD and EXPAND requests. The
 * manager's replies come back as local broadcasts to PlaylistManagerReceiver, which replaces the
 * playlist field and pushes it into the playback service. Player controls are refreshed from the
 * service in updatePlayerUi and from the service's state broadcasts. Shuffle and repeat modes live
 * in shared preferences, and both services plus all three receivers are attached in onStart and
 * released in onStop. Track details are fetched asynchronously behind progress dialog 3 and then
 * shown in dialog 2.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player control buttons, and it also receives row
 * clicks and context-menu requests from the PlaylistAdapter it creates in refreshPlaylistView.
 * Because the adapter is given this activity as its listeners, renaming or removing any of the
 * three interface methods breaks row interaction.
 */
public class Audio371479 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   /**
    * Builds the string by lowercasing "Audio" and appending "_event", so the result is
    * "audio_event". It is called next to getActivityTitleForAnalytics after user actions such as
    * playing a track or refreshing.
    */
   private static String getEventName() {
      final String eventName = "Audio".toLowerCase() + "_event";
      return eventName;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio371479_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   private static boolean enabled = true;

   /**
    * Builds the share text for one item. Example: title "Song", artist "A", no album, year "2001"
    * gives "Song (A, 2001)"; if showsUri() is true, a space and the uri follow. A null item leaves
    * s as "", and that empty value is still passed through the listening_to format string.
    */
   private String getListeningToText(AudioItem i) {
      String s = "";
      if (i != null) {
         String t = i.title;
         if (t != null && t.length() > 0) {
            String artist = i.artist;
            String album = i.album;
            String year = i.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // The parenthesised part is added only when at least one of artist, album or year is
            // non-empty; a title with none of them stays bare.
            if (hasArtist || hasAlbum || hasYear) {
               t += " (";
               // Order is artist, album, year, joined by ", ". Without an artist the list starts
               // at the album, e.g. album "B" and year "1999" give "Song (B, 1999)"; with only a
               // year it is "Song (1999)".
               if (hasArtist) {
                  t += artist;
                  if (hasAlbum) t += ", " + album;
                  if (hasYear) t += ", " + year;
               } else if (hasAlbum) {
                  t += album;
                  if (hasYear) t += ", " + year;
               } else if (hasYear) {
                  t += year;
               }
               t += ")";
            }
            // The uri is appended after the title and its details, separated by one space, only
            // for items whose showsUri() is true.
            if (i.showsUri()) {
               if (t.length() > 0) t += " ";
               t += i.uri;
            }
            s = t;
         } else {
            String uri = i.uri;
            if (uri != null && uri.length() > 0) {
               s = i.uri;
            }
         }
      }
      return getString(R.string.listening_to, s);
   }

   /**
    * Static, so one checker is shared by every instance of this activity. isParentReachable below
    * asks it about this activity with the key "material".
    */
   private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

   @Override
   protected boolean isParentReachable() {
      return themeChecker.isReachable(this, "material");
   }

   private AudioCacheManager cacheServiceHolder;

   /**
    * The item whose details are being fetched, and the async task doing the fetch. Both are set in
    * onPrepareDialog for dialog 3 and cleared when the result is shown or the progress dialog is
    * cancelled. pendingItem is also saved in instance state, so a recreated activity can start the
    * fetch again.
    */
   AudioItem pendingItem;
   InfoLoadTask pendingTask;

   /**
    * True only for a non-null url that differs from lastHtml. Since onError stores the
    * failed uri there, that stream's status page is not fetched again.
    */
   private boolean isNewHtml(String url) {
      return url != null && !url.equals(lastHtml);
   }

   /**
    * Holds the uri of the last live stream whose status fetch failed. It is compared in isNewHtml
    * and kept across recreation under "LastBad7Html". volatile makes a write from the stream-info
    * callback visible to any thread that reads the field later.
    */
   volatile String lastHtml;

   /**
    * Finishes a stream-info fetch. It clears the pending pair at once and then posts the dialog
    * work to the activity's handler, so removeDialog and showDialog run on the handler's thread.
    * The metadata block is built only when track is non-null and is not the object returned by
    * LoadResult.emptyMetadata(); that comparison is by reference.
    */
   private void showTrackInfo(final AudioItem item, final LoadResult track) {
      pendingTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);
               String shoutcastInfo = "";
               if (track != null && track != LoadResult.emptyMetadata()) {
                  String n = System.getProperty("line.separator");
                  // Example: item title "Radio X" and song title "Tune" give "Radio X", two line
                  // separators, then "Tune". An empty song title leaves only the item title.
                  trackInfoTitle = (track.getSongTitle().length() > 0)? item.title + n + n + track.getSongTitle() : item.title;
                  // A non-zero online value selects the online label. The five localized lines are
                  // then joined with the platform line separator into the text shown under the
                  // status heading.
                  String onlineStatus = getString((track.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  String currentListeners = getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners);
                  String peakListeners = getString(R.string.metadata_peak_listeners, track.peakListeners);
                  String maxListeners = getString(R.string.metadata_max_listeners, track.maxListeners);
                  String bitrate = getString(R.string.metadata_bitrate, track.bitrate);
                  shoutcastInfo = onlineStatus + n + currentListeners + n + peakListeners + n + maxListeners + n + bitrate;
               } else {
                  trackInfoTitle = item.title;
               }
               trackInfoShoutcast = shoutcastInfo;
               // Streams carry no artist, album or year here, so these are blanked.
               // onPrepareDialog then hides those rows of dialog 2 instead of showing stale values
               // from an earlier track.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // Each newly fetched result opens at the top of the description; only a restored
               // dialog keeps its saved scroll offset.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Stores the first fully visible row in this activity's private preferences, using 0 when no
    * row is fully visible (-1 is returned). It also stores the player state name and the current
    * index when a playlist exists. commit() writes synchronously, so the values are on disk before
    * onPause returns. refreshPlaylistView reads listIndex back to restore the scroll position.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int n = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (n == -1) n = 0;
         SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
         if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
               editor.putInt("listIndex", n);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * True while dialog 2 should show track details. It is set when the details arrive, cleared by
    * the dialog's OK button or cancel, and saved across recreation. In onCreate it also chooses
    * the maxAge passed to loadPlaylist.
    */
   boolean showingTrackInfo;

   /**
    * The set-as type (1 ringtone, 2 notification, 3 alarm) and track index that are waiting for a
    * permission answer; -1 means nothing is pending. The type is also used as the permission
    * request code, so onRequestPermissionsResult can map the code straight back to a ringtone
    * type.
    */
   private int pendingPermissionRequest = -1;
   private int pendingPermissionTrack = -1;

   /**
    * Maps a RingtoneManager type to its localized label for toasts. Any other value throws
    * IllegalArgumentException, so callers must pass one of the three constants.
    */
   private String getSetTypeLabel(int type) {
      int labelRes;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            labelRes = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            labelRes = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            labelRes = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(labelRes);
   }

   /**
    * True only when a service is bound, a playlist is loaded, and the service's playlist matches
    * this one. Seek handling, the play/pause buttons and the service broadcasts are all gated on
    * it, so a service that is playing some other list does not move this screen's controls.
    */
   private boolean isPlayingThisPlaylist() {
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

   /**
    * Resolves the cache entry's path through the cache service and checks that the file exists on
    * disk. The result is false when the cache service is not bound or the path is null or empty.
    * CacheSyncTask calls it from its background thread.
    */
   private boolean cachedFileExists(String path) {
      return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getCachePath(path)).exists();
   }

   /**
    * Checks, in order, that external storage is mounted, that a playlist exists, that the index is
    * valid and names an item, that the item is not live, and for ringtones that the device has
    * telephony. Each failure shows a long toast and stops. On success it hands the item, the
    * playlist folder and the type to SetRingtoneService, which does the work off this screen.
    */
   private void setAudioAs(int track, int type) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(track)) audioItem = playlist.getItem(track);
            if (audioItem != null) {
               if (audioItem.source.isLive()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
                  return;
               }
               // Only the ringtone type is refused without telephony; notification and alarm
               // sounds still go ahead on such devices.
               if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               Intent intent = new Intent(Audio371479.this, SetRingtoneService.class);
               intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.AUDIO_ITEM", audioItem);
               intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Before Android M writing system settings needs no runtime grant, so the result is true there;
    * from M on it is Settings.System.canWrite.
    */
   private boolean canWriteSettings() {
      boolean canwrite = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canwrite = Settings.System.canWrite(this);
      }
      return canwrite;
   }

   /**
    * Resource id of the app name used in fallback share text. It is resolved once in onCreate; -1
    * means not resolved yet.
    */
   private int appTitleRes = -1;

   /**
    * Stores the pending type and track before anything else, because both the rationale dialog and
    * onRequestPermissionsResult read them later. Without storage-write permission it either
    * explains first, when the system asks for a rationale, or requests directly with the type as
    * request code. With permission it dispatches type 1, 2 or 3 at once and clears the pending
    * pair; any other type does nothing.
    */
   private void setAudioWithPermission(int type, int track) {
      pendingPermissionRequest = type;
      pendingPermissionTrack = track;
      boolean hasPermission = (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
      if (!hasPermission) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int choice) {
                  switch (choice) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio371479.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingPermissionRequest);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     // A no answer, or any other button, drops the pending request, so a later
                     // permission result cannot act on it.
                     default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  pendingPermissionRequest = -1;
                  pendingPermissionTrack = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  type);
         }
      } else {
         switch (type) {
            case 1:
               setAudioAs(track, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setAudioAs(track, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setAudioAs(track, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingPermissionRequest = -1;
         pendingPermissionTrack = -1;
      }
   }

   /**
    * A null TelephonyManager counts as having telephony; only a manager that reports
    * PHONE_TYPE_NONE yields false.
    */
   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * toolbarColor is the background given to the music controls. defaultTextColor tints the play,
    * pause, prev and next controls and the text labels, and activeColor tints the shuffle and
    * repeat indicators. Both colors are replaced in applyToolbarColor.
    */
   private int toolbarColor;
   private int defaultTextColor = -536870913;
   private int activeColor = -536870913;

   /**
    * Feature switches for the context-menu entries, the share entry and the share action in the
    * toolbar. Each entry is added or handled only while its flag is set, and all of them start as
    * true.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;

   /**
    * SEQUENTIAL and any other value set the shuffle icon with activeColor. SHUFFLE changes only
    * the tint, to defaultTextColor, and keeps whatever drawable the view already has.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               indicator.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
         }
      }
   }

   /**
    * OFF shows the repeat icon with activeColor, ONE_TRACK shows the repeat-one icon with
    * defaultTextColor, and ALL_TRACKS shows the repeat icon whose final tint is defaultTextColor,
    * because the last setColorFilter call is the one that stays on the view.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicator != null) {
         switch (repeatMode) {
            case OFF:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               indicator.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               int primary = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
               indicator.setColorFilter(primary);
               indicator.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
         }
      }
   }

   /**
    * A named preferences file, so every instance of this activity reads the same PLAYLIST_MODE and
    * REPEAT_MODE values. getPreferences, used for the scroll position, is private to this activity
    * class instead.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.PelnoNia.DJHappyAjalahMp3.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Reads the name stored by setPlaylistMode, defaulting to SEQUENTIAL, and turns it back with
    * valueOf, which throws on an unknown name. The fallback to the playlist, then the service,
    * then SEQUENTIAL is used only when no preferences object is returned.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences prefs = getPrefs();
      Playlist.ShuffleMode mode = null;
      if (prefs != null) {
         String sym = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(sym);
      }
      if (mode == null) {
         if (playlist != null) mode = playlist.shuffleMode;
         else if (audioService != null) mode = audioService.getShuffleMode();
         else mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   /**
    * Same scheme as getShuffleMode for REPEAT_MODE, with OFF as the default. setRepeatMode writes
    * the value this method reads.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences prefs = getPrefs();
      Playlist.RepeatMode mode = null;
      if (prefs != null) {
         String sym = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(sym);
      }
      if (mode == null) {
         if (playlist != null) mode = playlist.repeatMode;
         else if (audioService != null) mode = audioService.getRepeatMode();
         else mode = Playlist.RepeatMode.OFF;
      }
      return mode;
   }

   /**
    * A color of -1 means the text color is taken from the toolbar theme attribute; if that
    * attribute resolves to 0, the previous defaultTextColor is kept. activeColor starts equal to
    * the text color and is replaced by the theme's tint when the theme exists. Every control
    * present in the layout is then recolored; views that are missing are skipped.
    */
   private void applyToolbarColor(int color) {
      if (color == -1) {
         int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (resId != 0) {
            defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeWrapper(this, resId));
         }
      } else {
         defaultTextColor = color;
      }
      activeColor = defaultTextColor;
      int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (resId != 0) {
         activeColor = ThemeUtils.getTintColor(ThemeUtils.getThemeWrapper(this, resId), defaultTextColor);
      }
      ImageView imageView;
      imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null) imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null) imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
      TextView textView;
      textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) textView.setTextColor(defaultTextColor);
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) textView.setTextColor(defaultTextColor);
      imageView = (ImageView) findViewById(R.id.prev);
      if (imageView != null) imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null) imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) textView.setTextColor(defaultTextColor);
   }

   /**
    * serviceBound is set by onServiceConnected, while serviceBindRequested is set as soon as
    * bindService is called. Together they stop onStart and playTrack from binding twice before the
    * connection arrives; onStop resets both.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   private AudioService audioService;
   private Playlist playlist;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private CacheSyncTask syncTask;

   /**
    * Gets the service through the binder's serviceRef, marks the connection bound, and refreshes
    * the UI before touching playlists. If the service has no list or an empty list, it is given
    * this one. If its list matches, this activity adopts the service's object, so both share one
    * current index and the adapter shows it. A service playing a different list is left alone.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;
         updatePlayerUi();
         if (audioService != null
               && isPlayingThisPlaylist()
               && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
         }
         if (playlist != null && audioService != null) {
            Playlist svcList = audioService.getPlaylist();
            // An empty service list is replaced without starting playback: startIndex is set to 0
            // and auto-start to false.
            if (svcList == null || svcList.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
            } else if (playlist.matches(svcList)){
               playlist = svcList;
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) adapter.setPlaylist(svcList);
            }
            // An explicit "AutoPlayTrack" from the launching intent takes priority over the
            // default auto-play of track 0. Both flags are cleared once used, so a later reconnect
            // does not restart playback.
            // As when the playlist arrives later, playback already under way is not interrupted.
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
         // The indicators are refreshed after the connection because getShuffleMode and
         // getRepeatMode can fall back to the service's modes.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
      }

   };

   /**
    * Stores the cache service, points it at the shared cache file, and asks it to load this
    * screen's own cache file. It then starts a CacheSyncTask holding this activity, so item cache
    * states are reconciled as soon as the cache is usable. onStop cancels that task.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
         cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheBound = true;
         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.requestLoad("Audio371479_cache.dat");
         syncTask = new CacheSyncTask();
         syncTask.activity = Audio371479.this;
         syncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         cacheServiceHolder = null;
      }
   };

   /**
    * Created during field initialization, so it is tied to the thread that constructs the
    * activity, the main thread. showTrackInfo and onPrepareDialog post dialog changes through it.
    */
   private final Handler handler = new Handler();

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Looks up the seek bar again on each call, because onStop sets it to null. When this list is
    * the service's list, it enables seeking, shows position and duration (-1 shows as "0:00"), and
    * starts the once-a-second progress updater only while playing. Otherwise it resets every
    * control to the "no track" state and redraws the rows.
    */
   private void updatePlayerUi() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
               seekBar.setMax(audioService.getDuration());
               // The title is reloaded from the service only when no title view is cached or the
               // label shows nothing or "no track". playTrack sets titleView to null so the next
               // call always takes this path.
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  String trackTitle = audioService.getNowPlayingText();
                  setTrackTitleText(trackTitle);
               }
               String timeString;
               int pos = audioService.getPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  timeString = TimeFormat.format(pos);
               } else {
                  seekBar.setProgress(0);
                  timeString = "0:00";
               }
               setCurrentTimeText(timeString);
               String totalTimeString;
               int totalTime = audioService.getDuration();
               if (totalTime != -1) {
                  totalTimeString = TimeFormat.format(totalTime);
               } else {
                  totalTimeString = "0:00";
               }
               setTotalTimeText(totalTimeString);
               boolean playing = audioService.isPlaying();
               if (playing) {
                  // progressUpdater reposts itself every 1000 ms while the service reports
                  // playing, so this starts the periodic position refresh.
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only drags by the user seek; progress set from code (fromUser false) is
                  // ignored. The time label follows the drag whenever a service exists, but the
                  // service is asked to seek only for this list.
                  if (fromUser) {
                     if (audioService != null) {
                        if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                     }
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }

            });
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTimeBlink();

            // Redraws the rows so no row still shows a now-playing state while another list, or
            // none, is active.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * The pause button is shown only when playing is true and this list is the service's list; in
    * every other case the play button is shown. The buttons are looked up once and then cached.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean show = (playing && isPlayingThisPlaylist());
      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) {
         if (show) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {
         if (show) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Every broadcast is ignored unless this list is the service's list. STATE_CHANGED parses the
    * state name with valueOf, which throws for a missing or unknown name. POSITION_CHANGED moves
    * the seek bar, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR puts the message in the
    * title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingThisPlaylist()) return;
         if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.STATE");
            intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
            AudioService.PlaybackState stateFromName = AudioService.PlaybackState.valueOf(stateName);
            switch (stateFromName) {
               case Playing:
                  updatePlayerUi();
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  break;
               // While preparing, the pause button is shown in advance and the position is reset,
               // so the controls do not show the previous track's time.
               case Preparing:
                  if (audioService != null) {
                     String trackTitle = audioService.getNowPlayingText();
                     setTrackTitleText(trackTitle);
                  }
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  if (seekBar != null) seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                  if (seekBar != null) seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopTimeBlink();
                  // After a stop the title is blanked, unless it already shows "no track".
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitleText("");
                  }
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  startTimeBlink();
                  break;
            }
            // Every state change redraws the rows, so the highlighted or paused row follows the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         } else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int pos = intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               setCurrentTimeText(TimeFormat.format(pos));
            }
         } else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.NOW_PLAYING_TEXT");
            // An empty text becomes "no track". While the service is stopped and the label shows
            // something other than "no track", the new text is replaced by "", which keeps the
            // blank title left by the Stopped branch.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            } else if (audioService != null
                  && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                  && statusText != null
                  && !statusText.equals(getString(R.string.no_track))) {
               nowPlayingText = "";
            }
            setTrackTitleText(nowPlayingText);
         } else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.ERROR".equals(action)) {
            // A null message leaves the title unchanged; otherwise the error text replaces it.
            String errorMessage = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitleText(errorMessage);
            }
         }
      }

   }

   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;

   /**
    * Reacts to the playlist manager's replies. LOADED and EXPANDED install the manager's current
    * list with the stored shuffle and repeat modes and sync it into the service. NOT_LOADED starts
    * an expansion. ERROR with status ERROR_EXPANDING hides the refresh spinner; the other statuses
    * and PLAYLIST_SAVED change nothing.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.PelnoNia.DJHappyAjalahMp3.Audio371479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // mustSync is computed before playlist is reassigned, because it compares the
            // service's list with the old list. It is true only when a service exists and has no
            // list or a matching one, so the later audioService calls cannot see null.
            boolean mustSync = false;
            if (audioService != null) {
               mustSync = (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist pl = Audio371479_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
               playlist = pl;
               // The stored modes override whatever the loaded list carried, so the indicators and
               // the list agree.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               savePlaylist();
               if (mustSync) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               updatePlayerUi();
               if (audioService != null
                     && isPlayingThisPlaylist()
                     && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  startTimeBlink();
               }
            }
         } else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // The manager had no usable saved list, so the list is rebuilt from the resource
            // arrays.
            expandPlaylist();
         } else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same handling as PLAYLIST_LOADED, without savePlaylist: the EXPAND request built by
            // expandPlaylist already carries SAVE_AFTER_EXPANDING = true.
            boolean mustSync = false;
            if (audioService != null) {
               mustSync = (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().matches(playlist));
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist pl = Audio371479_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
               playlist = pl;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if (mustSync) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            // The spinner is hidden even when the manager returned no list.
            hideRefreshProgress();
         } else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371479.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status name is parsed with valueOf, so an unknown value throws; a missing extra
            // is skipped.
            String statusString = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_EXPANDING:
                     hideRefreshProgress();
                     break;
                  case ERROR_SAVING:
                     break;
                  case ERROR_LOADING:
                     break;
               }
            }
         }
      }

   }

   // Hands the freshly loaded playlist to the service, keeping the service's current track where possible
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            // Index recovery runs only when the service's list is not equal to the current
            // playlist. Callers assign playlist = newPlaylist before calling, so in practice the
            // service list is compared with the new list.
            Playlist.prepare();
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.matches(newPlaylist)) {
                  // A service that is playing an unrelated list keeps it; the new list is not
                  // pushed.
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               // Example: the service's list has index 3, but item 3 is no longer the service's
               // current item. The current item is then searched in the new list, first as an item
               // and then by its uri; if it sits at position 5, index becomes 5.
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null) {
                     index = newPlaylist.indexOf(current);
                     if (index == -1) {
                        index = newPlaylist.indexOf(current.uri);
                     }
                  } else {
                     // With no current item, index -1 fails isValidIndex, so the new list keeps
                     // its own current index.
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new list takes over the service's playback state, so its playerState matches
            // what is actually playing.
            newPlaylist.playerState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions are ignored; any other position starts that track through playTrack.
      if (position < 0) return;
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * The menu item's id is the track position and its group selects the action: 6 info, 1 to 3
    * set-as, 4 share, 11 download and play, 12 download, 13 cancel download, 14 and 15 play, 16
    * pause, 17 stop, 18 restart, 19 delete cached file. Id -1 and unknown groups go to the
    * superclass. Each listed group returns true, even when its guard skipped the action.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int id = item.getItemId();
      if (id == -1) {
         return super.onContextItemSelected(item);
      }
      int groupId = item.getGroupId();
      // Track info does not fetch here: pendingItem is stored and dialog 3 is shown, and
      // onPrepareDialog starts the fetch.
      if (groupId == 6) {
         if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
               audioItem.source.isLive();
               pendingItem = audioItem;
               showDialog(3);
            }
         }
         return true;
      }
      Intent intent = null;
      boolean trackEvent = false;
      switch (groupId) {
         case 1:
            // The set-as types follow two steps: if the system settings are writable, the
            // storage-permission step runs at once; otherwise the write-settings screen is
            // requested first and onActivityResult with code 50 resumes the flow.
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  setAudioWithPermission(1, id);
               } else {
                  requestWriteSettingsThenSet(1, id);
               }
            }
            break;
         case 2:
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  setAudioWithPermission(2, id);
               } else {
                  requestWriteSettingsThenSet(2, id);
               }
            }
            break;
         case 3:
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  setAudioWithPermission(3, id);
               } else {
                  requestWriteSettingsThenSet(3, id);
               }
            }
            break;
         case 4:
            if (shareMenuEnabled) {
               String text = "";
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(id);
                  if (audioItem != null) {
                     text = getListeningToText(audioItem);
                     // Fallback share text that names the app, for an item whose text came back
                     // empty.
                     if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appTitleRes));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, text);
                  } else {
                     Toast.makeText(Audio371479.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(Audio371479.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;
         case 11:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(id);
               // Only playable, non-live items can be downloaded; other items fall through with no
               // message.
               if (audioItem != null && audioItem.isPlayable() && !audioItem.source.isLive()) {
                  // Each PendingIntent gets its own request code from PendingIntentIds.next(), so
                  // different tracks do not share one PendingIntent. The cache service fires it
                  // after the download to start playback of this index.
                  int playRequestCode = PendingIntentIds.next();
                  String title = audioItem.title;
                  Intent playIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", id);
                  playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
                  if (playlist != null) {
                     playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_ID", playlist.id);
                  }
                  playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio371479_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TITLE", title);
                  }
                  // A PendingIntent that repeats this list's LOAD request is attached to the play
                  // intent, next to the playlist id and the manager's action prefix.
                  Intent loadIntent = Audio371479_PlaylistManager.createLoadIntent(this, "Audio371479_playlist.json");
                  playIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
                  PendingIntent playPIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                  if (playPIntent != null) {
                     // With the cache service bound, the download is queued directly with the play
                     // PendingIntent. Otherwise a DOWNLOAD intent that carries AUTOPLAY and the
                     // same PendingIntent starts the cache service.
                     if (cacheService != null) {
                        cacheService.queueDownload(audioItem.uri, false, true, playPIntent);
                     } else {
                        intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY", true);
                        intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY_INTENT", playPIntent);
                        startService(intent);
                     }
                     trackEvent = true;
                  } else {
                     Toast.makeText(this,
                           R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         case 12:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(id);
               if (audioItem != null && audioItem.isPlayable() && !audioItem.source.isLive()) {
                  // Plain download: the same two routes as group 11, but without auto-play.
                  if (cacheService != null) {
                     cacheService.download(audioItem.uri);
                  } else {
                     intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            break;
         case 13:
            // Cancelling needs a bound cache service; there is no intent route for it.
            if (playlist != null && cacheService != null) {
               AudioItem audioItem = playlist.getItem(id);
               if (audioItem != null) {
                  cacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         case 14:
         case 15:
            playTrack(id);
            trackEvent = true;
            break;
         case 16:
            // Pause and stop act only when this list is the service's list and the position is its
            // current track. startIndex 0 and auto-start false are set before the service intent
            // goes out.
            if (audioService != null && playlist != null
                  && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
               intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         case 17:
            if (audioService != null && playlist != null
                  && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         case 18:
            if (audioService != null && playlist != null) {
               boolean updated = false;
               // Restart example: for the current track, the service seeks to 0 and the stored
               // progress for its uri is reset to 0. For any other track, only the stored progress
               // is reset, which needs the cache service. The rows are redrawn only if something
               // changed.
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setProgress2(playlist.getUri(id), 0);
                  }
                  updated = true;
               } else if (cacheService != null) {
                  cacheService.setProgress2(playlist.getUri(id), 0);
                  updated = true;
               }
               if (updated) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) adapter.notifyDataSetChanged();
               }
            }
            break;
         case 19:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(id);
               if (audioItem != null) {
                  if (cacheService != null) {
                     // A bound cache service deletes the file directly; otherwise a DELETE intent
                     // carrying the uri starts the service.
                     cacheService.deleteCachedFile(audioItem.uri);
                  } else {
                     intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }
      if (trackEvent) {
         getEventName();
         getActivityTitleForAnalytics();
      }
      return true;
   }

   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position) {
      // Items are added only for a valid position. The info entry needs a non-null item, and the
      // ringtone entry needs both its flag and telephony. Each item's id is the position, which
      // onContextItemSelected uses as the track index.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Stores the pending type and track, then, after the user agrees, opens the system
    * write-settings screen for this package with request code 50. onActivityResult checks the
    * permission again and continues. A no answer or a cancel clears the pending pair.
    */
   private void requestWriteSettingsThenSet(int requestCode, int track) {
      pendingPermissionRequest = requestCode;
      pendingPermissionTrack = track;
      String message = getString(R.string.write_settings_permission_request);
      showConfirmDialog(message, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int choice) {
            switch (choice) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:" + getPackageName()));
                  startActivityForResult(intent, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingPermissionRequest = -1;
                  pendingPermissionTrack = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialogInterface) {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
         }
      });
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio371479_activity_title);
      // The stub is replaced by the music_controls layout. setInflatedId(NO_ID) gives the inflated
      // root no replacing id, and a null result hides the stub.
      ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
      if (musicControlsStub != null) {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         musicControlsStub.setInflatedId(View.NO_ID);
         View musicControlsInflatedView = musicControlsStub.inflate();
         if (musicControlsInflatedView == null) {
            musicControlsStub.setVisibility(View.GONE);
         }
      }
      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) playButton.setOnClickListener(this);
      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) pauseButton.setOnClickListener(this);
      ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
      if (previousButton != null) previousButton.setOnClickListener(this);
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) nextButton.setOnClickListener(this);
      ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicator != null) indicator.setOnClickListener(this);
      ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
      if (indicatorRepeat != null) indicatorRepeat.setOnClickListener(this);
      // The list uses fixed size and a vertical LinearLayoutManager; layoutManager is kept for
      // saving and restoring the scroll position.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (appTitleRes == -1) appTitleRes = AppInfoHelper.getAppNameResId(this);
      boolean trackInfoActive = false;
      // On recreation, trackInfoActive becomes true if dialog 2 was showing or a fetch was
      // pending. The saved status text is written back to the title, and lastHtml is restored so a
      // failed stream is not fetched again.
      if (savedInstanceState != null) {
         trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoActive;
         lastHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) trackInfoActive = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) setTrackTitleText(statusText);
         startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      Intent intent = getIntent();
      boolean fromNotification = false;
      if (intent != null) {
         // AutoPlayTrack names a track to start, with -1 meaning none; fromNotification marks a
         // launch from the playback notification.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      // Default auto-play is armed only on a fresh start that did not come from the notification.
      // Example: after a rotation savedInstanceState is non-null, so track 0 is not started again.
      autoPlayPending = (savedInstanceState == null && !fromNotification);
      // Unless the manager is already loading or expanding, an expandable track list is requested: a
      // PLAYLIST_NOT_LOADED reply leads to expandPlaylist. Otherwise the list is built right here
      // from the resource arrays.
      if (!Audio371479_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio371479_track_types, R.array.Audio371479_track_files);
         if (playlistIsExpandable) {
            needRefreshAction = true;
            // The maxAge is one day normally and 0 while track info is showing or being fetched.
            loadPlaylist(!showingTrackInfo && !trackInfoActive ? ONE_DAY : 0L);
         } else {
            // Non-expandable lists are built synchronously from the file, title, description and
            // type arrays. The shuffle and repeat modes come from preferences, and the playlist id
            // is this class's name.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio371479/playlist_839204_417767_371479";
            Playlist.PlaylistExpander tracks = expander.withTracks(this,
                  R.array.Audio371479_track_files,
                  R.array.Audio371479_track_titles,
                  R.array.Audio371479_track_descriptions,
                  R.array.Audio371479_track_types);
            tracks.source = Playlist.PlaylistSource.AUTOMATIC;
            tracks.shuffleMode = getShuffleMode();
            tracks.repeatMode = getRepeatMode();
            tracks.playlistId = getClass().getName();
            playlist = tracks.build();
            refreshPlaylistView();
         }
      } else {
         // While the manager is busy, the expandable flag is recomputed only on a fresh start; a
         // recreated activity restored it from the bundle. An expansion in progress shows the
         // refresh spinner.
         if (savedInstanceState == null) {
            needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio371479_track_types, R.array.Audio371479_track_files);
         }
         if (Audio371479_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
         }
      }
      // The hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         // The rotation is recorded once at creation; it stays -1 when no display is available.
         displayRotation = display.getRotation();
      }
      // -1 asks applyToolbarColor to take the text color from the toolbar theme.
      applyToolbarColor(-1);
   }

   /**
    * 24 * 60 * 60 * 1000 milliseconds, one day, passed to loadPlaylist as a maximum age.
    */
   private static final long ONE_DAY = 86400000L;

   /**
    * The adapter is created on the first call and later only given the new list, so row views are
    * reused. The saved scroll row is restored each time. Auto-play runs here only when the service
    * is already bound; otherwise the pending flags wait for onServiceConnected.
    */
   private void refreshPlaylistView() {
      if (recyclerView == null) return;
      if (recyclerView.getAdapter() == null) {
         RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
               playlist, R.layout.audio_list_row_audio371479);
         recyclerView.setAdapter(adapter);
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) adapter.setPlaylist(playlist);
      }
      SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
      if (p != null) {
         int n = p.getInt("listIndex", 0);
         if (layoutManager != null) layoutManager.scrollToPosition(n);
      }
      if (playlist != null && audioService != null) {
         // Plays only when the service reports isStopped(), or when it is paused on a different
         // list; a list paused on this same list is left paused. With no service bound the flags
         // stay set so that onServiceConnected can act on them.
         if (autoPlayTrack >= 0) {
            boolean sameList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) playTrack(autoPlayTrack);
            // The explicit track request is used up even when the service was busy and nothing was
            // played.
            autoPlayTrack = -1;
         } else {
            // Nothing pending: the method ends here and autoPlayPending is not touched.
            if (!autoPlayPending) return;
            boolean sameList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) playTrack(0);
         }
         autoPlayPending = false;
      }
   }

   /**
    * The Playlist object is handed over through the manager's static pending slot rather than in
    * the intent, so setCurrentPlaylist must run before startService.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371479.PlaylistManager.action.SAVE", null,
            this, Audio371479_PlaylistManager.class);
      intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371479_playlist.json");
      Audio371479_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Asks the manager service to load the saved JSON list, passing maxAge in milliseconds. The
    * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371479.PlaylistManager.action.LOAD", null,
            this, Audio371479_PlaylistManager.class);
      intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371479_playlist.json");
      intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Builds an empty skeleton with the path, modes and playlist id, and places it in the manager's
    * static slot before startService, the same ordering savePlaylist needs. The intent carries the
    * resource array ids for the manager to fill the list. Progress is shown until
    * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371479.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio371479_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio371479/playlist_839204_417767_371479";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.playlistId = getClass().getName();
      Audio371479_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio371479_track_files);
      intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio371479_track_titles);
      intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio371479_track_descriptions);
      intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio371479_track_types);
      intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371479_playlist.json");
      intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshProgress();
   }

   /**
    * The index is set on this list first, so rows highlight even when nothing is sent. Playback is
    * requested only when the adapter has an item at that index and a service reference exists. If
    * the connection was lost, the same intent is used to bind again and the UI refresh is left to
    * onServiceConnected.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null && adapter.getItem(index) != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoStart(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", index);
         startService(intent);
         // Clearing titleView makes the next updatePlayerUi reload the title from the service.
         titleView = null;
         if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updatePlayerUi();
      }
   }

   int displayRotation = -1;

   private ImageButton playButton;
   private ImageButton pauseButton;

   @Override
   public void onClick(View v) {
      if (v == null) return;
      // Play resumes this list's current index, or 0 without a list. Prev and next go to the
      // service when this list is playing; otherwise they only move this list's cursor and redraw.
      // Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
      switch (v.getId()) {
         case R.id.play:
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX",
                     (playlist != null)? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
            break;
         case R.id.pause:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         case R.id.prev:
            if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(intent);
            } else {
               // With no active service list, previous() changes only the local selection and no
               // sound starts.
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) adapter.notifyDataSetChanged();
               } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
         case R.id.next:
            if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            } else {
               if (playlist != null) {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) adapter.notifyDataSetChanged();
               } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
         case R.id.indicator_shuffle:
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                     getString(R.string.audio_shuffle_is_on));
            } else {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                     getString(R.string.audio_shuffle_is_off));
            }
            break;
         case R.id.indicator_repeat:
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
            }
            break;
      }
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;

   private View trackInfoView;

   @Override
   public String[] getParentClassNamesArray() {
      String[] activities = getResources().getStringArray(R.array.activity_000_classes);
      return activities;
   }

   /**
    * Mirrors the title label's text. It is saved in instance state and compared with the "no
    * track" string when deciding whether to overwrite or blank the title.
    */
   private String statusText;
   private boolean textBlinkOn;
   /**
    * Each Blinker tick flips the current-time label between visible and invisible while playback
    * is paused. textBlinkOn holds the state for the next tick.
    */
   private Blinker blinker = new Blinker(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
            textBlinkOn = !textBlinkOn;
         }
      }
   });

   private void startTimeBlink() {
      if (blinker != null) {
         blinker.start();
      }
   }

   /**
    * Stopping also forces the label visible, so a blink that stops mid-cycle never leaves the time
    * hidden. Nothing happens before the time view is known.
    */
   private void stopTimeBlink() {
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Copies the service position to the bar and label. A position of -1 sets the bar to -1 and the
    * label to "0:00". It reposts only while playing, so the chain ends by itself on pause or stop.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null && seekBar != null) {
            int pos = audioService.getPosition();
            if (pos != -1) {
               seekBar.setProgress(pos);
               setCurrentTimeText(TimeFormat.format(pos));
            } else {
               seekBar.setProgress(pos);
               setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * startProgressWhenActionReady records a spinner request made before the refresh menu item
    * existed. needRefreshAction decides whether the refresh item is kept, and playlistIsExpandable
    * marks a list built through the manager. All three survive recreation through the bundle.
    */
   private boolean startProgressWhenActionReady;
   private boolean needRefreshAction;
   private boolean playlistIsExpandable;

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // The content ad is loaded again into the same container after the superclass's delayed
      // load.
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Set only when the menu keeps the refresh item; null means a spinner request has to wait.
    */
   private MenuItem refreshItem;

   /**
    * The content of dialog 2. It is filled by showTrackInfo for streams or by the tag callback for
    * files, read in onPrepareDialog, and saved in onSaveInstanceState.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * autoPlayPending asks for track 0 to start once a list and a service are both ready;
    * autoPlayTrack names a specific track, with -1 for none. Both are cleared once used.
    */
   boolean autoPlayPending;
   int autoPlayTrack = -1;

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Code 50 comes from the write-settings screen, whose result code carries no grant, so
      // canWrite is checked again. The set-as flow continues only if both the type and the track
      // are still pending; a refusal clears them.
      if (requestCode == 50) {
         boolean canwrite = canWriteSettings();
         if (canwrite) {
            if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
               setAudioWithPermission(pendingPermissionRequest, pendingPermissionTrack);
            }
         } else {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onDestroy() {
      // A running fetch is cancelled with interruption so its callback does not reach a destroyed
      // activity. The services were already unbound in onStop.
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   private Toast toast = null;

   /**
    * One Toast is created and then reused, so a new message replaces the previous text instead of
    * queueing another toast. Null or empty messages are ignored.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) toast = Toast.makeText(Audio371479.this, "", Toast.LENGTH_SHORT);
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * The mode goes to the service, this list, the indicator and the preferences. getRepeatMode
    * reads the preferences before anything else, so writing them keeps later queries, the menu
    * checks and new lists on this value. commit() writes synchronously.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) audioService.setRepeatMode(mode);
      if (playlist != null) playlist.repeatMode = mode;
      updateRepeatIndicator(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor e = prefs.edit();
         if (e != null) {
            e.putString("REPEAT_MODE", mode.name());
            e.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * The service's list is reshuffled only when hasSameOrder(playlist) is false; otherwise only
    * its mode flag changes. The preference is written for the same reason as in setRepeatMode.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
      }
      Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor e = prefs.edit();
         if (e != null) {
            e.putString("PLAYLIST_MODE", mode.name());
            e.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      ProgressDialog dialog = null;
      switch (id) {
         case 2:
            trackInfoView = LayoutInflater.from(Audio371479.this)
                  .inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Audio371479.this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
               ;
            return dialogBuilder.create();
         case 3:
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling stops the fetch and removes dialog 3, so the next showDialog(3) creates
            // it again; without a running task the cancel only closes it.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface di) {
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;
      }
      return (dialog != null) ? dialog : super.onCreateDialog(id);
   }

   /**
    * One listener serves both buttons and tells them apart by the BUTTON_POSITIVE and
    * BUTTON_NEGATIVE constants; a cancel goes to the separate listener.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
      android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, listener)
            .setNegativeButton(android.R.string.no, listener)
            .setOnCancelListener(cancelListener)
         ;
      Dialog dialog = dialogBuilder.create();
      dialog.show();
   }

   @Override
   protected void onPause() {
      super.onPause();
      // The scroll row and player state are saved whenever the activity loses the foreground.
      savePlaybackState();
      retainingInstance = false;
   }

   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean retainingInstance;

   /**
    * Runs before each showing of a managed dialog. For id 2, each optional section (artist, album,
    * year, stream status, description) has its heading, divider and text shown only when its value
    * is non-empty. For id 3 this is where the fetch starts, chosen by item kind: live stream,
    * bundled asset, or other uri.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (showingTrackInfo) {
            if (trackInfoView != null) {
               TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleView != null) {
                  titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
               }
               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                  if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                  if (artistView != null) {
                     artistView.setText(trackInfoArtist);
                     artistView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                  if (artistLine != null) artistLine.setVisibility(View.GONE);
                  if (artistView != null) artistView.setVisibility(View.GONE);
               }
               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                  if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                  if (albumView != null) {
                     albumView.setText(trackInfoAlbum);
                     albumView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                  if (albumLine != null) albumLine.setVisibility(View.GONE);
                  if (albumView != null) albumView.setVisibility(View.GONE);
               }
               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                  if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                  if (yearView != null) {
                     yearView.setText(trackInfoYear);
                     yearView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                  if (yearLine != null) yearLine.setVisibility(View.GONE);
                  if (yearView != null) yearView.setVisibility(View.GONE);
               }
               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                  if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                  if (shoutcastView != null) {
                     shoutcastView.setText(trackInfoShoutcast);
                     shoutcastView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                  if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                  if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
               }
               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                  if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                  if (descriptionView != null) {
                     descriptionView.setText(trackInfoDescription);
                     descriptionView.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // Posting delays the scroll until the dialog has laid out its text;
                        // scrolling at once would have no content to move over.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                  if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                  if (descriptionView != null) descriptionView.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         if (pendingItem != null) {
            final AudioItem item = pendingItem;
            if (item.source.isLive()) {
               // A stream is queried only if its uri differs from the last failed one; otherwise
               // the dialog shows just the item's own title and description.
               boolean isNewHtml = isNewHtml(item.uri);
               if (isNewHtml) {
                  pendingItem = item;
                  ItemListener.TrackCallback result = new ItemListener.TrackCallback() {
                     @Override
                     public void onLoaded(LoadResult status) {
                        // A null status fails the instanceof test and becomes the empty metadata,
                        // so showTrackInfo shows only the item's fields.
                        showTrackInfo(item, (status instanceof LoadResult) ? status : LoadResult.emptyMetadata());
                     }

                     @Override
                     public void onError(String message, int code) {
                        // Remember the address so its status page is not requested again
                        lastHtml = item.uri;
                     }
                  };
                  ItemListener streamInfoTask = new ItemListener(result);
                  pendingTask = streamInfoTask;
                  streamInfoTask.execute(item.uri);
               } else {
                  showTrackInfo(item, LoadResult.emptyMetadata());
               }
            } else {
               pendingItem = item;
               TrackInfoListener result = new TrackInfoListener() {
                  @Override
                  public void onTrackInfo(TrackInfo info) {
                     // Unreadable tags (null) are handled like a failure.
                     if (info == null) {
                        showTrackInfo(item, LoadResult.emptyMetadata());
                        return;
                     }
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(3);
                     // A non-empty title from the file tags wins; otherwise the playlist's title
                     // is used. Artist, album and year are copied as given, and null values hide
                     // their rows.
                     trackInfoTitle = (info.title != null && info.title.length() > 0) ? info.title : item.title;
                     trackInfoArtist = info.artist;
                     trackInfoAlbum = info.album;
                     trackInfoYear = info.year;
                     trackInfoShoutcast = "";
                     trackInfoDescription = item.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(2);
                  }
               };
               if (item.isAsset()) {
                  AssetInfoLoader assetMetadataTask = new AssetInfoLoader(result);
                  pendingTask = assetMetadataTask;
                  try {
                     String fileUri = item.uri;
                     String folder = (playlist != null) ? playlist.folder : null;
                     // Example: folder "tracks" and uri "a.mp3" give the asset path
                     // "tracks/a.mp3"; a null or empty folder gives "a.mp3".
                     String assetPath = folder != null && !("".equals(folder))
                           ? folder + "/" + fileUri
                           : fileUri;
                     AssetFileDescriptor afd = getAssets().openFd(assetPath);
                     assetMetadataTask.execute(afd);
                  } catch (final IOException ioe) {
                     ioe.printStackTrace();
                     pendingTask = null;
                     pendingItem = null;
                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              showTrackInfo(item, LoadResult.emptyMetadata());
                           }
                        });
                     }
                  }
                  return;
               } else {
                  FileInfoLoader urlMetadataTask = new FileInfoLoader(result);
                  pendingTask = urlMetadataTask;
                  urlMetadataTask.execute(item.uri);
               }
               return;
            }
         } else {
            // Dialog 3 with nothing to fetch, for example after a restore without a pending item,
            // is removed on the next handler turn.
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     removeDialog(3);
                  }
               });
            }
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // The radio items are checked from the stored modes each time the menu opens; an
      // unrecognized repeat mode checks "off".
      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeItem != null) {
         SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
         if (shuffleModeMenu != null) {
            int selectedOption = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                  R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem selectedItem = shuffleModeMenu.findItem(selectedOption);
            if (selectedItem != null) {
               selectedItem.setChecked(true);
            }
         }
      }
      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null) {
         SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
         if (repeatModeMenu != null) {
            int selectedOption;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
               case OFF:
               default:
                  selectedOption = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  selectedOption = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  selectedOption = R.id.repeat_mode_all;
                  break;
            }
            MenuItem selectedItem = repeatModeMenu.findItem(selectedOption);
            if (selectedItem != null) {
               selectedItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Request codes 1 to 3 are the set-as types stored by setAudioWithPermission. A grant runs
      // setAudioAs with the remembered track, and a denial does nothing. The pending pair is
      // cleared after every result, including codes handled by the superclass.
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only manager-built lists are refreshed on return. An EXPANDED status triggers a new
      // expansion, SAVED triggers a load that accepts a copy up to one day old, and any other
      // status changes nothing.
      if (playlistIsExpandable) {
         AdManager.refresh();
         PlaylistStatus playlistStatus = Audio371479_PlaylistManager.getStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
         else if (playlistStatus == PlaylistStatus.SAVED) loadPlaylist(ONE_DAY);
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   protected RecyclerView recyclerView;

   protected LinearLayoutManager layoutManager;

   /**
    * statusText is updated even when the title view cannot be found, so the value saved in the
    * bundle still follows what was meant to show.
    */
   private void setTrackTitleText(String text) {
      statusText = text;
      if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setText(text);
      }
   }

   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   private void setTotalTimeText(String text) {
      if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // The share entry is pinned as an always-visible action with its icon, or removed when the
      // action is disabled.
      if (shareActionEnabled) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // The refresh item is kept only for manager-built lists. A spinner requested before the menu
      // existed is started now.
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenActionReady) {
            showRefreshProgress();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Shuffle radio items do not set handled, so after changing the mode they are also offered
      // to the superclass.
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(Audio371479.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.refresh:
            // The scroll row is saved before the list is rebuilt, so refreshPlaylistView can
            // return to it.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.share:
            String subject = "";
            // Share text prefers the service's now-playing text, skipping the "no track" text,
            // plus the uri when the current item shows it. Example: text "Tune" and uri u give the
            // listening_to string for "Tune" followed by " u". Without a service track, this
            // list's current item is used, and the last fallback names the app.
            if (audioService != null && audioService.hasTrack()) {
               String trackTitle = audioService.getNowPlayingText();
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                  subject = getString(R.string.listening_to, trackTitle);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.showsUri()) {
                  if (subject.length() > 0) subject += " ";
                  subject += currentItem.uri;
               }
            } else if (playlist != null) {
               int currentIndex = playlist.getCurrentIndex();
               if (currentIndex != -1) {
                  AudioItem currentItem = playlist.getCurrentItem();
                  subject = getListeningToText(currentItem);
               }
            }
            if (subject.length() == 0) {
               String appTitle = AppInfoHelper.getAppName(Audio371479.this, appTitleRes);
               subject = getString(R.string.listening_to, appTitle);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, subject);
            startActivity(intent);
            handled = true;
            break;
      }
      // Items not handled here go to the superclass, and its answer is returned.
      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }
         return false;
      }
      return true;
   }

   /**
    * With the refresh item present, its action view is expanded as the spinner. Otherwise the
    * request is remembered and onCreateOptionsMenu starts it once the item exists.
    */
   private void showRefreshProgress() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenActionReady = false;
      } else startProgressWhenActionReady = true;
   }

   private void hideRefreshProgress() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      // The flag is cleared even without a menu item, so a remembered request does not start a
      // spinner later.
      startProgressWhenActionReady = false;
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the activity is being kept across a configuration change; onPause clears the
      // mark.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The pending item is written only when a fetch is running. The scroll offset is read from
      // the live dialog only while it is showing; otherwise no scroll key is written and onCreate
      // falls back to 0.
      if (pendingItem != null) outState.putParcelable("GettingTrackInfo",pendingItem);
      outState.putString("LastBad7Html",lastHtml);
      outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
      if (showingTrackInfo) {
         if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
               trackInfoScrollY = scrollView.getScrollY();
               outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
         }
      }
      outState.putString("TrackInfoTitle",trackInfoTitle);
      outState.putString("TrackInfoAlbum",trackInfoAlbum);
      outState.putString("TrackInfoArtist",trackInfoArtist);
      outState.putString("TrackInfoYear",trackInfoYear);
      outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
      outState.putString("TrackInfoDescription",trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
      outState.putString("StatusText", statusText);
   }

   private PlayerType playerType = PlayerType.STREAM;

   @Override
   protected void onStart() {
      super.onStart();
      // The player type is read from preferences on every start.
      playerType = PodcastPreferences.getPlayerType(this);
      // The playback service is bound with a START action at most once per start cycle. The
      // receivers are registered only while their fields are null, so repeated onStart calls never
      // register a second copy. updatePlayerUi runs last so the controls show the service state as
      // soon as the screen is visible.
      if (!serviceBound && !serviceBindRequested) {
         serviceBindRequested = true;
         Intent intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.broadcast.STATE_CHANGED");
         filter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.POSITION_CHANGED");
         filter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.TRACK_CHANGED");
         filter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.PelnoNia.DJHappyAjalahMp3.Audio371479.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371479.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371479.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
      }
      updatePlayerUi();
   }

   /**
    * The list is saved only when the manager is not already saving or expanding it. seekBar and titleView are
    * set to null so that they are looked up again after the next onStart.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (playlistIsExpandable) {
         if (!Audio371479_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }
      // The background cache sync is cancelled before the cache service is unbound, and its loops
      // check isCancelled on each item.
      if (syncTask != null) {
         syncTask.cancel(true);
         syncTask = null;
      }
      if (cacheBound) {
         unbindService(cacheServiceConnection);
         cacheBound = false;
      }
      if (serviceBound) {
         unbindService(serviceConnection);
         serviceBound = false;
         // Resetting the request flag lets the next onStart bind the playback service again.
         serviceBindRequested = false;
      }
      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      if (blinker != null) {
         blinker.stop();
      }
      titleView = null;
      seekBar = null;
      // The spinner is collapsed and any remembered spinner request is dropped.
      hideRefreshProgress();
   }

   @Override
   protected void onToolbarSwatchReady(int color, int textColor) {
      // -1 means no swatch color, and the controls keep their background. textColor is passed on,
      // and a -1 there makes applyToolbarColor use the theme's text color.
      if (color != -1) {
         toolbarColor = color;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
      }
      applyToolbarColor(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Registered in onStart for RINGTONE_SET and ERROR, and unregistered and set to null in onStop.
    */
   private SetRingtoneReceiver ringtoneReceiver;

   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.ERROR".equals(action);
         }
      }

   }

   /**
    * Runs on a background thread and reads the activity's fields through the activity reference.
    * It brings each playlist item's cache entry in line with the files on disk and with the
    * player. doInBackground returns whether any entry changed, and onPostExecute then redraws the
    * rows unless the task was cancelled.
    */
   final class CacheSyncTask extends AsyncTask {

      /**
       * Assigned by the cache connection before execute(); the task has no other way to reach the
       * activity.
       */
      Audio371479 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = activity.playlist;
         boolean needsUpdate = false;
         // Bring the cache states of the playlist's items in line with the files and the player
         if (currentPlaylist != null && activity.cacheService != null) {
            boolean cacheEnabled = CachePrefs.isCacheEnabled();
            boolean queueEnabled = CachePrefs.isAutoDownload();
            if (activity.audioService != null) {
               boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
               // When this list is not the service's list, items are compared with
               // AudioItem.empty(). isCurrentItem is used below only together with
               // isCurrentPlaylist.
               AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int itemCount = activity.playlist.size();
               for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);
                     if (activity.cacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        // An entry marked downloaded whose file is gone, or whose caching is
                        // disabled, loses the flag. An entry in DOWNLOADED state without the flag
                        // gets the flag if its file exists, and is reset to NONE if not.
                        if (cacheItem.downloaded) {
                           if (!(cacheEnabled && activity.cachedFileExists(cacheItem.path))) {
                              activity.cacheService.setDownloaded(uri, false);
                              needsUpdate = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
                              activity.cacheService.setDownloaded(uri, true);
                           } else {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           needsUpdate = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, queued playable non-live items are started.
                        // Entries still marked PLAYING or STREAMING that are not the service's
                        // current item are set to STOPPED.
                        if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                           if (item.isPlayable() && !item.source.isLive()) {
                              activity.cacheService.download(item.uri);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                              && (!isCurrentPlaylist || !isCurrentItem)) {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           needsUpdate = true;
                        }
                     }
                     // The service's current item takes its cache state from the player: STREAMING
                     // or PLAYING while playing, PAUSED while paused. In any other player state it
                     // keeps its entry unchanged.
                     if (isCurrentPlaylist && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                           }
                           needsUpdate = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           needsUpdate = true;
                        }
                     }
                  }
               }
            } else {
               // With no playback service, only the downloaded-file checks run; continue skips
               // needsUpdate for entries that are already consistent.
               int itemCount = activity.playlist.size();
               for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (activity.cacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        if (cacheItem.downloaded) {
                           if (cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
                              continue;
                           }
                           activity.cacheService.setDownloaded(uri, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
                              activity.cacheService.setDownloaded(uri, true);
                           } else {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        needsUpdate = true;
                     }
                  }
               }
            }
         }
         // The flag is returned as a Boolean object, since the task's result type is Object;
         // onPostExecute casts it back.
         return new Boolean(needsUpdate);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean updated = (Boolean) result;
         // Rows are redrawn only when something changed, the task was not cancelled, and the list
         // view still exists.
         if (!isCancelled() && updated && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
      }

   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

}
