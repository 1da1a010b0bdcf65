/*
 * Immutable record of one ad cue; the click-through URL is wrapped in a ClickThrough object when
 * it is built.
 */
package com.selnofen;

/**
 * A video ad cue point: start time "HH:MM:SS", video URL and click-through.
 */
public class CuePoint {
    private String startTime;
    private String videoUrl;
    private ClickThrough clickThrough;

    public static class ClickThrough {
        private String url;

        public ClickThrough(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public CuePoint(String startTime, String videoUrl, String clickThroughUrl) {
        this.startTime = startTime;
        this.videoUrl = videoUrl;
        // A ClickThrough object is always created, even for a null URL, so getClickThrough never
        // returns null.
        this.clickThrough = new ClickThrough(clickThroughUrl);
    }

    public String getStartTime() {
        return startTime;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public ClickThrough getClickThrough() {
        return clickThrough;
    }
}
