/*
 * Shows the title, style label and cover art of one workout and hosts the playback controls as a
 * child fragment, closing itself when an AudioCompleteEvent arrives on the Otto bus. The workout
 * travels as Gson JSON in the fragment arguments and is decoded in onCreate. onCreateView binds
 * the views, and onActivityCreated then attaches the controls and fills those views, so setUI only
 * runs once both the workout and the views exist. The fragment listens on the bus only between
 * onStart and onStop, so completion events posted while it is stopped do not reach it.
 */
package com.torlavel.challenge.phone.player

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.torlavel.challenge.R
import com.torlavel.challenge.common.model.Workout
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.phone.otto.AudioCompleteEvent
import com.google.gson.Gson
import com.squareup.otto.Subscribe

/**
 * Audio workout fragment.
 */

class AudioFragment : Fragment() {

    /**
     * Decoded from WORKOUT_ARG in onCreate; stays null when there are no arguments, and the ?.
     * calls in setUI and loadImage then leave the views unfilled.
     */
    internal var mWorkout: Workout? = null
    internal var mPlaybackControls: PhoneAudioPlaybackControlsFragment? = null
    internal var mTitleTv: TextView? = null
    internal var mStyleTv: TextView? = null
    internal var mCoverArtCard: CardView? = null
    internal var mCoverArtIv: ImageView? = null
    /**
     * Defaults to false and is overwritten only when the arguments carry SHOULD_RESUME_ARG.
     */
    internal var mShouldResume = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enable vector images loaded from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        if (arguments != null) {
            // newInstance(null, ...) stores the JSON text null, which Gson turns back into a null
            // workout.
            mWorkout = Gson().fromJson(arguments.getString(WORKOUT_ARG), Workout::class.java)
            if (arguments.containsKey(SHOULD_RESUME_ARG)) {
                mShouldResume = arguments.getBoolean(SHOULD_RESUME_ARG)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Load player controls
        loadPlaybackControls()

        setUI()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.fragment_audio, container, false)

        mTitleTv = view?.findViewById(R.id.audio_player_workout_title_tv)
        mStyleTv = view?.findViewById(R.id.audio_player_workout_style_tv)
        mCoverArtCard = view?.findViewById(R.id.audio_player_cover_art_card)
        mCoverArtIv = view?.findViewById(R.id.audio_player_cover_art_iv)
        return view
    }

    override fun onStart() {
        super.onStart()
        BusProvider.getInstance().register(this)
    }

    override fun onStop() {
        super.onStop()
        BusProvider.getInstance().unregister(this)
    }

    private fun loadPlaybackControls() {
        // Reuses one controls instance for the life of this fragment object instead of creating a
        // new one on every onActivityCreated.
        if (mPlaybackControls == null) {
            mPlaybackControls = PhoneAudioPlaybackControlsFragment.newInstance()
        }

        // The isAdded check keeps an already attached controls fragment from being committed into
        // the container a second time; replace drops whatever else the container holds.
        if (!mPlaybackControls!!.isAdded) {
            childFragmentManager.beginTransaction().replace(R.id.audio_controller_container, mPlaybackControls).commit()
        }
    }

    private fun setUI() {
        loadImage()
        mTitleTv?.text = mWorkout?.title
        mStyleTv?.text = ""
        mStyleTv?.text = mWorkout?.styleLabel
    }

    private fun loadImage() {
        val builder = Glide.with(activity).asBitmap()

        // The cover is looked up in the workout's image map under Workout.COVER_IMAGE and loaded
        // as a bitmap into mCoverArtIv.
        builder.load(mWorkout?.images?.get(Workout.COVER_IMAGE)).into(mCoverArtIv)
    }

    /**
     * Otto delivers this only while the fragment is registered, between onStart and onStop.
     */
    @Subscribe
    fun audioFinishedEvent(event: AudioCompleteEvent) {
        // Leaves the player the same way the back button would once playback has finished.
        activity.onBackPressed()
    }

    companion object {

        private val WORKOUT_ARG = "workout_arg"
        private val SHOULD_RESUME_ARG = "should_resume_arg"

        /**
         * Writes the same two keys that onCreate reads. The workout is serialized to JSON because
         * a Bundle cannot hold the model object directly.
         */
        fun newInstance(workout: Workout?, shouldResume: Boolean): AudioFragment {
            val fragment = AudioFragment()

            val args = Bundle()
            args.putString(WORKOUT_ARG, Gson().toJson(workout))
            args.putBoolean(SHOULD_RESUME_ARG, shouldResume)
            fragment.arguments = args

            return fragment
        }
    }
}
