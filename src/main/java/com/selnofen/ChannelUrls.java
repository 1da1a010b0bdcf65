package com.selnofen;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the playable URLs for one channel. fromChannelJson and fromUrlJson each fill a different
 * subset of the fields; the fields a factory leaves alone keep their constructor or default
 * values.
 */
public class ChannelUrls implements Serializable {

	public String videoType;
	public ArrayList<VideoUrl> urls;
	public int urlSource;
	public String shareImage;
	public String channelId;
	public int isP2p = 0;
	public int isEnc = 0;
	public long pUrlId;

	public ChannelUrls() {
		urls = new ArrayList<VideoUrl>();
		shareImage = null;
		channelId = "";
	}

	/**
	 * Missing keys fall back to the optX defaults of 0 or "". A missing "videoUrls" array leaves
	 * urls empty, never null.
	 */
	public static ChannelUrls fromChannelJson(int channelId, JSONObject j) throws JSONException {
		ChannelUrls cs = new ChannelUrls();
		JSONArray array;
		VideoUrl s;

		cs.channelId = channelId + "";
		cs.urlSource = j.optInt("urlSource");
		cs.shareImage = j.optString("shareImage");
		array = j.optJSONArray("videoUrls");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				s = VideoUrl.fromJson(array.optJSONObject(i));
				cs.urls.add(s);
			}
		}

		return cs;
	}

	/**
	 * Reads other keys than fromChannelJson. channelId stays "" and shareImage stays null here.
	 */
	public static ChannelUrls fromUrlJson(JSONObject j) throws JSONException {
		ChannelUrls u = new ChannelUrls();
		JSONArray array;
		VideoUrl vu;

		u.pUrlId = j.optLong("pUrlId");
		u.isP2p = j.optInt("isp2p");
		u.isEnc = j.optInt("isEnc");
		array = j.optJSONArray("urls");
		if (array != null) {
			for (int i = 0; i < array.length(); ++i) {
				vu = VideoUrl.fromJson(array.optJSONObject(i));
				u.urls.add(vu);
			}
		}

		return u;
	}

	public String toString() {
		return "ChannelUrls [urls=" + urls + ", share_image=" + shareImage
				+ ", cnl_id=" + channelId + ", video_type=" + videoType
				+ ", urlSource=" + urlSource + "]";
	}

}
