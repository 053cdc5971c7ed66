/*
 * Pages through a list of HomeRowItem and creates a FeatureItemFragment for each position. As a
 * FragmentStatePagerAdapter it may destroy off-screen page fragments and keep only their saved
 * state.
 */
package com.torlavel.challenge.phone.listview;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.torlavel.challenge.common.model.HomeRowItem;
import com.torlavel.challenge.phone.frag.FeatureItemFragment;

import java.util.List;

public class HomeFeaturePagerAdapter extends FragmentStatePagerAdapter {

    List<HomeRowItem> items;
    Context mContext;
    SharedPreferences mPrefs;

    public HomeFeaturePagerAdapter(FragmentManager fm,  Context c, List<HomeRowItem> items) {
        super(fm);
        this.items = items;
        this.mContext = c;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    @Override
    public int getCount() {
        // The list must be non-null here. Only getItemAtPosition tolerates a null list.
        return items.size();
    }

    @Override
    public Fragment getItem(int position) {
        return FeatureItemFragment.Companion.newInstance(items.get(position));
    }

    public HomeRowItem getItemAtPosition(int position) {
        // Returns null for a null list or for an index past the end; for example, position 3 of a
        // 3-item list gives null.
        if (items != null && items.size() > position) {
            return items.get(position);
        } else {
            return null;
        }
    }
}
