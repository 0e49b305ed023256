/*
 * Checks how AudioCacheService saves, loads, merges and updates its index files. The tests read
 * and write those files directly through AudioCacheMap, so the file format itself is what the
 * service and the tests share. The example.org uri is never fetched; it serves only as a key. Each
 * test starts a fresh service and destroys it afterwards.
 */
package com.torlelor.FrenchPhrases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private static final String URI = "https://example.org/fr/bonjour.mp3";

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        controller = ServiceHost.startAudioCache();
        service = controller.get();
    }

    @After
    public void tearDown() {
        ServiceHost.destroy(controller);
    }

    private void command(String action, String filename) {
        controller.withIntent(new Intent(action)
                .putExtra("com.torlelor.FrenchPhrases.extra.FILENAME", filename)).startCommand(0, 2);
    }

    /**
     * read throws when the file is missing, so any call to this helper expects the file to exist.
     */
    private static AudioCacheMap readIndex(String filename) throws Exception {
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        cacheMap.read(ServiceHost.app().getFileStreamPath(filename));
        return cacheMap;
    }

    /**
     * Writes one item with its path and merge flag set, status READY and size 0, so isCached is
     * true once the file is loaded.
     */
    private static void writeIndex(String filename, String key, String path) throws Exception {
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        cacheMap.setPath(key, path);
        cacheMap.setMergeFlag(key, true);
        cacheMap.write(ServiceHost.app().getFileStreamPath(filename));
    }

    @Test
    public void saveWritesTheIndexAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
        List<Intent> saved = ServiceHost.record("com.torlelor.FrenchPhrases.AudioCache.broadcast.SAVED");
        // QUEUED gives the saved file something to show, and readIndex below checks that it came
        // through.
        service.setStatus(URI, CacheItem.Status.QUEUED);

        command("com.torlelor.FrenchPhrases.AudioCache.action.SAVE_CACHE", "index.dat");
        ServiceHost.runStartedServices();

        assertEquals("index.dat", saved.get(0).getStringExtra("com.torlelor.FrenchPhrases.extra.FILENAME"));
        assertEquals(CacheItem.Status.QUEUED, readIndex("index.dat").getItem(URI).status);

        controller.withIntent(new Intent("com.torlelor.FrenchPhrases.AudioCache.action.SAVE_CACHE")
                .putExtra("com.torlelor.FrenchPhrases.extra.FILENAME", "index.dat")
                .putExtra("com.torlelor.FrenchPhrases.extra.ONLY_IF_CHANGED", true)).startCommand(0, 3);
        assertNull(shadowOf(ServiceHost.app()).getNextStartedService());
    }

    @Test
    public void loadOnANewServiceBringsTheItemsBackOrReportsAMissingFile() throws Exception {
        writeIndex("index.dat", URI, "/cache/bonjour.mp3");
        List<Intent> results = ServiceHost.record("com.torlelor.FrenchPhrases.AudioCache.broadcast.LOADED",
                "com.torlelor.FrenchPhrases.AudioCache.broadcast.ERROR");

        command("com.torlelor.FrenchPhrases.AudioCache.action.LOAD_CACHE", "index.dat");
        ServiceHost.runStartedServices();
        // Loading a file that does not exist must end in ERROR rather than LOADED.
        command("com.torlelor.FrenchPhrases.AudioCache.action.LOAD_CACHE", "missing.dat");
        ServiceHost.runStartedServices();

        assertEquals("com.torlelor.FrenchPhrases.AudioCache.broadcast.LOADED", results.get(0).getAction());
        assertEquals("/cache/bonjour.mp3", service.getFilePath(URI));
        // isCached is true only because writeIndex set the merge flag.
        assertTrue(service.isCached(URI));
        assertEquals("com.torlelor.FrenchPhrases.AudioCache.broadcast.ERROR", results.get(1).getAction());
    }

    @Test
    public void aLoadOfTheFileBeingSavedStartsAfterSaved() {
        List<Intent> results = ServiceHost.record("com.torlelor.FrenchPhrases.AudioCache.broadcast.SAVED",
                "com.torlelor.FrenchPhrases.AudioCache.broadcast.LOADED");
        service.setStatus(URI, CacheItem.Status.QUEUED);

        command("com.torlelor.FrenchPhrases.AudioCache.action.SAVE_CACHE", "index.dat");
        // Both commands are issued before anything runs.
        command("com.torlelor.FrenchPhrases.AudioCache.action.LOAD_CACHE", "index.dat");
        Intent saver = shadowOf(ServiceHost.app()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        // Only the saver is queued; the load of the same file must wait for SAVED.
        assertNull(shadowOf(ServiceHost.app()).peekNextStartedService());
        ServiceHost.run(saver);
        // Runs whatever the service started after SAVED, which the test expects to be the load.
        ServiceHost.runStartedServices();

        assertEquals(2, results.size());
        assertEquals("com.torlelor.FrenchPhrases.AudioCache.broadcast.LOADED", results.get(1).getAction());
        // Loading the file that was just saved must not lose the item set before the save.
        assertTrue(service.isTracked(URI));
    }

    @Test
    public void mergeAndDeleteFoldsAnOldIndexIntoTheCurrentOne() throws Exception {
        writeIndex("old.dat", "https://example.org/old.mp3", "/cache/old.mp3");
        service.setStatus(URI, CacheItem.Status.QUEUED);

        // The loader runs directly, so the service sees only its broadcast, which carries
        // MERGE_AND_DELETE.
        ServiceHost.run(new Intent(ServiceHost.app(), AudioCacheLoader.class)
                .putExtra("com.torlelor.FrenchPhrases.extra.FILENAME", "old.dat")
                .putExtra("com.torlelor.FrenchPhrases.extra.MERGE_AND_DELETE", true));

        assertTrue(service.isCached("https://example.org/old.mp3"));
        assertTrue(service.isTracked(URI));
        // The old index is deleted and marked not found, so a later merge request for it ends in
        // FILE_NOT_FOUND without reading.
        assertFalse(ServiceHost.app().getFileStreamPath("old.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(ServiceHost.app(), "old.dat"));
    }

    @Test
    public void aDownloadForAnotherIndexIsRecordedInItsFile() throws Exception {
        List<Intent> downloaded = ServiceHost.record("com.torlelor.FrenchPhrases.AudioCache.broadcast.DOWNLOADED");

        // Simulates FileDownloader reporting a download that belongs to another index, named by
        // AUDIO_CACHE_FILENAME.
        ServiceHost.send(new Intent("com.torlelor.FrenchPhrases.FileDownloader.broadcast.DOWNLOADED")
                .putExtra("com.torlelor.FrenchPhrases.extra.AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra("com.torlelor.FrenchPhrases.extra.FROM_URI", URI)
                .putExtra("com.torlelor.FrenchPhrases.extra.TO_PATH", "/cache/bonjour.mp3"));
        ServiceHost.runStartedServices();

        AudioCacheMap other = readIndex("other.dat");
        assertTrue(other.isCached(URI));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getItem(URI).status);
        assertEquals("/cache/bonjour.mp3", downloaded.get(0).getStringExtra("com.torlelor.FrenchPhrases.extra.TO_PATH"));
        // The current map must not pick up an item that belongs to other.dat.
        assertFalse(service.isTracked(URI));
    }

    @Test
    public void destroyingWithUnsavedChangesStartsTheSaver() throws Exception {
        writeIndex("index.dat", URI, "/cache/bonjour.mp3");
        command("com.torlelor.FrenchPhrases.AudioCache.action.LOAD_CACHE", "index.dat");
        ServiceHost.runStartedServices();
        // This status write after the load leaves the map with unsaved changes.
        service.setStatus(URI, CacheItem.Status.READY);

        // On destroy the saver must be started for the file the map was loaded from.
        controller.destroy();

        Intent saver = shadowOf(ServiceHost.app()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals("index.dat", saver.getStringExtra("com.torlelor.FrenchPhrases.extra.FILENAME"));
    }
}
