package com.torlavel.challenge.common.filter;

import android.content.Context;

import java.util.List;

/**
 * The program spinner of FilterDialogFragment: entries carry a drawable icon (365, Best of 365) or
 * the track's filter image URL, and behave as in FilterSpinnerAdapterV2.
 */
public class FilterTrackSpinnerAdapter extends FilterSpinnerAdapterV2 {

    public FilterTrackSpinnerAdapter(Context context, List<FilterTuple> tuples) {
        super(context, tuples);
    }
}
