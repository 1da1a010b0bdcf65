/*
 * Channel record filled from one JSON object of the channel list, and Serializable so it can be
 * stored or passed as a whole.
 */
package com.selnofen;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One channel of the channel list; missing keys give "" or 0.
 */
public class ChannelInfo implements Serializable {
    public String id;
    public String name;
    public String icon;
    public String captureImg;
    public int type;
    public String videoId;
    public String videoType;

    /**
     * optInt also swallows bad types: "type":"5" gives 5, while "type":"abc" gives 0 instead of
     * throwing.
     */
    public static ChannelInfo fromJson(JSONObject j) {
        ChannelInfo c = new ChannelInfo();
        c.id = j.optString("id");
        c.name = j.optString("name");
        c.icon = j.optString("icon");
        c.captureImg = j.optString("captureImg");
        c.type = j.optInt("type");
        c.videoId = j.optString("videoId");
        c.videoType = j.optString("videoType");
        return c;
    }
}
