/*
 * Restyles a support-library Preference row each time it is bound. After the superclass binds the
 * views, the title gets 16sp and the summary 14sp, and both take one color resource when the
 * preference is enabled and another when disabled.
 */
package com.torlavel.challenge.common.preference;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.torlavel.challenge.R;

public class DBPreference extends Preference {
    public DBPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // Runs first so the row's views are bound before their size and color are overridden.
        super.onBindViewHolder(holder);
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);
        styleText(titleView, true);
        styleText(summaryView, false);
    }

    /**
     * Picks size by role (16sp title, 14sp summary), then color by isEnabled() at bind time.
     */
    private void styleText(TextView textView, boolean isTitle) {
        if (isTitle) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
        if (isEnabled()) {
            textView.setTextColor(getContext().getResources().getColor(R.color.db_gunmetal));
        } else {
            textView.setTextColor(getContext().getResources().getColor(R.color.db_gunmetal_50));
        }
    }
}
