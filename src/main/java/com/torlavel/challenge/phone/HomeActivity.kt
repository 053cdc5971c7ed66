/*
 * Runs the signed-in main screen, where both the navigation drawer and Otto bus events choose
 * which fragment fills content_frame. Each fragment is found by its fixed tag and created only
 * when that tag is absent, while setTitle keeps mTitle and the toolbar text in step. The activity
 * is registered on the bus only between onResume and onPause, so every @Subscribe handler here
 * runs only while it is in the foreground. Each onStart launches a background check of the stored
 * user, which can send a removed or lapsed subscriber to the get-started, onboarding or
 * reactivation screen. Alongside this it wires Cast (route button, introductory overlay, session
 * listener), a lazily created Google Fit client, and full-screen switching that edits system UI
 * flags and the container's layout.
 */
package com.torlavel.challenge.phone

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.Toolbar
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.torlavel.challenge.R
import com.torlavel.challenge.common.TorlaVelChallenge
import com.torlavel.challenge.common.fit.DBGoogleFit
import com.torlavel.challenge.common.frag.MessageFragment
import com.torlavel.challenge.common.model.BestOf365Episode
import com.torlavel.challenge.common.model.User
import com.torlavel.challenge.common.otto.AnalyticsEvent
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.DB365DataUpdateEvent
import com.torlavel.challenge.common.otto.DrawerClosedEvent
import com.torlavel.challenge.common.otto.DrawerOpenEvent
import com.torlavel.challenge.common.otto.FilterEvent
import com.torlavel.challenge.common.otto.GoogleFitConnectEvent
import com.torlavel.challenge.common.otto.GoogleFitEndSessionEvent
import com.torlavel.challenge.common.otto.GoogleFitRevokePermissionEvent
import com.torlavel.challenge.common.otto.HandleLinkClick
import com.torlavel.challenge.common.otto.HomeDisplayViewEvent
import com.torlavel.challenge.common.otto.ShouldBeFullscreenEvent
import com.torlavel.challenge.common.otto.UpdateControlersVisibilityEvent
import com.torlavel.challenge.common.otto.UserLogoutEvent
import com.torlavel.challenge.common.otto.VisibilityChangedEvent
import com.torlavel.challenge.common.otto.WebBackClicked
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.common.view.TypefaceSpan
import com.torlavel.challenge.phone.collections.CollectionFragment
import com.torlavel.challenge.phone.frag.BestOf365Fragment
import com.torlavel.challenge.phone.frag.DB365Fragment
import com.torlavel.challenge.phone.frag.DrawerFragment
import com.torlavel.challenge.phone.frag.GoogleFitDialogFragment
import com.torlavel.challenge.phone.frag.HomeFragment
import com.torlavel.challenge.phone.frag.LibraryFragment
import com.torlavel.challenge.phone.frag.PremiumFragment
import com.torlavel.challenge.phone.frag.ProfileFragment
import com.torlavel.challenge.phone.frag.ProgramsFragment
import com.torlavel.challenge.phone.frag.SettingsFragmentV2
import com.torlavel.challenge.phone.frag.SupportFragment
import com.torlavel.challenge.phone.frag.VideoFragment
import com.torlavel.challenge.phone.otto.DisplayError
import com.torlavel.challenge.phone.otto.SelectTabEvent
import com.torlavel.challenge.phone.utils.UIUtils
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.IntroductoryOverlay
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.squareup.otto.Subscribe
import java.util.HashSet

/**
 * Navigation state lives in fields (current title, cached 365 episodes, tab listener), and after
 * recreation fragments come back from the FragmentManager by tag rather than being rebuilt here.
 */
class HomeActivity : AppCompatActivity() {

    /**
     * Null until a Google Fit connect or revoke event creates it; onStart and onStop connect and
     * disconnect it only once it exists.
     */
    internal var fit: DBGoogleFit? = null
    /**
     * Set in onStop and cleared in onStart; onConfigurationChanged reads it so it does not commit
     * a fragment transaction while the activity is stopped.
     */
    private var mActivityIsStopped: Boolean = false
    /**
     * Latches on the first displayChromecastOverlay call, so the delayed overlay check is
     * scheduled at most once per activity instance.
     */
    private var mChromeCastOverlaySetToShow: Boolean = false

    private var mToolbar: Toolbar? = null
    private var mTabs: TabLayout? = null
    // Contains all the drawer fragment options
    private var mDrawerList: DrawerFragment? = null
    private var mDrawerLayout: DrawerLayout? = null
    /**
     * Bundle key under which onSaveInstanceState stores the toolbar title and onCreate reads it
     * back.
     */
    private val TOOLBAR_TITLE_KEY = "toolbar_title"
    /**
     * Last title passed to setTitle; the drawer-closed callback reapplies it, and it survives
     * recreation through TOOLBAR_TITLE_KEY.
     */
    private var mTitle: CharSequence = ""
    /**
     * Holds the navigated fragments; setFullScreenState replaces its layout params to place it
     * under or over the app bar.
     */
    private var mContainer: FrameLayout? = null
    // Detects user events for drawer
    private var mDrawerToggle: ActionBarDrawerToggle? = null

    /**
     * Read from preferences in onCreate and replaced by the status task; null means no user was
     * stored or the status check returned none.
     */
    private var mUser: User? = null
    /**
     * When true, back presses are posted as WebBackClicked instead of using default back handling;
     * every navigation branch below resets it to false.
     */
    private var mWebViewVisible: Boolean = false
    private var mMessageFragment: MessageFragment? = null
    private var mCoordinatorLayout: CoordinatorLayout? = null
    private var mGoogleFitDialog: GoogleFitDialogFragment? = null
    /**
     * These three episodes are cached from DB365DataUpdateEvent and are used only as arguments
     * when a new DB365Fragment has to be created.
     */
    private var mUpcomingEpisode: BestOf365Episode? = null
    private var mCurEpisode: BestOf365Episode? = null
    private var mLastEpisode: BestOf365Episode? = null
    /**
     * Inflated in onCreate only when Play services report success.
     */
    private var mMiniControllerStub: ViewStub? = null
    /**
     * Overlay currently shown; its dismiss listener clears it, and showFtu removes any overlay
     * still held before building another.
     */
    private var mOverlay: IntroductoryOverlay? = null
    /**
     * Set in onCreateOptionsMenu only for active subscribers; while it is null, neither showFtu
     * nor the delayed overlay check shows anything.
     */
    private var mediaRouteMenuItem: MenuItem? = null
    /**
     * Holds only the task started by the latest onStart, so onDestroy cancels that one alone.
     */
    private var mCheckUserStatusTask: CheckUserStatusAsyncTask? = null
    private var mCastContext: CastContext? = null
    private var mCastStateListener: CastStateListener? = null
    private var mCastSessionManager: SessionManager? = null
    private var mCastSessionManagerListener: CastSessionManagerListener? = null
    /**
     * Kept so the previous listener can be removed before a new one is added each time the Library
     * item is chosen.
     */
    private var mTabListener: TabLayout.OnTabSelectedListener? = null

    /**
     * Assigned in onCreate before any read.
     */
    private lateinit var mPrefs: SharedPreferences

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enabled before the layout is inflated so vector resources referenced from it load
        // through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        if (savedInstanceState != null) {
            // The restored title is applied only after the toolbar becomes the action bar further
            // down.
            mTitle = savedInstanceState.getCharSequence(TOOLBAR_TITLE_KEY, "")
        }

        setContentView(R.layout.activity_home)

        mMiniControllerStub = findViewById<View>(R.id.cast_mini_controller) as ViewStub

        val fragmentManager = supportFragmentManager

        // After recreation the FragmentManager has already restored the MessageFragment under its
        // class-name tag, so it is reused rather than duplicated.
        mMessageFragment = fragmentManager.findFragmentByTag(MessageFragment::class.java.simpleName) as MessageFragment?

        if (mMessageFragment == null) {
            mMessageFragment = MessageFragment.newInstance()
        }

        val transaction = fragmentManager.beginTransaction()
        // Only a fresh, not yet added instance is placed; a restored one stays where it is.
        if (mMessageFragment != null && !mMessageFragment!!.isAdded) {
            transaction.replace(R.id.message_fragment_holder, mMessageFragment!!, MessageFragment::class.java.simpleName).commit()
        }

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this)

        mUser = Utils.getUser(mPrefs)


        if (mUser != null) {

            // Posts the stored user's id as a customer-id analytics event on every create where a
            // user exists.
            BusProvider.getInstance().post(AnalyticsEvent(mUser!!.id.toString(),
                    AnalyticsEvent.Type.CUSTOMER_ID))

        }

        // The two literals are equal, so the cast listener, context and session manager are set up
        // on every create.
        if ("play" == "play") {
            mCastStateListener =
                    CastStateListener { newState -> if (newState != CastState.NO_DEVICES_AVAILABLE) showFtu() }

            mCastContext = CastContext.getSharedInstance(this)

            mCastSessionManager = CastContext.getSharedInstance(this).sessionManager
            mCastSessionManagerListener = CastSessionManagerListener()
        }

        /*
         * Set up Navigation drawer.
         */
        // Grab drawer layout & items.
        mDrawerLayout = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        // The drawer fragment is declared in the layout, so it is found by its container id
        // instead of being added here.
        mDrawerList = supportFragmentManager
                .findFragmentById(R.id.left_drawer) as DrawerFragment

        mDrawerLayout!!.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START)

        mCoordinatorLayout = findViewById<View>(R.id.activity_home_coordinator_layout) as CoordinatorLayout

        mToolbar = findViewById<View>(R.id.toolbar) as Toolbar
        mTabs = findViewById<View>(R.id.home_tab_layout) as TabLayout
        mContainer = findViewById<View>(R.id.content_frame) as FrameLayout

        // Set the actionbar to the one appbar
        setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // A saved title wins after recreation; on a first start the workout title shows until the
        // Home selection below replaces it with "Home".
        title = if (!TextUtils.isEmpty(mTitle)) mTitle else getString(R.string.workout_title)

        /*
         * ActionBarDrawerToggle ties together the the proper interactions between
         * the sliding drawer and the action bar app icon.
         */
        mDrawerToggle = object : ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            override fun onDrawerClosed(view: View?) {
                // Reset the appbar text to the newly selected menu item title.
                val s = SpannableString(mTitle)
                // The typeface span covers the whole title, from 0 to its length; for "Home" that
                // is 0 to 4.
                s.setSpan(TypefaceSpan(this@HomeActivity, "Roboto-Medium.ttf"), 0, s.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // On release 4.1.2 the plain title is set instead of the spanned one.
                if (Build.VERSION.RELEASE.equals("4.1.2", ignoreCase = true)) {
                    supportActionBar?.title = mTitle
                } else {
                    supportActionBar?.title = s
                }
                // Other components learn that the drawer closed only through this bus event.
                BusProvider.getInstance().post(DrawerClosedEvent())
                invalidateOptionsMenu() // creates call to onPrepareOptionsMenu()
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            override fun onDrawerOpened(drawerView: View) {
                // Only on 4.1.2 is the title set again on opening; other releases keep the spanned
                // title set earlier.
                if (Build.VERSION.RELEASE.equals("4.1.2", ignoreCase = true)) {
                    supportActionBar?.title = mTitle
                }
                BusProvider.getInstance().post(DrawerOpenEvent())
                invalidateOptionsMenu() // creates call to onPrepareOptionsMenu()
            }
        }

        // Without this registration neither the callbacks above nor the toggle's indicator would
        // react to drawer movement.
        mDrawerToggle?.let {
            // Set the drawer toggle as the DrawerListener
            mDrawerLayout?.addDrawerListener(it)
        }


        // Only on a fresh start; after recreation the FragmentManager restores the content
        // fragment and the title comes from the bundle.
        if (savedInstanceState == null) {
            // Select Home by default
            onClickHandler(findViewById(R.id.drawer_item_home))
        }

        // The Google Fit dialog is shown once: the shown flag is written straight after, so later
        // creates skip it.
        if ("play" == "play" && !DBGoogleFit.isGoogleFitConnectShown(this)) {
            mGoogleFitDialog = GoogleFitDialogFragment.newInstance()
            mGoogleFitDialog?.show(supportFragmentManager, "dialog")
            DBGoogleFit.setGoogleFitConnectShown(this)
        }

        if ("play" == "play" && GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            // A ViewStub can be inflated once; this runs once per view hierarchy created by
            // setContentView.
            mMiniControllerStub?.inflate()
        }


        // Opens NewAppPromoActivity one second after every onCreate, recreations included, since
        // nothing here gates it on savedInstanceState or a preference.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                startActivity(Intent(this@HomeActivity, NewAppPromoActivity::class.java))
            }
        }, 1000)


    }

    public override fun onSaveInstanceState(outState: Bundle?) {
        // An empty title is not stored, so onCreate falls back to its default title.
        if (!TextUtils.isEmpty(mTitle) && outState != null) {
            outState.putCharSequence(TOOLBAR_TITLE_KEY, mTitle)
        }
        super.onSaveInstanceState(outState)
    }

    public override fun onStart() {
        super.onStart()
        // A new status check starts every time the activity becomes visible, replacing the
        // reference to any earlier task.
        mCheckUserStatusTask = CheckUserStatusAsyncTask()
        mCheckUserStatusTask!!.execute()
        mActivityIsStopped = false
        // Reconnects only a client already created by a bus event, and only when DBGoogleFit
        // reports a connected state for this context.
        if (fit != null && DBGoogleFit.isGoogleFitConnected(this) && fit != null) {
            fit!!.connect() // Connect the client.
        }
    }

    override fun onStop() {
        super.onStop()
        mActivityIsStopped = true
        // Disconnects whatever onStart or a connect event connected, so the client is not held
        // while stopped.
        if (fit != null && fit!!.isConnected()) {
            fit!!.disconnect()
        }
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Pass the event to ActionBarDrawerToggle.
        mDrawerToggle?.let { if (it.onOptionsItemSelected(item)) {
            return true
        } }

        // Handle item selection
        when (item.itemId) {

        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Every title change goes through here so mTitle stays current for the drawer callbacks; it
     * uses the same span and the same 4.1.2 rule as onDrawerClosed.
     */
    override fun setTitle(title: CharSequence) {
        mTitle = title
        val s = SpannableString(mTitle)
        s.setSpan(TypefaceSpan(this@HomeActivity, "Roboto-Medium.ttf"), 0, s.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (Build.VERSION.RELEASE.equals("4.1.2", ignoreCase = true)) {
            supportActionBar?.title = mTitle
        } else {
            supportActionBar?.title = s
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle?.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Pass any configuration change to the drawer toggle
        mDrawerToggle?.onConfigurationChanged(newConfig)

        // The fragment currently shown in content_frame.
        val fragment = supportFragmentManager.findFragmentById(R.id.content_frame)
        // Every content fragment except the 365, library-tag and Home ones is detached and
        // reattached so its view is rebuilt for the new configuration; this is skipped while
        // stopped, because committing after state is saved throws IllegalStateException.
        if (fragment.tag != DB365_FRAG_TAG && fragment.tag != LIBRARY_FRAG_TAG && fragment.tag != HOME_FRAG_TAG && !mActivityIsStopped) {
            //Reattaches the fragment to start it from scratch - instead of restoring its state
            supportFragmentManager.beginTransaction()
                    .detach(fragment)
                    .attach(fragment).commit()
        }
    }

    /**
     * Called from onActivityResult; after a one-second delay it shows the overlay only when the
     * cast button exists and is visible and no Google Fit dialog is showing.
     */
    private fun displayChromecastOverlay() {
        if (!mChromeCastOverlaySetToShow) {
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    /*
                     * do not display the overlay when the device googlefit tutorial is shown
                     * or the media route selector is not visible or called to show.
                     */
                    if (mediaRouteMenuItem != null
                            && mediaRouteMenuItem!!.isVisible
                            && !(mGoogleFitDialog != null
                                    && mGoogleFitDialog!!.dialog != null
                                    && mGoogleFitDialog!!.dialog.isShowing)) {
                        showFtu()
                    }
                }
            }, 1000)
        }
        // Set after the check as well, so every later call skips scheduling.
        mChromeCastOverlaySetToShow = true
    }

    /**
     * Called when item is clicked in the Drawer Fragment’s
     * NavigationDrawer. Shows desired view.
     */
    fun onClickHandler(view: View) {

        // Each branch sets the title, clears mWebViewVisible, marks the drawer tab, then reuses
        // the fragment under its tag or creates one and replaces only when it is not added, so
        // choosing the item already shown leaves it untouched.
        var ft: FragmentTransaction?
        val fm = supportFragmentManager
        // Tabs are hidden for every item first; only the Library branch shows them again.
        mTabs?.visibility = View.GONE
        // Allocate specified fragment
        when (view.id) {
            R.id.drawer_item_home //HomeFragment
            -> {
                setTitle("Home")
                mWebViewVisible = false
                mDrawerList?.setActiveDrawerTab(R.id.drawer_item_home)

                ft = fm.beginTransaction()
                var frag = fm.findFragmentByTag(HOME_FRAG_TAG)
                if (frag == null) {
                    frag = HomeFragment.newInstance()
                }
                if (!frag.isAdded) {
                    ft?.replace(R.id.content_frame, frag, HOME_FRAG_TAG)?.commit()
                    // Runs the commit at once so the fragment is attached before the drawer closes
                    // and later tag lookups find it.
                    fm.executePendingTransactions()
                }
            }
            R.id.drawer_item_db365 //DB 365
            -> {
                setTitle("365")
                mWebViewVisible = false
                mDrawerList?.setActiveDrawerTab(R.id.drawer_item_db365)

                ft = fm.beginTransaction()
                var frag = fm.findFragmentByTag(DB365_FRAG_TAG)
                if (frag == null) {
                    // The cached episodes go in with an empty set; an existing DB365Fragment keeps
                    // the data it was created with.
                    frag = DB365Fragment.newInstance(mCurEpisode, mLastEpisode,
                            mUpcomingEpisode, HashSet())
                }
                if (!frag.isAdded) {
                    ft?.replace(R.id.content_frame, frag, DB365_FRAG_TAG)?.commit()
                    fm.executePendingTransactions()
                }

            }
            R.id.drawer_item_audio_workouts //Audio
            -> {
                setTitle("Audio")
                mWebViewVisible = false
                mDrawerList?.setActiveDrawerTab(view.id)

                ft = fm.beginTransaction()
                var frag = fm.findFragmentByTag(AUDIO_WORKOUTS_FRAG_TAG)
                if (frag == null) {
                    frag = CollectionFragment.newInstance()
                }
                if (!frag.isAdded) {
                    ft?.replace(R.id.content_frame, frag, AUDIO_WORKOUTS_FRAG_TAG)?.commit()
                    fm.executePendingTransactions()
                }
            }
            R.id.drawer_item_library //Library
            -> {
                setTitle("Video")
                mWebViewVisible = false
                mDrawerList?.setActiveDrawerTab(view.id)

                ft = fm.beginTransaction()
                var frag = fm.findFragmentByTag(LIBRARY_FRAG_TAG)
                // `!is` also covers null, and a LibraryFragment left under the shared tag by
                // showView is replaced with a VideoFragment.
                if (frag !is VideoFragment) {
                    frag = VideoFragment.newInstance()
                }
                if (!frag.isAdded) {
                    ft?.replace(R.id.content_frame, frag, LIBRARY_FRAG_TAG)?.commit()
                    fm.executePendingTransactions()
                }
                mTabs?.visibility = View.VISIBLE
                // Removing the old listener first keeps one SelectTabEvent per selection; picking
                // the second tab posts SelectTabEvent(1).
                mTabListener?.let { mTabs?.removeOnTabSelectedListener(it) }
                mTabListener = object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        BusProvider.getInstance().post(SelectTabEvent(tab.position))
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {

                    }

                    override fun onTabReselected(tab: TabLayout.Tab) {

                    }
                }
                mTabs?.addOnTabSelectedListener(mTabListener!!)

            }
            R.id.drawer_item_programs //Programs
            -> {
                setTitle("Programs")
                mWebViewVisible = false
                mDrawerList?.setActiveDrawerTab(view.id)

                ft = fm.beginTransaction()
                var frag = fm.findFragmentByTag(PROGRAMS_FRAG_TAG)
                if (frag == null) {
                    frag = ProgramsFragment()
                }
                if (!frag.isAdded) {
                    ft?.replace(R.id.content_frame, frag, PROGRAMS_FRAG_TAG)?.commit()
                    fm.executePendingTransactions()
                }
            }
            R.id.drawer_item_settings //Settings
            -> {
                setTitle("Settings")
                mWebViewVisible = false
                mDrawerList?.setActiveDrawerTab(view.id)

                ft = fm.beginTransaction()
                var frag = fm.findFragmentByTag(SETTINGS_FRAG_TAG)
                if (frag == null) {
                    frag = SettingsFragmentV2.newInstance()
                }
                if (!frag.isAdded) {
                    ft?.replace(R.id.content_frame, frag, SETTINGS_FRAG_TAG)?.commit()
                    fm.executePendingTransactions()
                }
            }
            R.id.drawer_item_profile //Profile
            -> {
                setTitle("Profile")
                mWebViewVisible = false
                mDrawerList?.setActiveDrawerTab(view.id)

                ft = fm.beginTransaction()
                var frag = fm.findFragmentByTag(PROFILE_FRAG_TAG)
                if (frag == null) {
                    frag = ProfileFragment.newInstance()
                }
                if (!frag.isAdded) {
                    ft?.replace(R.id.content_frame, frag, PROFILE_FRAG_TAG)?.commit()
                    fm.executePendingTransactions()
                }
            }
            R.id.drawer_item_support //Support
            -> {
                setTitle("Support")
                mWebViewVisible = false
                mDrawerList?.setActiveDrawerTab(view.id)

                ft = fm.beginTransaction()
                var frag = fm.findFragmentByTag(SUPPORT_FRAG_TAG)
                if (frag == null) {
                    frag = SupportFragment.newInstance()
                }
                if (!frag.isAdded) {
                    ft?.replace(R.id.content_frame, frag, SUPPORT_FRAG_TAG)?.commit()
                    fm.executePendingTransactions()
                }
            }
            R.id.drawer_item_sign_out //Signout
            -> {
                // Sign-out returns before the drawer is closed, so the drawer stays open behind
                // the dialog; unknown ids also return early.
                showLogoutDialog()
                return
            }
            else -> return
        }

        // Closes the drawer after new fragment launches.
        mDrawerLayout?.closeDrawer(mDrawerList?.view)
    }

    private fun showLogoutDialog(): AlertDialog {
        // The dialog is built and shown by UIUtils; onClickHandler ignores the returned instance.
        return UIUtils.displaySignOutDialog(this)
    }

    override fun onDestroy() {
        // cancel(true) may interrupt doInBackground; onPostExecute does not run for a cancelled
        // task.
        mCheckUserStatusTask?.cancel(true)
        super.onDestroy()
    }


    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause; the cast listeners share the same resume-to-pause
        // window.
        BusProvider.getInstance().register(this)
        mCastContext?.addCastStateListener(mCastStateListener)
        mCastSessionManager?.addSessionManagerListener(mCastSessionManagerListener, CastSession::class.java)

        // The sync service starts only when the application reports no sync in progress, so
        // repeated resumes do not start it again.
        if (!(this.application as TorlaVelChallenge).isSyncing) {
            UIUtils.startSyncService(this)
        }
    }

    override fun onPause() {
        BusProvider.getInstance().unregister(this)
        mCastContext?.removeCastStateListener(mCastStateListener)
        mCastSessionManager?.removeSessionManagerListener(mCastSessionManagerListener,
                CastSession::class.java)
        super.onPause()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // The cast menu is always inflated; only the route button setup below is conditional.
        menuInflater.inflate(R.menu.cast_menu, menu)

        // Only add the cast button for subscribers
        if (mUser != null && mUser!!.isActiveSubscriber && "play" == "play") {
            // mUser here is whichever value the status task has written by the time the menu is
            // built.
            mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(applicationContext, menu,
                    R.id.media_route_menu_item)
        }

        return true
    }

    private fun showFtu() {
        // Any earlier overlay is removed first so two never stack on the route button.
        if (mOverlay != null) {
            mOverlay!!.remove()
        }
        if (mediaRouteMenuItem != null && mediaRouteMenuItem!!.isVisible) {
            // The builder's single-time setting limits the Cast library to showing this overlay
            // once.
            mOverlay = IntroductoryOverlay.Builder(
                    this, mediaRouteMenuItem!!)
                    .setTitleText("Click to cast workouts to your TV")
                    .setOverlayColor(R.color.db_gunmetal_75)
                    .setSingleTime()
                    .setOnOverlayDismissedListener(
                            object : IntroductoryOverlay.OnOverlayDismissedListener {
                                override fun onOverlayDismissed() {
                                    Log.d(TAG, "overlay is dismissed")
                                    mOverlay = null
                                }
                            })
                    .build()
            mOverlay!!.show()
        }
    }

    override fun onBackPressed() {
        // While a web view is marked visible, back navigation is left to the bus subscriber
        // instead of finishing or popping here.
        if (mWebViewVisible) {
            BusProvider.getInstance().post(WebBackClicked())
        } else {
            super.onBackPressed()
        }
    }

    // otto events.


    //Subscribes to event to connect to google fit.
    @Subscribe
    fun onConnectFitEvent(event: GoogleFitConnectEvent) {
        // The first event creates the client and dismisses the Google Fit dialog without calling
        // connect; later events connect the existing client if it is not connected.
        if (fit == null) {
            fit = DBGoogleFit(this, false)
            mGoogleFitDialog?.dismiss()
        } else {
            fit?.let {
                if (!it.isConnected()) {
                    // Connect the Google Fit Client.
                    it.connect()
                }
            }
        }
    }

    /*
     * Display any errors. They should not be considered extremely severe
     * and the current fragment is still the main view of the screen.
     */
    @Subscribe
    fun displayError(event: DisplayError) {
        // The snackbar is attached to the coordinator layout so it shows within this screen;
        // nothing happens if that layout is null.
        mCoordinatorLayout?.let { Snackbar.make(it, event.error, Snackbar.LENGTH_SHORT).show() }
    }

    @Subscribe
    fun handleLinkClick(click: HandleLinkClick) {
        Log.e("HomeActivity", "HandleLinkClick: " + click.link)
        // The link is logged at error level, then routed by UIUtils together with its origin and
        // origin identifier.
        UIUtils.handleLink(this, click.link, click.origin, click.originIdentifier)
    }

    @Subscribe
    fun deAuthorizeGoogleFit(event: GoogleFitRevokePermissionEvent) {
        // Created on demand so revokeAuth has a client even when Google Fit was never connected in
        // this activity.
        if (fit == null) {
            fit = DBGoogleFit(this, false)
        }
        fit?.revokeAuth()
    }

    @Subscribe
    fun fullScreenEvent(event: ShouldBeFullscreenEvent) {
        if ("play" == "play") {
            val decorView = window.decorView
            // Current flags are read so that bits not touched by the helpers are kept.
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
     * Each full-screen flag is cleared only when set, because xor alone would toggle it; on SDK 21
     * with 4102 (HIDE_NAVIGATION 2, FULLSCREEN 4, IMMERSIVE_STICKY 4096), the steps give 4100,
     * then 4096, then 0.
     */
    private fun setNonFullScreenOptions(uiOptions: Int) {
        var uiOptions = uiOptions
        // Below API 19 low-profile mode is undone; from 19 on the hidden navigation bar is.
        if (Build.VERSION.SDK_INT < 19) {
            if (uiOptions and View.SYSTEM_UI_FLAG_LOW_PROFILE != 0) {
                uiOptions = uiOptions xor View.SYSTEM_UI_FLAG_LOW_PROFILE
            }
        } else {
            if (uiOptions and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0) {
                uiOptions = uiOptions xor View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
        }
        if (Build.VERSION.SDK_INT >= 16 && uiOptions and View.SYSTEM_UI_FLAG_FULLSCREEN != 0) {
            uiOptions = uiOptions xor View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        // IMMERSIVE_STICKY is cleared only when set, following the same bit-check rule as the
        // earlier steps.
        if (Build.VERSION.SDK_INT >= 18 && uiOptions and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0) {
            uiOptions = uiOptions xor View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        val decorView = window.decorView
        decorView.systemUiVisibility = uiOptions

        // After the flags change, the container moves back under the app bar.
        setFullScreenState(false)
    }

    /**
     * Mirror of setNonFullScreenOptions: each flag is xored only when clear, which sets it; on SDK
     * 21 starting from 0 the steps give 2, then 6, then 4102.
     */
    private fun setFullScreenOptions(uiOptions: Int) {
        var uiOptions = uiOptions
        // API 14 to 18 uses low profile; any other level, including below 14, uses
        // HIDE_NAVIGATION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                Build.VERSION.SDK_INT < 19) {
            if (uiOptions and View.SYSTEM_UI_FLAG_LOW_PROFILE == 0) {
                uiOptions = uiOptions xor View.SYSTEM_UI_FLAG_LOW_PROFILE
            }
        } else {
            if (uiOptions and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION == 0) {
                uiOptions = uiOptions xor View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
        }
        if (Build.VERSION.SDK_INT >= 16 && uiOptions and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
            uiOptions = uiOptions xor View.SYSTEM_UI_FLAG_FULLSCREEN
        }

        if (Build.VERSION.SDK_INT >= 18 && uiOptions and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY == 0) {
            uiOptions = uiOptions xor View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        val decorView = window.decorView
        decorView.systemUiVisibility = uiOptions

        // The container is then stretched over the app bar area.
        setFullScreenState(true)
    }

    @Subscribe
    fun updateControlersVisibility(event: UpdateControlersVisibilityEvent) {
        // Only the action bar is shown or hidden; the container's layout is left unchanged.
        if (event.show()) {
            supportActionBar?.show()
        } else {
            supportActionBar?.hide()
        }
    }

    @Subscribe
    fun receiveDB365Data(event: DB365DataUpdateEvent?) {
        // A null event is ignored; otherwise all three fields are overwritten together, even with
        // null values.
        if (event != null) {
            mCurEpisode = event.curEpisode
            mLastEpisode = event.lastEpisode
            mUpcomingEpisode = event.upcomingEpisode
        }
    }

    @Subscribe
    fun showView(event: HomeDisplayViewEvent) {
        // Works like onClickHandler keyed by a string, but commits without
        // executePendingTransactions and never changes tab visibility.
        var ft: FragmentTransaction? = null
        var frag: Fragment? = null
        val fm = supportFragmentManager
        when (event.desiredView) {
            "365" -> {
                setTitle("365")
                mWebViewVisible = false
                mDrawerList?.setActiveDrawerTab(R.id.drawer_item_db365)

                ft = fm.beginTransaction()
                frag = fm.findFragmentByTag(DB365_FRAG_TAG)
                if (frag == null) {
                    frag = DB365Fragment.newInstance(mCurEpisode, mLastEpisode,
                            mUpcomingEpisode, HashSet())
                }
                if (!frag.isAdded) {
                    ft?.replace(R.id.content_frame, frag, DB365_FRAG_TAG)?.commit()
                }
            }
            "audio" -> {
                setTitle("Audio")
                mWebViewVisible = false
                mDrawerList?.setActiveDrawerTab(R.id.drawer_item_audio_workouts)

                ft = fm.beginTransaction()
                frag = fm.findFragmentByTag(AUDIO_WORKOUTS_FRAG_TAG)
                if (frag == null) {
                    frag = CollectionFragment.newInstance()
                }
                if (!frag.isAdded) {
                    ft?.replace(R.id.content_frame, frag, AUDIO_WORKOUTS_FRAG_TAG)?.commit()
                }
            }
            "library_365" -> {
                setTitle("Library")
                mWebViewVisible = false
                mDrawerList?.setActiveDrawerTab(R.id.drawer_item_library)

                ft = fm.beginTransaction()
                // This tag is shared with the drawer's Video item, which creates a VideoFragment
                // under it. The fragment holding the tag is reused here only when it is a
                // LibraryFragment; otherwise a new LibraryFragment replaces it.
                frag = fm.findFragmentByTag(LIBRARY_FRAG_TAG)
                if (frag !is LibraryFragment) {
                    // A new LibraryFragment starts with a filter carrying only "-1" and false, the
                    // other fields null.
                    frag = LibraryFragment.newInstance(FilterEvent(null, "-1", null,
                            null, null, null, null, false))
                }
                if (!frag.isAdded) {
                    ft?.replace(R.id.content_frame, frag, LIBRARY_FRAG_TAG)?.commit()
                }
            }
            "premium" -> {
                setTitle("Premium")
                mWebViewVisible = false
                // Premium marks the Programs drawer item as active.
                mDrawerList?.setActiveDrawerTab(R.id.drawer_item_programs)

                ft = fm.beginTransaction()
                frag = fm.findFragmentByTag(PREMIUM_FRAG_TAG)
                if (frag == null) {
                    frag = PremiumFragment()
                }
                if (!frag.isAdded) {
                    ft?.replace(R.id.content_frame, frag, PREMIUM_FRAG_TAG)?.commit()
                }
            }
            "programs" -> {
                setTitle("Programs")
                mWebViewVisible = false
                mDrawerList?.setActiveDrawerTab(R.id.drawer_item_programs)

                ft = fm.beginTransaction()
                frag = fm.findFragmentByTag(PROGRAMS_FRAG_TAG)
                if (frag == null) {
                    frag = ProgramsFragment()
                }
                if (!frag.isAdded) {
                    ft?.replace(R.id.content_frame, frag, PROGRAMS_FRAG_TAG)?.commit()
                }
            }
            "best_of_365" -> {
                setTitle("Best Of 365")
                // Best Of 365 leaves the active drawer item unchanged.
                mWebViewVisible = false

                ft = fm.beginTransaction()
                frag = fm.findFragmentByTag(BEST_OF_DB365_FRAG_TAG)
                if (frag == null) {
                    frag = BestOf365Fragment.newInstance()
                }
                if (!frag.isAdded) {
                    ft?.replace(R.id.content_frame, frag, BEST_OF_DB365_FRAG_TAG)?.commit()
                }
            }
            // Null and unmatched views leave frag null, so no title change and no drawer close
            // happen.
            null -> {
            }
            else -> {
            }
        }

        // frag is non-null for every matched view, even one already added, so the drawer closes in
        // those cases too.
        if (frag != null) {
            // Closes the drawer after new fragment launches.
            mDrawerLayout?.closeDrawer(mDrawerList?.view)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handle responses from the Google Fit authorization flow.
        if (requestCode == 1001) {
            // The overlay check is scheduled whenever the client is connected, whatever the result
            // code.
            if (fit?.isConnected() == true) {
                displayChromecastOverlay()
            }
            if (resultCode == Activity.RESULT_OK) {
                fit?.let {
                    if (!it.mGoogleApiClient.isConnecting && !it.isConnected()) {
                        // Make sure the app is not already connected or attempting to connect
                        // Retry connection for Google Fit client.
                        it.connect()
                    }
                }
            }
            // The auth-in-progress flag is cleared for every result code of this request, OK or
            // not.
            fit?.mAuthInProgress = false
        }
    }

    private fun setFullScreenState(full: Boolean) {
        // New params each call drop any earlier rule: full gives match-parent over the app bar,
        // otherwise the container sits below home_appbar.
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT)

        if (!full) {
            params.addRule(RelativeLayout.BELOW, R.id.home_appbar)
        }
        mContainer?.layoutParams = params
        // Subscribers learn the new full-screen state only through this event.
        BusProvider.getInstance().post(VisibilityChangedEvent(full))
    }

    inner class CheckUserStatusAsyncTask : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void): Void? {
            // Runs off the main thread and writes mUser, which onPostExecute and
            // onCreateOptionsMenu read on the main thread.
            mUser = Utils.checkUserStatus(mUser, this@HomeActivity)
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            // A null user goes to the get-started screen; an inactive subscriber goes to
            // onboarding or reactivation; an active subscriber triggers nothing.
            if (mUser == null) {
                // if he got removed, send him to login
                UIUtils.goGetStartedTop(this@HomeActivity)
                // UserLogoutEvent is posted after the next screen is started, in both the null and
                // the inactive branch.
                BusProvider.getInstance().post(UserLogoutEvent())
            } else if (mUser != null && !mUser!!.isActiveSubscriber) {
                // If he never subscribed send him to onboarding, otherwise to reactivation
                if (mUser!!.state.equals("never_subscribed", ignoreCase = true)) {
                    UIUtils.goOnboarding(this@HomeActivity)
                } else {
                    UIUtils.goReactivate(this@HomeActivity, mUser!!.state)
                }
                BusProvider.getInstance().post(UserLogoutEvent())
            }
        }
    }

    /**
     * Attached in onResume and removed in onPause; of its callbacks only session end does
     * anything.
     */
    private inner class CastSessionManagerListener : SessionManagerListener<CastSession> {
        override fun onSessionResumed(castSession: CastSession?, wasSuspended: Boolean) {

        }

        override fun onSessionResuming(session: CastSession?, sessionId: String?) {

        }

        override fun onSessionEnded(session: CastSession, error: Int) {
            // A finished cast session is announced on the bus as GoogleFitEndSessionEvent.
            BusProvider.getInstance().post(GoogleFitEndSessionEvent())
        }

        override fun onSessionResumeFailed(castSession: CastSession?, i: Int) {

        }

        override fun onSessionStarting(castSession: CastSession?) {

        }

        override fun onSessionSuspended(castSession: CastSession?, i: Int) {

        }

        override fun onSessionEnding(session: CastSession) {

        }

        override fun onSessionStarted(session: CastSession, sessionId: String) {

        }

        override fun onSessionStartFailed(castSession: CastSession?, i: Int) {

        }
    }

    /**
     * Lookups and replace calls must use the same string; LIBRARY_FRAG_TAG is shared by the Video
     * drawer item and the library_365 view.
     */
    companion object {
        private const val TAG = "HomeActivity"

        // Fragment tags
        private const val HOME_FRAG_TAG = "HOME_FRAG_TAG"
        private const val DB365_FRAG_TAG = "DB365_FRAG_TAG"
        private const val WORKOUTS_FRAG_TAG = "WORKOUTS_FRAG_TAG"
        private const val SUPPORT_FRAG_TAG = "support_frag_tag"
        private const val LIBRARY_FRAG_TAG = "library_frag_tag"
        private const val PROFILE_FRAG_TAG = "profile_frag_tag"
        private const val SETTINGS_FRAG_TAG = "SETTINGS_FRAG_TAG"
        private const val PROGRAMS_FRAG_TAG = "PROGRAMS_FRAG_TAG"
        private const val PREMIUM_FRAG_TAG = "PREMIUM_FRAG_TAG"
        private const val AUDIO_WORKOUTS_FRAG_TAG = "audio_workouts_frag_tag"
        private const val BEST_OF_DB365_FRAG_TAG = "BEST_OF_DB365_FRAG_TAG"
    }
}
