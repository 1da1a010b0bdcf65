/*
 * Tests app downloads end to end on Robolectric. The manager fetches files from the local test
 * server into a directory on mounted external storage. A notifier shows progress and then a result
 * notification, and the finished APK is opened with a view intent. It also covers failure, cancel
 * broadcasts, names with path parts, internal storage when external storage is missing, progress
 * throttling and the weekly cache preference. Each test starts with a reset SDK and singleton,
 * mounted storage and init; release runs after.
 */
package com.selnofen;

import static com.selnofen.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppDownloadManagerTest {

    private static final String HOST = "dl.vendor.example/app/", URL = "http://" + HOST;
    private static final String DIR = "ThinkoSdk/thirdapp";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Finds a notifier's progress notification and counts those posted.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private AppDownloadManager manager;

    @Before
    public void before() {
        resetSdk();
        // Clearing the singleton gives each test a fresh manager from getInstance.
        setStatic(AppDownloadManager.class, "instance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        manager = AppDownloadManager.getInstance(app);
        manager.init();
    }

    @After
    public void after() {
        manager.release();
        resetSdk();
    }

    // As ThinkoPlayerAdView.downloadApp does.
    private AppDownloadNotifier start(String name) {
        AppDownloadNotifier notifier = new AppDownloadNotifier(app, URL + name, name, true);
        // The notifier keeps the returned controller so it can cancel its own download;
        // downloadFile returns null when it refuses to start.
        notifier.setDownloadController(manager.downloadFile(URL + name, name, DIR, notifier));
        return notifier;
    }

    private Notification progressOf(AppDownloadNotifier n) {
        // Progress is posted with the notifier's toString as tag and its hashCode as id; null once
        // removed.
        return notifications.getNotification(n.toString(), n.hashCode());
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void downloadSavesFileNotifiesAndOpensIt() throws Exception {
        byte[] data = new byte[300000];
        new java.util.Random(5).nextBytes(data);
        write(HOST + "game.apk", data);
        // The .delay entry holds the response back long enough to see the progress notification
        // before completion.
        write(HOST + "game.apk.delay", "2000");
        AppDownloadNotifier notifier = start("game.apk");
        assertTrue(waitFor(() -> progressOf(notifier) != null, 5000));
        assertEquals("game.apk 开始下载了", ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        File saved = new File(Environment.getExternalStorageDirectory(), DIR + "/game.apk");
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + Uri.fromFile(saved) + "application/vnd.android.package-archive",
                open.getAction() + open.getData() + open.getType());
        // After completion the progress notification is gone and only the single done notification
        // remains.
        assertNull(progressOf(notifier));
        assertEquals(1, notifications.size());
        assertEquals("下载完成", text(notifications.getAllNotifications().get(0)));

        assertTrue(manager.apkExists(URL + "game.apk", "", DIR));
        // With the APK already on disk, apkExists finds it even with an empty name, and
        // downloadFile returns null rather than starting again.
        assertNull(manager.downloadFile(URL + "game.apk", "game.apk", DIR, notifier));
        manager.installApk("game.apk", DIR);
        assertEquals(Uri.fromFile(saved), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void failureCancelAndRefusedNames() throws Exception {
        AppDownloadNotifier missing = start("missing.apk");
        assertTrue(waitFor(() -> "missing.apk 下载失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertNull(progressOf(missing));

        for (String slow : new String[] {"slow.apk", "slow2.apk", "slow3.apk"}) {
            write(HOST + slow, new byte[1000]);
            write(HOST + slow + ".delay", "2000");
        }
        AppDownloadNotifier click = start("slow.apk");
        assertTrue(waitFor(() -> progressOf(click) != null, 5000));
        // The per-download cancel action ends with the notifier's hashCode, so only that download
        // stops and its notification goes.
        app.sendBroadcast(new Intent("starschinasdk.intent.action.cancel_on_click" + click.hashCode()));
        settle(100);
        assertNull(progressOf(click));
        AppDownloadNotifier quit = start("slow2.apk");
        assertTrue(waitFor(() -> progressOf(quit) != null, 5000));
        start("slow3.apk"); // queued behind slow2.apk: discarding slow2.apk starts it, already cancelled
        // The quit action cancels every download; slow3.apk, queued behind slow2.apk, also ends
        // with no notification or opened file.
        app.sendBroadcast(new Intent("starschinasdk.intent.action.cancel_on_quit"));
        settle(2500);
        assertEquals(0, notifications.size());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Names with parent-directory parts are refused: no download and no existing file.
        assertNull(manager.downloadFile(URL + "x.apk", "../x.apk", DIR, missing));
        assertFalse(manager.apkExists(URL + "x.apk", "../../x.apk", DIR));

        // With external storage removed, apkExists looks under the app's files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(manager.apkExists(URL + "local.apk", null, DIR));
        assertTrue(new File(app.getFilesDir(), DIR + "/local.apk").createNewFile());
        assertTrue(manager.apkExists(URL + "local.apk", null, DIR));
    }

    @Test
    public void progressIsThrottledAndUnknownSizeIsSimulated() {
        AppDownloadNotifier n = new AppDownloadNotifier(app, URL + "p.apk", null, true);
        n.onPreExecute();
        // 512 done of 2048 gives 512*100/2048 = 25%; the next update comes within 200 ms and is
        // dropped.
        n.onProgressChange(2048, 512);
        n.onProgressChange(2048, 1024); // within 200 ms: dropped
        assertEquals("25%", text(progressOf(n)));
        // Zeroing lastUpdateTime gets past the 200 ms throttle for the next call.
        n.lastUpdateTime = 0;
        // A total of -1 means unknown size, so progress moves in simulated steps of 6%, at most
        // one per second.
        n.onProgressChange(-1, 4096);
        assertEquals("6%", text(progressOf(n)));
        n.lastUpdateTime = 0;
        n.onProgressChange(-1, 8192); // within a second of the last simulated step: not advanced
        assertEquals("6%", text(progressOf(n)));
        n.lastUpdateTime = n.lastStepTime = 0;
        n.onProgressChange(-1, 9000);
        assertEquals("12%", text(progressOf(n)));
    }

    @Test
    public void weeklyCacheKeepsItsStartAndOpeningWorksOnCurrentAndroid() throws Exception {
        SharedPreferences weekly = app.getSharedPreferences("deleteAdVideoWeekly", 0);
        long fourDaysAgo = System.currentTimeMillis() - 4 * 24 * 3600 * 1000L;
        // Four days is under a week, so clearWeeklyCache must leave lastTime unchanged.
        weekly.edit().putLong("lastTime", fourDaysAgo).commit();
        manager.clearWeeklyCache();
        assertEquals(fourDaysAgo, weekly.getLong("lastTime", 0));

        AppDownloadNotifier n = new AppDownloadNotifier(app, URL + "p.apk", null, true);
        n.onPreExecute();
        write(HOST + "tiny.apk", new byte[1000]);
        // This makes exposing a file URI throw, so opening the APK must avoid one; finally turns
        // it off again.
        StrictMode.enableDeathOnFileUriExposure(); // as Android does for apps targeting 7.0 or later
        try {
            start("tiny.apk");
            assertTrue(waitFor(() -> shadowOf(app).getNextStartedActivity() != null, 10000));
            assertEquals(2, notifications.size()); // p.apk in progress, tiny.apk done
            for (Notification posted : notifications.getAllNotifications()) {
                // Every content intent must be immutable, as current Android expects of pending
                // intents.
                assertTrue(shadowOf(posted.contentIntent).isImmutable());
            }
            manager.installApk("tiny.apk", DIR);
            assertNotNull(shadowOf(app).getNextStartedActivity());
        } finally {
            StrictMode.disableDeathOnFileUriExposure();
        }
    }
}
