/*
 * Ad record read from a JSON reply. parse takes CODE and DATA from the top level, STATISTURL from
 * DATA, and the item fields from DATA.TOPBANNER and its optional PARAMS. Missing keys become empty
 * strings or 0 through the opt* getters. Fields in an absent section stay null or 0.
 */
package com.selnofen;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告bean
 * 
 */
public class LeaderboardAd extends AdData {

    public String code2; // "CODE"

    /**
     * Holds DATA as a JSONObject or null; it is typed Object, so readers must cast it.
     */
    public Object data; // "DATA"

    public String statUrl; // "STATISTURL"

    public String appName; // "APP_NAME"

    /**
     * Kept apart from the inherited clickUrls, which parse never sets; imprUrls and impressionUrls
     * are split the same way.
     */
    public ArrayList<String> clickUrls2; // "CLICK_URL"

    public String customClick; // "CUSTOM_CLICK"

    public String customShow; // "CUSTOM_SHOW"

    public int dayNum; // "DAY_NUM"

    public int duration; // "DURATION"

    public String icon; // "ICON"
    public ArrayList<String> imprUrls; // "IMPR_URL"

    public String location; // "LOCATION"

    public int locationType; // "LOCATION_TYPE"

    public String market; // "MARKET"

    public String packageName; // "PACKAGE_NAME"

    public String paramAdType;
    public String orderProduct;
    public String orderId;

    public int priority; // "PRIORITY"

    public String thirdClick; // "THIRDCLICK"

    public String thirdSta; // "THIRDSTA"

    public String type; // "TYPE"

    /**
     * Returns null only for null input. Otherwise it always returns an ad, filled only as far as
     * DATA and TOPBANNER exist.
     */
    public static LeaderboardAd parse(JSONObject json) {

        LeaderboardAd ad = null;

        if (json != null) {
            ad = new LeaderboardAd();
            ad.code2 = json.optString("CODE");

            // optJSONObject gives null when DATA is missing or not an object, so the cast below
            // cannot fail.
            ad.data = json.optJSONObject("DATA");

            JSONObject  jsonObject = (JSONObject) ad.data;

            if(jsonObject!=null){

                ad.statUrl = jsonObject.optString("STATISTURL");
                JSONObject itemJsonObject = jsonObject.optJSONObject("TOPBANNER");

               if (itemJsonObject != null) {

                   ad.appName = itemJsonObject.optString("APP_NAME");


                   JSONArray clickUrlArr = itemJsonObject.optJSONArray("CLICK_URL");
                   // A missing or empty CLICK_URL array leaves clickUrls2 null, not an empty list,
                   // so callers must check for null.
                   if (clickUrlArr != null && clickUrlArr.length() > 0) {
                       ad.clickUrls2 = new ArrayList<String>();
                       for (int i = 0; i < clickUrlArr.length(); i++) {
                           String url = clickUrlArr.optString(i);
                           ad.clickUrls2.add(url);
                       }
                   }

                   ad.customClick = itemJsonObject.optString("CUSTOM_CLICK");
                   ad.customShow = itemJsonObject.optString("CUSTOM_SHOW");
                   ad.dayNum = itemJsonObject.optInt("DAY_NUM");
                   ad.duration = itemJsonObject.optInt("DURATION");
                   ad.icon = itemJsonObject.optString("ICON");


                   // The same rule applies here: no IMPR_URL entries leaves imprUrls null.
                   JSONArray imprJsonArray = itemJsonObject.optJSONArray("IMPR_URL");
                   if (imprJsonArray != null && imprJsonArray.length() > 0) {
                       ad.imprUrls = new ArrayList<String>();
                       for (int i = 0; i < imprJsonArray.length(); i++) {
                           String url = imprJsonArray.optString(i);
                           ad.imprUrls.add(url);
                       }
                   }

                   ad.location = itemJsonObject.optString("LOCATION");
                   ad.locationType = itemJsonObject.optInt("LOCATION_TYPE");
                   ad.market = itemJsonObject.optString("MARKET");
                   ad.packageName = itemJsonObject.optString("PACKAGE_NAME");

                   JSONObject paramsJsonObject = itemJsonObject.optJSONObject("PARAMS");

                   // Without PARAMS the three order fields stay null, while keys missing inside
                   // PARAMS become empty strings.
                   if(paramsJsonObject!=null){
                       ad.paramAdType = paramsJsonObject.optString("adtype");
                       ad.orderProduct = paramsJsonObject.optString("orderProduct");
                       ad.orderId = paramsJsonObject.optString("orderid");
                   }

                   // These four keys are read from DATA, not TOPBANNER, yet only when TOPBANNER is
                   // present; without it they stay 0 or null.
                   ad.priority = jsonObject.optInt("PRIORITY");
                   ad.thirdClick = jsonObject.optString("THIRDCLICK");
                   ad.thirdSta = jsonObject.optString("THIRDSTA");
                   ad.type = jsonObject.optString("TYPE");
               }

            }
        }

        return ad;
    }

    @Override
    public String toString() {
        // Labels each field with its JSON key, and leaves out data, clickUrls2 and the inherited
        // fields.
        return "LeaderboardAd [CODE=" + code2 + ", STATISTURL=" + statUrl
                + ", APP_NAME=" + appName + ", CUSTOM_CLICK=" + customClick
                + ", CUSTOM_SHOW=" + customShow + ", DAY_NUM=" + dayNum
                + ", DURATION=" + duration
                + ", ICON=" + icon + ", IMPR_URL=" + imprUrls + ", LOCATION="
                + location + ", LOCATION_TYPE=" + locationType + ", MARKET="
                + market + ", PACKAGE_NAME=" + packageName + ", PRIORITY="
                + priority + ", THIRDCLICK=" + thirdClick + ", THIRDSTA="
                + thirdSta + ", TYPE=" + type
                + ", adtype=" + paramAdType +", orderProduct=" + orderProduct + ", orderid=" + orderId + "]";
    }




}
