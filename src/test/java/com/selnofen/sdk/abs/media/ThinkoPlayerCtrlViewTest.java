/*
 * Drives ThinkoPlayerCtrlView through a player view built with a 600000 ms duration and checks
 * that play, pause, seek and the position queries are passed on to it. Idling the main looper
 * moves the player's clock forward. getVodBeginPostion is remembered separately for each URL given
 * to setVideoUrl.
 */
package com.selnofen.sdk.abs.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.selnofen.example.ExamplePlayerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThinkoPlayerCtrlViewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void drivesTheAppsPlayerAndKeepsPositionPerUrl() {
        ThinkoPlayerCtrlView ctrl = new ThinkoPlayerCtrlView(app);
        ctrl.setPlayer(new ExamplePlayerView(app, 600000));
        ctrl.setVideoUrl("http://vod.example/a.m3u8");
        ctrl.start();
        assertTrue(ctrl.isPlaying());
        // Ninety seconds of main-looper time become 90000 ms of playback, which getVodBeginPostion
        // later reports in seconds as 90.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals(90000, ctrl.getCurrentPosition());
        assertEquals(600000, ctrl.getDuration());
        assertEquals(100, ctrl.getBufferPercentage());
        ctrl.pause();
        assertFalse(ctrl.isPlaying());
        assertEquals(90, ctrl.getVodBeginPostion());

        ctrl.setVideoUrl("http://vod.example/b.m3u8");
        assertEquals(0, ctrl.getVodBeginPostion());
        // These two seeks pin a boundary: 7259 is reported back unchanged, while 7260 comes back
        // as whole seconds, 7.
        ctrl.seekTo(7259);
        assertEquals(7259, ctrl.getCurrentPosition());
        assertEquals(7259, ctrl.getVodBeginPostion());
        ctrl.seekTo(7260);
        assertEquals(7, ctrl.getVodBeginPostion());
        // Returning to the first URL brings back the 90 saved when it was paused, not b's
        // position.
        ctrl.setVideoUrl("http://vod.example/a.m3u8");
        assertEquals(90, ctrl.getVodBeginPostion());
    }

    @Test
    public void withoutPlayerEveryCallAnswersNothing() {
        ThinkoPlayerCtrlView ctrl = new ThinkoPlayerCtrlView(app);
        // With no player set, start and seekTo have nothing to act on, and every query falls back
        // to false or 0.
        ctrl.setVideoUrl("http://vod.example/c.m3u8");
        ctrl.start();
        ctrl.seekTo(9000);
        assertFalse(ctrl.isPlaying());
        assertEquals(0, ctrl.getDuration());
        assertEquals(0, ctrl.getCurrentPosition());
        assertEquals(0, ctrl.getBufferPercentage());
        assertEquals(0, ctrl.getVodBeginPostion());
    }
}
