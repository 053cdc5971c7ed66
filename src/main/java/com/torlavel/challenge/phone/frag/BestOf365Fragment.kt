/*
 * Shows featured workouts whose subtype is "Episode" in a grid. onActivityCreated loads the user,
 * sets a grid layout manager in which header rows span the full width, and starts a CursorLoader
 * with a selection on featured and subtype. onLoadFinished builds a BestOf365CursorAdapter with
 * that user on the first cursor and swaps the cursor in on later loads. Between onStart and onStop
 * the fragment is registered on the Otto bus, and it opens the workout carried by each
 * GoWorkoutEvent.
 */
package com.torlavel.challenge.phone.frag

import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.torlavel.challenge.R
import com.torlavel.challenge.common.database.TorlaVelContract
import com.torlavel.challenge.common.listview.BestOf365CursorAdapter
import com.torlavel.challenge.common.listview.WorkoutCursorAdapter
import com.torlavel.challenge.common.model.User
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.GoWorkoutEvent
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.listview.LibraryCursorAdapter
import com.torlavel.challenge.phone.utils.UIUtils
import com.squareup.otto.Subscribe

class BestOf365Fragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor> {
    internal var mBestOfRV: RecyclerView? = null
    internal var mAdapter: BestOf365CursorAdapter? = null
    internal var mPrefs: SharedPreferences? = null
    internal var mUser: User? = null

    /**
     * This holds the most recent cursor delivered by the loader.
     */
    internal var mEpisodes: Cursor? = null

    companion object {
        private val LOADER_ID = 2
        val TAG = "BestOf365Fragment"

        fun newInstance(): BestOf365Fragment {
            val f = BestOf365Fragment()
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val layout = inflater!!.inflate(R.layout.fragment_best_of365, container, false)

        mBestOfRV = layout.findViewById(R.id.best_of_365_lv) as RecyclerView
        return layout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mUser = Utils.getUser(context)

        val gm = GridLayoutManager(activity,
                resources.getInteger(R.integer.library_column_count),
                GridLayoutManager.VERTICAL,
                false)

        gm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val itemType = mAdapter!!.getItemViewType(position)
                if (itemType == LibraryCursorAdapter.TYPE_HEADER) {
                    // A header takes every column, so it fills a row of its own; with
                    // library_column_count at 3, a header is 3 wide and a video is 1, giving three
                    // videos per row.
                    return resources.getInteger(R.integer.library_column_count)
                } else if (itemType == WorkoutCursorAdapter.TYPE_VIDEO) {
                    return 1
                } else {
                    return -1
                }
            }
        }

        mBestOfRV!!.layoutManager = gm
        // On first creation mAdapter is still null at this point; the adapter reaches the
        // RecyclerView in onLoadFinished.
        mBestOfRV?.adapter = mAdapter

        val selurs = HashMap<String, String>()
        // The map holds the string "true" for featured and "Episode" for subtype, and is passed to
        // Utils.buildWorkoutCursorLoaderBundle to build the loader's arguments.
        selurs["featured"] = true.toString()
        selurs.put("subtype", "Episode")
        // initLoader reuses an existing loader with this id on the activity's LoaderManager, for
        // example after a configuration change, instead of querying again.
        activity.supportLoaderManager.initLoader(LOADER_ID, Utils.buildWorkoutCursorLoaderBundle(selurs, null, null, null, null), this)
    }

    override fun onStart() {
        super.onStart()
        // Registration is limited to the started state, so workout events are handled only while
        // the fragment is visible; onStop undoes it.
        BusProvider.getInstance().register(this)
    }

    override fun onStop() {
        BusProvider.getInstance().unregister(this)
        super.onStop()
    }

    /**
     * Selection and its arguments come from the bundle, and the order is always ascending by _id.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return CursorLoader(context, TorlaVelContract.Workout.CONTENT_URI,
                TorlaVelContract.Workout.PROJECTION_ALL,
                args?.getString("bundle_selection_key"),
                args?.getStringArray("bundle_selection_args_key"),
                "_id ASC")
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        mEpisodes = data
        if (mAdapter == null) {
            mAdapter = BestOf365CursorAdapter(data, context, mUser, true, "Best of 365")
        } else {
            mAdapter!!.changeCursor(data)
        }

        // The adapter is attached on the first load, or when the RecyclerView holds a different
        // one; later loads only change the cursor.
        if (mBestOfRV!!.adapter == null || mBestOfRV!!.adapter != mAdapter) {
            mBestOfRV!!.adapter = mAdapter
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {

    }

    @Subscribe
    fun goWorkoutEvent(event: GoWorkoutEvent) {
        UIUtils.goWorkout(activity, event.workout)
    }
}
