/*
 * Runs a background push service that keeps a HeartbeatReporter polling and shows each alert as a
 * tappable notification titled with the app's label. The public startService only sends a start
 * intent when a network is active and carries the channel and icon id as extras. onCreate builds
 * and starts the reporter once, sets SDK flags and opens PushAnalytics. Each start intent is then
 * handled by onStartCommand, which updates the running reporter and the stored icon. Alerts flow
 * from the reporter to messageListener, which logs an analytics event and posts the notification.
 * Debug logging throughout depends on EnvConfig.debug.
 */
package com.selnofen.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import com.selnofen.AppConfig;
import com.selnofen.Constants;
import com.selnofen.DeviceInfo;
import com.selnofen.EnvConfig;
import com.selnofen.HeartbeatReporter;
import com.selnofen.PushAnalytics;
import com.selnofen.types.SDKConf;

import java.util.HashMap;

/**
 * Android push消息推送服务。
 *
 * 通过 SelnofenPlayerService.startService(context, appKey, iconResId) 启动推送服务，
 * 只有在有可用网络时才会启动。
 */
public class SelnofenPlayerService extends Service {
	/**
	 * Created in onCreate, which always runs before onStartCommand and onDestroy on this instance.
	 */
	private HeartbeatReporter pushClient;
	/**
	 * One fixed id, so each alert replaces the notification already shown.
	 */
	public final static int NOTIFICATION_ID = 6666;

	public static final boolean startService(Context ctx, String channel, int iconId) {
		// Slot and interval are -1 so the reporter keeps its own values; a negative iconId leaves
		// alerts without notifications.
		return startWithParams(ctx, -1, -1, channel, iconId);
	}
	
	
	private static final boolean startWithParams(Context ctx, int slotId, int interval, String channel, int iconId) {
		boolean ret = false;
		if( debug )
			Log.d(TAG, "[SelnofenPlayerService start]");

		// The keys written here are the ones onStartCommand reads, and -1 or null there means
		// "leave unchanged".
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network nothing is started and the method returns false.
		if (cm.getActiveNetworkInfo() != null) {
			Intent intent = new Intent(ctx, SelnofenPlayerService.class);
			intent.putExtra("user_id", slotId);
			intent.putExtra("request_interval", interval);
			intent.putExtra("app_key", channel);
			intent.putExtra("icon_resource_id", iconId);
			ctx.startService(intent);
			ret = true;
			if( debug )
				Log.d(TAG, "[SelnofenPlayerService startService]");
		}
		return ret;
	}
	
	public void onCreate() {
		super.onCreate();
		
		if( debug )
			Log.d(TAG, "[SelnofenPlayerService onCreate]");
		
		pushClient = new HeartbeatReporter("http://push.service.example/push", buildAppInfo(), buildDeviceInfo());
		// Setting the listener before start() means alerts from the first poll already reach it.
		pushClient.setAlertListener(messageListener); 
		
		// A WebView is made only to read the default browser user agent, then destroyed right
		// away.
		WebView webView = new WebView(this);
		String userAgent = webView.getSettings().getUserAgentString();
		webView.destroy();
		pushClient.setUserAgent(userAgent);
		pushClient.start();

        CharSequence label = getPackageManager().getApplicationLabel(getApplicationInfo());
        // appName becomes the notification title; it stays null if the label lookup yields null.
        if (label != null) appName = label.toString();

		if( debug) 
			Log.d(TAG, "[SelnofenPlayerService] PushAnalyticsTracker.open");
		
		// These SDKConf flags are set before PushAnalytics.getInstance so they are in place when
		// it is first called here.
		SDKConf.ONLY_INTERNAL = false;
		SDKConf.mXiaomiMarket = false;
		PushAnalytics.getInstance(this);
	}
	
	private AppConfig buildAppInfo() {
		AppConfig info = new AppConfig();

		PackageManager pkgManager = getPackageManager();

		 // 获取应用版本信息
        PackageInfo packageInfo;
		try {
			// On NameNotFoundException the fields stay at their AppConfig defaults and the stack
			// trace is only printed in debug builds.
			packageInfo = pkgManager.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
			info.appType = 0;
			info.versionName = packageInfo.versionName;
			info.packageName = getPackageName();
		} catch (PackageManager.NameNotFoundException e) {
			if( debug )
				e.printStackTrace();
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
    	
    	float density = metrics.density;
    	int densityDpi = metrics.densityDpi;
    	if( debug ) {
    		Log.i(TAG, "density=" + density);
    		Log.i(TAG, "densityDpi=" + densityDpi);
    	}
    	// Height is written first, so a 480-wide, 800-tall screen reports "800x480".
    	info.resolution = height + "x" + width;
    	if( debug )
    		Log.i(TAG, "DeviceResolution=" + info.resolution);
    	int screenSize = width * height;
    	// The cut-off is 153600 pixels: 480x800 gives level "3", 240x320 (76800) gives "2".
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
    	// A missing or empty IMEI is sent as a fixed marker instead.
    	if (info.imei == null || info.imei.length() == 0) {
    		info.imei = "NOIMEI";
    	}
    	info.userId = DeviceInfo.getUserId(this);

		return info;
	}
	
	public void onDestroy() {
		super.onDestroy();
		
		if (pushClient != null) {
			// The reporter is stopped first, then PushAnalytics is released.
			pushClient.stop();
		}

		if( debug )
	    	Log.i(TAG, "onDestroy()");
		
		PushAnalytics.release();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( debug )
			Log.i(TAG, "onStartCommand");
		
		// These defaults also cover a restart by the system with a null intent, in which case
		// nothing below changes.
		int userId = -1;
		int interval = -1;
		String appKey = null;
		int iconResId = -1;
        if( intent != null ) {
        	userId = intent.getIntExtra("user_id", -1);
            interval = intent.getIntExtra("request_interval", -1);
            appKey = intent.getStringExtra("app_key");
            iconResId = intent.getIntExtra("icon_resource_id", -1);
        }
        
        // Slot ids start at 0, so the -1 sent by startService skips this.
        if( userId >= 0 ) {
	        pushClient.setSlotId(userId);
        }
        // Zero or negative intervals are ignored and the reporter keeps its current rate.
        if( interval > 0 ) {
        	pushClient.setPollIntervalMs(interval);
        }
        if (appKey != null) {
	        pushClient.setChannel(appKey);
        }
        // Stored on the service for messageListener; the icon from the latest intent that carried
        // one wins.
        if( iconResId != -1 ) {
        	iconResourceId = iconResId;
        }
        
        if( debug )
        	Log.i(TAG, "onStartCommand() userId=" + userId + " interval=" + interval + " appKey=" +  appKey + " iconResId=" + iconResId);

		return super.onStartCommand(intent, flags, startId);
	}
	
	/* 信息处理 */
	private int iconResourceId = -1;
    private String appName;

	/**
	 * Called by the reporter for each alert; it reads iconResourceId and appName, which were set
	 * on the service.
	 */
	HeartbeatReporter.AlertListener messageListener = new HeartbeatReporter.AlertListener(){
        @Override
        public void onAlert(HeartbeatReporter.AlertInfo alertInfo) {
            // Until some start intent supplies an icon id of 0 or more, alerts are dropped here.
            if (iconResourceId < 0) {
            	if( debug )
            		Log.i(TAG, "onNewMessage() no icon.");
            	return;
            }

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification n = new Notification(iconResourceId, "", System.currentTimeMillis());
            // The tap target is an activity action built from the package name, e.g. package a.b
            // gives "a.b.intent.action.PUSH".
            Intent intent = new Intent(getPackageName() + ".intent.action.PUSH");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across alerts;
            // FLAG_IMMUTABLE exists only from API 23, so older devices add 0.
            PendingIntent pi = PendingIntent.getActivity(SelnofenPlayerService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
            String title = appName;
            n.flags = Notification.FLAG_AUTO_CANCEL;
            n.tickerText = alertInfo.alert;
            n.contentIntent = pi;
            // Title and text go into the notification extras, with the alert text used for both
            // the body and the ticker.
            n.extras.putCharSequence(Notification.EXTRA_TITLE, title);
            n.extras.putCharSequence(Notification.EXTRA_TEXT, alertInfo.alert);

            HashMap map = new HashMap();
            // The event is sent with an empty map before the notification is posted.
            PushAnalytics.sendEvent("pushengine_getmessage", map);

            nm.notify(NOTIFICATION_ID, n);
        }
    };

	private static final String TAG = "SelnofenPlayerService";
	/**
	 * Read once when the class loads, so debug logging cannot change while the process runs.
	 */
	private static final boolean debug = EnvConfig.debug;
}
