/*
 * Callback receiving an ObservableScrollView's new and previous scroll offsets on every change.
 */
package com.torlavel.challenge.common.listview;

public interface ScrollViewListener {

    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
