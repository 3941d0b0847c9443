/*
 * Tests the audio cache service end to end. Each test sends action intents straight to
 * onStartCommand, lets Host run the worker services it starts, and then reads the broadcasts
 * Robolectric recorded. A local HttpServer serves one fixed random body for every path.
 * Downloading, refusing HTML, cancelling a stalled download, saving and loading the cache, and
 * deleting are all checked against real bytes on disk.
 */
package com.selvavel.roqia_almass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService by its own intents and runs the services it starts, against files
 * served on 127.0.0.1: "/page" is text/html, "/slow" stops after 100 bytes until released.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * A is the prefix of the service's action and broadcast names; X is the prefix of its extra
     * keys.
     */
    private static final String A = "com.selvavel.roqia_almass.AudioCache.", X = "com.selvavel.roqia_almass.extra.";
    private final Host host = new Host();
    /**
     * The served body; serve fills its 50000 bytes from a fixed seed, so every run compares
     * against the same content.
     */
    private final byte[] body = new byte[50000];
    /**
     * Holds the /slow handler after its first 100 bytes until it is counted down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * URL of an ordinary audio file on the test server; other tests swap its last path segment.
     */
    private String a;

    @Before
    public void serve() throws Exception
    {
        new Random(1).nextBytes(body);
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /page is HTML; every other path, including /slow, claims audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is announced up front even for /slow, so a client sees a partial
            // body while the handler waits.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            int sent = 0;
            if (path.equals("/slow"))
            {
                // Sends 100 bytes and flushes so the client sees the download begin, then blocks
                // for up to 10 s.
                out.write(body, 0, sent = 100);
                out.flush();
                try
                {
                    release.await(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    throw new RuntimeException(e);
                }
            }
            // Writes the rest of the body after any bytes already sent.
            out.write(body, sent, body.length - sent);
            exchange.close();
        });
        server.start();
        a = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
    }

    @After
    public void stop()
    {
        // Releases a /slow handler that is still waiting, so its thread does not stay blocked
        // after the test.
        release.countDown();
        server.stop(0);
    }

    private static AudioCacheService service()
    {
        // Returns a fresh service on every call; tests that need shared state keep the returned
        // instance.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private static void send(AudioCacheService service, String action, String key, String value)
    {
        // Delivered with flags 0 and start id 1, like a first start.
        service.onStartCommand(new Intent(A + "action." + action).putExtra(X + key, value), 0, 1);
    }

    /**
     * Starts a download of uri in a new service and runs every service it starts until none are
     * left.
     */
    private AudioCacheService downloaded(String uri)
    {
        AudioCacheService service = service();
        send(service, "DOWNLOAD", "FROM_URI", uri);
        host.runServices();
        return service;
    }

    private Intent last(String broadcast)
    {
        // Scans all recorded broadcasts so the latest match wins; the result is null when none
        // matched.
        Intent found = null;
        for (Intent i : shadowOf(host.app).getBroadcastIntents())
        {
            found = i.getAction().equals(A + "broadcast." + broadcast) ? i : found;
        }
        return found;
    }

    private List<String> statuses(String uri)
    {
        // Status values in broadcast order, limited to those whose FILE extra equals uri.
        List<String> list = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents())
        {
            if (i.getAction().equals(A + "broadcast.STATUS_CHANGE") && uri.equals(i.getStringExtra(X + "FILE")))
            {
                list.add(i.getStringExtra(X + "STATUS"));
            }
        }
        return list;
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // Polls up to 1000 times, 10 ms apart, idling the main looper each time so broadcasts sent
        // from worker threads are delivered; after about 10 s the assertion fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            host.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadStoresTheServedFileOnce() throws Exception
    {
        AudioCacheService service = service();
        // AUTOPLAY is set only here, to check that the DOWNLOADED broadcast carries it back.
        service.onStartCommand(new Intent(A + "action.DOWNLOAD").putExtra(X + "FROM_URI", a).putExtra(X + "AUTOPLAY", true), 0, 1);
        host.runServices();

        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(a));
        String path = service.getPath(a);
        Intent done = last("DOWNLOADED");
        assertEquals(a, done.getStringExtra(X + "FROM_URI"));
        assertEquals(path, done.getStringExtra(X + "TO_PATH"));
        assertTrue(done.getBooleanExtra(X + "AUTOPLAY", false));
        // The stored file must hold exactly the served bytes.
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        // The temporary download file is gone once the download is done.
        assertFalse(new File(service.getTempPath(a)).exists());

        // A second request for a cached URI is answered with ALREADY_IN_CACHE and starts no
        // downloader.
        send(service, "DOWNLOAD", "FROM_URI", a);
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void htmlIsRefused()
    {
        String page = a.replace("a.mp3", "page");
        AudioCacheService service = downloaded(page);
        // An HTML reply goes from QUEUED straight to ERROR, never through DOWNLOADING, and leaves
        // no file.
        assertEquals(List.of("QUEUED", "ERROR"), statuses(page));
        assertFalse(service.isCached(page));
        assertFalse(new File(service.getPath(page)).exists());
    }

    @Test
    public void cancelEndsARunningDownload() throws Exception
    {
        String slow = a.replace("a.mp3", "slow");
        AudioCacheService service = service();
        send(service, "DOWNLOAD", "FROM_URI", slow);
        Intent start = shadowOf(host.app).getNextStartedService();
        // The downloader is built by hand and run on its own thread, because /slow keeps
        // onHandleIntent blocked.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, start).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(start));
        worker.start();
        // The cancel must arrive while the download is running.
        waitFor(() -> service.getStatus(slow) == CacheStatus.DOWNLOADING);
        service.cancelDownload(slow);
        // Hands the intent that cancelDownload started to the running downloader, as a second
        // start with id 2.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Unblocks the server so the worker's read can finish and its thread can end.
        release.countDown();
        // The wait is bounded, so a stuck worker cannot hang the test.
        worker.join(10000);
        waitFor(() -> service.getStatus(slow) == CacheStatus.CANCELLED);
        // A cancelled download leaves neither the temporary file nor the final file.
        assertFalse(new File(service.getTempPath(slow)).exists());
        assertFalse(new File(service.getPath(slow)).exists());
    }

    @Test
    public void saveThenLoadInANewServiceAndSaveBeforeLoadingAnother()
    {
        AudioCacheService one = downloaded(a);
        // Saves the cache state to a.dat once the download has finished.
        send(one, "SAVE_CACHE", "FILENAME", "a.dat");
        host.runServices();
        assertEquals("a.dat", last("SAVED").getStringExtra(X + "FILENAME"));

        // A second, fresh service loads a.dat and must end up with the same path and a DOWNLOADED
        // status for a.
        AudioCacheService two = service();
        send(two, "LOAD_CACHE", "FILENAME", "a.dat");
        host.runServices();
        assertEquals("a.dat", last("LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(one.getPath(a), two.getPath(a));
        assertEquals(CacheStatus.DOWNLOADED, two.getStatus(a));
        assertTrue(two.isCached(a));

        // another file: the current one is saved first, then the other (missing) is loaded
        two.requestLoad("b.dat");
        Intent save = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("a.dat", save.getStringExtra(X + "FILENAME"));
        // Only the save has been started so far; the load follows once the save has run.
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.run(save);
        // After the save runs and the looper idles, the load intent is the next started service.
        host.idle();
        Intent load = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        assertEquals("b.dat", load.getStringExtra(X + "FILENAME"));
        host.run(load);
        host.idle();
        // b.dat does not exist, so loading fails with an ERROR broadcast whose FILE extra is
        // empty, and the entries loaded from a.dat remain.
        assertEquals("", last("ERROR").getStringExtra(X + "FILE"));
        assertTrue(two.isCached(a));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        AudioCacheService service = downloaded(a);
        String path = service.getPath(a);
        send(service, "DELETE", "FROM_URI", a);
        // DELETED may arrive after onStartCommand returns, so the test polls for it.
        waitFor(() -> last("DELETED") != null);
        assertEquals(path, last("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(a));
        // After deletion the URI is back to READY.
        assertEquals(CacheStatus.READY, service.getStatus(a));
        // Deleting again, or deleting a URI that was never cached, returns false.
        assertFalse(service.deleteCache(a));
        assertFalse(service.deleteCache(a + "?none"));
    }
}
