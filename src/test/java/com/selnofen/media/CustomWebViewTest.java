/*
 * Exercises HorizontalWebpage, whose children are taken by index: 0 is the CustomWebView, 1 a view
 * shown while a page loads, 2 the close button. The tests call the web view's WebViewClient,
 * WebChromeClient and DownloadListener directly, and also the JavaScript bridge registered as
 * "thinkoAdInterface". They then check started activities, toasts, notifications and the server's
 * request log. JUnit builds a new instance for each test, so each test gets its own page.
 */
package com.selnofen.media;

import static com.selnofen.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.drawable.*;
import android.net.*;
import android.os.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.selnofen.AppJsInterface;

import java.io.File;
import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewTest {

    private static final String URL = "http://dl.vendor.example/web/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final HorizontalWebpage page = new HorizontalWebpage(app);
    private final CustomWebView web = (CustomWebView) page.getChildAt(0);
    private final AppJsInterface bridge = (AppJsInterface) shadowOf(web).getJavascriptInterface("thinkoAdInterface");

    private Intent awaitStarted() {
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pageShowsCloseButtonLoadsEachUrlOnce() {
        ImageView close = (ImageView) page.getChildAt(2);
        // A decoded bitmap wider than zero shows the close icon was really loaded.
        assertTrue(((BitmapDrawable) close.getDrawable()).getBitmap().getWidth() > 0);
        View[] clicked = new View[1];
        page.setExternalOnClickListener(v -> clicked[0] = v);
        close.performClick();
        assertSame(close, clicked[0]);

        WebViewClient client = shadowOf(web).getWebViewClient();
        // True means the client handles the URL itself by loading it into the same view.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://a.example/1"));
        assertEquals("http://a.example/1", shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "http://a.example/2");
        // A URL loaded before is not loaded again, so the last loaded URL stays the second one.
        client.shouldOverrideUrlLoading(web, "http://a.example/1");
        assertEquals("http://a.example/2", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getChildAt(1).getVisibility());
        client.onPageFinished(web, "http://a.example/2");
        // The loading view is hidden only once a page finishes.
        assertEquals(View.GONE, page.getChildAt(1).getVisibility());
    }

    @Test
    public void bridgeDownloadsOnceThenInstalls() throws Exception {
        // No external storage: the download goes to the files dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        byte[] data = new byte[120000];
        new java.util.Random(7).nextBytes(data);
        // The .delay file slows this download, keeping it in flight while the next bridge calls
        // arrive.
        write("dl.vendor.example/web/game2.apk", data);
        write("dl.vendor.example/web/game2.apk.delay", "2000");
        // With an empty name the file name comes from the URL, as the toast text and saved path
        // below show.
        bridge.dowloadApp(URL + "game2.apk", "");
        // Same URL while the first download runs; the single GET counted at the end shows no
        // second download starts.
        bridge.ForcedDowloadApp(URL + "game2.apk", "game2.apk");
        // A name that climbs out of the folder; the zero count at the end shows nothing is
        // requested for it.
        bridge.dowloadApp(URL + "evil.apk", "../../evil.apk");
        // Runs the posted toast and notification work before they are checked.
        shadowOf(app.getMainLooper()).idle();
        assertEquals("game2开始下载了呢", ShadowToast.getTextOfLatestToast());
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        assertNotNull(nm.getNotification("game2.apk", 0));
        Intent install = awaitStarted();
        File saved = new File(app.getFilesDir(), "game2.apk");
        // Action, data and MIME type are joined into one string so a single assert compares all
        // three.
        assertEquals(Intent.ACTION_VIEW + Uri.fromFile(saved) + "application/vnd.android.package-archive",
                install.getAction() + install.getData() + install.getType());
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        // Gives the finish callbacks time to replace the toast and notification.
        settle(100);
        assertEquals("game2下载完成", ShadowToast.getTextOfLatestToast());
        assertNull(nm.getNotification("game2.apk", 0));
        // Only the finished notification remains once the progress one, tagged by file name, is
        // cancelled.
        assertEquals(1, nm.size());

        StrictMode.enableDeathOnFileUriExposure(); // as Android does for apps targeting 7.0 or later
        try {
            // An APK already downloaded opens in the installer at once with a file Uri, under the
            // same check Android applies.
            shadowOf(web).getDownloadListener().onDownloadStart(URL + "game2.apk", "", "", "", 0);
        } finally {
            StrictMode.disableDeathOnFileUriExposure();
        }
        assertEquals(Uri.fromFile(saved), shadowOf(app).getNextStartedActivity().getData());
        shadowOf(web).getDownloadListener().onDownloadStart(URL + "page.html", "", "", "", 0);
        settle(100);
        // A link that is not an APK starts no activity and, as the count below shows, sends no
        // request.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, count("GET " + URL + "game2.apk"));
        assertEquals(0, count("evil.apk") + count("page.html"));
    }

    @Test
    public void pagesAskingForLocationAreRefused() {
        // Starts true, so the test fails if the callback is never called.
        boolean[] allowed = {true};
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://a.example",
                (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
    }

    @Test
    public void intentOtherAppLaunchesInstalledAppsOnly() {
        String pkg = "com.other.app";
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = pkg;
        main.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).installPackage(new PackageInfo() {{ packageName = pkg; }});
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), main);
        // Three cases: not installed, installed with no launcher activity, and installed with one;
        // only the last returns true and starts the given component.
        assertFalse(bridge.intentOtherApp("com.not.installed", "x.Main"));
        shadowOf(app.getPackageManager()).installPackage(new PackageInfo() {{ packageName = "com.no.launcher"; }});
        assertFalse(bridge.intentOtherApp("com.no.launcher", "x.Main"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(bridge.intentOtherApp(pkg, pkg + ".Main"));
        assertEquals(new ComponentName(pkg, pkg + ".Main"), shadowOf(app).getNextStartedActivity().getComponent());
    }
}
