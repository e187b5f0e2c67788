/*
 * Drives BackgroundWorkerThread and ImageLoader against StubServer to check three things: a copied
 * link becomes the post's Media or a not-found error, a downloaded image lands where ImageLoader's
 * cache check finds it, and a broken download leaves nothing in the cache. The tests build tasks
 * and pass them to run(). run() starts a worker, prepares its handler, queues one task, then idles
 * the Robolectric main looper until the callback fills a one-slot array, and finally quits the
 * worker. Type 1 tasks carry a RepostUrl chosen from the remote-config defaults. Type 2 tasks
 * carry a Media and a cache directory.
 */
package com.calsalin.repost.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;


import com.calsalin.repost.objects.BackgroundTask;
import com.calsalin.repost.objects.Media;
import com.calsalin.repost.objects.RepostUrl;
import com.calsalin.repost.objects.User;
import com.calsalin.stubserver.StubServer;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The copied-link path through BackgroundWorkerThread: link → post's Media (or not found) → image in the file cache. */
@RunWith(RobolectricTestRunner.class)
public class CopiedLinkPathTest {

    /**
     * Started once for the whole class, because every test except the truncated-download part
     * talks to this server.
     */
    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    /** Runs one task on a worker set up as HomeActivity does; the answer given to the callback. */
    private static Object[] run(BackgroundTask task) throws InterruptedException {
        // A one-slot array lets the anonymous callback hand its answer out; it stays null until an
        // answer arrives, and that is what ends the wait loop.
        final Object[] result = new Object[1];
        BackgroundWorkerThread.ResultCallback callback = new BackgroundWorkerThread.ResultCallback() {
            // Stores media and error as a pair; the tests read a null error as success.
            public void onTaskProcessUrl(Media media, ErrorHandler error) { result[0] = new Object[]{media, error}; }
            public void onTaskUserRequery(Media media, User user, ErrorHandler error) { }
            public void onTaskMediaRequery(Media media, ErrorHandler error) { }
            public void onTaskDownloadUserImage(Media media, ErrorHandler error) { }
            // Download answers go into the same slot, so run() serves type 2 tasks as well; the
            // empty callbacks never end the wait.
            public void onTaskDownloadImage(Media media, ErrorHandler error) { onTaskProcessUrl(media, error); }
            public void onTaskDownloadVideo(Media media, ErrorHandler error) { }
        };
        // Callbacks go through a main-looper Handler, so they run only when the loop below idles
        // that looper.
        BackgroundWorkerThread worker = new BackgroundWorkerThread(new Handler(Looper.getMainLooper()), callback);
        worker.start();
        worker.prepareHandler();
        worker.addToQueue(task);
        // 200 rounds of 50 ms give up after about 10 s; each round idles the main looper so a
        // posted callback can run.
        for (int i = 0; i < 200 && result[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The worker is quit before the assertion, so its thread is stopped even when no answer
        // came.
        worker.quit();
        assertNotNull("no answer from the worker", result[0]);
        return (Object[]) result[0];
    }

    private static BackgroundTask processTask(String link) {
        // The defaults are set before the list is read, so the URL rules come from the defaults.
        FirebaseRemoteConfig.getInstance().setDefaults(RemoteConfigUtils.getDefaultValues());
        RepostUrl url = RemoteConfigUtils.getRemoteConfigUrlForClipboard(
                RemoteConfigUtils.getUrlsToProcess(FirebaseRemoteConfig.getInstance()), link);
        // Database id 7 is checked to come back as the Media id.
        url.setDbId(7);
        return new BackgroundTask(1, url);
    }

    @Test
    public void shortLinkBecomesThePostsMedia() throws Exception {
        Object[] r = run(processTask("https://ig.me/BaliceBeach1"));
        Media media = (Media) r[0];
        assertNull(r[1]);
        assertEquals("https://www.instagram.com/p/BaliceBeach1/", media.getUrl());
        // The short link is redirected to the post URL, and the link as copied is kept separately.
        assertEquals("https://ig.me/BaliceBeach1", media.getUrlBeforeRedirect());
        assertEquals("alice", media.getUsername());
        assertEquals("https://www.instagram.com/img/2001_640.png", media.getImage());
        assertEquals(7, media.getId());
    }

    @Test
    public void unknownPostGivesNotFound() throws Exception {
        // the short link's redirect fails, or the resolver does not know the post
        for (String link : new String[]{"https://ig.me/Bnobody0000", "https://www.instagram.com/p/Bnobody0000/"}) {
            Object[] r = run(processTask(link));
            assertEquals(link, ErrorHandler.TYPE_NOT_FOUND, ((ErrorHandler) r[1]).getErrorType());
            // On failure the Media still carries the link as given.
            assertEquals(link, ((Media) r[0]).getUrl());
        }
    }

    @Test
    public void downloadedImageIsFoundByTheImageLoader() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String dir = FileCache.getCacheDir(context) + File.separator;
        Media media = new Media("https://www.instagram.com/p/BaliceBeach1/");
        media.setImage("https://www.instagram.com/img/2001_640.png");
        // A fresh ImageLoader's hasCache seeing the file shows the worker writes into the same
        // cache as the loader.
        Object[] r = run(new BackgroundTask(2, media, dir));
        assertNull(r[1]);
        assertTrue(new ImageLoader(context, false).hasCache(media.getImage()));

        media.setImage("https://www.instagram.com/img/9999_640.png");
        r = run(new BackgroundTask(2, media, dir));
        // An image the server lacks gives TYPE_CACHE_FAILED_IMAGE and no cache entry.
        assertEquals(ErrorHandler.TYPE_CACHE_FAILED_IMAGE, ((ErrorHandler) r[1]).getErrorType());
        assertFalse(new ImageLoader(context, false).hasCache(media.getImage()));
    }

    @Test
    public void imageLoaderDownloadsWhatItIsAskedForAndKeepsBrokenDownloadsOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a bitmap asked for before it is on disk, as the repost screen asks for the avatar
        final Object[] answer = new Object[1];
        new ImageLoader(context).DownloadBitmapAsync("https://www.instagram.com/img/u/1005.png", 50, false, true, null,
                (bitmap, path, media) -> answer[0] = bitmap == null ? "no bitmap" : bitmap);
        for (int i = 0; i < 200 && answer[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(String.valueOf(answer[0]), answer[0] instanceof Bitmap);

        // the connection drops halfway through the body
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket s = server.accept()) {
                        s.getInputStream().read(new byte[4096]);
                        OutputStream out = s.getOutputStream();
                        // The chunk header announces 0x400 = 1024 bytes, but only 100 are sent
                        // before the socket closes, so every body is cut short.
                        out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes());
                        out.write(new byte[100]);
                    } catch (Exception e) {
                        // accept fails once the try block closes the server, which ends this
                        // thread.
                        return;
                    }
                }
            }).start();
            String url = "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/";
            ImageLoader loader = new ImageLoader(context, false);
            loader.downloadBitmap(url + "half.png");
            assertFalse(loader.hasCache(url + "half.png"));
            // The two download calls use the two connections; a truncated video reports false and,
            // like the image, leaves no cache entry.
            assertFalse(loader.downloadVideo(url + "half.mp4"));
            assertFalse(loader.hasCache(url + "half.mp4"));
        }
    }
}
