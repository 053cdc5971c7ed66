/*
 * Adapts a Cursor of workout rows to a RecyclerView, showing each row as a video grid cell or an
 * audio collection cell according to its "media_type" column. The adapter keeps one shared cursor
 * position, which getItemViewType, getItem, getItemId, clicks and binding each move before they
 * read a row. A click reads the clicked row and posts a "workout:" link with the workout id and
 * origin on the bus. changeCursor swaps in a new cursor and closes the previous one. Favorites
 * loaded from default shared preferences flag rows whose "id" column they contain.
 */
package com.torlavel.challenge.common.listview

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.torlavel.challenge.R
import com.torlavel.challenge.common.model.Track
import com.torlavel.challenge.common.model.User
import com.torlavel.challenge.common.model.Workout
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.HandleLinkClick
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.collections.CollectionItemViewHolder

import java.util.HashSet

open class WorkoutCursorAdapter(c: Cursor, mContext: Context, internal var mUser: User?, var mScaleVertically: Boolean, val origin: String?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * True only while a cursor is attached; item count, ids and binding all depend on it.
     */
    var isDataValid: Boolean = false
    var mContext: Context
    var mCursor: Cursor?=null
        internal set
    /**
     * Loaded once at construction; video binds look up each row's track from it by the row's
     * "code" column.
     */
    internal var mTracks: List<Track>?=null
    var mCallback: OnItemClickedListener
    /**
     * Ids read from shared preferences, reloaded on every video bind so favorite flags stay
     * current.
     */
    private var mFavorites:HashSet<String>?=null

    init {
        this.mContext = mContext
        this.mTracks = Utils.getAllTracks(mContext)
        mCallback = object:OnItemClickedListener{
            override fun itemClicked(position: Int) {
                Log.e("Item Clicked", "Item: " + position.toString())
                if (mCursor != null) {
                    // The adapter position is mapped through positionAdjustedForData before the
                    // row is read, so subclasses that shift positions still open the right
                    // workout.
                    mCursor?.moveToPosition(positionAdjustedForData(position))
                }
                mCursor?.let { cursor ->
                    val workout = Workout(cursor)
                    val uri = "workout:" + workout.id
                    BusProvider.getInstance().post(HandleLinkClick(uri, origin, null))
                }
            }
        }
        // setHasStableIds must run before any observer registers, which holds here because init
        // runs inside the constructor.
        init(c)
        val pw = PreferenceManager.getDefaultSharedPreferences(mContext)
        mFavorites = Utils.getFavorites(pw)
    }

    internal fun init(c: Cursor?) {
        val cursorPresent = c != null
        mCursor = c
        isDataValid = cursorPresent
        setHasStableIds(true)
    }

    interface OnItemClickedListener {
        fun itemClicked(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        var vh: RecyclerView.ViewHolder? = null
        if(viewType == TYPE_VIDEO) {
            var v:View
            if (mScaleVertically) {
                v = LayoutInflater.from(parent.context).inflate(R.layout.workout_grid_item_scale_height, parent, false)
                val l = v.layoutParams
                var iWidth = mContext.resources.getDimensionPixelSize(R.dimen.single_collection_item_recyclerview_width)
                val availableWidth = getAvailableWidth()

                // The item width is capped at the per-column space. For example, a 400px dimension
                // with 300px available gives a width of 300 and a height of 292, since 300 ×
                // 0.976415094 is truncated.
                l.width = if (iWidth >= availableWidth) availableWidth else iWidth
                l.height = (l.width*0.976415094).toInt() //aspect ratio
                v.layoutParams = l
            } else {
                v = LayoutInflater.from(parent.context).inflate(R.layout.grid_item, parent, false)
            }
            vh = WorkoutViewHolder(v)
        } else if(viewType == TYPE_AUDIO){
            val v: View
            v = LayoutInflater.from(mContext).inflate(R.layout.single_collection_grid_item, parent, false)
            val l = v.layoutParams
            var iWidth = mContext.resources.getDimensionPixelSize(R.dimen.single_collection_item_recyclerview_width)
            val availableWidth = getAvailableWidth()
            l.width = if(iWidth >=availableWidth) availableWidth else iWidth
            l.height = (l.width*0.976415094).toInt()
            v.layoutParams = l
            vh = CollectionItemViewHolder(v)
        }

        return vh
    }

    /**
     * Returns the screen width minus twice the dp16 padding, divided by the column count. For
     * example, 1080px wide with dp16 = 48 gives 984, which with 3 columns is 328. mContext must be
     * an Activity, or the cast throws.
     */
    private fun getAvailableWidth(): Int {
        val metrics = DisplayMetrics()
        (mContext as Activity).windowManager.defaultDisplay.getMetrics(metrics)
        var displayWidth = metrics.widthPixels
        displayWidth -= mContext.resources.getDimensionPixelSize(R.dimen.dp16)*2  //need to subtract out the padding space
        //display width, num columns
        return displayWidth/mContext.resources.getInteger(R.integer.single_collection_column_count_v2)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (!isDataValid) {
            throw IllegalStateException("this should only be called when the cursor is valid")
        }
        // Position 0 skips this move. getItemViewType below then moves the cursor to the unmapped
        // position in every case, and the bind reads that row.
        if (position > 0) {
            if (!mCursor!!.moveToPosition(positionAdjustedForData(position))) {
                throw IllegalStateException("couldn't move cursor to position " + position)
            }
        }
        val type = getItemViewType(position)
        if(type == TYPE_VIDEO) {
            Log.e("Binding", "Video")
            if (mCursor != null)
                onBindViewHolder(holder as WorkoutViewHolder, mCursor!!)
        } else if(type == TYPE_AUDIO){
            Log.e("Binding", "Audio")
            if (mCursor != null)
                (holder as CollectionItemViewHolder).bind(mContext, mCursor!!, mCallback, mFavorites != null && mFavorites!!.contains(mCursor!!.getString(mCursor!!.getColumnIndex("id"))))
        }
    }

    /**
     * Binds a video cell from the row the cursor currently sits on. It reloads favorites on every
     * call, so a change made elsewhere shows on the next bind.
     */
    fun onBindViewHolder(holder: WorkoutViewHolder, cursor: Cursor) {
        val w = Workout(cursor)
        val track = Utils.getTrackForWorkoutByWorkoutCode(mTracks, cursor.getString(cursor.getColumnIndex("code")))
        val program = Utils.getProgramTitleForWorkout(track)
        val pw = PreferenceManager.getDefaultSharedPreferences(mContext)
        mFavorites = Utils.getFavorites(pw)
        holder.bind(mContext, cursor, program, mCallback, mUser, mFavorites != null && mFavorites!!.contains(cursor.getString(cursor.getColumnIndex("id"))))
    }

    override fun getItemCount(): Int {
        return if (isDataValid && mCursor != null) {
            mCursor!!.count
        } else 0
    }

    /**
     * Reads the "_id" column, while favorites match on "id". It returns -1 when there is no cursor
     * or the cursor cannot move to the position.
     */
    override fun getItemId(position: Int): Long {
        return if (hasStableIds() && isDataValid && mCursor != null) {
            if (mCursor!!.moveToPosition(position)) {
                val colId = mCursor!!.getColumnIndexOrThrow("_id")
                mCursor!!.getLong(colId)
            } else -1
        } else -1
    }

    /**
     * Media types other than "audio" and "video" give -1, for which onCreateViewHolder returns
     * null. The !! throws if no cursor is attached.
     */
    override fun getItemViewType(position: Int): Int {
        val cursor = getItem(position)
        val mt = mCursor!!.getString(mCursor!!.getColumnIndexOrThrow("media_type"))

        return when (mt) {
            "audio" -> TYPE_AUDIO
            "video" -> TYPE_VIDEO
            else -> -1
        }
    }

    /**
     * Returns the shared cursor itself, positioned at the row, so a later move by any other method
     * changes what the caller sees.
     */
    fun getItem(position: Int): Cursor? {
        if (isDataValid && mCursor != null) {
            mCursor!!.moveToPosition(position)
            return mCursor
        } else {
            return null
        }
    }

    /**
     * The replaced cursor is closed here, so callers must not keep using it.
     */
    fun changeCursor(cursor: Cursor) {
        val old = swapCursor(cursor)
        old?.close()
    }

    private fun swapCursor(newCursor: Cursor?): Cursor? {
        // Returning null for the same cursor keeps changeCursor from closing the cursor that is
        // still in use.
        if (newCursor === mCursor) {
            return null
        }
        val oldCursor = mCursor
        mCursor = newCursor
        if (newCursor != null) {
            isDataValid = true
            // notify the observers about the new cursor
            notifyDataSetChanged()
        } else {
            isDataValid = false
            // notify the observers about the lack of a data set
            notifyItemRangeRemoved(0, itemCount)
        }
        return oldCursor
    }

    /**
     * Returns an empty string for null. Otherwise it gives the cursor's own toString, not any row
     * content.
     */
    fun convertToString(cursor: Cursor?): CharSequence {
        if (cursor == null) {
            return ""
        }
        return cursor.toString()
    }

    /**
     * Identity mapping here. Subclasses override it to convert adapter positions to cursor rows
     * for clicks and binding.
     */
    open fun positionAdjustedForData(position: Int): Int {
        return position
    }

    companion object {
        /**
         * View type codes chosen by getItemViewType from the row's media_type: "video" maps to 2
         * and "audio" maps to 3.
         */
        val TYPE_VIDEO = 2
        val TYPE_AUDIO = 3

    }
}
