/*
 * Shows workout videos from the content provider in a grid and runs a new query whenever the
 * filter or the sort order changes. The filter can come in as Gson JSON in the arguments, or later
 * as a FilterEvent on the bus. The sort order comes as a LibraryOrderSelectionEvent. Both lead to
 * doFilter, which builds a loader bundle and restarts the one loader. onLoadFinished then puts the
 * new cursor into a single adapter and posts the row count. The fragment is registered on the bus
 * only from onResume to onPause, so it gets events only while resumed.
 */
package com.torlavel.challenge.phone.frag

import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.torlavel.challenge.R
import com.torlavel.challenge.common.database.TorlaVelContract
import com.torlavel.challenge.common.listview.WorkoutCursorAdapter
import com.torlavel.challenge.common.model.User
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.FilterEvent
import com.torlavel.challenge.common.otto.GoWorkoutEvent
import com.torlavel.challenge.common.otto.LibraryOrderSelectionEvent
import com.torlavel.challenge.common.otto.LibraryWorkoutVideosLoadedEvent
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.listview.LibraryCursorAdapter
import com.torlavel.challenge.phone.otto.ShowFilterDialogEvent
import com.torlavel.challenge.phone.utils.UIUtils
import com.google.gson.Gson
import com.squareup.otto.Subscribe

import java.util.ArrayList

internal class LibraryFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor> {

    private var mLayoutManager: GridLayoutManager? = null

    private var mPrefs: SharedPreferences? = null
    private var mUser: User? = null

    internal var mWorkoutsRV: RecyclerView? = null

    internal var noResultsTv: AppCompatTextView? = null

    internal var mAdapter: LibraryCursorAdapter? = null

    private var mFilter: FilterEvent? = null
    private var mSortOrder: LibraryOrderSelectionEvent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null && args.containsKey(FILTER_EVENT_KEY)) {
            // Rebuilds the filter from the JSON that newInstance wrote. With no such argument,
            // mFilter stays null and the first query has no filter.
            mFilter = Gson().fromJson(args.getString(FILTER_EVENT_KEY), FilterEvent::class.java)
        }

        mPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // The user is read once here and handed to the adapter when the adapter is created.
        mUser = Utils.getUser(mPrefs)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View? = inflater?.inflate(R.layout.fragment_library, container, false)
        mWorkoutsRV = view?.findViewById(R.id.library_workout_rv) as RecyclerView
        noResultsTv = view?.findViewById(R.id.library_no_results_tv) as AppCompatTextView

        setHasOptionsMenu(true)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mLayoutManager = GridLayoutManager(activity,
                resources.getInteger(R.integer.single_collection_column_count_v2),
                GridLayoutManager.VERTICAL, false)
        // Header rows take the whole row and video rows take one cell. The grid asks for span
        // sizes only when it has items, and items come only after onLoadFinished has attached
        // mAdapter, so the !! has an adapter to read.
        mLayoutManager?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {

                val type = mAdapter!!.getItemViewType(position)

                if (type == LibraryCursorAdapter.TYPE_HEADER)
                    return mLayoutManager!!.spanCount
                return if (type == WorkoutCursorAdapter.TYPE_VIDEO) 1 else -1
            }
        }
        mWorkoutsRV?.layoutManager = mLayoutManager

        // The first query starts only after the layout manager is attached, so the grid is ready
        // when the adapter arrives.
        doFilter()
    }

    override fun onResume() {
        super.onResume()
        BusProvider.getInstance().register(this)
        if (mAdapter != null) {
            // Redraws the rows from the current cursor when the screen comes back, without running
            // a new query.
            mAdapter!!.notifyDataSetChanged()
        }
    }

    override fun onPause() {
        super.onPause()
        BusProvider.getInstance().unregister(this)
    }

    /**
     * Reads the sort order, selection and selection args from the bundle passed to restartLoader.
     * With no sort key, rows come back in _id ascending order.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val order: String
        if (args != null && args.containsKey("bundle_order_key")) {
            order = args.getString("bundle_order_key")
        } else {
            order = "_id ASC"
        }
        return CursorLoader(context, TorlaVelContract.Workout.CONTENT_URI,
                TorlaVelContract.Workout.PROJECTION_ALL,
                args?.getString("bundle_selection_key"),
                args?.getStringArray("bundle_selection_args_key"), order)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        if (data?.count ?: 0  > 0) {
            noResultsTv?.visibility = View.GONE
        } else {
            noResultsTv?.visibility = View.VISIBLE
        }
        // A null cursor stops here. The old adapter and its old cursor stay in place, and no count
        // event is posted.
        if (data == null) {
            return
        }
        // The adapter is built only once, from the first cursor. Later loads swap their cursor
        // into the same instance.
        if (mAdapter == null) {
            mAdapter = LibraryCursorAdapter(data, context, mUser, true)
        } else {
            mAdapter?.changeCursor(data)
        }
        // Sets the adapter only when it differs from the current one, so a reload does not reset
        // the list.
        if (mWorkoutsRV?.adapter == null || mWorkoutsRV?.adapter != mAdapter) {
            mWorkoutsRV?.adapter = mAdapter
        }
        BusProvider.getInstance().post(LibraryWorkoutVideosLoadedEvent(data.count))
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {}

    /**
     * Reuses a dialog already held under the tag. In that case the dialog keeps whatever filter it
     * was created with, not the current mFilter.
     */
    private fun showFilterFragment() {
        val fm = activity.supportFragmentManager
        var filterDialog: FilterDialogFragment? = fm.findFragmentByTag(FILTER_FRAG_TAG) as FilterDialogFragment?
        if (filterDialog == null) {
            filterDialog = FilterDialogFragment.newInstance(mFilter)
        }
        filterDialog?.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FilterDialog)
        filterDialog?.show(fm, FILTER_FRAG_TAG)
    }

    /**
     * listening for filter options results
     */
    @Subscribe
    fun onFilterEvent(event: FilterEvent) {
        // Replaces the whole filter object. doFilter may then add keys to its queryFields map.
        mFilter = event
        doFilter()
    }

    /**
     * listening for requests to show the filter dialog
     */
    @Subscribe
    fun onFilterEvent(event: ShowFilterDialogEvent) {
        // This shares its name with the FilterEvent handler. Otto dispatches by parameter type, so
        // each overload gets only its own event type.
        showFilterFragment()
    }

    @Subscribe
    fun onSortEvent(event: LibraryOrderSelectionEvent) {
        // Keeps the current filter and runs the query again with the new order.
        mSortOrder = event
        doFilter()
    }

    /**
     * Build and start the loader.
     */
    private fun doFilter() {
        var allowedWorkoutCodes: ArrayList<String>? = null
        // program_id decides the extra constraints. A value above 0 limits results to the cached
        // track's workout codes. A value of 0 or -1 adds subtype Episode. A value of -2 also adds
        // featured "true". A value below -2 adds nothing.
        if (mFilter != null && mFilter!!.queryFields != null &&
                mFilter!!.queryFields.containsKey("program_id") &&
                Integer.parseInt(mFilter!!.queryFields["program_id"]) >= -2) {
            if (Integer.parseInt(mFilter!!.queryFields["program_id"]) > 0) {
                //program_id of 0 (and -1 "all") defer to the user's filter selections only
                //get workout codes in this program because that's all that can be returned for program_id
                val trackId = Integer.parseInt(mFilter!!.queryFields["program_id"])
                val track = Utils.getTrackFromTrackId(mPrefs, trackId)
                allowedWorkoutCodes = track!!.workoutVideoCodes
            } else {
                if (Integer.parseInt(mFilter!!.queryFields["program_id"]) == -2) {
                    // This writes straight into mFilter's map. The added keys stay in mFilter for
                    // later queries and for the filter dialog.
                    mFilter!!.queryFields["featured"] = java.lang.Boolean.TRUE.toString()
                }

                //remove all screen items because it's across all shows now
                mFilter!!.queryFields["subtype"] = "Episode"
            }
        }

        // This is null until the first sort event arrives.
        val order = if (mSortOrder != null) mSortOrder!!.order else null
        val typesToInclude = ArrayList<String>()
        typesToInclude.add("video")//only include videos on this screen
        // The filter counts as active when there is more than one query field or any allowed code.
        // For example, a filter holding only program_id "0" gains subtype, which makes two fields,
        // so it is active. On the first call mAdapter is still null, so nothing is set.
        mAdapter?.setIsFilterActive((mFilter != null && mFilter!!.queryFields != null && mFilter!!.queryFields.size > 1) ||
                allowedWorkoutCodes != null && allowedWorkoutCodes.size > 0)
        // Restarting with the same ID drops the previous query. onCreateLoader then gets the new
        // bundle.
        loaderManager.restartLoader(LOADER_ID,
                Utils.buildWorkoutCursorLoaderBundle(mFilter?.queryFields, allowedWorkoutCodes, order,
                        typesToInclude, null), this)
    }

    @Subscribe
    fun goWorkoutEvent(event: GoWorkoutEvent) {
        // Opens the workout screen for the tapped workout. This runs only while the fragment is
        // resumed and registered on the bus.
        UIUtils.goWorkout(activity, event.workout)
    }

    companion object {
        private const val TAG = "LibraryFragment"
        private val LOADER_ID = 1

        private val FILTER_FRAG_TAG = "filter_dialog_frag"
        /**
         * The same key is used to write the filter in newInstance and to read it in onCreate.
         */
        private val FILTER_EVENT_KEY = "filter_event_key"

        /**
         * Creates a new instance of this class
         * @param filterEvent the filter options
         * @return an instantiated class
         */
        fun newInstance(filterEvent: FilterEvent?): LibraryFragment {
            val fragment = LibraryFragment()
            // With no filter, no arguments are set at all.
            if (filterEvent != null) {
                val args = Bundle()
                args.putString(FILTER_EVENT_KEY, Gson().toJson(filterEvent))
                fragment.arguments = args
            }
            return fragment
        }
    }
}
