/*
 * Checks what ThinkoEnvironment.setUp starts. It reads the app key from metadata and starts the
 * push service. It loads placement ids and banner timings from sdkControl and adControl, caches
 * the ad list and an html page, and clears old caches. The file also covers the channel and EPG
 * calls. Server answers are written before each test, with getallads and updatehtml
 * Base64-encoded. resetSdk runs before and after each test, so every setUp starts from empty
 * state.
 */
package com.selnofen.sdk.player;

import static com.selnofen.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.selnofen.AdPlacementIds;
import com.selnofen.AdSdkManager;
import com.selnofen.AppDownloadManager;
import com.selnofen.Base64Codec;
import com.selnofen.DeviceInfo;
import com.selnofen.EnvConfig;
import com.selnofen.PrefsHelper;
import com.selnofen.VolleyManager;
import com.selnofen.types.DChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThinkoEnvironmentTest {

    private static final String AD_API = "adapi.vendor.example/ad/Adv/api.php/";
    private static final String OMS = "test.omsapi.vendor.example/api/";
    private static final String EPG = "test.epg.vendor.example/api/currentepgs";
    private Application app;

    @Before
    public void before() throws Exception {
        resetSdk();
        setStatic(AppDownloadManager.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        write(AD_API + "sdkControl", "{\"appKey\":\"ad-key\",\"data\":{\"playbanner\":{\"adId\":\"pb1\"},"
                + "\"banner\":{\"adId\":\"b1\"},\"loading\":{\"adId\":\"l1\"},\"preinsert\":{\"adId\":\"p1\"},\"feeds\":{\"adId\":\"f1\"}}}");
        write(AD_API + "adControl", "{\"playbanner\":{\"showTime\":7,\"cycleTime\":20},\"banner\":{\"showTime\":8,\"cycleTime\":40}}");
        // Encoded with Base64Codec; the cached allads.txt later holds the decoded JSON.
        write(AD_API + "getallads", Base64Codec.encodeString("{\"ads\":[1]}"));
        write(AD_API + "updatehtml", Base64Codec.encodeString("{\"CODE\":\"SUCCESS\",\"DATA\":{\"p\":\"http://pages.example/t3/page1.html\"}}"));
        write("pages.example/t3/page1.html", "<html></html>");
    }

    @After
    public void after() {
        resetSdk();
    }

    /**
     * setUp reads the app key from application metadata, so the key is set first.
     */
    private void setUpWithKey() {
        setMetaData(app, DeviceInfo.META_APPKEY, APP_KEY);
        ThinkoEnvironment.setUp(app);
    }

    private static void until(Callable<Boolean> c) {
        assertTrue(waitFor(c, 10000));
    }

    @Test
    public void setUpWithoutAppKeyThrows() {
        try {
            // Without app key metadata, setUp throws at once.
            ThinkoEnvironment.setUp(app);
            fail("no exception");
        } catch (IllegalArgumentException e) {
            assertEquals("appkey is null", e.getMessage());
        }
    }

    @Test
    public void setUpLoadsConfigAdIdsAndBannerControl() throws Exception {
        // An earlier test may already have fetched the page, so the count is taken first and
        // compared later.
        int pages = count("pages.example/t3/page1.html");
        setUpWithKey();

        assertEquals(APP_KEY, ThinkoEnvironment.getConfig().mAppToken);
        assertNotNull(ThinkoEnvironment.getConfig().mUUID);
        assertSame(app, ThinkoEnvironment.getContext());
        // setUp starts a service whose intent carries the app key.
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(APP_KEY, push.getStringExtra("app_key"));
        File allAds = new File(app.getCacheDir(), "allads.txt");
        // the saved id, not the static that an earlier test may have left: sdkControl's answer is all in
        until(() -> "pb1".equals(PrefsHelper.get(app, "String", "ad_play_banner", null))
                && AdSdkManager.getInstance(app).bannerConfig.height == 40 && allAds.exists());
        assertEquals("ad-key", AdPlacementIds.appKey);
        assertEquals("p1", AdPlacementIds.floatAdPlacementId);
        assertEquals("f1", AdPlacementIds.feedsAdPlacementId);
        // showTime 7 lands in bannerPlayConfig.width, and cycleTime lands in height, as the
        // banner's 40 checked above shows.
        assertEquals(7, AdSdkManager.getInstance(app).bannerPlayConfig.width);
        assertEquals("{\"ads\":[1]}", new String(java.nio.file.Files.readAllBytes(allAds.toPath()), "UTF-8"));
        until(() -> count("pages.example/t3/page1.html") > pages);
        File page = new File(app.getFilesDir(), "page1.html");
        // The page is stored in the files directory with a CRLF added after its one line.
        until(() -> page.exists() && "<html></html>\r\n".equals(new String(java.nio.file.Files.readAllBytes(page.toPath()), "UTF-8")));
    }

    @Test
    public void secondSetUpReadsSavedIdsAndTearDownClears() throws Exception {
        setUpWithKey();
        // The UUID is kept to check that the second setUp reuses it.
        String uuid = ThinkoEnvironment.getConfig().mUUID;
        until(() -> "pb1".equals(PrefsHelper.get(app, "String", "ad_play_banner", null)));
        int asked = count("a=sdkControl");

        ThinkoEnvironment.tearDown();
        assertNull(ThinkoEnvironment.getConfig());
        assertNull(ThinkoEnvironment.getContext());

        // Cleared so the assertion below proves the id came back from saved preferences.
        AdPlacementIds.playBannerAdPlacementId = null;
        ThinkoEnvironment.setUp(app);
        assertEquals(uuid, ThinkoEnvironment.getConfig().mUUID);
        assertSame(app, ThinkoEnvironment.getContext());
        assertEquals("pb1", AdPlacementIds.playBannerAdPlacementId);
        settle(500);
        // No new sdkControl request follows: the second setUp uses what was saved.
        assertEquals(asked, count("a=sdkControl"));
    }

    @Test
    public void failedAdControlKeepsDefaults() throws Exception {
        // With adControl missing the request fails and the config keeps its defaults: 10/60 for
        // the play banner and 30/60 for the banner.
        delete(AD_API + "adControl");
        int n = count("a=adControl");
        setUpWithKey();
        until(() -> count("a=adControl") > n);
        settle(500);
        AdSdkManager m = AdSdkManager.getInstance(app);
        assertEquals("10/60 30/60", m.bannerPlayConfig.width + "/" + m.bannerPlayConfig.height + " "
                + m.bannerConfig.width + "/" + m.bannerConfig.height);
    }

    @Test
    public void staleCachesClearedAfterTwoAndSevenDays() throws Exception {
        long day = 24L * 3600 * 1000;
        File volley = new File(VolleyManager.getCacheDir(app), "t3-stale");
        File video = new File(Environment.getExternalStorageDirectory(), "ThinkoSdk/video/t3.mp4");
        video.getParentFile().mkdirs();
        // Round 0 sets the last clear times just inside the limits, 47 hours and 6 days plus 1 s;
        // round 1 sets them just past, 48 hours and 7 days plus 1 s, so only round 1 deletes.
        for (int r = 0; r < 2; r++) {
            int round = r;
            java.nio.file.Files.write(volley.toPath(), "old entry".getBytes());
            java.nio.file.Files.write(video.toPath(), "old video".getBytes());
            long now = System.currentTimeMillis();
            app.getSharedPreferences("deleteVolleyCache", 0).edit().putLong("lastTime", now - (round == 0 ? 47 : 48) * 3600 * 1000L).commit();
            app.getSharedPreferences("deleteAdVideoWeekly", 0).edit().putLong("lastTime", now - (round == 0 ? 6 : 7) * day - 1000).commit();
            setUpWithKey();
            // The video file is deleted during setUp itself and is checked at once; the Volley
            // entry goes later, so it is waited for.
            assertEquals(round == 0, video.exists());
            // In round 0 the wait gives any cache clear time to run, so the file's survival shows
            // it was kept.
            if (round == 0) settle(1000);
            assertTrue(waitFor(() -> volley.exists() == (round == 0), 5000));
            resetSdk();
        }
    }

    @Test
    public void channelListThenEpgAndRefresh() throws Exception {
        write(OMS + "tab/michannellist", "{\"datas\":[{\"data\":[{\"id\":\"11\",\"name\":\"One\",\"icon\":\"http://i/1.png\","
                + "\"captureImg\":\"http://i/1.jpg\",\"type\":2},{\"id\":\"12\",\"name\":\"Two\"}]}]}");
        write(EPG, epg("News"));
        setUpWithKey();
        // Switches to the test environment, so the channel and EPG requests go to the OMS and EPG
        // paths served above.
        EnvConfig.setEnvironment(EnvConfig.ENVIRONMENT_TEST);

        List<String> calls = new ArrayList<>();
        List<ArrayList<DChannel>> got = new ArrayList<>();
        // The callback runs twice: first with the channel list alone, then again once the EPG is
        // merged in.
        ThinkoEnvironment.getChannelList(channels -> {
            calls.add(channels.get(0).currentEpg == null ? null : channels.get(0).currentEpg.name);
            got.add(channels);
        });
        until(() -> calls.size() >= 2);
        assertNull(calls.get(0));
        assertEquals("News", calls.get(1));
        DChannel one = got.get(1).get(0);
        DChannel two = got.get(1).get(1);
        assertEquals("11 One http://i/1.png http://i/1.jpg 2", one.id + " " + one.name + " " + one.icon + " " + one.captureImg + " " + one.type);
        assertEquals("5 100 200 Film", one.currentEpg.id + " " + one.currentEpg.startTime + " " + one.currentEpg.endTime + " " + one.nextEpg.name);
        // Channel 12 has no EPG row, so both its current and next stay null; ids are parsed as
        // numbers.
        assertEquals(12, two.id);
        assertNull(two.currentEpg);
        assertNull(two.nextEpg);

        write(EPG, epg("Sport"));
        List<String> refreshed = new ArrayList<>();
        // refreshEpg answers through its own callback, and the first callback isn't called again,
        // so calls stays at 2.
        ThinkoEnvironment.refreshEpg(channels -> refreshed.add(channels.get(0).currentEpg.name));
        until(() -> refreshed.size() >= 1);
        assertEquals("Sport", refreshed.get(0));
        assertEquals(2, calls.size());
    }

    /**
     * Builds an EPG answer keyed by channel id: only 11 has a current programme, named by the
     * argument, and a next one, Film.
     */
    private static String epg(String name) {
        return "{\"rows\":{\"11\":{\"current\":{\"epgId\":5,\"epgName\":\"" + name + "\",\"startTime\":100,\"endTime\":200},"
                + "\"next\":{\"epgId\":6,\"epgName\":\"Film\",\"startTime\":200,\"endTime\":300}}}}";
    }
}
