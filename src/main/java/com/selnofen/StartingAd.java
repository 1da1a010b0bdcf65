/*
 * Parses a launch-screen ad from a JSON string into AdData fields, a display timeout that defaults
 * to 3 seconds, icon, location, close mode and click and impression URL lists.
 */
package com.selnofen;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartingAd extends AdData{

    private static String typeKey            = "type";
    private static String timeoutKey         = "timeout";
    private static String dataApiKey            = "dataApi";
    private static String paramsKey       = "params";

    private static String imprUrlKey = "impr_url";
    private static String clickUrlKey = "click_url";
    private static String iconKey = "icon";
    private static String locationKey = "location";
    private static String closeKey = "close";

    private static String locationTypeKey = "location_type";

    public String iconUrl;
    public int timeoutSeconds;
    public String location;
    public String closeMode;
    public List<String> impressionUrls3;
    public List<String> clickUrls4;

    /**
     * Static, so every parse overwrites one value shared by all StartingAd instances.
     */
    public static int locationType;


    public static StartingAd parse(String data) throws JSONException {

        JSONObject root = new JSONObject(data);
        StartingAd startingAd = new StartingAd();


        startingAd.code = root.optString(typeKey);
        try {
            // Empty or non-integer timeout text, including a missing key, gives 3 seconds.
            startingAd.timeoutSeconds = Integer.valueOf(root.optString(timeoutKey));
        } catch (NumberFormatException e) {
            startingAd.timeoutSeconds = 3;
        }


        // parseUrls returns an empty list rather than null, so both lists are always set.
        startingAd.impressionUrls3 = parseUrls(root, data, imprUrlKey);

        startingAd.clickUrls4 = parseUrls(root, data, clickUrlKey);
        startingAd.message = root.optString(dataApiKey);
        startingAd.title = root.optString(paramsKey);
        try {
            locationType = Integer.parseInt(root.optString(locationTypeKey));
        } catch (NumberFormatException e) {
            locationType = 0;
        }



        // Same rule as the orderid lookup in AdInfo: title is the params text, and url is set only
        // when params is an object.
        if(startingAd.title.contains("orderid") && root.optJSONObject(paramsKey) != null){
            startingAd.url = root.optJSONObject(paramsKey).optString("orderid");
        }

        startingAd.iconUrl = root.optString(iconKey);
        startingAd.location = root.optString(locationKey);
        startingAd.closeMode = root.optString(closeKey);


        return startingAd;
    }

    /**
     * Reads the array only when the key text appears somewhere in data and the value is a
     * non-empty array; entries are converted to strings.
     */
    private static List<String> parseUrls(JSONObject root, String data, String key) {
       List<String> urls = new ArrayList<String>();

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

    @Override
    public String toString() {
        // Labels differ from field names: iconUrl is printed as imgUrl, timeoutSeconds as duration
        // and location as clickUrl.
        return "StartingAd{" +
                "imgUrl='" + iconUrl + '\'' +
                ", duration=" + timeoutSeconds +
                ", clickUrl='" + location + '\'' +
                ", closeMode='" + closeMode + '\'' +
                ", impr_url=" + impressionUrls3 +
                ", click_url=" + clickUrls4 +
                '}';
    }
}
