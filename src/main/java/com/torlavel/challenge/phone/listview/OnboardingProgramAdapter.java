/*
 * Shows a list of Track programs as image cards and reports taps on an event bus. Each ViewHolder
 * registers itself as its row's click listener and posts an OnboardingProgramClickedEvent carrying
 * the tapped Track and its image view to BusProvider's bus. onBindViewHolder loads a bundled
 * drawable for a track titled "365", in any case, and otherwise the track's "large" image, cropped
 * to fill. The track list is held by reference from the caller and grows through addItems.
 */
package com.torlavel.challenge.phone.listview;

import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torlavel.challenge.R;
import com.torlavel.challenge.common.glide.GlideApp;
import com.torlavel.challenge.common.model.Track;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.OnboardingProgramClickedEvent;

import java.util.ArrayList;

public class OnboardingProgramAdapter extends RecyclerView.Adapter<OnboardingProgramAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView mImageView;
        public CardView mCardView;

        public ViewHolder(View v) {
            super(v);

            mImageView = (ImageView) v.findViewById(R.id.onboarding_program_iv);
            mCardView = (CardView) v.findViewById(R.id.program_card_view);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time rather than stored, because one holder is reused
            // for different rows as the list scrolls.
            BusProvider.getInstance().post(
                    new OnboardingProgramClickedEvent(mPrograms.get(getPosition()), mImageView)
            );
        }
    }

    private ArrayList<Track> mPrograms;

    public OnboardingProgramAdapter(ArrayList<Track> itemsData) {
        this.mPrograms = itemsData;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public OnboardingProgramAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.onboarding_program_row, parent, false);

        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The title must be non-null. A match ignores case, so both "365" and any other casing of
        // that title pick the bundled art instead of a remote image.
        if (mPrograms.get(position).getTitle().equalsIgnoreCase("365")) {
            GlideApp
                    .with(holder.mImageView.getContext())
                    .load(R.drawable.db_365_program_art).centerCrop()
                    .into(holder.mImageView);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Below Lollipop, CardView pads its content so it stays clear of the rounded
                // corners. Turning that off lets the image reach the card edges. Both branches
                // then load the same image.
                holder.mCardView.setPreventCornerOverlap(false);

                GlideApp
                        .with(holder.mImageView.getContext())
                        .load(mPrograms.get(position).getImage("large")).centerCrop()
                        .into(holder.mImageView);
            } else {
                GlideApp
                        .with(holder.mImageView.getContext())
                        .load(mPrograms.get(position).getImage("large")).centerCrop()
                        .into(holder.mImageView);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, but addItems and onBindViewHolder still need a non-null
        // list.
        return (mPrograms != null) ? mPrograms.size() : 0;
    }

    public void addItems(ArrayList<Track> items) {
        // No notify call is made here, so the caller must notify the adapter afterwards for the
        // new rows to appear.
        mPrograms.addAll(items);
    }
}
