/*
 * Stand-in for ExoPlayer 2.9's ExoPlayerFactory, which the app calls and which ExoPlayer 2.14.2 (the
 * newest 2.x served) no longer has. It hands on to SimpleExoPlayer.Builder.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {}

    /**
     * A player on the calling thread's looper. The app also reads its state from its Timer thread,
     * which 2.9 allowed: here that logs a warning instead of throwing.
     */
    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
        player.setThrowsWhenUsingWrongThread(false);
        return player;
    }
}
