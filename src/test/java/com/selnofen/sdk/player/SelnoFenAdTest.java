/*
 * Runs SelnoFenAd's banner against a local server whose answers are written under API, and counts
 * the requests that server logs. Setup resets the SDK and serves sdkControl and adControl. It then
 * starts ThinkoEnvironment on a real activity and waits until the placement id and banner config
 * are loaded. Last, it records the log size, so n sees only this test's requests. Each test writes
 * an ad answer, adds a banner to the hidden container and checks what is shown, reported, opened
 * or downloaded, with idle driving the show and cycle timers.
 */
package com.selnofen.sdk.player;

import static com.selnofen.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selnofen.AdPlacementIds;
import com.selnofen.AdResponse;
import com.selnofen.AdSdkManager;
import com.selnofen.AppDownloadManager;
import com.selnofen.BaseAdController;
import com.selnofen.DeviceInfo;
import com.selnofen.EmptyAdListener;
import com.selnofen.adkit.DraweeContentView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelnoFenAdTest {

    /**
     * Path prefix under which the SDK's API endpoints are served; endpoint names such as
     * sdkControl and ad are appended to it.
     */
    private static final String API = "adapi.vendor.example/ad/Adv/api.php/";
    private static final String IMG = "http://img4.example/b.png";
    private static final String TRACK = "http://track4.example/";
    /** An 8x2 RGB PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAACCAIAAADq9gq6AAAAEUlEQVR42mNQSDiAFTHgkgAA6kEUAfd8bgcAAAAASUVORK5CYII=";
    private Application app;
    private Activity activity;
    private FrameLayout container;
    private SelnoFenAd ad;
    /**
     * Log size at the end of setup; n counts only the requests logged after it.
     */
    private int base;

    @Before
    public void before() throws Exception {
        resetSdk();
        // Clearing the download manager singleton keeps a download from an earlier test from being
        // reused.
        setStatic(AppDownloadManager.class, "instance", null);
        // Cleared so the wait below can only pass once this test's sdkControl answer has set pb4.
        AdPlacementIds.playBannerAdPlacementId = null;
        // Removes a leftover ad.delay, which only the release test writes to hold back the ad
        // answer.
        delete(API + "ad.delay");
        write(API + "sdkControl", "{\"appKey\":\"ad4\",\"data\":{\"playbanner\":{\"adId\":\"pb4\"}}}");
        // showTime 2 and cycleTime 3 drive the banner timers: it is shown for 2 s and the next
        // request follows 3 s later; the config keeps cycleTime in height, which the wait below
        // reads.
        write(API + "adControl", "{\"playbanner\":{\"showTime\":2,\"cycleTime\":3},\"banner\":{\"showTime\":2,\"cycleTime\":3}}");
        write("img4.example/b.png", Base64.getDecoder().decode(PNG));
        app = RuntimeEnvironment.getApplication();
        setMetaData(app, DeviceInfo.META_APPKEY, APP_KEY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        // The container starts hidden, and the SDK makes it VISIBLE once a banner has something to
        // show.
        container.setVisibility(View.GONE);
        activity.setContentView(container);
        ThinkoEnvironment.setUp(activity);
        assertTrue(waitFor(() -> "pb4".equals(AdPlacementIds.playBannerAdPlacementId)
                && AdSdkManager.getInstance(app).bannerPlayConfig.height == 3, 10000));
        ad = new SelnoFenAd(activity);
        base = log().size();
    }

    /** Requests containing part, sent since this test's setUp (the server's log is shared). */
    private int n(String part) throws Exception {
        List<String> all = log();
        int k = 0;
        for (String line : all.subList(base, all.size())) if (line.contains(part)) k++;
        return k;
    }

    /**
     * Releasing before the reset keeps a banner timer from outliving the test.
     */
    @After
    public void after() throws Exception {
        if (ad != null) ad.release();
        delete(API + "ad.delay");
        resetSdk();
    }

    /**
     * Builds a one-bid answer: adm is the image, ldp the landing URL, pm the two impression
     * trackers and cm the click tracker; landingShowType 1 opens a page and 2 downloads, and a
     * non-empty htmlSnippet replaces the image.
     */
    private static String answer(String html, int landing, String ldp) {
        return "{\"id\":\"b4\",\"seatbid\":[{\"bid\":[{\"adm\":[\"" + IMG + "\"],\"ext\":{\"ldp\":\"" + ldp
                + "\",\"pm\":[\"" + TRACK + "pm1\",\"" + TRACK + "pm2\"],\"cm\":[\"" + TRACK + "cm1\"],"
                + "\"landingShowType\":" + landing + ",\"showTime\":2,\"htmlSnippet\":\"" + html + "\"}}]}]}";
    }

    private DraweeContentView showBanner() throws Exception {
        ad.addBannerAd(container, "101");
        // addBannerAd appends its banner view last, so the newest child is the one just added.
        DraweeContentView banner = (DraweeContentView) container.getChildAt(container.getChildCount() - 1);
        assertTrue(waitFor(() -> container.getVisibility() == View.VISIBLE && banner.getChildCount() > 0, 10000));
        return banner;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void showsImageBannerAndReportsEachImpressionOnce() throws Exception {
        write(API + "ad", answer("", 1, "http://landing4.example/"));
        DraweeContentView banner = showBanner();
        assertNotNull(((ImageView) banner.getChildAt(0)).getDrawable());
        // Exactly one ad request, carrying the app key, placement pb4, type banner and the video
        // id 101.
        assertEquals(1, n("a=ad&appKey=ad4&adPlacementId=pb4&adType=banner&videoId=101&"));
        int shortSide = Math.min(app.getResources().getDisplayMetrics().widthPixels, app.getResources().getDisplayMetrics().heightPixels);
        // Banner height is the screen's shorter side divided by 6.4 and truncated; for a 320-pixel
        // side that gives 50.
        assertEquals((int) (shortSide / 6.4f), banner.getLayoutParams().height);
        assertTrue(waitFor(() -> n(TRACK + "pm1") == 1 && n(TRACK + "pm2") == 1, 5000));
        // Waiting a little longer shows that neither impression tracker fires a second time.
        settle(300);
        assertEquals(1, n(TRACK + "pm1"));
        assertEquals(1, n(TRACK + "pm2"));
    }

    @Test
    public void htmlSnippetIsShownInsteadOfImage() throws Exception {
        write(API + "ad", answer("<b>html banner</b>", 1, "http://landing4.example/"));
        ad.addBannerAd(container, "101");
        DraweeContentView banner = (DraweeContentView) container.getChildAt(0);
        assertTrue(waitFor(() -> banner.getChildCount() > 0, 10000));
        WebView web = (WebView) banner.getChildAt(0);
        assertEquals("<b>html banner</b>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        // The page-finished callback is called by hand here; only after it is the banner shown and
        // pm1 reported.
        shadowOf(web).getWebViewClient().onPageFinished(web, null); // the engine has drawn the snippet
        assertTrue(waitFor(() -> container.getVisibility() == View.VISIBLE && n(TRACK + "pm1") == 1, 5000));
        // The adm image is never fetched when a snippet is present.
        assertEquals(0, n(IMG));
    }

    @Test
    public void emptyOrFailedAnswerShowsNothingAndEndsWithNullResponse() throws Exception {
        // An empty JSON object holds no bid, so after the one request nothing is added and the
        // container stays GONE.
        write(API + "ad", "{}");
        ad.addBannerAd(container, "101");
        DraweeContentView banner = (DraweeContentView) container.getChildAt(0);
        assertTrue(waitFor(() -> n("a=ad&") == 1, 5000));
        settle(500);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, banner.getChildCount());

        final List<String> finished = new ArrayList<>();
        // With the ad answer deleted the request fails, and the controller finishes with "null
        // response".
        delete(API + "ad");
        BaseAdController controller = new BaseAdController(activity);
        controller.setContentView(new DraweeContentView(activity));
        controller.setAdListener(new EmptyAdListener<AdResponse>() {
            @Override
            public void onFinish(String description) {
                finished.add(description);
            }
        });
        // loadAd takes the params and load sends the request; this listener only records onFinish.
        controller.loadAd(new com.selnofen.AdParams());
        controller.load();
        assertTrue(waitFor(() -> finished.size() == 1, 5000));
        assertEquals("null response", finished.get(0));
    }

    @Test
    public void clickReportsAndOpensLandingPage() throws Exception {
        write(API + "ad", answer("", 1, "http://landing4.example/page"));
        // With landingShowType 1, a click opens ldp in a VIEW intent and fires the cm tracker.
        showBanner().performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://landing4.example/page", intent.getDataString());
        assertTrue(waitFor(() -> n(TRACK + "cm1") == 1, 5000));
    }

    @Test
    public void clickDownloadsAppWithNotificationThenInstalls() throws Exception {
        write("apk4.example/app4.apk", new byte[4096]);
        write(API + "ad", answer("", 2, "http://apk4.example/app4.apk"));
        DraweeContentView banner = showBanner();
        banner.performClick();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The install intent starts only after the 4096-byte file has been downloaded, so its
        // presence marks the end of the download.
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/app4.apk"));
        assertEquals(4096, new java.io.File(install.getData().getPath()).length());
        // One notification is posted for the download.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals(1, n("apk4.example/app4.apk"));

        // A second click reuses the downloaded file: the same install URI is started and the APK
        // isn't fetched again, yet the click tracker fires once more.
        banner.performClick();
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(install.getData(), again.getData());
        settle(300);
        assertEquals(1, n("apk4.example/app4.apk"));
        assertEquals(2, n(TRACK + "cm1"));
    }

    @Test
    public void cycleTakesBannerAwayAndRequestsANewOne() throws Exception {
        write(API + "ad", answer("", 1, "http://landing4.example/"));
        DraweeContentView first = showBanner();
        // After the 2 s showTime the banner is taken out of the container, with no new request
        // yet.
        idle(2);
        assertNull(first.getParent());
        assertEquals(1, n("a=ad&"));
        // Three more seconds of cycleTime bring the second request, which fills a new banner view.
        idle(3);
        assertTrue(waitFor(() -> n("a=ad&") == 2, 5000));
        assertNotSame(first, container.getChildAt(0));
        assertTrue(waitFor(() -> ((DraweeContentView) container.getChildAt(0)).getChildCount() > 0, 10000));
    }

    @Test
    public void orientationStopsAndRestartsPortraitBanner() throws Exception {
        write(API + "ad", answer("", 1, "http://landing4.example/"));
        // Orientation 0 before any banner is added changes nothing and sends no request.
        ad.setOrientation(0);
        assertEquals(0, container.getChildCount());
        assertEquals(0, n("a=ad&"));

        DraweeContentView first = showBanner();
        // Orientation 1 stops the cycle: ten seconds pass without a second request, and the shown
        // banner stays in place.
        ad.setOrientation(1);
        idle(10);
        settle(300);
        assertEquals(1, n("a=ad&"));
        assertSame(container, first.getParent());

        // Going back to 0 removes the old banner, adds a fresh one at once and requests its ad.
        ad.setOrientation(0);
        assertNull(first.getParent());
        assertEquals(1, container.getChildCount());
        View added = container.getChildAt(0);
        assertTrue(added instanceof DraweeContentView && added != first);
        assertTrue(waitFor(() -> n("a=ad&") == 2 && ((DraweeContentView) added).getChildCount() > 0, 5000));
        ad.release();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void releaseCancelsCycleAndDestroysController() throws Exception {
        write(API + "ad", answer("", 1, "http://landing4.example/"));
        // Holding back the ad answer lets release run while the request is still open.
        write(API + "ad.delay", "800");
        ad.addBannerAd(container, "101");
        DraweeContentView banner = (DraweeContentView) container.getChildAt(0);
        ad.release();
        assertNull(banner.getParent());
        // The late answer comes after release and is dropped: the banner stays empty, no image or
        // tracker is fetched and no cycle sends another request.
        settle(2000);
        idle(10);
        settle(300);
        assertEquals(1, n("a=ad&"));
        assertEquals(0, banner.getChildCount());
        assertEquals(0, n(IMG));
        assertEquals(0, n(TRACK));
    }
}
