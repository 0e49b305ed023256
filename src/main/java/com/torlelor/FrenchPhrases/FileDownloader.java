/*
 * Streams an HTTP response into a local file on the IntentService worker thread and reports its
 * progress through local broadcasts. Every result intent is built by result(), which copies all
 * the request extras, so receivers can match a broadcast to its request by FROM_URI or TO_PATH.
 * The connection is disconnected in finally on success, failure and early return alike.
 */
package com.torlelor.FrenchPhrases;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED or ERROR, each with the request's extras.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.torlelor.FrenchPhrases.extra.TO_PATH"));
        // Without OVERWRITE an existing file counts as done: DOWNLOADED goes out with no
        // DOWNLOADING and no network access.
        if (!intent.getBooleanExtra("com.torlelor.FrenchPhrases.extra.OVERWRITE", false) && file.exists()) {
            broadcast(result(intent, "com.torlelor.FrenchPhrases.FileDownloader.broadcast.DOWNLOADED"));
            return;
        }
        broadcast(result(intent, "com.torlelor.FrenchPhrases.FileDownloader.broadcast.DOWNLOADING"));
        HttpURLConnection connection = null;
        String error;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.torlelor.FrenchPhrases.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.torlelor.FrenchPhrases.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.torlelor.FrenchPhrases.extra.UNACCEPTABLE_MIME_TYPES");
            // Integer division keeps the hundreds digit, so 404 gives 4 and becomes "404 Not
            // Found", while 200 and 204 both pass.
            if (code / 100 != 2) {
                error = code + " " + connection.getResponseMessage();
            } else if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                error = "Unacceptable content type " + type;
            } else {
                // This is -1 when the server sends no length, and that -1 is passed on as
                // TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long progress = 0;
                // The output file is opened only here, so the status and content type errors above
                // create no file.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // One PROGRESS goes out per chunk, carrying the running total: a 20000-byte
                    // body read in full buffers reports 8192, 16384 and 20000.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        progress += count;
                        Intent progressIntent = result(intent, "com.torlelor.FrenchPhrases.FileDownloader.broadcast.PROGRESS");
                        progressIntent.putExtra("com.torlelor.FrenchPhrases.extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra("com.torlelor.FrenchPhrases.extra.TOTAL_BYTES", total);
                        broadcast(progressIntent);
                    }
                }
                broadcast(result(intent, "com.torlelor.FrenchPhrases.FileDownloader.broadcast.DOWNLOADED"));
                return;
            }
        } catch (IOException ex) {
            // The partial file is removed so that a later request without OVERWRITE does not take
            // it for a finished download.
            file.delete();
            error = ex.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        Intent errorIntent = result(intent, "com.torlelor.FrenchPhrases.FileDownloader.broadcast.ERROR");
        errorIntent.putExtra("com.torlelor.FrenchPhrases.extra.ERROR_MESSAGE", error);
        broadcast(errorIntent);
    }

    private static Intent result(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
