/*
 * Shows one workout in a player screen. onCreate reads the origin, the workout (as JSON or as an
 * id) and the entitlements from the intent extras. When only an id is given, a cursor loader reads
 * that workout row, and onLoadFinished fills mWorkout and mEntitlements. buildWorkoutDetails adds
 * DB365UnifiedFragment once the workout and entitlements are both known and no fragment is
 * attached. Between onStart and onStop the activity is on the Otto bus, where events switch full
 * screen and toolbar visibility, and setFullScreenState posts VisibilityChangedEvent back. A
 * favorite menu item mirrors a set read from shared preferences; tapping it calls the server to
 * add or remove, and a lock flag blocks overlapping requests.
 */
package com.torlavel.challenge.phone

import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.content.SharedPreferences

import com.torlavel.challenge.BuildConfig
import com.torlavel.challenge.R
import com.torlavel.challenge.common.api.TorlaVel
import com.torlavel.challenge.common.database.TorlaVelContract
import com.torlavel.challenge.common.model.User
import com.torlavel.challenge.common.model.Workout
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.ShouldBeFullscreenEvent
import com.torlavel.challenge.common.otto.UpdateControlersVisibilityEvent
import com.torlavel.challenge.common.otto.VisibilityChangedEvent
import com.torlavel.challenge.common.utils.Constants
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.frag.DB365UnifiedFragment
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.otto.Subscribe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements LoaderCallbacks so the id-only launch path can read the workout from the content
 * provider.
 */
class EpisodeUnifiedActivity : AppCompatActivity(), LoaderManager.LoaderCallbacks<Cursor> {

    private val TAG = EpisodeUnifiedActivity::class.java.simpleName

    /**
     * Null until it is parsed from the JSON extra or built from the loaded cursor row; no fragment
     * is added while it is null.
     */
    internal var mWorkout: Workout? = null
    /**
     * Comes from the entitlements extra on the JSON path, or from the loaded workout's
     * entitlementsRequired on the id path.
     */
    internal var mEntitlements: HashSet<String>? = null
    /**
     * Set before an add or remove request starts and cleared on both response and failure, so taps
     * made while a request is pending are dropped.
     */
    private var mIsFavoriteActionLocked: Boolean = false
    /**
     * Null until updateFavoritesState reads it from preferences; a successful server call changes
     * it in place before it is persisted.
     */
    internal var mFavoritedWorkouts: HashSet<String>? = null
    internal var mContainer: FrameLayout? = null

    /**
     * Id given to the favorite item in onCreateOptionsMenu and matched again in
     * onOptionsItemSelected.
     */
    private val MENU_ITEM_FAVORITE_ID = 1
    /**
     * Assigned in onStart only when the flavor is "play"; in other flavors it stays unassigned.
     */
    private lateinit var mCastContext: CastContext
    /**
     * Looked up by tag in onCreate, so a fragment restored after recreation is reused instead of a
     * second one being added.
     */
    internal var m365Fragment: DB365UnifiedFragment? = null
    internal var mToolbar: Toolbar? = null
    internal var mUser: User? = null
    internal var mPrefs: SharedPreferences? = null
    internal var mFavoriteMenuItem: MenuItem? = null
    internal var mMiniControllerStub: ViewStub? = null
    private lateinit var mediaRouteMenuItem: MenuItem

    internal var mOrigin: String? = null
    internal var mOriginIdentifier: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_best_of_365_player_container)
        mMiniControllerStub = findViewById(R.id.cast_mini_controller) as ViewStub?
        mContainer = findViewById(R.id.best_of_365_container) as FrameLayout
        setUpToolbar()
        // Each extra is optional, and its field stays null when the key is absent.
        if (intent.extras.containsKey(Constants.getInstance().ORIGIN_KEY)) {
            mOrigin = intent.extras.getString(Constants.getInstance().ORIGIN_KEY)
        }
        if (intent.extras.containsKey(Constants.getInstance().ORIGIN_IDENTIFIER_KEY)) {
            mOriginIdentifier = intent.extras.getString(Constants.getInstance().ORIGIN_IDENTIFIER_KEY)
        }
        // A JSON workout takes precedence over an id; with neither present, mWorkout stays null
        // and the screen gets no fragment.
        if (intent.extras.containsKey(Constants.getInstance().BEST_OF_EPISODE_KEY)) {
            val gson = Gson()
            mWorkout = gson.fromJson(intent.extras.getString(Constants.getInstance().BEST_OF_EPISODE_KEY), Workout::class.java)
        } else if (intent.extras.containsKey(Constants.getInstance().WORKOUT_ID_KEY)) {
            val ids = ArrayList<String>()
            ids.add(intent.extras.getString(Constants.getInstance().WORKOUT_ID_KEY))
            // The bundle reaches onCreateLoader as args, and the row comes back in onLoadFinished.
            supportLoaderManager.restartLoader<Cursor>(LOADER_ID, Utils.buildWorkoutCursorLoaderBundleWithIds(ids), this)
        }
        if (intent.extras.containsKey(Constants.getInstance().ENTITLEMENTS_KEY)) {
            // The anonymous TypeToken subclass keeps the generic HashSet<String> type, so Gson
            // builds a set of strings.
            val type = object : TypeToken<HashSet<String>>() {}.type
            val gson = Gson()
            mEntitlements = gson.fromJson(intent.extras.getString(Constants.getInstance().ENTITLEMENTS_KEY), type)
        }
        m365Fragment = supportFragmentManager.findFragmentByTag(DB365UnifiedFragment::class.java.simpleName) as DB365UnifiedFragment?

        mUser = Utils.getUser(this)
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this)

        // Here this only adds the fragment on the JSON path with entitlements; the id path must
        // wait for the loader.
        buildWorkoutDetails()
        // The options menu does not exist yet, so the icon update inside this call has no effect
        // until onCreateOptionsMenu runs.
        updateFavoritesState()
        if (BuildConfig.FLAVOR == "play") {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                // The cast mini controller is inflated only for the "play" flavor, and only when
                // Play services report SUCCESS.
                mMiniControllerStub?.inflate()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Pairs with the unregister in onStop, so the @Subscribe methods receive events only while
        // the activity is started.
        BusProvider.getInstance().register(this)
        if (BuildConfig.FLAVOR == "play") {
            mCastContext = CastContext.getSharedInstance(this)
        }
    }

    override fun onStop() {
        super.onStop()
        BusProvider.getInstance().unregister(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.cast_menu, menu)
        mFavoriteMenuItem = menu.add(Menu.NONE, MENU_ITEM_FAVORITE_ID, Menu.NONE, "Favorite")
        // The set may already be loaded from onCreate, so the icon is refreshed as soon as the
        // item exists.
        updateFavoritesIconState()
        mFavoriteMenuItem?.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // The cast button is added only for active subscribers in the "play" flavor; a null user
        // gets no button.
        if (mUser?.isActiveSubscriber == true) {
            if (BuildConfig.FLAVOR == "play") {
                CastButtonFactory
                        .setUpMediaRouteButton(applicationContext,
                                menu,
                                R.id.media_route_menu_item)
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            MENU_ITEM_FAVORITE_ID -> {
                handleFavoritesClick()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun buildWorkoutDetails() {
        // The null check on m365Fragment keeps the calls from onCreate and from the loader, or a
        // restored fragment, from adding a duplicate.
        if (mWorkout != null && mEntitlements != null && m365Fragment == null) {
            m365Fragment = DB365UnifiedFragment.newInstance(mWorkout!!, mEntitlements!!, mOrigin, mOriginIdentifier)
            // commitAllowingStateLoss lets the commit go through when it runs from a posted
            // runnable after state may already be saved, where commit() would throw.
            supportFragmentManager.beginTransaction().add(R.id.best_of_365_container, m365Fragment, DB365UnifiedFragment::class.java.simpleName).commitAllowingStateLoss()
        }
    }

    private fun setUpToolbar() {
        mToolbar = findViewById(R.id.best_of_365_toolbar) as Toolbar
        setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    /**
     * In the "play" flavor this edits the system UI flags and then the layout; other flavors
     * change only the container layout.
     */
    @Subscribe
    fun fullScreenEvent(event: ShouldBeFullscreenEvent) {
        if (BuildConfig.FLAVOR == "play") {
            val decorView = window.decorView
            val uiOptions = decorView.systemUiVisibility
            if (event.shouldBeFullScreen()) {
                setFullScreenOptions(uiOptions)
            } else {
                setNonFullScreenOptions(uiOptions)
            }
        } else {
            setFullScreenState(event.shouldBeFullScreen())
        }
    }

    /**
     * Each flag is cleared only if it is set, because xor toggles it; e.g.
     * FULLSCREEN|HIDE_NAVIGATION on API 21 ends with both bits removed.
     */
    private fun setNonFullScreenOptions(startingUiOptions: Int) {
        var uiOptions = startingUiOptions
        // APIs 14 to 18 handle LOW_PROFILE instead of HIDE_NAVIGATION; on API 18 the
        // IMMERSIVE_STICKY check below also runs.
        if (Build.VERSION.SDK_INT in 14..18) {
            if (uiOptions and View.SYSTEM_UI_FLAG_LOW_PROFILE != 0) {
                uiOptions = uiOptions xor View.SYSTEM_UI_FLAG_LOW_PROFILE
            }
        } else {
            if (uiOptions and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0) {
                uiOptions = uiOptions xor View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
        }
        if (Build.VERSION.SDK_INT >= 16) {
            if (uiOptions and View.SYSTEM_UI_FLAG_FULLSCREEN != 0) {
                uiOptions = uiOptions xor View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        }
        if (Build.VERSION.SDK_INT >= 18) {
            if (uiOptions and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0) {
                uiOptions = uiOptions xor View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }
        val decorView = window.decorView
        decorView.systemUiVisibility = uiOptions
        setFullScreenState(false)
    }

    /**
     * Mirrors setNonFullScreenOptions: each flag is xored in only when its bit is absent, so a
     * flag that is already set is never switched off.
     */
    private fun setFullScreenOptions(startingUiOptions: Int) {
        var uiOptions = startingUiOptions
        if (Build.VERSION.SDK_INT in 14..18) {
            if (uiOptions and View.SYSTEM_UI_FLAG_LOW_PROFILE == 0) {
                uiOptions = uiOptions xor View.SYSTEM_UI_FLAG_LOW_PROFILE
            }
        } else {
            if (uiOptions and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION == 0) {
                uiOptions = uiOptions xor View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
        }
        if (Build.VERSION.SDK_INT >= 16) {
            if (uiOptions and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                uiOptions = uiOptions xor View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        }
        if (Build.VERSION.SDK_INT >= 18) {
            if (uiOptions and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY == 0) {
                uiOptions = uiOptions xor View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }
        val decorView = window.decorView
        decorView.systemUiVisibility = uiOptions
        setFullScreenState(true)
    }

    @Subscribe
    fun updateControlersVisibility(event: UpdateControlersVisibilityEvent) {
        if (event.show()) {
            supportActionBar?.show()
        } else {
            supportActionBar?.hide()
        }
    }

    /**
     * Builds fresh params on each call; when not full screen the container sits below the toolbar,
     * otherwise it fills the parent over it.
     */
    private fun setFullScreenState(fullScreen: Boolean) {
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (!fullScreen) {
            params.addRule(RelativeLayout.BELOW, R.id.best_of_365_toolbar)
        }
        mContainer?.layoutParams = params
        // Tells other subscribers the resulting state once the layout has been applied.
        BusProvider.getInstance().post(VisibilityChangedEvent(fullScreen))
    }

    /**
     * Reloads the set from preferences, so a change that was never persisted is replaced; a null
     * mPrefs keeps the current set.
     */
    private fun updateFavoritesState() {
        mPrefs?.let {
            mFavoritedWorkouts = Utils.getFavorites(it)
        }
        updateFavoritesIconState()
    }

    private fun updateFavoritesIconState() {
        // Does nothing until both the menu item and the set exist; a null workout id counts as not
        // a favorite unless the set holds null.
        if (mFavoriteMenuItem != null && mFavoritedWorkouts != null) {
            val isFavorite = mFavoritedWorkouts != null && mFavoritedWorkouts!!.contains(mWorkout?.id)
            if (isFavorite) {
                mFavoriteMenuItem?.setIcon(R.drawable.ic_favorite_active)
            } else {
                mFavoriteMenuItem?.setIcon(R.drawable.ic_favorite_outline)
            }
        }
    }

    private fun handleFavoritesClick() {
        if (!mIsFavoriteActionLocked) {
            mIsFavoriteActionLocked = true
            // A null workout or null set counts as not a favorite, so the click takes the add
            // path.
            val isFavorite = mWorkout != null && mFavoritedWorkouts != null && mFavoritedWorkouts!!.contains(mWorkout!!.id)
            if (!isFavorite) {
                TorlaVel.addFavorite(this, mWorkout?.id, object : Callback<Void> {
                    override fun onResponse(call: Call<Void>, response: Response<Void>?) {
                        // The set is changed and persisted only for a successful response; an
                        // error status still unlocks and reloads, so the icon shows the stored
                        // state.
                        if (response != null && response.isSuccessful) {
                            if (mWorkout != null) {
                                val id = mWorkout!!.id
                                if (id != null) {
                                    mFavoritedWorkouts?.add(id)
                                }
                            }
                            Utils.persistFavorites(mPrefs, mFavoritedWorkouts)
                        }
                        mIsFavoriteActionLocked = false
                        updateFavoritesState()
                    }

                    override fun onFailure(call: Call<Void>, throwable: Throwable) {
                        mIsFavoriteActionLocked = false
                        updateFavoritesState()
                    }

                })
            } else {
                TorlaVel.removeFavorite(this, mWorkout?.id, object : Callback<Void> {
                    override fun onResponse(call: Call<Void>, response: Response<Void>?) {
                        if (response != null && response.isSuccessful) {
                            if (mWorkout != null) {
                                // The removal is persisted the same way; on any other outcome the
                                // reload below restores the stored set.
                                mFavoritedWorkouts?.remove(mWorkout?.id)
                            }
                            Utils.persistFavorites(mPrefs, mFavoritedWorkouts)
                        }
                        mIsFavoriteActionLocked = false
                        updateFavoritesState()
                    }

                    override fun onFailure(call: Call<Void>, throwable: Throwable) {
                        mIsFavoriteActionLocked = false
                        updateFavoritesState()
                    }

                })
            }
        }
    }

    /**
     * moveToFirst comes before reading the row; an empty cursor leaves mWorkout unchanged, but the
     * build is still posted.
     */
    override fun onLoadFinished(loader: Loader<Cursor>?, data: Cursor?) {
        if (data != null) {
            data.moveToFirst()
            if (data.count > 0) {
                mWorkout = Workout(data)
                mEntitlements = mWorkout?.entitlementsRequired
            }
            // Fragment transactions are not allowed inside onLoadFinished, so the build runs later
            // on the main looper.
            Handler().post {
                buildWorkoutDetails()
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>?) {
    }

    /**
     * Sorts by "_id ASC" unless args supply an order; a null selection and null selection args
     * return every workout row.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        var sortOrder: String = "_id ASC"
        if (args != null && args.containsKey("bundle_order_key")) {
            sortOrder = args.getString("bundle_order_key")
        }
        val loader = CursorLoader(this,
                TorlaVelContract.Workout.CONTENT_URI,           // The content URI of the workout table
                TorlaVelContract.Workout.PROJECTION_ALL,       // The columns to return for each row
                args?.getString("bundle_selection_key"),                           // Selection criteria
                args?.getStringArray("bundle_selection_args_key"),                     // Selection arguments
                sortOrder)
        return loader
    }

    companion object {

        /**
         * restartLoader with this id discards any earlier loader that has the same id, and a new
         * query is then run.
         */
        private val LOADER_ID = 1

    }
}
