/*
 * Robolectric tests that drive one started AudioCacheService through the binder it returns from
 * onBind, then check its cache state, its bound status listener and the local broadcasts it sends.
 * ServiceHost supplies the start, the broadcast recording and the sending, and each test idles the
 * main looper before asserting so posted work has run. setUp makes a fresh service for every test,
 * and tearDown destroys it and clears the static cache registry and the broadcast manager, so no
 * cache or receiver carries into the next test.
 */
package com.torlelor.FrenchPhrases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URI = "https://example.org/fr/bonjour.mp3";

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        controller = ServiceHost.startAudioCache();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get()
                .onBind(new Intent(ServiceHost.app(), AudioCacheService.class));
        service = binder.getService();
    }

    @After
    public void tearDown() {
        ServiceHost.destroy(controller);
    }

    @Test
    public void startMakesTheChannelAndPassesDownloaderBroadcastsOn() {
        NotificationManager manager = ServiceHost.app().getSystemService(NotificationManager.class);
        assertEquals("Audio cache", manager.getNotificationChannel("audio_cache").getName().toString());

        // The item is put in as QUEUED first, so the downloader's broadcast for the same URI has
        // an entry to move to DOWNLOADING.
        service.setStatus(URI, CacheItem.Status.QUEUED);
        // Recording starts before the send, because a receiver only hears broadcasts made after it
        // is registered.
        List<Intent> downloading = ServiceHost.record("com.torlelor.FrenchPhrases.AudioCache.broadcast.DOWNLOADING");
        ServiceHost.send(new Intent("com.torlelor.FrenchPhrases.FileDownloader.broadcast.DOWNLOADING")
                .putExtra("com.torlelor.FrenchPhrases.extra.FROM_URI", URI)
                .putExtra("com.torlelor.FrenchPhrases.extra.TO_PATH", "/cache/bonjour.mp3"));

        assertEquals(1, downloading.size());
        assertEquals("/cache/bonjour.mp3", downloading.get(0).getStringExtra("com.torlelor.FrenchPhrases.extra.TO_PATH"));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem(URI).status);
    }

    @Test
    public void boundListenerAndBroadcastHearStatusChanges() {
        List<CacheItem.Status> heard = new ArrayList<>();
        service.setStatusListener((uri, status) -> heard.add(status));
        List<Intent> changes = ServiceHost.record("com.torlelor.FrenchPhrases.AudioCache.broadcast.STATUS_CHANGE");

        service.setStatusAndSize(URI, 100, CacheItem.Status.QUEUED);
        // The listener and broadcast assertions follow this idle, so anything the service posts to
        // the main looper is delivered first.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(CacheItem.Status.QUEUED), heard);
        assertEquals("QUEUED", changes.get(0).getStringExtra("com.torlelor.FrenchPhrases.extra.STATUS"));
        assertEquals(URI, changes.get(0).getStringExtra("com.torlelor.FrenchPhrases.extra.FILE"));
    }

    @Test
    public void anItemPastCapacityEvictsTheOldestWithItsFile() throws Exception {
        File file = new File(ServiceHost.app().getFilesDir(), "oldest.mp3");
        assertTrue(file.createNewFile());
        service.setStatus("oldest", CacheItem.Status.READY);
        service.audioCache.setPath("oldest", file.getPath());
        List<Intent> deleted = ServiceHost.record("com.torlelor.FrenchPhrases.AudioCache.broadcast.DELETED");

        // The loop adds exactly the default capacity on top of "oldest", so the cache is one item
        // over; "oldest" must be the one evicted, while URI+0, the first added here, stays
        // tracked.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            service.setStatus(URI + i, CacheItem.Status.READY);
        }
        // The deletion runs at once under the test executor, but its result and the DELETED
        // broadcast wait for this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(service.isTracked("oldest"));
        assertTrue(service.isTracked(URI + 0));
        assertFalse(file.exists());
        assertEquals(file.getPath(), deleted.get(0).getStringExtra("com.torlelor.FrenchPhrases.extra.TO_PATH"));
    }

    @Test
    public void switchingWithMergeKeepsDownloadedItemsOfBothMaps() {
        // The saved map gives "a" a path and a merge flag, and gives "b" a path with no flag.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        saved.setPath("a", "/saved/a");
        saved.setMergeFlag("a", true);
        saved.setPath("b", "/saved/b");
        AudioCacheService.registerCache("saved.dat", saved);
        service.setStatus("a", CacheItem.Status.QUEUED);
        // In memory, "b" carries the merge flag and its own path, and "c" is only in memory.
        service.setMergeFlag("b", true);
        service.audioCache.setPath("b", "/memory/b");
        service.setStatus("c", CacheItem.Status.READY);

        // With merge on, "a" takes the saved path, "b" keeps the in-memory path and still counts
        // as cached, and "c" stays tracked after the switch.
        service.switchCache("saved.dat", true);

        assertEquals("/saved/a", service.getFilePath("a"));
        assertEquals("/memory/b", service.getFilePath("b"));
        assertTrue(service.isCached("b"));
        assertTrue(service.isTracked("c"));
    }
}
