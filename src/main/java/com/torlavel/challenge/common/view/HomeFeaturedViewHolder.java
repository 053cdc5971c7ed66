/*
 * Holds the featured section's ViewPager and the layout for its page dots, looked up once from the
 * item view so binding code can reuse them.
 */
package com.torlavel.challenge.common.view;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.torlavel.challenge.R;

public class HomeFeaturedViewHolder extends RecyclerView.ViewHolder {
    public ViewPager viewPager;
    public LinearLayout dotHolder;

    public HomeFeaturedViewHolder(View itemView) {
        super(itemView);
        viewPager = (ViewPager)itemView.findViewById(R.id.home_feature_vp);
        dotHolder = (LinearLayout)itemView.findViewById(R.id.home_feature_pager_indicator_lv);
    }
}
