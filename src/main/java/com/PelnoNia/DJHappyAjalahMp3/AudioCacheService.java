/*
 * Keeps the audio cache index for one named cache file at a time and coordinates the helper
 * services that download, save, load and update it. Requests arrive as start intents in
 * onStartCommand or as direct calls through the binder. queueDownload marks an entry QUEUED,
 * raises a foreground notification and starts FileDownloader, and the local-broadcast receivers
 * registered in onCreate move entries through their states and rebroadcast results under
 * AudioCache actions. activeDownloads and pendingDownloads track running downloads, and when the
 * count drops to zero the cache is persisted and the notification removed. A static registry maps
 * cache file names to AudioCacheMap objects: startSaver registers the map before starting the
 * saver, and the loader result handler looks maps up by name. savingFileName and loadingFileName
 * stop a second saver or loader for the same name, and comparing lastChangeTime with lastSaveTime
 * decides whether a save is due.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through the ServiceBinder returned by onBind and call its public
 * methods on it directly.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

  /**
   * Name a saver was started for and whose result is awaited, or empty when none. startSaver skips
   * a name equal to it, and the saver receiver only handles results whose name matches, then
   * clears it.
   */
  private String savingFileName;
  /**
   * Name of the cache file whose regular load is in flight, or empty when none. startLoader will
   * not start the same name twice, and loader results for other names are ignored except in merge
   * mode.
   */
  private String loadingFileName;
  /**
   * When non-empty, the saver receiver passes it to startLoader once a save finishes, is cancelled
   * or fails; startLoader clears it if it loads that name directly.
   */
  private String queuedFileName = "";
  /**
   * Name of the cache file that cacheMap belongs to, set only by switchCache. It is the default
   * for SAVE_CACHE and LOAD_CACHE, tags each download so its results can be matched, and is the
   * file persistCache writes to.
   */
  private String currentFileName = "";
  /**
   * Updated on each status change and after a load, then compared with lastSaveTime by
   * hasUnsavedChanges. Example: a change at 5000 ms and a last save at 4000 ms means there are
   * unsaved changes.
   */
  private long lastChangeTime;
  /**
   * Set when the saver reports SAVED for the file being saved; it stays 0 until the first save.
   */
  private long lastSaveTime;

  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * URIs with a download started or reported as running. Created lazily and reset to null when its
   * last entry is removed, so null means none.
   */
  private Set<String> pendingDownloads;
  /**
   * Incremented for each download queueDownload starts and decremented by the downloaded,
   * cancelled and error handlers, clamped at zero. Reaching zero persists the cache and leaves the
   * foreground.
   */
  private int activeDownloads;

  /**
   * Built once by getNotificationBuilder and reused, so each progress update changes the same
   * builder.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;

  /**
   * Shared by all instances and created on first registration; keys are cache file names, so a map
   * can be found again by name.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Given to each AudioCacheMap this service uses; turns a map's delete result into a DELETED
   * broadcast, or into an ERROR broadcast whose message names the path.
   */
  final private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDeleteResult(String fileName, String filePath, boolean success) {
      if (success) {
        broadcastDeleted(fileName, filePath);
      } else {
        broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
      }
    }
  };

  /**
   * Created with the instance. onCreate replaces it only if it is null or the shared EMPTY map,
   * and onDestroy sets it to null, after which the public methods do nothing and return defaults.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
  LocalBroadcastManager broadcaster;
  /**
   * Optional second listener; when set, it receives each status change after the broadcast has
   * gone out.
   */
  private AudioCacheManager.StatusListener clientStatusListener;
  /**
   * Installed on whichever map is current; every state change is broadcast as STATUS_CHANGE,
   * carrying the state name and the file.
   */
  private AudioCacheManager.StatusListener statusCallback = new AudioCacheManager.StatusListener() {
    @Override
    public void setStatus(String fileName, CacheItem.CacheState state) {
      // Marks the cache as dirty, so persistCache or an ONLY_IF_CHANGED save will write it.
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.example.musicapp.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.musicapp.extra.STATUS", state.name());
      intent.putExtra("com.example.musicapp.extra.FILE", fileName);
      broadcaster.sendBroadcast(intent);
      if (clientStatusListener != null) {
        clientStatusListener.setStatus(fileName, state);
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // LocalBroadcastManager only delivers within this process, so all receivers and broadcasts
    // here reach only components in the same process.
    broadcaster = LocalBroadcastManager.getInstance(this);
    // Sets the shared static directory on AudioCacheMap to audio_cache inside the app's private
    // files folder, before any download asks the map for a path.
    AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only from API 26. The "audio_cache" id must match the one
    // getNotificationBuilder uses. The channel is low importance, hidden on the lock screen, and
    // shows no badge, light or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
                                                            getString(R.string.audio_manager_notification_channel),
                                                            NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Keeps the map built with the instance and only replaces a missing map or the shared EMPTY
    // one.
    if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
      cacheMap = new AudioCacheMap(deleteListener);
    }
    // Without this link, state changes would neither be broadcast nor mark the cache dirty.
    cacheMap.statusCallback = statusCallback;

    // Each of the four receivers is registered only if not already present, and is unregistered in
    // onDestroy; each filter lists exactly the result actions its onReceive handles.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.musicapp.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.example.musicapp.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.example.musicapp.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.example.musicapp.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.example.musicapp.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcaster.registerReceiver(downloaderReceiver, filter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter saver = new IntentFilter("com.example.musicapp.AudioCacheSaver.broadcast.SAVED");
      saver.addAction("com.example.musicapp.AudioCacheSaver.broadcast.CANCELLED");
      saver.addAction("com.example.musicapp.AudioCacheSaver.broadcast.ERROR");
      saver.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcaster.registerReceiver(saverReceiver, saver);
        // A fresh service has no saver in flight.
        savingFileName = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter loader = new IntentFilter("com.example.musicapp.AudioCacheLoader.broadcast.LOADED");
      loader.addAction("com.example.musicapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loader.addAction("com.example.musicapp.AudioCacheLoader.broadcast.CANCELLED");
      loader.addAction("com.example.musicapp.AudioCacheLoader.broadcast.ERROR");
      loader.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcaster.registerReceiver(loaderReceiver, loader);
        // A fresh service has no load in flight.
        loadingFileName = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter updater = new IntentFilter("com.example.musicapp.AudioCacheUpdater.broadcast.SAVED");
      updater.addAction("com.example.musicapp.AudioCacheUpdater.broadcast.CANCELLED");
      updater.addAction("com.example.musicapp.AudioCacheUpdater.broadcast.ERROR");
      updater.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcaster.registerReceiver(updaterReceiver, updater);
      }
    }
  } // end onCreate

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true asks the system to call onRebind when a client binds again after all clients
    // have unbound.
    return true;
  }

  /**
   * Handles start intents by action; START and SET_ITEM only start the service. The action and
   * extra prefixes differ between branches, so senders must use exactly these strings.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    final String action = intent.getAction();
    if (action.equals("com.example.musicapp.AudioCache.action.START")) {

    } else if (action.equals("com.example.musicapp.AudioCache.action.SAVE_CACHE")) {
      // A missing or empty name falls back to currentFileName. If both are empty, the name stays
      // empty and startSaver ignores it.
      String fileName = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
      if ((fileName == null) || (fileName.length() == 0)){
        if ((currentFileName != null) && (currentFileName.length() > 0)) {
          fileName = currentFileName;
        }
      }

      // With ONLY_IF_CHANGED set, the save runs only if a status change came after the last
      // confirmed save.
      boolean onlyIfDirty = intent.getBooleanExtra("com.example.musicapp.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfDirty || hasUnsavedChanges()) {
        saveCache(fileName);
      }
    } else if (action.equals("com.example.musicapp.AudioCache.action.LOAD_CACHE")) {
      // Uses the same fallback as SAVE_CACHE; startLoader skips an empty name or one that is
      // already loading.
      String fileName = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
      if ((fileName == null) || (fileName.length() == 0)) {
        if ((currentFileName != null) && (currentFileName.length() > 0)) {
          fileName = currentFileName;
        }
      }
      startLoader(fileName);
    } else if (action.equals("com.example.musicapp.AudioCache.action.SET_ITEM")) {

    } else if (action.equals("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DOWNLOAD")) {
      // The source URI doubles as the cache key for the entry.
      final String fileName = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra("com.PelnoNia.DJHappyAjalahMp3.extra.OVERWRITE", false);
      final boolean autoplay = intent.getBooleanExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY", false);
      // Optional; it is handed on to FileDownloader and sent when the download completes with
      // autoplay set.
      PendingIntent autoplayIntent = (PendingIntent)intent.
          getParcelableExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY_INTENT");
      queueDownload(fileName, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DELETE")) {
      final String fileName = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI");
      // The boolean result is dropped; the outcome is reported through DELETED or ERROR
      // broadcasts.
      deleteCachedFile(fileName);
    }

    // The system does not restart the service after killing it unless start intents are still
    // pending.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {

    // Receivers are removed first, so no result arrives while the map is being detached.
    if (downloaderReceiver != null) {
      broadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      broadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      broadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Must run before cacheMap is cleared, because it hands the map to the saver. It starts a save
    // only when there are unsaved changes and a current file name.
    persistCache();

    if (cacheMap != null) {
      // Detaching the callbacks means a map still held in the static registry no longer calls into
      // this destroyed service.
      cacheMap.statusCallback = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;

    super.onDestroy();
  }

  /**
   * Both times start at 0, so a new service reports no changes until a status change occurs.
   */
  private boolean hasUnsavedChanges() {
    return (lastChangeTime > lastSaveTime);
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      String contentTitle = getString(R.string.status_downloading);
      // The notification is ongoing, alerts only once, and uses the system download icon; callers
      // fill in the content text and progress.
      NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                                                                          "audio_cache")
          .setContentTitle(contentTitle)
          .setCategory("service")
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
      notificationBuilder = builder;
    }
    return notificationBuilder;
  }

  private void persistCache() {
    // Saves under currentFileName. startSaver ignores an empty name, or a name whose save is
    // already running.
    if (hasUnsavedChanges()) {
      startSaver(currentFileName, cacheMap);
    }
  } // end persistCache

  /**
   * Stores notfound_<name> = true in the private "AudioCacheService" preferences, and requestLoad
   * reads that key to skip such names. Null or empty names are ignored, and apply writes
   * asynchronously.
   */
  private static void markNotFound(Context context, final String fileName) {
    if ((fileName != null) && (fileName.length() > 0)) {
      final SharedPreferences preferences = context.getSharedPreferences(
          "AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null) {
        final SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          String key = "notfound_" + fileName;
          editor.putBoolean(key, true);
          editor.apply();
        }
      }
    }
  }

  private void saveCache(final String fileName) {
    // Whatever file name is given, the map saved is the live cacheMap.
    startSaver(fileName, cacheMap);
  }

  /**
   * With no registered map for fileName, the current map is kept when merge is set (otherwise a new
   * empty map is made), registered and filled later by the loader. Otherwise the registered map is
   * reused, with the current entries merged in only when
   * merge is set and it is a different object. currentFileName always ends up as fileName.
   */
  private void switchCache(final String fileName, final boolean merge) {
    AudioCacheMap newCache = getCacheMap(fileName);
    if (newCache == null) {
      if (!merge || (cacheMap == null)) {
        cacheMap = new AudioCacheMap(deleteListener);
      }
      cacheMap.statusCallback = statusCallback;
      registerCacheMap(fileName, cacheMap);
      // The map registered just above is then filled by the loader, and its LOADED result calls
      // switchCache again for the same name.
      startLoader(fileName);
    } else {
      // Rebinds the listeners to this service, since a registered map may still hold those of an
      // earlier instance, or none after onDestroy.
      newCache.deleteListener = deleteListener;
      newCache.statusCallback = statusCallback;
      if (merge && (cacheMap != null) && (newCache != cacheMap)) {
        newCache.merge(cacheMap);
      }
      cacheMap = newCache;
    }
    currentFileName = fileName;
  }

  private void startSaver(final String fileName, final AudioCacheMap cache) {

    // Skips a null or empty name, a null map, or a name whose save is already awaited. A second
    // request for the same file is dropped, not queued.
    if ((fileName != null) && (fileName.length() > 0) && (cache != null) && !fileName.equals(savingFileName)) {
      Intent saverIntent = new Intent(this, AudioCacheSaver.class);

      // The intent carries only the file name, so the map is registered under that name before the
      // saver starts.
      AudioCacheService.registerCacheMap(fileName, cache);

      saverIntent.putExtra("com.example.musicapp.extra.FILENAME", fileName);

      // Set before starting, so a request for the same name that arrives meanwhile is dropped.
      savingFileName = fileName;

      // On API 26 and later, a service started this way must call startForeground shortly after it
      // starts.
      ContextCompat.startForegroundService(this, saverIntent);
    }
  }

  /**
   * A null map removes the name's entry, and a null or empty name does nothing. ConcurrentHashMap
   * allows reads from other threads while this one writes.
   */
  public static void registerCacheMap(final String fileName, final AudioCacheMap cache) {
    if ((fileName != null) && (fileName.length() > 0)) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if (cacheMaps != null) {
        if (cache != null) {
          cacheMaps.put(fileName, cache);
        } else {
          cacheMaps.remove(fileName);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, when nothing has been registered yet, or when the name
   * has no entry.
   */
  public static AudioCacheMap getCacheMap(final String fileName) {
    AudioCacheMap cache = null;
    if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
      cache = cacheMaps.get(fileName);
    }
    return cache;
  }

  final void startLoader(final String fileName) {

    // Allows one regular load per name at a time: a repeat request for the name in loadingFileName
    // is dropped until a result clears it.
    if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(loadingFileName)) {
      Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
      loaderIntent.putExtra("com.example.musicapp.extra.FILENAME", fileName);

      loadingFileName = fileName;
      startService(loaderIntent);

      // Clears the queued name, so the saver receiver does not start the same load again.
      if (fileName.equals(queuedFileName)) {
        queuedFileName = "";
      }
    }
  } // end startLoader

  /**
   * Asks the loader for another cache file to merge into the current one, using MERGE_AND_DELETE.
   * It does not touch loadingFileName, so it can run beside a regular load, and it skips the
   * current file and any name marked not found.
   */
  public final void requestLoad(final String fileName) {
    if (fileName.length() == 0) {
      return;
    }

    boolean marked = false;
    if (fileName.length() > 0) {
      final SharedPreferences preferences = getSharedPreferences("AudioCacheService",
                                                                 Context.MODE_PRIVATE);
      if (preferences != null) {
        String key = "notfound_" + fileName;
        marked = preferences.getBoolean(key, false);
      }
    }

    // If this file was previously marked as not found, don't bother loading it.
    if (!marked && !fileName.equals(currentFileName)) {
      Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
      loaderIntent.putExtra("com.example.musicapp.extra.FILENAME", fileName);
      loaderIntent.putExtra("com.example.musicapp.extra.MERGE_AND_DELETE", true);

      startService(loaderIntent);
    }
  }

  /**
   * Switches the current cache file; an empty name, or the same name while a map exists, is
   * ignored. The outgoing map is registered and saved under the old name first, so switching back
   * can reuse it from the registry.
   */
  public void setCurrentFile(final String fileName) {
    if (fileName.length() == 0) {
      return;
    }

    if (cacheMap != null) {
      if (fileName.equals(currentFileName)) {
        return;
      }

      if ((currentFileName != null) && (currentFileName.length() > 0)) {
        AudioCacheService.registerCacheMap(currentFileName, cacheMap);
        saveCache(currentFileName);
      }
    }

    // Merges only when there was no previous file, so entries collected before any file was chosen
    // move into the new file, while a named file keeps its own entries. Example: with
    // currentFileName "" and three queued entries, setCurrentFile("a") keeps those three in the
    // map for "a".
    switchCache(fileName, (currentFileName == null) || (currentFileName.length() <= 0));
  }

  /**
   * Like the two setters below, this forwards to the current map and does nothing once onDestroy
   * has cleared it.
   */
  public void setProgress2(final String fileName, final int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(fileName, progress);
    }
  }

  public void setStatus(final String fileName, final CacheItem.CacheState state) {
    if (cacheMap != null) {
      cacheMap.setState(fileName, state);
    }
  }

  public void setDownloaded(final String fileName, final boolean downloaded) {
    if (cacheMap != null) {
      cacheMap.setDownloaded(fileName, downloaded);
    }
  }

  /**
   * The set is created on first use, and adding a URI that is already present leaves it unchanged.
   */
  private void addPendingDownload(final String fileName) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(fileName);
  }

  /**
   * Returns false for null, and when no download is pending.
   */
  final boolean isPending(final String fileName) {
    return (pendingDownloads != null) && (fileName != null) && pendingDownloads.contains(fileName);
  }

  public boolean download(final String fileName) {
    return queueDownload(fileName, false, false, null);
  }

  /**
   * Returns true when the URI is already pending, is already cached with its file on disk and
   * overwriteExisting is unset (the state becomes READY and ALREADY_IN_CACHE is broadcast), or a
   * download was started. Returns false with no map, an empty URI, or caching disabled. A cached
   * entry whose file is gone is downloaded again.
   */
  public boolean queueDownload(final String fileName, boolean overwriteExisting, boolean autoplay,
                               PendingIntent intent) {
    Notification notification;

    // Checked before anything else, so a second request for a running download changes nothing and
    // starts no second download.
    if (isPending(fileName)) {
      return true;
    }

    if ((cacheMap != null) && (fileName != null) && (fileName.length() > 0)) {
      if (!overwriteExisting && cacheMap.isDownloaded(fileName)) {
        String existingPath = cacheMap.getPath(fileName);
        File file = new File(existingPath);
        if (file.exists()) {
          // Already downloaded: no need to download it again.
          cacheMap.setState(fileName, CacheItem.CacheState.READY);
          Intent inCache = new Intent();
          inCache.setAction("com.example.musicapp.AudioCache.broadcast.ALREADY_IN_CACHE");
          inCache.addCategory(Intent.CATEGORY_DEFAULT);
          inCache.putExtra("com.example.musicapp.extra.FROM_URI", fileName);
          inCache.putExtra("com.example.musicapp.extra.TO_PATH", existingPath);
          broadcaster.sendBroadcast(inCache);
          return true;
        }
      }

      // Going foreground with the notification before the download starts keeps the service
      // running while it works. The increment is undone by the downloaded, cancelled or error
      // handlers.
      if (CachePrefs.isCacheEnabled()) {
        notification = getNotificationBuilder()
            .setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        cacheMap.setState(fileName, CacheItem.CacheState.QUEUED);

        // Creates the cache folder if it is missing, then stores the new target path in the entry
        // before the downloader is told to write there.
        File directory = new File(cacheMap.getDirectory());
        directory.mkdirs();
        String path = cacheMap.createPath(fileName);
        cacheMap.setPath(fileName, path);

        Intent intentServiceIntent = new Intent(this, FileDownloader.class);

        intentServiceIntent.putExtra("com.example.musicapp.extra.FROM_URI", fileName);
        intentServiceIntent.putExtra("com.example.musicapp.extra.TO_PATH", cacheMap.getPath(fileName));
        intentServiceIntent.putExtra("com.example.musicapp.extra.ACCEPT_HEADER", "audio/*");
        intentServiceIntent.putExtra("com.example.musicapp.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file that was current when it started, so the result
        // handlers can tell whether it still belongs to the current map.
        intentServiceIntent.putExtra("com.example.musicapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intentServiceIntent.putExtra("com.example.musicapp.extra.TIMESTAMP", System.currentTimeMillis());
        if (intent != null) {
          intentServiceIntent.putExtra("com.example.musicapp.extra.AUTOPLAY_INTENT", intent);
        }
        intentServiceIntent.putExtra("com.example.musicapp.extra.OVERWRITE", overwriteExisting);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intentServiceIntent.putStringArrayListExtra("com.example.musicapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(intentServiceIntent);

        // Recorded only after the start call; result handlers use it to decide whether to release
        // the foreground count.
        addPendingDownload(fileName);
        return true;
      }
    }
    return false;
  }

  /**
   * Only QUEUED or DOWNLOADING entries are cancelled. The entry becomes CANCELLED later, when
   * FileDownloader reports back.
   */
  public void cancelDownload(final String fileName) {
    if ((cacheMap != null) && (fileName != null) && (fileName.length() > 0)) {
      CacheItem.CacheState state = cacheMap.getState(fileName);
      if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
        Context context = getApplicationContext();
        Intent intentServiceIntent = new Intent("com.example.musicapp.FileDownloader.action.CANCEL", null,
                                                context, FileDownloader.class);
        intentServiceIntent.putExtra("com.example.musicapp.extra.FROM_URI", fileName);
        intentServiceIntent.putExtra("com.example.musicapp.extra.TIMESTAMP", System.currentTimeMillis());
        intentServiceIntent.putExtra("com.example.musicapp.extra.AUDIO_CACHE_FILENAME", currentFileName);

        startService(intentServiceIntent);
      }
    }
  }

  /**
   * Returns false with no map, an empty name, caching disabled, or an entry not marked downloaded.
   * Otherwise it returns true, even when the path is empty and nothing changes.
   */
  public boolean deleteCachedFile(final String fileName) {
    if ((cacheMap == null) || (fileName == null) || (fileName.length() == 0) || !CachePrefs.isCacheEnabled()) {
      return false;
    }

    if (cacheMap.isDownloaded(fileName)) {
      final String path = cacheMap.getPath(fileName);
      if ((path != null) && (path.length() > 0)) {
        File file = new File(path);
        if (file.exists()) {
          // Deletion runs asynchronously. On success, the entry is reset and DELETED is broadcast;
          // otherwise an ERROR message names the path.
          FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
              if (success) {
                // Checked again because the service may have been destroyed before the deletion
                // finished.
                if (cacheMap != null) {
                  cacheMap.setDownloaded(fileName, false);
                  cacheMap.setState(fileName, CacheItem.CacheState.READY);
                }
                broadcastDeleted(fileName, path);
              } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
              }
            }
          });
          deleter.execute(path);
          return true;
        } else {
          // The file is already gone, so the entry is reset at once and nothing is broadcast.
          cacheMap.setDownloaded(fileName, false);
          cacheMap.setState(fileName, CacheItem.CacheState.READY);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Performs the same test as isDownloaded.
   */
  public boolean hasCacheEntry(final String fileName) {
    if (cacheMap != null) {
      return cacheMap.isDownloaded(fileName);
    }
    return false;
  }

  public boolean isDownloaded(final String fileName) {
    if (cacheMap != null) {
      return cacheMap.isDownloaded(fileName);
    }
    return false;
  }

  /**
   * Returns CacheItem.empty() instead of null when no map is set.
   */
  public CacheItem getCacheItem(final String fileName) {
    if (cacheMap != null) {
      return cacheMap.getItem(fileName);
    }
    return CacheItem.empty();
  }

  public String getCachePath(final String fileName) {
    if (cacheMap != null) {
      return cacheMap.getPath(fileName);
    }
    return "";
  }

  /**
   * Sends a generic error with an empty FILE extra and no message.
   */
  final void broadcastError() {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.musicapp.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.musicapp.extra.FILE", "");

    broadcaster.sendBroadcast(broadcastIntent);
  }

  final void broadcastErrorMessage(final String fileName, final String errorMessage) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.musicapp.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.musicapp.extra.ERROR_MESSAGE", errorMessage);
    broadcastIntent.putExtra("com.example.musicapp.extra.FILE", fileName);

    broadcaster.sendBroadcast(broadcastIntent);
  } // end broadcastErrorMessage

  /**
   * Unlike the error broadcasts, this one puts the name in the FILENAME extra.
   */
  final void broadcastCancelled(final String fileName) {
    Intent cancelled = new Intent();
    cancelled.setAction("com.example.musicapp.AudioCache.broadcast.CANCELLED");
    cancelled.addCategory(Intent.CATEGORY_DEFAULT);
    cancelled.putExtra("com.example.musicapp.extra.FILENAME", fileName);

    broadcaster.sendBroadcast(cancelled);
  }

  final void broadcastLoaded(final String fileName) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.musicapp.AudioCache.broadcast.LOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.musicapp.extra.FILENAME", fileName);

    broadcaster.sendBroadcast(broadcastIntent);
  } // broadcastLoaded

  /**
   * DOWNLOADED and DELETED both carry the URI as FROM_URI and the file as TO_PATH.
   */
  final void broadcastDownloaded(final String fileName, final String filePath) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.musicapp.AudioCache.broadcast.DOWNLOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.musicapp.extra.FROM_URI", fileName);
    broadcastIntent.putExtra("com.example.musicapp.extra.TO_PATH", filePath);

    broadcaster.sendBroadcast(broadcastIntent);
  }

  final void broadcastDeleted(final String fileName, final String filePath) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.musicapp.AudioCache.broadcast.DELETED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.musicapp.extra.FROM_URI", fileName);
    broadcastIntent.putExtra("com.example.musicapp.extra.TO_PATH", filePath);

    broadcaster.sendBroadcast(broadcastIntent);
  }

  // Class AudioCacheLoaderReceiver
  public class AudioCacheLoaderReceiver
      extends BroadcastReceiver
  {
    /**
     * A LOADED result with MERGE_AND_DELETE comes from requestLoad and folds another cache file
     * into the current one. Without that flag, the result completes a regular load and is applied
     * only if its file is still the current one.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String broadcastAction = intent.getAction();

      if ("com.example.musicapp.AudioCacheLoader.broadcast.LOADED".equals(broadcastAction)) {
        final String fileName = intent.getStringExtra("com.example.musicapp.extra.FILENAME");

        if ((fileName == null) || (fileName.length() <= 0)) {
          return;
        }
        boolean loadAndMerge = intent.getBooleanExtra("com.example.musicapp.extra.MERGE_AND_DELETE", false);

        if (loadAndMerge) {
          boolean merged = false;
          if ((fileName.length() > 0) && !fileName.equals(currentFileName)) {
            // Without a map registered under this name, nothing is merged and no LOADED is
            // broadcast.
            AudioCacheMap otherCache = AudioCacheService.getCacheMap(fileName);
            if (otherCache != null) {
              otherCache.deleteListener = deleteListener;
              otherCache.statusCallback = statusCallback;

              // The current map's entries are merged into the loaded map, which then replaces the
              // current one.
              if ((otherCache != cacheMap) && (cacheMap != null)) {
                otherCache.merge(cacheMap);
              }
              cacheMap = otherCache;
              // Registered again under the current file, so later saves and lookups find the
              // merged map.
              AudioCacheService.registerCacheMap(currentFileName, cacheMap);

              // Resolves the name inside the app's private files folder. The file is deleted
              // asynchronously and the result is ignored.
              File file = getFileStreamPath(fileName);
              final String path = file.getAbsolutePath();
              if (file.exists()) {
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                  @Override
                  public void onResult(boolean success) {
                    // Nothing to do either way
                  }
                });
                deleter.execute(path);
              }
              // Make note that this file no longer exists so we don't keep trying to load it.
              markNotFound(AudioCacheService.this, fileName);

              // Drop the merged cache from the registry.
              if ((fileName.length() > 0) && (cacheMaps != null)) {
                cacheMaps.remove(fileName);
              }
              merged = true;
            }
          }

          if (merged) {
            // Marks the merged map dirty, so the next persist writes it under the current file.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
          }
        }
        else {
          // If we've already transitioned to a new file, ignore the results of loading the unmerged
          // file.
          if (fileName.equals(currentFileName)) {

            // If a map is now registered under this name, switchCache adopts it and merges in the
            // entries collected while loading. Otherwise it keeps the current map and starts
            // another load.
            switchCache(fileName, true);

            // The queued load is now done.
            if (fileName.equals(queuedFileName)) {
              queuedFileName = "";
            }

            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
            // Cleared so this name can be loaded again later.
            loadingFileName = "";
          }
        }
      } else if ("com.example.musicapp.AudioCacheLoader.broadcast.CANCELLED".equals(broadcastAction)) {
        final String fileName = intent.getStringExtra("com.example.musicapp.extra.FILENAME");

        // Results for any name other than the one loading are ignored.
        if ((fileName != null) && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      } else if ("com.example.musicapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(broadcastAction)) {
        final String fileName = intent.getStringExtra("com.example.musicapp.extra.FILENAME");

        // A missing merge source is marked so requestLoad will not try it again. A missing regular
        // load instead ends with an error broadcast.
        if (intent.getBooleanExtra("com.example.musicapp.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, fileName);
        } else {
          if ((fileName != null) && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      } else if ("com.example.musicapp.AudioCacheLoader.broadcast.ERROR".equals(broadcastAction)) {
        final String fileName = intent.getStringExtra("com.example.musicapp.extra.FILENAME");

        // Errors in merge mode are ignored; regular errors are reported only for the file being
        // loaded.
        if (!intent.getBooleanExtra("com.example.musicapp.extra.MERGE_AND_DELETE", false)) {
          if ((fileName != null) && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  // Class AudioCacheSaverReceiver
  public class AudioCacheSaverReceiver
      extends BroadcastReceiver
  {
    /**
     * Each outcome is acted on only for the name in savingFileName. All three clear it and then
     * start any queued load, so that load waits until the save before it has finished.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String broadcastAction = intent.getAction();

      if ("com.example.musicapp.AudioCacheSaver.broadcast.SAVED".equals(broadcastAction)) {
        final String fileName = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
        if ((fileName != null) && fileName.equals(savingFileName)) {
          // Marks everything changed up to now as saved, so hasUnsavedChanges turns false.
          lastSaveTime = System.currentTimeMillis();
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.example.musicapp.AudioCache.broadcast.SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.example.musicapp.extra.FILENAME", fileName);
          broadcaster.sendBroadcast(broadcastIntent);
          savingFileName = "";
          if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
            startLoader(queuedFileName);
            queuedFileName = "";
          }
        }
      } else if ("com.example.musicapp.AudioCacheSaver.broadcast.CANCELLED".equals(broadcastAction)) {
        final String fileName = intent.getStringExtra("com.example.musicapp.extra.FILENAME");

        if ((fileName != null) && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";
          if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
            startLoader(queuedFileName);
            queuedFileName = "";
          }
        }
      } else if ("com.example.musicapp.AudioCacheSaver.broadcast.ERROR".equals(broadcastAction)) {
        final String fileName = intent.getStringExtra("com.example.musicapp.extra.FILENAME");

        if ((fileName != null) && fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
            startLoader(queuedFileName);
            queuedFileName = "";
          }
        }
      }
    }
  } // end AudioCacheSaverReceiver.onReceive

  // Class AudioCacheUpdaterReceiver
  public class AudioCacheUpdaterReceiver
      extends BroadcastReceiver
  {
    /**
     * Handles results of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with another cache file. These results carry the URI as KEY and the file as PATH.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String broadcastAction = intent.getAction();

      if ("com.example.musicapp.AudioCacheUpdater.broadcast.SAVED".equals(broadcastAction)) {
        final String fileName = intent.getStringExtra("com.example.musicapp.extra.KEY");
        if ((fileName != null) && (fileName.length() > 0)) {
          String filePath = intent.getStringExtra("com.example.musicapp.extra.PATH");

          // The autoplay PendingIntent carried through the updater is sent before pending state is
          // released; a cancelled PendingIntent is ignored.
          if (intent.getBooleanExtra("com.example.musicapp.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = (PendingIntent)intent.
                getParcelableExtra("com.example.musicapp.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // We tried. Nothing to do here.
              }
            }
          }

          // Only a download pending here releases the foreground count; DOWNLOADED is broadcast
          // either way.
          if (isPending(fileName)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fileName);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(fileName, filePath);

            activeDownloads--;
            // Clamped at zero. When no downloads remain, the cache is saved if dirty and the
            // notification is removed.
            if (activeDownloads <= 0) {
              activeDownloads = 0;

              persistCache();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(fileName, filePath);
          }
        }
      } else if ("com.example.musicapp.AudioCacheUpdater.broadcast.CANCELLED".equals(broadcastAction)) {
        final String fileName = intent.getStringExtra("com.example.musicapp.extra.KEY");

        // Cancelled and failed updates only clear pending state and the count; nothing is
        // broadcast.
        if ((fileName != null) && (fileName.length() > 0) && isPending(fileName)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(fileName);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;

            persistCache();
            stopForeground(true);
          }
        }
      } else if ("com.example.musicapp.AudioCacheUpdater.broadcast.ERROR".equals(broadcastAction)) {
        final String fileName = intent.getStringExtra("com.example.musicapp.extra.KEY");

        if ((fileName != null) && (fileName.length() > 0) && isPending(fileName)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(fileName);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;

            persistCache();
            stopForeground(true);
          }
        }
      }
    }
  } // end AudioCacheUpdaterReceiver.onReceive

  // Class FileDownloaderReceiver
  public class FileDownloaderReceiver
      extends BroadcastReceiver
  {
    /**
     * Handles FileDownloader results. A result is applied to the current map when it is local, or
     * when the current map already has the URI marked downloaded.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String broadcastAction = intent.getAction();
      boolean cleanup = false;

      // Check whether the message pertains to the current cache file.
      final String cacheFileName = intent.getStringExtra("com.example.musicapp.extra.AUDIO_CACHE_FILENAME");
      // Compared with currentFileName when the result arrives, so a download started before a file
      // switch counts as foreign.
      final boolean isLocal = (cacheFileName != null) && cacheFileName.equals(currentFileName);
      if ("com.example.musicapp.FileDownloader.broadcast.DOWNLOADING".equals(broadcastAction)) {
        final String fromUri = intent.getStringExtra("com.example.musicapp.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (isLocal || cacheMap.isDownloaded(fromUri)) {
            final String toPath = intent.getStringExtra("com.example.musicapp.extra.TO_PATH");
            cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
            // Marks the entry DOWNLOADING and records the URI as pending; since it is a set, a URI
            // queued here is not added twice.
            addPendingDownload(fromUri);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.musicapp.AudioCache.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.example.musicapp.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.example.musicapp.extra.TO_PATH", toPath);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
      } else if ("com.example.musicapp.FileDownloader.broadcast.DOWNLOADED".equals(broadcastAction)) {
        final String fromUri = intent.getStringExtra("com.example.musicapp.extra.FROM_URI");
        if ((fromUri == null) || (fromUri.length() <= 0)) {
          return;
        }

        if (isLocal || cacheMap.isDownloaded(fromUri)) {
          final String toPath = intent.getStringExtra("com.example.musicapp.extra.TO_PATH");
          cacheMap.setDownloaded(fromUri, true);

          cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

          // The autoplay intent is sent only after the entry has been recorded as downloaded.
          boolean autoplay = intent.getBooleanExtra("com.example.musicapp.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = (PendingIntent)intent.
                getParcelableExtra("com.example.musicapp.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // We tried. Nothing to do here.
              }
            }
          }

          // Must be computed before the URI is removed from pendingDownloads below, or isPending
          // would be false here.
          cleanup = isLocal || isPending(fromUri);

          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          broadcastDownloaded(fromUri, toPath);

          // Only local or pending downloads release the foreground count.
          if (cleanup) {
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              persistCache();
              stopForeground(true);
            }
          }
        }

        // The download belongs to another cache file: let AudioCacheUpdater record it there.
        if (!isLocal) {
          String fileTo = intent.getStringExtra("com.example.musicapp.extra.TO_PATH");
          // Needs a non-empty cache file name, URI and path; otherwise the result for a foreign
          // file is dropped.
          if ((cacheFileName != null) && (cacheFileName.length() > 0) && (fromUri != null) && (fromUri.length() > 0) && (fileTo != null) && (fileTo.length() > 0)) {
            // Copies every extra of the original result, then sets the cache file, KEY and PATH.
            // AudioCacheUpdaterReceiver listens for this updater's result actions.
            Intent service = new Intent("com.example.musicapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
              service.putExtras(intent.getExtras());
            }
            service.putExtra("com.example.musicapp.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            service.putExtra("com.example.musicapp.extra.KEY", fromUri);
            service.putExtra("com.example.musicapp.extra.PATH", fileTo);
            ContextCompat.startForegroundService(AudioCacheService.this, service);
          }
        }
      } else if ("com.example.musicapp.FileDownloader.broadcast.PROGRESS".equals(broadcastAction)) {
        final String fromUri = intent.getStringExtra("com.example.musicapp.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (isLocal || cacheMap.isDownloaded(fromUri)) {
            // Missing extras read as 0.
            long progress = intent.getLongExtra("com.example.musicapp.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.example.musicapp.extra.TOTAL_BYTES", 0);
            String text = "";
            String toPath = intent.getStringExtra("com.example.musicapp.extra.TO_PATH");
            if (toPath != null) {
              final char slash = '/';
              final char backslash = '\\';
              // The notification text is the part after the last separator, preferring '/' over
              // '\\'. Example: "/files/audio_cache/song.mp3" gives "song.mp3", and a path with no
              // separator is shown whole.
              final int slashIndex = toPath.lastIndexOf(slash);
              final int backslashIndex = toPath.lastIndexOf(backslash);
              final int index = (slashIndex >= 0) ? slashIndex :
                                    (backslashIndex >= 0) ? backslashIndex : -1;
              if (index >= 0) {
                text = toPath.substring(index + 1);
              } else {
                text = toPath;
              }
            }
            // setProgress takes int values, so both byte counts are narrowed to int.
            Notification notification = getNotificationBuilder()
                .setContentText(text)
                .setProgress((int)total, (int)progress, false)
                .build();
            // Uses the same id as startForeground, so it updates the foreground notification
            // rather than adding a second one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.example.musicapp.FileDownloader.broadcast.CANCELLED".equals(broadcastAction)) {
        final String fromUri = intent.getStringExtra("com.example.musicapp.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (isLocal || cacheMap.isDownloaded(fromUri)) {
            // Only the state changes here; no AudioCache broadcast is sent for a cancelled
            // download.
            cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

            cleanup = isLocal || isPending(fromUri);

            if (cleanup) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }

              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;

                persistCache();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("com.example.musicapp.FileDownloader.broadcast.ERROR".equals(broadcastAction)) {
        final String fromUri = intent.getStringExtra("com.example.musicapp.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (isLocal || cacheMap.isDownloaded(fromUri)) {
            cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

            cleanup = isLocal || isPending(fromUri);
            String errorMessage = intent.getStringExtra("com.example.musicapp.extra.ERROR_MESSAGE");
            // Forwards the downloader's message when present; otherwise sends a generic error with
            // an empty FILE extra.
            if ((errorMessage != null) && (errorMessage.length() > 0)) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.example.musicapp.AudioCache.broadcast.ERROR");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra("com.example.musicapp.extra.ERROR_MESSAGE", errorMessage);
              broadcastIntent.putExtra("com.example.musicapp.extra.FILE", fromUri);
              broadcaster.sendBroadcast(broadcastIntent);
            } else {
              broadcastError();
            }

            if (cleanup) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }

              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;

                persistCache();
                stopForeground(true);
              }
            }
          }
        }
      }
    } // end AudioCacheService.FileDownloaderReceiver.onReceive

  } // end AudioCacheService.FileDownloaderReceiver

} // end AudioCacheService
