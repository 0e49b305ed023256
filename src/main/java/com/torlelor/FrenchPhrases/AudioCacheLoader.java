/*
 * Runs on the IntentService worker thread, one request at a time, so loads never overlap here. The
 * outcome reaches receivers only through LocalBroadcastManager. A loaded map becomes visible to
 * other code only through AudioCacheService.registerCache.
 */
package com.torlelor.FrenchPhrases;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name and broadcasts
 * LOADED; FILE_NOT_FOUND or ERROR when it can't. With MERGE_AND_DELETE a file that was marked not
 * found is not read again, and every result carries the flag.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torlelor.FrenchPhrases.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.torlelor.FrenchPhrases.extra.MERGE_AND_DELETE", false);
        File file = getFileStreamPath(filename);
        String action;
        // The existence check comes first, so a missing file never consults the not-found mark.
        if (!file.exists() || (mergeAndDelete && AudioCacheService.isMarkedNotFound(this, filename))) {
            action = "com.torlelor.FrenchPhrases.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            // The map gets no delete callback, and it is registered only after read returns, so a
            // file that fails half way never replaces the registered map.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            try {
                cacheMap.read(file);
                AudioCacheService.registerCache(filename, cacheMap);
                action = "com.torlelor.FrenchPhrases.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException ex) {
                action = "com.torlelor.FrenchPhrases.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.torlelor.FrenchPhrases.extra.FILENAME", filename);
        if (mergeAndDelete) {
            result.putExtra("com.torlelor.FrenchPhrases.extra.MERGE_AND_DELETE", true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
