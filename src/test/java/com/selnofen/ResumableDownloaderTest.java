/*
 * Drives ResumableDownloader against the local HTTP server. A download is stopped once its
 * progress reaches half, then started again, and the tests check that it continues after the bytes
 * already in the ".tmp" file, renames that file on finish and ends byte-identical to the served
 * data. The run helpers turn every listener callback into a "kind|values" string, start the
 * download and wait until a finish, error or stop string appears. The APK notifier's notifications
 * and installer intent are checked as well.
 */
package com.selnofen;

import static com.selnofen.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ResumableDownloaderTest {

    private static final String URL = "http://dl.vendor.example/app/big.apk";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs a download to its end (or stops it at half) and returns its callbacks. */
    private List<String> run(String url, String dir, String name, boolean stopAtHalf) {
        return run(new ResumableDownloader(url, dir, name, app), stopAtHalf);
    }

    private List<String> run(ResumableDownloader d, boolean stopAtHalf) {
        // The test thread reads this list in waitFor while the listener appends to it, so a
        // copy-on-write list keeps reads and appends apart without locks.
        List<String> events = new CopyOnWriteArrayList<String>();
        d.setDownloadListener(new ResumableDownloader.DownloadListener() {
            public void onStart(String u, String n) { events.add("start|" + u + "|" + n); }
            public void onFinish(int size, String u, String dir, String n) { events.add("finish|" + size + "|" + u + "|" + dir + "|" + n); }
            public void onError(int code, String message, String u) { events.add("error|" + code + "|" + u); }
            public void onProgress(int done, int total, String u) {
                events.add("progress|" + done);
                // With a total of 500000 the stop fires at the first progress report of 250000 or
                // more; integer division rounds an odd total down.
                if (stopAtHalf && done >= total / 2) {
                    d.stop();
                    events.add("stopped");
                }
            }
        });
        d.setExternalStorage(true);
        d.start();
        // The regex runs on the list's toString, so any event holding one of the three words ends
        // the wait.
        assertTrue(waitFor(() -> events.toString().matches(".*(finish|error|stopped).*"), 15000));
        return events;
    }

    @Test
    public void interruptedDownloadResumesWithRangeAndIsByteIdentical() throws Exception {
        byte[] data = new byte[500000];
        new java.util.Random(3).nextBytes(data);
        write("dl.vendor.example/app/big.apk", data);
        File dir = new File(app.getExternalCacheDir(), "dl");
        File tmp = new File(dir, "big.apk.tmp");
        File saved = new File(dir, "big.apk");

        run(URL, dir.getPath(), "big.apk", true);
        // Lets the stopped transfer wind down before the partial file is measured.
        settle(300);
        assertFalse(saved.exists());
        // The ".tmp" file keeps 256 bytes ahead of the data, as the byte comparison below shows,
        // so they are subtracted to get the data byte count.
        int partial = (int) tmp.length() - 256;
        assertTrue(partial >= data.length / 2 && partial < data.length);
        assertArrayEquals(Arrays.copyOf(data, partial), Arrays.copyOfRange(Files.readAllBytes(tmp.toPath()), 256, partial + 256));

        // The trailing slash on the folder is deliberate: the finish event checked below must
        // still report the folder without it.
        List<String> events = run(URL, dir.getPath() + "/", "big.apk", false);
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        assertFalse(tmp.exists());
        assertEquals("start|" + URL + "|big.apk", events.get(0));
        // "progress|" is 9 characters, so this parses the first progress count after restarting;
        // being above the partial size shows the transfer continued from the saved bytes.
        assertTrue(Integer.parseInt(events.get(1).substring(9)) > partial);
        assertEquals("finish|" + data.length + "|" + URL + "|" + dir.getPath() + "|big.apk", events.get(events.size() - 1));
        // Only this test uses this URL, so two of each means one HEAD and one GET per run.
        assertEquals(2, count("HEAD " + URL));
        assertEquals(2, count("GET " + URL));
    }

    @Test
    public void errorsReportTheirCodes() throws Exception {
        // No data file is written here, so server() is called directly to set the proxy
        // properties.
        server();
        String dir = app.getExternalCacheDir().getPath();
        // The error is expected as the second event, not the first.
        assertEquals("error|" + ResumableDownloader.ERROR_MALFORMED_URL_EXCEPTION + "|not a url",
                run("not a url", dir, "x.apk", false).get(1));
        String missing = "http://dl.vendor.example/app/none.apk";
        assertEquals("error|" + ResumableDownloader.ERROR_IO_EXCEPTION + "|" + missing, run(missing, dir, "none.apk", false).get(1));
    }

    @Test
    public void stoppedDownloaderResumesOnStartWithALongChineseName() throws Exception {
        byte[] data = new byte[400000];
        new java.util.Random(4).nextBytes(data);
        write("dl.vendor.example/app/tv.apk", data);
        // The four-character base doubles 4, 8, 16, 32, 64 and stops at 64, the first length of 40
        // or more.
        String url = "http://dl.vendor.example/app/tv.apk", name = "电视直播";
        while (name.length() < 40) name += name;
        name += ".apk"; // 196 bytes in UTF-8
        File dir = new File(app.getExternalCacheDir(), "dl2");
        // One downloader serves both runs, so the second start() on a stopped instance must
        // resume.
        ResumableDownloader d = new ResumableDownloader(url, dir.getPath(), name, app);
        run(d, true);
        settle(300);
        int partial = (int) new File(dir, name + ".tmp").length() - 256;
        assertTrue(partial >= data.length / 2 && partial < data.length);

        List<String> events = run(d, false);
        assertTrue(Integer.parseInt(events.get(1).substring(9)) > partial);
        assertEquals("finish|" + data.length + "|" + url + "|" + dir.getPath() + "|" + name, events.get(events.size() - 1));
        assertArrayEquals(data, Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void apkNotifierPostsWithIconAndImmutableIntentsAndOpensTheInstaller() {
        ShadowNotificationManager nm = Shadows.shadowOf(app.getSystemService(NotificationManager.class));
        // As Android does for apps targeting 7.0 or later.
        StrictMode.enableDeathOnFileUriExposure();
        try {
            ApkDownloadNotifier notifier = new ApkDownloadNotifier(app, "game.apk", true);
            notifier.onStart(URL, "game.apk");
            // The progress notification is tagged with the file name and id 0.
            Notification progress = nm.getNotification("game.apk", 0);
            assertNotEquals(0, progress.icon);
            assertTrue(Shadows.shadowOf(progress.contentIntent).isImmutable());

            notifier.onFinish(10, URL, "/sdcard/dl", "game.apk");
            Intent install = Shadows.shadowOf(app).getNextStartedActivity();
            // The installer gets a plain file Uri built from the folder and name passed to
            // onFinish.
            assertEquals(Uri.fromFile(new File("/sdcard/dl/game.apk")), install.getData());
            Notification done = nm.getAllNotifications().get(0);
            assertNotEquals(0, done.icon);
            assertTrue(Shadows.shadowOf(done.contentIntent).isImmutable());
            // Still enabled here means opening the installer did not switch the check off; the
            // finally block restores the default for other tests.
            assertTrue(StrictMode.vmFileUriExposureEnabled());
        } finally {
            StrictMode.disableDeathOnFileUriExposure();
        }
    }
}
