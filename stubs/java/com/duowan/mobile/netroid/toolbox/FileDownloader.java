// Stand-in for the netroid library's FileDownloader: queues downloads, runs at most
// parallelTaskCount of them at once on the RequestQueue, and hands back a controller per download.
package com.duowan.mobile.netroid.toolbox;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.request.FileDownloadRequest;

import java.util.ArrayList;
import java.util.LinkedList;

public class FileDownloader {
    private final RequestQueue requestQueue;
    private final int parallelTaskCount;
    private final LinkedList<DownloadController> taskQueue = new LinkedList<DownloadController>();

    public FileDownloader(RequestQueue queue, int parallelTaskCount) {
        this.requestQueue = queue;
        this.parallelTaskCount = parallelTaskCount;
    }

    public DownloadController add(String storeFilePath, String url, Listener<Void> listener) {
        DownloadController controller = new DownloadController(storeFilePath, url, listener);
        synchronized (taskQueue) {
            taskQueue.add(controller);
        }
        schedule();
        return controller;
    }

    public FileDownloadRequest buildRequest(String url, String storeFilePath) {
        return new FileDownloadRequest(url, storeFilePath);
    }

    public void clearAll() {
        ArrayList<DownloadController> all;
        synchronized (taskQueue) {
            all = new ArrayList<DownloadController>(taskQueue);
        }
        for (DownloadController controller : all) {
            controller.discard();
        }
    }

    private void schedule() {
        synchronized (taskQueue) {
            int running = 0;
            for (DownloadController controller : taskQueue) {
                if (controller.request != null) {
                    running++;
                }
            }
            for (DownloadController controller : taskQueue) {
                if (running >= parallelTaskCount) {
                    break;
                }
                if (controller.request == null) {
                    controller.start();
                    running++;
                }
            }
        }
    }

    private void remove(DownloadController controller) {
        synchronized (taskQueue) {
            taskQueue.remove(controller);
        }
        schedule();
    }

    public class DownloadController {
        private final String storeFilePath;
        private final String url;
        private final Listener<Void> listener;
        private FileDownloadRequest request;

        private DownloadController(String storeFilePath, String url, Listener<Void> listener) {
            this.storeFilePath = storeFilePath;
            this.url = url;
            this.listener = listener;
        }

        private void start() {
            request = buildRequest(url, storeFilePath);
            request.setListener(listener, new Runnable() {
                @Override
                public void run() {
                    remove(DownloadController.this);
                }
            });
            requestQueue.add(request);
        }

        public String getStoreFilePath() {
            return storeFilePath;
        }

        public void discard() {
            synchronized (taskQueue) {
                if (request != null) {
                    request.cancel();
                }
            }
            remove(this);
        }
    }
}
