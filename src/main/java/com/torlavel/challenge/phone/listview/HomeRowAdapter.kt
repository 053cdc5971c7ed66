/*
 * Adapts a list of home row items to a RecyclerView by mapping each item's type string to one of
 * five view types in getItemViewType, inflating a matching layout in onCreateViewHolder and
 * binding it in onBindViewHolder. Video and audio cards get their size set when they are created,
 * and the video card height depends on mIsLarge. Each of the five holder kinds is bound with the
 * shared mCallback, which opens the clicked item's link. Favorites are read once when the adapter
 * is built, while followed programs are loaded on the first program bind and then reused.
 */
package com.torlavel.challenge.phone.listview

import android.content.Context
import android.graphics.Typeface
import android.preference.PreferenceManager
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.torlavel.challenge.R
import com.torlavel.challenge.common.listview.WorkoutViewHolder
import com.torlavel.challenge.common.model.HomeRowItem
import com.torlavel.challenge.common.model.User
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.collections.CollectionItemViewHolder
import com.torlavel.challenge.phone.collections.HomeItemCollectionViewHolder
import com.torlavel.challenge.phone.collections.HomeItemSquareHeaderViewHolder
import com.torlavel.challenge.phone.collections.HomeItemTrackViewHolder
import com.torlavel.challenge.phone.collections.SingleCollectionAdapter.OnItemClickedListener
import com.torlavel.challenge.phone.utils.UIUtils
import com.google.gson.Gson

/**
 * Shows a row of home items, picking one of five layouts from each item's type string. A type it
 * does not know maps to -1 and is shown as an empty view.
 */
class HomeRowAdapter(
        private val mContext: Context,
        private val mHomeRowItems: ArrayList<HomeRowItem>,
        private val mUser: User,
        private val mIsLarge: Boolean,
        private val homeRowTitle: String?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext)
    /**
     * Read once at construction and kept in a val, so favorite changes made later are not
     * reflected until a new adapter is created.
     */
    private val mFavorites = Utils.getFavorites(mPrefs)
    private val mGson = Gson()
    /**
     * Stays null until the first program row is bound, then is filled once and not reloaded for
     * the rest of this adapter's life.
     */
    private var mProgramsFollowing: HashSet<String>? = null

    /**
     * Default click handler handed to every bound holder; the position indexes mHomeRowItems, and
     * an item whose link is null does nothing when clicked. It is a public var, so callers can
     * swap in their own handler.
     */
    var mCallback: OnItemClickedListener = object : OnItemClickedListener {
        override fun itemClicked(position: Int) {
            val link = mHomeRowItems[position].link
            if (link != null)
                UIUtils.handleLink(mContext, link, "home_row", homeRowTitle)
        }
    }

    /**
     * Returns a holder with an empty view for any view type not listed, including the -1 that
     * getItemViewType gives for unknown types.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        var holder: RecyclerView.ViewHolder? = null
        if (viewType == TYPE_VIDEO_WORKOUT) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.grid_item, parent, false)
            val card = view.findViewById<CardView>(R.id.home_workout_item_card)

            val layoutParams = card.layoutParams
            // Large rows use the schedule height; compact rows give the video card the same height
            // as the audio card.
            layoutParams.height = if (mIsLarge)
                mContext.resources.getDimensionPixelSize(R.dimen.home_schedule_item_height)
            else
                mContext.resources.getDimensionPixelSize(R.dimen.home_audio_item_height)
            card.layoutParams = layoutParams

            holder = WorkoutViewHolder(view)
        } else if (viewType == TYPE_AUDIO_WORKOUT) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.single_collection_grid_item, parent, false)
            val card = view.findViewById<CardView>(R.id.collection_item_card)

            val layoutParams = card.layoutParams
            // Audio cards use a fixed width and height from resources whatever mIsLarge is.
            val width = mContext.resources.getDimensionPixelSize(R.dimen.home_audio_item_width)
            val height = mContext.resources.getDimensionPixelSize(R.dimen.home_audio_item_height)
            layoutParams.width = width
            layoutParams.height = height
            card.layoutParams = layoutParams

            holder = CollectionItemViewHolder(view)
        } else if (viewType == TYPE_SQUARE_HEADER) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.home_item_square_header, parent, false)
            holder = HomeItemSquareHeaderViewHolder(view)
        } else if (viewType == TYPE_COLLECTION) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.collection_home_item, parent, false)
            holder = HomeItemCollectionViewHolder(view)
        } else if (viewType == TYPE_PROGRAM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.track_home_item, parent, false)
            holder = HomeItemTrackViewHolder(view)
        } else {
            // onBindViewHolder has no branch for -1, so this placeholder view is never bound.
            holder = object : RecyclerView.ViewHolder(View(parent.context)) {}
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = mHomeRowItems[position] ?: return

        // getItemViewType only reads the item's type, so each repeated call in this chain returns
        // the same value.
        if (getItemViewType(position) == TYPE_VIDEO_WORKOUT) {
            (holder as WorkoutViewHolder).bind(mContext,
                    item,
                    mUser,
                    mFavorites?.contains(item.resourceId) == true,
                    mCallback)

            // Runs after bind, so the visibility and colors it sets win over anything bind set on
            // the same views.
            configureSchedule(holder, item)

        } else if (getItemViewType(position) == TYPE_AUDIO_WORKOUT) {
            (holder as CollectionItemViewHolder).bind(mContext,
                    item,
                    mCallback,
                    mFavorites?.contains(item.resourceId) == true)
        } else if (getItemViewType(position) == TYPE_COLLECTION) {
            (holder as HomeItemCollectionViewHolder).bind(mContext, item, mCallback)
        } else if (getItemViewType(position) == TYPE_PROGRAM) {

            // Loaded lazily the first time a program row is bound; rows of other types never
            // trigger the load.
            if (mProgramsFollowing == null)
                mProgramsFollowing = Utils.getFollowedTracksResourceId(mContext)

            (holder as HomeItemTrackViewHolder).bind(
                    mContext,
                    item,
                    mCallback,
                    mProgramsFollowing?.contains(item.resourceId) == true)

        } else if (getItemViewType(position) == TYPE_SQUARE_HEADER) {
            (holder as HomeItemSquareHeaderViewHolder).bind(mContext, item, mCallback)
        }
    }

    private fun configureSchedule(holder: WorkoutViewHolder, item: HomeRowItem) {

        // Reset first so a recycled holder does not keep the overlay from an earlier inactive
        // item; only an inactive item in a large row turns it back on.
        holder.imageOverlay?.visibility = View.GONE

        // Compact rows hide subtitle and tag entirely, while large rows style tag, subtitle and
        // text colors by the item's state.
        if(mIsLarge) {
            configureTag(holder, item)
            configureSubtitle(holder, item)

            // The comparison ignores case, so "Inactive" and "INACTIVE" both dim the title and
            // label.
            if (item.state != null && item.state.equals("inactive", true)) {
                holder.title.setTextColor(mContext.resources.getColor(R.color.db_steel))
                holder.labelOne.setTextColor(mContext.resources.getColor(R.color.home_text_light))
                holder.imageOverlay?.visibility = View.VISIBLE
            } else {
                holder.title.setTextColor(mContext.resources.getColor(R.color.db_gunmetal))
                holder.labelOne.setTextColor(mContext.resources.getColor(R.color.db_steel))
            }
        }
        else{
            holder.subtitle?.visibility = View.GONE
            holder.tag?.visibility = View.GONE
        }
    }

    private fun configureTag(holder: WorkoutViewHolder, item: HomeRowItem) {
        // A tag is shown only when both the tag text and a state are present; either one missing
        // hides it.
        if (item.tag == null || item.state == null) {
            holder.tag?.visibility = View.GONE
        } else {
            holder.tag?.visibility = View.VISIBLE
            holder.tag?.setText(item.tag)

            // The check mark is set in both branches so a recycled holder never keeps the mark
            // from a completed item.
            if (item.isCompleted) {
                holder.tag?.setTextColor(mContext.resources.getColor(R.color.db_gunmetal))
                holder.tag?.setBackgroundResource(R.drawable.grid_item_tag_background_completed)
                holder.completionCheckMark?.visibility = View.VISIBLE
            } else {
                holder.tag?.setTextColor(mContext.resources.getColor(R.color.firetv_bg))
                holder.tag?.setBackgroundResource(R.drawable.grid_item_tag_background)
                holder.completionCheckMark?.visibility = View.GONE
            }

        }
    }

    private fun configureSubtitle(holder: WorkoutViewHolder, item: HomeRowItem) {
        // A missing subtitle is made INVISIBLE rather than GONE here, keeping its space, unlike
        // compact rows, which use GONE.
        if (item.subtitle == null) {
            holder.subtitle?.visibility = View.INVISIBLE
            return
        }

        holder.subtitle?.visibility = View.VISIBLE
        // Only the state "active", in any case, gets the pill style; "inactive", other states and
        // a null state all get the plain style.
        val isActive = item.state != null && item.state.equals("active",true)
        if (isActive) {
            holder.subtitle?.setTypeface(null, Typeface.BOLD)
            holder.subtitle?.setBackgroundResource(R.drawable.yellow_home_item_subtitle_bg)
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getDimension returning pixels.
            holder.subtitle?.setTextSize(0, mContext.resources.getDimension(R.dimen.home_schedule_subtitle_pill_text_size))
            // Pill text is uppercased with the device's default locale.
            holder.subtitle?.setText(item.subtitle?.uppercase(java.util.Locale.getDefault()))
            holder.subtitle?.setPadding(
                    mContext.resources.getDimensionPixelOffset(R.dimen.grid_item_side_pading),
                    mContext.resources.getDimensionPixelOffset(R.dimen.grid_item_top_bottom_padding),
                    mContext.resources.getDimensionPixelOffset(R.dimen.grid_item_side_pading),
                    mContext.resources.getDimensionPixelOffset(R.dimen.grid_item_top_bottom_padding))
        } else {
            holder.subtitle?.setTypeface(null, Typeface.NORMAL)
            // Clearing the background removes any pill left on a recycled view.
            holder.subtitle?.setBackground(null)
            holder.subtitle?.setTextSize(0, mContext.resources.getDimension(R.dimen.home_schedule_subtitle_text_size))
            holder.subtitle?.setText(item.subtitle)
            // Plain style drops the left padding to zero and keeps top, right and bottom the same
            // as the pill.
            holder.subtitle?.setPadding(0,
                    mContext.resources.getDimensionPixelOffset(R.dimen.grid_item_top_bottom_padding),
                    mContext.resources.getDimensionPixelOffset(R.dimen.grid_item_side_pading),
                    mContext.resources.getDimensionPixelOffset(R.dimen.grid_item_top_bottom_padding))
        }
    }

    override fun getItemCount(): Int {
        return mHomeRowItems.size
    }

    override fun getItemViewType(position: Int): Int {
        // A null or unrecognised type falls through to -1; "WorkoutVideo" and "Episode" share the
        // video layout.
        val type = mHomeRowItems[position].type
        when (type) {
            "WorkoutVideo" -> return TYPE_VIDEO_WORKOUT
            "Episode" -> return TYPE_VIDEO_WORKOUT
            "AudioWorkout" -> return TYPE_AUDIO_WORKOUT
            "square_header" -> return TYPE_SQUARE_HEADER
            "Collection" -> return TYPE_COLLECTION
            "Track" -> return TYPE_PROGRAM
        }

        return -1
    }

    companion object {

        /**
         * View type ids returned by getItemViewType; -1 is used for every type not listed.
         */
        val TYPE_VIDEO_WORKOUT = 0
        val TYPE_AUDIO_WORKOUT = 1
        val TYPE_COLLECTION = 2
        val TYPE_PROGRAM = 3
        val TYPE_SQUARE_HEADER = 4
    }
}
