/*
 * Robolectric tests that drive AudioCacheService with action intents and direct calls against a
 * local HTTP server, then check item states, stored files, recorded broadcasts and the service's
 * foreground state. The setup runs AsyncTasks inline, marks external storage as mounted, serves
 * one audio body and one HTML page, then creates and binds the service. runStartedServices keeps
 * handling queued started services on the test thread until none remain, so a command that starts
 * a FileDownloader or an AudioCacheSaver runs through before the assertions. The teardown clears
 * the static cache maps for both file names, so no test sees a map left by another.
 */
package com.lorvivex.ghostsoundsuarahantu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EXTRA = "com.lorvivex.ghostsoundsuarahantu.extra.";
    private static final String CACHE = "com.lorvivex.ghostsoundsuarahantu.AudioCache.";
    private static final String SOUND = "http://sounds.example.com/wind.mp3";
    /**
     * The array is 40000 zeros until start sets index 123 to 7, so the served body is not uniform;
     * the field is static, so every test repeats the same write.
     */
    private static final byte[] BYTES = new byte[40000];

    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private TestSupport.Broadcasts broadcasts;
    private TestSupport.Server server;

    @Before
    public void start() throws Exception {
        TestSupport.freshLocalBroadcasts();
        // Runs AsyncTask work at once on the calling thread, so cache work posted that way
        // finishes before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BYTES[123] = 7;
        // The HTML page comes with a text/html content type; pageServedInsteadOfAudioEndsInError
        // expects that type to end the download in ERROR.
        server = new TestSupport.Server().asProxy().serve("/wind.mp3", "audio/mpeg", BYTES)
                .serve("/page.mp3", "text/html; charset=utf-8", "<html>Not found</html>");
        broadcasts = new TestSupport.Broadcasts(context, CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED");
        startCache();
    }

    private void startCache() {
        controller = Robolectric.buildService(AudioCacheService.class).create().bind();
        // Assertions use the instance reached through the binder's serviceReference, while cache()
        // returns the controller's instance for shadow checks on notifications and the foreground.
        cache = (AudioCacheService) ((AudioServiceBinder<?>) cache().onBind(new Intent())).serviceReference.get();
    }

    private AudioCacheService cache() {
        return controller.get();
    }

    @After
    public void stop() {
        controller.destroy();
        server.close();
        // Both cache file names used by the tests are cleared, so putCacheMap with null keeps
        // static state from leaking between tests.
        for (String file : new String[]{"audio_cache.dat", "Audio533220_cache.dat"}) {
            AudioCacheService.putCacheMap(file, null);
        }
    }

    /** Runs the services that were started, as Android would, until none is left; returns their names. */
    private List<String> runStartedServices() throws ClassNotFoundException {
        List<String> ran = new ArrayList<>();
        // Idling first lets posted work run, and that work may start the services this loop
        // drains.
        TestSupport.idle();
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            ran.add(service.getSimpleName());
            if (service == AudioCacheService.class) {
                // Cache intents go to the existing controller so the same service instance handles
                // them, not a new one.
                controller.withIntent(intent).startCommand(0, 1);
            } else {
                // Other services are built as IntentServices; handleIntent runs onHandleIntent
                // synchronously, and any services they start are picked up on the next pass.
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
            }
            TestSupport.idle();
        }
        return ran;
    }

    private List<String> command(String action, String uri) throws ClassNotFoundException {
        // Every command targets audio_cache.dat; the action name is appended to the cache's action
        // prefix.
        Intent intent = new Intent(CACHE + "action." + action, null, context, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "FILENAME", "audio_cache.dat");
        controller.withIntent(intent).startCommand(0, 1);
        return runStartedServices();
    }

    @Test
    public void downloadedFileIsStoredThenAnsweredFromTheCacheThenDeleted() throws Exception {
        command("DOWNLOAD", SOUND);
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(SOUND).state);
        assertTrue(cache.isItemStored(SOUND));
        File file = new File(cache.getItemPath(SOUND));
        assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), broadcasts.last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));

        // The second download of the same URI must not run FileDownloader and must answer with
        // ALREADY_IN_CACHE and the same path.
        List<String> ran = command("DOWNLOAD", SOUND);
        assertFalse(ran.contains("FileDownloader"));
        assertEquals(file.getPath(), broadcasts.last(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.State.READY, cache.getItem(SOUND).state);

        command("DELETE", SOUND);
        assertFalse(file.exists());
        assertFalse(cache.isItemStored(SOUND));
        assertEquals(file.getPath(), broadcasts.last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void pageServedInsteadOfAudioEndsInError() throws Exception {
        String page = "http://sounds.example.com/page.mp3";
        command("DOWNLOAD", page);
        assertEquals(CacheItem.State.ERROR, cache.getItem(page).state);
        assertFalse(cache.isItemStored(page));
        // The ERROR broadcast's FILE extra carries the content type that was refused.
        assertTrue(broadcasts.last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
    }

    @Test
    public void noDownloadStartsWithoutStorageAndALaterOneSavesTheMapAndLeavesTheForeground() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, downloadItem returns false, queues no downloader, adds no item and
        // posts no foreground notification.
        assertFalse(cache.downloadItem(SOUND, false, false, null));
        assertFalse(runStartedServices().contains("FileDownloader"));
        assertFalse(cache.hasItem(SOUND));
        assertNull(shadowOf(cache()).getLastForegroundNotification());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache.setCurrentCache("audio_cache.dat");
        List<String> ran = command("DOWNLOAD", SOUND);
        // Once a cache is named, a finished download also starts AudioCacheSaver, and afterwards
        // the service leaves the foreground.
        assertTrue(ran.contains("AudioCacheSaver"));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void entriesOfTheUnnamedCacheStayWhenItIsFirstNamed() {
        // A state set before any cache is named survives the first setCurrentCache.
        cache.setItemState(SOUND, CacheItem.State.QUEUED);
        cache.setCurrentCache("audio_cache.dat");
        assertEquals(CacheItem.State.QUEUED, cache.getItem(SOUND).state);
    }

    @Test
    public void aDownloadFailingAfterTheCacheSwitchedStillLeavesTheForeground() throws Exception {
        String page = "http://sounds.example.com/page.mp3";
        cache.setCurrentCache("audio_cache.dat");
        assertTrue(cache.downloadItem(page, false, false, null));
        // The cache is switched after the download is queued but before it runs; the failing
        // download must still clear the pending mark and stop the foreground.
        cache.setCurrentCache("Audio533220_cache.dat");
        runStartedServices();
        assertFalse(cache.isPending(page));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void aDeleteFinishingAfterTheServiceEndedIsStillReported() throws Exception {
        command("DOWNLOAD", SOUND);
        String path = cache.getItemPath(SOUND);
        cache.deleteItem(SOUND);
        // The DELETED broadcast and the file removal must both be observable after the service is
        // destroyed.
        controller.destroy();
        assertEquals(path, broadcasts.last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The handler declares 80000 bytes but sends only the first 40000 until the latch is
        // released, so the download stays open in DOWNLOADING.
        server.http.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * BYTES.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BYTES);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(BYTES);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        String uri = "http://sounds.example.com/long.mp3";
        cache.queueDownload(uri);
        Intent download = shadowOf(context).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // onHandleIntent blocks on the held-open response, so it runs on its own thread.
        Thread running = new Thread(() -> downloader.onHandleIntent(download));
        running.start();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds until the item reaches DOWNLOADING, so the cancel hits a
        // running download.
        while (cache.getItem(uri).state != CacheItem.State.DOWNLOADING && System.currentTimeMillis() < deadline) {
            TestSupport.idle();
        }

        cache.cancelDownload(uri);
        // The intent started by cancelDownload goes to the same downloader instance with startId
        // 2, while onHandleIntent is still running on the other thread.
        downloader.onStartCommand(shadowOf(context).getNextStartedService(), 0, 2);
        // Releasing the latch lets the response end so the thread can finish; the join waits at
        // most 10 seconds.
        release.countDown();
        running.join(10000);
        TestSupport.idle();
        assertEquals(CacheItem.State.CANCELLED, cache.getItem(uri).state);
        assertFalse(new File(cache.getItemPath(uri)).exists());
    }

    @Test
    public void savedCacheComesBackThroughLoadCache() throws Exception {
        command("DOWNLOAD", SOUND);
        command("SAVE_CACHE", null);
        assertTrue(context.getFileStreamPath("audio_cache.dat").exists());

        // Clearing the static map before the restart forces the item to come back from the saved
        // file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        controller.destroy();
        startCache();
        assertFalse(cache.hasItem(SOUND));
        command("LOAD_CACHE", null);
        cache.setCurrentCache("audio_cache.dat");
        // The loaded map is used as it is: naming the cache afterwards starts no service.
        assertNull(shadowOf(context).peekNextStartedService());
        assertTrue(cache.isItemStored(SOUND));
        assertTrue(new File(cache.getItemPath(SOUND)).exists());
    }

    @Test
    public void screenCacheIsMergedOnceAndMarked() throws Exception {
        cache.setCurrentCache("Audio533220_cache.dat");
        command("DOWNLOAD", SOUND);
        File saved = context.getFileStreamPath("Audio533220_cache.dat");
        assertTrue(saved.exists());
        // The map is cleared and the service destroyed, so the merge has to read
        // Audio533220_cache.dat from disk.
        AudioCacheService.putCacheMap("Audio533220_cache.dat", null);
        controller.destroy();

        startCache();
        cache.setCurrentCache("audio_cache.dat");
        cache.mergeCache("Audio533220_cache.dat");
        runStartedServices();
        assertTrue(cache.isItemStored(SOUND));
        // After the merge the source file is gone and the preference
        // notfound_Audio533220_cache.dat is true.
        assertFalse(saved.exists());
        assertTrue(context.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio533220_cache.dat", false));

        // With that flag set, a second merge of the same file starts no service.
        cache.mergeCache("Audio533220_cache.dat");
        assertNull(shadowOf(context).peekNextStartedService());
    }
}
