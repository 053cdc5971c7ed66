/*
 * Shows workout rows from a database cursor as grid items, flagging each row whose id is in the
 * saved favorites. The constructor reads the favorites from default shared preferences once and
 * builds a click callback that moves the cursor to the clicked row, reads its id column and posts
 * a "workout:<id>" link with the adapter's origin values on the event bus. Binding, clicks and
 * getItem all reposition the same cursor before reading it, so its position is shared state.
 * changeCursor installs a new cursor and closes the one it replaces.
 */
package com.torlavel.challenge.phone.collections

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup

import com.torlavel.challenge.R
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.HandleLinkClick
import com.torlavel.challenge.common.utils.Utils

class AudioCursorAdapter(var mData: Cursor?, var mContext: Context, var mOrigin:String?, var mOriginIdentifier:String?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var mFavorites:HashSet<String>? = null
    var mCallback: SingleCollectionAdapter.OnItemClickedListener

    init {
        // Favorites are read only here, so changes to the stored set show up only in a newly built
        // adapter.
        mFavorites = Utils.getFavorites(PreferenceManager.getDefaultSharedPreferences(mContext))
        mCallback = object: SingleCollectionAdapter.OnItemClickedListener {
            override fun itemClicked(position: Int) {
                this@AudioCursorAdapter.mData?.moveToPosition(position)
                this@AudioCursorAdapter.mData?.let {
                    val id = it.getString(it.getColumnIndex("id"))
                    val link = "workout:$id"
                    BusProvider.getInstance().post(HandleLinkClick(link, this@AudioCursorAdapter.mOrigin, this@AudioCursorAdapter.mOriginIdentifier))
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.single_collection_grid_item, parent, false)
        val layoutParams = view.layoutParams
        // The item width is the smaller of this dimension resource and the per-column share of the
        // screen.
        val screenWidth = mContext.resources.getDimensionPixelSize(R.dimen.single_collection_item_recyclerview_width)
        val width = getAvailableWidth()
        layoutParams.width = if (screenWidth >= width) width else screenWidth
        view.layoutParams = layoutParams
        return CollectionItemViewHolder(view)
    }

    /**
     * Subtracts twice the dp16 dimension from the display width and divides by the column count;
     * with 1080px, dp16 of 48px and 2 columns the result is (1080 - 96) / 2 = 492px. mContext must
     * be an Activity, or the cast throws.
     */
    private fun getAvailableWidth(): Int {
        val metrics = DisplayMetrics()
        val wm = (mContext as Activity).windowManager
        val display = wm.defaultDisplay
        display.getMetrics(metrics)
        return (metrics.widthPixels - (2 * mContext.resources.getDimensionPixelSize(R.dimen.dp16))) / mContext.resources
                .getInteger(R.integer.single_collection_column_count)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cursor is moved first so the typed overload reads the row for this position.
        mData?.moveToPosition(position)
        when (getItemViewType(position)) {
            TYPE_COLLECTION_ITEM -> onBindViewHolder(holder as CollectionItemViewHolder, mData)
        }
    }

    fun onBindViewHolder(holder: CollectionItemViewHolder, data: Cursor?) {
        // The favorite flag is true only when this row's id is in the favorites set; a null set
        // gives false.
        holder.bind(mContext, data, mCallback, mFavorites?.contains(data?.getString(data.getColumnIndex("id"))) ?: false)
    }

    override fun getItemCount(): Int {
        return mData?.count ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        return TYPE_COLLECTION_ITEM
    }

    /**
     * Returns the adapter's own cursor moved to the row, so any later move by the adapter changes
     * what the caller reads.
     */
    fun getItem(position: Int): Cursor? {
        mData?.moveToPosition(position)
        return mData
    }

    /**
     * Returns null when the same cursor is passed again, so changeCursor never closes the cursor
     * still in use; otherwise it hands back the previous cursor for the caller to close.
     */
    private fun swapCursor(newCursor: Cursor?): Cursor? {
        if (newCursor === mData) {
            return null
        }

        val oldCursor = mData
        mData = newCursor
        if (newCursor != null) {
            notifyDataSetChanged()
        } else {
            notifyItemRangeRemoved(0, itemCount)
        }

        return oldCursor
    }

    fun changeCursor(cursor: Cursor) {
        val oldCursor = swapCursor(cursor)
        if (oldCursor != null) {
            oldCursor.close()
        }
    }

    companion object {
        val TYPE_COLLECTION_ITEM = 5
    }
}
