/*
 * Fills one workout row in a list: a bold title, the duration in minutes, a cover image loaded
 * with Glide, two text labels and a badge in the lock ImageView. The two bind overloads fill the
 * same views from different sources. One reads a database Cursor row and parses its JSON columns
 * with Gson. The other reads a ready HomeRowItem. Both choose the badge the same way and send taps
 * to the caller's listener as the holder's adapter position.
 */
package com.torlavel.challenge.common.listview

import android.content.Context
import android.database.Cursor
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.torlavel.challenge.R
import com.torlavel.challenge.common.model.HomeRowItem
import com.torlavel.challenge.common.model.User
import com.torlavel.challenge.common.model.Workout
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.collections.SingleCollectionAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.HashMap
import java.util.HashSet

/**
 * The views are looked up once, when the holder is created. The nullable ones may be missing from
 * the layout, but the non-null ones must be present.
 */
class WorkoutViewHolder(var view: View) : RecyclerView.ViewHolder(view) {

    var title: TextView = view.findViewById(R.id.workout_item_title_tv)
    var image: ImageView = view.findViewById(R.id.grid_item_iv)
    var labelOne: TextView = view.findViewById(R.id.workout_item_program_tv)
    var labelTwo: TextView = view.findViewById(R.id.workout_item_subtitle_two_tv)
    var duration: TextView = view.findViewById(R.id.workout_item_duration_tv)
    var subtitle: TextView? = view.findViewById(R.id.home_item_subtitle)
    var tag: TextView? = view.findViewById(R.id.workout_item_tag_tv)
    var completionCheckMark: ImageView? = view.findViewById(R.id.workout_item_complete_checkmark_iv)
    var lock: ImageView = view.findViewById(R.id.grid_item_lock_iv)
    var imageOverlay: View? = view.findViewById(R.id.grid_item_image_overlay)

    /**
     * Gson needs these TypeTokens to know the element types of the generic map and set, because
     * generics are erased at runtime.
     */
    private val hashMapStringType = object : TypeToken<HashMap<String, String>>() {}.type
    private val hashSetStringType = object : TypeToken<HashSet<String>>() {}.type
    private val gson = Gson()

    fun bind(context: Context, cursor: Cursor, trackTitle: String, clickCallback: WorkoutCursorAdapter.OnItemClickedListener,
             user: User?, isFavorite: Boolean) {

        // The cursor must already be positioned on the row to show, because every column read
        // below uses that current row.
        val workout = Workout(cursor)

        title.typeface = Typeface.DEFAULT_BOLD
        title.text = cursor.getString(cursor.getColumnIndex("title"))
        // The duration column holds seconds, which Utils converts before " min" is appended.
        duration.text = Utils.convertSecondsToMinutes(cursor.getInt(cursor.getColumnIndex("duration"))).toString() + " min"

        val imagesJson = cursor.getString(cursor.getColumnIndex("images"))
        val entitlementsRequiredJson = cursor.getString(cursor.getColumnIndex("entitlements_required"))
        // The images column holds a JSON object of image keys to URLs, and it is parsed again on
        // every bind.
        val images = gson.fromJson<HashMap<String, String>>(imagesJson, hashMapStringType)

        val entitlementsRequired = gson.fromJson<HashSet<String>>(entitlementsRequiredJson, hashSetStringType)

        // Badge: favorite, unlocked premium (star) or locked premium (key)
        if (isFavorite) {
            lock.setImageResource(R.drawable.fav_badge)
        } else if (entitlementsRequired.contains("best_of_365")) {
            // If there is no user or no entitlements set, the result is false and the key badge is
            // shown. For example, a requirement of {best_of_365} against a user with {best_of_365,
            // x} gives the star.
            val hasEntitlements = user?.entitlements?.containsAll(entitlementsRequired) ?: false
            if (hasEntitlements) {
                lock.setImageResource(R.drawable.star_badge)
            } else {
                lock.setImageResource(R.drawable.key_badge)
            }
        } else {
            // The badge must be cleared here because holders are recycled, and a reused row would
            // otherwise keep the previous item's badge.
            lock.setImageDrawable(null)
        }

        Glide.with(context).load(images.get(Workout.COVER_IMAGE_SMALL)).into(image)
        labelOne.text = trackTitle
        labelTwo.text = workout.difficultyLabel

        // The listener is replaced on each bind. adapterPosition is read when the tap happens, so
        // it reports where the row is at that moment.
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickCallback.itemClicked(adapterPosition)
            }
        })
    }


    fun bind(context: Context, item: HomeRowItem, user: User, isFavorite: Boolean,
             clickCallback: SingleCollectionAdapter.OnItemClickedListener) {
        title.typeface = Typeface.DEFAULT_BOLD
        title.text = item.title
        // A null duration counts as 0 seconds.
        duration.text = Utils.convertSecondsToMinutes(item.duration?.toInt() ?: 0).toString() +  " min"

        if (isFavorite) {
            lock.setImageResource(R.drawable.fav_badge)
        } else if (item.entitlementsRequired?.contains("best_of_365") ?: false) {
            val entitlementsRequired = item.entitlementsRequired ?: HashSet<String>()
            val hasEntitlements = user.entitlements?.containsAll(entitlementsRequired) ?: false
            if (hasEntitlements) {
                lock.setImageResource(R.drawable.star_badge)
            } else {
                lock.setImageResource(R.drawable.key_badge)
            }
        } else {
            lock.setImageDrawable(null)
        }

        Glide.with(context)?.load(item.imageUrls?.get(HomeRowItem.REGULAR_IMAGE))?.into(image)
        // getOrNull gives null when there are fewer labels, and that empties the TextView left
        // over from a recycled row.
        labelOne.text = item.labels?.getOrNull(0)
        labelTwo.text = item.labels?.getOrNull(1)

        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickCallback.itemClicked(adapterPosition)
            }
        })
    }

    companion object {
        private val TAG = "WorkoutViewHolder"
    }
}
