/*
 * Drives Downloader.downloadPackage against a local HttpServer that serves a fixed 10000-byte
 * body. The tests check the saved APK, the dialog text, the installer intent and the "DllastPos"
 * position kept through Tools. The server can pause its response after holdAfter bytes until
 * release counts down, which lets a test cancel mid-transfer. It can also ignore Range and send
 * the whole file on a resume. finishDownload joins the Download threads and then drains the main
 * looper, so that work posted to the UI is done before anything is asserted.
 */
package com.velbedor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.soyagame.solitaire.AppActivity;
import com.soyagame.solitaire.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] body = new byte[10000];
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * By default split equals body.length, so the server never waits unless a test lowers this.
     */
    private volatile int holdAfter = body.length;
    private volatile String range;
    private volatile boolean ignoreRange;
    private HttpServer server;
    private AppActivity activity;
    private String url;
    private String dir;

    @Before
    public void setUp() throws IOException {
        // A fixed seed gives the same body on every run.
        new Random(7).nextBytes(body);
        // serves body, from the Range header's start on unless ignoreRange, pausing after holdAfter bytes until release
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            range = exchange.getRequestHeaders().getFirst("Range");
            // Every non-digit is stripped, so "bytes=3000-" becomes 3000; this only works for
            // open-ended ranges like the one the resume test expects.
            int from = range == null || ignoreRange ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (from > 0) {
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            // A resume is answered with 206 and the remaining length, a fresh or ignored-range
            // request with 200 and all 10000 bytes.
            exchange.sendResponseHeaders(from == 0 ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // With holdAfter 4096 and from 0, split is 4096: those bytes are flushed, and the
                // handler blocks before sending the other 5904.
                int split = Math.min(body.length, from + holdAfter);
                out.write(body, from, split - from);
                out.flush();
                if (split < body.length) {
                    release.await();
                }
                out.write(body, split, body.length - split);
            } catch (IOException | InterruptedException e) {
                // the client went away after a cancel
            }
        });
        server.start();
        // Port 0 lets the system pick a free port, which is read back here.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/dest2.apk";
        dir = tmp.getRoot() + "/";
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Releasing the latch frees any handler still blocked, so stopping the server does not
        // leave it waiting.
        release.countDown();
        server.stop(0);
    }

    private static void finishDownload() throws InterruptedException {
        // Download threads are found by type among all live threads, and each is joined for at
        // most 10 seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof Downloader.Download) {
                thread.join(10000);
            }
        }
        // Idling the main looper runs what the threads posted, such as the dialog text and the
        // installer start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogText() {
        return Downloader.mDlgDlTv.getText().toString();
    }

    @Test
    public void downloadSavesApkAndStartsInstaller() throws Exception {
        Downloader.downloadPackage(url, dir, "2.0");
        finishDownload();

        File apk = new File(dir + Downloader.APK_NAME);
        assertArrayEquals(body, Files.readAllBytes(apk.toPath()));
        assertEquals(activity.getString(R.string.download_res_complete), dialogText());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(apk), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // A finished download leaves the saved position at 0.
        assertEquals(0, Tools.getIntegerForKey("DllastPos", -1));
    }

    @Test
    public void apkOfThisVersionIsInstalledWithoutDownload() throws Exception {
        // The built app's APK is put in place and version "1.0" is passed, so the install has to
        // happen from the existing file, with its bytes left unchanged.
        byte[] app = Files.readAllBytes(Paths.get("target/app.apk"));
        File apk = new File(dir + Downloader.APK_NAME);
        Files.write(apk.toPath(), app);
        Downloader.downloadPackage(url, dir, "1.0");
        finishDownload();

        assertArrayEquals(app, Files.readAllBytes(apk.toPath()));
        assertEquals(Uri.fromFile(apk), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void emptyUrlShowsError() {
        Downloader.downloadPackage("", dir, "2.0");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.download_res_error), dialogText());
    }

    @Test
    public void cancelSavesPositionReached() throws Exception {
        holdAfter = 4096;
        Downloader.downloadPackage(url, dir, "2.0");
        // This polls up to 1000 times, 10 ms apart, until the downloader has reached the 4096
        // bytes the server sends before pausing.
        for (int i = 0; i < 1000 && Downloader.iDownloadFilePosition < holdAfter; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button cancels, and the looper idle that follows lets the cancel take
        // effect.
        Downloader.mDlgDownload.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(holdAfter, Tools.getIntegerForKey("DllastPos", -1));
        release.countDown();
        finishDownload();
        // Checking again after the server is released and the thread has ended shows that the
        // later bytes do not move the saved position.
        assertEquals(holdAfter, Tools.getIntegerForKey("DllastPos", -1));
        assertFalse(new File(dir + Downloader.APK_NAME).exists());
    }

    @Test
    public void resumeAsksForTheRest() throws Exception {
        int n = 3000;
        // A 3000-byte partial file together with a saved position of 3000 stands for an
        // interrupted download.
        Files.write(new File(dir + Downloader.APK_TMP).toPath(), Arrays.copyOf(body, n));
        Tools.setIntegerForKey("DllastPos", n);
        Downloader.downloadPackage(url, dir, "2.0");
        finishDownload();

        // The resume has to request bytes from 3000 on, and the joined result has to equal the
        // whole body.
        assertEquals("bytes=" + n + "-", range);
        assertArrayEquals(body, Files.readAllBytes(new File(dir + Downloader.APK_NAME).toPath()));
    }

    @Test
    public void resumeStartsOverWhenServerSendsWholeFile() throws Exception {
        ignoreRange = true;
        Files.write(new File(dir + Downloader.APK_TMP).toPath(), Arrays.copyOf(body, 3000));
        Tools.setIntegerForKey("DllastPos", 3000);
        Downloader.downloadPackage(url, dir, "2.0");
        finishDownload();

        // The server sent all 10000 bytes with a 200, so a match here means the 3000 bytes on disk
        // were not kept in front of them.
        assertArrayEquals(body, Files.readAllBytes(new File(dir + Downloader.APK_NAME).toPath()));
    }
}
