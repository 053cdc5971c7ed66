/*
 * Binds one Collection to a grid card: it sets the title, loads the collection's regular-size
 * image with Glide, and reports taps as the holder's adapter position. Views are looked up once
 * when the holder is constructed.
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
import com.torlavel.challenge.common.model.Collection

class CollectionViewHolder(var view: View) : RecyclerView.ViewHolder(view) {

    companion object {
        private val TAG = CollectionViewHolder::class.java.simpleName
    }

    var title = view.findViewById<TextView>(R.id.collection_item_title_tv)
    var image = view.findViewById<ImageView>(R.id.collection_item_iv)
    var tag = view.findViewById<TextView>(R.id.collection_item_tag_tv)
    var cardView = view.findViewById<CardView>(R.id.collection_item_card)


    fun bind(context: Context, collection: Collection?, clickCallback: CollectionAdapter.OnItemClickedListener?){
        title.text = collection?.title
        // Collection.IMAGE_REGULAR selects which of the collection's images is loaded.
        Glide.with(context).load(collection?.images?.get(Collection.IMAGE_REGULAR)).into(image)
        // Each bind replaces the card's previous listener, so a recycled holder never reports to
        // an old callback.
        cardView.setOnClickListener { clickCallback?.itemClicked(adapterPosition) }
    }
}
