/*
 * Shows one audio workout: it takes the Workout from JSON in the intent or, failing that, loads it
 * by code through a CursorLoader, then puts a details fragment in the container. A GoAudioPlayer
 * bus event swaps in the player fragment, and a StartAudioPlayer event starts AudioService using
 * mWorkout together with the mWorkoutSession that an earlier WorkoutSessionLoaded event stored.
 * Bus events arrive only between onStart and onStop, since that is when the activity is
 * registered. The favorite menu item sends add or remove calls to the API, keeps the set of
 * favorited ids in shared preferences and uses a lock so only one call runs at a time.
 */
package com.torlavel.challenge.phone

import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.torlavel.challenge.R
import com.torlavel.challenge.common.api.TorlaVel
import com.torlavel.challenge.common.database.TorlaVelContract
import com.torlavel.challenge.common.model.Workout
import com.torlavel.challenge.common.model.WorkoutSession
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.GoAudioPlayer
import com.torlavel.challenge.common.otto.WorkoutSessionLoaded
import com.torlavel.challenge.common.utils.Constants
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.otto.StartAudioPlayer
import com.torlavel.challenge.phone.player.AudioFragment
import com.torlavel.challenge.phone.player.AudioService
import com.torlavel.challenge.phone.transition.DetailsTransition
import com.torlavel.challenge.phone.workout.AudioDetailsFragment
import com.google.gson.Gson
import com.squareup.otto.Subscribe

import java.util.ArrayList
import java.util.HashSet

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Main class for audio workouts
 */
class AudioWorkoutActivity : AppCompatActivity(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Id given to the favorite item added in onCreateOptionsMenu; onOptionsItemSelected matches on
     * it.
     */
    private val MENU_ITEM_FAVORITE_ID = 1

    // Favorite controls below
    internal var mFavoriteMenuItem: MenuItem? = null
    /**
     * True while an add or remove favorite call is in flight; both onResponse and onFailure clear
     * it, so taps in between are ignored.
     */
    private var mIsFavoriteActionLocked = false
    /**
     * Ids of favorited workouts, read from preferences by updateFavoritesState; stays null until
     * that runs with mPrefs set.
     */
    internal var mFavoritedWorkouts: HashSet<String>? = null
    internal var mPrefs: SharedPreferences? = null

    /**
     * mOrigin and mOriginIdentifier are read from the intent and only passed on unchanged to
     * AudioService.startActionPlayback.
     */
    private var mOrigin: String? = null
    private var mOriginIdentifier: String? = null

    /**
     * Set from intent JSON in onCreate or from the first loader row in onLoadFinished.
     */
    var mWorkout: Workout? = null

    /**
     * Filled only by the WorkoutSessionLoaded event; while it is null, startAudioService does
     * nothing.
     */
    var mWorkoutSession: WorkoutSession? = null

    companion object {
        /**
         * DETAILS_FRAG also serves as the back stack entry name when the player is shown.
         */
        val DETAILS_FRAG = "audio_details_fragment"
        val PLAYER_FRAG = "audio_player_fragment"
        val LOADER_ID = 2
    }

    /**
     * Selection and its arguments come from the bundle built by
     * Utils.buildWorkoutCursorLoaderBundleWithIds; with a null bundle both are null and no rows
     * are filtered. Rows come back ordered by _id ascending.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val loader = CursorLoader(
            this,
            TorlaVelContract.Workout.CONTENT_URI,
            TorlaVelContract.Workout.PROJECTION_ALL,
            args?.getString("bundle_selection_key"), args?.getStringArray(
                "bundle_selection_args_key"
            ),
            "_id ASC"
        )
        return loader
    }

    override fun onLoadFinished(loader: Loader<Cursor>?, data: Cursor?) {
        // Only the first row is used, so a cursor with 3 rows builds the Workout from row 0; a
        // null or empty cursor leaves mWorkout as it was.
        if (data?.count ?: 0 > 0) {
            data?.moveToFirst()
            data?.let {
                mWorkout = Workout(it)
                buildDetails()
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_workout)
        val intent = intent

        // Origin keys are optional; the fields stay null when they are absent.
        if (intent.extras.containsKey(Constants.getInstance().ORIGIN_KEY)) {
            mOrigin = intent.extras.getString(Constants.getInstance().ORIGIN_KEY)
        }
        if (intent.extras.containsKey(Constants.getInstance().ORIGIN_IDENTIFIER_KEY)) {
            mOriginIdentifier = intent.extras.getString(Constants.getInstance().ORIGIN_IDENTIFIER_KEY)
        }
        if (intent.extras.containsKey(Constants.getInstance().WORKOUT_KEY)) {
            val gson = Gson()
            mWorkout = gson.fromJson<Workout>(
                intent.extras.getString(Constants.getInstance().WORKOUT_KEY),
                Workout::class.java
            )
        }
        // The cache lookup runs only when no JSON workout was given; its result arrives
        // asynchronously and builds the details in onLoadFinished.
        if (mWorkout == null && intent.extras.containsKey(Constants.getInstance().WORKOUT_CODE_KEY)) {
            val workoutCode = intent.extras.getString(Constants.getInstance().WORKOUT_CODE_KEY)
            loadWorkoutFromCache(workoutCode)
        }
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this)

        // The menu item does not exist yet at this point, so only the set is loaded here;
        // onCreateOptionsMenu sets the icon afterwards.
        updateFavoritesState()
        // Only on first creation; after recreation the fragment manager restores the fragment
        // already in the container.
        if (savedInstanceState == null) {
            buildDetails()
        }
        setUpToolbar()
    }

    fun loadWorkoutFromServer() {
    }

    override fun onStart() {
        super.onStart()
        BusProvider.getInstance().register(this)
    }

    override fun onStop() {
        super.onStop()
        BusProvider.getInstance().unregister(this)
    }

    override fun onDestroy() {
        // A configuration change such as rotation keeps playback running; any other destroy stops
        // the service.
        if (!isChangingConfigurations) {
            stopAudioService()
        }
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        menuInflater.inflate(R.menu.cast_menu, menu)
        // The favorite item is added in code after cast_menu is inflated and gets its icon
        // straight away if the favorites set is loaded.
        mFavoriteMenuItem = menu.add(Menu.NONE, MENU_ITEM_FAVORITE_ID, Menu.NONE, "Favorite")
        updateFavoritesIconState()
        mFavoriteMenuItem?.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_ITEM_FAVORITE_ID -> {
                handleFavoritesClick()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Wraps the single code in a list because the bundle helper takes a list of ids; restartLoader
     * discards any earlier load under the same id.
     */
    fun loadWorkoutFromCache(id: String) {
        val list = ArrayList<String>()
        list.add(id)
        supportLoaderManager.restartLoader(
            LOADER_ID,
            Utils.buildWorkoutCursorLoaderBundleWithIds(list), this
        )
    }

    fun buildDetails() {
        mWorkout?.let {
            buildDetailsFragment(it)
        }
    }

    fun buildDetailsFragment(workout: Workout) {
        val fragmentManager = supportFragmentManager
        // commitAllowingStateLoss lets this run from onLoadFinished even after state was saved, at
        // the cost of the change being lost if that state is later restored.
        val tx = fragmentManager?.beginTransaction()
        tx?.replace(
            R.id.audio_workout_details_container, AudioDetailsFragment.newInstance(workout),
            DETAILS_FRAG
        )?.commitAllowingStateLoss()
    }

    fun setUpToolbar() {
        setSupportActionBar(findViewById<View>(R.id.audio_toolbar) as Toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
        actionBar?.title = ""
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // The stop action is sent on every back press, including one that only pops the player
        // back to the details fragment.
        super.onBackPressed()
        stopAudioService()
    }

    @Subscribe
    fun workoutSessionLoaded(event: WorkoutSessionLoaded) {
        mWorkoutSession = event.workoutSession
    }

    @Subscribe
    fun goPlayer(event: GoAudioPlayer) {
        val fragmentManager = supportFragmentManager
        val detailFrag = supportFragmentManager.findFragmentByTag(DETAILS_FRAG)
        val tx = fragmentManager?.beginTransaction()
        val audioFragment = AudioFragment.newInstance(mWorkout, event.shouldResume)

        // Shared element transitions need API 21. The three details views get the transition names
        // listed here, and only when the details fragment is found by its tag.
        if (Build.VERSION.SDK_INT >= 21) {
            detailFrag?.let { detailsFrag ->
                audioFragment.setSharedElementEnterTransition(DetailsTransition())
                audioFragment.setSharedElementReturnTransition(DetailsTransition())

                tx?.addSharedElement(
                    (detailsFrag as AudioDetailsFragment).mCoverArtCard,
                    "cover_image_card"
                )

                tx?.addSharedElement((detailsFrag as AudioDetailsFragment).mCoverArtIv, "cover_image")
                tx?.addSharedElement((detailsFrag as AudioDetailsFragment).mTop, "audio_player_background")
            }
        }

        // Added to the back stack so Back returns to the details fragment.
        tx?.replace(R.id.audio_workout_details_container, audioFragment, PLAYER_FRAG)
            ?.addToBackStack(DETAILS_FRAG)
            ?.commit()
    }

    // Favoriting stuff beyond this comment
    private fun updateFavoritesState() {
        mPrefs?.let {
            mFavoritedWorkouts = Utils.getFavorites(it)
        }

        updateFavoritesIconState()
    }

    private fun updateFavoritesIconState() {
        // Nothing changes until both the menu item and the set exist; a null workout id is not in
        // the set, so the outline icon shows.
        if (mFavoriteMenuItem != null && mFavoritedWorkouts != null) {
            if (mFavoritedWorkouts?.contains(mWorkout?.id) == true) {

                mFavoriteMenuItem?.setIcon(R.drawable.ic_favorite_active)
            } else {
                mFavoriteMenuItem?.setIcon(R.drawable.ic_favorite_outline)
            }
        }
    }

    // This is going to favorite or unfavorite the workout
    private fun handleFavoritesClick() {

        // Don't do anything if action is already running
        if (mIsFavoriteActionLocked) {
            return
        }

        mIsFavoriteActionLocked = true

        // Counts as not favorite when the workout or the set is null, so a click then tries to
        // add.
        val isFavorite = mWorkout?.let {
            mFavoritedWorkouts?.contains(it.id)
        } ?: false

        if (!isFavorite) {
            // Make api call
            TorlaVel.addFavorite(
                this,
                mWorkout?.id,
                object : Callback<Void> {
                    override fun onResponse(call: Call<Void>, response: Response<Void>?) {
                        response?.let {
                            if (it.isSuccessful) {
                                // The set changes and is saved only on a successful response. In
                                // every case the lock is released and updateFavoritesState reloads
                                // the set from preferences, so the icon matches what was saved.
                                mWorkout?.id?.let { mFavoritedWorkouts?.add(it) }
                                Utils.persistFavorites(mPrefs, mFavoritedWorkouts)
                            }
                        }

                        mIsFavoriteActionLocked = false
                        updateFavoritesState()
                    }

                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        mIsFavoriteActionLocked = false
                        updateFavoritesState()
                    }
                })
        } else {
            // Make api call
            TorlaVel.removeFavorite(this, mWorkout?.id, object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>?) {
                    response?.let {
                        if (it.isSuccessful) {
                            mWorkout?.let {
                                // Same flow as the add callback, removing the id instead.
                                mFavoritedWorkouts?.remove(it.id)
                            }
                            Utils.persistFavorites(mPrefs, mFavoritedWorkouts)
                        }
                    }
                    mIsFavoriteActionLocked = false
                    updateFavoritesState()
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    // On failure nothing is saved; the set is only reloaded from preferences.
                    mIsFavoriteActionLocked = false
                    updateFavoritesState()
                }
            })
        }
    }

    @Subscribe
    fun startAudioService(event: StartAudioPlayer) {
        // Playback starts only when the session's urls map has both "voice" and "music" entries. A
        // missing workout id becomes an empty string and a missing title becomes "Audio Workout".
        mWorkoutSession?.urls?.let {
            val voiceUrl = it["voice"]
            voiceUrl?.let {
                mWorkoutSession?.urls?.let {
                    val musicUrl = it["music"]
                    musicUrl?.let {
                        mWorkoutSession?.let { workoutSession ->
                            val id = mWorkout?.id ?: ""
                            val coverImage = mWorkout?.images?.get(Workout.COVER_IMAGE)
                            val backgroundMusicMuted = event.backgroundMusicMuted
                            val title = mWorkout?.title ?: "Audio Workout"

                            AudioService.startActionPlayback(
                                this,
                                id,
                                voiceUrl,
                                musicUrl,
                                coverImage,
                                backgroundMusicMuted,
                                title,
                                workoutSession,
                                mOrigin,
                                mOriginIdentifier,
                                event.shouldResume
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The service is stopped by sending it an intent with STOPFOREGROUND_ACTION through
     * startService rather than by calling stopService.
     */
    private fun stopAudioService() {
        val intent = Intent(this, AudioService::class.java)
        intent.action = Constants.getInstance().STOPFOREGROUND_ACTION
        startService(intent)
    }
}
