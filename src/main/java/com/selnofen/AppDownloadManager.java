/*
 * Downloads application package files into a named folder through a netroid FileDownloader, checks
 * whether such a file already exists, and launches the system installer for it. The folder is on
 * external storage when it is mounted and in the app's private files directory otherwise. Every
 * path is resolved through getDownloadDir and must pass isInsideDir before use. init must run
 * before downloadFile, and release tears the downloader and its request queue down again.
 * Separately, clearWeeklyCache empties a video cache folder at most once a week.
 */
package com.selnofen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.request.FileDownloadRequest;
import com.duowan.mobile.netroid.toolbox.FileDownloader;
import com.duowan.mobile.netroid.toolbox.FileDownloader.DownloadController;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AppDownloadManager {
    /**
     * Process-wide singleton: the Context from the first getInstance call is kept, and later
     * arguments are ignored.
     */
    private static AppDownloadManager instance;
    private Context context;

    private FileDownloader downloader;
    /**
     * Controller of the most recent download, kept so release can discard it; each new download
     * replaces it.
     */
    private DownloadController controller;

    private AppDownloadManager(Context context) {
        this.context = context;
    }

    public static AppDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppDownloadManager(context);
        }
        return instance;
    }

    public void init() {
        initDownloader();
    }

    /**
     * Returns null without downloading in several cases: the folder is empty, the path leaves the
     * folder, the file already exists, the URL is empty, or the downloader is absent because init
     * never ran or release has run. Only a newly queued download yields a controller, and its
     * outcome reaches the listener.
     */
    public DownloadController downloadFile(String downloadUrl, String fileName, String folder, Listener<Void> listener) {
        if (!TextUtils.isEmpty(folder)) {
            File dir = getDownloadDir(context, folder);
            if (!dir.exists()) {
                dir.mkdir();
            }
            // Example: folder "apps" with fileName "game.apk" gives <root>/apps/game.apk. A
            // fileName of "../game.apk" resolves outside apps and is rejected.
            String saveFile = dir.getPath() + "/" + fileName;
            if (!isInsideDir(dir, saveFile)) {
                return null;
            }
            SdkLog.debug("sdk", "[downLoadFile] file:" + saveFile);
            File apk = new File(saveFile);
            if (apk == null || !apk.exists()) {
                if (!TextUtils.isEmpty(downloadUrl) && downloader != null) {
                    SdkLog.debug("sdk", "[downLoadFile] download start");
                    DownloadController controller = downloader.add(saveFile, downloadUrl, listener);
                    setController(controller);
                    return controller;
                }
            }
        }
        return null;
    }

    /**
     * Uses external storage when it is mounted and the private files directory otherwise. Both
     * branches try to create the folder, and the File is returned even if creation failed.
     */
    private File getDownloadDir(Context con, String folder) {
        File dir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = getExternalDownloadDir(folder);
        } else {
            String fileoutDir = con.getFilesDir() + "/" + folder + "/";
            ensureDirectory(fileoutDir);
            dir = new File(fileoutDir);
        }
        return dir;
    }

    private File getExternalDownloadDir(String folder) {
        String path = Environment.getExternalStorageDirectory().getPath() + "/" + folder + "/";
        ensureDirectory(path);
        return new File(path);
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links. The separator is appended to the
     * base so that a sibling such as /sd/apps2/x is not counted as inside /sd/apps. An IOException
     * counts as outside.
     */
    private boolean isInsideDir(File dir, String path) {
        try {
            String base = dir.getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean ensureDirectory(String path) {
        File dir = new File(path);

        if (!dir.exists()) {
            return dir.mkdirs();
        }

        if (!dir.isDirectory()) {
            return false;
        }

        return true;
    }

    /**
     * Unlike downloadFile, this derives an empty fileName from the last URL segment:
     * ".../dl/app.apk" gives "app.apk". downloadUrl must then be non-null.
     */
    public boolean apkExists(String downloadUrl, String fileName, String folder) {
        if (TextUtils.isEmpty(fileName)) {
            fileName = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
        }
        File dir = getDownloadDir(context, folder);
        String saveFile = dir.getPath() + "/" + fileName;
        if (!isInsideDir(dir, saveFile)) {
            return false;
        }
        SdkLog.debug("sdk", "[apkExists] file:" + saveFile);
        File apk = new File(saveFile);
        if (apk.exists()) {
            return true;
        }

        return false;
    }

    /**
     * Builds an ACTION_VIEW intent carrying a file URI and the MIME type from
     * FileUtils.getMimeType. NEW_TASK is required because the stored context need not be an
     * Activity.
     */
    public void installApk(String fileName, String folder) {
        File dir = getDownloadDir(context, folder);
        String saveFile = dir.getPath() + "/" + fileName;
        if (!isInsideDir(dir, saveFile)) {
            return;
        }

        SdkLog.debug("sdk", "[installApk] file:" + saveFile);

        File apk = new File(saveFile);

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        String type = FileUtils.getMimeType(apk);
        intent.setDataAndType(Uri.fromFile(apk), type);
        // Android 7+ rejects file:// URIs leaving the app and there is no FileProvider here:
        // allow them for this launch only.
        StrictMode.VmPolicy policy = StrictMode.getVmPolicy();
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        context.startActivity(intent);
        // The saved policy is restored right after the launch, so the relaxed rules cover only
        // this one startActivity call.
        StrictMode.setVmPolicy(policy);

        Map<String, String> params = new HashMap<>();
        params.put("name", fileName);
        AnalyticsFacade.trackEvent(context, "install app", params);
    }

    private void setController(DownloadController controller) {
        this.controller = controller;
    }

    private String getVideoCacheDir() {
        return Environment.getExternalStorageDirectory().getPath()
                + "/ThinkoSdk/video/";
    }

    /**
     * Keeps a timestamp in SharedPreferences. On the first call nothing is stored yet, lastTime
     * defaults to now, and the difference is 0 days, so the time is written and nothing is
     * deleted. If the stored time is 8 days old, 8 >= 7 deletes the files and restarts the clock.
     * At 3 days the method returns without changes.
     */
    public void clearWeeklyCache() {
        SharedPreferences sp = context.getSharedPreferences("deleteAdVideoWeekly", Context.MODE_PRIVATE);
        long currentTime = System.currentTimeMillis();
        long lastTime = sp.getLong("lastTime", currentTime);
        if ((currentTime - lastTime) / (1000 * 60 * 60 * 24) >= 7) {
            deleteVideoFiles();
        } else if (sp.contains("lastTime")) {
            return;
        }
        Editor editor = sp.edit();
        editor.putLong("lastTime", currentTime);
        editor.commit();
    }

    /**
     * Discards the active download first, then clears queued tasks and stops the queue. After
     * this, downloadFile returns null until init runs again.
     */
    public void release() {
        if (controller != null) {
            controller.discard();
        }
        if (downloader != null) {
            downloader.clearAll();
            downloader = null;
        }
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    private RequestQueue requestQueue;

    private void initDownloader() {
        context.getCacheDir();
        context.getExternalCacheDir();
        requestQueue = RequestQueueFactory.create(context, null);
        downloader = new FileDownloader(requestQueue, 1) {
            @Override
            public FileDownloadRequest buildRequest(String url, String fileName) {
                return new FileDownloadRequest(url, fileName) {
                    @Override
                    public void prepare() {
                        // Requesting the identity encoding keeps the server from compressing the
                        // body, so the bytes written to disk are the file itself. The header must
                        // be added before the base prepare runs.
                        addHeader("Accept-Encoding", "identity");
                        super.prepare();
                    }
                };
            }
        };
    }

    /**
     * Deletes only the direct entries of the folder. File.delete fails on non-empty subfolders, so
     * those remain.
     */
    private void deleteVideoFiles() {
        String folder = getVideoCacheDir();
        if (!TextUtils.isEmpty(folder)) {
            File dir = new File(folder);
            if (dir.exists()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        files[i].delete();
                    }
                }
            }
        }
    }
}
