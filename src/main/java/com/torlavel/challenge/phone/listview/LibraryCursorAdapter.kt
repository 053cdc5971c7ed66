/*
 * Shows a cursor-backed library list with a header row at position 0 followed by one workout row
 * per cursor row. Position 0 maps to TYPE_HEADER and later positions to the inherited video type,
 * and data positions are shifted down by one through positionAdjustedForData before the cursor is
 * moved. The header's sort spinner reports choices through mSelectedCallback, which only stores
 * the position, and setIsFilterActive stores the filter flag and refreshes every row, so the
 * header receives both values on its next bind.
 */
package com.torlavel.challenge.phone.listview

import android.content.Context
import android.database.Cursor
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.torlavel.challenge.R
import com.torlavel.challenge.common.listview.LibraryHeaderViewHolder
import com.torlavel.challenge.common.listview.WorkoutCursorAdapter
import com.torlavel.challenge.common.listview.WorkoutViewHolder
import com.torlavel.challenge.common.model.User

class LibraryCursorAdapter(c: Cursor, context: Context, user: User?, scaleVertically: Boolean) : WorkoutCursorAdapter(c, context, user, scaleVertically, "Library") {
    /**
     * Both values are kept across rebinds and passed to the header each time it is bound.
     */
    private var mSortSpinnerposition = 0
    private var mIsFilterActive = false
    internal var mSelectedCallback: OnItemSelectedListener = object : OnItemSelectedListener {
        override fun itemSelected(position: Int) {
            mSortSpinnerposition = position
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        if (viewType == TYPE_HEADER) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.library_header_view_holder, parent, false)
            return LibraryHeaderViewHolder(view, mSelectedCallback, mContext)
        } else if (viewType == WorkoutCursorAdapter.TYPE_VIDEO) {
            return super.onCreateViewHolder(parent, viewType)
        }
        // Any view type other than the header and video types gets no holder.
        return null
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (!isDataValid) {
            throw IllegalStateException("this should only be called when the cursor is valid")
        }
        // The header has no cursor row, so the cursor moves only for data rows; position 3, for
        // example, moves to cursor row 2.
        if (position > 0) {
            if (!mCursor!!.moveToPosition(positionAdjustedForData(position))) {
                throw IllegalStateException("couldn't move cursor to position " + position)
            }
        }
        val type = getItemViewType(position)
        if (type == TYPE_HEADER) {
            (holder as LibraryHeaderViewHolder).bind(mContext, mIsFilterActive, mSortSpinnerposition)
        } else if (type == WorkoutCursorAdapter.TYPE_VIDEO) {
            if (mCursor != null) {
                onBindViewHolder(holder as WorkoutViewHolder, mCursor!!)
            }
        }
    }

    override fun getItemCount(): Int {
        // The header row plus one row per cursor row; zero whenever the cursor is missing or invalid.
        return if (isDataValid && mCursor != null) (mCursor?.count ?: 0) + 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        return if (position > 0) WorkoutCursorAdapter.TYPE_VIDEO else TYPE_HEADER
    }

    fun setIsFilterActive(isActive: Boolean) {
        mIsFilterActive = isActive
        // Refreshes every row so the header is rebound with the new filter flag.
        notifyDataSetChanged()
    }

    // The first row is the header, so data rows are shifted by one
    override fun positionAdjustedForData(position: Int): Int {
        return position - 1
    }

    companion object {
        val TYPE_HEADER = 1
    }

    interface OnItemSelectedListener {
        fun itemSelected(position: Int)
    }
}
