/*
 * Android Handler subclass that only carries integer message codes for P2P and CDN events, grouped
 * by high digit: 0x0X for successful request and DATA stages, 0x1X for pausing and resuming
 * buffering, 0x2X and 0x3X for failures.
 */
package com.lanrorex.p2p.old;

import android.os.Handler;

public class P2PHandler extends Handler {

    /**
     * 通道信息Request返回成功
     */
    static public final int p2p_ChannelInfoSuccess = 0X00;

    /**
     *第一次DATA事件返回成功
     */
    static public final int p2p_FirstDataSuccess = 0X01;

    /**
     *第二次DATA事件返回成功
     */
    static public final int p2p_SecondDataSuccess = 0X02;

    /**
     *第四次DATA事件返回成功
     */
    static public final int p2p_FourthDataSuccess = 0X03;

    /**
     *数据不够，缓存暂停
     */
    static public final int p2p_WriteDataBlock = 0X10;

    /**
     *数据够，缓存继续
     */
    static public final int p2p_WriteDataUnblock = 0X11;

    /**
     *通道信息Request返回失败
     */
    static public final int p2p_ChannelInfoFail = 0X20;

    /**
     *下载CDN返回失败
     */
    static public final int cdn_DownLoadFail = 0X30;
}
