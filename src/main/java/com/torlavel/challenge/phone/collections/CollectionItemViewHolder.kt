/*
 * Binds one card of a collection list to either a HomeRowItem or a workout built from a Cursor,
 * then routes card taps to a listener. The child views are looked up once when the holder is
 * created and are reused by every bind. Each overload sets the title, two tags, a Glide-loaded
 * image and the duration, and shows or hides the favorite badge. The two Cursor overloads run the
 * same steps and differ only in which adapter's listener type they accept.
 */
package com.torlavel.challenge.phone.collections

import android.content.Context
import android.database.Cursor
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.torlavel.challenge.R
import com.torlavel.challenge.common.listview.WorkoutCursorAdapter
import com.torlavel.challenge.common.model.HomeRowItem
import com.torlavel.challenge.common.model.Workout

/**
 * Views are found once and kept for the life of the holder, so rebinding never searches the tree
 * again; duration is declared as a non-null TextView, so its id must be in the layout or
 * construction fails.
 */
class CollectionItemViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
    var title = view.findViewById<TextView>(R.id.collection_item_title_tv)
    var image = view.findViewById<ImageView>(R.id.collection_item_iv)
    var topTag = view.findViewById<TextView>(R.id.collection_item_tag_tv)
    var bottomTag = view.findViewById<TextView>(R.id.collection_item_bottom_tag_tv)
    var duration: TextView = view.findViewById(R.id.audio_workout_duration_tv)
    var cardView = view.findViewById<CardView>(R.id.collection_item_card)
    var lock = view.findViewById<ImageView>(R.id.collection_item_lock_iv)

    fun bind(context: Context, item: HomeRowItem?, clickCallback: SingleCollectionAdapter.OnItemClickedListener?, isFavorite: Boolean){
        title.text = item?.title
        // labels index 0 fills the top tag and index 1 fills the bottom tag.
        topTag.text = item?.labels?.get(0)
        bottomTag.text = item?.labels?.get(1)
        // Only the HomeRowItem.REGULAR_IMAGE entry of imageUrls is loaded.
        Glide.with(context).load(item?.imageUrls?.get(HomeRowItem.REGULAR_IMAGE)).into(image)
        cardView.setOnClickListener {
            // adapterPosition is read when the tap happens, not when bind runs, so the listener
            // gets the item's current position even after rows shift.
            clickCallback?.itemClicked(adapterPosition)
        }
        duration.text = item?.durationDisplay

        // Both branches set visibility because holders are recycled; without the else branch, a
        // badge shown for an earlier favorite would stay on a reused card.
        if (isFavorite){
            lock.setImageResource(R.drawable.fav_badge)
            lock.visibility = View.VISIBLE
        } else {
            lock.visibility = View.GONE
        }

    }

    fun bind(context: Context, item: Cursor?, clickCallback: SingleCollectionAdapter.OnItemClickedListener?, isFavorite: Boolean){
        // A null cursor leaves every view as it was, so a recycled holder keeps whatever it showed
        // before.
        if (item != null){
            // This method does not move the cursor, so the row shown is whichever one the caller
            // has positioned it on.
            val workout = Workout(item)
            title.text = workout.title
            topTag.text = workout.styleLabel
            bottomTag.text = workout.difficultyLabel
            Glide.with(context).load(workout.images?.get(Workout.COVER_IMAGE_SMALL)).into(image)
            cardView.setOnClickListener {
                clickCallback?.itemClicked(adapterPosition)
            }
            duration.text = workout.durationLabel

            if (isFavorite){
                lock.setImageResource(R.drawable.fav_badge)
                lock.visibility = View.VISIBLE
            } else {
                lock.visibility = View.GONE
            }
        }
    }

    /**
     * Same steps as the overload above, for callers that hold a WorkoutCursorAdapter listener.
     */
    fun bind(context: Context, item: Cursor?, clickCallback: WorkoutCursorAdapter.OnItemClickedListener?, isFavorite: Boolean){
        if (item != null){
            val workout = Workout(item)
            title.text = workout.title
            topTag.text = workout.styleLabel
            bottomTag.text = workout.difficultyLabel
            Glide.with(context).load(workout.images?.get(Workout.COVER_IMAGE_SMALL)).into(image)
            cardView.setOnClickListener {
                clickCallback?.itemClicked(adapterPosition)
            }
            duration.text = workout.durationLabel

            if (isFavorite){
                lock.setImageResource(R.drawable.fav_badge)
                lock.visibility = View.VISIBLE
            } else {
                lock.visibility = View.GONE
            }
        }
    }
}
