// Stand-in for ExoPlayer r2.5's BehindLiveWindowException, the error cause the app recovers from.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {
}
