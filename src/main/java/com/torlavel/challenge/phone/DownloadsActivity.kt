/*
 * Lists downloaded workouts in a grid. Each onStart fetches the downloaded workout ids from Utils,
 * turns them into a loader bundle and restarts a CursorLoader over the workout content provider.
 * onLoadFinished shows or hides the empty view, creates one AudioCursorAdapter the first time
 * there are rows, and swaps in each new cursor. The activity is registered on the Otto bus only
 * while started, so that link clicks from the grid go to UIUtils.handleLink.
 */
package com.torlavel.challenge.phone

import android.database.Cursor
import android.os.Bundle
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
import com.torlavel.challenge.common.model.User
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.HandleLinkClick
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.collections.AudioCursorAdapter
import com.torlavel.challenge.phone.utils.UIUtils
import com.squareup.otto.Subscribe

class DownloadsActivity : AppCompatActivity(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * restartLoader with this id drops any earlier loader under the same id in this activity's
     * loader manager.
     */
    val LOADER_ID = 2
    var mToolbar: Toolbar? = null
    internal var mAdapter: AudioCursorAdapter? = null
    var mUser: User? = null
    var mEmptyWrapper: View? = null
    internal var mWorkoutsRV: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloads)
        mToolbar = findViewById(R.id.downloads_toolbar) as Toolbar?
        setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        mUser             = Utils.getUser(this)
        mWorkoutsRV       = findViewById(R.id.downloads_rv) as RecyclerView?
        mEmptyWrapper     = findViewById(R.id.downloads_empty_wrapper)


        // The column count comes from an integer resource, so it can differ by configuration.
        val layoutManager = GridLayoutManager(this,
                resources.getInteger(R.integer.single_collection_column_count), GridLayoutManager.VERTICAL, false)

        mWorkoutsRV?.setLayoutManager(layoutManager)
    }

    override fun onStart() {
        super.onStart()
        // Reloading on every start picks up downloads that changed while the activity was stopped.
        getDownloadedWorkouts()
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
        // Reads the sort order, selection and selection args from the bundle keys. A missing sort
        // key falls back to "_id ASC". A null bundle gives a query with no selection.
        var sortOrder = if (args != null && args.containsKey("bundle_order_key")) args.getString("bundle_order_key") else "_id ASC"
        return CursorLoader(this, TorlaVelContract.Workout.CONTENT_URI,
                TorlaVelContract.Workout.PROJECTION_ALL,
                if (args != null) args.getString("bundle_selection_key") else null,
                if (args != null) args.getStringArray("bundle_selection_args_key") else null, sortOrder)
    }

    override fun onLoadFinished(loader: Loader<Cursor>?, data: Cursor?) {
        // First load with 0 rows: the empty view shows and no adapter exists yet. A later load
        // with 3 rows: the adapter is created from that cursor, attached, and the empty view is
        // hidden.
        if (data != null && data.getCount() > 0) {
            setStateEmpty(false)
            if (mAdapter == null) {
                mAdapter = AudioCursorAdapter(data, this, "downloads", null)
            }

            // Setting the adapter only when it is missing or different avoids resetting the list
            // on each reload.
            if (mWorkoutsRV?.getAdapter() == null || mWorkoutsRV?.getAdapter() != mAdapter) {
                mWorkoutsRV?.setAdapter(mAdapter)
            }
        } else {
            setStateEmpty(true)
        }

        if (data != null) {
            // Runs for empty results too, so an existing adapter drops stale rows when the cursor
            // is empty.
            mAdapter?.changeCursor(data)
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>?) {

    }

    private fun setStateEmpty(empty: Boolean) {
        // Only the empty wrapper is toggled. The RecyclerView's own visibility is left unchanged.
        mEmptyWrapper?.setVisibility(if (empty) View.VISIBLE else View.GONE)
    }

    private fun getDownloadedWorkouts() {
        val downloadedWorkouts = Utils.getDownloadedWorkoutIds(this)
        supportLoaderManager.restartLoader(LOADER_ID, Utils.buildWorkoutCursorLoaderBundleWithIds(downloadedWorkouts), this)
    }

    @Subscribe
    fun handleLinkClick(click: HandleLinkClick) {
        UIUtils.handleLink(this, click.link, click.origin, click.originIdentifier)
    }
}
