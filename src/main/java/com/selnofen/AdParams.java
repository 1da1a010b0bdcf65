/*
 * Request settings for one ad slot, held as public fields: app key, placement, type, video, size
 * and two feature flags.
 */
package com.selnofen;

public class AdParams {

    public String appKey;

    /**
     * starschina广告位编号
     */
    public String adPlacementId;

    /**
     * starschina广告类型
     */
    public String adType;

    public String videoId;
    public int width;
    public int height;
    public boolean html5;
    public boolean gdt;

    @Override
    public String toString() {
        // Booleans print as 1 or 0; videoId, width, height and the flags are joined with no
        // separating commas or line breaks.
        return "AdParams{" +
                "appKey=>" + appKey + ", \n" +
                " adPlacementId=>" + adPlacementId + ", \n" +
                " adType=>" + adType + ", \n" +
                " videoId=>" + videoId +
                " width=>" +width+
                " height=>" +height+
                " html5=>" +(html5?1:0)+
                " gdt=>" +(gdt?1:0)+

                '}';
    }
}
