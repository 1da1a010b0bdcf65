/*
 * Three parallel arrays; an index names one message in every language, so entries must stay
 * aligned.
 */
package com.selnofen.resource;

/**
 * UI strings by position, one array per language: simplified Chinese, traditional Chinese, English.
 */
public class DString {
    public static final String[] STRING_CN = {"开始下载了", "下载完成", "下载失败", "点击跳过", "了解详情>", "去广告"};
    public static final String[] STRING_TW = {"開始下載了", "下載完成", "下載失敗", "點擊跳過", "了解詳情>", "去廣告"};
    /**
     * Index 3, for example, is the skip label in all three.
     */
    public static final String[] STRING_EN = {"Download started", "Download complete", "Download failed", "Skip", "Details>", "Remove ads"};
}
