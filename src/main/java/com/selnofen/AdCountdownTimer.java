package com.selnofen;

import android.os.Handler;
import android.os.Message;

/**
 * Counts down on a Handler, ticking about once a second until the time is used up.
 */
public abstract class AdCountdownTimer {

    private final long millisInFuture;
    private long remainingMillis;
    private boolean cancelled = false;

    /**
     * @param millisInFuture The total countdown length in milliseconds; {@link #onTick(long)} is called every second.
     */
    public AdCountdownTimer(long millisInFuture) {
        this.millisInFuture = millisInFuture;
    }

    /**
     * Cancel the countdown.
     */
    public final synchronized void cancel() {
        cancelled = true;
        handler.removeMessages(MSG);
    }

    /**
     * Start the countdown.
     */
    public final synchronized AdCountdownTimer start() {
        cancelled = false;
        // A non-positive millisInFuture finishes at once inside start(), with no ticks.
        if (millisInFuture <= 0) {
            onFinish();
            return this;
        }
        remainingMillis = millisInFuture;
        // The first tick fires straight away with the full remaining time.
        handler.sendMessage(handler.obtainMessage(MSG));
        return this;
    }


    /**
     * Callback fired on regular interval.
     * @param millisUntilFinished The amount of time until finished, in milliseconds.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();

    private static final int MSG = 1;

    /**
     * Built with the creating thread's Looper, so the timer must be made on a Looper thread, and
     * the callbacks run there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            synchronized (AdCountdownTimer.this) {
                // Guards a message already being handled when cancel() removed the queued ones.
                if (cancelled) {
                    return;
                }

                if (remainingMillis <= 0) {
                    onFinish();
                } else {
                    onTick(remainingMillis);
                    long delayMillis = 1000;
                    sendMessageDelayed(obtainMessage(MSG), delayMillis);
                    // For 3000 ms: ticks at 3000, 2000 and 1000, then onFinish about 3 s in. For
                    // 2500 ms: ticks at 2500, 1500 and 500, then onFinish at 3 s.
                    remainingMillis -= delayMillis;
                }
            }
        }
    };
}
