/*
 * Adapts a workout cursor to a RecyclerView in which every row is a video workout, reusing the
 * cursor handling and binding inherited from WorkoutCursorAdapter.
 */
package com.torlavel.challenge.common.listview

import android.content.Context
import android.database.Cursor
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.torlavel.challenge.R
import com.torlavel.challenge.common.model.User

/**
 * CursorAdapter to handle video workouts
 */
public class BestOf365CursorAdapter(c: Cursor,
                                    context: Context,
                                    user: User?,
                                    scaleVertically: Boolean,
                                    origin: String?) : WorkoutCursorAdapter(c, context, user, scaleVertically, origin) {

    /**
     * Only TYPE_VIDEO gets a holder and any other type returns null; since getItemViewType always
     * gives TYPE_VIDEO, every row gets a WorkoutViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        var holder: RecyclerView.ViewHolder? = null

        if (viewType == TYPE_VIDEO) {
            var view: View
            // mScaleVertically picks the layout whose height scales; otherwise the plain grid item
            // is used.
            if (mScaleVertically) {
                view = LayoutInflater.from(parent.context).inflate(R.layout.workout_grid_item_scale_height, parent, false)
            } else {
                view = LayoutInflater.from(parent.context).inflate(R.layout.grid_item, parent, false)
            }
            holder = WorkoutViewHolder(view)
        }

        return holder
    }

    override /** binds the workout at the given position */
    fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (!isDataValid) {
            throw IllegalStateException("this should only be called when the cursor is valid")
        }
        // The cursor is moved to the row given by positionAdjustedForData before binding, and a
        // failed move throws instead of binding whatever row the cursor was on.
        if (mCursor!!.moveToPosition(positionAdjustedForData(position))) {
            if (getItemViewType(position) == TYPE_VIDEO) {
                // bind the View given the position and data
                val cursor = mCursor
                if (cursor != null) {
                    // Delegates to the inherited overload that fills the holder from the current
                    // cursor row.
                    onBindViewHolder(holder as WorkoutViewHolder, cursor)
                }
            }
        } else {
            throw IllegalStateException("couldn't move cursor to position " + position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return TYPE_VIDEO
    }
}
