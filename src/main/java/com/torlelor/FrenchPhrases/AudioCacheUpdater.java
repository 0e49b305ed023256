/*
 * Handles only SET_DOWNLOADED; any other action is dropped with no broadcast. It prefers the map
 * registered under the file name, so a loaded index is updated in memory and on disk together.
 * Otherwise it builds a private map from the file and writes that back, leaving every registered
 * map untouched.
 */
package com.torlelor.FrenchPhrases;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: item KEY of the
 * index AUDIO_CACHE_FILENAME gets PATH and is marked DOWNLOADED, and the index is written back.
 * It broadcasts SAVED or ERROR with the request's extras. It is started with
 * startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.torlelor.FrenchPhrases.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.KEY");
            File file = getFileStreamPath(filename);
            String action = "com.torlelor.FrenchPhrases.AudioCacheUpdater.broadcast.SAVED";
            try {
                AudioCacheMap cacheMap = AudioCacheService.getRegisteredCache(filename);
                if (cacheMap == null) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    // A missing file is not an error: the item goes into a fresh map, and write
                    // creates the file.
                    if (file.exists()) {
                        cacheMap.read(file);
                    }
                }
                // Status is set last, so a status listener on a registered map is told only after
                // the path and merge flag are in place.
                cacheMap.setPath(key, intent.getStringExtra("com.torlelor.FrenchPhrases.extra.PATH"));
                cacheMap.setMergeFlag(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                cacheMap.write(file);
            } catch (IOException ex) {
                // A read or write failure ends in ERROR, but an item already changed on a
                // registered map stays changed in memory.
                action = "com.torlelor.FrenchPhrases.AudioCacheUpdater.broadcast.ERROR";
            }
            Intent result = new Intent(action);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // All request extras are copied, so receivers get AUDIO_CACHE_FILENAME, KEY and PATH
            // back.
            result.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }
}
