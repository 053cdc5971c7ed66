/*
 * Holds the title, value and image views of one workout info row and fills them from a
 * WorkoutInfoItem.
 */
package com.torlavel.challenge.phone.listview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torlavel.challenge.R;

public class WorkoutInfoViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "WorkoutInfoViewHolder";

    public TextView title;
    public TextView value;
    public ImageView image;

    public View view;

    public WorkoutInfoViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.workout_item_title_tv);
        value = (TextView) itemView.findViewById(R.id.workout_item_value_tv);
        image = (ImageView) itemView.findViewById(R.id.workout_item_iv);
        view = itemView;
    }

    public void bind(Context c, WorkoutInfoItem item) {
        title.setText(item.getTitle());
        value.setText(item.getValue());
        // TextUtils.isEmpty treats both null and "" as empty, so either one hides the image.
        if(!TextUtils.isEmpty(item.getImageUrl())) {
            Glide
                    .with(c)
                    .load(item.getImageUrl())
                    .into(image);
            // The view is set visible again because a recycled holder may have been hidden for an
            // earlier item without an image.
            image.setVisibility(View.VISIBLE);
        } else {
            // GONE collapses the image's space, so the row leaves no blank gap.
            image.setVisibility(View.GONE);
        }
    }
}
