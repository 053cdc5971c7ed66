/*
 * Shows the details screen for one workout, which travels to the fragment as Gson JSON in its
 * arguments: newInstance serializes it and onCreate parses it back. After the activity is created,
 * the play, start-over and resume controls are wired, the saved WorkoutSession is requested
 * through TorlaVel, and the title, description, cover art and a child WorkoutDetailsFragment are
 * filled in. When the session arrives, it is posted on the Otto bus, and its timecode decides
 * whether the play button or the resume backdrop is visible. Each playback control posts two bus
 * events, so other components open and start the audio player.
 */
package com.torlavel.challenge.phone.workout

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.CardView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.torlavel.challenge.R
import com.torlavel.challenge.common.api.TorlaVel
import com.torlavel.challenge.common.model.Workout
import com.torlavel.challenge.common.model.WorkoutSession
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.GoAudioPlayer
import com.torlavel.challenge.common.otto.WorkoutSessionLoaded
import com.torlavel.challenge.phone.frag.HomeFragment
import com.torlavel.challenge.phone.frag.WorkoutDetailsFragment
import com.torlavel.challenge.phone.otto.StartAudioPlayer
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AudioDetailsFragment : Fragment() {

    private var mWorkoutTitleTV: TextView? = null
    private var mWorkoutDescriptionTV: TextView? = null

    private var mCollectionTitleTV: TextView? = null
    private var mPlayButtonIv: ImageView? = null
    internal var mCoverArtIv: ImageView? = null
    internal var mCoverArtCard: CardView? = null
    internal var mTop: View? = null

    private var mStartOverWrapper: LinearLayout? = null
    private var mResumeWrapper: LinearLayout? = null
    private var mResumeBackdrop: View? = null

    internal var mWorkoutSession: WorkoutSession? = null
    internal var mWorkout: Workout? = null

    private var mBackgroundColor: Int? = null
    private lateinit var mCallback: Callback<WorkoutSession>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, mWorkout stays null. Later steps then write null text, skip the child
        // fragment and make no session request.
        if (arguments != null) {
            val json = arguments!!.getString(ARG_PARAM_WORKOUT)
            mWorkout = Gson().fromJson<Workout>(json, Workout::class.java)

        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Views are only looked up here; listeners and data are bound in onActivityCreated. A null
        // inflater leaves every view field null and returns no view.
        val v = inflater?.inflate(R.layout.fragment_audio_details, container, false)

        mWorkoutTitleTV = v?.findViewById(R.id.db365_workout_title_tv)
        mWorkoutDescriptionTV = v?.findViewById(R.id.db365_workout_description_tv)
        mCollectionTitleTV = v?.findViewById(R.id.audio_workout_collection_tv)
        mPlayButtonIv = v?.findViewById(R.id.audio_workout_details_play_button_iv)

        mTop = v?.findViewById(R.id.audio_details_top)
        mCoverArtIv = v?.findViewById(R.id.audio_details_cover_iv)
        mCoverArtCard = v?.findViewById(R.id.audio_details_cover_card)
        mResumeBackdrop = v?.findViewById(R.id.audio_details_resume_backdrop)


        mResumeWrapper = v?.findViewById(R.id.audio_resume_wrapper)
        mStartOverWrapper = v?.findViewById(R.id.audio_start_over_wrapper)

        return v

    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The color is read here so that onStart, which runs after onActivityCreated, can paint
        // the top area and cover card with it.
        mBackgroundColor = resources?.getColor(R.color.audio_default_color)

        // Play and start-over both request a fresh start with false; only the resume wrapper
        // passes true.
        mPlayButtonIv?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                goAudioPlayer(false)
            }
        })

        mStartOverWrapper?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goAudioPlayer(false)
            }
        })


        mResumeWrapper?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goAudioPlayer(true)
            }
        })

        // The session request is asynchronous, so setPlaybackViewState runs later from the
        // callback, after the views found in onCreateView exist.
        getWorkoutSessionData()
        loadWorkoutDetails()

    }

    /**
     * Posts two event types on the shared bus, each carrying shouldResume, so listeners for either
     * type receive the request.
     */
    private fun goAudioPlayer(shouldResume: Boolean) {
        BusProvider.getInstance().post(GoAudioPlayer(shouldResume))
        BusProvider.getInstance().post(StartAudioPlayer(false, shouldResume))
    }

    override fun onStart() {
        super.onStart()
        mBackgroundColor?.let {
            Log.e("AudioDetailsFragment", "color $it")

            mTop?.setBackgroundColor(it)
            mCoverArtCard?.setBackgroundColor(it)

        }

    }


    private fun loadCoverImage() {
        // Loads the image the workout stores under Workout.COVER_IMAGE, decoded as a bitmap, into
        // the cover view, with the load tied to the host activity.
        Glide.with(activity)
                .asBitmap()
                .load(mWorkout?.images?.get(Workout.COVER_IMAGE))
                .into(mCoverArtIv)
    }


    private fun loadWorkoutDetails() {
        loadCoverImage()


        mWorkout?.let {
            val fragment = WorkoutDetailsFragment.newInstance(it)
            // replace swaps out whatever the holder contains, so it ends up with a single child
            // details fragment; this is skipped when no workout was parsed.
            childFragmentManager
                    .beginTransaction()
                    .replace(R.id.audio_details_frag_holder, fragment)
                    .commit()

        }

        mWorkoutTitleTV?.text = mWorkout?.title
        mCollectionTitleTV?.text = mWorkout?.styleLabel
        mWorkoutDescriptionTV?.text = mWorkout?.description


    }

    private fun getWorkoutSessionData() {
        // Responses to a cancelled call are ignored. A successful body is posted as
        // WorkoutSessionLoaded and then sets the play and resume views. A null body posts nothing,
        // and setPlaybackViewState then leaves the views as they are.
        mCallback = object : Callback<WorkoutSession> {
            override fun onResponse(call: Call<WorkoutSession>?, response: Response<WorkoutSession>?) {
                if (call != null && !call.isCanceled) {
                    if (response != null && response.isSuccessful) {
                        mWorkoutSession = response.body()
                        mWorkoutSession?.let {
                            BusProvider.getInstance().post(WorkoutSessionLoaded(it))
                        }
                        setPlaybackViewState()
                    }
                }
            }

            // Failures are only logged, under HomeFragment's tag, so the playback views keep their
            // layout defaults.
            override fun onFailure(call: Call<WorkoutSession>?, t: Throwable) {
                call?.let {
                    if (!call.isCanceled) {
                        Log.e(HomeFragment::class.java.simpleName, "onFailure: ")
                    }
                }
            }

        }

        // No request is made when the workout or its id is null.
        mWorkout?.id?.let {
            TorlaVel.getWorkoutSession(activity, it, mCallback)
        }


    }

    private fun setPlaybackViewState() {
        mWorkoutSession?.let {
            // A timecode of 120 hides the play button and shows the resume backdrop. A timecode of
            // 0, or anything lower, shows play and hides the backdrop.
            if (it.timecode > 0) {
                mPlayButtonIv?.visibility = View.GONE
                mResumeBackdrop?.visibility = View.VISIBLE
            } else {
                mPlayButtonIv?.visibility = View.VISIBLE
                mResumeBackdrop?.visibility = View.GONE
            }
        }

    }

    companion object {

        /**
         * The bundle key for the workout JSON, shared by newInstance and onCreate.
         */
        private const val ARG_PARAM_WORKOUT = "workout_param"


        fun newInstance(workout: Workout): AudioDetailsFragment {
            val fragment = AudioDetailsFragment()
            val args = Bundle()
            val json = Gson().toJson(workout)
            args.putString(ARG_PARAM_WORKOUT, json)
            fragment.arguments = args
            return fragment
        }
    }
}
