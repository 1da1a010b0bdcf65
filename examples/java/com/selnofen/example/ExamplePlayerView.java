/*
 * Stands in for a real player with a clock: playing time is the saved position plus the
 * milliseconds since start, capped at the duration. startedAt is -1 while paused and an uptime
 * timestamp while running, and every method reads that one flag.
 */
package com.selnofen.example;

import android.content.Context;
import android.os.SystemClock;

import com.selnofen.abs.media.AbsractPlayerView;

/**
 * The example app's player for ThinkoPlayerCtrlView: no decoder, a clock that runs through a video
 * of the given length (milliseconds) while playing.
 */
public class ExamplePlayerView extends AbsractPlayerView {
    private final int duration;
    private int position;
    private long startedAt = -1;

    public ExamplePlayerView(Context context, int durationMs) {
        super(context);
        duration = durationMs;
    }

    @Override
    public void a() { // start
        // A second start while running keeps the first timestamp, so time already played is not
        // lost.
        if (startedAt < 0) startedAt = SystemClock.uptimeMillis();
    }

    @Override
    public void b() { // pause
        // The position has to be saved before startedAt is cleared, because getCurrentPosition
        // reads startedAt.
        position = getCurrentPosition();
        startedAt = -1;
    }

    @Override
    public void a(int positionMs) { // seekTo
        // Clamped to the range 0 to duration, so -500 gives 0 and 12000 on a 10000 video gives
        // 10000; while running, the clock restarts from the new position.
        position = Math.max(0, Math.min(positionMs, duration));
        if (startedAt >= 0) startedAt = SystemClock.uptimeMillis();
    }

    @Override
    public boolean d() { // isPlaying
        // Reports false once the clock reaches the end, even though startedAt still marks it as
        // running.
        return startedAt >= 0 && getCurrentPosition() < duration;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public int getCurrentPosition() {
        if (startedAt < 0) return position;
        // For example, with position 2000, 500 ms since start and duration 10000, this gives 2500;
        // the value never passes duration.
        return (int) Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
    }

    @Override
    public int getBufferPercentage() {
        return 100;
    }
}
