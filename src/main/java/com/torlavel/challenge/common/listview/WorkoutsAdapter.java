/*
 * Feeds a list of WorkoutVideo objects into a RecyclerView. Each row is inflated from one layout
 * and shows the video's title and its "featured" image, loaded through Glide. Clicks on any row go
 * to a single listener supplied by the caller. The list reference is held, not copied, so callers
 * replace it through setData, which rebinds everything. getItemAtPosition lets a click handler map
 * a row position back to its item.
 */
package com.torlavel.challenge.common.listview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torlavel.challenge.R;
import com.torlavel.challenge.common.model.WorkoutVideo;

import java.util.List;

public class WorkoutsAdapter extends RecyclerView.Adapter<WorkoutsAdapter.ViewHolder> {
    /**
     * Backing list read by getItemCount, onBindViewHolder and getItemAtPosition; it may be null,
     * which getItemCount treats as an empty list.
     */
    List<WorkoutVideo> mWorkoutss;
    private View.OnClickListener mListener;
    private Context mContext;

    public WorkoutsAdapter(Context context, List<WorkoutVideo> list, View.OnClickListener listener) {
        mContext = context;
        mWorkoutss = list;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with attachToRoot false leaves it to RecyclerView to add the row to its
        // parent.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_best_of_365, viewGroup, false);




        return new ViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(WorkoutsAdapter.ViewHolder viewHolder, int i) {

        WorkoutVideo workoutVideo = mWorkoutss.get(i);

        // A null entry skips binding, so the row's views keep whatever content they last showed.
        if (workoutVideo != null) {
            viewHolder.title.setText(workoutVideo.getTitle());
            Glide.with(mContext).load(workoutVideo.getImage("featured")).into(viewHolder.image);
        }
    }

    @Override
    public int getItemCount() {
        return mWorkoutss == null ? 0 : mWorkoutss.size();
    }

    public WorkoutVideo getItemAtPosition(int position) {
        return mWorkoutss.get(position);
    }

    public void setData(List<WorkoutVideo> workoutss) {
        mWorkoutss = workoutss;
        // notifyDataSetChanged rebinds every visible row, because no per-item change is reported.
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView title;
        public ImageView image;


        public ViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            this.image = (ImageView) itemView.findViewById(R.id.row_best_of_365_iv);
            this.title = (TextView) itemView.findViewById(R.id.row_best_of_365_tv);
            this.view = itemView;
            // The same listener instance is attached to every row's root view, so the handler
            // receives the clicked View rather than a position.
            itemView.setOnClickListener(listener);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id; RecyclerView only relies on it when stable ids are
        // enabled.
        return position;
    }
}
