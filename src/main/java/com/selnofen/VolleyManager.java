/*
 * Holds the app-wide request queue and image loader, both created on first use over an
 * OkHttp-backed stack and a disk cache. init must run first: it stores the Context these builders
 * use and passes it on to NetworkUtils and DnsUtils.
 */
package com.selnofen;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

import okhttp3.OkHttpClient;

public class VolleyManager {

	private static Context appContext;
	private static RequestQueue2 requestQueue;
	private static ImageLoader imageLoader;

	public static void init(Context context) {
		appContext = context;
		NetworkUtils.init(appContext);
		DnsUtils.setAppContext(appContext);
	}

	public static RequestQueue2 getRequestQueue() {
		// Built on the first call, then the same queue is returned every time after.
		if (requestQueue == null) {
			requestQueue = newRequestQueue(appContext,new OkHttpStack(new OkHttpClient(), appContext));
		}

		return requestQueue;
	}

	public static ImageLoader getImageLoader() {
		if (imageLoader == null) {
			// The image loader shares the one request queue, building it first if getRequestQueue
			// has not run yet.
			if (requestQueue==null)
				requestQueue= newRequestQueue(appContext,new OkHttpStack(new OkHttpClient(), appContext));
			imageLoader = new ImageLoader(requestQueue, new BitmapLruCache(10 * 1024 * 1024));

		}

		return imageLoader;
	}

	public static RequestQueue2 newRequestQueue(Context context, HttpStack stack) {
		File cacheDir = getCacheDir(context);

		// A null stack is replaced with HurlStack on Gingerbread and later.
		if (stack == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				SdkLog.info("volley","hurlstack");
				stack = new HurlStack();
			}
		}

		HttpNetwork network = new HttpNetwork(stack);

		RequestQueue2 queue = new RequestQueue2(new DiskCache(cacheDir, 10 * 1024 * 1024), network);
		// The queue receives the stored appContext, not the context argument.
		queue.setContext(appContext);
		queue.start();

		return queue;
	}

	public static void initCacheQueue(Context context) {
		File cacheDir = getCacheDir(context);

		HttpNetwork network = new HttpNetwork(null);
		DiskCache diskCache = new DiskCache(cacheDir);

		RequestQueue2 queue = new RequestQueue2(diskCache, network);
		queue.start();

		queue.setCacheWarmer(new CacheWarmer(diskCache, null));

	}

	public static File getCacheDir(Context context) {
		File file = null;
		// Uses a folder on external storage when it is mounted, and otherwise one under the app's
		// files directory. Either folder is created if missing.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			file = getExternalCacheDir();
		} else {
				String cachePath = context.getFilesDir() + "/" + "sdcache_sdk_player_mi" + "/";
				ensureDirectory(cachePath);
				file = new File(cachePath);
		}
		return file;
	}

	//获取SDcard的外部存储路径
	private static File getExternalCacheDir() {
		String cachePath = Environment.getExternalStorageDirectory().getPath() + "/" + "sdcache_sdk_player_mi" + "/";
		ensureDirectory(cachePath);
		return new File(cachePath);
	}

	//判断存储路径是否存在，若不存在创建存储路径
	private static boolean ensureDirectory(String path) {
		File file = new File(path);

		if (file.exists() == false) {
			return file.mkdirs();
		} else {
			if (file.isDirectory() == false) {
				return false;
			}
		}

		return true;
	}
}
