/*
 * Builds the home screen from server-supplied rows plus an optional Downloads row made from
 * locally downloaded workouts. When the activity is created, a cursor loader is restarted if
 * downloaded workout ids exist, and its result is kept in mDownloadsRow. Each onStart clears the
 * container, adds the ratings prompt fragment and enqueues a home-content request. The response
 * appends the Downloads row if the loader has already finished, keeps only supported row types and
 * builds either a horizontal media list or a featured ViewPager. The featured pager is advanced by
 * a handler runnable between onResume and onPause, and card views are reported as events on the
 * bus.
 */
package com.torlavel.challenge.phone.frag

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.LoaderManager
import android.support.v4.content.ContextCompat
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.torlavel.challenge.R
import com.torlavel.challenge.common.api.TorlaVel
import com.torlavel.challenge.common.database.TorlaVelContract
import com.torlavel.challenge.common.model.TorlaVelEvent
import com.torlavel.challenge.common.model.HomeRow
import com.torlavel.challenge.common.model.HomeRowButton
import com.torlavel.challenge.common.model.HomeRowItem
import com.torlavel.challenge.common.model.User
import com.torlavel.challenge.common.model.Workout
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.SendTorlavelEvent
import com.torlavel.challenge.common.utils.BaseUIUtils
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.listview.HomeFeaturePagerAdapter
import com.torlavel.challenge.phone.listview.HomeRowAdapter
import com.torlavel.challenge.phone.utils.UIUtils

import java.util.Arrays

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Home fragment
 *
 * Handles building the Home content and load all necessary data
 *
 */
class HomeFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The in-flight home request. It is kept so onStop can cancel it, and both callbacks check
     * isCanceled so that late results are ignored.
     */
    internal var mHomeInfoCall: Call<ArrayList<HomeRow>>? = null

    /**
     * Read in onActivityCreated. configureHomeRowView attaches no adapter while this is null.
     */
    internal var mUser: User? = null

    internal var mPrefs: SharedPreferences? = null

    internal var mContentContainer: LinearLayout? = null

    internal var mProgressBar: ProgressBar? = null

    private var mFeatureViewPager: ViewPager? = null

    /**
     * Page shown in the featured pager. It is written by onPageSelected and by the auto-switch
     * runnable, which advances from this value.
     */
    private var mCurrentFeatureCardPage: Int = 0

    /**
     * Milliseconds between automatic featured-page changes, used both for the first post and for
     * every repost.
     */
    private val FEATURE_CONTAINER_SWITCH_DELAY = 7000

    /**
     * Row buttons that were given a click handler. The set is cleared on each onStart, made
     * visible again by setScheduleButtonConfig, and their listeners are removed in onDestroy.
     */
    private var mScheduleButtons: HashSet<Button>? = null

    /**
     * Indicator dots of the most recently built featured row, one per item, so dot index equals
     * page index.
     */
    private var mFeatureDots: ArrayList<ImageView>? = null

    /**
     * Handler bound to the looper of the thread that constructs the fragment. It carries only the
     * auto-switch runnable.
     */
    internal var mHandler = Handler()

    /**
     * Downloads row built by onLoadFinished. It stays null until the loader delivers a cursor.
     */
    internal var mDownloadsRow: HomeRow? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View? = inflater?.inflate(R.layout.fragment_home, container, false)
        // Both views are looked up once here and reused by every row builder as the parent for
        // inflated rows.
        mContentContainer = view?.findViewById<View>(R.id.home_container) as LinearLayout
        mProgressBar = view?.findViewById<View>(R.id.home_progress_bar) as ProgressBar
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mUser = Utils.getUser(context)

        // Must run after mUser is set and before any response arrives for the Downloads row to
        // have a chance of being included.
        checkAndAddDownloadsIfNeeded()
    }

    override fun onStart() {
        super.onStart()


        // The spinner stays visible until the home request either succeeds or fails.
        mProgressBar?.let { BaseUIUtils.setViewVisible(it, true) }
        // Registration here is paired with unregister in onStop, so events are only received while
        // started.
        BusProvider.getInstance().register(this)
        BusProvider.getInstance().post(SendTorlavelEvent(TorlaVelEvent(TorlaVelEvent.Type.VIEWED_HOME.type, HashMap()),
                null))

        // onStart runs on every return to the foreground and rebuilds all rows from a fresh
        // request, so old rows and tracked buttons are dropped first to avoid duplicates.
        mContentContainer?.removeAllViews()
        if (mScheduleButtons != null) {
            mScheduleButtons?.clear()
        }

        val manager = fragmentManager
        if (manager != null) {
            // An existing prompt fragment is reused by tag and added only if it is not already
            // added, so repeated onStart calls don't stack copies; commitAllowingStateLoss lets
            // the add go through even after state was saved.
            var ratingsPrompt = manager.findFragmentByTag(RatingsPromptFragment::class.java.simpleName) as RatingsPromptFragment?
            if (ratingsPrompt == null) {
                ratingsPrompt = RatingsPromptFragment.newInstance()
            }

            if (ratingsPrompt != null && !ratingsPrompt.isAdded()) {
                manager.beginTransaction().add(R.id.home_container, ratingsPrompt)
                        .commitAllowingStateLoss()
            }
        }

        mHomeInfoCall = TorlaVel.getHomeContent(activity)
        mHomeInfoCall?.enqueue(object : Callback<ArrayList<HomeRow>> {
            override fun onResponse(call: Call<ArrayList<HomeRow>>?, resp: Response<ArrayList<HomeRow>>?) {
                mProgressBar?.let { BaseUIUtils.setViewVisible(it, false) }

                // The spinner is hidden before this check, so it also disappears for canceled or
                // unsuccessful responses.
                if (call == null || call.isCanceled() || resp == null || !resp.isSuccessful()) {
                    return
                }

                val homeRows = resp.body()
                if (homeRows != null) {
                    // The Downloads row goes after all server rows. It is only present if the
                    // loader finished before this response, since onLoadFinished builds no views
                    // itself.
                    if (mDownloadsRow != null) {
                        homeRows.add(mDownloadsRow!!)
                    }

                    for (row in filterSupportRows(homeRows)) {
                        buildHomeRow(row)
                    }
                }
            }

            override fun onFailure(call: Call<ArrayList<HomeRow>>?, throwable: Throwable) {
                mProgressBar?.let { BaseUIUtils.setViewVisible(it, false) }
                // Calls canceled by onStop are not logged as errors.
                if (call != null && !call.isCanceled()) {
                    Log.e(HomeFragment::class.java.simpleName, "onFailure: ")
                }
            }
        })
    }


    override fun onResume() {
        super.onResume()
        // Starts the featured auto-switch only while the fragment is resumed; onPause removes it.
        mHandler.postDelayed(mSwitchFeatureCardRunnable, FEATURE_CONTAINER_SWITCH_DELAY.toLong())
    }

    override fun onPause() {
        super.onPause()
        mHandler.removeCallbacks(mSwitchFeatureCardRunnable)
    }

    override fun onStop() {
        BusProvider.getInstance().unregister(this)

        // Cancelling stops the callback from building views into a stopped fragment; onResponse
        // sees isCanceled and returns.
        mHomeInfoCall?.cancel()
        super.onStop()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Re-shows every tracked row button after a configuration change.
        setScheduleButtonConfig()
    }

    override fun onDestroy() {
        // Listeners are detached so the buttons and pager no longer hold the anonymous objects
        // that reference this fragment.
        if (mScheduleButtons != null) {
            for (scheduleButton in mScheduleButtons!!) {
                scheduleButton.setOnClickListener(null)
            }
        }
        if (mFeatureViewPager != null) {
            mFeatureViewPager?.clearOnPageChangeListeners()
        }
        super.onDestroy()
    }


    /**
     * Generates and configures the ViewPager content for a featured row
     */
    private fun configureFeatureView(row: HomeRow?) {
        if (row != null) {
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated with no parent; the container's layout params come from addView on
            // mContentContainer.
            val container = inflater.inflate(R.layout.home_feature_container, null) as ViewGroup

            mFeatureViewPager = container.findViewById<View>(R.id.home_feature_vp) as ViewPager
            mFeatureViewPager?.setAdapter(HomeFeaturePagerAdapter(activity.supportFragmentManager, activity, row.items))
            mContentContainer?.addView(container)

            // The list is reused, so a second featured row replaces the dots of the first in this
            // field.
            if (mFeatureDots == null) {
                mFeatureDots = ArrayList()
            } else {
                mFeatureDots?.clear()
            }
            // Add the pager indicators
            val container2 = container.findViewById<View>(R.id.home_feature_pager_indicator_lv) as LinearLayout
            // One dot per item, keeping dot positions aligned with pager pages.
            for (item in row.items.orEmpty()) {
                // Configure the pager indicators
                val dot = ImageView(activity)
                dot.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.pager_dot))
                val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                lp.setMargins(resources.getDimensionPixelSize(R.dimen.dp_4), 0,
                        resources.getDimensionPixelSize(R.dimen.dp_4), 0)

                container2.addView(dot, lp)
                mFeatureDots?.add(dot)
            }

            // Set the first indicator to be active since we'll be displaying the first page
            if (mFeatureDots?.isEmpty() == false) {
                val firstDot = mFeatureDots?.get(0)
                firstDot?.setActivated(true)
            }
            // Send the viewed featured card event for the first featured card
            if (mFeatureViewPager != null && mFeatureViewPager?.getAdapter() != null) {
                // Page 0 is shown first, so its card is reported here; later pages are reported
                // from onPageSelected.
                sendViewedFeaturedCardEvent((mFeatureViewPager?.getAdapter() as HomeFeaturePagerAdapter).getItemAtPosition(0))
            }

            // A copy of the dots and this pager is captured so the listener keeps updating this
            // row even if another featured row later replaces mFeatureDots and mFeatureViewPager.
            val rowDots = ArrayList(mFeatureDots.orEmpty())
            val rowPager = mFeatureViewPager
            mFeatureViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

                override fun onPageSelected(position: Int) {
                    mCurrentFeatureCardPage = position
                    // Change the indicator states/colors
                    for (dot in rowDots) {
                        dot.setActivated(false)
                    }
                    // getOrNull ignores a position with no matching dot instead of throwing.
                    val pageDot = rowDots.getOrNull(position)
                    if (pageDot != null) {
                        pageDot.setActivated(true)
                    }
                    sendViewedFeaturedCardEvent((rowPager?.getAdapter() as HomeFeaturePagerAdapter).getItemAtPosition(position))
                    // Reposting restarts the full delay, so a manual swipe gets the whole interval
                    // before the next auto-switch.
                    mHandler.removeCallbacks(mSwitchFeatureCardRunnable)
                    mHandler.postDelayed(mSwitchFeatureCardRunnable, FEATURE_CONTAINER_SWITCH_DELAY.toLong())
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                override fun onPageScrollStateChanged(state: Int) {

                }
            })
        }
    }


    /**
     * Sends a viewed featured card event
     */
    private fun sendViewedFeaturedCardEvent(item: HomeRowItem?) {
        if (item != null) {
            // For example, an item with title "Run", null type and null link sends title=Run,
            // type=Unknown and link=Unknown. href is added only when it is non-null.
            val params = HashMap<String, String>()
            params.put("title", item.title ?: "Unknown")
            params.put("type", item.type ?: "Unknown")
            params.put("link", item.link ?: "Unknown")
            item.href?.let { params.put("href", it) }
            BusProvider.getInstance().post(SendTorlavelEvent(TorlaVelEvent(TorlaVelEvent.Type.VIEWED_FEATURED_CARD.type, params),
                    null))
        }
    }


    /**
     * Filters out unsupported rows
     */
    private fun filterSupportRows(homeRows: ArrayList<HomeRow>): ArrayList<HomeRow> {
        // Row order is preserved; any type other than "media" or "featured" is dropped.
        val filteredHomeRows = ArrayList<HomeRow>()
        for (row in homeRows) {
            if (ACCEPTED_ROW_TYPES.contains(row.type)) {
                filteredHomeRows.add(row)
            }
        }
        return ArrayList(filteredHomeRows)
    }


    /**
     * Builds a home row
     */
    private fun buildHomeRow(row: HomeRow) {

        // The row is mutated: its items list is replaced by the filtered copy before views are
        // built.
        when (row.type) {
            "media" -> {
                row.items?.let { row.items = filterSupportedItems(it, ACCEPTED_MEDIA_ROW_ITEM_TYPES) }
                val headerItem = getHeaderItemForRow(row)
                if (headerItem != null) {
                    // The header is inserted after filtering because its type "square_header" is
                    // not in ACCEPTED_MEDIA_ROW_ITEM_TYPES and would otherwise be removed.
                    row.items?.add(0, headerItem)
                }
                // Media rows with nothing left after filtering add no view at all.
                if (row.items?.isEmpty() == false) {
                    configureHomeRowView(row)
                }
            }

            "featured" -> {
                // Featured rows get no header item, only type and link filtering.
                row.items?.let { row.items = filterSupportedItems(it, ACCEPTED_FEATURED_ITEM_TYPES) }
                if (row.items?.isEmpty() == false) {
                    configureFeatureView(row)
                }
            }
        }
    }


    /**
     * Returns a new label item that can be placed at the start of the list with the same info as the row
     */
    private fun getHeaderItemForRow(row: HomeRow): HomeRowItem? {
        // A header needs a non-empty title, a square image and a button link that
        // buttonClickSupported accepts. For example, "track:12:schedule" qualifies, but "track:12"
        // does not.
        if (!row.title.isNullOrEmpty() && row.images?.containsKey(HomeRow.IMAGE_SQUARE) == true
                && buttonClickSupported(row.button?.link)) {
            val item = HomeRowItem()
            item.type = "square_header"
            item.imageUrls = row.images
            item.title = row.title
            item.tag = row.tag
            item.link = row.button?.link
            return item
        }
        return null
    }


    /**
     * Generates and configures the content for a row
     */
    private fun configureHomeRowView(row: HomeRow) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val container = inflater.inflate(R.layout.home_row, null) as ViewGroup
        (container.findViewById<View>(R.id.home_row_header_tv) as TextView).setText(row.title)

        // This is a count of items with a non-empty state, not a flag; any count above zero turns
        // on scrolling.
        val hasActiveScheduledItem = row.items?.count { !it.state.isNullOrEmpty() } ?: 0
        val shouldScrollToActiveItem = hasActiveScheduledItem > 0

        if (row.items?.isEmpty() == false) {
            val rv = container.findViewById<View>(R.id.home_row_rv) as RecyclerView
            val items = row.items
            val user = mUser
            if (items != null && user != null) {
                rv.setAdapter(HomeRowAdapter(activity, items, user,
                        shouldScrollToActiveItem, row.title))
                rv.setHasFixedSize(true)
                rv.setLayoutManager(android.support.v7.widget.LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL,
                        false))

                if (shouldScrollToActiveItem) {
                    // Picks the last item whose state is "active", ignoring case. If items have
                    // states but none is active, the index stays 0.
                    var scrollIndex = 0
                    row.items?.forEachIndexed { index, item ->
                        if (!item.state.isNullOrEmpty() && item.state.equals("active", true)) {
                            scrollIndex = index
                        }
                    }
                    rv.scrollToPosition(scrollIndex)
                }
            }
        } else {
            container.findViewById<View>(R.id.home_row_empty_tv).setVisibility(View.VISIBLE)
            (container.findViewById<View>(R.id.home_row_empty_tv) as TextView).setText(row.placeholder)
        }
        // The button is optional in the inflated layout, so the lookup is checked before casting.
        if (container.findViewById<View>(R.id.home_row_btn) != null) {
            val rowButton = container.findViewById<View>(R.id.home_row_btn) as Button
            if (row.button != null && !row.button?.text.isNullOrEmpty()) {
                if (buttonClickSupported(row.button?.link)) {
                    rowButton.setText(row.button?.text)
                    // A click handler is set only when the link is non-null, but the button is
                    // still tracked and shown.
                    row.button?.let { button -> button.link?.let { setScheduleButtonClick(rowButton, it, row.title) } }
                    if (mScheduleButtons == null) {
                        mScheduleButtons = HashSet()
                    }
                    mScheduleButtons?.add(rowButton)

                    // Makes every tracked button visible, not just this one.
                    setScheduleButtonConfig()
                } else {
                    rowButton.setVisibility(View.GONE)
                }
            } else {
                rowButton.setVisibility(View.GONE)
            }
        }

        mContentContainer?.addView(container)
    }


    /**
     * Returns true if the button has a supported action for it's link
     */
    private fun buttonClickSupported(link: String?): Boolean {
        if (link != null) {
            // Splits on colons and drops trailing empty pieces. "workout:42" passes because
            // "workout" is a supported action. "track:7:schedule" passes, but "track:7" has only
            // two pieces and fails. An empty link splits to nothing and fails.
            val linkInfo = link.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            return linkInfo.isNotEmpty() && SUPPORTED_ACTIONS.contains(linkInfo[0])
                    && (!linkInfo[0].equals("track", true) || linkInfo.size > 2 && linkInfo[2].equals("schedule", true))   // If this is a track, only allow click for schedule
        }
        return false
    }


    /**
     * Configures the schedule button's onClick
     */
    private fun setScheduleButtonClick(button: Button, linkAction: String, rowTitle: String?) {
        button.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {
                // Delegates to UIUtils.handleLink with the fixed source "home_row" and the row
                // title.
                UIUtils.handleLink(context, linkAction, "home_row", rowTitle)
            }
        })
    }


    /**
     * Sets the schedule config
     */
    private fun setScheduleButtonConfig() {
        if (mScheduleButtons != null) {
            for (button in mScheduleButtons!!) {
                button.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Filters the original items to only return supported items
     *
     * @param originalItems        the original list of items
     * @param supportedTypes the rules for filtering out items
     * @return the filtered list
     */
    private fun filterSupportedItems(originalItems: ArrayList<HomeRowItem>,
                                     supportedTypes: HashSet<String>): ArrayList<HomeRowItem> {
        // Filter out unsupported items
        val filteredItems = ArrayList<HomeRowItem>()
        for (item in originalItems) {
            // An item needs an accepted type and a non-null link. It then passes if the text
            // before the first colon is a supported action or if href is non-empty. For example, a
            // Workout with link "web:x" is kept only when href is set.
            if (supportedTypes.contains(item.type) && item.link != null) {
                val linkInfo = item.link?.split(":")

                // If the item has a supported action OR the item has a generic web href then
                // consider it supported
                if (linkInfo != null
                        && ((!linkInfo.isEmpty() && SUPPORTED_ACTIONS.contains(linkInfo[0])) || item.href != null
                        && !TextUtils.isEmpty(item.href))) {
                    filteredItems.add(item)
                }
            }
        }
        return filteredItems
    }

    /**
     * Runnable to switch the featured card
     */
    internal var mSwitchFeatureCardRunnable: Runnable = object : Runnable {
        // The counter wraps at the last page: with 3 pages it runs 0, 1, 2, 0. The runnable
        // reposts itself each run, so it keeps cycling until onPause removes it, and it drives
        // only the most recently built pager.
        override fun run() {
            if (mFeatureViewPager != null) {
                val adapter = mFeatureViewPager?.getAdapter()
                if (adapter != null) {
                    // The page counter wraps back to 0 once it reaches the adapter's last
                    // page.
                    if (mCurrentFeatureCardPage >= adapter.getCount() - 1) {
                        mCurrentFeatureCardPage = 0
                    } else {
                        mCurrentFeatureCardPage = mCurrentFeatureCardPage + 1
                    }
                    mFeatureViewPager?.setCurrentItem(mCurrentFeatureCardPage, true)
                }
            }
            mHandler.postDelayed(this, FEATURE_CONTAINER_SWITCH_DELAY.toLong())
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Defaults to "_id ASC". Selection and its arguments come from the bundle built by
        // Utils.buildWorkoutCursorLoaderBundleWithIds.
        var orderBy = if (args != null && args.containsKey("bundle_order_key")) args.getString("bundle_order_key") else "_id ASC"

        return CursorLoader(activity, TorlaVelContract.Workout.CONTENT_URI,
                TorlaVelContract.Workout.PROJECTION_ALL, args?.getString("bundle_selection_key"),
                args?.getStringArray("bundle_selection_args_key"),
                orderBy)
    }

    override fun onLoadFinished(loader: Loader<Cursor>?, data: Cursor?) {
        if (data != null) {
            // Only the row model is built here. It reaches the screen when the next home response
            // appends it.
            buildDownloadsRow(data)
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>?) {

    }

    private fun checkAndAddDownloadsIfNeeded() {
        val downloadedWorkoutIds = Utils.getDownloadedWorkoutIds(activity)
        // Nothing is loaded when there are no downloaded ids, so mDownloadsRow stays null and no
        // Downloads row appears.
        if (downloadedWorkoutIds != null && !downloadedWorkoutIds.isEmpty()) {
            (activity as FragmentActivity).supportLoaderManager.restartLoader(LOADER_ID,
                    Utils.buildWorkoutCursorLoaderBundleWithIds(downloadedWorkoutIds), this)
        }
    }

    private fun buildDownloadsRow(data: Cursor) {
        mDownloadsRow = HomeRow()
        mDownloadsRow?.title = "Downloads"
        // The "media" type lets it pass filterSupportRows and go through the media branch with its
        // item filtering.
        mDownloadsRow?.type = "media"
        mDownloadsRow?.button = HomeRowButton("download", "See All")

        // One item per remaining cursor row
        mDownloadsRow?.items = ArrayList(generateSequence { if (data.moveToNext()) data else null }
                .map {
                    buildHomeRowItem(it)
                }.toList())
        mDownloadsRow?.placeholder = null
    }

    private fun buildHomeRowItem(cursor: Cursor): HomeRowItem {
        // Reads the workout from the cursor's current row, which the sequence above has just moved
        // to.
        val workout = Workout(cursor)
        val item = HomeRowItem()
        item.title = workout.title
        // The downloads should only deal in audio
        item.type = "AudioWorkout"
        // For example, id 42 gives "workout:42", whose "workout" prefix is a supported action in
        // filterSupportedItems.
        item.link = "workout:" + workout.id
        item.durationDisplay = workout.durationLabel
        item.labels = ArrayList()
        // Labels hold the style label when present, followed by the difficulty label.
        workout.styleLabel?.let { item.labels?.add(it) }
        item.labels?.add(workout.difficultyLabel)
        item.entitlementsRequired = workout.entitlementsRequired
        item.imageUrls = HashMap()
        // Only the small cover image is mapped, under "regular"; without it the image map stays
        // empty.
        workout.images?.get(Workout.COVER_IMAGE_SMALL)?.let { item.imageUrls?.put("regular", it) }
        return item
    }

    companion object {

        val TRACK = "Track"

        val WORKOUT = "Workout"

        val WORKOUT_VIDEO = "WorkoutVideo"

        val CLASS = "Class"

        val EPISODE = "Episode"

        val CONTENT = "Content"

        fun newInstance(): HomeFragment {
            return HomeFragment()
        }

        /**
         * Item types allowed in featured rows, compared against HomeRowItem.type.
         */
        private val ACCEPTED_FEATURED_ITEM_TYPES = HashSet<String>(Arrays.asList("Workout", "WorkoutVideo", "Episode", "Class", "Content", "Track"))

        /**
         * Row types that filterSupportRows keeps and buildHomeRow handles.
         */
        private val ACCEPTED_ROW_TYPES = HashSet<String>(Arrays.asList("media", "featured"))

        /**
         * Item types allowed in media rows. It includes "AudioWorkout", which the Downloads items
         * use.
         */
        private val ACCEPTED_MEDIA_ROW_ITEM_TYPES = HashSet<String>(Arrays.asList("Workout", "WorkoutVideo", "Episode", "AudioWorkout", "Collection", "Track"))


        /**
         * The supported link actions
         */
        private val SUPPORTED_ACTIONS = HashSet<String>(Arrays.asList(
                "workout",
                "workout_video",
                "episode",
                "365",
                "best_of_365",
                "track",
                "premium",
                "collection",
                "favorites",
                "audio", "download"))

        /**
         * Id passed to restartLoader for the downloaded-workouts cursor.
         */
        val LOADER_ID = 5
    }

}
