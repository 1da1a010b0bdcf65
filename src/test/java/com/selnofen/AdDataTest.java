/*
 * Tests the ad SDK's helpers under Robolectric: Base64, the countdown timer on the paused main
 * looper, error reporting and JSON and query builders, and stats requests to the local test
 * server. It also covers the parsers for ad, channel, EPG and XML data and the HTML page cache
 * with its file lock. Each test starts and ends with a reset SDK and the saved debug flag put
 * back.
 */
package com.selnofen;

import static com.selnofen.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.DisplayMetrics;

import com.selnofen.sdk.player.ThinkoEnvironment;
import com.selnofen.types.Epg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class AdDataTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Saved so reset can restore it after reportsAndJsonHelpers turns debug on.
     */
    private final boolean debug = EnvConfig.debug;
    /**
     * Filled by timers from timer(): remaining milliseconds for each tick, then finish.
     */
    private final List<String> ev = new ArrayList<String>();

    /**
     * Runs both before and after each test, so neither SDK state nor the debug flag leaks between
     * tests.
     */
    @Before
    @After
    public void reset() {
        resetSdk();
        EnvConfig.debug = debug;
    }

    @Test
    public void base64() throws Exception {
        for (String s : new String[]{"", "ab", "abc", "广告 a=1&x"}) {
            assertEquals(s, Base64Codec.decodeString(Base64Codec.encodeString(s)));
        }
        // A fixed encoding of non-ASCII text; the loop above only proves the round trip.
        assertEquals("5bm/5ZGKQQ==", Base64Codec.encodeString("广告") + Base64Codec.encodeString("A"));
    }

    private static void idle(long ms) {
        // Advances the paused main looper by the given time and runs every message due, which is
        // where timer ticks are posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private AdCountdownTimer timer(long ms) {
        return new AdCountdownTimer(ms) {
            public void onTick(long left) { ev.add("" + left); }
            public void onFinish() { ev.add("finish"); }
        };
    }

    @Test
    public void countdownTimer() {
        AdCountdownTimer t = timer(3000).start();
        idle(2900);
        // Ticks fall once a second starting with the full 3000, so 2900 ms runs the ticks at 0,
        // 1000 and 2000 ms but not the finish due at 3000.
        assertEquals("[3000, 2000, 1000]", ev.toString());
        idle(200);
        // Restarting after the finish begins again at 3000; idle(0) runs that first tick, and
        // cancel drops everything after it.
        t.start();
        idle(0);
        t.cancel();
        idle(5000);
        // A zero-length timer reports finish at once, without a tick or looper time, giving the
        // last entry.
        timer(0).start();
        assertEquals("[3000, 2000, 1000, finish, 3000, finish]", ev.toString());
    }

    private static String tracked() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AnalyticsFacade");
        // Newest message under the AnalyticsFacade tag, where tracked events show once debug is
        // on.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void reportsAndJsonHelpers() throws Exception {
        EnvConfig.debug = true;
        // Each code's string is its enum name without the first letter; C3002 gives 3002.
        for (ErrorCode c : ErrorCode.values()) assertEquals(c.name().substring(1), AdReporter.errorCodeString(c));
        AdReporter.reportErrorEvent(app, "e", "0", ErrorCode.C3002, "w", "banner", "o1");
        assertEquals("[trackEvent] e {adtype=banner, e_code=3002, e_what=w, orderId=o1, g_success=0}", tracked());

        Map<String, String> p = new TreeMap<String, String>();
        // Text that is not JSON adds nothing; single-quoted JSON is accepted and the number 2 is
        // stored as text.
        AdUtils.putAllJsonEntries(p, "bad");
        AdUtils.putAllJsonEntries(p, "{'a':'1','b':2}");
        // Only adtype and videoid are taken, with videoid empty when missing; x is not copied.
        AdUtils.putVideoAndAdType(p, "{'adtype':'t','x':1}");
        assertEquals("{a=1, adtype=t, b=2, videoid=}", p.toString());
        // The value when present, empty for an object without adtype, and null for empty or
        // invalid text.
        assertEquals("[t, , null, null]", j(AdUtils.extractAdType("{'adtype':'t'}"), AdUtils.extractAdType("{}"),
                AdUtils.extractAdType(""), AdUtils.extractAdType("bad")));

        AdRequestInfo info = new AdRequestInfo();
        info.name = "pre";
        info.videoId = "42";
        DisplayMetrics m = app.getResources().getDisplayMetrics();
        // Screen size is width by height in density-independent units, each pixel count divided by
        // density.
        assertEquals("{\"name\":\"pre\",\"screen\":\"" + (m.widthPixels / m.density) + "X" + (m.heightPixels / m.density)
                + "\",\"params\":{\"videoId\":\"42\"}}", AdUtils.buildVideoInfoJson(app, info));
        String q = AdUtils.buildQueryParams(app, "cp1");
        // Here scrn-w and scrn-h are the shorter and longer pixel sides, whatever the orientation.
        assertTrue(q, q.matches("id=cp1&ua=.*&os=1&osv=.*&scrn-w=" + Math.min(m.widthPixels, m.heightPixels) + "&scrn-h="
                + Math.max(m.widthPixels, m.heightPixels) + "&funcs=vtg.*&sub-id=imocha"));
    }

    @Test
    public void statsAndUrlEventsReachServer() throws Exception {
        server();
        setMetaData(app, DeviceInfo.META_APPKEY, APP_KEY);
        ThinkoEnvironment.setUp(app);
        AdUtils.reportStats("play", "http://stats.test.example/s.php", null, "v1", "12", "extra=1", app);
        AnalyticsFacade.trackEventWithUrl(app, "adclick", Collections.singletonMap("position", "pre video"), "http://stats.test.example/t.php?x=1");
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The click URL keeps its own query, then appends event and position, with the
                // space encoded as plus.
                return count("/s.php?") + count("/t.php?x=1&event=adclick&position=pre+video") == 2;
            }
        }, 10000));
        for (String line : log()) {
            // The stats line carries the action as a, cpid=0, the app key from metadata, and the
            // extra text last.
            if (line.contains("/s.php?")) assertTrue(line, line.matches(".*[?&]a=play&.*cpid=0&.*") && line.contains("app_key=" + APP_KEY)
                    && line.endsWith("&extra=1"));
        }
    }

    private static String j(Object... parts) {
        return Arrays.toString(parts);
    }

    @Test
    public void adResponse() {
        // No bids, or text that is not JSON, parses to null.
        assertNull(AdResponse.parse("{'seatbid':[]}"));
        assertNull(AdResponse.parse("not json"));
        AdResponse a = AdResponse.parse("{'id':'r','seatbid':[{'bid':[{'adm':['a1','','a2'],'ext':{'ldp':'l',"
                + "'pm':['p'],'cm':['c'],'pics':['x','y'],'showTime':5,'skipable':true,'adxFlag':'gdt'}},"
                + "{'adm':['later'],'ext':{'ldp':'l2','pm':['p2'],'cm':['c2'],'showTime':9}}]}]}");
        // Pics come first in reverse order, then non-empty adm entries; only the first bid is
        // read, so the showTime 9 bid is ignored.
        assertEquals("[[y, x, a1, a2], [p], [c], l, 5, true, gdt]",
                j(a.materialUrls, a.pmUrls, a.cmUrls, a.landingUrl, a.showTime, a.skippable, a.adxFlag));
    }

    @Test
    public void videoAppAndStartingAds() throws Exception {
        FullscreenAd f = FullscreenAd.parseFullscreen(new JSONObject("{'timeout':'8','params':{'orderid':'o7'},"
                + "'duration':15,'impr_url':['i1','i2'],'click_url':['c1'],'videoUrl':'v','location':'go',"
                + "'close':'1','hitDesc':'more','app_iscancel':'1','fullscreen_click':1}"));
        // Numeric strings are read as numbers, orderid from params becomes url, and app_iscancel 1
        // makes cancellable true.
        assertEquals("[8, o7, 15, [i1, i2], [c1], v, go, 1, more, true, 1]", j(f.timeoutSeconds, f.url, f.videoAdDuration,
                f.impressionUrls, f.clickUrls, f.videoUrl, f.location, f.close, f.hitDesc, f.cancellable, f.fullscreenClick));
        f = FullscreenAd.parseFullscreen(new JSONObject("{'timeout':'x','params':{},'close':'no','impr_url':'bad'}"));
        // A non-numeric timeout falls back to 5, an unknown close value to 0, and a non-array
        // impr_url leaves the list null.
        assertEquals("[5, null, 0, false, null]", j(f.timeoutSeconds, f.url, f.close, f.cancellable, f.impressionUrls));

        AppAdInfo a = AppAdInfo.parse("{'icon':'i','impr_url':['u'],'app_iscancel':1}");
        assertEquals("[i, [u], [], true]", j(a.icon, a.impressionUrls2, a.clickUrls3, a.cancelable));
        StartingAd s = StartingAd.parse("{'params':{'orderid':'o1'},'location_type':'3','click_url':['c']}");
        // locationType is static, so it is read through the class; it and the timeout both come
        // out as 3.
        assertEquals("[3, o1, 3, [c], []]", j(s.timeoutSeconds, s.url, StartingAd.locationType, s.clickUrls4, s.impressionUrls3));
        // no numeric location_type, and params a plain string naming orderid
        s = StartingAd.parse("{'params':'orderid=o2','click_url':['c']}");
        // A string params yields no orderid, and the static location type goes back to 0.
        assertEquals("[null, 0, [c]]", j(s.url, StartingAd.locationType, s.clickUrls4));
        f = FullscreenAd.parseFullscreen(new JSONObject("{'params':'orderid=o3','impr_url':['i']}"));
        // For a fullscreen ad, a string params is kept whole as the title.
        assertEquals("[orderid=o3, null, [i]]", j(f.title, f.url, f.impressionUrls));
    }

    private static String read(File f) throws Exception {
        // Null for a missing file, so the waits below keep polling until the page appears.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : null;
    }

    @Test
    public void adPageCacheKeepsPageOnFailureAndWaitsForLock() throws Exception {
        String path = "pages.test.example/c/p23.html", url = "http://" + path;
        File page = new File(app.getFilesDir(), "p23.html");
        write(path, "v1");
        AdUtils.cacheAdHtml(app, url, "UTF-8");
        // The stored page is the served text v1 followed by CRLF.
        assertTrue(waitFor(() -> "v1\r\n".equals(read(page)), 10000));

        delete(path);
        // The request count taken before the retry lets the wait see the failing fetch happen.
        int n = count("/c/p23.html");
        AdUtils.cacheAdHtml(app, url, "UTF-8");
        assertTrue(waitFor(() -> count("/c/p23.html") > n, 10000));
        settle(1000);
        // The failed fetch must leave the cached page as it was.
        assertEquals("v1\r\n", read(page));

        // another thread of the process holds the file's lock while the new page comes
        write(path, "v2");
        // An exclusive lock is held during the fetch; once released, v2 must still arrive, so the
        // cache waits for the lock rather than dropping the page.
        try (RandomAccessFile raf = new RandomAccessFile(page, "rw"); FileLock lock = raf.getChannel().lock()) {
            AdUtils.cacheAdHtml(app, url, "UTF-8");
            settle(1500);
        }
        assertTrue(waitFor(() -> "v2\r\n".equals(read(page)), 10000));
    }

    @Test
    public void fullscreenFromCuePoint() {
        FullscreenAd f = FullscreenAd.fromCuePoint(new CuePoint("01:02:03", "v.mp4", "go"));
        // Read as hours, minutes and seconds: 1*3600 + 2*60 + 3 = 3723.
        assertEquals("[3723, v.mp4, go]", j(f.timeoutSeconds, f.videoUrl, f.location));
        // A non-numeric part makes the whole time 0.
        assertEquals(0, FullscreenAd.fromCuePoint(new CuePoint("xx:10:00", "v.mp4", "go")).timeoutSeconds);
    }

    @Test
    public void leaderboardAndStrategy() throws Exception {
        LeaderboardAd n = LeaderboardAd.parse(new JSONObject("{'DATA':{'STATISTURL':'s','PRIORITY':4}}"));
        // Without TOPBANNER only the stat URL is read, so priority stays 0 even though DATA holds
        // 4.
        assertEquals("[s, null, 0]", j(n.statUrl, n.appName, n.priority));
        n = LeaderboardAd.parse(new JSONObject("{'DATA':{'PRIORITY':4,'TOPBANNER':{'APP_NAME':'n','CLICK_URL':['c'],"
                + "'IMPR_URL':[],'PARAMS':{'orderid':'o'}}}}"));
        // With TOPBANNER, priority is read, and an empty IMPR_URL array leaves imprUrls null.
        assertEquals("[n, [c], null, o, 4]", j(n.appName, n.clickUrls2, n.imprUrls, n.orderId, n.priority));

        StrategyConfig s = StrategyConfig.parse(new JSONObject("{'STRATEGY_SHOW':'3','RANDOM_MAX':'x','LOCATION':'l'}"));
        // A numeric string is parsed and a non-numeric RANDOM_MAX becomes 0.
        assertEquals("[3, 0, l]", j(s.strategyShow, s.randomMax, s.location));
    }

    @Test
    public void channelsEpgAndXml() throws Exception {
        ChannelUrls c = ChannelUrls.fromChannelJson(12, new JSONObject("{'urlSource':2,'shareImage':'s','videoUrls':[{'url':'a'},{}]}"));
        // The channel id comes from the argument; an entry without url still counts, giving 2
        // entries.
        assertEquals("[12, 2, s, 2, a]", j(c.channelId, c.urlSource, c.shareImage, c.urls.size(), c.urls.get(0).url));
        c = ChannelUrls.fromUrlJson(new JSONObject("{'pUrlId':99,'isp2p':1,'isEnc':1,'urls':[{'url':'b'}]}"));
        // From URL JSON the channel id is empty and shareImage is null.
        assertEquals("[99, 1, 1, b, , null]", j(c.pUrlId, c.isP2p, c.isEnc, c.urls.get(0).url, c.channelId, c.shareImage));
        Epg e = Epg.fromJson(new JSONObject("{'epgId':5,'epgName':'N','startTime':100,'endTime':200}"));
        assertEquals("[5, N, 100, 200]", j(e.id, e.name, e.startTime, e.endTime));

        NodeList r = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                "<r><a> <![CDATA[ first ]]> x</a><b> </b><c/></r>".getBytes("UTF-8"))).getDocumentElement().getChildNodes();
        // a holds whitespace, CDATA and more text and gives the trimmed CDATA; b's lone space
        // gives empty; empty c gives null.
        assertEquals("[first, , null]", j(XmlUtils.getFirstText(r.item(0)), XmlUtils.getFirstText(r.item(1)), XmlUtils.getFirstText(r.item(2))));
    }
}
