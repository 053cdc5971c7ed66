/*
 * TV variant of the recommendation list. Each card shows difficulty, goals, headline and a large
 * image, and the whole card is clickable instead of a button. Position 0 is labelled as the best
 * fit and every other position as an alternative. The first time position 0 is bound, its card
 * requests focus so D-pad navigation starts on the top recommendation. Focus changes raise the
 * focused card's elevation to give a hover effect. Selecting a card stores the program id in the
 * default SharedPreferences and then posts a GetStartedEvent on the shared bus.
 */
package com.torlavel.challenge.common.listview;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torlavel.challenge.R;
import com.torlavel.challenge.common.model.Track;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.GetStartedEvent;
import com.torlavel.challenge.common.utils.Utils;

import java.util.List;

public class ProgramRecommendationTvAdapter extends RecyclerView.Adapter<ProgramRecommendationTvAdapter.ViewHolder> {

    List<Track> mTracks;
    private Context mContext;
    /**
     * Starts true and is cleared after the first bind of position 0. Later rebinds of that row,
     * for example after scrolling back or after setData, therefore do not pull focus back to it.
     */
    private boolean firstBindOfFirstItem = true;

    public ProgramRecommendationTvAdapter(Context context, List<Track> tracks) {
        mContext = context;
        mTracks = tracks;
    }

    @Override
    public ProgramRecommendationTvAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_program_recommendation_tv, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ProgramRecommendationTvAdapter.ViewHolder viewHolder, final int i) {
        final Track track = mTracks.get(i);

        // The header text depends only on the position, so it is set even when the track at that
        // position is null.
        if(i == 0) {
            //First program is always top:
            viewHolder.topTv.setText("The best fit for you!");

            if(firstBindOfFirstItem)
            {
                viewHolder.view.requestFocus();
                firstBindOfFirstItem = false;
            }
        } else {
            viewHolder.topTv.setText("You may also like");
        }

        if(track != null) {
            //Position captured at bind time, used by the click listener
            final int tempPosition = viewHolder.getAdapterPosition();

            //Put content into Views
            viewHolder.difficulty.setText(track.getDifficulty());
            viewHolder.goals.setText(track.getGoals());
            viewHolder.desc.setText(track.getHeadline());

            Glide.with(mContext)
                    .load(track.getImage("large"))
                    .into(viewHolder.image);

            // The listener goes on the root view, because on TV the focused card itself receives
            // the select key.
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Looks the track up again from the current list, using the position saved at
                    // bind time.
                    handleProgramSelection(mTracks.get(tempPosition).getId());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mTracks == null ? 0 : mTracks.size();
    }

    public Track getItemAtPosition(int i) {
        return mTracks.get(i);
    }

    public void setData(List<Track> tracks) {
        mTracks = tracks;
        notifyDataSetChanged();
    }

    /**
     * The program id is cached in preferences before the event is posted on the bus.
     */
    private void handleProgramSelection(int programId) {
        Context context = mContext;

        //Remember the selected program
        Utils.INSTANCE.cacheSurveyProgramIdSelection(programId, PreferenceManager.getDefaultSharedPreferences(context));

        //Notify subscribers that the user wants to get started
        BusProvider.getInstance().post(new GetStartedEvent());
    }

    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public TextView desc;
        public TextView difficulty;
        public TextView goals;
        public TextView topTv;
        public View view;

        public ViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.row_track_recommendation_track_title_iv);
            difficulty = (TextView) v.findViewById(R.id.row_track_recommendation_track_difficulty_tv);
            goals = (TextView) v.findViewById(R.id.row_track_recommendation_track_goals_tv);
            desc = (TextView) v.findViewById(R.id.row_track_recommendation_track_headline_tv);
            topTv = (TextView) v.findViewById(R.id.row_track_recommendation_track_top_tv);
            view = v;

            //TV - enable hover on focus
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if(hasFocus) {
                        // Elevation is 1 while the card is focused and 0 otherwise. ViewCompat
                        // turns the call into a no-op on platform versions without view elevation.
                        ViewCompat.setElevation(ViewHolder.this.view, 1);
                    } else {
                        ViewCompat.setElevation(ViewHolder.this.view, 0);
                    }
                }
            });

        }
    }
}
