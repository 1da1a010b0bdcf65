/*
 * Turns a JSON bid response string into one AdResponse, or returns null when the text is not JSON,
 * is an empty object, or has no "id". It walks every seatbid and then every bid, collecting "adm"
 * strings as material URLs. From each bid's "ext" object it reads tracking lists, landing data and
 * display flags. Callers read the public fields directly.
 */
package com.selnofen;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdResponse {

	/**
	 * Set from the top-level "id". An empty value makes parse return null, so every ad it returns
	 * has one.
	 */
	private String adId;
	/**
	 * Taken from ext "showTime". optInt yields 0 when the key is missing or not numeric.
	 */
	public int showTime = 0;

	/**
	 * Ext "pics" entries end up in front, in reverse order, because each one is inserted at index
	 * 0. For example, adm ["x"] followed by pics ["a","b"] gives ["b","a","x"].
	 */
	public ArrayList<String> materialUrls = new ArrayList<String>();
	/**
	 * Filled from the ext "pm" and "cm" arrays of every bid visited before material is found.
	 * Empty entries are dropped.
	 */
	public ArrayList<String> pmUrls = new ArrayList<String>();
	public ArrayList<String> cmUrls = new ArrayList<String>();
	public String landingUrl;
	public int landingType;
	public String adxFlag;
	public String actionType;

	public String htmlSnippet;
	public boolean skippable;
	public String viewId;
	public String targetId;

	public static AdResponse parse(String str) {
		SdkLog.info("Ad-parser", "[parse] str=>" + str);
		AdResponse ad = null;
		JSONObject all = null;
		try {
			all = new JSONObject(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SdkLog.info("Ad-parser", "[parse] all=>" + all);
		if (all != null && all.length() > 0) {
			SdkLog.info("Ad-parser", "[parse] all.length()=>" + all.length());
			ad = new AdResponse();

			ad.adId = all.optString("id");
			if (TextUtils.isEmpty(ad.adId)) {
				return null;
			}

			JSONArray seatbids = all.optJSONArray("seatbid");
			if (seatbids != null) {
				// the ad is the first bid with material; later bids are not read
				for (int i = 0, len = seatbids.length(); i < len && ad.materialUrls.size() == 0; ++i) {
					JSONObject seatbid = seatbids.optJSONObject(i);
					if (seatbid != null) {
						JSONArray bids = seatbid.optJSONArray("bid");
						if (bids != null) {
							for (int j = 0, len1 = bids.length(); j < len1 && ad.materialUrls.size() == 0; ++j) {
								JSONObject bid = bids.optJSONObject(j);
								if (bid != null) {
									JSONArray admArr = bid.optJSONArray("adm");
									if (admArr != null && ad.materialUrls.size() == 0) {
										for (int k = 0, len2 = admArr.length(); k < len2; ++k) {
											String adm = admArr.optString(k);
											if (!TextUtils.isEmpty(adm)) {
												SdkLog.info("Ad-parser", "add adm=>" + adm);
												ad.materialUrls.add(adm);
											}
										}
									}
									// Ext is read even from bids without adm. Later bids overwrite
									// the scalar fields and append to the lists until one bid
									// yields adm or pics, and then both loops stop.
									JSONObject ext = bid.optJSONObject("ext");
									if (ext != null) {
										ad.landingUrl = ext.optString("ldp");
										JSONArray pmArr = ext.optJSONArray("pm");
										if (pmArr != null) {
											for (int k = 0, len2 = pmArr.length(); k < len2; ++k) {
												String pm = pmArr.optString(k);
												if (!TextUtils.isEmpty(pm)) {
													ad.pmUrls.add(pm);
												}
											}
										}
										JSONArray cmArr = ext.optJSONArray("cm");
										if (cmArr != null) {
											for (int k = 0, len2 = cmArr.length(); k < len2; ++k) {
												String cm = cmArr.optString(k);
												if (!TextUtils.isEmpty(cm)) {
													ad.cmUrls.add(cm);
												}
											}
										}
										JSONArray pics = ext.optJSONArray("pics");
										if (pics != null) {
											for (int k = 0, len2 = pics.length(); k < len2; ++k) {
												String pic = pics.optString(k);
												if (!TextUtils.isEmpty(pic)) {
													SdkLog.info("Ad-parser", "add pics=>" + pic);
													ad.materialUrls.add(0,pic);
												}
											}
										}
										ad.landingType = ext.optInt("landingShowType", 0);
										ad.showTime = ext.optInt("showTime");
										ad.skippable = ext.optBoolean("skipable", false);
										ad.adxFlag = ext.optString("adxFlag");
										ad.actionType = ext.optString("actionType");
										ad.viewId = ext.optString("viewid");
										ad.targetId = ext.optString("targetid");
										ad.htmlSnippet = ext.optString("htmlSnippet");
									}
								}
							}
						}
					}
				}
			}
		}

		// Non-null here does not mean playable: if no bid supplied adm or pics, materialUrls is
		// still empty.
		return ad;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Ad{");
		sb.append("materialUrls=>").append(materialUrls).append(", \n");
		sb.append(" landingUrl=>").append(landingUrl).append(", \n");
		sb.append(" landingType=>").append(landingType).append(", \n");
		sb.append(" adxFlag=>").append(adxFlag).append(", \n");
		sb.append(" actionType=>").append(actionType).append("}");
		return sb.toString();
	}
}
