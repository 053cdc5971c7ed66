/*
 * Shows every stored collection in a grid. Lifecycle order matters: onCreate reads the collections
 * from the default shared preferences, onCreateView finds the RecyclerView, and onActivityCreated
 * builds the adapter and then attaches it along with the layout manager. The column count comes
 * from a resource integer, so it can change with resource qualifiers.
 */
package com.torlavel.challenge.phone.collections

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torlavel.challenge.R
import com.torlavel.challenge.common.model.Collection
import com.torlavel.challenge.common.utils.Utils
import java.util.ArrayList

class CollectionListFragment : Fragment() {
    /**
     * Filled in onCreate and handed to the adapter in buildAdapter.
     */
    var mCollections: ArrayList<Collection>? = null
    var mAdapter: CollectionAdapter? = null
    var mCollectionRv: RecyclerView? = null

    companion object {
        /**
         * The arguments bundle is empty; the fragment takes no parameters.
         */
        fun newInstance(): CollectionListFragment {
            val fragment = CollectionListFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
        }
        mCollections = Utils.getAllCollections(PreferenceManager.getDefaultSharedPreferences(activity))
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If the inflater is null, view and mCollectionRv stay null, and the later safe calls on
        // mCollectionRv do nothing.
        val view = inflater?.inflate(R.layout.fragment_collection_list, container, false)

        mCollectionRv = view?.findViewById(R.id.collection_list_rv)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The adapter must exist first, because setUpRecyclerView attaches mAdapter and its span
        // lookup queries it.
        buildAdapter()
        setUpRecyclerView()
    }

    private fun buildAdapter() {
        mAdapter = CollectionAdapter(mCollections, activity)
    }

    private fun setUpRecyclerView() {
        // Orientation 1 is vertical scrolling, and reverseLayout is false; activity!! throws if
        // the fragment is not attached.
        val layoutManager = GridLayoutManager(activity!!, resources.getInteger(R.integer.collection_column_count), 1, false)

        // Collection items take a single column; any other view type gets -1
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // mAdapter is read each time a span is requested, not when the lookup is created;
                // a null adapter yields a null type, which falls to the else branch.
                val itemViewType = mAdapter?.getItemViewType(position)
                return if (itemViewType == CollectionAdapter.TYPE_COLLECTION) 1 else -1
            }
        }

        mCollectionRv?.layoutManager = layoutManager
        mCollectionRv?.adapter = mAdapter
    }
}
