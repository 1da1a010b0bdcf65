/*
 * Polls a server on a background thread and passes each non-empty reply to a Handler, which turns
 * it into an alert. The URL path holds the channel, app version, platform, slot id and a running
 * counter. A query of device details, built once in the constructor, follows the path.
 * setAlertListener must run before start: the thread posts to handler, and any error other than an
 * IOException ends polling. No request is made until setChannel supplies a channel.
 */
package com.selnofen;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartbeatReporter {

    /**
     * Used as the last path segment and incremented per request. When it reaches Integer.MAX_VALUE
     * it is reset to 0 before use, so the value sent after MAX_VALUE - 1 is 0.
     */
    private int requestCount = 0;
    private String baseUrl;
    private String query;
    /**
     * The pause after a 200 or 304 reply. It defaults to 0, so the loop asks again at once unless
     * setPollIntervalMs is called.
     */
    private int pollIntervalMs;
    private AppConfig appInfo;
    private DeviceInfo deviceInfo;
    private MessageHandler handler;
    private String userAgent = "player";
    private String channel;
    
    public static class AlertInfo {
        public long endTime;
        public String alert;
    }

    /**
     * Never returns null: bad or null JSON yields an AlertInfo with endTime 0 and alert null.
     * "endtime" is read in seconds and scaled to milliseconds, for example 5 becomes 5000.
     */
    private static AlertInfo parseAlert(String json) {
        AlertInfo alertInfo = new AlertInfo();
        if (json != null) {
            try {
                JSONObject all = new JSONObject(json);
                if (all != null) {
                    alertInfo.endTime = all.optLong("endtime");
                    alertInfo.endTime *= 1000;
                    JSONObject apps = all.optJSONObject("apps");
                    if (apps != null) {
                        alertInfo.alert = apps.optString("alert");
                    }
                }
            } catch (JSONException e) {
            }
        }
        return alertInfo;
    }

    public static interface AlertListener {
        public void onAlert(AlertInfo alertInfo);
    }

    public static class MessageHandler extends Handler {
        private AlertListener listener;

        public void setListener(AlertListener l) { listener = l; }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            AlertInfo alertInfo;
            String json = (String) msg.obj;
            // An alert reaches the listener only when it has text and its end time is either 0,
            // meaning no limit, or not yet passed.
            if (json != null && listener != null &&
                (alertInfo = parseAlert(json)) != null &&
                alertInfo.alert != null &&
                (alertInfo.endTime == 0 || alertInfo.endTime >= System.currentTimeMillis())) {
                    listener.onAlert(alertInfo);
            }
        }
    }


    /**
     * Each pass builds the URL, issues a GET and then sleeps. A missing channel, an IOException,
     * or a status other than 200 or 304 stretches the sleep to five minutes. Any other Throwable
     * stops the thread.
     */
    class PollThread extends Thread {
        private boolean running;
        HeartbeatReporter owner;

        @Override
        public void run() {
            // A read buffer reused for every response body.
            byte[] data = new byte[256];
            running = true;
            while (running) {
                int sleepInterval = owner.pollIntervalMs;
                try {
                    // make request
                    if (owner.channel != null) {
                        if (owner.requestCount == Integer.MAX_VALUE) {
                            owner.requestCount = 0;
                        }
                        StringBuilder sb = new StringBuilder(owner.baseUrl);
                        sb.append("/");
                        sb.append(owner.channel);
                        sb.append("/");
                        sb.append(owner.appInfo.versionName);
                        sb.append("/");
                        sb.append(owner.deviceInfo.platform);
                        sb.append("/");
                        sb.append(owner.appInfo.slotId);
                        sb.append("/");
                        // The result looks like
                        // baseUrl/ch/1.0/<platform>/5/42?uuid=...&appver=1.0. Here 5 is the slot
                        // id and 42 is the counter.
                        sb.append(owner.requestCount++);
                        sb.append(owner.query);
                        String urlStr = sb.toString();

						HttpURLConnection conn = (HttpURLConnection)(new URL(urlStr)).openConnection();
						conn.setRequestMethod("GET");
						conn.setRequestProperty("Charset", "UTF-8");
                        if (owner.userAgent != null) conn.setRequestProperty("User-Agent", owner.userAgent);
						conn.setRequestProperty("Connection", "Keep-Alive");
						// Five-minute connect and read timeouts, so a slow reply holds this loop
						// rather than failing quickly.
						conn.setConnectTimeout(300000);
						conn.setReadTimeout(300000);
						conn.connect();

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            // got message
                            InputStream is = conn.getInputStream();
                            ByteArrayOutputStream body = new ByteArrayOutputStream();
                            int count;
                            while ((count = is.read(data)) != -1) body.write(data, 0, count);
                            if (body.size() > 0) {
                                // The body is decoded with the platform default charset and posted
                                // to handler. Parsing and the listener therefore run on the
                                // handler's thread.
                                Message msg = owner.handler.obtainMessage(0, new String(body.toByteArray()));
                                owner.handler.sendMessage(msg);
                            }
                        } else if (conn.getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
                            // unexpected status, slow down
                            sleepInterval = 300000;
                        }
                    } else {
                            // channel not ready, slow down
                            sleepInterval = 300000;
                    }
                } catch (IOException e) {
                        // request failed, slow down
                        sleepInterval = 300000;
                } catch (Throwable e) {
                        // other weird things, terminate polling
                        running = false;
                }

                try {
                    // An interrupt from setChannel ends the sleep early. The loop then re-checks
                    // running and tries again.
                    if (sleepInterval > 0) Thread.sleep(sleepInterval);
                } catch (InterruptedException e) {}
            }
        }
    }
    
    /**
     * query is fixed here, so later changes to the device fields never reach it. The path fields
     * are re-read on every request.
     */
    public HeartbeatReporter(String baseUrl, AppConfig appInfo, DeviceInfo deviceInfo) {
            this.baseUrl = baseUrl;
            this.query = buildQuery(appInfo, deviceInfo);
            this.appInfo = appInfo;
            this.deviceInfo = deviceInfo;
            pollIntervalMs = 0;
    }

    public void setPollIntervalMs(int pollIntervalMs) {
            this.pollIntervalMs = pollIntervalMs;
    }

    public void setChannel(String channel) {
            this.channel = channel;
            if (pollThread != null) pollThread.interrupt(); // wakes a poll thread that slept for want of a channel
    }

    public void setUserAgent(String userAgent) {
            this.userAgent = userAgent;
    }

    /**
     * Writes through to the shared appInfo, so the next request's path uses the new slot id.
     */
    public void setSlotId(int slotId) { appInfo.slotId = slotId; }

    public void setAlertListener(AlertListener l) {
        // Created lazily with the no-argument Handler constructor, so the calling thread must have
        // a Looper, such as the main thread.
        if (handler == null) handler = new MessageHandler();
        handler.setListener(l);
    }

    public void start() throws IllegalStateException {
        // Only one poll thread per reporter at a time. Because stop clears pollThread, start works
        // again after stop.
        if (pollThread != null) throw new IllegalStateException("already started");
        pollThread = new PollThread();
        pollThread.owner = this;
        pollThread.start();
    }
    
    public void stop() {
        if (pollThread != null) {
                // Clears running without interrupting. The thread exits only after its current
                // request and sleep finish.
                pollThread.running=false;
                pollThread = null;
        }
    }

    private PollThread pollThread;
    /**
     * Builds "?k=v&k=v" from device and app fields in HashMap order. Values are URL-encoded as
     * UTF-8, and null values are written as UNKNOWN.
     */
    private static String buildQuery(AppConfig appInfo, DeviceInfo dev) {
            Map<String, String> infos = new HashMap<String, String>();
            infos.put("uuid", dev.userId);
            infos.put("dmodel", dev.model);
            infos.put("appver", appInfo.versionName);
            infos.put("osver", dev.osVersion);
            infos.put("platform", "android");
            infos.put("manufacturer", dev.manufacturer);
            infos.put("resolution", dev.resolution);
            infos.put("reslevel", dev.screenLevel);

            StringBuilder parameters = new StringBuilder("?");
            String key, value;
            try {
                for (Map.Entry<String, String> entry: infos.entrySet()) {
                    key = entry.getKey();
                    parameters.append(key).append("=");
                    if ((value = entry.getValue()) != null) {
                        parameters.append(URLEncoder.encode(value, "UTF-8")).append("&");
                    } else {
                        parameters.append("UNKNOWN").append("&");
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Removes the trailing "&" after the last pair. The map always holds eight entries, so
            // a trailing "&" is always there.
            parameters.deleteCharAt(parameters.length() - 1);

            return parameters.toString();
    }
}
