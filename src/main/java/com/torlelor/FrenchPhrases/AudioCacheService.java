/*
 * Downloads audio files into a cache map, saves and loads that map, and rebroadcasts the results
 * to the rest of the app as AudioCache events. Requests arrive as start intents or as direct calls
 * from bound clients. The service hands the work to the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services, and their local broadcasts come back to four
 * inner receivers. Those receivers update the current map, the pending-download set, the
 * foreground counter and the timestamps that decide whether a save is due. onCreate must run
 * before any command, because it registers the receivers and sets the shared cache directory. A
 * load of a file that is being saved is held in queuedFilename until that save ends.
 */
package com.torlelor.FrenchPhrases;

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
 * Implements CacheStatusHost so a bound client can attach its own status listener through
 * setStatusListener.
 */
public class AudioCacheService extends Service implements CacheStatusHost {
    /**
     * Process-wide registry from cache filename to map, shared by every instance, created on first
     * registerCache and backed by a ConcurrentHashMap. Code that knows only a filename reaches a
     * map through getRegisteredCache.
     */
    private static Map<String, AudioCacheMap> audioCaches = null;

    /**
     * Every item getter, setter and download call works on this map. switchCache and the
     * merge-and-delete load replace it, and onDestroy sets it to null, so each accessor below
     * checks for null first.
     */
    AudioCacheMap audioCache;

    /**
     * Name of the file the current map belongs to. It is the default target for SAVE_CACHE and
     * LOAD_CACHE when the intent has no filename, and it is tagged onto each download so result
     * broadcasts can be matched to the map that started them.
     */
    String currentFilename = "";

    /**
     * lastRequestTime is set on each status change and on each applied load. lastSaveTime is set
     * only when the saver confirms the file that is currently being saved, to savingStartTime, the
     * time that save was started. isSaveNeeded compares the two.
     */
    private long lastRequestTime, lastSaveTime, savingStartTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Incremented once per startForeground call for a download. Each finishing broadcast for a
     * pending or same-file download decrements it, and at zero or below it is clamped to 0, a due
     * save is started and foreground mode ends.
     */
    private int activeDownloads;
    /**
     * Uris whose download was started here or reported as downloading. The set is created lazily
     * and reset to null once emptied, so isPending only has to test for null.
     */
    private Set<String> pendingDownloads;

    LocalBroadcastManager localBroadcastManager;

    /**
     * File a loader or saver run is currently working on, or "" when idle. Result broadcasts for
     * any other name are ignored, and a second start for the same name is skipped.
     */
    private String loadingFilename, savingFilename;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A load requested while that same file was being saved. It is started when the saver reports
     * SAVED, CANCELLED or ERROR.
     */
    private String queuedFilename = "";

    /**
     * Passed to every map this service owns, so deletions done inside a map become DELETED or
     * ERROR broadcasts that carry the item key.
     */
    private AudioCacheMap.CacheDeleteCallback cacheCallback = new AudioCacheMap.CacheDeleteCallback() {

        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Optional outside listener, called after this service has sent its own STATUS_CHANGE
     * broadcast for a change.
     */
    private CacheStatusListener statusListener;

    /**
     * A map exists from construction on, so the accessors have something to work on before
     * onCreate; its status listener is attached only in onCreate.
     */
    public AudioCacheService() {
        audioCache = new AudioCacheMap(getDefaultCapacity(), cacheCallback);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Sets the static directory shared by all maps and the context ConnectivityChecker needs.
        // Both must be in place before any download computes paths or checks the connection.
        AudioCacheMap.cacheDir = new File(getFilesDir(), "audio").getAbsolutePath();
        ConnectivityChecker.context = getApplicationContext();

        // On Android 8 and later a notification needs a channel. This id must match the one in
        // getNotificationBuilder, and the channel is low importance, hidden on the lock screen,
        // with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // A map that is missing or is the shared EMPTY placeholder is replaced, so the current map
        // always has this service's delete callback.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(getDefaultCapacity(), cacheCallback);
        }

        // Attaching the listener makes every status change stamp lastRequestTime and send a
        // STATUS_CHANGE broadcast.
        audioCache.statusListener = cacheStatusListener;

        // Each receiver is registered only while its field is null, so a repeated onCreate
        // registers nothing twice. onDestroy unregisters the receivers and nulls the fields again.
        if (downloaderReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.torlelor.FrenchPhrases.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.torlelor.FrenchPhrases.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.torlelor.FrenchPhrases.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.torlelor.FrenchPhrases.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.torlelor.FrenchPhrases.FileDownloader.broadcast.ERROR");
            // Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists it, so each
            // filter here adds it.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.torlelor.FrenchPhrases.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.torlelor.FrenchPhrases.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.torlelor.FrenchPhrases.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Starting with no save in progress means the first startSaver call is not refused as
            // a duplicate.
            savingFilename = "";
        }

        if (loaderReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.torlelor.FrenchPhrases.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.torlelor.FrenchPhrases.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.torlelor.FrenchPhrases.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.torlelor.FrenchPhrases.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }

        // Receives results from AudioCacheUpdater, which records downloads whose cache file is not
        // the current one.
        if (updaterReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.torlelor.FrenchPhrases.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.torlelor.FrenchPhrases.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.torlelor.FrenchPhrases.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.torlelor.FrenchPhrases.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.torlelor.FrenchPhrases.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.FILENAME");
            // An empty or missing filename falls back to currentFilename. If both are empty,
            // startSaver receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when isSaveNeeded reports a change
            // since the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.torlelor.FrenchPhrases.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isSaveNeeded()) {
                saveCache(filename);
            }
        } else if (action.equals("com.torlelor.FrenchPhrases.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoader itself ignores empty names, a file already loading, and a file being
            // saved, which it queues.
            startLoader(filename);
        } else if (action.equals("com.torlelor.FrenchPhrases.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.torlelor.FrenchPhrases.AudioCache.action.DOWNLOAD")) {
            String downloadUri = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torlelor.FrenchPhrases.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torlelor.FrenchPhrases.extra.AUTOPLAY", false);
            // The PendingIntent travels with the download and is sent when the file arrives, if
            // AUTOPLAY was set.
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.torlelor.FrenchPhrases.extra.AUTOPLAY_INTENT");
            downloadFile(downloadUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.torlelor.FrenchPhrases.AudioCache.action.DELETE")) {
            String downloadUri = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.FROM_URI");
            // The boolean result is dropped here; results reach clients through DELETED and ERROR
            // broadcasts.
            deleteCachedFile(downloadUri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Every download posts the same notification id, so several downloads share one notification
     * while the counter tracks how many are still running.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads ++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map to currentFilename only when a change or a load came after the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startSaver(currentFilename, audioCache);
        }
    }

    /**
     * Starts a save whether or not anything changed; startSaver still refuses empty names and a
     * save already running for that file.
     */
    final void saveCache(String filename) {
        startSaver(filename, audioCache);
    }

    /**
     * Registers the map under the filename before starting the saver, so the map can be reached by
     * that name through getRegisteredCache. savingStartTime is taken before the saver starts, so
     * changes made during the save stay counted: a save started at 2000 plus a change at 2500
     * leaves lastSaveTime at 2000, which is below 2500, so isSaveNeeded stays true.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheMap);
            intent.putExtra("com.torlelor.FrenchPhrases.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();

            // ContextCompat uses startForegroundService on Android 8 and later and plain
            // startService before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            // A load of the file that is being saved waits in queuedFilename until the save ends.
            if (filename.equals(savingFilename)) {
                queuedFilename = filename;
                return;
            }
            // loadingFilename is set so that only this file's LOADED, CANCELLED and error
            // broadcasts are applied.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.torlelor.FrenchPhrases.extra.FILENAME", filename);
            loadingFilename = filename;

            startService(intent);
            // When this load is the one that was queued, the queue is cleared so the load does not
            // run a second time.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * A null map removes the entry for the filename, and an empty or null filename changes
     * nothing.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                audioCaches.put(filename, cacheMap);
            } else {
                audioCaches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getRegisteredCache(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0) {
            if (audioCaches != null) {
                cacheMap = audioCaches.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Makes the map registered under newFilename the current one. If none is registered, a fresh
     * empty map is registered and a load is requested. When this is reached from the LOADED
     * handler, loadingFilename still equals newFilename, so that startLoader call returns without
     * starting another load.
     */
    final void switchCache(String newFilename, boolean merge) {
        AudioCacheMap cacheMap = getRegisteredCache(newFilename);
        if (cacheMap == null) {
            audioCache = new AudioCacheMap(getDefaultCapacity(), cacheCallback);
            audioCache.statusListener = cacheStatusListener;
            registerCache(newFilename, audioCache);
            startLoader(newFilename);
        } else {
            // The registered map is rewired to this service's callbacks. With merge set, items of
            // the previous map are merged into it before it replaces audioCache.
            cacheMap.deleteCallback = cacheCallback;
            cacheMap.statusListener = cacheStatusListener;
            if (merge && audioCache != null && cacheMap != audioCache) {
                cacheMap.mergeFrom(audioCache);
            }
            audioCache = cacheMap;
        }
        // Set last, so currentFilename names the map that audioCache now holds.
        currentFilename = newFilename;
    }

    /**
     * A save is due when a status change or a load came after the last confirmed save. For
     * example, lastSaveTime 1000 and a status change at 1500 gives true; after a SAVED broadcast
     * for a save started at 2000 it gives false until the next change.
     */
    private boolean isSaveNeeded() {
        return lastRequestTime > lastSaveTime;
    }

    /**
     * Only broadcasts naming savingFilename are applied. Each outcome clears savingFilename before
     * it starts the queued load, because startLoader would otherwise see the file as still saving
     * and queue it again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlelor.FrenchPhrases.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The confirmed save time is the moment the save started, not when it ended,
                    // so changes made during the save still make a later save due.
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.torlelor.FrenchPhrases.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.torlelor.FrenchPhrases.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.torlelor.FrenchPhrases.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the same changes still
                    // count as unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.torlelor.FrenchPhrases.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Sends the generic ERROR broadcast with an empty FILE extra and no message.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. A normal load replaces the current map with the loaded one. A
     * MERGE_AND_DELETE load folds the loaded file into the current one instead.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlelor.FrenchPhrases.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete: the loaded file's map takes in the current items, becomes
                    // audioCache and is registered under currentFilename. The loaded file is then
                    // deleted from disk, marked not found and removed from the registry. This path
                    // does not check or clear loadingFilename, and it does nothing when the file
                    // is the current one or has no registered map.
                    if (intent.getBooleanExtra("com.torlelor.FrenchPhrases.extra.MERGE_AND_DELETE", false)) {
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = getRegisteredCache(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteCallback = cacheCallback;
                                cacheMap.statusListener = cacheStatusListener;
                                if (cacheMap != audioCache && audioCache != null) {
                                    cacheMap.mergeFrom(audioCache);
                                }
                                audioCache = cacheMap;
                                registerCache(currentFilename, audioCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously, and its result
                                // is not used.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // result is ignored
                                        }
                                    });
                                    fileDeleter.execute(path);
                                }
                                // The not-found mark is stored in shared preferences, so
                                // isMarkedNotFound reports it for this filename afterwards.
                                markNotFound(AudioCacheService.this, filename);
                                audioCaches.remove(filename);
                                // Stamping lastRequestTime makes the merged map due for saving.
                                lastRequestTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load is applied only while its file is still the one loading. A
                        // LOADED broadcast for any other file changes nothing, and loadingFilename
                        // keeps its value.
                        if (filename.equals(loadingFilename)) {
                            // Merge is true, so any items in the current map are merged into the
                            // loaded map instead of being lost.
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // The new map counts as changed, so the next saveIfChanged writes it
                            // to its file.
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only after switchCache, which relies on the name still being
                            // set.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.torlelor.FrenchPhrases.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.FILENAME");
                // A cancelled load leaves the current map and currentFilename unchanged.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.torlelor.FrenchPhrases.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.FILENAME");
                // For a merge-and-delete load a missing file is only marked not found; no error is
                // broadcast and loadingFilename is left alone.
                if (intent.getBooleanExtra("com.torlelor.FrenchPhrases.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.torlelor.FrenchPhrases.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored entirely; only a normal load of
                // the file in progress reports an error.
                if (!intent.getBooleanExtra("com.torlelor.FrenchPhrases.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * ArraySet keeps each uri once, so adding an already pending uri changes nothing.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False when nothing is pending or the uri is null.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Same as downloadFile without overwrite or autoplay.
     */
    public final boolean enqueueDownload(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Built once and reused, so progress updates change the existing notification. The channel id
     * matches the one created in onCreate.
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
     * This returns true when the uri is already pending, already cached with its file on disk, or
     * when the download was started. It returns false when there is no cache, the uri is null or
     * empty, or the device is offline. Foreground mode starts only when the download is started.
     */
    public final boolean downloadFile(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Checked first, so a repeated request neither starts a second download nor increments the
        // foreground counter again.
        if (isPending(fromUri)) {
            return true;
        }

        if (audioCache != null && fromUri != null && fromUri.length() > 0) {

            // A cached item whose file is missing from disk falls through and is downloaded again.
            if (!overwrite && audioCache.isCached(fromUri)) {
                String toPath = audioCache.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    // Marking the item READY also fires the status listener, which stamps
                    // lastRequestTime and broadcasts STATUS_CHANGE.
                    audioCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // When offline, the method returns false without changing the item's status.
            if (ConnectivityChecker.isOnline()) {

                // QUEUED is set before the download starts, and the item's path is set to the temp
                // path; TO_PATH is then read back through getFilePath.
                audioCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                new File(audioCache.getCacheDir()).mkdirs();

                String tempPath = audioCache.getTempPath(fromUri);
                audioCache.setPath(fromUri, tempPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.torlelor.FrenchPhrases.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.torlelor.FrenchPhrases.extra.TO_PATH", audioCache.getFilePath(fromUri));
                downloadIntent.putExtra("com.torlelor.FrenchPhrases.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.torlelor.FrenchPhrases.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file, so the receiver can tell whether
                // a later result still belongs to the current map.
                downloadIntent.putExtra("com.torlelor.FrenchPhrases.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.torlelor.FrenchPhrases.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.torlelor.FrenchPhrases.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives OVERWRITE false; the overwrite parameter only
                // affects the already-cached check above.
                downloadIntent.putExtra("com.torlelor.FrenchPhrases.extra.OVERWRITE", false);

                // Responses of type text/html are listed as unacceptable for this download.
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                downloadIntent.putStringArrayListExtra("com.torlelor.FrenchPhrases.extra.UNACCEPTABLE_MIME_TYPES", list);

                // The notification has no text until the first PROGRESS broadcast fills in the
                // file name. Foreground mode starts before the downloader, and the uri is marked
                // pending after.
                Notification notification = getNotificationBuilder().setContentText("").build();
                startDownloadForeground(notification);
                startService(downloadIntent);
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * This requires a non-empty uri, a connection and a cached item. It returns true once
     * those hold, even though the file deletion itself finishes later and reports through a
     * broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (audioCache != null && fromUri != null && fromUri.length() > 0
                && ConnectivityChecker.isOnline()
                && audioCache.isCached(fromUri)) {
            // An existing file is deleted asynchronously, and the callback resets the item and
            // sends DELETED or ERROR. A missing file resets the item to READY without any
            // broadcast. The method returns true even when the path is empty.
            final String path = audioCache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // The merge flag is cleared along with the file, so the item no
                                // longer counts as downloaded content.
                                audioCache.setMergeFlag(fromUri, false);
                                audioCache.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDeleter.execute(path);
                } else {
                    audioCache.setMergeFlag(fromUri, false);
                    audioCache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Listener installed on every map this service owns. Each status change stamps
     * lastRequestTime, so isSaveNeeded becomes true, then broadcasts STATUS_CHANGE with the status
     * name and uri, then forwards to the outside listener.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            lastRequestTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.torlelor.FrenchPhrases.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.torlelor.FrenchPhrases.extra.STATUS", status.name());
            intent.putExtra("com.torlelor.FrenchPhrases.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Replaces any previous listener; passing null removes it.
     */
    @Override
    public void setStatusListener(CacheStatusListener listener) {
        statusListener = listener;
    }

    /**
     * This and the accessors below delegate to the current map. After onDestroy, when audioCache
     * is null, they return an empty string, CacheItem.empty() or false, or do nothing.
     */
    public final String getAudioCacheDir() {
        if (audioCache != null) {
            return audioCache.getCacheDir();
        }
        return "";
    }

    public final CacheItem getCacheItem(String fromUri) {
        if (audioCache != null) {
            return audioCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {
        if (audioCache != null) {
            return audioCache.isTracked(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (audioCache != null) {
            return audioCache.isCached(fromUri);
        }
        return false;
    }

    public final void setMergeFlag(String fromUri, boolean merge) {
        if (audioCache != null) {
            audioCache.setMergeFlag(fromUri, merge);
        }
    }

    public final void setItemSize(String fromUri, int size) {
        if (audioCache != null) {
            audioCache.setItemSize(fromUri, size);
        }
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (audioCache != null) {
            audioCache.setStatus(fromUri, status);
        }
    }

    public final void setStatusAndSize(String fromUri, int size, CacheItem.Status status) {
        if (audioCache != null) {
            audioCache.setStatusAndSize(fromUri, size, status);
        }
    }

    public final String getFilePath(String fromUri) {
        if (audioCache != null) {
            return audioCache.getFilePath(fromUri);
        }
        return "";
    }

    public final String getItemName(String fromUri) {
        if (audioCache != null) {
            return audioCache.getItemName(fromUri);
        }
        return "";
    }

    /**
     * Applies downloader broadcasts. samefile is true when the download was tagged with the
     * current cache file. A result is also applied to the current map when the map tracks the uri,
     * which covers downloads started before a cache switch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.AUDIO_CACHE_FILENAME");
            boolean samefile = (filename != null) && (filename.equals(currentFilename));

            if ("com.torlelor.FrenchPhrases.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marking the uri pending here lets a download that this instance did not
                    // start count down the counter when it finishes.
                    if (samefile || audioCache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.TO_PATH");
                        audioCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.torlelor.FrenchPhrases.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.torlelor.FrenchPhrases.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.torlelor.FrenchPhrases.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.torlelor.FrenchPhrases.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (samefile || audioCache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.TO_PATH");
                        // The merge flag is set before the status, so listeners that react to
                        // DOWNLOADED already see the flag.
                        audioCache.setMergeFlag(fromUri, true);
                        audioCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.torlelor.FrenchPhrases.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.torlelor.FrenchPhrases.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent only means nothing is played; the
                                    // download result is still applied.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Computed before the uri is removed, because removing it makes isPending
                        // false.
                        boolean updatePending = samefile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // At zero or below, the counter is clamped to 0, any due save runs, and
                        // stopForeground(true) also removes the notification.
                        if (updatePending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // a download for another cache file is recorded by AudioCacheUpdater
                    if (!samefile) {
                        // Runs even when the current map already took the result above. The
                        // updater gets all of the downloader's extras plus the cache filename, KEY
                        // and PATH, but only when all three are non-empty.
                        String toPath = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent updateIntent = new Intent("com.torlelor.FrenchPhrases.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);
                                    updateIntent.putExtras(intent.getExtras());
                                    updateIntent.putExtra("com.torlelor.FrenchPhrases.extra.AUDIO_CACHE_FILENAME", filename);
                                    updateIntent.putExtra("com.torlelor.FrenchPhrases.extra.KEY", fromUri);
                                    updateIntent.putExtra("com.torlelor.FrenchPhrases.extra.PATH", toPath);

                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            }
            // Shows the file name from TO_PATH, trying '/' and then '\\'. For example,
            // "/data/audio/a.mp3" gives index 11 and text "a.mp3"; a path with neither separator
            // is shown whole. The byte counts are cast to int for the progress bar.
            if ("com.torlelor.FrenchPhrases.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (samefile || audioCache.isTracked(fromUri)) {
                        long progress = intent.getLongExtra("com.torlelor.FrenchPhrases.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.torlelor.FrenchPhrases.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.TO_PATH");
                        String filenameText = "";
                        if (toPath != null) {
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filenameText = toPath.substring(index + 1);
                            } else {
                                filenameText = toPath;
                            }
                        }
                        NotificationCompat.Builder nBuilder = getNotificationBuilder();
                        nBuilder.setContentText(filenameText)
                                .setProgress((int)total, (int)progress, false);

                        // Uses the foreground notification's id, so the progress replaces that
                        // notification instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, nBuilder.build());
                    }
                }
            }
            // The status becomes CANCELLED for any tracked uri, but the counter is only
            // decremented for same-file or pending downloads.
            if ("com.torlelor.FrenchPhrases.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (samefile || audioCache.isTracked(fromUri)) {
                        audioCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (samefile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.torlelor.FrenchPhrases.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (samefile || audioCache.isTracked(fromUri)) {
                        audioCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        // Sends the downloader's message when there is one, and otherwise the
                        // generic error broadcast with an empty FILE extra.
                        String error = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            broadcastErrorMessage(fromUri, error);
                        } else {
                            broadcastError();
                        }
                        if (samefile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // later binds are delivered to onRebind
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        if (audioCache != null) {
            audioCache.statusListener = null;
            audioCache.deleteCallback = null;
        }
        audioCache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Also sent by the updater receiver, so clients see the same DOWNLOADED event whichever path
     * recorded the file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.FrenchPhrases.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.FrenchPhrases.extra.FROM_URI", fromUri);
        intent.putExtra("com.torlelor.FrenchPhrases.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.FrenchPhrases.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.FrenchPhrases.extra.FROM_URI", fromUri);
        intent.putExtra("com.torlelor.FrenchPhrases.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries only the filename; clients read items through the service afterwards.
     */
    final void broadcastLoaded(String newFilename) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.FrenchPhrases.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.FrenchPhrases.extra.FILENAME", newFilename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.FrenchPhrases.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.FrenchPhrases.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.FrenchPhrases.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.FrenchPhrases.extra.FROM_URI", fromUri);
        intent.putExtra("com.torlelor.FrenchPhrases.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sends an ERROR broadcast with an empty FILE extra and no message, for failures that name no
     * item.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.torlelor.FrenchPhrases.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.torlelor.FrenchPhrases.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }
    /**
     * Sends the same ERROR action, but with the item's uri and a readable message.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.torlelor.FrenchPhrases.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.torlelor.FrenchPhrases.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.torlelor.FrenchPhrases.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Capacity argument given to every new AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }
    /**
     * Stores "notfound_" plus the filename as true in a preferences file named after this class.
     * apply writes the change asynchronously, and a null or empty filename is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * filename must not be null, since its length is read directly; an empty name gives false
     * without reading preferences.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Handles the updater's results for downloads tagged with another cache file. SAVED fires
     * autoplay and always broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR count the download
     * down only when this instance had it pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlelor.FrenchPhrases.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.PATH");
                    if (intent.getBooleanExtra("com.torlelor.FrenchPhrases.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.torlelor.FrenchPhrases.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Like a finished same-file download: the uri is removed from the pending set
                    // and the counter is decremented, and at zero a due save runs and foreground
                    // ends.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.torlelor.FrenchPhrases.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // A cancelled update sends no broadcast; only a pending uri releases its share
                    // of foreground mode.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.torlelor.FrenchPhrases.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Errors from the updater are not rebroadcast; a pending uri only gives back
                    // its foreground count.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
