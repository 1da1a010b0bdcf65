/*
 * Exercises the ad views on a Robolectric main looper, with listeners appending to a shared list
 * that each check compares as a string. Round-corner clipping is probed by intersecting small
 * squares with the clip path. The video overlay's countdown and skip button are stepped with idle.
 * The host-player view gets its ad through a private field set by reflection. A banner controller
 * is fed parsed responses while its image comes from the test server. resetSdk runs before and
 * after each test so SDK statics don't leak between them.
 */
package com.selnofen.sdk.player;

import static com.selnofen.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.selnofen.*;
import com.selnofen.adkit.*;
import com.selnofen.resource.DResources;
import com.selnofen.volley.toolbox.RoundAngleImageView;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AdViewsTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects what the listeners report, in call order; the assertions compare its toString.
     */
    private final List<Object> got = new ArrayList<Object>();

    @Before
    @After
    public void reset() {
        resetSdk();
    }

    /**
     * Advances the main looper's clock, which fires any posted countdown ticks that fall due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void drawablesAndRoundCorners() {
        assertTrue(DResources.getDrawable("iva_close.png").getIntrinsicWidth() > 0); // gdt_logo, mute: below
        // Radius 30 at top and bottom cuts both left corners away and keeps the centre; a zero
        // radius leaves that side's corner square, so that corner stays inside the clip.
        assertEquals("[false, true, false]", clipHolds(30, 30));
        assertEquals("[false, true, true]", clipHolds(30, 0));
        assertEquals("[true, true, false]", clipHolds(0, 30));
    }

    /** Does the clip of a drawn 100x100 view hold its top-left, centre, bottom-left. */
    private String clipHolds(float top, float bottom) {
        RoundAngleImageView view = new RoundAngleImageView(app);
        view.setRoundRadius(top, bottom);
        view.layout(0, 0, 100, 100);
        final List<Boolean> in = new ArrayList<Boolean>();
        view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean clipPath(Path clip) {
                // Each 3x3 square is intersected with the clip path, and a non-empty result means
                // the point lies inside; (0,97) covers rows 97 to 100, the bottom-left corner.
                for (int[] p : new int[][]{{0, 0}, {49, 49}, {0, 97}}) {
                    Path dot = new Path();
                    dot.addRect(p[0], p[1], p[0] + 3, p[1] + 3, Path.Direction.CW);
                    dot.op(clip, Path.Op.INTERSECT);
                    in.add(!dot.isEmpty());
                }
                // The clip is still applied, so the real drawing goes on unchanged.
                return super.clipPath(clip);
            }
        });
        return in.toString();
    }

    @Test
    public void overlayCountsDownAndForwardsClicks() throws Exception {
        VideoAdOverlayView o = new VideoAdOverlayView(app);
        // Children are taken by index: 0 is the countdown, 1 the image, 2 skip and 3 details; the
        // listeners and clicks below rely on this order.
        TextView countdown = (TextView) o.getChildAt(0), skip = (TextView) o.getChildAt(2), details = (TextView) o.getChildAt(3);
        assertNotNull(((ImageView) o.getChildAt(1)).getDrawable());
        o.setEventListener(e -> got.add("event " + e.mType));
        o.loadData(FullscreenAd.parseFullscreen(new JSONObject("{'duration':8,'close':'1','hitDesc':'more','location':'go'}")));
        o.setClickListener(new View.OnClickListener() {
            public void onClick(View v) { got.add(v.getTag()); }
        });
        details.performClick();
        // The overlay itself has no click handler, so performClick returns false; the countdown
        // starts at the ad's duration 8, and details shows hitDesc with a mark and is VISIBLE (0).
        got.add(o.performClick() + " " + countdown.getText() + " " + details.getText() + " " + details.getVisibility());
        idle(4500);
        // After 4.5 s four ticks have run, leaving 4, and skip is still GONE (8).
        got.add(countdown.getText() + " " + skip.getVisibility());
        idle(1000); // the sixth tick shows skip, as close is 1
        assertEquals("[103, false 8 more ＞ 0, 4 8]", got + "");
        assertEquals(View.VISIBLE, skip.getVisibility());
        idle(3000); // the countdown ends: the ad's end is signalled
        assertEquals("event 17", got.get(got.size() - 1));
    }

    @Test
    public void hostPlayerGetsDownloadAndSkipEvents() throws Exception {
        // The wrapped context reports a fixed package name, and the download event expected below
        // depends on it.
        ThinkoPlayerAdView v = new ThinkoPlayerAdView(new android.content.ContextWrapper(app) {
            @Override
            public String getPackageName() { return "dopool.player"; }
        });
        v.setEventListener(e -> got.add(e.mType + " " + (e.mObj instanceof AdData ? ((AdData) e.mObj).url + "/"
                + ((AdData) e.mObj).code : e.mObj) + " " + e.mTag));
        // The ad is written straight into the private field so that showPreVideoAd has an ad to
        // show.
        java.lang.reflect.Field ad = ThinkoPlayerAdView.class.getDeclaredField("ownVideoAd");
        ad.setAccessible(true);
        ad.set(v, FullscreenAd.parseFullscreen(new JSONObject("{'duration':8,'params':{'orderid':'o9'},"
                + "'location':'http://apps.test.example/a.apk','location_type':'1','app_name':'a.apk'}")));
        v.showPreVideoAd();
        VideoAdOverlayView o = (VideoAdOverlayView) v.getChildAt(0);
        o.getChildAt(3).performClick(); // details: the host downloads the app
        o.getChildAt(2).performClick(); // skip: the ad ends
        // The download event carries the app name as its object and the download location as its
        // tag; the end event carries the AdData, whose url holds the orderid o9 and whose code is
        // 3.
        assertEquals("[1048592 a.apk http://apps.test.example/a.apk, 17 o9/3 null]", got.toString());
    }

    @Test
    public void bannerControllerAddsGdtLogoAndCountsDown() throws Exception {
        VolleyManager.init(app);
        // The material URL is served with the bytes of a bundled PNG so the controller loads a
        // real image.
        write("material.test.example/ad1.png", java.nio.file.Files.readAllBytes(new java.io.File("src/main/resources/com/selnofen/resource/drawable/mute.png").toPath()));
        String ad = "{'id':'1','seatbid':[{'bid':[{'ext':{'adxFlag':'%s','showTime':2,'pics':['http://material.test.example/ad1.png']}}]}]}";
        // Each pair is an adxFlag value and its expected events: gdt runs the 2 s showTime
        // countdown (2, 1, finish) and gets a logo bitmap as second child, while other is
        // destroyed once material arrives, so no ticks or logo follow.
        for (String[] k : new String[][]{{"gdt", "[data, material, 2, 1, countdown timer finish, true]"}, {"other", "[data, material, 2, no logo]"}}) {
            got.clear();
            DraweeContentView view = new DraweeContentView(app);
            BaseAdController c = new BaseAdController(app);
            c.setContentView(view);
            c.setAdListener(new AdControllerListener<AdResponse>() {
                public void onReceiveData(AdResponse r) { got.add("data"); }
                public void onReceiveMaterial(float p) { got.add("material"); }
                public void onFinish(String d) { got.add(d); }
                public void onTick(int s) { got.add(s); }
            });
            c.onReceiveData(AdResponse.parse(String.format(ad, k[0])));
            assertTrue(waitFor(new Callable<Boolean>() {
                public Boolean call() { return got.contains("material"); }
            }, 10000));
            // Destroying right after material stops the countdown, so only data and material are
            // recorded for this case.
            if (k[0].equals("other")) c.destroy();
            idle(3000);
            got.add(view.getChildCount() == 1 ? "no logo" : ((ImageView) view.getChildAt(1)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
            assertEquals(k[1], got.toString());
        }
    }
}
