/*
 * Parses one JSON object into a serializable URL, name and type, using the optString and optInt
 * defaults.
 */
package com.selnofen;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One playable URL of a channel; missing keys give "" or 0.
 */
public class VideoUrl implements Serializable {
    public String url;
    public String name;
    public int type;

    public static VideoUrl fromJson(JSONObject j) {
        VideoUrl v = new VideoUrl();
        v.url = j.optString("url");
        v.name = j.optString("name");
        // A numeric string such as "5" is coerced to 5; a missing or non-numeric value gives 0.
        v.type = j.optInt("type");
        return v;
    }

    public String toString() {
        return "VideoUrl [url=" + url + ", name=" + name + ", type=" + type + "]";
    }
}
