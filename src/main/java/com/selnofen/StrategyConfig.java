/*
 * Reads a strategy record with upper-case keys from a JSON object into three integer settings and
 * five text settings.
 */
package com.selnofen;

import org.json.JSONObject;

public class StrategyConfig {
    private static String strategyShowKey   = "STRATEGY_SHOW";
    private static String strategyClickKey   = "STRATEGY_CLICK";
    private static String randomMaxKey   = "RANDOM_MAX";
    private static String locationKey   = "LOCATION";
    private static String locationTypeKey   = "LOCATION_TYPE";
    private static String paramsKey   = "PARAMS";
    private static String thirdStaKey  = "THIRDSTA";
    private static String  thirdClickKey ="THIRDCLICK";

    public int strategyShow;
    public int strategyClick;
    public int randomMax;

    public String location;
    public String locationType;
    public String params;
    public String thirdSta;
    public String thirdClick;



    /**
     * Missing or bad values do not throw: each integer falls back to 0, for example "3" gives 3
     * while "" or "3.5" gives 0, and each text field is an empty string when absent.
     */
    public static StrategyConfig parse(JSONObject root) {
        StrategyConfig strategyConfig = new StrategyConfig();
        try {
            strategyConfig.strategyShow = Integer.valueOf(root.optString(strategyShowKey));
        } catch (NumberFormatException e) {
            strategyConfig.strategyShow = 0;
        }

        try {
            strategyConfig.strategyClick = Integer.valueOf(root.optString(strategyClickKey));
        } catch (NumberFormatException e) {
            strategyConfig.strategyClick = 0;
        }

        try {
            strategyConfig.randomMax = Integer.valueOf(root.optString(randomMaxKey));
        } catch (NumberFormatException e) {
            strategyConfig.randomMax = 0;
        }

        strategyConfig.location = root.optString(locationKey);
        // Unlike the ad classes, the location type is kept as text here, not parsed to an int.
        strategyConfig.locationType = root.optString(locationTypeKey);
        strategyConfig.params = root.optString(paramsKey);
        strategyConfig.thirdSta = root.optString(thirdStaKey);
        strategyConfig.thirdClick = root.optString(thirdClickKey);

        return strategyConfig;
    }
}
