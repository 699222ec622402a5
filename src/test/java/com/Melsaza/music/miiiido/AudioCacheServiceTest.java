/*
 * Tests the audio cache service and the services it starts, a saver, a loader and an updater,
 * against a loopback HTTP server that answers each path with the path itself as the body.
 * Robolectric only records started services, so drive() takes each one, builds it and calls its
 * onHandleIntent. It idles the main looper in between so that local broadcasts and posted results
 * arrive in order. setUp mounts external storage, runs AsyncTask work inline and clears the static
 * cache maps under the file names the tests use. Broadcasts collect in got and are read back by
 * action.
 */
package com.Melsaza.music.miiiido;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the cache's actions, broadcasts and extras.
     */
    private static final String P = "com.example.music.miiiido.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    /**
     * Holds the last instance of each service class that ran, so a test can read its foreground
     * notification.
     */
    private final Map<Class<?>, Service> ran = new HashMap<>();
    /**
     * Counts every request the server answers, which tells a real fetch apart from a cache hit.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;
    private String base;
    private AudioCacheService svc;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs at once on the calling thread, which leaves only its posted results
        // for the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The cache maps are static and outlive a test, so each file name used below starts with
        // no map.
        for (String name : "c1 c4 c5 old5 c6a c6b".split(" "))
            AudioCacheService.putCacheMap(name, null);
        // Serves each path as its body, audio unless it ends in .html.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            fetches.incrementAndGet();
            String path = x.getRequestURI().getPath();
            x.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length given is the path's length, which equals its byte count for these ASCII
            // paths: /a.mp3 sends 6 bytes.
            x.sendResponseHeaders(200, path.length());
            x.getResponseBody().write(path.getBytes());
            x.close();
        });
        server.start();
        // The server was bound to port 0, so the system chose a free port, which is read back
        // here.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String a : "STATUS_CHANGE DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED".split(" "))
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        svc = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void command(String action, String uri, boolean overwrite) {
        // Start id 1 is used every time; the extras carry the address and whether to fetch it
        // again.
        svc.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.OVERWRITE", overwrite), 0, 1);
    }

    private void run(Intent intent) throws Exception {
        Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(c, intent).create().get();
        // getDeclaredMethod finds the method only where c itself declares it, and setAccessible
        // lets the test call it even when it is not public.
        Method m = c.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(service, intent);
        ran.put(c, service);
    }

    // Runs every service started, delivering local broadcasts in between, as Android would.
    private void drive() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The loop ends only when no started service is left, so any service started by the one
        // just run is run too.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
            run(i);
    }

    private List<Intent> got(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : got)
            if (i.getAction().equals(P + "AudioCache.broadcast." + action)) list.add(i);
        return list;
    }

    private String extra(String action, String extra) {
        // Reads the first broadcast of that action and throws if none was sent.
        return got(action).get(0).getStringExtra(P + "extra." + extra);
    }

    @Test
    public void downloadsTwoAddressesThenStopsForegroundAndSavesTheCurrentFile() throws Exception {
        // Setting the current file is driven first, so its work is done before any download
        // begins.
        svc.setCurrentFile("c1", false);
        drive();
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // The play PendingIntent passed here gets sent, and it is the first app broadcast checked
        // below.
        assertTrue(svc.download(base + "a.mp3", false, true, play));
        command("DOWNLOAD", base + "b.mp3", false);
        // Running one started service and then idling lets the download notification be read
        // before the rest is driven.
        run(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // A progress max of 6 is the length of the body /a.mp3 that the server sends.
        assertEquals(6, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("a.mp3", progress.extras.getString(Notification.EXTRA_TEXT));
        drive();

        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            assertEquals(CacheItem.Status.DOWNLOADED, svc.getItem(base + name).status);
            assertEquals("/" + name, new String(Files.readAllBytes(new File(svc.getFilePath(base + name)).toPath())));
        }
        assertEquals(2, got("DOWNLOADED").size());
        // The two downloads make six status changes in all.
        assertEquals(6, got("STATUS_CHANGE").size());
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(svc).isForegroundStopped());
        // Once the downloads end, the current file c1 is saved.
        assertEquals("c1", extra("SAVED", "FILENAME"));
        assertTrue(app.getFileStreamPath("c1").exists());
    }

    @Test
    public void htmlAnswerOrRefusedAddressEndsInErrorNamingTheKey() throws Exception {
        // Binding a socket and then closing it leaves a free port on which connections are
        // refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String refused = "http://127.0.0.1:" + socket.getLocalPort() + "/c.mp3";
        socket.close();
        // An HTML answer and a refused connection both end in ERROR, with the key as FILE.
        for (String key : new String[] {base + "page.html", refused}) {
            got.clear();
            command("DOWNLOAD", key, false);
            drive();
            assertEquals(CacheItem.Status.ERROR, svc.getItem(key).status);
            assertEquals(key, extra("ERROR", "FILE"));
            assertNotNull(extra("ERROR", "ERROR_MESSAGE"));
        }
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void cachedKeyIsReadyWithoutFetchOrNotificationUnlessOverwritten() throws Exception {
        String key = base + "a.mp3";
        command("DOWNLOAD", key, false);
        drive();
        got.clear();
        command("DOWNLOAD", key, false);
        drive();
        // The second plain download fetches nothing: the count stays at 1 and the key is READY.
        assertEquals(1, fetches.get());
        assertEquals(CacheItem.Status.READY, svc.getItem(key).status);
        assertEquals(key, extra("ALREADY_IN_CACHE", "FROM_URI"));
        assertTrue(shadowOf(svc).isForegroundStopped());

        String old = svc.getFilePath(key);
        command("DOWNLOAD", key, true);
        drive();
        assertEquals(2, fetches.get());
        // Overwriting fetches again and stores the result under a path other than the old one.
        assertNotEquals(old, svc.getFilePath(key));
        assertEquals(CacheItem.Status.DOWNLOADED, svc.getItem(key).status);
        // The count came back to 0.
        assertTrue(shadowOf(svc).isForegroundStopped());

        // With storage removed, download refuses at once.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(svc.download(base + "n.mp3"));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOrOnlyResetsAMissingOne() throws Exception {
        String a = base + "a.mp3", b = base + "b.mp3";
        command("DOWNLOAD", a, false);
        command("DOWNLOAD", b, false);
        drive();
        String path = svc.getFilePath(a);
        // b's file is removed by hand, so its DELETE only resets the entry and sends no DELETED.
        assertTrue(new File(svc.getFilePath(b)).delete());
        got.clear();
        command("DELETE", a, false);
        command("DELETE", b, false);
        drive();
        assertFalse(new File(path).exists());
        assertFalse(svc.isCached(a));
        assertFalse(svc.isCached(b));
        assertEquals(1, got("DELETED").size());
        assertEquals(a, extra("DELETED", "FROM_URI"));

        // A deletion that ends after the service is gone is still reported.
        command("DOWNLOAD", a, false);
        drive();
        got.clear();
        command("DELETE", a, false);
        svc.onDestroy();
        drive();
        assertEquals(a, extra("DELETED", "FROM_URI"));
    }

    @Test
    public void savedCacheComesBackInANewServiceAndReloads() throws Exception {
        String key = base + "a.mp3";
        svc.setCurrentFile("c4", false);
        command("DOWNLOAD", key, false);
        drive();
        got.clear();
        svc.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        // Runs only the saver, so the changes that follow land while its result is still pending.
        run(shadowOf(app).getNextStartedService());
        // A change made while the saver's result is on its way is saved at destroy.
        Thread.sleep(5);
        svc.setDownloaded("late", true);
        svc.setStatus("late", CacheItem.Status.READY);
        drive();
        assertEquals("c4", extra("SAVED", "FILENAME"));
        // The saver ran in the foreground, since it posted a notification.
        assertNotNull(shadowOf(ran.get(AudioCacheSaver.class)).getLastForegroundNotification());
        svc.onDestroy();
        drive();

        // Dropping the in-memory map makes the new service read c4 back from its file.
        AudioCacheService.putCacheMap("c4", null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.setCurrentFile("c4", false);
        drive();
        assertTrue(next.isCached(key));
        assertTrue(next.isCached("late"));
        assertEquals("c4", extra("LOADED", "FILENAME"));
        got.clear();
        // LOAD_CACHE with no file name reloads the current file, c4.
        next.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 1);
        drive();
        assertEquals("c4", extra("LOADED", "FILENAME"));
    }

    @Test
    public void mergeAndDeleteLoadBecomesCurrentAndItsFileIsRetired() throws Exception {
        String key = base + "a.mp3";
        svc.setCurrentFile("c5", false);
        command("DOWNLOAD", key, false);
        drive();
        // A second cache file, old5, holds only k, ready to be merged into the current c5.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setDownloaded("k", true);
        old.save(app.getFileStreamPath("old5"));
        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "old5")
                .putExtra(P + "extra.MERGE_AND_DELETE", true);
        got.clear();
        run(load);
        drive();
        assertEquals("old5", extra("LOADED", "FILENAME"));
        assertTrue(AudioCacheService.getCacheMap("c5").isCached("k"));
        assertTrue(svc.isCached(key));
        // After the merge, old5 has neither a map nor a file.
        assertNull(AudioCacheService.getCacheMap("old5"));
        assertFalse(app.getFileStreamPath("old5").exists());

        // Merged away: even a file of that name is not loaded again.
        old.save(app.getFileStreamPath("old5"));
        got.clear();
        run(load);
        drive();
        assertTrue(got("LOADED").isEmpty());
        assertNull(AudioCacheService.getCacheMap("old5"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String key = base + "a.mp3";
        svc.setCurrentFile("c6a", false);
        drive();
        command("DOWNLOAD", key, false);
        // The current file switches to c6b before the download runs, yet the result must go to
        // c6a, the file that was current when the download was asked for.
        svc.setCurrentFile("c6b", false);
        drive();
        assertEquals(key, extra("DOWNLOADED", "FROM_URI"));
        assertFalse(svc.isCached(key));
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(app.getFileStreamPath("c6a"));
        assertTrue(saved.isCached(key));
        assertEquals(extra("DOWNLOADED", "TO_PATH"), saved.getFilePath(key));
        // The updater that wrote c6a also ran in the foreground.
        assertNotNull(shadowOf(ran.get(AudioCacheUpdater.class)).getLastForegroundNotification());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientActsOnTheServiceMap() throws Exception {
        // onBind returns a ServiceBinder whose service is the API that a bound client calls.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) svc.onBind(new Intent())).getService();
        String key = base + "a.mp3";
        assertTrue(api.download(key));
        drive();
        assertTrue(api.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(key).status);
        assertTrue(new File(api.getFilePath(key)).exists());
    }

    @Test
    public void createFilePathNamesFromTheLastSegmentAvoidingTakenPaths() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        String key = "http://host/x/song.mp3?q=1";
        // The name is the last path segment with the query dropped, song.mp3. An existing file
        // moves it to song (1).mp3, and that path being held by another key moves it to song
        // (2).mp3.
        assertEquals(new File(dir, "song.mp3").getPath(), map.createFilePath(key));
        new File(dir, "song.mp3").createNewFile();
        assertEquals(new File(dir, "song (1).mp3").getPath(), map.createFilePath(key));
        map.setFilePath("other", new File(dir, "song (1).mp3").getPath());
        assertEquals(new File(dir, "song (2).mp3").getPath(), map.createFilePath(key));
    }

    @Test
    public void fileFormatRoundTripsAndATruncatedFileIsALoadError() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath("a", "/p/a");
        map.setDownloaded("a", true);
        map.setFilePath("b", "/p/b");
        map.save(app.getFileStreamPath("rt"));
        AudioCacheMap back = new AudioCacheMap(null);
        back.load(app.getFileStreamPath("rt"));
        assertTrue(back.isCached("a"));
        assertEquals("/p/a", back.getFilePath("a"));
        // b has a path but was never marked downloaded, so it is not cached, though its path is
        // kept.
        assertFalse(back.isCached("b"));
        assertEquals("/p/b", back.getFilePath("b"));

        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("bad"))) {
            // These four bytes end before a whole map can be read, so the load fails.
            out.write(new byte[] {0, 0, 0, 2});
        }
        svc.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "bad"), 0, 1);
        drive();
        assertEquals("", extra("ERROR", "FILE"));
        // The failed load sends ERROR and keeps no map under the name bad.
        assertNull(AudioCacheService.getCacheMap("bad"));
    }
}
