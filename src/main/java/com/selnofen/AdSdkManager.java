/*
 * Fetches ad configuration, channel lists, program guides, stream links, area data and the package
 * allow-list from remote services for a video SDK, and keeps the results in one shared instance.
 * Every request goes through NetworkUtils.sendRequest with a Parser, which turns the raw body into
 * a typed value, and a listener, which stores that value in this object's fields or passes it on.
 * Ad requests use buildUrl, which adds device and app parameters. Channel, EPG, link and package
 * requests append the shared query string, which appendAreaCode can rewrite once area info
 * arrives. Some flows chain: the channel list triggers the EPG load, and the area lookup always
 * triggers the black list request.
 */
package com.selnofen;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.selnofen.event.SimpleEvent;
import com.selnofen.sdk.abs.event.EventBusListener;
import com.selnofen.sdk.player.ThinkoEnvironment;
import com.selnofen.types.DChannel;
import com.selnofen.types.Epg;
import com.selnofen.volley.Request;
import com.selnofen.volley.Response;
import com.selnofen.volley.VolleyError;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：广告和视频SDK管理器
 */
public class AdSdkManager {
    private final static boolean debug = EnvConfig.debug;

    private static AdSdkManager instance = null;

    /**
     * Lazily creates the single instance. Only the first caller's context is kept; the context
     * passed on later calls is ignored.
     */
    public static AdSdkManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdSdkManager(context);
        }
        return instance;
    }

    private Context context;

    /**
     * Field initializers such as query and the listener fields run before this body, so query is
     * already "?appKey=" when the token and device values are appended here.
     */
    private AdSdkManager(Context context) {
        this.context = context;
        try {
            // Builds the shared query, for example
            // "?appKey=T&appOs=Android&osVer=V&appVer=A&marketId=M". If a NullPointerException is
            // thrown partway, the query keeps whatever was appended before it.
            query.append(ThinkoEnvironment.getConfig().mAppToken)
                    .append("&appOs=Android")
                    .append("&osVer=" + DeviceInfo.getOsVersion())
                    .append("&appVer=" + DeviceInfo.getVersionName(this.context))
                    .append("&marketId=" + DeviceInfo.getMarketId(this.context));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // 播放页横幅广告规则
        bannerPlayConfig = new Size();
        bannerPlayConfig.width = 10;
        bannerPlayConfig.height = 60;

        // 主界面横幅广告规则
        bannerConfig = new Size();
        bannerConfig.width = 30;
        bannerConfig.height = 60;
    }

    /**
     * The work happens in the parse step. It Base64-decodes the body and rewrites the local
     * allads.txt cache, and the response listener only logs. An empty body leaves the cached file
     * unchanged.
     */
    public void loadAllAds() {
        String url = buildUrl("getallads");
        SdkLog.error("sdk", "getAllAdData:" + url);
        NetworkUtils.sendRequest(url, Request.Method.GET, null,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String s) {
                        SdkLog.info("sdk", "[getAllAdData.onResponse] " + s);
                    }
                },
                defaultErrorListener, false, new Parser() {
                    @Override
                    public Object parse(String json) {
                        SdkLog.info("sdk", "[getAllAdData.parse] " + json);
                        String info = null;
                        // Only a non-empty body is decoded. A decoding failure returns null and
                        // skips the file write.
                        if (!TextUtils.isEmpty(json)) {
                            try {
                                info = Base64Codec.decodeString(json);
                                // write local data
                                writeAllAdData(info);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        return info;
                    }
                }, "sdk_getAllAdData");
    }

    /**
     * The body is Base64-decoded in the parser, and the listener then hands the result to
     * checkAdHtml, which caches each ad page it lists.
     */
    public void updateAdPages() {
        String url = buildUrl("updatehtml");
        SdkLog.error("sdk", "updateAdPages:" + url);
        NetworkUtils.sendRequest(url, Request.Method.GET, null,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String s) {
                        SdkLog.info("sdk", "[updateAdPages.onResponse] " + s);
                        checkAdHtml(s);
                    }
                },
                defaultErrorListener, false, new Parser() {
                    @Override
                    public Object parse(String json) {
                        SdkLog.info("sdk", "[updateAdPages.parse] " + json);
                        String info = null;
                        if (!TextUtils.isEmpty(json)) {
                            try {
                                // Any decoding exception is swallowed here, so null reaches
                                // checkAdHtml, whose empty check then skips it.
                                info = Base64Codec.decodeString(json);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return info;
                    }
                }, "sdk_updateAdPages");
    }

    /**
     * No parser is given and the tag is empty, so the listener receives the body that
     * parseBannerControl reads as plain JSON.
     */
    public void loadBannerControl() {
        String url = buildUrl("adControl");
        SdkLog.error("sdk", "getBannerAdControl:" + url);
        NetworkUtils.sendRequest(url, Request.Method.GET, null,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String s) {
                        SdkLog.info("sdk", "[getBannerAdControl.onResponse] " + s);
                        parseBannerControl(s);
                    }
                },
                defaultErrorListener, false, null, "");
    }

    /**
     * Expects {"playbanner":{"showTime":..,"cycleTime":..},"banner":{...}}. optInt stores 0 for a
     * missing key. A missing "playbanner" throws before either Size is touched; a missing "banner"
     * leaves only the play-banner values updated.
     */
    private void parseBannerControl(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject adControlObject = new JSONObject(json);

                JSONObject bannerObject = adControlObject.getJSONObject("playbanner");
                bannerPlayConfig.width = bannerObject.optInt("showTime");
                bannerPlayConfig.height = bannerObject.optInt("cycleTime");

                bannerObject = adControlObject.getJSONObject("banner");
                bannerConfig.width = bannerObject.optInt("showTime");
                bannerConfig.height = bannerObject.optInt("cycleTime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the IDs saved by an earlier parseAdIds when a stored app key exists, and asks the
     * sdkControl endpoint only when no key has been saved yet.
     */
    public void loadAdIds() {
        SdkLog.error("sdk", "getAdIds");
        AdPlacementIds.appKey = (String) PrefsHelper.get(context, "String", "ad_appkey", null);
        if (!TextUtils.isEmpty(AdPlacementIds.appKey)) {
            SdkLog.error("sdk", "getAdIds appkey:" + AdPlacementIds.appKey);
            // Each of these reads returns null when its key was never saved, and that null
            // overwrites the static placement ID.
            AdPlacementIds.floatAdPlacementId = (String) PrefsHelper.get(context, "String", "ad_float", null);
            AdPlacementIds.playBannerAdPlacementId = (String) PrefsHelper.get(context, "String", "ad_play_banner", null);
            AdPlacementIds.bannerAdPlacementId = (String) PrefsHelper.get(context, "String", "ad_banner", null);
            AdPlacementIds.loadingAdPlacementId = (String) PrefsHelper.get(context, "String", "ad_loading", null);
            AdPlacementIds.feedsAdPlacementId = (String) PrefsHelper.get(context, "String", "ad_feeds", null);
            SdkLog.error("sdk", "getAdIds FLOAT_AD_PLACEMENT_ID:" + AdPlacementIds.floatAdPlacementId);
            SdkLog.error("sdk", "getAdIds PLAY_BANNER_AD_PLACEMENT_ID:" + AdPlacementIds.playBannerAdPlacementId);
            SdkLog.error("sdk", "getAdIds BANNER_AD_PLACEMENT_ID:" + AdPlacementIds.bannerAdPlacementId);
            SdkLog.error("sdk", "getAdIds LOADING_AD_PLACEMENT_ID:" + AdPlacementIds.loadingAdPlacementId);
            SdkLog.error("sdk", "getAdIds FEEDS_AD_PLACEMENT_ID:" + AdPlacementIds.feedsAdPlacementId);
        } else {
            String url = buildUrl("sdkControl");
            SdkLog.error("sdk", "getAdIds:" + url);
            NetworkUtils.sendRequest(url, Request.Method.GET, null,
                    new Response.Listener<String>(){
                        @Override
                        public void onResponse(String s) {
                            SdkLog.info("sdk", "[getAdIds.onResponse] " + s);
                            parseAdIds(s);
                        }
                    },
                    defaultErrorListener, false, null, "");
        }
    }

    /**
     * Expects
     * {"appKey":..,"data":{"preinsert":{"adId":..},"playbanner":..,"banner":..,"loading":..,"feeds":..}}.
     * The "preinsert" entry fills the float placement ID. A slot that is absent keeps its previous
     * static value.
     */
    public void parseAdIds(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject data = new JSONObject(json);
                if (null == data) return;

                AdPlacementIds.appKey = data.optString("appKey");
                JSONObject placementIdObject = data.optJSONObject("data");
                if (placementIdObject == null) return;

                JSONObject placementId = placementIdObject.optJSONObject("preinsert");
                if (null != placementId) {
                    AdPlacementIds.floatAdPlacementId = placementId.optString("adId");
                }

                placementId = placementIdObject.optJSONObject("playbanner");
                if (null != placementId) {
                    AdPlacementIds.playBannerAdPlacementId = placementId.optString("adId");
                }

                placementId = placementIdObject.optJSONObject("banner");
                if (null != placementId) {
                    AdPlacementIds.bannerAdPlacementId = placementId.optString("adId");
                }

                placementId = placementIdObject.optJSONObject("loading");
                if (null != placementId) {
                    AdPlacementIds.loadingAdPlacementId = placementId.optString("adId");
                }

                placementId = placementIdObject.optJSONObject("feeds");
                if(null != placementId) {
                    AdPlacementIds.feedsAdPlacementId = placementId.optString("adId");
                }

                // The values are saved only when the app key is non-empty. That empty-key rule is
                // what makes loadAdIds go back to the network on the next call.
                if (!TextUtils.isEmpty(AdPlacementIds.appKey)) {
                    PrefsHelper.put(context, "String", "ad_appkey", AdPlacementIds.appKey);
                    PrefsHelper.put(context, "String", "ad_float", AdPlacementIds.floatAdPlacementId);
                    SdkLog.error("sdk", "parseAdIds FLOAT_AD_PLACEMENT_ID:" + AdPlacementIds.floatAdPlacementId);
                    PrefsHelper.put(context, "String", "ad_play_banner", AdPlacementIds.playBannerAdPlacementId);
                    SdkLog.error("sdk", "parseAdIds PLAY_BANNER_AD_PLACEMENT_ID:" + AdPlacementIds.playBannerAdPlacementId);
                    PrefsHelper.put(context, "String", "ad_banner", AdPlacementIds.bannerAdPlacementId);
                    SdkLog.error("sdk", "parseAdIds BANNER_AD_PLACEMENT_ID:" + AdPlacementIds.bannerAdPlacementId);
                    PrefsHelper.put(context, "String", "ad_loading", AdPlacementIds.loadingAdPlacementId);
                    SdkLog.error("sdk", "parseAdIds LOADING_AD_PLACEMENT_ID:" + AdPlacementIds.loadingAdPlacementId);
                    PrefsHelper.put(context, "String", "ad_feeds", AdPlacementIds.feedsAdPlacementId);
                    SdkLog.error("sdk", "parseAdIds FEEDS_AD_PLACEMENT_ID:" + AdPlacementIds.feedsAdPlacementId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects {"CODE":"SUCCESS","DATA":{anyKey:url,...}}. The substring test avoids parsing bodies
     * that cannot match, and each URL value in DATA is cached as UTF-8 HTML.
     */
    private void checkAdHtml(String json) {
        if (!TextUtils.isEmpty(json)) {
            if (json.contains("CODE") && json.contains("DATA")) {
                try {
                    JSONObject object = new JSONObject(json);
                    if ("SUCCESS".equals(object.optString("CODE"))) {
                        object = object.optJSONObject("DATA");
                        if (null != object) {
                            Iterator<String> it = object.keys();
                            while (it.hasNext()) {
                                String adHtmlUrl = object.optString(it.next());
                                SdkLog.debug("sdk", "[checkAdHtml] adHtmlUrl:" + adHtmlUrl);
                                AdUtils.cacheAdHtml(context, adHtmlUrl, "UTF-8");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the ad API URL with the action plus device, network and app parameters.
     */
    private String buildUrl(String action) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        // Resolution level by pixel count: 480x320 gives 153600, which is "3", while 320x240 gives
        // 76800, which is "2".
        String reslevel = w * h >= 153600 ? "3":"2";

        StringBuilder sb = new StringBuilder(EnvConfig.adApiUrl);

        sb.append("?platform=android")
                .append("&a=").append(action)
                .append("&dmodel=").append(Build.MODEL)
                .append("&manufacturer=").append(Build.MANUFACTURER)
                .append("&reslevel=").append(reslevel)
                .append("&osver=").append(Build.VERSION.RELEASE)
                .append("&resolution=").append(h + "x" + w)
                .append("&uuid=").append(DeviceInfo.getUserId(context));
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The version parameters are added only when the package lookup succeeds.
        if (packageInfo != null) {
            sb.append("&appver=").append(DeviceInfo.getVersionName(context))
                    .append("&app_ver=").append(packageInfo.versionCode);
        }
        sb.append("&deviceid=").append("0")
                .append("&app_key=").append(ThinkoEnvironment.getConfig().mAppToken)
                .append("&net=").append(DeviceInfo.getNetworkTypeName(context))
                .append("&imsi=").append(DeviceInfo.getSubscriberId(context))
                .append("&mac=").append(DeviceInfo.getMacAddress(context).replace(":", "%3A"))
                .append("&android_id=").append(DeviceInfo.getAndroidId(context))
                .append("&imei=").append(DeviceInfo.getImei(context))
                .append("&marketid=").append(DeviceInfo.getMarketId(context));

        // Only spaces are escaped over the whole URL, so a model such as "Pixel 4" goes out as
        // "Pixel%204".
        return sb.toString().replace(" ", "%20");
    }

    /**
     * Replaces the cache file by delete, create, then write. If createFile throws, the write is
     * still attempted.
     */
    private void writeAllAdData(String info) {
        String filename = "allads" + ".txt";
        FileCacheHelper fileCacheHelper = new FileCacheHelper(context);
        String filePath = fileCacheHelper.getCacheDirPath();
        fileCacheHelper.deleteFile(filePath, filename);

        try {
            fileCacheHelper.createFile(filePath, filename);
        } catch (IOException e) {
            e.printStackTrace();
        }

        fileCacheHelper.writeFile(info, filePath, filename);
        SdkLog.info("sdk", "[writeLocalAllAdData] " + info);
    }

    /**
     * Built by handleChannelList in the same order as channelInfos. applyEpg depends on that,
     * because it pairs the two lists by index.
     */
    private ArrayList<DChannel> channels;
    private EventBusListener eventListener;
    private ThinkoEnvironment.OnGetChannelsListener channelListener;
    private ArrayList<ChannelInfo> channelInfos;
    /**
     * Deduplicated link lists, filled by the all-links listeners and merged per channel by
     * getLinksByChannel.
     */
    private ArrayList<ChannelUrls> p2pLinks;
    private ArrayList<ChannelUrls> m3u8Links;
    /**
     * Shared suffix for the service URLs. appendAreaCode and appendAreaCodeFromDevice may replace
     * it, and only requests built afterwards carry the new area code.
     */
    public StringBuilder query = new StringBuilder("?appKey=");
    /**
     * The "rows" object from the current-EPG response, keyed by channel id. It stays null until
     * that response arrives.
     */
    private JSONObject epgJson;

    public Size bannerPlayConfig;
    public Size bannerConfig;

    public void setEventListener(EventBusListener eventListener) {this.eventListener = eventListener;}
    public void setChannelListener(ThinkoEnvironment.OnGetChannelsListener listener) {this.channelListener = listener;}

    /**
     * Starts the channel chain: ChannelParser, then channelListListener, then handleChannelList,
     * which in turn calls loadCurrentEpg.
     */
    public void loadChannelList() {
        String path = "/api/tab/michannellist";
        if (debug) SdkLog.error("sdk","[getChannenllist]:" + EnvConfig.omsUrl + path + query);
        NetworkUtils.sendRequest(EnvConfig.omsUrl + path + query, Request.Method.GET, null,
                channelListListener(), defaultErrorListener, false, new ChannelParser(), "sdk_getChannenllist");
    }

    public void loadCurrentEpg() {
        if (debug) SdkLog.error("sdk","[getCurrentEpg]:" + EnvConfig.epgUrl + "/api/currentepgs" + query);
        NetworkUtils.sendRequest(EnvConfig.epgUrl + "/api/currentepgs" + query, Request.Method.GET, null,
                epgListener(), defaultErrorListener, false, new RowsParser(), "sdk_getCurrentEpg");
    }

    /**
     * A streamtype of 0 resolves a single link by purlid through the v3 endpoint. A streamtype of
     * 1 serves the links cached for the channel. Any other value does nothing.
     */
    public void loadVideoUrl(String id, int streamtype) {
        if (streamtype == 0) {
            NetworkUtils.sendRequest(EnvConfig.omsUrl + "/api/v3/showlink/purlid/" + id + query, Request.Method.GET,
                    null, videoUrlListener(), defaultErrorListener, false, new VideoUrlV3Parser(), "sdk_getVideoUrl");
        } else if (streamtype == 1){
            ChannelUrls channelUrls = getLinksByChannel(id);
            //缓存中找不到，从oms上拿
            if (channelUrls == null || channelUrls.urls.size() <= 0) {
                try {
                    NetworkUtils.sendRequest(EnvConfig.omsUrl +"/api/channels/"+id+"/links" + query, Request.Method.GET,
                            null, videoUrlListener(), defaultErrorListener, false, new VideoUrlParser(), "sdk_getVideoUrl");
                } catch (NullPointerException err) {
                    SdkLog.error("sdk", "url is null!");
                }
            } else if (eventListener != null) {
                // Cached links are delivered under the same event id that videoUrlListener uses
                // for network results.
                eventListener.onEvent(new SimpleEvent(1048577, channelUrls));
            }
        }
    }

    /**
     * The two lists are fetched independently, and each listener fills its own field when its
     * response arrives.
     */
    public void loadP2pAndM3u8Urls() {
        NetworkUtils.sendRequest(EnvConfig.omsUrl + "/api/allchannep2urls" + query, Request.Method.GET,
                null, allP2pListener(), defaultErrorListener, true, new AllLinksParser(), "sdk_allchannelp2purls");
        NetworkUtils.sendRequest(EnvConfig.omsUrl + "/api/allchannelsm3u8urls" + query, Request.Method.GET,
                null, allM3u8Listener(), defaultErrorListener, false, new AllLinksParser(), "mediaplayer_allchannelsm3u8urls");
    }

////////////////////////////networks listeners///////////////////////////////////////
    private Response.ErrorListener defaultErrorListener = new Response.ErrorListener() {
        // Errors from the requests that share this listener are ignored, so on failure their
        // fields keep their previous values.
        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };

    private Response.Listener<ArrayList<ChannelInfo>> channelListListener() {
        return new Response.Listener<ArrayList<ChannelInfo>>() {
            @Override
            public void onResponse(ArrayList<ChannelInfo> list) {
                SdkLog.error("sdk", "chlist.size:"+list.size());
                // The raw list is kept so that applyEpg can later look up EPG entries by
                // ChannelInfo.id.
                channelInfos = list;
                handleChannelList(list);
            }
        };
    }

    private Response.Listener<ChannelUrls> videoUrlListener() {
        return new Response.Listener<ChannelUrls>() {
            @Override
            public void onResponse(ChannelUrls urls) {
                if (urls != null && eventListener != null ) {
                    eventListener.onEvent(new SimpleEvent(1048577, urls));
                }
            }
        };
    }

    private Response.Listener<JSONObject> epgListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // Stores the EPG map first, because applyEpg reads it through getEpg.
                epgJson = json;
                if (debug) SdkLog.error("sdk","epg onResponse");
                applyEpg();
            }
        };
    }

    /**
     * Converts each ChannelInfo into a DChannel. Integer.parseInt throws on a non-numeric id, and
     * that exception leaves this listener. The channel listener is notified once without EPG data,
     * and then the EPG load starts.
     */
    private void handleChannelList(ArrayList<ChannelInfo> list) {
        if (list != null && list.size() > 0) {
            channels = new ArrayList<DChannel>();
            for (int i =0; i<list.size(); i ++) {
                ChannelInfo channelInfo = list.get(i);
                DChannel channel = new DChannel();
                channel.id = Integer.parseInt(channelInfo.id);
                channel.name = channelInfo.name;
                channel.icon = channelInfo.icon;
                channel.captureImg = channelInfo.captureImg;
                channel.type = channelInfo.type;
                channels.add(channel);
            }
            if (channels.size() > 0) {
                if (channelListener != null && ThinkoEnvironment.getContext() != null) {
                    channelListener.getChannelList(channels);
                }
                loadCurrentEpg();
            }
        }
    }

    /**
     * Fills the current and next programs into each channel by index and then notifies the channel
     * listener a second time with the enriched list.
     */
    private void applyEpg() {
        for (int i = 0; i < channelInfos.size(); i ++) {
            DChannel dChannel = channels.get(i);
            ChannelInfo cInfo = channelInfos.get(i);
            dChannel.currentEpg = getEpg(cInfo.id, 0);
            dChannel.nextEpg = getEpg(cInfo.id, 1);
        }

        if (channelListener != null && ThinkoEnvironment.getContext() != null) {
            channelListener.getChannelList(channels);
        }
    }

    /**
     * A type of 0 reads "current" and any other value reads "next". A missing channel or entry, or
     * an EPG map that has not arrived, returns null.
     */
    private Epg getEpg(String id, int type) {
        if (epgJson != null) {
            try {
                JSONObject objEpg = epgJson.getJSONObject(id);
                if(type == 0) {
                    return Epg.fromJson(objEpg.getJSONObject("current"));
                } else {
                    return Epg.fromJson(objEpg.getJSONObject("next"));
                }
            } catch (JSONException e) {

            }
        }
        return null;
    }

//////////////////////////////Parsers////////////////////////
    class ChannelParser implements Parser {
        /**
         * Reads only the first element of "datas", as in {"datas":[{"data":[channel,...]}]}. A
         * JSON error returns the channels parsed before it, possibly none.
         */
        public ArrayList<ChannelInfo> parseChannels(String json) {
            ArrayList<ChannelInfo> list = new ArrayList<>();
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject object = new JSONObject(json);
                    JSONArray datas = object.getJSONArray("datas").getJSONObject(0).getJSONArray("data");
                    for (int i = 0; i < datas.length(); i++) {
                        list.add(ChannelInfo.fromJson(datas.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return list;
        }

        @Override
        public Object parse(String json) {
            return parseChannels(json);
        }
    }

    class VideoUrlParser implements Parser {
        public ChannelUrls parseVideoUrl(String json) {
            ChannelUrls channelUrls = null;
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject object = new JSONObject(json);
                    if (object != null) {
                        // The channel id is passed as -1 because this per-channel response does
                        // not carry it in a form this parser reads.
                        channelUrls = ChannelUrls.fromChannelJson(-1, object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return channelUrls;
        }

        @Override
        public Object parse(String json) {
            return parseVideoUrl(json);
        }
    }

    class VideoUrlV3Parser implements Parser {
        public ChannelUrls parseVideoUrlV3(String json) {
            ChannelUrls channelUrls = null;
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject object = new JSONObject(json);
                    if(object != null) {
                        channelUrls = ChannelUrls.fromUrlJson(object);
                    }
                } catch (JSONException err) {
                    err.printStackTrace();
                }
            }
            return channelUrls;
        }

        @Override
        public Object parse(String json) {
            return parseVideoUrlV3(json);
        }
    }

    class AllLinksParser implements Parser {
        /**
         * Each top-level key is a channel id and maps to that channel's links. A non-numeric key
         * throws in parseInt, is caught by the generic catch, and stops the loop, so only the
         * earlier channels are returned.
         */
        public ArrayList<ChannelUrls> parseAllLinks(String json) {
            ArrayList<ChannelUrls> list = new ArrayList<ChannelUrls>();
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject object = new JSONObject(json);
                    if (object != null) {
                        JSONArray channelIds = object.names();
                        for (int i = 0; i < channelIds.length(); i ++) {
                            list.add(ChannelUrls.fromChannelJson(Integer.parseInt(channelIds.getString(i)), object.getJSONObject(channelIds.getString(i))));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return list;
        }

        @Override
        public Object parse(String json) {
            return parseAllLinks(json);
        }
    }

    class RowsParser implements Parser {
        /**
         * Returns only the "rows" object, or null when the body is empty or has no such object.
         */
        public JSONObject parseRows(String json) {
            JSONObject result = null;
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject object = new JSONObject(json);
                    result = object.getJSONObject("rows");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        public Object parse(String json) {
            return parseRows(json);
        }
    }
////////////////////////////////////////////////////////////////////////
    private Response.Listener<ArrayList<ChannelUrls>> allP2pListener() {
        // Copies through a LinkedHashSet, which drops duplicates by ChannelUrls equality and keeps
        // first-seen order. An empty or null response leaves the previous list in place.
        return new Response.Listener<ArrayList<ChannelUrls>>() {
            @Override
            public void onResponse(ArrayList<ChannelUrls> arrayList) {
                if (arrayList != null && arrayList.size() > 0) {
                    p2pLinks = new ArrayList<>(new LinkedHashSet<ChannelUrls>(arrayList));
                }
            }
        };
    }

    private Response.Listener<ArrayList<ChannelUrls>> allM3u8Listener() {
        return new Response.Listener<ArrayList<ChannelUrls>>() {
            @Override
            public void onResponse(ArrayList<ChannelUrls> arrayList) {
                if (arrayList != null && arrayList.size() > 0) {
                    m3u8Links = new ArrayList<>(new LinkedHashSet<ChannelUrls>(arrayList));
                    SdkLog.error("sdk", "获取到m3u8链接的频道数：" + m3u8Links.size());
                }
            }
        };
    }

    /**
     * Merges the URLs of every matching m3u8 entry first, then those of the first matching p2p
     * entry. With no match the result has an empty URL list, never null.
     */
    private ChannelUrls getLinksByChannel(String channelId) {
        ChannelUrls channelUrls = new ChannelUrls();
        if (m3u8Links != null) {
            for (ChannelUrls urls : m3u8Links) {
                if (urls.channelId.equals(channelId)) {
                    channelUrls.urls.addAll(urls.urls);
                }
            }
        }

        if (p2pLinks != null) {
            for (ChannelUrls urls : p2pLinks) {
                if (urls.channelId.equals(channelId)) {
                    channelUrls.urls.addAll(urls.urls);
                    break;
                }
            }
        }
        return channelUrls;
    }

//////////////////////////////////////////////////////////////
    private ArrayList<String> authPackages = null;
    /**
     * Counts package-list requests. isAuthorized schedules a new request only while this count is
     * below 3.
     */
    private int packageRetryCount = 0;

    /**
     * Until a non-empty package list has arrived, this returns true and schedules requestPackages
     * after 30 seconds. new Handler() binds to the calling thread's Looper, so this must run on a
     * thread that has one. Once a list exists, the result is whether this app's package name
     * appears in it.
     */
    public boolean isAuthorized() {
        // no package list yet: retry fetching it and allow for now
        if (authPackages == null || authPackages.size() <= 0) {
            if (packageRetryCount < 3) {
                Handler handler = new Handler();
                Runnable runnable = new Runnable(){
                    public void run() {
                        requestPackages();
                    }
                };
                handler.postDelayed(runnable, 30 * 1000);
            }
            return true;
        } else {
            boolean authorized = false;
            String packageName = context.getPackageName();
            for (int i = 0; i < authPackages.size(); i ++) {
                if (packageName.equals(authPackages.get(i))) {
                    authorized = true;
                    break;
                }
            }
            return authorized;
        }
    }

    /**
     * The count is raised before sending, so a retry that isAuthorized scheduled earlier counts
     * against the limit of three.
     */
    public void requestPackages() {
        packageRetryCount ++;
        NetworkUtils.sendRequest(EnvConfig.omsUrl + "/api/package" + query, Request.Method.GET,
                null, packageListener, packageErrorListener, false, new PackageParser(), "sdk_getPackages");
    }

    private Response.Listener<ArrayList<String>> packageListener = new Response.Listener<ArrayList<String>>() {
        @Override
        public void onResponse(ArrayList<String> packages) {
            // An empty list counts as unknown: isAuthorized then returns true and schedules
            // another retry. Only a non-empty list without this package leads to the exception.
            authPackages = packages;
            if (!isAuthorized()) {
                throw new IllegalArgumentException("app is unauthorized");
            }
        }
    };

    private Response.ErrorListener packageErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // When no list has arrived, isAuthorized returns true and schedules a retry, so a
            // failed request leads to the exception only if a non-empty list was stored earlier.
            if (!isAuthorized()) {
                throw new IllegalArgumentException("app is unauthorized");
            }
        }
    };

    class PackageParser implements Parser {
        /**
         * Expects a JSON array of package-name strings. A parse error returns the names read so
         * far.
         */
        public ArrayList<String> parsePackages(String json) {
            SdkLog.debug("sdk", "package data:" + json);
            ArrayList<String> packages = new ArrayList<>();
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONArray array = new JSONArray(json);
                    int length = array.length();
                    for (int i = 0; i < length; i++) {
                        packages.add(array.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return packages;
        }

        @Override
        public Object parse(String json) {
            return parsePackages(json);
        }
    }

//////////////////////////////GetChannelBlackList//////////////////////////////////////
    public void loadBlackList() {
        // The area parameters and IP come from values that refreshAreaInfo may have stored.
        // loadAreaInfo calls this only after its own request finishes.
        String url = EnvConfig.omsUrl + "/api/blacklistv2" + query
              + DeviceInfo.buildAreaParams(context)
                + "&ip=" + DeviceInfo.getAreaIp(context)
                + "&imei=" + DeviceInfo.getImei(context)
                + "&uuid=" + DeviceInfo.getUserId(context)
                + "&androidid=" + DeviceInfo.getAndroidId(context);

        SdkLog.error("sdk", "getChannelBlackList url:" + url);
        NetworkUtils.sendRequest(url, Request.Method.GET, null,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String data) {
                        SdkLog.debug("sdk", "getChannelBlackList response:" + data);
                        // The response body is only logged, and a non-empty body triggers no
                        // further handling.
                        if (!TextUtils.isEmpty(data)) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {}
                }, true, null, "getChannelBlackList");
    }
//////////////////////////////GetAreaInfo//////////////////////////////////////
    public void loadAreaInfo() {
        // Both the success and error paths call loadBlackList, so the black list request always
        // follows the area lookup. On success it runs after the area values are stored.
        SdkLog.error("sdk", "[getAreaInfo]");
        NetworkUtils.sendRequest(EnvConfig.areaUrl + "/api/area" + query, Request.Method.GET, null,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String data) {
                        refreshAreaInfo(data);
                        loadBlackList();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SdkLog.error("sdk", "[getAreaInfo] error:" + error.getMessage());
                        loadBlackList();
                    }
                }, true, null, "getAreaInfo");
    }

    private void refreshAreaInfo(String data) {
        SdkLog.error("sdk", "[refreshAreaInfo] data:" + data);
        try {
            JSONObject areaInfo = new JSONObject(data);
            if (null != areaInfo) {
                String areacode = null;
                String ip = null;
                String province = null;
                String city = null;
                String county = null;

                // The contains tests match the raw text, so a key name that appears anywhere, even
                // inside a value, lets its optString run. optString yields "" for an absent key,
                // and the isEmpty check then skips it.
                if (data.contains("areaCode")) {
                    areacode = areaInfo.optString("areaCode");
                    if (!TextUtils.isEmpty(areacode)) {
                        DeviceInfo.setAreaCode(context, areacode);
                        // The area code is both saved on the device and written into query, so
                        // later requests carry it.
                        appendAreaCode(context, areacode);
                    }
                }

                if (data.contains("ip")) {
                    ip = areaInfo.optString("ip");
                    if (!TextUtils.isEmpty(ip)) {
                        DeviceInfo.setAreaIp(context, ip);
                    }
                }

                if (data.contains("province")) {
                    province = areaInfo.optString("province");
                    if (!TextUtils.isEmpty(province)) {
                        DeviceInfo.setAreaProvince(context, province);
                    }
                }

                if (data.contains("city")) {
                    city = areaInfo.optString("city");
                    if (!TextUtils.isEmpty(city)) {
                        DeviceInfo.setAreaCity(context, city);
                    }
                }

                if (data.contains("county")) {
                    county = areaInfo.optString("county");
                    if (!TextUtils.isEmpty(county)) {
                        DeviceInfo.setAreaCounty(context, county);
                    }
                }
            }
        } catch (JSONException err) {
            err.printStackTrace();
        }
    }

    /**
     * Replaces any existing areaCode value with the new one. For example,
     * "?appKey=K&marketId=M&areaCode=100" is split on "&areaCode=" into
     * ["?appKey=K&marketId=M","100"], and the first part plus "&areaCode=200" becomes the new
     * query. With no existing areaCode, the whole query is the first part and the parameter is
     * appended.
     */
    private void appendAreaCode(Context context, String areacode) {
        SdkLog.error("Area", "[areaCode :" + areacode + "]");
        if (!TextUtils.isEmpty(areacode)) {
            StringBuilder sb = new StringBuilder();
            sb.append("&").append("areaCode").append("=");
            // TextUtils.split treats the separator as a regular expression. "&areaCode=" contains
            // no special characters, so it matches literally.
            String[] areaCodes = TextUtils.split(query.toString(), sb.toString());
            if (areaCodes.length > 0) {
                sb.insert(0, areaCodes[0]);
                SdkLog.error("Area", "[sb.toString() : " + sb.toString() + "]");
                sb.append(areacode);
                SdkLog.error("Area", "[sb.toString() : " + sb.toString() + "]");
                query = sb;
            } else {
                appendAreaCodeFromDevice(context);
            }
        } else {
            appendAreaCodeFromDevice(context);
        }
        SdkLog.error("Area", "[REQUIRED_PARAMS - ]" + query);
    }

    /**
     * Appends the stored device area code only when query has no areaCode yet and a stored code
     * exists. Otherwise query is left unchanged.
     */
    private void appendAreaCodeFromDevice(Context context) {
        StringBuilder sb = new StringBuilder();
        if (!query.toString().contains("areaCode") && !TextUtils.isEmpty(DeviceInfo.getAreaCode(context))) {
            sb.append(query).append("&").append("areaCode").append("=").append(DeviceInfo.getAreaCode(context));
            query = sb;
        }
    }
}
