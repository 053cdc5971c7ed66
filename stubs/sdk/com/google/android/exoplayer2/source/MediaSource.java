// Stand-in for ExoPlayer r2.5's MediaSource; the stand-in player reads only the header of the media
// at the URI a source gives (getUri is the stand-in's own member, not r2.5's).
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {

    Uri getUri();
}
