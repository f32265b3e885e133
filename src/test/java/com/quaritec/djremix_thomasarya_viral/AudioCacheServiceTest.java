/*
 * Tests AudioCacheService through the CacheController its binder hands out and through explicit
 * start intents, against a TestHttpServer serving fixed bytes. Each test records every AudioCache
 * broadcast in arrival order, then uses ServiceHost.runUntil until a condition holds rather than
 * sleeping. Where a download must be caught partway, the server is given a CountDownLatch, and the
 * test counts it down only after checking progress, a partial file or a status. AudioCacheMap is
 * also tested on its own: eviction past capacity, merging, and rejecting bad input.
 */
package com.quaritec.djremix_thomasarya_viral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.quaritec.djremix_thomasarya_viral.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by receiver in arrival order and searched by received. Tests clear it when an earlier
     * broadcast of the same action could also match.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final byte[] track = new byte[60000];
    private TestHttpServer server;
    private CacheController cache;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        // Seed 1 makes the 60000 bytes the same on every run, so a downloaded file can be compared
        // byte for byte.
        new Random(1).nextBytes(track);
        server = new TestHttpServer(0);
        cache = controller();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"})
            filter.addAction(P + "AudioCache.broadcast." + name);
        // A filter matches only if it lists every category of the intent, so CATEGORY_DEFAULT lets
        // broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        ServiceHost.reset();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
    }

    /** The CacheController that a bound client gets. */
    private static CacheController controller() {
        // The binder's getService object is cast to CacheController, so tests call the same
        // interface a bound client uses. This must be called again after the service is stopped,
        // as the saved-cache test does.
        AudioCacheService service = ServiceHost.service(AudioCacheService.class);
        return (CacheController) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
    }

    /**
     * Returns the first matching broadcast. With extra null, any broadcast of that action matches;
     * otherwise value must be non-null.
     */
    private Intent received(String name, String extra, String value) {
        for (Intent intent : broadcasts)
            if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())
                    && (extra == null || value.equals(intent.getStringExtra(P + "extra." + extra))))
                return intent;
        return null;
    }

    private void waitFor(String name, String extra, String value) {
        ServiceHost.runUntil(() -> received(name, extra, value) != null);
    }

    private CacheItem.Status status(String url) {
        return cache.getCacheItem(url).status;
    }

    /**
     * Serves path without a gate, so the download runs straight through, and returns the URL once
     * the cache reports it as cached.
     */
    private String download(String path) {
        String url = server.serve(path, "audio/mpeg", track, null);
        assertTrue(cache.downloadFile(url));
        ServiceHost.runUntil(() -> cache.isCached(url));
        return url;
    }

    /**
     * Builds an explicit intent to AudioCacheService with one string extra, to exercise the
     * start-intent path instead of the controller.
     */
    private Intent action(String name, String extra, String value) {
        return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value);
    }

    @Test
    public void downloadFetchesIntoCacheShowsProgressAndAutoplays() throws IOException {
        CountDownLatch gate = new CountDownLatch(1);
        String url = server.serve("/a.mp3", "audio/mpeg", track, gate);
        // The completed download must broadcast this PendingIntent, which the autoplay check below
        // looks for.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(action("DOWNLOAD", "FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Checked before the gate is counted down, so progress above zero shows the notification
        // updating mid-download.
        ServiceHost.runUntil(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        // The maximum equals the 60000-byte body, which shows the content length reaches the
        // notification.
        assertEquals(track.length, shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        gate.countDown();
        waitFor("DOWNLOADED", "FROM_URI", url);

        String path = received("DOWNLOADED", null, null).getStringExtra(P + "extra.TO_PATH");
        assertEquals(CacheItem.Status.DOWNLOADED, status(url));
        assertTrue(cache.isCached(url));
        assertEquals(path, cache.getFilePath(url));
        assertEquals(new File(path).getName(), cache.getCacheFileName(url));
        assertTrue(path.startsWith(cache.getCacheDirectory()));
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        // The first broadcast intent recorded for the application has action "autoplay", so
        // autoplay fired when the download finished.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A track already in the cache is not downloaded, and the service stays out of the foreground
        assertTrue(cache.downloadFile(url));
        waitFor("ALREADY_IN_CACHE", "TO_PATH", path);
        assertTrue(shadowOf(ServiceHost.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void missingFileHtmlAnswerAndUnreadableCacheFileEndInError() throws IOException {
        String html = server.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes(), null);
        // The first URL, with "page" replaced by "missing", names a path the server was not given.
        // The second returns an HTML body typed text/html.
        for (String url : new String[] {html.replace("page", "missing"), html}) {
            assertTrue(cache.downloadFile(url));
            // Both must end in ERROR, with nothing cached and no file at the path the cache would
            // use.
            ServiceHost.runUntil(() -> status(url) == CacheItem.Status.ERROR);
            assertFalse(cache.isCached(url));
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
        try (OutputStream out = app.openFileOutput("junk.cache", 0)) {
            out.write("not a cache".getBytes());
        }
        // Cleared so that only broadcasts sent after the switch are searched.
        broadcasts.clear();
        // A file in the app's file area that is not a cache file must make the switch broadcast
        // ERROR.
        cache.switchFile("junk.cache");
        waitFor("ERROR", null, null);
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloadsAndDeletesTheirFiles() {
        CountDownLatch gate = new CountDownLatch(1);
        String running = server.serve("/r.mp3", "audio/mpeg", track, gate);
        String queued = server.serve("/q.mp3", "audio/mpeg", track, null);
        cache.downloadFile(running);
        cache.downloadFile(queued);
        // Once the running download's file has bytes, the second request must still be QUEUED
        // behind it.
        ServiceHost.runUntil(() -> new File(cache.getFilePath(running)).length() > 0);
        assertEquals(CacheItem.Status.QUEUED, status(queued));
        // The queued download is cancelled before it starts and the running one partway through.
        // Both must end CANCELLED with their files removed.
        cache.cancelDownload(queued);
        cache.cancelDownload(running);
        ServiceHost.runUntil(() -> true);
        gate.countDown();
        ServiceHost.runUntil(() -> status(running) == CacheItem.Status.CANCELLED && status(queued) == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getFilePath(running)).exists());
        assertFalse(new File(cache.getFilePath(queued)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = download("/d.mp3");
        String path = cache.getFilePath(url);
        app.startService(action("DELETE", "FROM_URI", url));
        // DELETED carries the removed file's path in TO_PATH, and both the entry and the file must
        // be gone.
        waitFor("DELETED", "TO_PATH", path);
        assertFalse(cache.isCached(url));
        assertFalse(new File(path).exists());
    }

    @Test
    public void savedCacheLoadsIntoAServiceThatHasNotGotIt() {
        cache.switchFile("s.cache");
        String url = download("/s.mp3");
        // ONLY_IF_CHANGED is set, and the download counts as a change, so a SAVED broadcast is
        // still expected.
        app.startService(action("SAVE_CACHE", "FILENAME", "s.cache").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        waitFor("SAVED", "FILENAME", "s.cache");
        ServiceHost.stop(AudioCacheService.class);
        ServiceHost.settle();
        AudioCacheService.registerCache("s.cache", null);

        // Fetched again after the stop, so calls go to the service ServiceHost now holds. That
        // service must pick up the URL only by loading s.cache.
        cache = controller();
        cache.switchFile("s.cache");
        waitFor("LOADED", "FILENAME", "s.cache");
        assertTrue(cache.isCached(url));

        // Cleared so that ERROR is looked for only after the load of a file that does not exist.
        broadcasts.clear();
        app.startService(action("LOAD_CACHE", "FILENAME", "gone.cache"));
        waitFor("ERROR", null, null);
    }

    @Test
    public void switchSavesTheCurrentFileAndStartsTheNewOne() throws IOException {
        // The URL is downloaded while one.cache is current. The switch must write one.cache and
        // start two.cache without the entry.
        cache.switchFile("one.cache");
        String url = download("/one.mp3");
        cache.switchFile("two.cache");
        waitFor("SAVED", "FILENAME", "one.cache");
        assertFalse(cache.isTracked(url));
        // readCacheFile reads the saved file directly, bypassing the service.
        assertTrue(readCacheFile("one.cache").isCached(url));
    }

    @Test
    public void mergeAndDeleteJoinsAnotherFilesEntriesAndDeletesIt() throws IOException {
        // Capacity 8 with no eviction listener. setDownloaded marks a URL as cached without any
        // file being fetched.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setDownloaded("http://localhost/other.mp3", true);
        try (OutputStream out = app.openFileOutput("other.cache", 0)) {
            other.write(out);
        }
        cache.switchFile("main.cache");
        String url = download("/main.mp3");
        cache.mergeAndDeleteCache("other.cache");
        // Waits both for the other file's LOADED broadcast and for the file to be deleted, since
        // the merge must do both.
        ServiceHost.runUntil(() -> received("LOADED", "FILENAME", "other.cache") != null && !app.getFileStreamPath("other.cache").exists());
        // The merged entry and the one downloaded earlier must both be cached.
        assertTrue(cache.isCached("http://localhost/other.mp3"));
        assertTrue(cache.isCached(url));
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws IOException {
        CountDownLatch gate = new CountDownLatch(1);
        String url = server.serve("/late.mp3", "audio/mpeg", track, gate);
        cache.switchFile("first.cache");
        cache.downloadFile(url);
        // Switching while the download is DOWNLOADING checks that its result goes to the file that
        // was current when it started.
        ServiceHost.runUntil(() -> status(url) == CacheItem.Status.DOWNLOADING);
        cache.switchFile("second.cache");
        gate.countDown();
        waitFor("DOWNLOADED", "FROM_URI", url);
        ServiceHost.settle();
        AudioCacheMap first = readCacheFile("first.cache");
        assertTrue(first.isCached(url));
        // The entry and its file both exist in first.cache, and the current file never tracked the
        // URL.
        assertTrue(new File(first.getFilePath(url)).exists());
        assertFalse(cache.isTracked(url));
    }

    @Test
    public void downloadFailingAfterASwitchLeavesTheForeground() {
        // The served path /here.mp3 is renamed to /gone.mp3, so the download fails, and the switch
        // happens before it ends.
        String url = server.serve("/here.mp3", "audio/mpeg", track, null).replace("here", "gone");
        cache.switchFile("first.cache");
        cache.downloadFile(url);
        cache.switchFile("second.cache");
        AudioCacheService service = ServiceHost.service(AudioCacheService.class);
        // The service must leave the foreground and stop reporting the URL as pending, even though
        // the failure comes after the switch.
        ServiceHost.runUntil(() -> shadowOf(service).isForegroundStopped());
        assertFalse(service.isPending(url));
    }

    @Test
    public void settersAnswerFromTheLiveMapAndBroadcastStatusChanges() {
        // The reads right after these setters see their values without any looper run; only the
        // STATUS_CHANGE broadcast has to be waited for.
        cache.setProgressAndStatus("http://localhost/k.mp3", 40, CacheItem.Status.QUEUED);
        cache.setDownloaded("http://localhost/k.mp3", true);
        assertTrue(cache.isTracked("http://localhost/k.mp3"));
        assertTrue(cache.isCached("http://localhost/k.mp3"));
        assertEquals(40, cache.getCacheItem("http://localhost/k.mp3").progress);
        ServiceHost.runUntil(() -> received("STATUS_CHANGE", "STATUS", "QUEUED") != null);
        // The FILE extra of the status change names the URL whose status was set.
        assertEquals("http://localhost/k.mp3", received("STATUS_CHANGE", null, null).getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedPastCapacityAndRejectsOtherContent() throws IOException {
        List<String> dropped = new ArrayList<>();
        // Capacity 2. Each eviction appends the key plus the deleted flag to dropped, and with
        // deleted true the file itself is removed.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> dropped.add(key + deleted));
        File[] files = new File[3];
        // Trace: k0 is added and touched. k1 is added and k0 touched again, so k1 is least recent.
        // Adding k2 makes three entries, past capacity, so k1 is dropped, giving ["k1true"] while
        // k0 stays.
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("track", ".mp3");
            map.setFilePath("k" + i, files[i].getPath());
            map.getItem("k0");
        }
        assertEquals(List.of("k1true"), dropped);
        assertFalse(files[1].exists());
        assertTrue(map.isTracked("k0"));

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setFilePath("k0", "other.mp3");
        // In a merge the other map's entry for k0 replaces this map's, so its path becomes
        // other.mp3.
        map.mergeFrom(other);
        assertEquals("other.mp3", map.getFilePath("k0"));

        // Bytes that are not a cache file must raise IOException; fail() runs only if read returns
        // normally.
        try (InputStream in = new ByteArrayInputStream("not a cache".getBytes())) {
            map.read(in, new AtomicBoolean());
            fail();
        } catch (IOException expected) {
        }
    }

    private AudioCacheMap readCacheFile(String filename) throws IOException {
        // A fresh map of capacity 8 with no listener, filled from the saved file, shows what was
        // written without going through the service.
        AudioCacheMap map = new AudioCacheMap(8, null);
        try (InputStream in = app.openFileInput(filename)) {
            map.read(in, new AtomicBoolean());
        }
        return map;
    }
}
