/*
 * A contract for indicators bound to a ViewPager; extending OnPageChangeListener lets an indicator
 * receive page changes, and setOnPageChangeListener takes a separate listener.
 */
package com.torlavel.challenge.common.view;

import android.support.v4.view.ViewPager;

/**
 * Interface of ViewPager indicators
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();
}
