/*
 * Holds the name text view and circular icon view of one equipment row and fills them from an
 * Equipment item.
 */
package com.torlavel.challenge.phone.listview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.torlavel.challenge.R;
import com.torlavel.challenge.common.glide.GlideApp;
import com.torlavel.challenge.common.model.Equipment;

public class EquipmentViewHolder extends RecyclerView.ViewHolder  {
    private static final String TAG = "WorkoutInfoViewHolder";

    public TextView value;
    public ImageView image;

    public View view;

    public EquipmentViewHolder(View itemView) {
        super(itemView);
        // The views are looked up once per holder, so each rebind on scroll reuses these
        // references.
        value = (TextView) itemView.findViewById(R.id.equipment_item_value_tv);
        image = (ImageView) itemView.findViewById(R.id.equipment_item_iv);
        view = itemView;

    }

    /**
     * Context c scopes the Glide request, and item must be non-null.
     */
    public void bind(Context c, Equipment item) {
        value.setText(item.getName());
        // The "standard" icon is loaded only when it is non-empty. Otherwise any pending load is
        // cleared and the image view is emptied.
        if(!TextUtils.isEmpty(item.getIcon("standard"))) {
            GlideApp
                    .with(c)
                    .load(item.getIcon("standard")).apply(RequestOptions.circleCropTransform())
                    .into(image);
        } else {
            // A recycled holder may still have a load running for an earlier item. Without this
            // clear, that image could land in this row.
            GlideApp.with(c).clear(image);
            image.setImageDrawable(null);
        }
    }
}
