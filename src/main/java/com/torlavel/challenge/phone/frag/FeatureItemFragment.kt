/*
 * Shows one featured home-row card for a HomeRowItem that arrives as JSON in the fragment
 * arguments. onCreate decodes the item and may start a workout cursor load keyed by the item's
 * link; the loaded row becomes resource. onCreateView picks a layout by item type, fills it in
 * configureView and, for CLASS items, starts a Handler countdown that ticks each second until the
 * release time. onActivityCreated sizes the top margin from the view height and wires the click,
 * which navigates and posts an analytics event on the bus. The lateinit views are assigned in
 * onCreateView, so it must run before onActivityCreated, onStart and setMargins touch them.
 */
package com.torlavel.challenge.phone.frag

import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.torlavel.challenge.R
import com.torlavel.challenge.common.database.TorlaVelContract
import com.torlavel.challenge.common.model.TorlaVelEvent
import com.torlavel.challenge.common.model.HomeRowItem
import com.torlavel.challenge.common.model.Workout
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.SendTorlavelEvent
import com.torlavel.challenge.common.otto.UpdateDB365DataEvent
import com.torlavel.challenge.common.utils.BaseUIUtils
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.utils.UIUtils
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

/**
 * The fragment is its own loader callback, so the first workout row of the query ends up in
 * resource.
 */
class FeatureItemFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The id is registered with the activity's loader manager, so restartLoader replaces any
     * earlier loader with this id in that activity.
     */
    private val LOADER_ID = 2

    /**
     * These four views are assigned in onCreateView; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mContainer: RelativeLayout
    internal lateinit var mOuterContainer: LinearLayout
    internal lateinit var mBackgroundIv: ImageView
    internal lateinit var mSubheaderContainer: LinearLayout
    /**
     * Set by onLoadFinished to a Workout built from the first cursor row; it stays null when the
     * cursor is empty.
     */
    private var resource: Any? = null

    private var mItem: HomeRowItem? = null
    private var mPrefs: SharedPreferences? = null
    /**
     * Only the CLASS layout sets this, so for other types the runnable's text updates are skipped.
     */
    private var mCountdownTv: TextView? = null

    internal val ONE_HOUR_IN_MILLISECONDS: Long = (60 * 60 * 1000).toLong()
    internal val ONE_MINUTE_IN_MILLISECONDS: Long = (60 * 1000).toLong()
    internal val ONE_SECOND_IN_MILLISECONDS: Int = 1000
    /**
     * Handler() binds to the looper of the thread that first reads this, which is the view setup
     * path in configureView.
     */
    private val mHandler by lazy { Handler() }
    /**
     * Ticks once per second while a release time exists; a missing releaseTime ends the loop
     * without rescheduling.
     */
    private val updateTimerRunnable = object : Runnable {
        override fun run() {
            mItem?.releaseTime?.let { releaseTime ->
                val msUntilReleaseTime = (releaseTime * 1000) - Date().time

                if (msUntilReleaseTime >= 0) {
                    // Countdown timer
                    val hours = msUntilReleaseTime / ONE_HOUR_IN_MILLISECONDS
                    // For 3,725,000 ms: hours = 1, minutes = 125,000 / 60,000 = 2, seconds = 5,000
                    // / 1,000 = 5, shown as "1h 02m 05s"; hours is baked into the format string
                    // and only minutes and seconds are format arguments.
                    val minutes = msUntilReleaseTime % ONE_HOUR_IN_MILLISECONDS / ONE_MINUTE_IN_MILLISECONDS
                    val seconds = msUntilReleaseTime % ONE_MINUTE_IN_MILLISECONDS / ONE_SECOND_IN_MILLISECONDS
                    val format = if (hours > 0) "${hours}h %02dm %02ds" else "%02dm %02ds"
                    mCountdownTv?.let {
                        it.text = String.format(format, minutes, seconds)
                    }
                    // Reschedules itself; onDestroyView removes the pending post.
                    mHandler.postDelayed(this, ONE_SECOND_IN_MILLISECONDS.toLong())
                } else {
                    // More than a second past release (e.g. -1,500 ms) posts UpdateDB365DataEvent
                    // once and stops ticking; within the first second (e.g. -500 ms) it ticks
                    // again, so the event fires on a later tick.
                    if (Math.abs(msUntilReleaseTime) > ONE_SECOND_IN_MILLISECONDS) {
                        BusProvider.getInstance().post(UpdateDB365DataEvent())
                    } else {
                        mHandler.postDelayed(this, ONE_SECOND_IN_MILLISECONDS.toLong())
                    }
                    mCountdownTv?.let {
                        it.text = "00:00"
                    }
                }
            }
        }
    }

    companion object {
        private val HOME_ITEM_KEY = "home_item_key"

        /**
         * The item goes into the arguments as a Gson JSON string, so a recreated fragment can
         * decode it again in onCreate.
         */
        fun newInstance(item: HomeRowItem): FeatureItemFragment {
            val fragment = FeatureItemFragment()
            val args = Bundle()
            args.putString(HOME_ITEM_KEY, Gson().toJson(item))
            fragment.setArguments(args)

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mPrefs = PreferenceManager.getDefaultSharedPreferences(context)

        arguments?.let {
            // Without arguments mItem stays null; createView then gets a null type and returns
            // null.
            mItem = Gson().fromJson(it.getString(HOME_ITEM_KEY), HomeRowItem::class.java)
        }

        // Runs in onCreate, before any view exists; the load result does not touch the views.
        setResourceIfAble()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Every layout createView can return must contain the four ids looked up below.
        val layout = createView(inflater, container, mItem?.type) as ViewGroup
        mContainer = layout.findViewById<RelativeLayout>(R.id.home_feature_container)
        mBackgroundIv = layout.findViewById<ImageView>(R.id.home_feature_iv)
        mSubheaderContainer = layout.findViewById<LinearLayout>(R.id.home_feature_subheader_container)
        mOuterContainer = layout.findViewById<LinearLayout>(R.id.home_feature_content_container)
        configureView(layout)

        return layout
    }

    /**
     * Maps six types onto three layouts: WORKOUT, WORKOUT_VIDEO and EPISODE share one, TRACK and
     * CONTENT share another; any other type yields null.
     */
    private fun createView(inflater: LayoutInflater?, container: ViewGroup?, type: String?): View? {
        return if (type == HomeFragment.WORKOUT) {
            inflater?.inflate(R.layout.fragment_home_feature_workout, container, false)
        } else if (type == HomeFragment.WORKOUT_VIDEO) {
            inflater?.inflate(R.layout.fragment_home_feature_workout, container, false)
        } else if (type == HomeFragment.EPISODE) {
            inflater?.inflate(R.layout.fragment_home_feature_workout, container, false)
        } else if (type == HomeFragment.CLASS) {
            val layout = inflater?.inflate(R.layout.fragment_home_feature_class, container, false)
            // Captured here because only the class layout has a countdown view.
            mCountdownTv = layout?.findViewById<TextView>(R.id.home_feature_countdown_tv)
            layout
        } else if (type == HomeFragment.TRACK) {
            inflater?.inflate(R.layout.fragment_home_feature_page, container, false)
        } else if (type == HomeFragment.CONTENT) {
            inflater?.inflate(R.layout.fragment_home_feature_page, container, false)
        } else {
            null
        }
    }

    /**
     * Fills the inflated layout per type. setBackgroundImage runs here and again in onStart and on
     * configuration changes.
     */
    private fun configureView(view: View) {
        setBackgroundImage()

        val type = mItem?.type

        if (type == HomeFragment.WORKOUT) {
            view.findViewById<TextView>(R.id.home_feature_title_tv).apply {
                text = mItem?.title
            }
            view.findViewById<TextView>(R.id.home_feature_workout_track_tv).apply {
                text = mItem?.labels?.getOrNull(0)
            }
            view.findViewById<TextView>(R.id.home_feature_workout_intensity_tv).apply {
                text = mItem?.labels?.getOrNull(1)
            }
            // duration is in seconds and integer division truncates: 150 gives "2 min", and a null
            // duration gives "0 min".
            val seconds = mItem?.duration ?: 0
            val minutes = seconds / 60
            view.findViewById<TextView>(R.id.home_feature_workout_duration_tv).apply {
                text = "$minutes min"
            }
            // When there is no tag the layout's own text is left in place.
            if (mItem?.tag != null) {
                view.findViewById<TextView>(R.id.home_feature_tag_tv).apply {
                    text = mItem?.tag
                }
            }
        } else if (type == HomeFragment.WORKOUT_VIDEO) {
            view.findViewById<TextView>(R.id.home_feature_title_tv).apply {
                text = mItem?.title
            }
            view.findViewById<TextView>(R.id.home_feature_workout_track_tv).apply {
                text = mItem?.labels?.getOrNull(0)
            }
            view.findViewById<TextView>(R.id.home_feature_workout_intensity_tv).apply {
                text = mItem?.labels?.getOrNull(1)
            }
            val seconds = mItem?.duration ?: 0
            val minutes = seconds / 60
            view.findViewById<TextView>(R.id.home_feature_workout_duration_tv).apply {
                text = "$minutes min"
            }
            if (mItem?.tag != null) {
                view.findViewById<TextView>(R.id.home_feature_tag_tv).apply {
                    text = mItem?.tag
                }
            }
        } else if (type == HomeFragment.EPISODE) {
            view.findViewById<TextView>(R.id.home_feature_title_tv).apply {
                text = mItem?.title
            }
            view.findViewById<TextView>(R.id.home_feature_workout_track_tv).apply {
                // EPISODE cards show fixed labels and always write the tag, even when it is null.
                text = "365"
            }
            view.findViewById<TextView>(R.id.home_feature_workout_intensity_tv).apply {
                text = "Easy"
            }
            view.findViewById<TextView>(R.id.home_feature_workout_duration_tv).apply {
                text = "30 min"
            }
            view.findViewById<TextView>(R.id.home_feature_tag_tv).apply {
                text = mItem?.tag
            }
        } else if (type == HomeFragment.CLASS) {
            // A missing release time counts as 0, the epoch, so the card shows its live state.
            val releaseSeconds = mItem?.releaseTime ?: 0L
            val timeUntilRelease = (releaseSeconds * 1000) - Date().time

            // The upcoming and live containers are exclusive; exactly at release (0 ms left) the
            // live one shows.
            BaseUIUtils.setViewVisible(view.findViewById(R.id.home_upcoming_container), timeUntilRelease > 0)
            BaseUIUtils.setViewVisible(view.findViewById(R.id.home_live_container), timeUntilRelease <= 0)

            // The tag is only shown while the class is still upcoming.
            if (timeUntilRelease > 0 && mItem?.tag != null) {
                view.findViewById<TextView>(R.id.home_feature_tag_tv).apply {
                    text = mItem?.tag
                }
            } else {
                BaseUIUtils.setViewVisible(view.findViewById(R.id.home_feature_tag_tv), false)
            }

            // The time is formatted in New York's zone with a literal ET suffix, whatever the
            // device zone.
            val sdf = SimpleDateFormat("h:mm a 'ET'")
            sdf.setTimeZone(TimeZone.getTimeZone("America/New_York"))
            view.findViewById<TextView>(R.id.home_feature_time_tv).apply {
                text = sdf.format(Date(releaseSeconds * 1000))
            }

            view.findViewById<TextView>(R.id.home_feature_upcoming_title_tv).apply {
                text = mItem?.title
            }

            view.findViewById<TextView>(R.id.home_feature_live_title_tv).apply {
                text = mItem?.title
            }

            // Starts the countdown at once; the runnable reschedules itself from here on.
            mHandler.post(updateTimerRunnable)
        } else if (type == HomeFragment.TRACK) {
            // TRACK and CONTENT both use configureClassView: title, description and an optional
            // tag.
            configureClassView(view)
        } else if (type == HomeFragment.CONTENT) {
            configureClassView(view)
        }
    }

    private fun configureClassView(mRootView: View) {
        mRootView.apply {
            findViewById<TextView>(R.id.home_feature_title_tv).apply {
                text = mItem?.title
            }
            findViewById<TextView>(R.id.home_feature_subtitle_tv).apply {
                text = mItem?.description
            }

            if (mItem?.tag != null) {
                findViewById<TextView>(R.id.home_feature_tag_tv).apply {
                    text = mItem?.tag
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This first call can run before layout, when the view height may still be 0; the listener
        // below recomputes the margin once the container's height changes.
        setMargins()
        mContainer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int,
                                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // Only height changes matter, because the top margin depends on height alone;
                // width-only changes are ignored.
                if ((bottom - top) != (oldBottom - oldTop)) {
                    setMargins()
                }
            }
        })

        // Navigation runs before the analytics post. Missing title, type or link are sent as
        // "Unknown", and href is added only when present.
        mContainer.setOnClickListener {
            UIUtils.handleHomeClick(context, mItem, "feature_row", mItem?.title)
            val map = HashMap<String, String>()
            map.put("title", mItem?.title ?: "Unknown");
            map.put("type", mItem?.type ?: "Unknown");
            map.put("link", mItem?.link ?: "Unknown");
            mItem?.href?.let { map.put("href", it) }
            BusProvider.getInstance().post(SendTorlavelEvent(TorlaVelEvent(TorlaVelEvent.Type.CLICKED_FEATURED_CARD.type, map), null))
        }
    }

    override fun onStart() {
        super.onStart()
        // Refreshing on each start lets a class that passed its release time while stopped update
        // its subheader visibility.
        setBackgroundImage()
        setViewStates()
    }

    override fun onDestroyView() {
        // Stops the countdown so it no longer writes to views of a destroyed layout.
        mHandler.removeCallbacks(updateTimerRunnable)
        super.onDestroyView()
    }

    /**
     * Android only calls this when the activity handles configuration changes itself; the
     * width-dependent image and subheader are then reapplied by hand.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        setBackgroundImage()
        setViewStates()
    }

    private fun setBackgroundImage() {
        // The width_larger_than_600 resource flag chooses between the WIDE_IMAGE and REGULAR_IMAGE
        // keys of imageUrls.
        if (resources.getBoolean(R.bool.width_larger_than_600)) {
            Glide.with(context).load(mItem?.imageUrls?.get(HomeRowItem.WIDE_IMAGE)).into(mBackgroundIv)
        } else {
            Glide.with(context).load(mItem?.imageUrls?.get(HomeRowItem.REGULAR_IMAGE)).into(mBackgroundIv)
        }
    }

    private fun setMargins() {
        Log.d(FeatureItemFragment::class.java.simpleName, "setMargins:")
        // This assumes mOuterContainer's parent is a RelativeLayout.
        val params = mOuterContainer.layoutParams as RelativeLayout.LayoutParams

        val outValue = TypedValue()
        // The dimen is read as a raw float fraction of the fragment view's height; with a fraction
        // of 0.25 and a height of 800 px, the top margin would be 200 px.
        resources.getValue(R.dimen.feature_container_top_margin_percent, outValue, true)
        // Only the left and top margins change; the right and bottom margins keep their current
        // values.
        params.setMargins(resources.getDimensionPixelSize(R.dimen.feature_container_left_margin),
                ((view?.height ?: 0) * outValue.float).toInt(), params.rightMargin, params.bottomMargin)
        mOuterContainer.layoutParams = params
    }

    private fun setViewStates() {
        // The type check here ignores case, unlike the exact matches in createView and
        // configureView.
        if (mItem?.type.equals(HomeFragment.CLASS, true)) {
            val releaseSeconds = mItem?.releaseTime ?: 0L
            if ((releaseSeconds * 1000) - Date().time > 0) {
                // An upcoming class shows the subheader only on wide screens; once released it
                // shows on any width, and other types follow the width flag.
                BaseUIUtils.setViewVisible(mSubheaderContainer, resources.getBoolean(R.bool.width_larger_than_600))
            } else {
                BaseUIUtils.setViewVisible(mSubheaderContainer, true)
            }
        } else {
            BaseUIUtils.setViewVisible(mSubheaderContainer, resources.getBoolean(R.bool.width_larger_than_600))
        }
    }

    private fun setResourceIfAble() {
        // The link is read as "type:id", using only the first two parts: "episode:42" queries by
        // the id list ["42"], and "workout_video:7" queries by subtype_id 7. Other types start no
        // load.
        var split = mItem?.link?.split(":")
        if (split != null && split.size > 1) {
            val type = split?.get(0)
            val id = split?.get(1) ?: ""
            when(type) {
                "episode" -> activity.supportLoaderManager.restartLoader(LOADER_ID, Utils.buildWorkoutCursorLoaderBundle(null, arrayListOf(id), null, null, null), this)
                "workout_video" -> activity.supportLoaderManager.restartLoader(LOADER_ID, Utils.buildWorkoutCursorLoaderBundle(hashMapOf("subtype_id" to id), null, null, null, null), this)
            }
        }
    }

    override fun onLoadFinished(loader: Loader<Cursor>?, data: Cursor?) {
        // Only the first row is turned into a Workout; an empty or null cursor leaves resource
        // unchanged.
        if (data != null && data.moveToFirst()) {
            resource = Workout(data)
        }
        data?.close()
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {

        // The selection and its arguments come from the bundle keys that Utils filled; no sort
        // order is given.
        return CursorLoader(context,
                TorlaVelContract.Workout.CONTENT_URI, TorlaVelContract.Workout.PROJECTION_ALL, args?.getString("bundle_selection_key"),
                args?.getStringArray("bundle_selection_args_key"), null)
    }

    /**
     * Nothing from the cursor is kept beyond the Workout built from it, so there is nothing to
     * release here.
     */
    override fun onLoaderReset(loader: Loader<Cursor>?) {

    }
}
