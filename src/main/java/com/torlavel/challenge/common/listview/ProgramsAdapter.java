/*
 * Backs a ListView of programs (Track items). Each row shows a title, square image, headline,
 * best-for text, lead trainer and an optional status pill. The current User is read through Utils
 * at construction and can be swapped with updateUser, which redraws the list because the pill
 * depends on which tracks the user follows. setPrograms replaces the tracks without notifying
 * observers, so callers must trigger the redraw. getItem returns only the position, and the bound
 * Track is reached through getProgramAt.
 */
package com.torlavel.challenge.common.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torlavel.challenge.R;
import com.torlavel.challenge.common.model.Track;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.common.view.SquaredImageView;

import java.util.List;

public class ProgramsAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Consulted on every bind to decide whether a track shows the "Following" pill.
     */
    private User mUser;
    List<Track> mTracks;

    static class ViewHolder {
        public TextView title;
        public SquaredImageView image;
        public TextView desc;
        public TextView goal;
        public TextView trainer;
        public TextView pill;
    }

    public ProgramsAdapter(Context context) {
        mContext = context;
        // Read once here; later changes reach the adapter only through updateUser.
        mUser = Utils.INSTANCE.getUser(mContext);
    }

    public void updateUser(User user) {
        mUser = user;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return mTracks == null ? 0 : mTracks.size();
    }

    @Override
    public Integer getItem(int position) {
        // Returns the boxed position, not a Track; callers needing data use getProgramAt.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            rowView = LayoutInflater.from(mContext).
                    inflate(R.layout.row_program, parent, false);
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.title = (TextView) rowView.findViewById(R.id.row_program_title_tv);
            viewHolder.image = (SquaredImageView) rowView.findViewById(R.id.row_program_iv);
            viewHolder.desc = (TextView) rowView.findViewById(R.id.row_program_desc_tv);
            viewHolder.goal = (TextView) rowView.findViewById(R.id.row_program_goal_tv);
            viewHolder.trainer = (TextView) rowView.findViewById(R.id.row_program_trainer_tv);
            viewHolder.pill = (TextView) rowView.findViewById(R.id.program_pill_tv);
            rowView.setTag(viewHolder);
        }

        // With no list set, getCount is 0, so the ListView requests no rows. This guard only
        // matters if getView is called directly.
        if (mTracks != null) {
            Track track = mTracks.get(position);

            ViewHolder holder = (ViewHolder) rowView.getTag();

            holder.title.setText(track.getTitle());
            Glide.with(mContext)
                    .load(track.getImage("square"))
                    .into(holder.image);

            holder.desc.setText(track.getHeadline());
            holder.goal.setText(track.getBestFor());
            holder.trainer.setText(track.getLeadTrainer());

            //Display Tags
            if (mUser.getCurrentTrackIds() != null && mUser.getCurrentTrackIds().contains(track.getId())) {
                holder.pill.setText("Following");
                holder.pill.setVisibility(View.VISIBLE);
                holder.pill.setBackground(mContext.getResources().getDrawable(R.drawable.program_current_pill));
            } else if (track.isNewlyAdded()) {
                holder.pill.setText("NEW");
                holder.pill.setBackground(mContext.getResources().getDrawable(R.drawable.program_early_access_pill));
                holder.pill.setVisibility(View.VISIBLE);
            } else if (track.getEntitlementsRequired().contains("best_of_365")) {
                holder.pill.setText("EARLY ACCESS");
                holder.pill.setBackground(mContext.getResources().getDrawable(R.drawable.program_early_access_pill));
                holder.pill.setVisibility(View.VISIBLE);
            } else {
                holder.pill.setVisibility(View.GONE);
            }
        }

        return rowView;
    }

    /**
     * No notifyDataSetChanged here; the caller must refresh the list after swapping tracks.
     */
    public void setPrograms(List<Track> tracks) {
        mTracks = tracks;
    }

    public Track getProgramAt(int position) {
        // Returns null when no list has been set. An out-of-range position still throws from the
        // list.
        return mTracks == null ? null : mTracks.get(position);
    }
}
