/*
 * Displays Collection models as grid cards sized to fit the screen's column count. One shared
 * callback handles clicks by posting a "collection:<code>" link on the event bus, with
 * "collection_list" as origin and the collection's title as identifier. Binding passes the
 * collection at each position, the context and this callback to CollectionViewHolder. A null list
 * shows no items.
 */
package com.torlavel.challenge.phone.collections

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import com.torlavel.challenge.R
import com.torlavel.challenge.common.model.Collection
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.HandleLinkClick

import java.util.ArrayList

class CollectionAdapter(var mData: ArrayList<Collection>?, var mContext: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var mCallback: OnItemClickedListener

    init {
        mCallback = object : OnItemClickedListener {
            override fun itemClicked(position: Int) {
                // The item is read at click time, so the position must still be valid in mData; a
                // null code turns into the text "null" inside the link.
                BusProvider.getInstance().post(HandleLinkClick("collection:${this@CollectionAdapter.mData?.get(position)?.code}", "collection_list", this@CollectionAdapter.mData?.get(position)?.title))
            }

        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val collectionView = LayoutInflater.from(parent.context)
                .inflate(R.layout.collection_grid_item, parent, false)
        val layoutParams = collectionView.layoutParams
        val screenWidth = mContext.resources.getDimensionPixelSize(R.dimen.collection_recyclerview_item_width)
        val width = getAvailableWidth()
        Log.e("Collection Adapter", "Max: $screenWidth Avail: $width")
        // With a 600px item dimension and 492px available the card gets 492px; with 700px
        // available it would get 600px.
        layoutParams.width = if (screenWidth >= width) width else screenWidth
        collectionView.layoutParams = layoutParams
        return CollectionViewHolder(collectionView)
    }

    /**
     * Same calculation as the audio grid but using collection_column_count, and likewise mContext
     * must be an Activity.
     */
    private fun getAvailableWidth(): Int {
        val metrics = DisplayMetrics()
        val wm = (mContext as Activity).windowManager
        val display = wm.defaultDisplay
        display.getMetrics(metrics)
        return (metrics.widthPixels - (2 * mContext.resources.getDimensionPixelSize(R.dimen.dp16))) / mContext.resources
                .getInteger(R.integer.collection_column_count)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_COLLECTION -> onBindViewHolder(holder as CollectionViewHolder, mData?.get(position))
        }
    }

    fun onBindViewHolder(holder: CollectionViewHolder, data: Collection?) {
        holder.bind(mContext, data, mCallback)
    }

    override fun getItemCount(): Int {
        return mData?.size ?: 0
    }

    /**
     * Ids come from the title's hash code, so two collections with equal titles get the same id; a
     * missing list, item or title yields -1.
     */
    override fun getItemId(position: Int): Long {
        return mData?.get(position)?.title?.hashCode()?.toLong() ?: -1
    }

    override fun getItemViewType(position: Int): Int {
        return TYPE_COLLECTION
    }

    fun getItem(position: Int): Collection? {
        return mData?.get(position)
    }

    companion object {
        val TYPE_COLLECTION = 2
    }

    /**
     * Receives the adapter position of a clicked card.
     */
    interface OnItemClickedListener {
        fun itemClicked(position: Int)
    }
}
