/*
 * Parses an app-promotion ad from a JSON string into AdData fields plus icon, location, app name
 * and a cancel flag. URL arrays go into impressionUrls2 and clickUrls3 through parseUrls, which
 * always returns a list.
 */
package com.selnofen;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppAdInfo extends AdData {

    private static String dataApiKey            = "dataApi";
    private static String paramsKey       = "params";

    private static String imprUrlKey = "impr_url";
    private static String clickUrlKey = "click_url";


    private static String typeKey = "type";
    private static String iconKey = "icon";
    private static String locationKey = "location";
    private static String locationTypeKey = "location_type";
    private static String appNameKey = "app_name";
    private static String appCancelKey = "app_iscancel";

    public String icon;
    public String location;
    public int locationType;
    public String appName;
    public boolean cancelable;

    public ArrayList<String> impressionUrls2;
    public ArrayList<String> clickUrls3;

    /**
     * Throws JSONException only when data is not a JSON object; missing keys give empty strings,
     * zero or false.
     */
    public static AppAdInfo parse(String data) throws JSONException {
        JSONObject root = new JSONObject(data);

        AppAdInfo adInfo = new AppAdInfo();

        adInfo.message = root.optString(dataApiKey);

        adInfo.title = root.optString(paramsKey);

        adInfo.impressionUrls2 = parseUrls(root, data, imprUrlKey);

        adInfo.clickUrls3 = parseUrls(root, data, clickUrlKey);


        adInfo.code = root.optString(typeKey);
        adInfo.icon = root.optString(iconKey);
        adInfo.location = root.optString(locationKey);
        adInfo.locationType = root.optInt(locationTypeKey);
        adInfo.appName = root.optString(appNameKey);

        // Only the value 1 makes the ad cancelable; optInt also reads a numeric string, so "1"
        // counts while 2 does not.
        adInfo.cancelable = root.optInt(appCancelKey) == 1;



        return adInfo;
    }

    /**
     * Returns an empty list, never null, when the key text is absent from data or the value is not
     * a non-empty array; entries are taken as text.
     */
    private static ArrayList<String> parseUrls(JSONObject root, String data, String key) {
        ArrayList<String> urls = new ArrayList<String>();

        JSONArray urlArray = root.optJSONArray(key);

        if(data.contains(key)){
            if(null != urlArray){
                if(0 != urlArray.length()){
                    for(int i=0; i<urlArray.length(); i++){

                        urls.add(urlArray.optString(i));
                    }
                }

            }

        }



        return urls;
    }


}
