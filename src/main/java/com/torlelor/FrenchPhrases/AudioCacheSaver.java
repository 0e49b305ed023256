/*
 * Runs as a foreground IntentService that turns each save request into one AudioCacheMap.write of
 * the map AudioCacheService registered under that file name. The file therefore reflects the map
 * as it stands when the worker thread reaches the request.
 */
package com.torlelor.FrenchPhrases;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files dir, one request at a
 * time, and broadcasts SAVED or ERROR with FILENAME. It is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start, before the request is queued, which a service
        // started with startForegroundService has to do promptly; the notification uses channel
        // audio_cache.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.FILENAME");
        String action = "com.torlelor.FrenchPhrases.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cacheMap = AudioCacheService.getRegisteredCache(filename);
        // With no registered map there is nothing to write, so ERROR goes out without touching the
        // file.
        if (cacheMap != null) {
            try {
                cacheMap.write(getFileStreamPath(filename));
                action = "com.torlelor.FrenchPhrases.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ex) {
                // reported as ERROR
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.torlelor.FrenchPhrases.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
