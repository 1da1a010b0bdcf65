/*
 * Tests the SDK manager against the local test server in the test environment. The area lookup
 * adds one area code to the shared request parameters. Video URLs come by purl id, from bulk M3U8
 * and P2P lists, or per channel. A refused package list is retried. Before each test the SDK is
 * reset, metadata and environment set, and every manager event collected in events.
 */
package com.selnofen;

import static com.selnofen.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.selnofen.event.SimpleEvent;
import com.selnofen.sdk.player.ThinkoEnvironment;

import java.time.Duration;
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
public class AdSdkManagerTest {

    /**
     * Host and path prefix under which tests place responses with write().
     */
    private static final String OMS = "test.omsapi.vendor.example/api/";
    private static final String AREA = "test.area.vendor.example/api/area";
    private Application app;
    private AdSdkManager sdk;
    private final List<SimpleEvent> events = new ArrayList<>();

    @Before
    public void before() throws Exception {
        resetSdk();
        app = RuntimeEnvironment.getApplication();
        setMetaData(app, DeviceInfo.META_APPKEY, APP_KEY);
        setMetaData(app, DeviceInfo.META_MARKETID, "m1");
        ThinkoEnvironment.setUp(app);
        EnvConfig.setEnvironment(EnvConfig.ENVIRONMENT_TEST);
        sdk = AdSdkManager.getInstance(app);
        // Events land in order; tests clear the list before each request they check.
        sdk.setEventListener(events::add);
    }

    @After
    public void after() {
        resetSdk();
    }

    private void waitUntil(Callable<Boolean> c) {
        assertTrue(waitFor(c, 10000));
    }

    @Test
    public void requestParamsGetAreaCodeOnce() throws Exception {
        String base = ThinkoEnvironment.getRequestParams();
        // The base carries app key, OS, OS version, app version and market id, with no area code
        // yet.
        assertTrue(base, base.matches("\\?appKey=" + APP_KEY + "&appOs=Android&osVer=[^&]+&appVer=[^&]*&marketId=m1"));
        write(AREA, "{\"areaCode\":\"110000\",\"ip\":\"10.1.2.3\",\"province\":\"P1\",\"city\":\"C1\",\"county\":\"X1\"}");
        sdk.loadAreaInfo();
        waitUntil(() -> ThinkoEnvironment.getRequestParams().endsWith("&areaCode=110000"));
        // The area code is appended once, and the area details are stored for DeviceInfo to read
        // back.
        assertEquals(base + "&areaCode=110000", ThinkoEnvironment.getRequestParams());
        assertEquals("10.1.2.3", DeviceInfo.getAreaIp(app));
        assertEquals("P1", DeviceInfo.getAreaProvince(app));
        assertEquals("C1", DeviceInfo.getAreaCity(app));
        assertEquals("X1", DeviceInfo.getAreaCounty(app));

        write(AREA, "{\"areaCode\":\"120000\"}");
        sdk.loadAreaInfo();
        waitUntil(() -> ThinkoEnvironment.getRequestParams().endsWith("&areaCode=120000"));
        // A second load replaces the code instead of appending another areaCode.
        assertEquals(base + "&areaCode=120000", ThinkoEnvironment.getRequestParams());
        assertEquals("120000", DeviceInfo.getAreaCode(app));
    }

    @Test
    public void videoUrlByPurlIdAndFromCachedLinks() throws Exception {
        write(OMS + "v3/showlink/purlid/77", "{\"pUrlId\":77,\"isp2p\":1,\"isEnc\":1,\"urls\":[{\"url\":\"http://v/77.m3u8\",\"name\":\"HD\",\"type\":3}]}");
        sdk.loadVideoUrl("77", 0);
        waitUntil(() -> events.size() >= 1);
        assertEquals(1048577, events.get(0).mType);
        ChannelUrls u = (ChannelUrls) events.get(0).mObj;
        assertEquals("77 1 1 VideoUrl [url=http://v/77.m3u8, name=HD, type=3]", u.pUrlId + " " + u.isP2p + " " + u.isEnc + " " + u.urls.get(0));

        write(OMS + "allchannelsm3u8urls", "{\"11\":{\"videoUrls\":[{\"url\":\"http://v/11.m3u8\"}]},\"12\":{\"videoUrls\":[{\"url\":\"http://v/12.m3u8\"}]}}");
        write(OMS + "allchannep2urls", "{\"11\":{\"videoUrls\":[{\"url\":\"p2p://11\"}]}}");
        sdk.loadP2pAndM3u8Urls();
        // The lists load in the background, so the request repeats until both lists are merged:
        // the M3U8 URL first, then the P2P one.
        waitUntil(() -> {
            events.clear();
            sdk.loadVideoUrl("11", 1);
            return events.size() == 1 && ((ChannelUrls) events.get(0).mObj).urls.size() == 2;
        });
        ChannelUrls c = (ChannelUrls) events.get(0).mObj;
        assertEquals("http://v/11.m3u8", c.urls.get(0).url);
        assertEquals("p2p://11", c.urls.get(1).url);
        // Channel 11 came from the cached lists; channel 99 is in neither list, so exactly one
        // request for its links must follow.
        int asked = count("/api/channels/");

        write(OMS + "channels/99/links", "{\"videoUrls\":[{\"url\":\"http://v/99.m3u8\"}]}");
        events.clear();
        sdk.loadVideoUrl("99", 1);
        waitUntil(() -> events.size() >= 1);
        assertEquals("http://v/99.m3u8", ((ChannelUrls) events.get(0).mObj).urls.get(0).url);
        assertEquals(asked + 1, count("/api/channels/"));
        assertEquals(1, count("/api/channels/99/links"));
    }

    @Test
    public void refusedPackageListKeepsWorkingAndRetriesThreeTimes() throws Exception {
        int before = count("/api/package");
        int afterThird = 0;
        // setUp asked the https release server; each retry 30 s later reaches the stand-in (403).
        for (int i = 0; i < 6; i++) {
            settle(1500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            if (i == 3) afterThird = count("/api/package");
        }
        settle(1500);
        assertTrue(afterThird > before);
        // No request arrives after the fourth pass, so retries stop at three while the SDK stays
        // authorized.
        assertEquals(afterThird, count("/api/package"));
        // The retry counter is private and is read by reflection.
        java.lang.reflect.Field asks = AdSdkManager.class.getDeclaredField("packageRetryCount");
        asks.setAccessible(true);
        assertEquals(3, asks.getInt(sdk));
        assertTrue(sdk.isAuthorized());
    }
}
