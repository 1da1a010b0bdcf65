/*
 * Declares the methods a web page's JavaScript can call on the app through @JavascriptInterface.
 * Two overloads open another app and report success as a boolean. Three methods request downloads
 * by URL, one of them taking an array of URLs and returning an array.
 */
package com.selnofen;

import android.webkit.JavascriptInterface;

public interface AppJsInterface {

  /**
   * 通知安卓叫起客户端应用，并自定义传参数
   *
   * @param action 叫起应用 Scheme 传入参数
   */
  @JavascriptInterface
  public boolean intentOtherApp(String target, String action);

  /**
   * 通知安卓叫起客户端应用
   */
  @JavascriptInterface
  public boolean intentOtherApp(String action);

  /**
   * 通知安卓下载应用
   */
  @JavascriptInterface
  public String[] dowloadApps(String[] urls);

  /**
   * 通知安卓需要第一时间下载
   */
  @JavascriptInterface
  public void ForcedDowloadApp(String url, String name);

  /**
   * 通知安卓下载应用
   *
   * @param name
   *          文件名
   */
  @JavascriptInterface
  public void dowloadApp(String url, String name);

}
