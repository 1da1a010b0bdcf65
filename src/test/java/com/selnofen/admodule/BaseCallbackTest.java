package com.selnofen.admodule;

import static com.selnofen.NetworkUtilsTest.*;
import static com.selnofen.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.selnofen.DeviceInfo;
import com.selnofen.EnvConfig;
import com.selnofen.admodule.js.callback.BaseCallback;
import com.selnofen.sdk.player.ThinkoEnvironment;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseCallbackTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BaseWebView view;
    private BaseCallback page;

    @Before
    public void before() throws Exception {
        resetSdk();
        EnvConfig.httpDnsHost = "127.0.0.1:" + port();
        setMetaData(app, DeviceInfo.META_APPKEY, APP_KEY);
        ThinkoEnvironment.setUp(app);
        view = new BaseWebView(app);
        view.loadDataWithBaseURL(EnvConfig.adSaleUrl + "/", "", "text/html", "utf-8", null);
        page = (BaseCallback) shadowOf(view).getJavascriptInterface(BaseCallback.JS_INTERFACE_NAME);
    }

    @After
    public void after() throws Exception {
        EnvConfig.httpDnsHost = DNS_HOST;
        server();
        resetSdk();
    }

    private String request(String json, boolean proxy) throws Exception {
        String before = shadowOf(view).getLastLoadedUrl();
        proxy(proxy);
        page.requestUrl(json);
        waitFor(() -> shadowOf(view).getLastLoadedUrl() != before, 15000);
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void phoneInfoAnswersDeviceJson() throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        JSONObject info = new JSONObject(page.getPhoneInfo());
        assertEquals(APP_KEY, info.getString("app_key"));
        assertEquals("android", info.getString("platform"));
        assertEquals(DeviceInfo.getUserId(app), info.getString("uuid"));
        assertEquals("", info.getString("imsi"));
    }

    @Test
    public void otherPagesGetNoDeviceIdsNorRequests() throws Exception {
        view.loadDataWithBaseURL("http://js.example/", "", "text/html", "utf-8", null);
        assertEquals("undefined", page.getPhoneInfo());
        page.reportAdData("http://js.example/bc/other");
        page.requestUrl("{\"url\":\"http://js.example/bc/other\"}");
        settle(1000);
        assertEquals(0, count("js.example/bc/other"));
    }

    @Test
    public void dataCacheKeepsKeysInsideCacheDir() throws Exception {
        page.setDataCache("k1", "{\"a\":1}");
        assertTrue(new File(app.getCacheDir(), "k1.txt").isFile());
        assertEquals("{\"a\":1}", page.getDataCache("k1"));
        assertTrue(page.removeDataCache("k1"));
        assertEquals("undefined", page.getDataCache("k1"));

        File outside = new File(app.getCacheDir().getParentFile(), "out.txt");
        Files.write(outside.toPath(), "secret".getBytes("UTF-8"));
        page.setDataCache("../out", "x");
        assertEquals("undefined", page.getDataCache("../out"));
        assertFalse(page.removeDataCache("../out"));
        assertEquals("secret", new String(Files.readAllBytes(outside.toPath()), "UTF-8"));
    }

    @Test
    public void requestUrlLoadsSuccessOrErrorCallbackOrReports() throws Exception {
        answer("js.example", "\"127.0.0.1:" + port() + "\"");
        write("js.example/bc/plain", "it's");
        write("js.example/bc/b64", "aGk=");
        write("js.example/bc/hi", "hi");
        write("js.example/bc/slow", "late");
        write("js.example/bc/slow.delay", "2500");
        String cb = "\"success\":\"ok\",\"error\":\"bad\"}", u = "{\"url\":\"http://js.example/bc/";
        assertEquals("javascript:ok('it\\u0027s');", request(u + "plain\"," + cb, false));
        assertEquals("javascript:ok('hi');", request(u + "b64\",\"base64\":true," + cb, false));
        assertEquals("javascript:ok('aGk=');", request(u + "hi\",\"resBase64\":true," + cb, false));
        assertEquals("javascript:bad('url is null');", request("{" + cb, false));
        assertEquals("javascript:bad('error');", request(u + "none\"," + cb, true));
        assertEquals("javascript:bad('timeout');", request(u + "slow\",\"timeout\":\"1\"," + cb, true));

        page.requestUrl(u + "report\"}");
        page.reportAdData("http://js.example/bc/report2");
        assertTrue(waitFor(() -> count("js.example/bc/report") == 2, 10000));
    }
}
