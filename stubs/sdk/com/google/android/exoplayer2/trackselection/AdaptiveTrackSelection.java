// Stand-in for ExoPlayer r2.5's AdaptiveTrackSelection; the app only builds its Factory.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection {

    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {

        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
