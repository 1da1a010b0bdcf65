/*
 * Builds a full-screen ad either from JSON, by running AdInfo.parse and then reading video,
 * location, close and cancel fields, or from a CuePoint, taking only its start time, video URL and
 * click-through URL.
 */
package com.selnofen;

import org.json.JSONObject;

public class FullscreenAd extends AdInfo{
    private static String videoUrlKey  = "videoUrl";
    private static String locationKey = "location";
    private static String locationTypeKey = "location_type";
    private static String closeKey = "close";
    private static String hitDescKey = "hitDesc";

    private static String appNameKey = "app_name";
    private static String appCancelKey = "app_iscancel";
    private static String fullscreenClickKey = "fullscreen_click";



    public String videoUrl;
    public String location;
    public int locationType;
    public int close;
    public String hitDesc;
    public String appName;
    public boolean cancellable;


    public int fullscreenClick;
    public int videoAdDuration;
    public long length;

    public static FullscreenAd parseFullscreen(JSONObject root) {
        AdInfo adInfo = AdInfo.parse(root);

        // A fresh object gets only the listed fields from adInfo; adxFlag, width and height parsed
        // there are not carried over.
        FullscreenAd fullscreenAd = new FullscreenAd();

        fullscreenAd.code = adInfo.code;
        fullscreenAd.timeoutSeconds = adInfo.timeoutSeconds;
        fullscreenAd.message = adInfo.message;
        fullscreenAd.title = adInfo.title;
        fullscreenAd.url = adInfo.url;


        fullscreenAd.impressionUrls = adInfo.impressionUrls;
        fullscreenAd.clickUrls = adInfo.clickUrls;

        fullscreenAd.fullscreenClick = root.optInt(fullscreenClickKey);
        // duration is read again here, as videoAdDuration.
        fullscreenAd.videoAdDuration = root.optInt("duration");


        fullscreenAd.videoUrl = root.optString(videoUrlKey);
        fullscreenAd.location = root.optString(locationKey);

        try {
            // A missing or non-integer value such as "2.5" makes valueOf throw, and the type falls
            // back to 0; close and the cancel flag follow the same rule.
            fullscreenAd.locationType =  Integer.valueOf(root.optString(locationTypeKey));
        }catch (NumberFormatException e){
            fullscreenAd.locationType = 0;
        }

        try {
            fullscreenAd.close =  Integer.valueOf(root.optString(closeKey));
        }catch (NumberFormatException e){
            fullscreenAd.close = 0;
        }

        fullscreenAd.hitDesc = root.optString(hitDescKey);
        fullscreenAd.appName = root.optString(appNameKey);

        int isCancelled;

        try {
            isCancelled =  Integer.valueOf(root.optString(appCancelKey));
        }catch (NumberFormatException e){
            isCancelled = 0;
        }


        // Any positive value makes the ad cancellable; zero or negative leaves it false.
        if(isCancelled>0) {
            fullscreenAd.cancellable = true;
        }

        return fullscreenAd;

    }

    public static FullscreenAd fromCuePoint(CuePoint cuePoint) {
        FullscreenAd fullscreenAd = new FullscreenAd();
        // The cue point start time becomes the timeout, in seconds.
        fullscreenAd.timeoutSeconds = toSeconds(cuePoint.getStartTime());
        fullscreenAd.videoUrl = cuePoint.getVideoUrl();
        fullscreenAd.location = cuePoint.getClickThrough().getUrl();
        return fullscreenAd;
    }

    // parses "HH:MM:SS" into seconds
    private static int toSeconds(String time) {

        try {
            // Needs at least eight characters with two-digit fields at 0, 3 and 6: "01:02:03"
            // gives 3600 + 120 + 3 = 3723.
            return Integer.parseInt(time.substring(0, 2)) *3600 + Integer.parseInt(time.substring(3, 5)) * 60 + Integer.parseInt(time.substring(6, 8));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
