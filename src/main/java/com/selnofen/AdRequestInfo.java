/*
 * Holds a video ad request's name, video id and type plus the JSON key names that
 * AdUtils.buildVideoInfoJson writes them under.
 */
package com.selnofen;

import java.util.ArrayList;

public class AdRequestInfo {
    public static String keyName = "name";
    public static String keyScreen = "screen";
    public static String keyParams = "params";

    public static String keyVideoId = "videoId";
    public static String keyVideoType = "videoType";


    public String name;
    public String videoId;
    public String videoType;
    public ArrayList<String> items = new ArrayList<String>();



}
