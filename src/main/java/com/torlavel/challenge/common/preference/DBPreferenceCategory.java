/*
 * Restyles the title of a support-library PreferenceCategory header on every bind: a fixed color
 * resource, a Roboto Medium typeface loaded from the app's assets, and a 14sp size. The three
 * constructors only pass through to the superclass.
 */
package com.torlavel.challenge.common.preference;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.torlavel.challenge.R;

public class DBPreferenceCategory extends PreferenceCategory{
    public DBPreferenceCategory(Context context) {
        super(context);
    }

    public DBPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DBPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        textView.setTextColor(getContext().getResources().getColor(R.color.db_blaze));
        // The typeface is created from the asset file on each bind, not cached, and the path must
        // name a font file present in the app's assets.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf");
        textView.setTypeface(tf);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    }
}
