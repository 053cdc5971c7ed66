/*
 * Lists favorited workouts in a grid. On each onStart it reads the favorite ids from default
 * SharedPreferences through Utils and restarts a CursorLoader over the workout content provider
 * with a bundle built from those ids. onLoadFinished toggles the empty view, creates one
 * WorkoutCursorAdapter (given the user and the "Favorites" label) on the first nonempty result,
 * and swaps in later cursors. While started, the activity is registered on the Otto bus so that
 * HandleLinkClick events reach UIUtils.handleLink.
 */
package com.torlavel.challenge.phone

import android.database.Cursor
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View

import com.torlavel.challenge.R
import com.torlavel.challenge.common.database.TorlaVelContract
import com.torlavel.challenge.common.listview.WorkoutCursorAdapter
import com.torlavel.challenge.common.model.User
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.HandleLinkClick
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.utils.UIUtils
import com.squareup.otto.Subscribe

import java.util.ArrayList

class FavoritesActivity : AppCompatActivity(), LoaderManager.LoaderCallbacks<Cursor> {

    val LOADER_ID = 2
    var mToolbar: Toolbar? = null
    internal var mAdapter: WorkoutCursorAdapter? = null
    var mUser: User? = null
    var mEmptyWrapper: View? = null
    internal var mWorkoutsRV: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)
        mToolbar = findViewById(R.id.favorites_toolbar) as Toolbar?
        setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        mUser             = Utils.getUser(this)
        mWorkoutsRV       = findViewById(R.id.favorites_rv) as RecyclerView?
        mEmptyWrapper     = findViewById(R.id.favorites_empty_wrapper)


        // This uses the _v2 column-count resource, which can be set per configuration.
        val layoutManager = GridLayoutManager(this,
                resources.getInteger(R.integer.single_collection_column_count_v2), GridLayoutManager.VERTICAL, false)

        mWorkoutsRV?.setLayoutManager(layoutManager)
    }

    override fun onStart() {
        super.onStart()
        // Restarting on each start reflects favorites added or removed on other screens while this
        // one was stopped.
        getFavoritedWorkouts()
        BusProvider.getInstance().register(this)
    }

    override fun onStop() {
        super.onStop()
        BusProvider.getInstance().unregister(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Sort order defaults to "_id ASC" unless the bundle has "bundle_order_key". The selection
        // and its args are read from their keys, and each is null when absent.
        val sortOrder = if (args != null && args.containsKey("bundle_order_key")) args.getString("bundle_order_key") else "_id ASC"
        return CursorLoader(this, TorlaVelContract.Workout.CONTENT_URI,
                TorlaVelContract.Workout.PROJECTION_ALL,
                if (args != null) args.getString("bundle_selection_key") else null,
                if (args != null) args.getStringArray("bundle_selection_args_key") else null, sortOrder)
    }

    override fun onLoadFinished(loader: Loader<Cursor>?, data: Cursor?) {
        // The adapter is built once, from the first cursor that has rows. An empty first load
        // leaves it null and shows only the empty wrapper.
        if (data != null && data.count > 0) {
            setStateEmpty(false)
            if (mAdapter == null) {
                mAdapter = WorkoutCursorAdapter(data, this, mUser, true, "Favorites")
            }

            // Reassigning only on mismatch keeps the current adapter and list state across
            // reloads.
            if (mWorkoutsRV?.adapter == null || mWorkoutsRV?.adapter != mAdapter) {
                mWorkoutsRV?.adapter = mAdapter
            }
        } else {
            setStateEmpty(true)
        }

        if (data != null) {
            // Swaps in every non-null cursor, including an empty one, so removed favorites
            // disappear from an existing adapter.
            mAdapter?.changeCursor(data)
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>?) {

    }

    private fun setStateEmpty(empty: Boolean) {
        mEmptyWrapper?.visibility = if (empty) View.VISIBLE else View.GONE
    }

    private fun getFavoritedWorkouts() {
        val favorites  = PreferenceManager.getDefaultSharedPreferences(this)
        // The favorites result is copied into an ArrayList before it is passed to the bundle
        // builder.
        val favoritedWorkouts = ArrayList(Utils.getFavorites(favorites))
        supportLoaderManager.restartLoader(LOADER_ID, Utils.buildWorkoutCursorLoaderBundleWithIds(favoritedWorkouts), this)
    }

    @Subscribe
    fun goWorkoutEvent(event: HandleLinkClick) {
        UIUtils.handleLink(this, event.link, event.origin, event.originIdentifier)
    }
}
