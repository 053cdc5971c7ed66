// Stand-in for Play services cast framework's RemoteMediaClient: the media of one cast session.
// No receiver is reached; the client keeps the media state a receiver would report.
//
// The rules it follows:
// - A request (load, pause) tells the listeners onSendingRemoteMediaRequest at once; the receiver's
//   answer, which changes the state, reaches them later on the main looper, as a real media status
//   does: onMetadataUpdated then onStatusUpdated after a load, onStatusUpdated after a pause.
// - load keeps the media, playing from the options' position when they autoplay, paused there
//   otherwise. The receiver this app casts to reports the load's custom data as the media's custom
//   data, so the kept MediaInfo carries the options' custom data when they have any. A load that
//   gives no stream duration (0) gets the media's own length, as a receiver reports it: read from
//   the media's MP4 header the way the ExoPlayer stand-in reads it (unknown stays 0).
// - The position advances with SystemClock.elapsedRealtime() while playing, up to the stream
//   duration when that is known (above 0), and stands still while paused.
// - Nothing buffers, so isBuffering() is always false.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;

import java.util.concurrent.CopyOnWriteArraySet;

public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    private MediaInfo mMediaInfo;
    private boolean mPlaying;
    /**
     * The position in ms at mPositionTime, an elapsedRealtime in ms.
     */
    private long mPosition;
    private long mPositionTime;

    /**
     * Made by CastSession, one for each session.
     */
    public RemoteMediaClient() {
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void load(final MediaInfo mediaInfo, final MediaLoadOptions options) {
        if (mediaInfo == null) {
            throw new IllegalArgumentException("mediaInfo must not be null");
        }
        for (Listener listener : mListeners) {
            listener.onSendingRemoteMediaRequest();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMediaInfo = new MediaInfo.Builder(mediaInfo.getContentId())
                        .setStreamType(mediaInfo.getStreamType())
                        .setContentType(mediaInfo.getContentType())
                        .setMetadata(mediaInfo.getMetadata())
                        .setCustomData(options.getCustomData() != null ? options.getCustomData() : mediaInfo.getCustomData())
                        .setStreamDuration(mediaInfo.getStreamDuration() > 0 ? mediaInfo.getStreamDuration()
                                : Math.max(0, SimpleExoPlayer.probe(mediaInfo.getContentId())))
                        .build();
                mPosition = Math.max(0, options.getPlayPosition());
                mPositionTime = SystemClock.elapsedRealtime();
                mPlaying = options.getAutoplay();
                for (Listener listener : mListeners) {
                    listener.onMetadataUpdated();
                }
                for (Listener listener : mListeners) {
                    listener.onStatusUpdated();
                }
            }
        });
    }

    public void pause() {
        for (Listener listener : mListeners) {
            listener.onSendingRemoteMediaRequest();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isPlaying()) {
                    return;
                }
                mPosition = getApproximateStreamPosition();
                mPositionTime = SystemClock.elapsedRealtime();
                mPlaying = false;
                for (Listener listener : mListeners) {
                    listener.onStatusUpdated();
                }
            }
        });
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public boolean hasMediaSession() {
        return mMediaInfo != null;
    }

    public boolean isPlaying() {
        return mMediaInfo != null && mPlaying;
    }

    public boolean isPaused() {
        return mMediaInfo != null && !mPlaying;
    }

    public boolean isBuffering() {
        return false;
    }

    public boolean isLiveStream() {
        return mMediaInfo != null && mMediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_LIVE;
    }

    /**
     * In ms; 0 with no media.
     */
    public long getApproximateStreamPosition() {
        if (mMediaInfo == null) {
            return 0;
        }
        long position = mPosition;
        if (mPlaying) {
            position += SystemClock.elapsedRealtime() - mPositionTime;
        }
        long duration = mMediaInfo.getStreamDuration();
        if (duration > 0 && position > duration) {
            position = duration;
        }
        return position;
    }

    /**
     * In ms; 0 with no media.
     */
    public long getStreamDuration() {
        return mMediaInfo != null ? mMediaInfo.getStreamDuration() : 0;
    }
}
