/*
 * Turns one JSON ad entry into an AdInfo, filling inherited AdData fields plus a timeout. Missing
 * keys become empty strings or zero, the timeout falls back to 5 seconds, and the click and
 * impression URL arrays are read only when their key text appears somewhere in the JSON.
 */
package com.selnofen;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo extends AdData {
    public static String typeKey            = "type";
    private static String timeoutKey         = "timeout";
    private static String dataApiKey            = "dataApi";
    private static String paramsKey       = "params";

    private static String imprUrlKey = "impr_url";
    private static String clickUrlKey = "click_url";


    public static String adKindVideo = "video";
    public static String adKindAdchinaVideo = "adchinaVideo";
    public static String adKindAdviewPreinsert = "adview_preinsert";
    public static String adKindSnmiPreinsert = "snmi_preinsert";

    public static String adKindAdchina = "adchina";
    public static String adKindPbadFullscreen = "PBADFullscreen";
    public static String adKindFullscreen = "fullscreen";
    public static String adKindBanner = "banner";

    public int timeoutSeconds;


    public static AdInfo parse(JSONObject root) {
        AdInfo adInfo = new AdInfo();
            adInfo.code = root.optString(typeKey);
        try {
            // optString returns the value as text, so both "8" and 8 give 8; a missing key gives
            // an empty string, which fails to parse, and the catch sets 5.
            adInfo.timeoutSeconds = Integer.parseInt(root.optString(timeoutKey));
        } catch (NumberFormatException e) {
            adInfo.timeoutSeconds = 5;
        }
            adInfo.message = root.optString(dataApiKey);
            adInfo.title = root.optString(paramsKey);
        // title holds params as raw text; when params is an object such as {"orderid":"A1"}, url
        // becomes "A1".
        if (adInfo.title.contains("orderid") && root.optJSONObject(paramsKey) != null) {
            adInfo.url = root.optJSONObject(paramsKey).optString("orderid");
        }
        adInfo.adxFlag = root.optString("page");
        adInfo.width = root.optInt("duration");
        adInfo.height = root.optInt("re_duration");


        try{

            // The check scans the whole serialized object, so the key text inside any value also
            // passes; getJSONArray then throws if click_url is absent or not an array, and the
            // shared catch also skips impression parsing.
            if(root.toString().contains(clickUrlKey)) {

                SdkLog.info("thy", "[showAds] data:" + root.toString());

            JSONArray clickUrlArray = root.getJSONArray(clickUrlKey);
            if(clickUrlArray!=null && clickUrlArray.length()>0){
                // clickUrls stays null when the array is missing or empty.
                adInfo.clickUrls = new ArrayList<String>();
                for(int i=0;i<clickUrlArray.length(); i++){
                    Object clickObj = clickUrlArray.get(i);
                    adInfo.clickUrls.add(clickObj.toString());
                }
            }

            }

            if(root.toString().contains(imprUrlKey)) {

            JSONArray impressionUrlArray = root.getJSONArray(imprUrlKey);
            if(impressionUrlArray!=null &&impressionUrlArray.length()>0){
                adInfo.impressionUrls = new ArrayList<String>();
                for(int i=0;i<impressionUrlArray.length(); i++){
                    Object impressionObj = impressionUrlArray.get(i);
                    Log.e("thy", "[showAds] data---impr_url--:" + impressionObj.toString());
                    adInfo.impressionUrls.add(impressionObj.toString());
                }
            }
            }

        }catch(JSONException e){
            // malformed url arrays are ignored
        }

        return adInfo;
    }
}
