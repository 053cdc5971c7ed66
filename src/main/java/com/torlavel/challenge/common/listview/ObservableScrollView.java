/*
 * Forwards the offsets a ScrollView computes on each scroll change to one listener, after the
 * view's own scroll handling has run; with no listener set it scrolls like a plain ScrollView.
 */
package com.torlavel.challenge.common.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change to the ScrollViewListener set on it.
 */
public class ObservableScrollView extends ScrollView {

    /**
     * Only one listener is held: a later set replaces it, and setting null stops the reports.
     */
    private ScrollViewListener mScrollViewListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        mScrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
