package com.selnofen.sdk.player;

import static com.selnofen.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;

import com.selnofen.AdPlacementIds;
import com.selnofen.DeviceInfo2;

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
    private Application app;

    @Before
    public void before() throws Exception {
        resetSdk();
        app = RuntimeEnvironment.getApplication();
        write(AD_API + "sdkControl", "{\"appKey\":\"ad-key\",\"data\":{\"playbanner\":{\"adId\":\"pb1\"},"
                + "\"banner\":{\"adId\":\"b1\"},\"loading\":{\"adId\":\"l1\"},\"preinsert\":{\"adId\":\"p1\"},\"feeds\":{\"adId\":\"f1\"}}}");
        write(AD_API + "adControl", "{\"playbanner\":{\"showTime\":7,\"cycleTime\":20},\"banner\":{\"showTime\":8,\"cycleTime\":40}}");
    }

    @After
    public void after() {
        resetSdk();
    }

    @Test
    public void setUpWithoutAppKeyThrows() {
        try {
            ThinkoEnvironment.setUp(app);
            fail("no exception");
        } catch (IllegalArgumentException e) {
            assertEquals("appkey is null", e.getMessage());
        }
    }

    @Test
    public void setUpLoadsConfigAdIdsAndBannerControl() throws Exception {
        setMetaData(app, DeviceInfo2.META_APPKEY, APP_KEY);
        ThinkoEnvironment.setUp(app);

        assertEquals(APP_KEY, ThinkoEnvironment.getConfig().mAppToken);
        assertNotNull(ThinkoEnvironment.getConfig().mUUID);
        assertSame(app, ThinkoEnvironment.getContext());
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "pb1".equals(AdPlacementIds.playBannerAdPlacementId)
                        && com.selnofen.AdSdkManager.getInstance(app).bannerConfig.height == 40;
            }
        }, 10000));
        assertEquals("ad-key", AdPlacementIds.appKey);
        assertEquals(7, com.selnofen.AdSdkManager.getInstance(app).bannerPlayConfig.width);
        assertTrue(count("a=sdkControl") >= 1);
        assertTrue(count("a=adControl") >= 1);
    }
}
