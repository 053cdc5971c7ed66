// Stand-in for ExoPlayer r2.5's SimpleExoPlayer: keeps the player's state and tells the listeners,
// but loads, decodes and renders nothing.
//
// The rules it follows:
// - prepare(source) posts STATE_BUFFERING, then STATE_READY, on the Looper the player was built on.
// - setPlayWhenReady tells the listeners at once, when the value changes.
// - The position advances with SystemClock.elapsedRealtime() while playWhenReady is set and the state
//   is STATE_READY, and stands still otherwise.
// - seekTo sets the position (not below 0). Once prepared, a seek posts onPositionDiscontinuity, then
//   STATE_BUFFERING, then STATE_READY, as a real seek rebuffers.
// - Nothing is probed, so the duration stays C.TIME_UNSET (unknown, as for a live or unprobed
//   stream) and the position never reaches an end: STATE_ENDED is never reported.
// - Timeline, tracks, loading and errors are never reported, as nothing is loaded.
// - release() drops the listeners and the pending events; the position stops.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {

    private final Handler mHandler;
    private final CopyOnWriteArraySet<Player.EventListener> mListeners = new CopyOnWriteArraySet<>();
    private boolean mPlayWhenReady;
    private int mPlaybackState = STATE_IDLE;
    private float mVolume = 1f;
    /**
     * The position in ms at mPositionTime, an elapsedRealtime in ms.
     */
    private long mPosition;
    private long mPositionTime;

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Player.EventListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        mListeners.remove(listener);
    }

    public void prepare(MediaSource mediaSource) {
        postState(STATE_BUFFERING);
        postState(STATE_READY);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady == playWhenReady) {
            return;
        }
        holdPosition();
        mPlayWhenReady = playWhenReady;
        for (Player.EventListener listener : mListeners) {
            listener.onPlayerStateChanged(mPlayWhenReady, mPlaybackState);
        }
    }

    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    public int getPlaybackState() {
        return mPlaybackState;
    }

    public void seekTo(long positionMs) {
        mPosition = Math.max(0, positionMs);
        mPositionTime = SystemClock.elapsedRealtime();
        if (mPlaybackState != STATE_IDLE) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Player.EventListener listener : mListeners) {
                        listener.onPositionDiscontinuity();
                    }
                }
            });
            postState(STATE_BUFFERING);
            postState(STATE_READY);
        }
    }

    /**
     * The default position of a source with no known window is its start.
     */
    public void seekToDefaultPosition() {
        seekTo(0);
    }

    public long getCurrentPosition() {
        if (mPlayWhenReady && mPlaybackState == STATE_READY) {
            return mPosition + SystemClock.elapsedRealtime() - mPositionTime;
        }
        return mPosition;
    }

    public long getContentPosition() {
        return getCurrentPosition();
    }

    /**
     * Nothing is loaded ahead of the position.
     */
    public long getBufferedPosition() {
        return getCurrentPosition();
    }

    public long getDuration() {
        return C.TIME_UNSET;
    }

    public void setVolume(float volume) {
        mVolume = volume;
    }

    public float getVolume() {
        return mVolume;
    }

    public void release() {
        holdPosition();
        mPlaybackState = STATE_IDLE;
        mHandler.removeCallbacksAndMessages(null);
        mListeners.clear();
    }

    /**
     * Fixes the running position before the play flag or the state changes.
     */
    private void holdPosition() {
        mPosition = getCurrentPosition();
        mPositionTime = SystemClock.elapsedRealtime();
    }

    private void postState(final int playbackState) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                holdPosition();
                mPlaybackState = playbackState;
                for (Player.EventListener listener : mListeners) {
                    listener.onPlayerStateChanged(mPlayWhenReady, playbackState);
                }
            }
        });
    }
}
