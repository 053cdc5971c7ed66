/*
 * Shows a workout video screen that hosts a player child fragment and a workout details child
 * fragment, and puts a blocker view over the player when the user lacks entitlements the content
 * needs. newInstance packs the workout (as JSON), the entitlement set (as JSON) and two origin
 * strings into the arguments, and onCreate unpacks them and builds the player fragment.
 * onCreateView binds the views, then onActivityCreated attaches the player, wires the blocker to
 * the upsell screen and prepares the cast listener. onStart and onConfigurationChanged size the
 * player for the current orientation, and onResume shows or hides the blocker; cast sessions
 * starting or ending rebuild the details fragment.
 */
package com.torlavel.challenge.phone.frag

import android.content.res.Configuration
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.content.res.AppCompatResources
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.torlavel.challenge.R
import com.torlavel.challenge.common.UpsellActivity
import com.torlavel.challenge.common.model.User
import com.torlavel.challenge.common.model.Workout
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.common.view.FrameLayout16x9
import com.torlavel.challenge.phone.player.PhonePlayerManagerFragment
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class DB365UnifiedFragment : Fragment() {


    internal val TAG = DB365UnifiedFragment::class.java.simpleName

    /**
     * Tag under which the player fragment is placed in the child fragment manager.
     */
    private val VOD_PLAYER_FRAG = "vod_player_frag"

    /**
     * Created on first access; onStop clears every pending callback and message on it.
     */
    internal val mHandler: Handler? by lazy { Handler() }

    private var mCastContext: CastContext? = null
    private var mOrigin: String? = null
    private var mOriginIdentifier: String? = null

    private var mCastSessionManager: SessionManager? = null
    private var mCastSessionManagerListener: CastSessionManagerListener? = null

    private var mPlayerFragment: PhonePlayerManagerFragment? = null
    private var mFragmentManager: FragmentManager? = null

    /**
     * Our backing workout object
     */
    private var mWorkout: Workout? = null

    /**
     * The user
     */
    internal var mUser: User? = null

    /**
     * Layout that contains only the player
     */
    private var mVodContainer: FrameLayout16x9? = null


    private var mTopBackdrop: View? = null
    private var mVideoBlockerView: FrameLayout16x9? = null
    private var mBackgorundBlackout: View? = null
    private var mLockoutTvWrapper: RelativeLayout? = null
    private var mLockoutTv: TextView? = null

    /**
     * Entitlements this content requires: playback is unblocked only when the user's entitlements
     * contain all of them.
     */
    private var mEntitlements: java.util.HashSet<String>? = null

    /**
     * Read from the live resources on every access, so after a rotation it already reports the new
     * orientation.
     */
    private val mIsLandscape: Boolean
        get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val b = arguments
        if (b != null) {

            if (b.containsKey(ORIGIN_KEY)) {
                mOrigin = b.getString(ORIGIN_KEY)
            }

            if (b.containsKey(ORIGIN_IDENTIFIER_KEY)) {
                mOriginIdentifier = b.getString(ORIGIN_IDENTIFIER_KEY)
            }


            if (b.containsKey(WORKOUT_KEY)) {
                val jsonWorkout = b.getString(WORKOUT_KEY)
                mWorkout = Utils.jsonToObject(jsonWorkout, Workout::class.java)
            }

            // A missing key gives a null string, and Gson returns null for it, as it does for the
            // "null" text newInstance writes when given null entitlements; a null set is later
            // treated as empty, so nothing is required.
            val entitlementType = object : TypeToken<java.util.HashSet<String>>() {}.type
            mEntitlements = Gson().fromJson<java.util.HashSet<String>>(b.getString(ENTITLEMENTS_KEY), entitlementType)

        }

        mUser = Utils.getUser(context)

        if (mPlayerFragment == null) {
            // Gets the same workout and origin values read above, so a null workout is passed
            // through unchanged.
            mPlayerFragment = PhonePlayerManagerFragment.newInstance(mWorkout, false, mOrigin, mOriginIdentifier)
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after onCreateView, so the view fields are already bound here.
        mFragmentManager = childFragmentManager

        val ft = mFragmentManager?.beginTransaction()
        mLockoutTv?.setCompoundDrawablesWithIntrinsicBounds(
                AppCompatResources.getDrawable(activity, R.drawable.ic_key), null, null, null)

        // Skips the transaction if the player is already attached, so it is not added twice.
        if (mPlayerFragment != null && !mPlayerFragment!!.isAdded && ft != null) {
            ft.replace(R.id.vod_player_view, mPlayerFragment, VOD_PLAYER_FRAG)?.commit()
        }

        // Nothing is wired if the user or their entitlement set is null. Example: required
        // {"a","b"} and user {"a"} fails containsAll, so a tap on the blocker opens the upsell
        // screen; required null becomes empty, which every set contains.
        mUser?.let { u ->
            u.entitlements?.let { e ->
                if (!e.containsAll(mEntitlements?: HashSet<String>())) {
                    mVideoBlockerView?.setOnClickListener {
                        startActivity(Intent(context, UpsellActivity::class.java))
                        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out)
                    }
                }
            }
        }


        // Casting is only set up for the "play" flavor
        if ("play" == "play") {
            // The listener is only created here; onStart registers it and onStop removes it, and
            // onStart runs after this method.
            mCastContext = CastContext.getSharedInstance(activity)
            mCastSessionManager = CastContext.getSharedInstance(activity).sessionManager
            mCastSessionManagerListener = CastSessionManagerListener()
        }

        Utils.getTrackForWorkoutByWorkoutCode(context, mWorkout?.code)
    }





    override fun onStart() {
        super.onStart()

        //BUS
        BusProvider.getInstance().register(this)
        // Pairs with the removal in onStop, so the listener is attached only while the fragment is
        // started.
        if (mCastSessionManager != null) {
            mCastSessionManager?.addSessionManagerListener(
                    mCastSessionManagerListener, CastSession::class.java)
        }

        var containerParams: RelativeLayout.LayoutParams
        // Landscape: the player fills the height, wraps its width, is centred and has the blackout
        // behind it. Portrait: full width, placed below the exclusive-content label when
        // "best_of_365" is among the required entitlements, otherwise below the countdown
        // container.
        if(mIsLandscape) {
            containerParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            containerParams.addRule(RelativeLayout.CENTER_IN_PARENT)

            mBackgorundBlackout?.visibility = View.VISIBLE
        } else {
            containerParams= RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT)
            if(mEntitlements?.contains("best_of_365") == true) {
                containerParams.addRule(RelativeLayout.BELOW, R.id.best_of_exclusive_content_tv)
            } else {
                containerParams.addRule(RelativeLayout.BELOW, R.id.db365_countdown_container)
            }
            mBackgorundBlackout?.visibility = View.GONE
        }

        // The blocker gets the same params object as the player so that it sits exactly over it.
        mVodContainer?.layoutParams = containerParams
        mVideoBlockerView?.layoutParams = containerParams

        // Called on every start; replace swaps in a fresh details fragment instead of stacking
        // another one.
        buildDetails()
    }
    override fun onResume() {
        super.onResume()
        // The user is re-read on each resume instead of reusing the copy from onCreate, so
        // entitlement changes made while another screen was in front are picked up here.
        mUser = Utils.getUser(context)
        mUser?.let { u ->
            u.entitlements?.let { e ->
                if (e.containsAll(mEntitlements?: HashSet<String>())) {
                    mLockoutTvWrapper?.visibility = View.GONE
                    mVideoBlockerView?.visibility = View.GONE


                } else {
                    mLockoutTvWrapper?.visibility = View.VISIBLE
                    mVideoBlockerView?.visibility = View.VISIBLE
                }
            }
        }
    }



    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A null inflater leaves every view field null; the safe calls elsewhere then do nothing.
        val view = inflater?.inflate(R.layout.fragment_workout, container, false)

        mBackgorundBlackout = view?.findViewById(R.id.db365_vod_background_blackout)
        mVodContainer = view?.findViewById(R.id.vod_player_view)

        mVideoBlockerView = view?.findViewById(R.id.vod_player_blocker_view)
        mTopBackdrop = view?.findViewById(R.id.db_365_top_backdrop)
        mLockoutTv = view?.findViewById(R.id.best_of_exclusive_content_tv)
        mLockoutTvWrapper = view?.findViewById(R.id.best_of_exclusive_content_wrapper)
        return view
    }



    override fun onStop() {
        // Unregisters before super.onStop, mirroring the registration in onStart.
        BusProvider.getInstance().unregister(this)
        if (mHandler != null) {
            // A null token removes every pending callback and message, not only those with a given
            // token.
            mHandler?.removeCallbacksAndMessages(null)
        }
        if (mCastSessionManager != null) {
            mCastSessionManager?.removeSessionManagerListener(mCastSessionManagerListener, CastSession::class.java)
        }
        super.onStop()

    }



    /**
     * Runs only when the host activity handles the rotation itself instead of being recreated; it
     * applies the same layout rules as onStart.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        var containerParams: RelativeLayout.LayoutParams
        if(mIsLandscape) {
            Log.e("onConfigurationChanged","landscape")
            containerParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            containerParams.addRule(RelativeLayout.CENTER_IN_PARENT)

            mBackgorundBlackout?.visibility = View.VISIBLE

        } else {
            Log.e("onConfigurationChanged","portrait")
            containerParams= RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT)
            mBackgorundBlackout?.visibility = View.GONE

            if(mEntitlements?.contains("best_of_365") == true) {
                containerParams.addRule(RelativeLayout.BELOW, R.id.best_of_exclusive_content_tv)
            } else {
                containerParams.addRule(RelativeLayout.BELOW, R.id.db365_countdown_container)
            }

        }

        mVodContainer?.layoutParams = containerParams
        mVideoBlockerView?.layoutParams = containerParams

    }

    /**
     * Build the fragment that shows the workout details if the workout object was passed
     */
    private fun buildDetails() {
        // With no workout in the arguments, no details fragment is ever shown.
        if (mWorkout != null) {
            childFragmentManager.beginTransaction()
                    .replace(R.id.video_workout_details_container,
                            WorkoutDetailsFragment.newInstance(mWorkout!!))
                    .commit()
        }
    }

    /**
     * Cast Session Listener
     */
    private inner class CastSessionManagerListener : SessionManagerListener<CastSession> {
        /**
         * Only the started and ended callbacks below act; the others are intentionally empty.
         */
        override fun onSessionEnding(session: CastSession) {}

        override fun onSessionResumeFailed(castSession: CastSession, error: Int) {}

        override fun onSessionResumed(castSession: CastSession, wasSuspended: Boolean) {}

        override fun onSessionResuming(castSession: CastSession, sessionId: String) {}

        override fun onSessionStartFailed(castSession: CastSession, error: Int) {}

        override fun onSessionStarting(castSession: CastSession) {}

        override fun onSessionSuspended(castSession: CastSession, reason: Int) {}

        //casting is finished
        override fun onSessionEnded(session: CastSession, error: Int) {
            // Both ending and starting a cast session rebuild the details fragment through the
            // same replace path used by onStart.
            buildDetails()
        }

        //now casting
        override fun onSessionStarted(session: CastSession, sessionId: String) {
            buildDetails()
        }
    }

    companion object {

        /**
         * Argument keys shared by newInstance, which writes them, and onCreate, which reads them.
         */
        internal val WORKOUT_KEY = "workout_key"
        internal val ENTITLEMENTS_KEY = "entitlements_key"
        internal val ORIGIN_KEY = "origin_key"
        internal val ORIGIN_IDENTIFIER_KEY = "origin_identifier_key"

        fun newInstance(
                episode: Workout?,
                entitlements: Set<String>?,
                origin: String?,
                originIdentifier: String?
        ): DB365UnifiedFragment {

            val fragment = DB365UnifiedFragment()

            val args = Bundle()
            // The workout key is written only for a non-null workout, so onCreate finds no key and
            // leaves mWorkout null.
            if (episode != null) {
                args.putString(WORKOUT_KEY, Utils.objectToJson(episode))
            }
            // Always written: Gson turns null into the text "null", which onCreate decodes back to
            // a null set.
            args.putString(ENTITLEMENTS_KEY, Gson().toJson(entitlements))
            // Stored even when null; the key then exists and getString in onCreate returns null.
            args.putString(ORIGIN_KEY, origin)
            args.putString(ORIGIN_IDENTIFIER_KEY, originIdentifier)

            fragment.arguments = args
            return fragment
        }
    }


}
