// Stand-in for ExoPlayer r2.5's SimpleExoPlayerView, a layout view; it draws no video, artwork,
// subtitles or controller.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public final class SimpleExoPlayerView extends FrameLayout {

    private final View mSubtitleView;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSubtitleView = new View(context);
        addView(mSubtitleView);
    }

    public void setPlayer(SimpleExoPlayer player) {
    }

    public void setUseController(boolean useController) {
    }

    public void setUseArtwork(boolean useArtwork) {
    }

    /**
     * The (empty) view subtitles would be drawn in.
     */
    public View getSubtitleView() {
        return mSubtitleView;
    }
}
