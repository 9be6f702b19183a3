/*
 * Integration tests of the cache services. AudioCacheService is bound through ServiceHost and gets
 * its action intents straight through onStartCommand; the work those intents start runs when
 * ServiceHost.run is called. A local HttpServer on a free port answers each path with a fixed
 * status, content type and body. A LocalBroadcastManager receiver records every cache broadcast as
 * a short string in heard, which the tests check. Each test first sets the three cache map names
 * used here to null through putCacheMap.
 */
package com.ralteza.schlagerantenne;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The cache jobs, through AudioCacheService's intents and a file server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix shared by the action, broadcast and extra names built below.
     */
    private static final String X = "com.ralteza.schlagerantenne.";
    private static final String MAIN = "audio_cache.dat";
    /**
     * All zero bytes. Only the length and byte-for-byte equality matter.
     */
    private static final byte[] AUDIO = new byte[40000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    /**
     * Holds back the rest of /slow.mp3 until it is counted down. tearDown counts it down so that a
     * blocked server thread finishes.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState("mounted");
        for (String name : new String[] {MAIN, "Radio254204_cache.dat", "other.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
        // Port 0 lets the system pick a free port, which url() reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The paths behave as follows. /page gives 6 bytes of text/html. /broken gives status
            // 500. /slow.mp3 sends 1000 bytes and then waits. Any other path gets all of AUDIO as
            // audio/mpeg.
            boolean html = path.equals("/page"), slow = path.equals("/slow.mp3");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/mpeg");
            // The full length is declared even for /slow.mp3, so a client reading up to the length
            // keeps waiting for the rest.
            exchange.sendResponseHeaders(path.equals("/broken") ? 500 : 200, html ? 6 : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, html ? 6 : slow ? 1000 : AUDIO.length);
                out.flush();
                // The remaining 39000 bytes are sent only if release is counted down within 10 s.
                // Otherwise the body ends short and try-with-resources closes it.
                if (slow && release.await(10, TimeUnit.SECONDS)) {
                    out.write(AUDIO, 1000, AUDIO.length - 1000);
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt status for the server thread after the wait was cut short.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // A filter matches only if it holds every category the intent carries. Adding DEFAULT lets
        // broadcasts that carry that category through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"SAVED", "LOADED", "DELETED", "DOWNLOADING", "DOWNLOADED", "ERROR", "ALREADY_IN_CACHE"}) {
            filter.addAction(X + "AudioCache.broadcast." + a);
        }
        // X.length() + 21 skips the prefix and "AudioCache.broadcast." (21 characters). A
        // broadcast with a FILE extra is stored with it after a space, e.g. "ERROR HTTP 500".
        listen(filter, intent -> heard.add(intent.getAction().substring(X.length() + 21)
                + (intent.hasExtra(X + "extra.FILE") ? " " + intent.getStringExtra(X + "extra.FILE") : "")));
        // The receiver is registered before the service is bound, so no broadcast from the
        // service's start is missed.
        service = ServiceHost.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Lets a handler waiting on /slow.mp3 finish before the server stops.
        release.countDown();
        server.stop(0);
        ServiceHost.shutdown();
    }

    private void listen(IntentFilter filter, Consumer<Intent> listener) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.accept(intent);
            }
        }, filter);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Sends an AudioCache action as Radio254204 does; what it starts is not run yet. */
    private void send(String action, String extra, String value) {
        Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // Uses flags 0 and startId 1. Calling onStartCommand directly leaves the test in charge of
        // when the queued work runs.
        service.onStartCommand(intent.putExtra(X + "extra." + extra, value), 0, 1);
    }

    /** Selects the shared cache file as the radio screen does and lets its load finish. */
    private void open() {
        service.selectCache(MAIN, true);
        // Runs the load that selectCache started. heard is then cleared so each test sees only its
        // own broadcasts.
        ServiceHost.run();
        heard.clear();
    }

    private AudioCacheMap read(String name) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = app.openFileInput(name)) {
            // Reads the map file from the app's private files, the same place openFileOutput
            // writes.
            map.read(in);
        }
        return map;
    }

    private void write(String name, AudioCacheMap map) throws Exception {
        try (OutputStream out = app.openFileOutput(name, 0)) {
            map.write(out);
        }
    }

    private void await(String what, File gone) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, idling the main looper each round so that
        // broadcasts sent from worker threads are delivered. It stops once what is heard and gone,
        // when given, no longer exists. A timeout returns quietly and the following asserts fail.
        for (int i = 0; i < 500 && !(heard.contains(what) && (gone == null || !gone.exists())); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadIsCachedSavedAndThenAlreadyInCache() throws Exception {
        open();
        int[] bar = new int[2];
        // This receiver is registered after the service's own progress receiver. It copies the
        // progress the notification shows at that moment.
        listen(new IntentFilter(FileDownloader.BROADCAST_PROGRESS), intent -> {
            // the service's receiver has already shown this progress in its notification
            Bundle shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification).extras;
            bar[0] = shown.getInt(Notification.EXTRA_PROGRESS);
            bar[1] = shown.getInt(Notification.EXTRA_PROGRESS_MAX);
        });
        // The encoded space and the query check that odd URIs still map to a file inside the cache
        // directory.
        String uri = url("/music/Song%201.mp3?id=7");
        send("DOWNLOAD", "FROM_URI", uri);
        ServiceHost.run();
        File file = new File(service.getPath(uri));
        assertEquals(new File(service.cache.getDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(heard.contains("DOWNLOADING") && heard.contains("DOWNLOADED") && heard.contains("SAVED"));
        // At the last progress broadcast, both progress and max equal the 40000 bytes, so the bar
        // ended full.
        assertArrayEquals(new int[] {AUDIO.length, AUDIO.length}, bar);
        // Reads the saved file on disk, not the in-memory map, to show that the download's end
        // wrote the map.
        assertTrue(read(MAIN).isAvailable(uri));

        send("DOWNLOAD", "FROM_URI", uri);
        // A second request for a cached URI is expected to start nothing, only to broadcast
        // ALREADY_IN_CACHE and leave the foreground.
        assertTrue(ServiceHost.run().isEmpty());
        assertTrue(heard.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // a later download still saves the map when it ends
        String later = url("/later.mp3");
        send("DOWNLOAD", "FROM_URI", later);
        ServiceHost.run();
        assertTrue(read(MAIN).isAvailable(later));
    }

    @Test
    public void aServerErrorOrAnHtmlAnswerEndsInError() {
        open();
        // Each pair is a server path and the expected start of the first heard entry: the status
        // code or the refused content type.
        for (String[] answer : new String[][] {{"/broken", "ERROR HTTP 500"}, {"/page", "ERROR Refused content type text/html"}}) {
            heard.clear();
            send("DOWNLOAD", "FROM_URI", url(answer[0]));
            ServiceHost.run();
            assertEquals(CacheItem.CacheState.ERROR, service.cache.getState(url(answer[0])));
            // A failed download is expected to leave no file at its cache path.
            assertFalse(new File(service.getPath(url(answer[0]))).exists());
            assertTrue(heard.get(0), heard.get(0).startsWith(answer[1]));
        }
    }

    @Test
    public void cancelDuringADownloadEndsInCancelledWithoutAFile() throws Exception {
        open();
        String uri = url("/slow.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        // getNextStartedService removes the download request from Robolectric's queue.
        // FileDownloader is built by hand, and onHandleIntent runs on its own thread because
        // /slow.mp3 blocks the transfer.
        Intent request = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(request));
        worker.start();
        // DOWNLOADING being heard means the transfer has begun and is now blocked on the held-back
        // body.
        await("DOWNLOADING", null);
        // the context menu's "cancel download", as Radio254204 sends it
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", uri).putExtra(X + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", service.currentKey);
        // The cancel is delivered on the test thread while the worker is still inside
        // onHandleIntent. Only afterwards is the server released, so the cancel lands
        // mid-transfer.
        downloader.withIntent(cancel).startCommand(0, 2);
        release.countDown();
        // The join is bounded to 10 s, so a stuck worker cannot hang the test.
        worker.join(10000);
        ServiceHost.run();
        assertEquals(CacheItem.CacheState.CANCELLED, service.cache.getState(uri));
        assertFalse(new File(service.getPath(uri)).exists());
        // A cancelled download is expected to leave neither the final file nor its ".part" file.
        assertFalse(new File(service.getPath(uri) + ".part").exists());
        downloader.destroy();
    }

    @Test
    public void saveCacheWritesTheFileAndLoadCacheReadsItBack() throws Exception {
        service.selectCache(MAIN, true);
        ServiceHost.run();
        // A fresh app has no map file yet, so loading it is expected to broadcast ERROR with an
        // empty FILE extra.
        assertEquals("ERROR ", heard.get(0));
        service.setItemStatus("http://a/1.mp3", CacheItem.CacheState.QUEUED);
        send("SAVE_CACHE", "FILENAME", MAIN);
        ServiceHost.run();
        assertTrue(heard.contains("SAVED"));
        AudioCacheMap onDisk = read(MAIN);
        assertEquals(CacheItem.CacheState.QUEUED, onDisk.getState("http://a/1.mp3"));
        onDisk.setState("http://a/2.mp3", CacheItem.CacheState.ERROR);
        // Changes the file on disk behind the service, so LOAD_CACHE must read the file again to
        // see the ERROR entry.
        write(MAIN, onDisk);
        send("LOAD_CACHE", "FILENAME", MAIN);
        ServiceHost.run();
        assertTrue(heard.contains("LOADED"));
        assertEquals(CacheItem.CacheState.ERROR, service.cache.getState("http://a/2.mp3"));
        // a file that is not the current key loads again on each request
        write("other.dat", onDisk);
        // Each of the two requests for a file that is not the current key is expected to start
        // AudioCacheLoader first. The file is read again each time instead of being taken from
        // memory.
        for (int i = 0; i < 2; i++) {
            send("LOAD_CACHE", "FILENAME", "other.dat");
            assertEquals(AudioCacheLoader.class.getName(), ServiceHost.run().get(0).getComponent().getClassName());
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        open();
        String uri = "http://a/1.mp3";
        // Builds a cached entry by hand: a generated path, the available flag and a real file.
        service.cache.putPath(uri, service.cache.generatePath(uri));
        service.setItemFlag(uri, true);
        File file = new File(service.getPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        // Keeps the map object that was current when DELETE was sent. Its flag must be cleared
        // even after another cache is selected.
        AudioCacheMap own = service.cache;
        send("DELETE", "FROM_URI", uri);
        // another cache is selected before the delete finishes
        service.selectCache("other.dat", false);
        // Waits until DELETED is heard and the file is gone.
        await("DELETED", file);
        assertFalse(file.exists());
        assertTrue(heard.contains("DELETED"));
        assertFalse(own.isAvailable(uri));
    }

    @Test
    public void radioScreenMergesAndDeletesTheOldCacheFile() throws Exception {
        // An old per-screen cache file holding one available entry, which the radio screen is
        // expected to merge into the shared file.
        AudioCacheMap old = new AudioCacheMap(null);
        old.putPath("http://a/old.mp3", "old.mp3");
        old.setFlag("http://a/old.mp3", true);
        write("Radio254204_cache.dat", old);
        // Registers the station URLs so that the screen's autoplay can prepare.
        for (String url : app.getResources().getStringArray(R.array.Radio254204_track_files)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 500));
        }
        ServiceHost.bind(AudioService.class);
        Robolectric.buildActivity(Radio254204.class).setup();
        ServiceHost.run();
        // The screen is expected to select the shared file and merge in the old entry.
        assertEquals(MAIN, service.currentKey);
        assertTrue(service.isAvailable("http://a/old.mp3"));
        // Waits for LOADED and for the old file to be deleted.
        await("LOADED", app.getFileStreamPath("Radio254204_cache.dat"));
        assertFalse(app.getFileStreamPath("Radio254204_cache.dat").exists());
        // Once the old file is gone, a true "notfound_" flag for its name is expected in the
        // AudioCacheService preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Radio254204_cache.dat", false));
    }

    @Test
    public void aMissingOldCacheFileIsRememberedAsNotFound() {
        open();
        // Asks for a merge and delete of a file that does not exist. The expected result is the
        // notfound flag and no broadcast.
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(X + "extra.FILENAME", "Radio254204_cache.dat");
        app.startService(merge.putExtra(X + "extra.MERGE_AND_DELETE", true));
        ServiceHost.run();
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Radio254204_cache.dat", false));
        assertTrue(heard.isEmpty());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        open();
        String uri = url("/song.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        // before the download runs, the radio screen releases the map and selects another file
        AudioCacheService.putCacheMap(MAIN, null);
        service.selectCache("other.dat", false);
        assertEquals(AudioCacheUpdater.class.getName(), ServiceHost.run().get(2).getComponent().getClassName());
        AudioCacheMap own = read(MAIN);
        assertTrue(own.isAvailable(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, own.getState(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(own.getPath(uri)).toPath()));
        assertTrue(heard.contains("DOWNLOADED"));
    }
}
