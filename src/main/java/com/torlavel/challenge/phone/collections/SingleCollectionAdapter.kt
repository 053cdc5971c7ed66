/*
 * Turns a list of HomeRowItem into grid cells for one collection. Each cell is inflated with a
 * width capped at its share of the screen. It is bound with a flag saying whether the item's
 * resourceId is among the stored favorites. A click looks up the item's link and posts a
 * HandleLinkClick event on the bus, tagged with the collection title.
 */
package com.torlavel.challenge.phone.collections

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup

import com.torlavel.challenge.R
import com.torlavel.challenge.common.model.HomeRowItem
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.HandleLinkClick
import com.torlavel.challenge.common.utils.Utils

class SingleCollectionAdapter(var mData: ArrayList<HomeRowItem>?, var mContext: Context, var mCollectionTitle: String?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Favorites are read from the default shared preferences only once, when the adapter is built.
     * Later changes show up only in a new adapter.
     */
    var mFavorites: HashSet<String>? =
            Utils.getFavorites(PreferenceManager.getDefaultSharedPreferences(mContext))

    var mCallback: OnItemClickedListener = object : OnItemClickedListener {
        override fun itemClicked(position: Int) {
            // Items without a link are skipped, so nothing is posted for them.
            mData?.get(position)?.link?.let {
                BusProvider.getInstance().post(HandleLinkClick(it, "collection", mCollectionTitle))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.single_collection_grid_item, parent, false)

        val params   = view.layoutParams
        val newWidth = mContext.resources.getDimensionPixelSize(R.dimen.single_collection_item_recyclerview_width)
        val availableWidth = getAvailableWidth()

        //Set the view width to the smaller value between the available width per column and
        //the desired item width
        params.width = if (newWidth < availableWidth) newWidth else availableWidth
        view.layoutParams = params

        return CollectionItemViewHolder(view)
    }

    //Get the available width per column after subtracting the horizontal padding
    private fun getAvailableWidth(): Int {
        // mContext must be an Activity, or this cast throws.
        val displayMetrics = DisplayMetrics()
        (mContext as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)

        // For example, a 1080 px display with 48 px of dp16 padding and 3 columns gives (1080 -
        // 96) / 3 = 328 px. Integer division drops any remainder.
        return (displayMetrics.widthPixels - (2 * mContext.resources.getDimensionPixelSize(R.dimen.dp16))) /
                mContext.resources.getInteger(R.integer.single_collection_column_count)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_COLLECTION_ITEM -> onBindViewHolder((holder as CollectionItemViewHolder), mData?.get(position))
        }
    }

    fun onBindViewHolder(holder: CollectionItemViewHolder, data: HomeRowItem?) {
        // If the favorites set is null, the flag is false.
        holder.bind(mContext, data, mCallback, mFavorites?.contains(data?.resourceId) ?: false)
    }

    override fun getItemCount(): Int {
        return mData?.size ?: 0
    }

    override fun getItemId(position: Int): Long {
        // The id comes from the title's hash, so items with equal titles get the same id. A
        // missing item or title gives -1.
        return mData?.get(position)?.title?.hashCode()?.toLong() ?: -1L
    }

    override fun getItemViewType(position: Int) = TYPE_COLLECTION_ITEM

    fun getItem(position: Int): HomeRowItem? {
        return mData?.get(position)
    }

    companion object {
        val TYPE_COLLECTION_ITEM = 5
    }

    interface OnItemClickedListener {
        fun itemClicked(position: Int)
    }
}
