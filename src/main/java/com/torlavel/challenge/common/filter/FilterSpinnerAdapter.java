package com.torlavel.challenge.common.filter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torlavel.challenge.R;

import java.util.List;

/**
 * Spinner adapter over FilterTuples: each row shows the tuple's icon (drawable or image URL) and
 * its name. The closed spinner shows the title instead of an empty name, so the "any" entry at
 * position 0 reads e.g. "Filter Difficulty".
 */
public class FilterSpinnerAdapter extends BaseAdapter {

    private static final int ICON_SIZE_DP = 32;

    protected final Context mContext;
    private final List<FilterTuple> mTuples;
    private final String mTitle;

    /**
     * Row shown in bold in the open list; -1 for none.
     */
    protected int mCurrentSelectedPosition = -1;

    public FilterSpinnerAdapter(Context context, List<FilterTuple> tuples, String title) {
        mContext = context;
        mTuples = tuples;
        mTitle = title;
    }

    @Override
    public int getCount() {
        return mTuples.size();
    }

    @Override
    public FilterTuple getItem(int position) {
        return mTuples.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String name = getItem(position).getName();
        return bindRow(position, convertView, parent, TextUtils.isEmpty(name) && mTitle != null ? mTitle : name, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent, getItem(position).getName(), position == mCurrentSelectedPosition);
    }

    private View bindRow(int position, View convertView, ViewGroup parent, String text, boolean bold) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int size = Math.round(ICON_SIZE_DP * mContext.getResources().getDisplayMetrics().density);
            row.addView(new ImageView(mContext), new LinearLayout.LayoutParams(size, size));
            row.addView(LayoutInflater.from(mContext).inflate(R.layout.spinner_textview, row, false));
        }
        FilterTuple tuple = getItem(position);
        ImageView icon = (ImageView) row.getChildAt(0);
        TextView textView = (TextView) row.getChildAt(1);
        textView.setText(text);
        textView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        // Both kinds of icon go through Glide, so a recycled row never shows a late image of another
        // entry.
        if (tuple.getIconRes() > 0) {
            Glide.with(mContext).load(tuple.getIconRes()).into(icon);
            icon.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(tuple.getImageUrl())) {
            Glide.with(mContext).load(tuple.getImageUrl()).into(icon);
            icon.setVisibility(View.VISIBLE);
        } else {
            Glide.with(mContext).clear(icon);
            icon.setVisibility(View.GONE);
        }
        return row;
    }
}
