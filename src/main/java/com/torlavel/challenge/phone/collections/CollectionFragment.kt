/*
 * Hosts one child fragment in collection_container, chosen from the user's entitlements and the
 * ids it was created with. newInstance stores the ids in the arguments only when at least one is
 * given, onCreate reads them back, and onActivityCreated makes the choice afterwards: without the
 * "audio" entitlement a roadblock is shown, with exactly one id a single collection, and otherwise
 * the list of collections. Each choice replaces whatever child the container held.
 */
package com.torlavel.challenge.phone.collections

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.torlavel.challenge.R
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.frag.AudioRoadblockFragment

import java.util.ArrayList

class CollectionFragment: Fragment() {

    var mIds: ArrayList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // Without the key mIds stays null, which later leads to the list of collections.
        if (args != null && args.containsKey(ID_KEY)) {
            mIds = args.getStringArrayList(ID_KEY)
        }
    }
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_collection2, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A null user or null entitlements count as not entitled, so the roadblock is shown.
        val user = Utils.getUser((activity as Context))
        val entitlements = user?.entitlements
        if (entitlements?.contains("audio") ?: false) {
            // Two or more ids, like none, fall through to the full list.
            if (mIds != null && mIds?.size == 1) {
                buildCollection(mIds?.get(0))
            } else {
                buildListOfCollections()
            }
        } else {
            buildAudioRoadblock()
        }
    }

    private fun buildListOfCollections() {
        childFragmentManager.beginTransaction().replace(R.id.collection_container, CollectionListFragment.newInstance()).commit()
    }

    @Suppress("SameParameterValue")
    private fun buildCollection(code: String?) {
        childFragmentManager.beginTransaction().replace(R.id.collection_container, SingleCollectionFragment.newInstance(code)).commit()
    }

    private fun buildAudioRoadblock() {
        childFragmentManager.beginTransaction().replace(R.id.collection_container, AudioRoadblockFragment.newInstance()).commit()
    }


    companion object {
        val ID_KEY = "id_key"
        fun newInstance(vararg ids: String?): CollectionFragment {
            val fragment = CollectionFragment()
            val bundle = Bundle()
            val idList = ArrayList<String?>()
            // Null ids are kept in the list just as they were passed.
            idList.addAll(ids)
            if (ids.isNotEmpty()) {
                bundle.putStringArrayList(ID_KEY, idList)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

}
