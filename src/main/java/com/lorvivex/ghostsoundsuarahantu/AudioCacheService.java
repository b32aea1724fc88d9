/*
 * Keeps one audio cache map in memory, named by currentFile, and drives background work on it by
 * starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services
 * with intents. It reacts to their results through four local broadcast receivers and rebroadcasts
 * its own AudioCache events. Maps pass between the service and those workers through the static
 * registry keyed by file name, while savingFile and loadingFile keep at most one save and one load
 * per name in flight. Each download that downloadItem starts raises activeDownloads and puts the
 * service in the foreground; each final result for a pending or current key lowers it, and at zero
 * a dirty cache is saved and the foreground ends. Status changes from the active map stamp
 * lastChangeTime, and isDirty compares that with the start of the last completed save.
 */
package com.lorvivex.ghostsoundsuarahantu;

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
 * Works both as a bound service, whose binder wraps this instance, and as a started service driven
 * by action intents in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    public AudioCacheService() {}

    /**
     * Static registry of cache maps by file name, created on first put and shared by all
     * instances. startSaver registers a map here before handing only the file name to the saver,
     * and load results are looked up here by the same name.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    /**
     * Set in onCreate; every receiver is registered on it and every AudioCache event is sent
     * through it, so these broadcasts stay inside the app process.
     */
    LocalBroadcastManager broadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the active map belongs to. It is the default name for SAVE_CACHE and
     * LOAD_CACHE, and downloadItem stamps it on each request so the downloader's results can be
     * matched back to this cache.
     */
    private String currentFile = "";
    /**
     * Name of the save in flight, or empty when none; a second save of the same name is refused
     * and saver results for other names are ignored. It stays null until onCreate registers the
     * saver receiver.
     */
    private String savingFile;
    /**
     * Same role for loads: startLoader refuses the name already loading, and loader CANCELLED,
     * FILE_NOT_FOUND and ERROR results count only when they name it.
     */
    private String loadingFile;
    /**
     * A non-empty name here is loaded once the running save is saved, cancelled or fails, and
     * cleared afterwards; startLoader and a completed load also clear it when they handle that
     * name.
     */
    private String queuedFile = "";
    /**
     * Keys of downloads this service started or saw as DOWNLOADING, kept null rather than empty so
     * isPending only has to check for null; each removal resets it to null once the last key is
     * gone.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads counted since the service went to the foreground. Each end result for a pending or
     * current key lowers it, clamped at zero, and reaching zero saves a dirty cache and calls
     * stopForeground.
     */
    private int activeDownloads;
    /**
     * Built once and reused, so progress updates and each startForeground post the same
     * notification under one id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Time of the last status change, load or merge; compared with lastSaveTime by isDirty.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that finished with SAVED, copied from saveStartTime.
     */
    private long lastSaveTime;
    /**
     * Taken just before startSaver launches the saver service.
     */
    private long saveStartTime;
    /**
     * Registers a cache under a file name, or removes the entry when cache is null; a null or
     * empty name changes nothing. The registry is created lazily on the first call with a usable
     * name.
     */
    public static void putCacheMap(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(file, cache);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Handed to every map this service builds or adopts, so deletions made inside a map are
     * reported as DELETED, or as an ERROR carrying the localized message with the local path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String key, String localPath, boolean result) {
            if (result) {
                broadcastDeleted(key, localPath);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, localPath));
            }
        }    };

    /**
     * Active map, built when the instance is constructed. It must stay declared below
     * deleteCallback: instance field initializers run in textual order, and one may not use a
     * later field by its simple name.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Returns null for a null or empty name, before anything was registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file != null && file.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(file);
        }
        return null;
    }
    /**
     * Optional extra listener that, when set, receives each status change after the broadcast has
     * gone out.
     */
    private StatusListener statusListener;
    /**
     * Attached to the active map. Each change stamps lastChangeTime, which makes isDirty true
     * until a later save completes, then broadcasts STATUS_CHANGE with the state's enum name and
     * the item key.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lorvivex.ghostsoundsuarahantu.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.STATUS", status.name());
            intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.FILE", file);
            broadcaster.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Each bind gets a fresh binder wrapping this instance, through which clients reach the public
     * methods below.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    /**
     * Creates the broadcaster that every other method uses, the notification channel, a real map
     * if none exists, and the four result receivers. The null checks mean each receiver is created
     * and registered at most once per instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 a notification must name an existing channel, so the "audio_cache" channel
        // used by getNotificationBuilder is created here with low importance, no badge, lights or
        // vibration, and hidden from the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing or EMPTY map so the service always starts with a map that carries
        // deleteCallback.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // Without this the active map's state changes would not reach statusCallback, so there
        // would be no STATUS_CHANGE broadcasts and no dirty marking.
        cacheMap.statusListener = statusCallback;
        if (downloaderReceiver == null) {
            // Covers all five FileDownloader results handled by FileDownloaderReceiver.
            IntentFilter downloaderFilter = new IntentFilter("com.lorvivex.ghostsoundsuarahantu.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lorvivex.ghostsoundsuarahantu.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lorvivex.ghostsoundsuarahantu.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lorvivex.ghostsoundsuarahantu.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lorvivex.ghostsoundsuarahantu.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.lorvivex.ghostsoundsuarahantu.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lorvivex.ghostsoundsuarahantu.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lorvivex.ghostsoundsuarahantu.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, saverFilter);
                // A freshly registered receiver starts with no save in flight.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.lorvivex.ghostsoundsuarahantu.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lorvivex.ghostsoundsuarahantu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lorvivex.ghostsoundsuarahantu.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lorvivex.ghostsoundsuarahantu.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            // Results of AudioCacheUpdater, which updates cache files that are not loaded.
            IntentFilter updaterFilter = new IntentFilter("com.lorvivex.ghostsoundsuarahantu.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lorvivex.ghostsoundsuarahantu.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lorvivex.ghostsoundsuarahantu.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result can change state during teardown; the
        // dirty cache is then handed to the saver, whose SAVED result this instance no longer
        // receives.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save only when isDirty and currentFile is non-empty; startSaver registers the
        // map under currentFile first, so the registry keeps it after cacheMap is cleared below.
        saveCurrentCache();
        // Detaching the listener and callback keeps the map, which can outlive the service in the
        // static registry, from calling back into this instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent's action. START_NOT_STICKY tells the system not to recreate the
     * service after it is killed while no commands are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lorvivex.ghostsoundsuarahantu.AudioCache.action.START")) {

        } else if (action.equals("com.lorvivex.ghostsoundsuarahantu.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile; if that is empty too,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED the save is skipped unless a status change or load happened
            // after the start of the last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lorvivex.ghostsoundsuarahantu.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveCache(filename);
            }
        } else if (action.equals("com.lorvivex.ghostsoundsuarahantu.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.FILENAME");
            // Same fallback; startLoader then ignores an empty name or one already loading.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals("com.lorvivex.ghostsoundsuarahantu.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.lorvivex.ghostsoundsuarahantu.AudioCache.action.DOWNLOAD")) {
            // FROM_URI is the item key; the optional AUTOPLAY_INTENT is forwarded to the
            // downloader and fired when the file arrives.
            String key = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lorvivex.ghostsoundsuarahantu.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lorvivex.ghostsoundsuarahantu.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorvivex.ghostsoundsuarahantu.extra.AUTOPLAY_INTENT");
            downloadItem(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.lorvivex.ghostsoundsuarahantu.AudioCache.action.DELETE")) {
            // Deletes the stored file for the key; the outcome arrives later as a DELETED or ERROR
            // broadcast.
            String key = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.FROM_URI");
            deleteItem(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * Records in the private "AudioCacheService" preferences, under "notfound_" plus the name,
     * that a cache file is missing or already merged; mergeCache reads the flag to avoid loading
     * it again. apply writes the change in the background.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Refuses an empty name, a null map, or a file already being saved. The map is registered
     * under the name before the saver starts because the intent carries only the file name;
     * ContextCompat uses startForegroundService from API 26 and plain startService below.
     */
    private void startSaver(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(file, cache);
            intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.FILENAME", file);
            savingFile = file;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the active map under currentFile only when isDirty; called after the last download
     * ends and on destroy.
     */
    private void saveCurrentCache() {
        if (isDirty()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * With no cache registered under the name, a new cache, holding the outgoing entries when save
     * is set, is installed and registered at once and a load is started. When the load completes,
     * the in-memory entries are merged into the loaded cache.
     */
    private void switchCache(String file, boolean save) {
        AudioCacheMap newCache = getCacheMap(file);
        if (newCache == null) {
            AudioCacheMap oldCache = cacheMap;
            cacheMap = new AudioCacheMap(deleteCallback);
            if (save && oldCache != null) {
                cacheMap.merge(oldCache);
            }
            cacheMap.statusListener = statusCallback;
            putCacheMap(file, cacheMap);
            startLoader(file);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusCallback;
            if (save) {
                if (cacheMap != null && newCache != cacheMap) {
                    newCache.merge(cacheMap);
                }
            }
            cacheMap = newCache;
        }
        // Set in both branches after the map is chosen, so later loader results for this name pass
        // the currentFile check and new downloads are stamped with it.
        currentFile = file;
    }

    /**
     * The cache counts as dirty while the last change is newer than the start of the last completed
     * save. For example, a change at 1000 ms and a save at 900 ms makes it dirty; a save started at
     * 1200 ms makes it clean again once it finishes.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the builder once on the "audio_cache" channel; it is ongoing, alerts only once and
     * shows no time, and callers fill in the text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the active map under the given name regardless of its dirty state.
     */
    private void saveCache(String file) {
        startSaver(file, cacheMap);
    }

    /**
     * Plain download with no overwrite or autoplay; true when the item is pending, already stored,
     * or a download was started.
     */
    public final boolean queueDownload(String key) {
        return downloadItem(key, false, false, null);
    }

    /**
     * ArraySet ignores duplicates, so a key added by both downloadItem and a DOWNLOADING result
     * appears once and is removed by one result.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Turns FileDownloader results into cache state, AudioCache broadcasts and the download count.
     * An event updates the active map when it was requested for the current file or the key is
     * already in the map; counting depends on the key being pending instead, so a download still
     * ends after the cache has switched.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String referenceFile = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.AUDIO_CACHE_FILENAME");
            // True only when the request carried the same cache name as now; downloadItem stamps
            // currentFile into AUDIO_CACHE_FILENAME, so this turns false after setCurrentCache
            // switches files.
            boolean currentItem = referenceFile != null && referenceFile.equals(currentFile);

            if ("com.lorvivex.ghostsoundsuarahantu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Marks the item DOWNLOADING and records the key as pending so the final
                    // result is counted even if the cache switches meanwhile.
                    if (currentItem || cacheMap.hasItem(key)) {
                        String file = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.TO_PATH");
                        cacheMap.setState(key, CacheItem.State.DOWNLOADING);
                        addPending(key);
                        broadcastDownloading(key, file);
                    }
                }
            }
            if ("com.lorvivex.ghostsoundsuarahantu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentItem || cacheMap.hasItem(key)) {
                        String file = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setState(key, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.lorvivex.ghostsoundsuarahantu.extra.AUTOPLAY", false);
                        // For another cache file, the updater's SAVED result below plays it and
                        // broadcasts DOWNLOADED instead.
                        if (autoplay && currentItem) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorvivex.ghostsoundsuarahantu.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Read before the key is removed from pendingDownloads, because isPending
                        // would be false afterwards and the count would not drop.
                        boolean current = currentItem || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (currentItem) {
                            broadcastDownloaded(key, file);
                        }
                        if (current) {
                            // Two running downloads give activeDownloads 2: the first result
                            // leaves 1 and the service stays in the foreground; the second leaves
                            // 0, saves a dirty cache, and stopForeground(true) also removes the
                            // notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download requested under another cache file, AudioCacheUpdater is
                    // started with all original extras plus file name, key and path, so it can
                    // update that file's stored cache; nothing is sent when any of the three is
                    // empty.
                    if (!currentItem) {
                        // inactive file, update cache while unloaded
                        String to = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.TO_PATH");
                        if (referenceFile != null && !referenceFile.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                to != null && !to.isEmpty()) {
                            Intent serviceIntent = new Intent("com.lorvivex.ghostsoundsuarahantu.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.AUDIO_CACHE_FILENAME", referenceFile);
                            serviceIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.KEY", key);
                            serviceIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
                return;
            }
            if ("com.lorvivex.ghostsoundsuarahantu.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentItem || cacheMap.hasItem(key)) {
                        // Missing byte counts default to 0.
                        long progress = intent.getLongExtra("com.lorvivex.ghostsoundsuarahantu.extra.PROGRESS_BYTES", 0L);
                        long max = intent.getLongExtra("com.lorvivex.ghostsoundsuarahantu.extra.TOTAL_BYTES", 0L);
                        String file = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.TO_PATH");
                        // The notification text is the part after the last slash or, failing that,
                        // the last backslash; for "audio/x/song.mp3" it is "song.mp3", and a path
                        // without separators is used whole.
                        String title = "";
                        if (file != null) {
                            int pos = file.lastIndexOf('/');
                            if (pos < 0)
                                pos = file.lastIndexOf('\\');
                            title = file;
                            if (pos >= 0)
                                title = file.substring(pos + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // Posting under the id passed to startForeground replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.lorvivex.ghostsoundsuarahantu.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentItem || cacheMap.hasItem(key)) {
                        // Only items known to this cache get the CANCELLED state.
                        cacheMap.setState(key, CacheItem.State.CANCELLED);
                    }
                    // A download this service started ends here even when the current cache
                    // has since switched to one without the key.
                    boolean current = currentItem || isPending(key);
                    if (current) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Same count rule as for DOWNLOADED: the last active download ending saves
                        // a dirty cache and leaves the foreground.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.lorvivex.ghostsoundsuarahantu.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A non-empty ERROR_MESSAGE is rebroadcast in the FILE extra of the AudioCache
                    // ERROR event; without one, broadcastError sends FILE empty. broadcastErrorFor
                    // instead puts the key in FILE and the message in ERROR_MESSAGE.
                    if (currentItem || cacheMap.hasItem(key)) {
                        cacheMap.setState(key, CacheItem.State.ERROR);
                        String message = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.lorvivex.ghostsoundsuarahantu.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.FILE", message);
                            broadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // An error ends a pending download just as a cancel does, lowering the count.
                    boolean current = currentItem || isPending(key);
                    if (current) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results only for savingFile. Each of SAVED, CANCELLED and ERROR clears
     * savingFile, so the same name can be saved again, and then starts any queued load. Only SAVED
     * advances lastSaveTime, so after a cancel or error the cache stays dirty and the next save
     * with ONLY_IF_CHANGED still runs.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvivex.ghostsoundsuarahantu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Changes made while the save ran are newer than its start, so they stay dirty.
                    lastSaveTime = saveStartTime;

                    broadcastSaved(file);
                    savingFile = "";
                    // load next file if not null
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
            if ("com.lorvivex.ghostsoundsuarahantu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    // load next file if not null
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
            if ("com.lorvivex.ghostsoundsuarahantu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    // load next file if not null
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
         }
    }

    /**
     * Announces a completed save with its file name.
     */
    private void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.ghostsoundsuarahantu.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Announces a load or merge of the named file, sent after the map it produced is active.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.ghostsoundsuarahantu.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Announces that the running save or load of the named file was cancelled.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.ghostsoundsuarahantu.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when a save, load or
     * download failed without details.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.ghostsoundsuarahantu.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Reports the key and former local path after the stored file is gone.
     */
    final void broadcastDeleted(String key, String localPath) {
        // Add data to the intent, the receiving app will decide
        // what to do with it.
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.ghostsoundsuarahantu.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.FROM_URI", key);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.TO_PATH", localPath);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Reports the key and local path of a finished download.
     */
    final void broadcastDownloaded(String key, String localPath) {
        // Add data to the intent, the receiving app will decide
        // what to do with it.
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.ghostsoundsuarahantu.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.FROM_URI", key);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.TO_PATH", localPath);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Reports the key and target path once a download is running.
     */
    private void broadcastDownloading(String key, String localPath) {
        // Add data to the intent, the receiving app will decide
        // what to do with it.
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.ghostsoundsuarahantu.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.FROM_URI", key);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.TO_PATH", localPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Error tied to one item: the key goes in FILE and the readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String key, String message) {
        // Add data to the intent, the receiving app will decide
        // what to do with it.
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.ghostsoundsuarahantu.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE; the LOADED result then
     * folds it into the active map and deletes it. The file must not be null, and nothing is
     * started for an empty name, the current file, or one flagged in the preferences. Unlike
     * startLoader, it neither sets nor checks loadingFile.
     */
    public final void mergeCache(String file) {
        if (file.length() > 0) {
            boolean found = false;
            SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                // The preference flag is true once the file was reported missing or already
                // merged.
                found = settings.getBoolean("notfound_" + file, false);
            }
            if (!file.equals(currentFile) && !found) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.FILENAME", file);
                intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Handles loader results. A merge result folds another file into the active map; a plain
     * result installs the map for the current file. Plain results for a file that is no longer
     * current, or no longer loading, are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvivex.ghostsoundsuarahantu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // MERGE_AND_DELETE comes back from mergeCache's request and selects the merge
                    // path.
                    boolean merge = intent.getBooleanExtra("com.lorvivex.ghostsoundsuarahantu.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean deleted = false;
                        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                            // The loaded map, registered under its own name, absorbs the active
                            // entries, becomes the active map under currentFile and leaves the
                            // registry; the saved file is deleted and flagged so mergeCache does
                            // not load it again.
                            AudioCacheMap newCache = getCacheMap(file);
                            if (newCache != null) {
                                newCache.deleteCallback = deleteCallback;
                                newCache.statusListener = statusCallback;
                                if (newCache != cacheMap && cacheMap != null) {
                                    newCache.merge(cacheMap);
                                }
                                cacheMap = newCache;
                                putCacheMap(currentFile, cacheMap);
                                File savedFile = getFileStreamPath(file);
                                String path = savedFile.getAbsolutePath();
                                if (savedFile.exists()) {
                                    // The outcome of the deletion is not used.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                                        @Override
                                        public final void onResult(boolean result) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, file);

                                if (file.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(file);
                                }
                                deleted = true;
                            }
                        }
                        // Stamping lastChangeTime makes the merged map dirty, so the next
                        // conditional save writes it under currentFile.
                        if (deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                        return;
                    } else if (file.equals(currentFile)) {
                        switchCache(file, true);
                        if (file.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                }
                return;
            }
            if ("com.lorvivex.ghostsoundsuarahantu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.FILENAME");
                // Only the load in flight is reported cancelled; the active map is unchanged.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
                return;
            }
            // A missing file requested for a merge is flagged so mergeCache skips it later; a
            // missing file for a plain load is reported as a generic error.
            if ("com.lorvivex.ghostsoundsuarahantu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.lorvivex.ghostsoundsuarahantu.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }
            // Merge errors are dropped silently; a plain load's error is reported and frees
            // loadingFile.
            if ("com.lorvivex.ghostsoundsuarahantu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.lorvivex.ghostsoundsuarahantu.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a file unless the name is empty or already loading; loadingFile
     * is set before the start so results can be matched. A queued load of the same name is
     * cleared, as this start replaces it.
     */
    final void startLoader(String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.FILENAME", file);
            loadingFile = file;
            startService(intent);
            if (file.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * after all of them had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles results of AudioCacheUpdater runs started for downloads under another cache file.
     * SAVED fires the autoplay intent and broadcasts DOWNLOADED for the key in both branches; the
     * count drops only for keys still pending, and CANCELLED and ERROR only close that pending
     * count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvivex.ghostsoundsuarahantu.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.KEY");
                if (key != null && key.length() > 0) {
                    String localPath = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.lorvivex.ghostsoundsuarahantu.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorvivex.ghostsoundsuarahantu.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // A pending key is removed and counted down after the broadcast; a key no
                    // longer pending still gets the DOWNLOADED broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, localPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, localPath);
                    }
                }
                return;
            }
            if ("com.lorvivex.ghostsoundsuarahantu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.lorvivex.ghostsoundsuarahantu.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lorvivex.ghostsoundsuarahantu.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Switches the active map to the named file, which must not be null; the same name returns at
     * once. With a named current file, that map is registered and saved under its name, then the
     * new file is switched in without carrying entries over; for current "a" and a call with "b",
     * a save of "a" starts and "b" is adopted from the registry or created and loaded.
     */
    public final void setCurrentCache(String file) {
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFile)) { // no change
                    return;
                }
                // save current if file name is set
                if (currentFile != null && currentFile.length() > 0) {
                    putCacheMap(currentFile, cacheMap);
                    saveCache(currentFile);
                    switchCache(file, false);
                } else {
                    // switch to new cache
                    switchCache(file, true);
                }
            } else {
                // With no map, as after onDestroy, the switch starts from a fresh map.
                switchCache(file, false);
            }
        }
    }

    /**
     * False for a null key or while no download is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public final boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending is reported as accepted without starting a second download or
        // changing the counter. The counter is raised and the service goes to the foreground only
        // when a download starts, since only its result lowers the counter again.
        if (isPending(key)) {
            return true;
        }

        // The result is false when there is no map, the key is empty, or
        // CacheSettings.isAvailable() is false.
        if (cacheMap != null && key != null && key.length() > 0) {
            // Unless overwriting, a stored item whose file still exists is marked READY and
            // reported as ALREADY_IN_CACHE, returning true without a download; a stored item whose
            // file is gone is downloaded again.
            if (!overwrite && cacheMap.isStored(key)) {
                String downloadedFile = cacheMap.getPath(key);
                File file = new File(downloadedFile);
                if (file.exists()) {
                    cacheMap.setState(key, CacheItem.State.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.lorvivex.ghostsoundsuarahantu.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.FROM_URI", key);
                    intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.TO_PATH", downloadedFile);
                    broadcaster.sendBroadcast(intent);
                    return true;
                }
            }
            if (CacheSettings.isAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count rises before startForeground; every start posts the same id, so
                // several downloads share one notification.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setState(key, CacheItem.State.QUEUED);
                // The directory is created and a fresh file name assigned before the intent is
                // built, so TO_PATH already names the new file.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                String file = cacheMap.newFileName(key);
                cacheMap.setFileName(key, file);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.FROM_URI", key);
                intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.AUTOPLAY", autoplay);
                // The current cache name travels with the request and comes back on each result,
                // where FileDownloaderReceiver compares it with currentFile.
                intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.lorvivex.ghostsoundsuarahantu.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // Recorded as pending only after the request is sent; a later DOWNLOADING result
                // adding it again changes nothing.
                addPending(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a cancel only while the item is QUEUED or DOWNLOADING; state and count change later,
     * when the downloader's CANCELLED result arrives.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.State status = cacheMap.getState(key);
            if (status == CacheItem.State.QUEUED || status == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent("com.lorvivex.ghostsoundsuarahantu.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.FROM_URI", key);
                intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lorvivex.ghostsoundsuarahantu.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the map exists, the key is non-empty, settings are available and the
     * item is stored, even if the path is empty or the deletion later fails; otherwise false.
     */
    public final boolean deleteItem(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (CacheSettings.isAvailable() && cacheMap.isStored(key)) {
                String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The callback captures key, path and map, so the result is applied to the
                        // item that was deleted even if the cache changes or the service ends.
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                            @Override
                            public final void onResult(boolean result) {
                                if (result) {
                                    map.setDownloaded(key, false);
                                    map.setState(key, CacheItem.State.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // A stored item whose file is already missing is reset to not downloaded
                        // and READY at once, without a broadcast.
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setState(key, CacheItem.State.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Without a map, returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    public final boolean isItemStored(String key) {
        if (cacheMap != null) {
            return cacheMap.isStored(key);
        }
        return false;
    }

    /**
     * Without a map the path is empty rather than null.
     */
    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final void setItemState(String key, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public final void setItemProgress(String key, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, percent);
        }
    }

    /**
     * Sets the map's downloaded flag for the key; ignored when there is no map.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }
}
