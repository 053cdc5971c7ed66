// Stand-in for ExoPlayer r2.5's SimpleExoPlayer: keeps the player's state and tells the listeners,
// but decodes and renders nothing; of the media it reads only the header, for the duration.
//
// The rules it follows:
// - prepare(source) probes the media at the source's URI as a real player does before its first
//   READY: it reads the file's start (on the calling thread, so the order of the events below stays
//   fixed) and takes the duration from an MP4 movie header ('moov'/'mvhd' box). Media it cannot read,
//   or with no such header (a live or an unprobed stream), leaves the duration C.TIME_UNSET.
// - prepare then posts STATE_BUFFERING, then STATE_READY, on the Looper the player was built on.
// - setPlayWhenReady tells the listeners at once, when the value changes.
// - The position advances with SystemClock.elapsedRealtime() while playWhenReady is set and the state
//   is STATE_READY, and stands still otherwise.
// - seekTo sets the position (not below 0). Once prepared, a seek posts onPositionDiscontinuity, then
//   STATE_BUFFERING, then STATE_READY, as a real seek rebuffers.
// - With a known duration, the position stops there and STATE_ENDED is posted when a playing
//   position reaches it; with none, the position never reaches an end and STATE_ENDED never comes.
// - Timeline, tracks, loading and errors are never reported, as nothing is loaded.
// - release() drops the listeners and the pending events; the position stops.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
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
    private long mDuration = C.TIME_UNSET;
    private final Runnable mEnd = new Runnable() {
        @Override
        public void run() {
            postState(STATE_ENDED);
        }
    };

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
        mDuration = mediaSource != null && mediaSource.getUri() != null ? probe(mediaSource.getUri().toString()) : C.TIME_UNSET;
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
        scheduleEnd();
    }

    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    public int getPlaybackState() {
        return mPlaybackState;
    }

    public void seekTo(long positionMs) {
        mHandler.removeCallbacks(mEnd);
        mPosition = mDuration == C.TIME_UNSET ? Math.max(0, positionMs) : Math.max(0, Math.min(mDuration, positionMs));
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
            long position = mPosition + SystemClock.elapsedRealtime() - mPositionTime;
            return mDuration == C.TIME_UNSET ? position : Math.min(mDuration, position);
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
        return mDuration;
    }

    public void setVolume(float volume) {
        mVolume = volume;
    }

    public float getVolume() {
        return mVolume;
    }

    public void release() {
        holdPosition();
        mDuration = C.TIME_UNSET;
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
                scheduleEnd();
            }
        });
    }

    /**
     * Posts STATE_ENDED for when a playing position reaches a known duration.
     */
    private void scheduleEnd() {
        mHandler.removeCallbacks(mEnd);
        if (mPlayWhenReady && mPlaybackState == STATE_READY && mDuration != C.TIME_UNSET) {
            mHandler.postDelayed(mEnd, Math.max(0, mDuration - getCurrentPosition()));
        }
    }

    /**
     * The duration in ms from the movie header of the MP4 at url, read from at most its first 64 KB;
     * C.TIME_UNSET when it can't be read or has no such header. The Cast stand-in's receiver reads
     * a loaded media's length with it too.
     */
    public static long probe(String url) {
        byte[] head = new byte[65536];
        int length = 0;
        try (InputStream in = new URL(url).openStream()) {
            for (int n; length < head.length && (n = in.read(head, length, head.length - length)) > 0; ) {
                length += n;
            }
        } catch (IOException | RuntimeException e) {
            return C.TIME_UNSET;
        }
        ByteBuffer moov = box(ByteBuffer.wrap(head, 0, length), "moov");
        ByteBuffer mvhd = moov == null ? null : box(moov, "mvhd");
        if (mvhd == null || mvhd.remaining() < 32) {
            return C.TIME_UNSET;
        }
        // version 0 has 32-bit times and duration, version 1 64-bit ones
        boolean wide = mvhd.get(mvhd.position()) == 1;
        long timescale = mvhd.getInt(mvhd.position() + (wide ? 20 : 12)) & 0xffffffffL;
        long duration = wide ? mvhd.getLong(mvhd.position() + 24) : mvhd.getInt(mvhd.position() + 16) & 0xffffffffL;
        return timescale == 0 ? C.TIME_UNSET : duration * 1000 / timescale;
    }

    /**
     * The body of the first box of that type among the boxes in data, or null.
     */
    private static ByteBuffer box(ByteBuffer data, String type) {
        for (int at = data.position(); at + 8 <= data.limit(); ) {
            long size = data.getInt(at) & 0xffffffffL;
            if (size < 8 || at + size > data.limit()) {
                return null;
            }
            if (new String(new byte[]{data.get(at + 4), data.get(at + 5), data.get(at + 6), data.get(at + 7)},
                    StandardCharsets.US_ASCII).equals(type)) {
                ByteBuffer body = data.duplicate();
                body.position(at + 8).limit((int) (at + size));
                return body;
            }
            at += size;
        }
        return null;
    }
}
