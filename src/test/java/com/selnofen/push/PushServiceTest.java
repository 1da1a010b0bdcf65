/*
 * Tests the two push services and HeartbeatReporter against the local server. A test starts a
 * service through its static helper, and then run() acts for Android by building the service from
 * the recorded intent. push() drops a message file for a channel and waits until a poll has taken
 * it; the posted notification's ticker and the tracked-event count in the log are checked next.
 * Poll URLs are read back from the request log to check the path and query the services build.
 * Every service started is destroyed after its test.
 */
package com.selnofen.push;

import static com.selnofen.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;

import com.selnofen.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    /**
     * Poll paths continue as channel/appver/android/user/counter, as the assertions below show.
     */
    private static final String PUSH = "push.service.example/push/";
    private static final String EVENT = "pushengine_getmessage";
    private static final int ICON = android.R.drawable.ic_dialog_info;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final List<ServiceController<?>> started = new ArrayList<>();

    @Before
    public void before() throws Exception {
        server();
        // Switched back off in after, so it does not carry over into other test classes.
        EnvConfig.debug = true;
        // Read back as the appver segment "2.5" in poll paths.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5";
    }

    @After
    public void after() {
        for (ServiceController<?> c : started) c.destroy();
        EnvConfig.debug = false;
    }

    /** Events the SDK tracked with this id, as AnalyticsFacade logs them. */
    private static int events(String id) {
        int n = 0;
        // The space after the id keeps longer ids that merely begin with it from being counted.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("AnalyticsFacade")) if (i.msg.startsWith("[trackEvent] " + id + " ")) n++;
        return n;
    }

    /** The host's part of startService: Android creates the service and hands it the intent. */
    private <T extends Service> ServiceController<T> run(Class<T> cls) {
        // Start id 1 for the first command; a later intent in a test passes 2.
        ServiceController<T> c = Robolectric.buildService(cls, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        started.add(c);
        return c;
    }

    /** Puts an alert for the channel's next poll and waits until the server handed it out; a posted alert may come later. */
    private void push(String channel, long endFromNow, String text) throws Exception {
        // The end time is in epoch seconds; a negative endFromNow makes the message already
        // expired.
        write(PUSH + channel + "/message", "{\"endtime\":" + (System.currentTimeMillis() / 1000 + endFromNow)
                + ",\"apps\":{\"alert\":\"" + text + "\"}}");
        File f = new File(server(), PUSH + channel + "/message");
        // The server removes the file once it is served, so its absence shows a poll took it;
        // settle then gives the service time to act on it.
        assertTrue(waitFor(() -> !f.exists(), 10000));
        settle(300);
    }

    private String ticker() {
        Notification n = shadowOf(nm).getNotification(SelnofenPlayerService.NOTIFICATION_ID);
        // Null when nothing is posted under the player service's notification id.
        return n == null ? null : n.tickerText.toString();
    }

    @Test
    public void playerServicePollsAndPostsAlert() throws Exception {
        int events = events(EVENT);
        assertTrue(SelnofenPlayerService.startService(app, "chanA", ICON));
        run(SelnofenPlayerService.class);
        push("chanA", 3600, "Hello push");
        assertTrue(waitFor(() -> "Hello push".equals(ticker()), 10000));
        assertEquals(events + 1, events(EVENT));
        Notification n = shadowOf(nm).getNotification(SelnofenPlayerService.NOTIFICATION_ID);
        assertEquals(app.getPackageName() + ".intent.action.PUSH", shadowOf(n.contentIntent).getSavedIntent().getAction());
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()) + ": Hello push",
                n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));

        String first = log().stream().filter(l -> l.contains(PUSH + "chanA/")).findFirst().get();
        // The first poll carries user 0 and counter 0; the next one, awaited below, carries
        // counter 1.
        assertTrue(first, first.contains(PUSH + "chanA/2.5/android/0/0?"));
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // Resolution is height by width. reslevel is 3 when the pixel count reaches 153600,
        // otherwise 2; for example, 480 by 320 gives exactly 153600 and so level 3.
        for (String p : new String[] {"uuid=" + DeviceInfo.getUserId(app), "appver=2.5", "platform=android", "dmodel=", "resolution=" + dm.heightPixels + "x" + dm.widthPixels, "reslevel=" + (dm.widthPixels * dm.heightPixels >= 153600 ? 3 : 2)}) {
            assertTrue(p, first.contains(p));
        }
        assertTrue(waitFor(() -> count(PUSH + "chanA/2.5/android/0/1?") == 1, 5000));

        // onDestroy stops polling and releases PushAnalytics.
        started.remove(0).destroy();
        // The first wait lets any poll already in flight land, so the count taken after it must
        // hold through the second wait.
        settle(2500);
        int polls = count(PUSH + "chanA/");
        settle(2500);
        assertEquals(polls, count(PUSH + "chanA/"));
        // After destroy, events sent through PushAnalytics are no longer tracked.
        PushAnalytics.sendEvent("after_destroy", null);
        assertEquals(0, events("after_destroy"));
    }

    @Test
    public void messageServiceAppliesGivenParamsAndAlertRules() throws Exception {
        // User 7 appears as the fourth path segment, and it is still there after the later intent,
        // as the count below checks.
        assertTrue(PushMessageService.startWithUserAndInterval(app, 7, 300));
        ServiceController<PushMessageService> c = run(PushMessageService.class);
        // The app hands channel and icon in a later intent; the slot it does not give again stays.
        c.withIntent(new Intent(app, PushMessageService.class).putExtra("app_key", "chanB").putExtra("icon_resource_id", ICON))
                .startCommand(0, 2);
        // An end time one minute in the past is served but never posted.
        push("chanB", -60, "expired");
        assertNull(ticker());
        push("chanB", 60, "Fresh");
        assertTrue(waitFor(() -> "Fresh".equals(ticker()), 10000));
        assertTrue(count(PUSH + "chanB/2.5/android/7/") >= 2);

        // Started the way ThinkoEnvironment.setUp does, without an icon: an alert posts nothing.
        nm.cancelAll();
        int events = events(EVENT);
        // -1 as the icon, so an alert is neither posted nor tracked.
        assertTrue(SelnofenPlayerService.startService(app, "chanC", -1));
        run(SelnofenPlayerService.class);
        push("chanC", 60, "no icon");
        // Notifications were cancelled before chanC started, so a null ticker here concerns chanC
        // alone.
        assertNull(ticker());
        assertEquals(events, events(EVENT));
    }

    @Test
    public void noNetworkStartsNothingAndErrorAnswerSlowsPolling() throws Exception {
        // With no active network, both start helpers return false and record no service intent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(SelnofenPlayerService.startService(app, "chanD", ICON));
        assertFalse(PushMessageService.startWithUserId(app, 9));
        assertNull(shadowOf(app).getNextStartedService());

        // An answer other than 200/304 slows to the long interval: one request, then none.
        HeartbeatReporter r = new HeartbeatReporter("http://nopush.service.example/push", new AppConfig(), new DeviceInfo());
        // Nothing is served for this host, so the answer is not 200 or 304; within three seconds
        // only one request goes out.
        r.setChannel("chanE");
        r.start();
        settle(3000);
        r.stop();
        assertEquals(1, count("nopush.service.example/push/chanE/"));
    }
}
