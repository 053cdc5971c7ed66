package com.torlavel.challenge.common.filter;

import android.content.Context;

import java.util.List;

/**
 * Filter spinner adapter without a title, as FilterDialogFragment uses it: the host reports the
 * chosen row, which the open list shows in bold, and saved values are looked up by value.
 */
public class FilterSpinnerAdapterV2 extends FilterSpinnerAdapter {

    public FilterSpinnerAdapterV2(Context context, List<FilterTuple> tuples) {
        super(context, tuples, null);
    }

    public void setCurrentSelectedPosition(int position) {
        mCurrentSelectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Case is ignored: styles are posted lowercased but listed capitalized. An unknown value gives
     * 0, the "any" entry.
     */
    public int getPositionOfItemByValue(String value) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getValue().equalsIgnoreCase(value)) {
                return i;
            }
        }
        return 0;
    }
}
