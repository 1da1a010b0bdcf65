/*
 * Serializable programme entry built from a JSON object whose keys epgId, epgName, startTime and
 * endTime fill the four public fields.
 */
package com.selnofen.types;

import java.io.Serializable;

import org.json.JSONObject;

public class Epg implements Serializable {
    public int id;
    public String name;
    public int startTime;
    public int endTime;

    /**
     * Null input returns null. A missing key gives 0 for the ints and an empty string for the name
     * instead of throwing.
     */
    public static Epg fromJson(JSONObject jsonObject) {
        if (null != jsonObject) {
            Epg epg = new Epg();
            epg.id = jsonObject.optInt("epgId");
            epg.name = jsonObject.optString("epgName");
            epg.startTime = jsonObject.optInt("startTime");
            epg.endTime = jsonObject.optInt("endTime");
            return epg;
        }
        return null;
    }

    public Epg() {
    }
}
