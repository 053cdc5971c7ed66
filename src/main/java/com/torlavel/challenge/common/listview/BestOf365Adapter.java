/*
 * Binds a list of BestOf365Episode items to RecyclerView rows, each showing the episode title and
 * a cover image that Glide loads asynchronously. The ViewHolder attaches one shared click
 * listener, passed in at construction, to every row's root view. The receiver must map the clicked
 * view back to an item itself, for example through the RecyclerView position and
 * getItemAtPosition. setData swaps the whole list and forces a full rebind, and a null list shows
 * as zero rows.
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
import com.torlavel.challenge.common.model.BestOf365Episode;

import java.util.List;

public class BestOf365Adapter extends RecyclerView.Adapter<BestOf365Adapter.ViewHolder> {

    /**
     * Package-private and replaced wholesale by setData. It may be null, which getItemCount treats
     * as an empty list.
     */
    List<BestOf365Episode> mEpisodes;
    private Context mContext;
    private View.OnClickListener mListener;

    public BestOf365Adapter(Context context, List<BestOf365Episode> episodes, View.OnClickListener listener) {
        mContext = context;
        mEpisodes = episodes;
        mListener = listener;
    }

    @Override
    public BestOf365Adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_best_of_365, parent, false);
        return new ViewHolder(v, mListener);
    }

    @Override
    public void onBindViewHolder(BestOf365Adapter.ViewHolder viewHolder, final int i) {
        BestOf365Episode episode = mEpisodes.get(i);
        // A null entry still counts as a row, but its views are left as they were.
        if(episode != null) {
            //Put content into Views
            viewHolder.title.setText(episode.getTitle());

            Glide.with(mContext)
                    .load(episode.getCoverImage())
                    .into(viewHolder.image);
        }
    }

    @Override
    public int getItemCount() {
        return mEpisodes == null ? 0 : mEpisodes.size();
    }

    public BestOf365Episode getItemAtPosition(int i) {
        return mEpisodes.get(i);
    }

    public void setData(List<BestOf365Episode> episodes) {
        mEpisodes = episodes;
        notifyDataSetChanged();
    }

    /**
     * The id is the position itself, so an item's id changes whenever items shift in the list.
     */
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public TextView title;
        public View view;

        public ViewHolder(View v, View.OnClickListener listener) {
            super(v);
            image = (ImageView) v.findViewById(R.id.row_best_of_365_iv);
            title = (TextView) v.findViewById(R.id.row_best_of_365_tv);
            view = v;
            // The same listener instance serves every row, so it cannot tell rows apart without
            // looking up the view's position.
            view.setOnClickListener(listener);
        }
    }
}
