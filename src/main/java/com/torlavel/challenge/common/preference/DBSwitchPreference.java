/*
 * Applies to a SwitchPreferenceCompat row the same bind-time styling as the plain preference
 * variant: a 16sp title, a 14sp summary, and a color chosen by the enabled state. It also replaces
 * the click handler with an empty one.
 */
package com.torlavel.challenge.common.preference;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.torlavel.challenge.R;

public class DBSwitchPreference extends SwitchPreferenceCompat {

    public DBSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);
        styleText(titleView, true);
        styleText(summaryView, false);
    }

    /**
     * Same rules as the plain preference: size by role, then color by isEnabled() at bind time.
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

    /**
     * An empty override skips the two-state click handling in the superclass, which would
     * otherwise flip the checked state and persist it.
     */
    @Override
    protected void onClick() {
        // Clicks on the preference itself do not toggle the switch.
    }
}
