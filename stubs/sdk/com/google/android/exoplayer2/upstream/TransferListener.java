// Stand-in for ExoPlayer r2.5's TransferListener; the app hands one (or null) to a data source factory.
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
