/*
 * Binds one HomeRowItem to a home-screen collection card, using its own layout ids. It sets the
 * title and tag text, loads the item's regular image with Glide, and passes taps to a
 * SingleCollectionAdapter listener as the holder's adapter position.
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

class HomeItemCollectionViewHolder(var view: View) : RecyclerView.ViewHolder(view) {

    companion object {
        private val TAG = "CollectionViewHolder"
    }

    var title = view.findViewById<TextView>(R.id.collection_home_item_title_tv)
    var image = view.findViewById<ImageView>(R.id.collection_home_item_iv)
    var tag = view.findViewById<TextView>(R.id.collection_home_item_tag_tv)
    var cardView = view.findViewById<CardView>(R.id.collection_home_item_cardview)


    fun bind(context: Context, item: HomeRowItem?, clickCallback: SingleCollectionAdapter.OnItemClickedListener?){
        title.text = item?.title
        tag.text = item?.tag
        Glide.with(context).load(item?.imageUrls?.get(HomeRowItem.REGULAR_IMAGE)).into(image)
        // The position is read when the tap happens, so it stays correct if rows move after
        // binding; a null callback makes the tap do nothing.
        cardView.setOnClickListener { clickCallback?.itemClicked(adapterPosition) }
    }
}
