package com.torlavel.challenge.phone.player

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.torlavel.challenge.R
import com.torlavel.challenge.common.api.TorlaVel
import com.torlavel.challenge.common.model.Workout
import com.torlavel.challenge.common.model.WorkoutSession
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.phone.otto.MediaInitializedEvent
import com.google.gson.Gson
import com.squareup.otto.Subscribe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The video player of one workout or 365 episode: PhonePlayerFragment plays it, with
 * PhonePlaybackControlsFragment over it, ClassicProgressFragment for its events once the player's
 * media session exists, and the headless ChromeCastManagerFragment for casting. The workout
 * session and its timecode come from the workout's session (GET /api/v2/workouts/{id}/timecode),
 * and so does the URL unless a stream URL was handed in (365 episodes, through updateWorkout).
 */
class PhonePlayerManagerFragment : Fragment() {

    var mWorkout: Workout? = null
    private var mWorkoutUrl: String? = null
    private var mWorkoutSessionId: String? = null
    /** The second the user's session was left at, where the player resumes. */
    private var mStartTime: Int = 0
    private var mOnAir: Boolean = false
    private var mOrigin: String? = null
    private var mOriginIdentifier: String? = null

    /**
     * A controller on the player's media session, set from MediaInitializedEvent. It reads the
     * playing state and pauses for the host.
     */
    private var mMediaController: MediaControllerCompat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            // The host may already have called updateWorkout, between newInstance and this.
            if (mWorkout == null) {
                mWorkout = Gson().fromJson(args.getString(WORKOUT_KEY), Workout::class.java)
                mOnAir = args.getBoolean(ON_AIR_KEY)
            }
            mOrigin = args.getString(ORIGIN_KEY)
            mOriginIdentifier = args.getString(ORIGIN_IDENTIFIER_KEY)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_phone_player_manager, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadWorkout()
    }

    override fun onStart() {
        super.onStart()
        BusProvider.getInstance().register(this)
    }

    override fun onStop() {
        super.onStop()
        BusProvider.getInstance().unregister(this)
    }

    /**
     * Swaps in another workout. The players are rebuilt only when the workout, the URL or the
     * on-air flag changed, so the host may call this on every refresh.
     */
    fun updateWorkout(workout: Workout?, playlistUrl: String?, onAir: Boolean) {
        val changed = workout?.id != mWorkout?.id || playlistUrl != mWorkoutUrl || onAir != mOnAir
        mWorkout = workout
        mWorkoutUrl = playlistUrl
        mOnAir = onAir

        // Before onActivityCreated the values are only kept; loadWorkout uses them then.
        if (changed && view != null) {
            mWorkoutSessionId = null
            loadWorkout()
        }
    }

    /**
     * A workout that is not ready (an episode not yet published) is stopped and its cover shown.
     */
    fun setWorkoutReady(ready: Boolean) {
        if (!ready) {
            getPlayerFragment()?.set365NotReady()
        }
    }

    fun pausePlayback() {
        mMediaController?.transportControls?.pause()
    }

    fun isPlaying(): Boolean {
        return mMediaController?.playbackState?.state == PlaybackStateCompat.STATE_PLAYING
    }

    private fun getPlayerFragment(): PhonePlayerFragment? {
        return childFragmentManager.findFragmentByTag(PLAYER_TAG) as PhonePlayerFragment?
    }

    private fun loadWorkout() {
        val workout = mWorkout ?: return
        val id = workout.id ?: return
        val context = activity ?: return
        TorlaVel.getWorkoutSession(context, id, object : Callback<WorkoutSession> {
            override fun onResponse(call: Call<WorkoutSession>, response: Response<WorkoutSession>) {
                val session = response.body()
                // A session answered for a workout that was swapped out meanwhile, or after an
                // earlier answer already built the player, is dropped.
                if (response.isSuccessful && session != null && id == mWorkout?.id && mWorkoutSessionId == null && view != null) {
                    mWorkoutUrl = mWorkoutUrl ?: session.urls.get(Workout.VIDEO_TYPE_HLS)
                    mWorkoutSessionId = session.workoutSessionId
                    mStartTime = session.timecode
                    buildPlayer()
                }
            }

            override fun onFailure(call: Call<WorkoutSession>, t: Throwable) {
                Log.e(TAG, "workout session failed", t)
            }
        })
    }

    /**
     * Replaces every child with ones for the current workout. The progress view follows on the
     * new player's MediaInitializedEvent.
     */
    private fun buildPlayer() {
        val workout = mWorkout ?: return
        mMediaController = null

        val fm = childFragmentManager
        val ft = fm.beginTransaction()
        ft.replace(R.id.player_manager_player_container,
                PhonePlayerFragment.newInstance(workout, mWorkoutUrl, mWorkoutSessionId, mOnAir, mOrigin, mOriginIdentifier),
                PLAYER_TAG)
        ft.replace(R.id.player_manager_controls_container,
                PhonePlaybackControlsFragment.newInstance(workout), CONTROLS_TAG)
        fm.findFragmentById(R.id.player_manager_progress_container)?.let { ft.remove(it) }
        fm.findFragmentByTag(CAST_TAG)?.let { ft.remove(it) }
        ft.add(ChromeCastManagerFragment.newInstance(workout, mWorkoutUrl), CAST_TAG)
        ft.commitAllowingStateLoss()
    }

    /**
     * Posted by the player on every READY; the first one of a new player brings its session
     * token, which the progress view and the controller below need, and is where the player
     * resumes the session.
     */
    @Subscribe
    fun mediaInitialized(event: MediaInitializedEvent) {
        val token = event.token ?: return
        val context = activity ?: return
        if (mMediaController?.sessionToken == token) return

        mMediaController = MediaControllerCompat(context, token)
        getPlayerFragment()?.setWorkoutStartTime(mStartTime)
        childFragmentManager.beginTransaction()
                .replace(R.id.player_manager_progress_container,
                        ClassicProgressFragment.newInstance(mWorkout?.subtypeId, token), PROGRESS_TAG)
                .commit()
    }

    companion object {

        private val TAG = PhonePlayerManagerFragment::class.java.simpleName

        private const val WORKOUT_KEY = "workout_key"
        private const val ON_AIR_KEY = "on_air_key"
        private const val ORIGIN_KEY = "origin_key"
        private const val ORIGIN_IDENTIFIER_KEY = "origin_identifier_key"

        private const val PLAYER_TAG = "phone_player_fragment"
        private const val CONTROLS_TAG = "phone_playback_controls_fragment"
        private const val PROGRESS_TAG = "classic_progress_fragment"
        private const val CAST_TAG = "chrome_cast_manager_fragment"

        fun newInstance(workout: Workout?, onAir: Boolean, origin: String?, originIdentifier: String?): PhonePlayerManagerFragment {
            val fragment = PhonePlayerManagerFragment()
            val args = Bundle()
            args.putString(WORKOUT_KEY, Gson().toJson(workout))
            args.putBoolean(ON_AIR_KEY, onAir)
            args.putString(ORIGIN_KEY, origin)
            args.putString(ORIGIN_IDENTIFIER_KEY, originIdentifier)
            fragment.arguments = args
            return fragment
        }
    }
}
