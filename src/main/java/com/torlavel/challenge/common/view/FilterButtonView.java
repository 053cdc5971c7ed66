/*
 * A filter button with a title and a value label, built by inflating a layout and adding it as a
 * child. setActive colours the title with one of two colours and makes the button clickable only
 * while it is active.
 */
package com.torlavel.challenge.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlavel.challenge.R;

public class FilterButtonView extends LinearLayout {
    private static final String TAG = "FilterButtonView";
    Typeface mTitleTypeface;
    TextView mTitleTV;
    TextView mValueTV;
    boolean mActive;

    public FilterButtonView(Context context) {
        super(context);
        init();
    }

    public FilterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public void init() {

        // Inflated with no parent and added by hand, so the child gets this LinearLayout's default
        // layout params.
        LinearLayout v = (LinearLayout)inflate(getContext(), R.layout.layout_filter_button_view, null);
        mTitleTV = (TextView)v.findViewById(R.id.filter_title);
        mValueTV = (TextView)v.findViewById(R.id.filter_value);

        addView(v);
        // The font is loaded from assets only outside the layout editor's preview.
        if (!isInEditMode()) {
            mTitleTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/AvenirLTStd-Medium.otf");
            mValueTV.setTypeface(mTitleTypeface);
            mTitleTV.setTypeface(mTitleTypeface);
        }
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
        int resId = active ? R.color.db_gunmetal : R.color.db_steel;
        mTitleTV.setTextColor(getContext().getResources().getColor(resId));
        // Clickability follows the active state, so an inactive button ignores taps.
        setClickable(active);
    }
}
