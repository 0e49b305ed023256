/*
 * Drives AudioCacheService through its DOWNLOAD and DELETE commands against a real HTTP server on
 * the loopback address, and checks files, item status, notifications and local broadcasts. Each
 * test gets a fresh server and a fresh service. download() issues the command and then calls
 * ServiceHost.runStartedServices before the assertions read any result.
 */
package com.torlelor.FrenchPhrases;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which uri() reads back, so the tests need no
        // fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // page.mp3 is served as text/html with a normal body, so only the content type check
            // can reject it; every other path is served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html" : "audio/mpeg");
            if (path.endsWith("missing.mp3")) {
                // A length of -1 means no body, so missing.mp3 gets a bare 404.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The fixed length lets the downloader see a known TOTAL_BYTES.
                exchange.sendResponseHeaders(200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(AUDIO);
                }
            }
            exchange.close();
        });
        server.start();
        controller = ServiceHost.startAudioCache();
        service = controller.get();
    }

    @After
    public void tearDown() {
        ServiceHost.destroy(controller);
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/fr/" + name;
    }

    private void download(String uri, PendingIntent autoplayIntent) {
        controller.withIntent(new Intent("com.torlelor.FrenchPhrases.AudioCache.action.DOWNLOAD")
                .putExtra("com.torlelor.FrenchPhrases.extra.FROM_URI", uri)
                .putExtra("com.torlelor.FrenchPhrases.extra.AUTOPLAY", autoplayIntent != null)
                .putExtra("com.torlelor.FrenchPhrases.extra.AUTOPLAY_INTENT", autoplayIntent)).startCommand(0, 2);
        ServiceHost.runStartedServices();
    }

    @Test
    public void downloadWritesTheFileAndASecondRequestFindsItInTheCache() throws Exception {
        String uri = uri("bonjour.mp3");
        NotificationManager manager = ServiceHost.app().getSystemService(NotificationManager.class);
        List<String> shown = new ArrayList<>();
        // Registered on PROGRESS so that the notification text is sampled while the download is
        // still running, not after it ends.
        LocalBroadcastManager.getInstance(ServiceHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
                shown.add(notification.extras.getString(Notification.EXTRA_TEXT));
            }
        }, ServiceHost.filter("com.torlelor.FrenchPhrases.FileDownloader.broadcast.PROGRESS"));
        List<Intent> results = ServiceHost.record("com.torlelor.FrenchPhrases.AudioCache.broadcast.DOWNLOADED",
                "com.torlelor.FrenchPhrases.AudioCache.broadcast.ALREADY_IN_CACHE");
        // The test later expects this broadcast to be the first one the app sends, which shows
        // that autoplay fired.
        PendingIntent autoplay = PendingIntent.getBroadcast(ServiceHost.app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        download(uri, autoplay);

        // DOWNLOADED comes first, because ALREADY_IN_CACHE can only follow a finished download.
        String path = results.get(0).getStringExtra("com.torlelor.FrenchPhrases.extra.TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        assertTrue(service.isCached(uri));
        assertTrue(shown.get(0).endsWith("bonjour.mp3"));
        // No foreground notification may remain once the download has ended.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("test.AUTOPLAY", shadowOf(ServiceHost.app()).getBroadcastIntents().get(0).getAction());

        // The same uri again, now without autoplay, must be answered from the cache and leave the
        // item READY.
        download(uri, null);

        assertEquals("com.torlelor.FrenchPhrases.AudioCache.broadcast.ALREADY_IN_CACHE", results.get(1).getAction());
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void anErrorStatusOrAnHtmlAnswerEndsInError() {
        List<Intent> errors = ServiceHost.record("com.torlelor.FrenchPhrases.AudioCache.broadcast.ERROR");

        download(uri("missing.mp3"), null);
        download(uri("page.mp3"), null);

        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri("missing.mp3")).status);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri("page.mp3")).status);
        // The message comes from the HTTP code followed by the server's reason phrase.
        assertTrue(errors.get(0).getStringExtra("com.torlelor.FrenchPhrases.extra.ERROR_MESSAGE").contains("404 Not Found"));
        assertTrue(errors.get(1).getStringExtra("com.torlelor.FrenchPhrases.extra.ERROR_MESSAGE").contains("text/html"));
        // The rejected answer must leave no file at the item's path.
        assertFalse(new File(service.getFilePath(uri("page.mp3"))).exists());
    }

    @Test
    public void offlineDownloadIsRefusedWithoutForeground() {
        ConnectivityManager connectivity = ServiceHost.app().getSystemService(ConnectivityManager.class);
        // With no active network info, ConnectivityChecker.isOnline reports offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // The refusal must come before the service goes foreground.
        assertFalse(service.downloadFile(uri("bonjour.mp3"), false, false, null));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = uri("bonjour.mp3");
        File file = new File(ServiceHost.app().getFilesDir(), "bonjour.mp3");
        // The file, the item's path and its merge flag are set by hand, so DELETE is tested
        // without any download.
        assertTrue(file.createNewFile());
        service.audioCache.setPath(uri, file.getPath());
        service.setMergeFlag(uri, true);
        List<Intent> deleted = ServiceHost.record("com.torlelor.FrenchPhrases.AudioCache.broadcast.DELETED");

        controller.withIntent(new Intent("com.torlelor.FrenchPhrases.AudioCache.action.DELETE")
                .putExtra("com.torlelor.FrenchPhrases.extra.FROM_URI", uri)).startCommand(0, 2);
        ServiceHost.runStartedServices();

        assertFalse(file.exists());
        assertEquals(file.getPath(), deleted.get(0).getStringExtra("com.torlelor.FrenchPhrases.extra.TO_PATH"));
        // Deleting must also clear the merge flag, which is what isCached reports.
        assertFalse(service.isCached(uri));
    }
}
