/*
 * Reports a file download that a ResumableDownloader performs, acting as its listener. onStart
 * derives a display name and posts the ongoing notification, and onProgress re-posts it at most
 * every 200 ms. onFinish and onError cancel the notification, show a toast through a Handler and
 * record an analytics event. On success, installApk opens the saved file with ACTION_VIEW and
 * posts a separate notification. cancelReceiver stops whichever downloader setDownloader attached.
 */
package com.selnofen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ApkDownloadNotifier implements ResumableDownloader.DownloadListener{

	private NotificationManager notificationManager;
	/**
	 * A single Notification is reused for every notify and cancel call, keyed by notificationTag
	 * and notificationId. notificationId is never assigned, so it stays 0.
	 */
	private Notification notification;
	private Context context;
	private String notificationTag;
	private int notificationId;
	/**
	 * Set once by hideProgress. After that, onProgress no longer re-posts the notification.
	 */
	private boolean progressHidden = false;
	private boolean useProgress = false;

	/**
	 * The file name without a trailing ".apk" or ".APK", used as the prefix of every toast.
	 */
	private String apkName = "";

	@SuppressWarnings("deprecation")
	public ApkDownloadNotifier(Context context,String notificationTag, boolean useProgress) {
		this.context = context;
		this.notificationTag = notificationTag;
		this.useProgress = useProgress;

		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.when = System.currentTimeMillis();

		final Intent intent = new Intent();
		// The content intent wraps an empty Intent. FLAG_IMMUTABLE exists only from API 23, so
		// older releases pass 0.
		notification.contentIntent = PendingIntent.getActivity(context, 0, intent,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
	}

	private ResumableDownloader downloader;

	public void setDownloader(ResumableDownloader downloader) {
		this.downloader = downloader;
	}

	/**
	 * Cancels the notification, records download_cancel with the current fileName, and stops the
	 * downloader if setDownloader was called.
	 */
	private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (notificationManager != null && notification != null) {
				notificationManager.cancel(notificationTag, notificationId);
			}
			hideProgress();
			Map<String, String> data = new HashMap<String, String>();
			data.put("name", fileName);
			AnalyticsFacade.trackEvent(context, "download_cancel", data);
			if (downloader != null) downloader.stop();
		}
	};
	/**
	 * Only sets the flag, and only on API 14 and later when the notifier was built with
	 * useProgress. Otherwise onProgress keeps re-posting until the download ends.
	 */
	private void hideProgress() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !progressHidden && useProgress) {
			progressHidden = true;
		}
	}
	private String  fileName;

	@Override
	public void onStart(String url, String name) {
		// A supplied name wins. Otherwise the name is guessed from the URL once and then kept for
		// later calls.
		if(name!=null) fileName = name;
		if (this.fileName == null){
			this.fileName = URLUtil.guessFileName(url, null, null);
		}
		if (!TextUtils.isEmpty(this.fileName)) {
			// For example, "game.apk" gives apkName "game", while "game.zip" keeps the full name.
			if (this.fileName.endsWith(".apk")) {
				apkName = this.fileName.substring(0, this.fileName.length() - 4);
			}else if (this.fileName.endsWith(".APK")) {
				apkName = this.fileName.substring(0, this.fileName.length() - 4);
			}else {
				apkName = this.fileName;
			}
		}
		notificationManager.notify(notificationTag, notificationId, notification);
		// Message 102 produces the "started" toast on the Looper of the thread that built this
		// notifier.
		this.toastHandler.sendEmptyMessage(102);
	}

	long lastNotifyTime=0;
	long lastStepTime=0;
	int fakeProgress = 0;
	@Override
	public void onProgress(int progress, int maxProgress, String downloadUrl) {

		if(System.currentTimeMillis()-lastNotifyTime>200){
			lastNotifyTime = System.currentTimeMillis();
			// Percentage of completion: for example, 512 of 2048 gives 25. A negative result,
			// which a negative maxProgress causes, switches to a fake value that rises by 6 at
			// most once a second: 6, 12 and so on up to 96. Ticks between steps leave pos
			// negative.
			int pos = Double.valueOf(progress*1.0/maxProgress*100).intValue();
			if(pos<0){
				if(System.currentTimeMillis() - lastStepTime>=1000&&fakeProgress<95){
					fakeProgress+=6;
					pos = fakeProgress;
					lastStepTime = System.currentTimeMillis();
				}
			}
			// A negative pos skips the re-post, so the notification is refreshed only on real
			// values or fake steps.
			if (pos >=0&& !progressHidden) {
				notificationManager.notify(notificationTag, notificationId, notification);
			}
		}
	}

	/**
	 * Maps message codes to toasts: 100 means finished, 101 failed and 102 started. Each text is
	 * prefixed with apkName.
	 */
	private Handler toastHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 100:
					Toast.makeText(context.getApplicationContext(), apkName+"下载完成", Toast.LENGTH_SHORT).show();
					break;
				case 101:
					Toast.makeText(context.getApplicationContext(), apkName+"下载失败!", Toast.LENGTH_SHORT).show();
					break;
				case 102:
					Toast.makeText(context.getApplicationContext(), apkName+"开始下载了呢", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	@Override
	public void onFinish(int fileSize, String url, String saveDir,String saveName) {
		if (notificationManager != null && notification != null) {
			notificationManager.cancel(notificationTag, notificationId);
		}
		hideProgress();
		this.toastHandler.sendEmptyMessage(100);
		// Installation starts before download_success is recorded. saveDir and saveName are joined
		// with a slash.
		installApk(saveDir, saveName);
		Map<String, String> data = new HashMap<String, String>();
		data.put("name",fileName);
		AnalyticsFacade.trackEvent(context.getApplicationContext(), "download_success", data);
	}

	@Override
	public void onError(int errorCode, String message, String downloadUrl) {
		if (notificationManager != null && notification != null) {
			notificationManager.cancel(notificationTag, notificationId);
		}
		hideProgress();
		this.toastHandler.sendEmptyMessage(101);
		Map<String, String> data = new HashMap<String, String>();
		data.put("name",fileName);
		AnalyticsFacade.trackEvent(context.getApplicationContext(), "download_faild", data);
	}

	/**
	 * Starts ACTION_VIEW on saveDir/saveName, typed by FileUtils.getMimeType. It then posts an
	 * auto-cancelling notification under a fresh id whose tap relaunches the same intent.
	 */
	public void installApk(String saveDir,String saveName) {
		Notification n = new Notification();
		n.icon = android.R.drawable.stat_sys_download_done;
		n.tickerText = "下载完成";
		n.when=System.currentTimeMillis();
		Intent it=new Intent();
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.setAction(Intent.ACTION_VIEW);
		File file=new File(saveDir+"/"+saveName);
		String mimeType = FileUtils.getMimeType(file);
		it.setDataAndType(Uri.fromFile(file), mimeType);
		// Android 7+ rejects file:// URIs leaving the app and there is no FileProvider here:
		// allow them for this launch and its pending intent only.
		StrictMode.VmPolicy policy = StrictMode.getVmPolicy();
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		try {
			context.startActivity(it);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}

		Map<String, String> data = new HashMap<String, String>();
		data.put("name", saveName);
		AnalyticsFacade.trackEvent(context.getApplicationContext(), "install_app", data);

		PendingIntent pi=PendingIntent.getActivity(context.getApplicationContext(), 0, it,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
		StrictMode.setVmPolicy(policy);
		n.contentIntent=pi;
		n.flags=Notification.FLAG_AUTO_CANCEL;
		// A random id gives each finished download its own notification instead of replacing the
		// previous one.
		Random rand=new Random(System.currentTimeMillis());
		int id=rand.nextInt();
		notificationManager.notify(id, n);
	}
}
