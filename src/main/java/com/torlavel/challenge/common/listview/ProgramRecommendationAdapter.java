/*
 * Shows recommended programs (Track items) as RecyclerView cards, each with a headline, a
 * landscape image and a button. Pressing the button stores the chosen program id in the default
 * SharedPreferences through Utils. It then posts a GetStartedEvent on the shared Otto bus, so
 * subscribers to that event handle the next step. setData replaces the whole list and triggers a
 * full rebind, and a null list renders as zero rows.
 */
package com.torlavel.challenge.common.listview;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torlavel.challenge.R;
import com.torlavel.challenge.common.model.Track;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.GetStartedEvent;
import com.torlavel.challenge.common.utils.Utils;

import java.util.List;

public class ProgramRecommendationAdapter extends RecyclerView.Adapter<ProgramRecommendationAdapter.ViewHolder> {

    /**
     * Package-private and may be null; getItemCount then reports zero rows.
     */
    List<Track> mTracks;
    private Context mContext;

    public ProgramRecommendationAdapter(Context context, List<Track> tracks) {
        mContext = context;
        mTracks = tracks;
    }

    @Override
    public ProgramRecommendationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_program_recommendation, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ProgramRecommendationAdapter.ViewHolder viewHolder, final int i) {
        final Track track = mTracks.get(i);
        // For a null track the row's views and button listener keep whatever an earlier bind left
        // there.
        if(track != null) {
            //Position captured at bind time, used by the click listener
            final int tempPosition = viewHolder.getAdapterPosition();

            //Put content into Views
            viewHolder.title.setText(track.getHeadline());

            Glide.with(mContext)
                    .load(track.getImage("landscape"))
                    .into(viewHolder.image);

            // A fresh listener is set on each bind and replaces the one from the holder's previous
            // item.
            viewHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The track is read again from mTracks at click time, so after setData the id
                    // comes from whatever the current list holds at the saved position.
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
     * The preference write is issued before the event is posted, keeping the selection stored
     * ahead of the bus notification.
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
        public TextView title;
        public View view;
        public Button button;

        /**
         * Only the button gets a click listener, and it is set during each bind. The row view
         * itself has no listener here.
         */
        public ViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.row_track_recommendation_track_title_iv);
            title = (TextView) v.findViewById(R.id.row_track_recommendation_track_title_tv);
            button = (Button) v.findViewById(R.id.row_track_recommendation_track_btn);
            view = v;
        }
    }
}
