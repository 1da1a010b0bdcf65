/*
 * Declares the playback contract a player view must implement: control calls plus duration,
 * position and buffer queries, all left to subclasses. Being a FrameLayout, it can host the actual
 * video surface as a child.
 */
package com.selnofen.abs.media;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The app's player view that ThinkoPlayerCtrlView drives.
 */
public abstract class AbsractPlayerView extends FrameLayout {

    public AbsractPlayerView(Context context) {
        super(context);
    }

    /** Starts playback. */
    public abstract void a();

    /** Pauses playback. */
    public abstract void b();

    /** Seeks to position. */
    public abstract void a(int position);

    /** Whether it is playing. */
    public abstract boolean d();

    public abstract int getDuration();

    public abstract int getCurrentPosition();

    public abstract int getBufferPercentage();
}
