/*
 * Lists workouts of type "audio" in a grid and offers a button that opens UpsellActivity.
 * onActivityCreated wires the button, starts the cursor query through the activity's LoaderManager
 * and sets up the grid's layout manager. onCreateLoader builds a CursorLoader over the workout
 * table from the bundle that getWorkouts passes in. Each finished load goes through buildItems,
 * which creates and attaches the adapter on the first cursor and swaps the cursor in on later
 * loads. The loader belongs to the activity, so onDestroy removes it explicitly.
 */
package com.torlavel.challenge.phone.frag

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.torlavel.challenge.R
import com.torlavel.challenge.common.UpsellActivity
import com.torlavel.challenge.common.database.TorlaVelContract
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.collections.AudioCursorAdapter

class AudioRoadblockFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor> {
    var mAdapter: AudioCursorAdapter? = null
    var mCollectionRV: RecyclerView? = null
    var mLearnMoreButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val layout = inflater?.inflate(R.layout.fragment_audio_roadblock, container, false)

        mLearnMoreButton = layout?.findViewById<Button>(R.id.audio_roadblock_learn_more_btn)
        mCollectionRV = layout?.findViewById<RecyclerView>(R.id.audio_roadblock_items_rv)

        return layout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mLearnMoreButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(context, UpsellActivity::class.java))
            }
        })

        getWorkouts()
        setUpRecyclerView()
    }

    fun getWorkouts() {
        val typesList = ArrayList<String>()
        typesList.add("audio")
        // restartLoader drops any loader already registered under LOADER_ID and queries again, so
        // every activity creation gets fresh rows. The id must differ from other fragments on the
        // same activity's LoaderManager.
        activity.supportLoaderManager.restartLoader(LOADER_ID, Utils.buildWorkoutCursorLoaderBundle(null, null, null, typesList, "audio"), this)
    }

    private fun setUpRecyclerView() {
        val lm = GridLayoutManager(activity!!, resources.getInteger(R.integer.single_collection_column_count), GridLayoutManager.VERTICAL, false)
        mCollectionRV?.setLayoutManager(lm)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // The default sort is ascending by _id unless the bundle carries "bundle_order_key". A
        // missing selection key gives a null selection, which the content resolver treats as no
        // filter.
        var order = "_id ASC"
        if(args != null && args.containsKey("bundle_order_key")){
            order = args.getString("bundle_order_key")
        }
        return CursorLoader(context, TorlaVelContract.Workout.CONTENT_URI,
                TorlaVelContract.Workout.PROJECTION_ALL,
                args?.getString("bundle_selection_key"),
                args?.getStringArray("bundle_selection_args_key"),
                order)
    }

    override fun onLoadFinished(loader: Loader<Cursor>?, data: Cursor?) {
        // This moves the cursor to its first row before it is handed on; on an empty cursor the
        // move fails, but the cursor is still passed to buildItems.
        data?.moveToFirst()
        buildItems(data)
    }

    override fun onLoaderReset(loader: Loader<Cursor>?) {
    }

    override fun onDestroy() {
        // Destroying the loader here keeps the activity-owned loader from calling back into this
        // fragment once it is gone.
        activity?.supportLoaderManager?.destroyLoader(LOADER_ID)
        super.onDestroy()
    }

    /**
     * A null cursor is ignored. The first cursor creates the adapter and attaches it to the
     * RecyclerView, and later cursors reach the same adapter through changeCursor.
     */
    fun buildItems(cursor: Cursor?) {
        if (cursor != null) {
            if (mAdapter == null) {
                mAdapter = AudioCursorAdapter(cursor, context, "roadblock", null)
                mCollectionRV?.adapter = mAdapter
            } else {
                mAdapter?.changeCursor(cursor)
            }
        }
    }

    companion object {
        private val LOADER_ID: Int = 1

        fun newInstance(): AudioRoadblockFragment {
            val fragment = AudioRoadblockFragment()
            val args = Bundle()
            fragment.setArguments(args)
            return fragment
        }
    }
}
