/*
 * Runs a background service that starts a HeartbeatReporter for the app and turns each alert it
 * reports into a status-bar notification. Callers use the static start methods, which only send a
 * start intent when a network is active and pack the settings into intent extras. onCreate builds
 * the reporter once from app and device details, gives it the browser user agent and starts it.
 * Each later start intent reaches onStartCommand, which updates the running reporter, so settings
 * can change without restarting it. onDestroy stops the reporter and releases PushAnalytics.
 */
package com.selnofen.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;

import com.selnofen.AppConfig;
import com.selnofen.Constants;
import com.selnofen.DeviceInfo;
import com.selnofen.HeartbeatReporter;
import com.selnofen.PushAnalytics;

/**
 * Android push消息推送服务。
 * 通过 PushMessageService.startWithUserId(context, userId) 启动推送服务，
 * 只有在有可用网络时才会启动。
 */
public class PushMessageService extends Service {
    /**
     * Set in onCreate and used by onStartCommand and onDestroy, which the system calls on the same
     * instance after onCreate.
     */
    private HeartbeatReporter pushClient;
    /**
     * Every alert is posted under this one id, so a new alert replaces the one already shown
     * instead of adding another.
     */
    public final static int NOTIFICATION_ID = 6666;


    public static final void startService(Context c) {
        // A user id of -1 fails the userId >= 0 test in onStartCommand, so the reporter keeps its
        // current slot.
        startWithUserId(c, -1);
    }

    public static final void stopService(Context c) {
        c.stopService(new Intent(c, PushMessageService.class));
    }

    public static final boolean startWithUserId(Context c, int userId) {
        // Returns false and starts nothing when no network is active; interval -1, null key and
        // icon -1 leave those settings unchanged.
        return startWithParams(c, userId, -1, null, -1);
    }

    public static final boolean startWithUserAndInterval(Context c, int userId, int pollIntervalMs) {
        return startWithParams(c, userId, pollIntervalMs, null, -1);
    }

    private static final boolean startWithParams(Context c, int userId, int pollIntervalMs, String channel, int iconId) {
        boolean ret = false;

        // The extras written below must use the same keys and the same -1/null meanings that
        // onStartCommand reads back.
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the device is offline, so no intent is sent and ret stays
        // false.
        if (cm.getActiveNetworkInfo() != null) {
            Intent intent = new Intent(c, PushMessageService.class);
            intent.putExtra("user_id", userId);
            intent.putExtra("request_interval", pollIntervalMs);
            intent.putExtra("app_key", channel);
            intent.putExtra("icon_resource_id", iconId);
            c.startService(intent);
            ret = true;
        }
        return ret;
    }

    public void onCreate() {
        super.onCreate();

        pushClient = new HeartbeatReporter("http://push.service.example/push", buildAppInfo(), buildDeviceInfo());
        // The listener is set before start() so that alerts from the first poll already reach it.
        pushClient.setAlertListener(messageListener);

        // The WebView is only built to read the default browser user agent and is destroyed at
        // once.
        WebView webView = new WebView(this);
        String userAgent = webView.getSettings().getUserAgentString();
        webView.destroy();
        pushClient.setUserAgent(userAgent);
        pushClient.start();

        CharSequence label = getPackageManager().getApplicationLabel(getApplicationInfo());
        if (label != null) appName = label.toString();

        PushAnalytics.getInstance(this);
    }

    private AppConfig buildAppInfo() {
        AppConfig info = new AppConfig();

        PackageManager pkgManager = getPackageManager();

        // 获取应用版本信息
        PackageInfo packageInfo;
        try {
            // If the lookup throws, the exception is swallowed and AppConfig keeps its default
            // field values.
            packageInfo = pkgManager.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            info.appType = 0;
            info.versionName = packageInfo.versionName;
            info.packageName = getPackageName();
        } catch (PackageManager.NameNotFoundException e) {
        }

        return info;
    }

    private DeviceInfo buildDeviceInfo() {
        DeviceInfo info = new DeviceInfo();


        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Height comes first: a screen 480 wide and 800 tall gives "800x480".
        info.resolution = height + "x" + width;

        int screenSize = width * height;
        // The threshold is 153600 pixels: 480x800 (384000) gives level "3", while 240x320 (76800)
        // gives "2".
        if (screenSize >= 480 * 320) {
            info.screenLevel = "3";
        } else {
            info.screenLevel = "2";
        }

        info.screenWidth = width;
        info.screenHeight = height;

        info.manufacturer = Build.MANUFACTURER;
        info.osVersion = Build.VERSION.RELEASE;
        info.model = Build.MODEL;
        info.platform = "android";

        info.deviceId = Constants.getDeviceIdOrZero(this);

        info.imei = DeviceInfo.getImei(this);
        // An empty or null IMEI is replaced by a fixed marker, so the field always carries text.
        if (info.imei == null || info.imei.length() == 0) {
            info.imei = "NOIMEI";
        }
        info.userId = DeviceInfo.getUserId(this);

        return info;
    }

    public void onDestroy() {
        super.onDestroy();

        if (pushClient != null) {
            // The reporter is stopped before PushAnalytics is released.
            pushClient.stop();
        }

        PushAnalytics.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // These sentinels also apply when the system restarts the service with a null intent,
        // which leaves every setting unchanged.
        int userId = -1;
        int interval = -1;
        String appKey = null;
        int iconResId = -1;
        if (intent != null) {
            userId = intent.getIntExtra("user_id", -1);
            interval = intent.getIntExtra("request_interval", -1);
            appKey = intent.getStringExtra("app_key");
            iconResId = intent.getIntExtra("icon_resource_id", -1);
        }

        if (userId >= 0) {
            pushClient.setSlotId(userId);
        }
        // Only positive intervals are applied; zero or -1 keeps the reporter's current poll rate.
        if (interval > 0) {
            pushClient.setPollIntervalMs(interval);
        }
        if (appKey != null) {
            pushClient.setChannel(appKey);
        }
        // The icon id is kept on the service so that later alerts can use it; -1 leaves the
        // earlier value in place.
        if (iconResId != -1) {
            this.iconResourceId = iconResId;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private int iconResourceId = -1;
    private String appName;

    HeartbeatReporter.AlertListener messageListener = new HeartbeatReporter.AlertListener() {
        @Override
        public void onAlert(HeartbeatReporter.AlertInfo alertInfo) {
            // Without an icon id no notification is built, so the alert is dropped.
            if (iconResourceId < 0) {
                return;
            }

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification n = new Notification(iconResourceId, "", System.currentTimeMillis());
            // Auto-cancel removes the notification once the user taps it.
            n.flags = Notification.FLAG_AUTO_CANCEL;
            n.tickerText = alertInfo.alert;
            nm.notify(NOTIFICATION_ID, n);
        }
    };
}
