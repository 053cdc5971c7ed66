/*
 * Shows one collection as a header image, a title and a grid of its items. onCreate looks the
 * collection up with Utils.getCollectionByCodeOrId, using the code passed through newInstance and
 * the default shared preferences. onCreateView keeps references to the three views, and
 * onActivityCreated fills the header and title from the collection. onStart then builds an adapter
 * and attaches it to the grid. Each later step reads mCollection through safe calls, so if no code
 * was passed it stays null and those steps get null.
 */
package com.torlavel.challenge.phone.collections

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.preference.PreferenceManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.torlavel.challenge.R
import com.torlavel.challenge.common.model.Collection
import com.torlavel.challenge.common.utils.Utils

class SingleCollectionFragment : Fragment() {
    internal var mCollection: Collection? = null
    internal var mCollectionRV: RecyclerView? = null
    internal var mAdapter: SingleCollectionAdapter? = null
    internal var mTopIV: ImageView? = null
    internal var mTitleTV: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // newInstance always sets an arguments bundle, but the key is present only when a non-null
        // code was given; without it mCollection stays null.
        if (arguments != null && arguments.containsKey(COLLECTION_CODE_KEY)) {
            val code = arguments.getString(COLLECTION_CODE_KEY)
            mCollection = Utils.getCollectionByCodeOrId(
                    PreferenceManager.getDefaultSharedPreferences(activity), code)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val layout = inflater?.inflate(R.layout.fragment_single_collection, container, false)

        mTopIV = layout?.findViewById<ImageView>(R.id.collection_header_iv)
        mTitleTV = layout?.findViewById<TextView>(R.id.single_collection_title_tv)
        mCollectionRV = layout?.findViewById<RecyclerView>(R.id.single_collection_items_rv)

        return layout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Glide
                .with(activity)
                ?.load(mCollection?.images?.get(resources.getString(R.string.collection_header_image_name)))
                ?.into(mTopIV)
        mTitleTV?.text = mCollection?.title
    }

    override fun onStart() {
        super.onStart()
        // onStart runs each time the fragment becomes visible again, so a fresh adapter is built
        // every time; buildItems must come first because setUpRecyclerView hands mAdapter to the
        // RecyclerView.
        buildItems()
        setUpRecyclerView()
    }

    private fun setUpRecyclerView() {
        // The column count comes from an integer resource, so it can differ per device
        // configuration without code changes.
        val lm = GridLayoutManager(activity!!, resources.getInteger(R.integer.single_collection_column_count), GridLayoutManager.VERTICAL, false)
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                if (mAdapter?.getItemViewType(position) == SingleCollectionAdapter.TYPE_COLLECTION_ITEM) {
                    return 1
                } else {
                    return 0
                }
            }
        }
        mCollectionRV?.setLayoutManager(lm)
        mCollectionRV?.setAdapter(mAdapter)
    }

    fun buildItems() {
        mAdapter = SingleCollectionAdapter(mCollection?.items, activity, mCollection?.title)
    }

    companion object {
        internal val COLLECTION_CODE_KEY = "collection_code_key"

        /**
         * Passing a null code leaves the bundle empty, so onCreate skips the lookup.
         */
        fun newInstance(collectionCode: String?): SingleCollectionFragment {
            val fragment = SingleCollectionFragment()
            val args = Bundle()
            if (collectionCode != null) {
                args.putString(COLLECTION_CODE_KEY, collectionCode)
            }
            fragment.setArguments(args)
            return fragment
        }
    }
}
