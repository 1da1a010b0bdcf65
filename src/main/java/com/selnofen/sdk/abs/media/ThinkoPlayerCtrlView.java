/*
 * Wraps a player view set through setPlayer and forwards playback calls to it, returning 0 or
 * false while no player is set. It also remembers a playback position per video in the private
 * preferences file VOD_VIDEO_SETTING, keyed by the URL from setVideoUrl. pause and seekTo store a
 * position before acting, and getVodBeginPostion reads it back, so setVideoUrl belongs before
 * those three calls.
 */
package com.selnofen.sdk.abs.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RelativeLayout;

import com.selnofen.abs.media.AbsractPlayerView;

public class ThinkoPlayerCtrlView extends RelativeLayout {
    private int cachedDuration = 0;

    private AbsractPlayerView player;
    private String videoUrl;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    public ThinkoPlayerCtrlView(Context context) {
        super(context);
        prefs = context.getSharedPreferences("VOD_VIDEO_SETTING", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    public void setPlayer(AbsractPlayerView player) {
        this.player = player;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void start() {
        if (this.player != null) {
            this.player.a();
        }
    }

    public void pause() {
        if (this.player != null) {
            // The position is read and saved before the player pauses, so the stored value is
            // where playback stopped.
            setVodEndPosition(getCurrentPosition());
            this.player.b();
        }
    }

    public int getDuration() {
        int duration = 0;
        if (this.player != null) {
            duration = this.player.getDuration();
        }

        if (cachedDuration == 0) {
            cachedDuration = duration;
        }

        return duration;
    }

    public int getCurrentPosition() {
        int currentPosition = 0;
        if (this.player != null) {
            currentPosition = this.player.getCurrentPosition();
        }

        return currentPosition;
    }

    public void seekTo(int position) {
        if (this.player != null) {
            // The seek target, not the current position, is saved, so a later resume starts where
            // the seek was aimed.
            setVodEndPosition(position);
            this.player.a(position);
        }
    }

    public boolean isPlaying() {
        boolean isPlaying = false;
        if (this.player != null) {
            isPlaying = this.player.d();
        }
        return isPlaying;
    }

    public int getBufferPercentage() {
        int bufferPercentage = 0;
        if (this.player != null) {
            bufferPercentage = this.player.getBufferPercentage();
        }
        return bufferPercentage;
    }

    public int getVodBeginPostion() {
        int vodBeginPostion = prefs.getInt(videoUrl, 0);

        // Integer division makes this true only for stored values of 7260 or more, which are
        // divided by 1000: 600000 becomes 600, while 7259 is returned unchanged. A missing entry
        // gives 0.
        if ((vodBeginPostion / 60) > 120) {
            vodBeginPostion /= 1000;
        }
        return vodBeginPostion;
    }

    private void setVodEndPosition(int vodEndPostion) {
        // Zero and negative positions are never written, so pausing at the very start keeps any
        // earlier saved value; commit writes synchronously.
        if (vodEndPostion > 0) {
            prefsEditor.putInt(videoUrl, vodEndPostion).commit();
        }
    }
}
