// Stand-in for ExoPlayer r2.5's BandwidthMeter and the listener the app implements.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {

    interface EventListener {

        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }
}
