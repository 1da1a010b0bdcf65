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

        public String getUrl() {
            return url;
        }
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
