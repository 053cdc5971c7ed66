/*
 * Adapts a list of WorkoutInfoItem to RecyclerView rows of one view type. It inflates workout_info
 * for new holders and passes each item and the stored context to WorkoutInfoViewHolder.bind.
 */
package com.torlavel.challenge.phone.listview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torlavel.challenge.R;

import java.util.List;

public class WorkoutInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This is the only view type. The create and bind switches rely on getItemViewType always
     * returning it.
     */
    private static final int TYPE_WORKOUT_ITEM = 0;

    List<WorkoutInfoItem> mItems;
    public Context mContext;

    public WorkoutInfoAdapter(List<WorkoutInfoItem> items, Context c) {
        super();
        mContext = c;
        mItems = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder is left null only if an unknown view type arrives, which getItemViewType
        // never returns.
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case TYPE_WORKOUT_ITEM:
                // The row is inflated against the parent for its layout params but is not
                // attached, because RecyclerView attaches it itself.
                View workoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.workout_info, parent, false);
                holder = new WorkoutInfoViewHolder(workoutView);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_WORKOUT_ITEM:
                WorkoutInfoViewHolder viewHolder = (WorkoutInfoViewHolder) holder;
                viewHolder.bind(mContext, mItems.get(position));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // With a null list the adapter reports zero rows.
        if (mItems != null) {
            return mItems.size();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns -1, the value of RecyclerView.NO_ID, for each position, so rows carry no stable
        // ids.
        return -1L;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_WORKOUT_ITEM;
    }
}
