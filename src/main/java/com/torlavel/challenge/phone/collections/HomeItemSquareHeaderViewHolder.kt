/*
 * Shows one HomeRowItem as a square header card. The constructor looks up the title, tag, image
 * and card views once, and bind fills them each time the holder is reused. Glide loads the square
 * image URL into the image view. A tap on the card reports the holder's adapter position to the
 * listener that was passed to bind.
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

class HomeItemSquareHeaderViewHolder(var view: View) : RecyclerView.ViewHolder(view) {

    companion object {
        private const val TAG = "CollectionViewHolder"
    }

    lateinit var title: TextView
    lateinit var image: ImageView
    lateinit var tag: TextView
    lateinit var cardView: CardView

    init {
        title   = view.findViewById<TextView>(R.id.home_item_square_header_title_tv)
        image   = view.findViewById<ImageView>(R.id.home_item_square_header_iv)
        tag     = view.findViewById<TextView>(R.id.home_item_square_header_tag_tv)
        cardView = view.findViewById<CardView>(R.id.home_item_square_header_card_view)
    }

    /**
     * A null item leaves both texts empty and gives Glide a null URL. The click listener is
     * replaced on every bind, so a tap calls the callback from the latest bind.
     */
    fun bind(context: Context, item: HomeRowItem?, clickCallback: SingleCollectionAdapter.OnItemClickedListener?) {
        title.text = item?.title
        tag.text   = item?.tag

        Glide.with(context)
                .load(item?.imageUrls?.get(HomeRowItem.SQUARE_IMAGE))
                .into(image)

        cardView.setOnClickListener {
            clickCallback?.itemClicked(adapterPosition)
        }
    }
}
