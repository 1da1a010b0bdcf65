/*
 * Shows an Android status-bar notification and toasts for one file download, driven by the Netroid
 * downloader's listener callbacks, then launches a view intent for the finished file. The
 * constructor builds the notification and registers a cancel receiver. onPreExecute posts the
 * notification, onProgressChange refreshes it at most every 200 ms, and onSuccess or onError
 * removes it, unregisters the receiver and reports an analytics event. setDownloadController must
 * be called before success or cancel, because openFile reads the stored path from the controller
 * and the receiver discards the download through it. A Handler shows the start and failure toasts.
 */
package com.selnofen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.toolbox.FileDownloader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AppDownloadNotifier extends Listener {

	private NotificationManager notificationManager;
	/**
	 * Tag and id together key the progress notification. Both come from this instance, so each
	 * notifier posts and cancels only its own entry.
	 */
	private String notificationTag;
	private int notificationId;
	private NotificationCompat.Builder notificationBuilder;
	private Context appContext;
	private String fileName;
	private String fileUrl;
	private FileDownloader.DownloadController downloadController;
	/**
	 * When false, unregisterCancelReceiver does nothing, so the receiver stays registered and
	 * finished never becomes true.
	 */
	private boolean unregisterOnFinish;

	public AppDownloadNotifier(Context context, String url, String filename, boolean unregisterOnFinish) {
		SdkLog.info("AppDownloadNotification", "[AppDownloadNotification] fileUrl=>" + url + ", fileName=>" + filename);
		// The application context is used for receivers, notifications, toasts, analytics and
		// activity launches, so the notifier does not hold the caller's context.
		appContext = context.getApplicationContext();
		fileUrl = url;
		// A null or empty name is replaced by one guessed from the URL, using the package-archive
		// MIME type.
		if (TextUtils.isEmpty(filename)) {
			this.fileName = URLUtil.guessFileName(fileUrl, null, "application/vnd.android.package-archive");
		} else {
			this.fileName = filename;
		}
		this.unregisterOnFinish = unregisterOnFinish;
		initNotification();
	}

	private void initNotification() {
		notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(appContext);
		notificationBuilder.setTicker("开始下载了")
				.setSmallIcon(android.R.drawable.btn_star)
				.setWhen(System.currentTimeMillis())
				.setProgress(100, 0, false);
		notificationTag = this.toString();
		notificationId = this.hashCode();
		SdkLog.info("AppDownloadNotification", "[init] mNtag=>" + notificationTag + ", mNid=>" + notificationId);
		// One receiver is registered for two actions: the per-id action, and a shared quit action
		// that cancels every live notifier.
		// Android 14+ requires an export flag (there from Android 13); both actions come from within the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			appContext.registerReceiver(cancelReceiver, new IntentFilter("starschinasdk.intent.action.cancel_on_click" + notificationId), Context.RECEIVER_NOT_EXPORTED);
			appContext.registerReceiver(cancelReceiver, new IntentFilter("starschinasdk.intent.action.cancel_on_quit"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			appContext.registerReceiver(cancelReceiver, new IntentFilter("starschinasdk.intent.action.cancel_on_click" + notificationId));
			appContext.registerReceiver(cancelReceiver, new IntentFilter("starschinasdk.intent.action.cancel_on_quit"));
		}
		// An empty intent gives the in-progress notification a content intent. openFile later
		// replaces it with one that views the downloaded file.
		Intent intent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, intent,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
		notificationBuilder.setContentIntent(contentIntent);
	}

	public void setDownloadController(FileDownloader.DownloadController controller) {
		this.downloadController = controller;
	}

	/**
	 * Throttle state: lastUpdateTime limits refreshes to one per 200 ms, while lastStepTime and
	 * fakeProgress drive the simulated percentage when the total size is unknown.
	 */
	long lastUpdateTime = 0l;
	long lastStepTime = 0l;
	int fakeProgress = 0;

	/**
	 * Set only by unregisterCancelReceiver. Once true, progress callbacks stop re-posting the
	 * notification and the receiver is not unregistered a second time.
	 */
	private boolean finished = false;

	@Override
	public void onPreExecute() {
		SdkLog.info("AppDownloadNotification", "[onPreExecute]");
		if (fileName == null) {
			fileName = URLUtil.guessFileName(fileUrl, null, null);
		}
		notificationBuilder.setContentTitle(fileName);
		SdkLog.info("AppDownloadNotification", "[onPreExecute] notify");
		notificationManager.notify(notificationTag, notificationId, notificationBuilder.build());
		// Message 102 shows the start toast on the handler's thread.
		messageHandler.sendEmptyMessage(102);

	}

	@Override
	public void onProgressChange(long fileSize, long downloadedSize) {
		if (System.currentTimeMillis() - lastUpdateTime > 200) {
			lastUpdateTime = System.currentTimeMillis();
			// The percentage from the byte counts is truncated, so 512 of 2048 bytes gives 25. A
			// negative total such as -1 with 5000 bytes read gives -500000, which takes the
			// simulated branch.
			int progress = Double.valueOf(downloadedSize * 1.0 / fileSize * 100).intValue();
			// Unknown total size: advance a simulated progress at most once per second
			if (progress < 0 && System.currentTimeMillis() - lastStepTime >= 1000) {
				// The steps run 6, 12, ... 96. At 90 the check still passes and lands on 96; after
				// that, progress stays negative and no further update is shown.
				if (fakeProgress < 95) {
					fakeProgress += 6;
					progress = fakeProgress;
					lastStepTime = System.currentTimeMillis();
				}
			}
			// A negative value here means the simulated step was throttled, so the notification is
			// left unchanged.
			if (progress >= 0) {
				notificationBuilder.setProgress(100, progress, false);
				notificationBuilder.setContentText(progress + "%");
				if (!finished) {
					SdkLog.info("AppDownloadNotification", "[onProgressChange] notify");
					notificationManager.notify(notificationTag, notificationId, notificationBuilder.build());
				}
			}
		}
	}

	/**
	 * Requires setDownloadController first, since the stored path comes from the controller.
	 * Launches a viewer for the file, then posts a finished notification that reopens it on tap.
	 */
	public void openFile() {
		notificationBuilder.setTicker("下载完成");
		String path = downloadController.getStoreFilePath();
		SdkLog.info("AppDownloadNotification", "[openFile] path=>" + path);
		File file = new File(path);
		String type = FileUtils.getMimeType(file);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type);
		// Android 7+ rejects file:// URIs leaving the app and there is no FileProvider here:
		// allow them for this launch and its pending intent only.
		StrictMode.VmPolicy policy = StrictMode.getVmPolicy();
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		try {
			appContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		Map<String, String> keyValues = new HashMap<String, String>();
		keyValues.put("name", fileName);
		AnalyticsFacade.trackEvent(appContext, "install_app", keyValues);
		PendingIntent resultPendingIntent =
				PendingIntent.getActivity(
						appContext,
						0,
						intent,
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0
				);
		StrictMode.setVmPolicy(policy);
		notificationBuilder.setContentIntent(resultPendingIntent);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setContentText("下载完成");
		// A max of 0 removes the progress bar from the finished notification.
		notificationBuilder.setProgress(0, 0, false);
		// The finished notification gets a random id and no tag, so it is separate from the
		// cancelled progress entry and cancel(tag, id) does not remove it.
		Random random = new Random(System.currentTimeMillis());
		int randomInt = random.nextInt();
		SdkLog.info("AppDownloadNotification", "[openFile] notify");
		notificationManager.notify(randomInt, notificationBuilder.build());
	}

	private void unregisterCancelReceiver() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The finished flag makes the unregister run at most once per notifier.
			if (!finished && unregisterOnFinish) {
				finished = true;
				appContext.unregisterReceiver(cancelReceiver);
			}
		}
	}

	@Override
	public void onFinish() {
		SdkLog.info("AppDownloadNotification", "[onFinish]");
	}

	@Override
	public void onSuccess(Object o) {
		// Only null passes this cast, since Void has no instances; any other object throws
		// ClassCastException.
		handleSuccess((Void) o);
	}

	public void handleSuccess(Void o) {
		SdkLog.info("AppDownloadNotification", "[onSuccess] o=>" + o);
		// The progress entry is cancelled and the receiver released before openFile posts the
		// finished notification. Once finished is set, a late progress callback cannot re-post the
		// old entry.
		if (notificationManager != null && notificationBuilder != null) {
			notificationManager.cancel(notificationTag, notificationId);
		}
		unregisterCancelReceiver();
		openFile();
		Map<String, String> keyValues = new HashMap<String, String>();
		keyValues.put("name", fileName);
		AnalyticsFacade.trackEvent(appContext, "download_success", keyValues);
	}

	@Override
	public void onError(NetroidError netroidError) {
		SdkLog.info("AppDownloadNotification", "[onError] error=>" + netroidError.getMessage());
		if (notificationManager != null && notificationBuilder != null) {
			notificationManager.cancel(notificationTag, notificationId);
		}
		unregisterCancelReceiver();
		// Message 101 shows the failure toast.
		messageHandler.sendEmptyMessage(101);
		Map<String, String> keyValues = new HashMap<String, String>();
		keyValues.put("name", fileName);
		AnalyticsFacade.trackEvent(appContext, "download_faild", keyValues);
	}

	@Override
	public void onNetworking() {
		SdkLog.info("AppDownloadNotification", "[onNetworking]");
	}

	@Override
	public void onUsedCache() {
		SdkLog.info("AppDownloadNotification", "[onUsedCache]");
	}

	private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				SdkLog.info("AppDownloadNotification", "[onReceive] action=>" + action);
				// Both the per-id click action and the shared quit action cancel this download;
				// other actions are ignored.
				if (("starschinasdk.intent.action.cancel_on_click" + notificationId).equals(action) || "starschinasdk.intent.action.cancel_on_quit".equals(action)) {
					if (notificationManager != null && notificationBuilder != null) {
						notificationManager.cancel(notificationTag, notificationId);
					}
					Map<String, String> keyValues = new HashMap<String, String>();
					keyValues.put("name", fileName);
					AnalyticsFacade.trackEvent(appContext, "download_cancel", keyValues);
					// Without a controller, the notification is removed but the transfer itself is
					// not stopped.
					if (downloadController != null) {
						downloadController.discard();
					}
					unregisterCancelReceiver();
				}
			}
		}
	};

	/**
	 * Created with the no-argument constructor, so it binds to the Looper of the thread that
	 * constructs the notifier, and the toasts run there.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each what code maps to one toast: 100 for complete, 101 for failed and 102 for
			// started. Other codes are ignored.
			switch (msg.what) {
				case 100: {
					Toast.makeText(appContext, fileName + " 下载完成", Toast.LENGTH_SHORT).show();
					break;
				}
				case 101: {
					Toast.makeText(appContext, fileName + " 下载失败", Toast.LENGTH_SHORT).show();
					break;
				}
				case 102: {
					Toast.makeText(appContext, fileName + " 开始下载了", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
	};

}
