/*
 * Shows one HomeRowItem as a track card with a title, up to two labels, a following marker and the
 * regular-size image. The views are looked up once in the constructor, and bind fills them again
 * for each position. The caller decides whether the item counts as followed. A tap on the card
 * passes the holder's current adapter position to the listener.
 */
package com.torlavel.challenge.phone.collections

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.torlavel.challenge.R
import com.torlavel.challenge.common.model.HomeRowItem

class HomeItemTrackViewHolder(var view: View) : RecyclerView.ViewHolder(view) {

    companion object {
        private const val TAG = "CollectionViewHolder"
    }

    lateinit var title: TextView
    lateinit var image: ImageView
    lateinit var following: TextView
    lateinit var labelOne : TextView
    lateinit var labelTwo : TextView
    lateinit var cardView : CardView

    init {
        title       = view.findViewById<TextView>(R.id.track_home_item_title_tv)
        image       = view.findViewById<ImageView>(R.id.track_home_item_iv)
        following   = view.findViewById<TextView>(R.id.track_home_item_following_tv)
        labelOne    = view.findViewById<TextView>(R.id.track_home_item_label_one_tv)
        labelTwo    = view.findViewById<TextView>(R.id.track_home_item_label_two_tv)
        cardView    = view.findViewById<CardView>(R.id.track_home_item_cardview)
    }

    fun bind(context: Context, item: HomeRowItem?, clickCallback: SingleCollectionAdapter.OnItemClickedListener?, isFollowing: Boolean) {
        title.text      = item?.title
        // getOrNull stops short or missing label lists from throwing. With only one label,
        // labelTwo gets null and shows empty text.
        labelOne.text  = item?.labels?.getOrNull(0)
        labelTwo.text  = item?.labels?.getOrNull(1)

        // Visibility is set in both branches because the holder is reused. Otherwise it would keep
        // the following state of the previous item.
        if (isFollowing)
            following.visibility = View.VISIBLE
        else following.visibility = View.GONE

        Glide.with(context)
                .load(item?.imageUrls?.get(HomeRowItem.REGULAR_IMAGE))
                .into(image)

        cardView.setOnClickListener {
            clickCallback?.itemClicked(adapterPosition)
        }
    }
}
