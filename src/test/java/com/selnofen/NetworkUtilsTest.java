package com.selnofen;

import static com.selnofen.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.selnofen.volley.VolleyError;
import com.selnofen.volley.toolbox.NetworkLayout;
import com.selnofen.volley.toolbox.RoundAngleImageView;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.atomic.*;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    public static final String H = "http://net.example/nu/", DNS_HOST = EnvConfig.httpDnsHost;
    private static String ip;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void before() throws Exception {
        resetSdk();
        ip = "127.0.0.1:" + port();
        VolleyManager.init(app);
        EnvConfig.httpDnsHost = ip;
    }

    @After
    public void after() throws Exception {
        EnvConfig.httpDnsHost = DNS_HOST;
        server();
        resetSdk();
    }

    static <T> T await(AtomicReference<T> r) {
        waitFor(() -> r.get() != null, 15000);
        return r.get();
    }

    static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static Map<String, Object> host(String host) {
        return new HashMap<String, Object>(Collections.singletonMap("Host", host));
    }

    private static Object get(String url, boolean cache) {
        AtomicReference<Object> r = new AtomicReference<>();
        NetworkUtils.sendRequest(url, 0, null, r::set, r::set, cache, null, "t");
        return await(r);
    }

    @Test
    public void sendRequestDeliversParsedOrRawBodyOnMainLooperAndErrors() throws Exception {
        write("net.example/nu/a.json", "{\"v\":7}");
        AtomicReference<Object> raw = new AtomicReference<>(), len = new AtomicReference<>();
        NetworkUtils.<String>sendRequest(H + "a.json", 0, null, s -> raw.set(Looper.myLooper() == Looper.getMainLooper() ? s : "off main"), null, false, null, "t");
        NetworkUtils.sendRequest(H + "a.json", 0, null, len::set, null, false, String::length, "t");
        assertEquals("{\"v\":7}", await(raw));
        assertEquals(7, await(len));
        assertEquals(404, ((VolleyError) get(H + "none", false)).networkResponse.statusCode);
        assertNull(((VolleyError) get("http://127.0.0.1:1/x", false)).networkResponse);
        int refused = count("/api/package");
        assertTrue(get(H + "api/package", false) instanceof AuthFailureError);
        assertEquals(refused + 1, count("/api/package"));
    }

    @Test
    public void timeoutStringInSecondsElseFiveSeconds() throws Exception {
        write("net.example/nu/slow", "late");
        write("net.example/nu/slow.delay", "2500");
        AtomicReference<Object> s1 = new AtomicReference<>(), s5 = new AtomicReference<>();
        NetworkUtils.sendRequestWithTimeout(H + "slow", 0, null, null, s1::set, s1::set, false, null, "t", "1");
        NetworkUtils.sendRequestWithTimeout(H + "slow", 0, null, null, s5::set, s5::set, false, null, "t", null);
        assertTrue(await(s1) instanceof TimeoutError);
        assertEquals("late", await(s5));
    }

    @Test
    public void userAndImageRequestsSendTheirHeadersAndImageKeepsAspect() throws Exception {
        write("user.example/nu/u", "by-header");
        write("img.example/nu/p.png", png(200, 100));
        AtomicReference<Object> user = new AtomicReference<>();
        AtomicReference<Bitmap> img = new AtomicReference<>();
        NetworkUtils.sendUserRequest(H + "u", 0, null, host("user.example"), user::set, null, false, null, "t", null);
        NetworkUtils.sendImageRequest(H + "p.png", host("img.example"), 50, 50, Bitmap.Config.ARGB_8888, img::set, null);
        assertEquals("by-header", await(user));
        assertEquals(50, await(img).getWidth());
        assertEquals(25, img.get().getHeight());
        // a BitmapRequest queued without setExtraHeaders
        AtomicReference<Object> bare = new AtomicReference<>();
        VolleyManager.getRequestQueue().add(new BitmapRequest("http://img.example/nu/p.png", bare::set, 0, 0, Bitmap.Config.ARGB_8888, bare::set));
        assertTrue(await(bare) instanceof Bitmap);
    }

    @Test
    public void oneQueueCachesOnDiskUntilInitCacheQueueAndHurlStackQueue() throws Exception {
        assertSame(VolleyManager.getRequestQueue(), VolleyManager.getRequestQueue());
        AtomicInteger hits = new AtomicInteger();
        HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hs.createContext("/", x -> {
            x.getResponseHeaders().add("Cache-Control", "max-age=600");
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write(("v" + hits.incrementAndGet()).getBytes("UTF-8"));
            x.close();
        });
        hs.start();
        try {
            String url = "http://127.0.0.1:" + hs.getAddress().getPort() + "/c";
            assertEquals("v1", get(url, true));
            assertEquals("v1", get(url, true));
            File dir = VolleyManager.getCacheDir(app);
            assertTrue(dir.list().length > 0);
            VolleyManager.initCacheQueue(app);
            assertTrue(waitFor(() -> dir.list().length == 0, 5000));
            // a new queue (HurlStack) on the emptied cache dir
            AtomicReference<Object> r = new AtomicReference<>();
            VolleyManager.newRequestQueue(app, null).add(new ParsedRequest<Object>(0, url, r::set, r::set, null));
            assertEquals("v2", await(r));
        } finally {
            hs.stop(0);
        }
    }

    @Test
    public void postSendsParamsAsBodyAndHeadersAsHeaders() throws Exception {
        HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hs.createContext("/", x -> {
            byte[] b = (x.getRequestHeaders().getFirst("X-A") + " " + new String(x.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        hs.start();
        try {
            AtomicReference<Object> r = new AtomicReference<>();
            proxy(false);
            DnsUtils.getDataFromNet("http://127.0.0.1:" + hs.getAddress().getPort() + "/p", 1, new HashMap<String, Object>(Collections.singletonMap("k", "v")),
                    new HashMap<String, Object>(Collections.singletonMap("X-A", "1")), r::set, r::set, false, null, "t", null);
            assertEquals("1 {\"k\":\"v\"}", await(r));
        } finally {
            hs.stop(0);
        }
    }

    @Test
    public void networkLayoutShowsImageOrErrorAndLoaderRepeatsFromMemory() throws Exception {
        write("vm.example/vm/i.png", png(20, 10));
        String url = "http://vm.example/vm/i.png";
        ImageLoader loader = VolleyManager.getImageLoader();
        NetworkLayout view = new NetworkLayout(app), again = new NetworkLayout(app), failing = new NetworkLayout(app);
        view.setImageUrl(url, loader);
        assertTrue(waitFor(() -> view.getBackground() instanceof BitmapDrawable, 10000));
        again.setImageUrl(url, loader);
        assertTrue(again.getBackground() instanceof BitmapDrawable);
        assertEquals(1, count(url));

        failing.setErrorImageResId(android.R.drawable.ic_delete);
        failing.setDefaultImageResId(android.R.drawable.ic_input_add);
        failing.setImageUrl("http://vm.example/vm/none.png", loader);
        assertEquals(android.R.drawable.ic_input_add, shadowOf(failing.getBackground()).getCreatedFromResId());
        assertTrue(waitFor(() -> shadowOf(failing.getBackground()).getCreatedFromResId() == android.R.drawable.ic_delete, 10000));
    }

    @Test
    public void roundImageDrawsBackgroundInsideBottomOnlyCorners() {
        RoundAngleImageView view = new RoundAngleImageView(app);
        view.setBackgroundColor(Color.RED);
        view.setRoundRadius(0, 30);
        view.layout(0, 0, 100, 100);
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        AtomicBoolean clipped = new AtomicBoolean();
        view.draw(new Canvas(b) {
            @Override
            public boolean clipPath(Path path) {
                clipped.set(true);
                return super.clipPath(path);
            }
        });
        assertTrue(clipped.get());
        assertEquals(Color.RED, b.getPixel(50, 50));
    }

    /** The HTTPDNS answer for one host (the stand-in picks it by the query's host=). */
    public static void answer(String host, String ips) throws Exception {
        write("127.0.0.1/YOUR_ACCOUNT_ID/d/" + host, "{\"host\":\"" + host + "\",\"ips\":[" + ips + "]}");
    }

    /** write/count/delete set the proxy: set or drop it just before a call. */
    public static void proxy(boolean on) throws Exception {
        if (on) server();
        else noProxy();
    }

    private static Object dns(String url, boolean proxy, boolean image) throws Exception {
        AtomicReference<Object> r = new AtomicReference<>();
        proxy(proxy);
        if (image) DnsUtils.getImageFromDns(url, host(DnsUtils.getUrlHost(url)), 0, 0, Bitmap.Config.ARGB_8888, r::set, r::set, true);
        else DnsUtils.getDataFromDns(url, 0, null, host(DnsUtils.getUrlHost(url)), r::set, r::set, false, null, "t", null, true);
        return await(r);
    }

    private static Object pref(String key) {
        return PrefsHelper.get(RuntimeEnvironment.getApplication(), "String", key, null);
    }

    @Test
    public void ipUrlKeepsTheUrlsPort() throws Exception {
        answer("dns5.example", "\"127.0.0.1\"");
        write("dns5.example/dns/b", "by port");
        assertEquals("by port", dns("http://dns5.example:" + port() + "/dns/b", false, false));
    }

    @Test
    public void asksHttpDnsCachesIpsRequestsByIpAndRefreshes() throws Exception {
        String url = "http://dns1.example/dns/b";
        answer("dns1.example", "\"" + ip + "\"");
        answer("dns4.example", "\"" + ip + "\",\"127.0.0.1:4\"");
        write("dns1.example/dns/b", "body");
        write("dns4.example/dns/b", "body4");
        assertEquals("body", dns(url, false, false));
        assertEquals("body4", dns("http://dns4.example/dns/b", false, false));
        assertEquals(1, count("/YOUR_ACCOUNT_ID/d?host=dns1."));
        assertEquals(1, count("/YOUR_ACCOUNT_ID/d?host=dns4."));
        assertEquals("http://dns1.example,http://dns4.example", pref("dnsCache"));
        assertEquals(ip, pref("http://dns1.example"));
        assertEquals(ip + ",127.0.0.1:4", pref("http://dns4.example"));

        delete("127.0.0.1/YOUR_ACCOUNT_ID/d/dns1.example");
        assertEquals("body", dns(url, false, false));
        assertEquals(2, count("GET " + url));

        answer("dns1.example", "\"127.0.0.1:1\",\"" + ip + "\"");
        answer("dns4.example", "\"127.0.0.1:4\"");
        proxy(false);
        DnsUtils.refreshDnsCache();
        assertTrue(waitFor(() -> ("127.0.0.1:1," + ip).equals(pref("http://dns1.example"))
                && "127.0.0.1:4".equals(pref("http://dns4.example")), 5000));
        assertEquals("body", dns(url, false, false));
    }

    @Test
    public void failedIpRequestFallsBackToHostNameAndProxyGoesStraight() throws Exception {
        answer("localhost", "\"127.0.0.1:1\"");
        write("localhost/dns/f", "direct");
        String local = "http://localhost:" + ip.substring(10);
        assertEquals("direct", dns(local + "/dns/f", false, false));
        write("dns2.example/dns/b", "proxied");
        assertEquals("proxied", dns("http://dns2.example/dns/b", true, false));
        assertEquals(0, count("d?host=dns2.example"));
    }

    @Test
    public void imageByIpThenStraightThroughProxy() throws Exception {
        String url = "http://dns3.example/dns/p.png";
        answer("dns3.example", "\"" + ip + "\"");
        write("dns3.example/dns/p.png", png(30, 20));
        assertEquals(30, ((Bitmap) dns(url, false, true)).getWidth());
        assertEquals(ip, pref("http://dns3.example"));
        assertTrue(dns(url, true, true) instanceof Bitmap);
        assertEquals(1, count("d?host=dns3.example"));
        assertEquals(2, count(url));
    }

    @Test
    public void jsonHelpersKeepTheirRules() {
        String j = "{\"url\":\"http://a.example/x\",\"method\":\"POST\",\"headers\":{\"H\":\"1\"},\"params\":{\"k\":\"v\"}}";
        assertEquals("http://a.example/x?k=v", DnsUtils.getUrlByType(j, 0));
        assertNull(DnsUtils.getUrlByType("{\"method\":\"get\"}", 0));
        assertEquals(1, DnsUtils.getMethodType(j));
        assertEquals("1", DnsUtils.getHeadersFromJson(j).get("H"));
        assertEquals("v", DnsUtils.getRequestParams(1, j).get("k"));
        assertEquals("1", DnsUtils.getRequestParams(1, "{\"params\":{\"k\":1}}").get("k"));
        assertEquals("http://a.example/x?q=a+b%26c%3Dd", DnsUtils.getUrlByType("{\"url\":\"http://a.example/x\",\"params\":{\"q\":\"a b&c=d\"}}", 0));
        assertEquals("raw", DnsUtils.getRequestParams(1, "{\"adtype\":\"snmi\",\"headers\":{},\"params\":\"raw\"}").get("data"));
        assertEquals("javascript:cb('a\\u0027b\\u003c\\u005c\\u000a');", DnsUtils.buildJavascriptCall("cb", "a'b<\\\n"));
    }
}
