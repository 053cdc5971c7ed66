// Stand-in for ExoPlayer r2.5's DataSpec; the app only names it in listener methods.
package com.google.android.exoplayer2.upstream;

public final class DataSpec {
}
