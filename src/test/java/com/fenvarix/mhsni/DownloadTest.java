/*
 * Robolectric tests drive the service's DOWNLOAD command through AndroidHost against a local HTTP
 * server that is started before each test and stopped after it. Each test sends intents built by
 * download(), then checks the broadcasts recorded by host, the cache item state, the files on
 * disk, and whether the autoplay PendingIntent fired, as reported by played(). The server's
 * answers are arranged to provoke each case: a good file, an HTML page and a 404. The last test
 * checks that a download started under one saved cache is recorded in that cache after another
 * cache is loaded.
 */
package com.fenvarix.mhsni;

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
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Body sent for every path that is found, including .html ones, so cached file bytes can be
     * compared with it.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final AndroidHost host = new AndroidHost();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the OS pick a free port, so base must be built from the bound address once
        // the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path beginning with /missing gets a 404; every other path gets 200 with AUDIO.
            boolean found = !path.startsWith("/missing");
            exchange.getResponseHeaders().set("Content-Type",
                path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 tells HttpExchange that no body follows, which matches the 404 case
            // where nothing is written.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
            // Closing the body stream completes the exchange, so it is closed for the 404 case as
            // well.
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(AUDIO);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * The autoplay intent broadcasts test.PLAY, so played() can detect whether the service fired
     * it.
     */
    private Intent download(String fromUri) {
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0,
            new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        return AndroidHost.command("DOWNLOAD")
            .putExtra("com.fenvarix.mhsni.extra.FROM_URI", fromUri)
            .putExtra("com.fenvarix.mhsni.extra.AUTOPLAY", true)
            .putExtra("com.fenvarix.mhsni.extra.AUTOPLAY_INTENT", play);
    }

    /**
     * Searches the broadcasts that Robolectric recorded on the application context and returns
     * true if any has the action test.PLAY.
     */
    private boolean played() {
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ("test.PLAY".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadCachesFileThenFindsItInCache() throws IOException {
        // what the notification shows when the service has handled a progress reply
        List<CharSequence> shown = new ArrayList<>();
        NotificationManager manager =
            (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each PROGRESS broadcast records the notification's text at that moment, so the order of
        // progress updates can be checked.
        IntentFilter progress =
            new IntentFilter("com.fenvarix.mhsni.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification)
                    .extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }, progress);
        host.send(download(base + "a.mp3"));
        // The first progress update shows the file name taken from the URL, e.g. "a.mp3" for base
        // + "a.mp3".
        assertEquals("a.mp3", shown.get(0).toString());
        String path = host.service.getCachePath(base + "a.mp3");
        assertEquals(path, host.broadcasts("DOWNLOADED").get(0)
            .getStringExtra("com.fenvarix.mhsni.extra.TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(new File(host.service.getCacheDirectory(), "a.mp3").getPath(), path);
        assertTrue(host.service.isCached(base + "a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED,
            host.service.getCacheItem(base + "a.mp3").status);
        assertTrue(played());
        // Exactly one DOWNLOADING broadcast is sent for the first request.
        assertEquals(1, host.broadcasts("DOWNLOADING").size());

        // A second request for the same URL is answered from the cache with the same path and no
        // new download.
        host.send(download(base + "a.mp3"));
        assertEquals(path, host.broadcasts("ALREADY_IN_CACHE").get(0)
            .getStringExtra("com.fenvarix.mhsni.extra.TO_PATH"));
        // a file found in the cache puts the service in the foreground no more
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerAndHttpErrorGiveError() {
        // The HTML page is served with status 200 but with a text/html type, while missing.mp3
        // gets a 404; both must end as errors.
        host.send(download(base + "page.html"));
        host.send(download(base + "missing.mp3"));
        assertEquals(2, host.broadcasts("ERROR").size());
        String[] fromUris = {base + "page.html", base + "missing.mp3"};
        for (int i = 0; i < fromUris.length; i++) {
            String fromUri = fromUris[i];
            Intent error = host.broadcasts("ERROR").get(i);
            assertEquals(fromUri, error.getStringExtra("com.fenvarix.mhsni.extra.FILE"));
            assertTrue(error.getStringExtra("com.fenvarix.mhsni.extra.ERROR_MESSAGE")
                .startsWith("java.io.IOException"));
            assertEquals(CacheItem.Status.ERROR, host.service.getCacheItem(fromUri).status);
            assertFalse(host.service.isCached(fromUri));
            // A failed download leaves no file at its cache path.
            assertFalse(new File(host.service.getCachePath(fromUri)).exists());
        }
        assertFalse(played());
    }

    @Test
    public void downloadWithoutUriStartsNoDownloader() {
        // With no FROM_URI extra, the command starts no downloader service and never makes the
        // service foreground.
        host.controller.withIntent(AndroidHost.command("DOWNLOAD")).startCommand(0, 1);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(host.service).getLastForegroundNotification());
    }

    @Test
    public void downloadFinishedAfterCacheSwitchUpdatesItsCache() throws IOException {
        // Saving "a", loading it, then saving "b" leaves "a" as the open cache while "b" exists to
        // be loaded later.
        host.send(AndroidHost.command("SAVE_CACHE")
            .putExtra("com.fenvarix.mhsni.extra.FILENAME", "a"));
        host.send(AndroidHost.command("LOAD_CACHE")
            .putExtra("com.fenvarix.mhsni.extra.FILENAME", "a"));
        host.send(AndroidHost.command("SAVE_CACHE")
            .putExtra("com.fenvarix.mhsni.extra.FILENAME", "b"));
        // the download starts in cache "a" and finishes once "b" is open
        host.controller.withIntent(download(base + "a.mp3")).startCommand(0, 9);
        // The downloader service is only recorded, not run, so cache "b" can be loaded before the
        // download completes.
        Intent downloader = shadowOf(host.app).getNextStartedService();
        host.send(AndroidHost.command("LOAD_CACHE")
            .putExtra("com.fenvarix.mhsni.extra.FILENAME", "b"));
        assertEquals("b", host.service.currentFilename);
        host.runService(downloader);
        host.run();
        assertFalse(host.broadcasts("DOWNLOADED").isEmpty());
        assertTrue(played());
        // Reads the stored cache "a" back from disk to show that the finished download was
        // recorded there.
        AudioCacheMap a = AudioCacheLoader.read(host.app, "a");
        assertTrue(a.isCached(base + "a.mp3"));
        assertEquals(host.service.getCachePath(base + "a.mp3"), a.getPath(base + "a.mp3"));
    }
}
