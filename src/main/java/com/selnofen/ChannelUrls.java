/*
 * Holds one channel's playable video URLs, filled from JSON by two static factories that each read
 * a different payload shape. fromChannelJson reads urlSource, shareImage and the videoUrls array,
 * and stores the channel id as text. fromUrlJson reads pUrlId, the isp2p and isEnc values and the
 * urls array. Missing keys fall back to org.json defaults: 0 for numbers and an empty string for
 * shareImage. A missing array leaves the list empty.
 */
package com.selnofen;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelUrls implements Serializable {

	/**
	 * Neither factory sets videoType, so it stays null unless assigned.
	 */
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

	public static ChannelUrls fromChannelJson(int channelId, JSONObject json) throws JSONException {
		ChannelUrls channelUrls = new ChannelUrls();
		JSONArray array;
		VideoUrl videoUrl;

		channelUrls.channelId = channelId + "";
		channelUrls.urlSource = json.optInt("urlSource");
		channelUrls.shareImage = json.optString("shareImage");
		array = json.optJSONArray("videoUrls");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				videoUrl = VideoUrl.fromJson(array.optJSONObject(i));
				channelUrls.urls.add(videoUrl);
			}
		}

		return channelUrls;
	}

	public static ChannelUrls fromUrlJson(JSONObject json) throws JSONException {
		ChannelUrls channelUrls = new ChannelUrls();
		JSONArray array;
		VideoUrl videoUrl;

		channelUrls.pUrlId = json.optLong("pUrlId");
		channelUrls.isP2p = json.optInt("isp2p");
		channelUrls.isEnc = json.optInt("isEnc");
		array = json.optJSONArray("urls");
		if (array != null) {
			for (int i = 0; i < array.length(); ++i) {
				videoUrl = VideoUrl.fromJson(array.optJSONObject(i));
				channelUrls.urls.add(videoUrl);
			}
		}

		return channelUrls;
	}

	/**
	 * Leaves out isP2p, isEnc and pUrlId.
	 */
	public String toString() {
		return "ChannelUrls [urls=" + urls + ", share_image=" + shareImage
				+ ", cnl_id=" + channelId + ", video_type=" + videoType
				+ ", urlSource=" + urlSource + "]";
	}

}
