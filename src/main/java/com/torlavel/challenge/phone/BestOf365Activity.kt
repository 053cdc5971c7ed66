/*
 * Shows the Best Of 365 screen, which puts one fragment in a container under a toolbar with up
 * navigation and adds Cast controls. Between onStart and onStop the activity is registered on the
 * shared Otto bus and its Cast session listener is attached. Link taps posted on the bus as
 * HandleLinkClick go to UIUtils.handleLink. When a Cast session ends, the listener posts
 * GoogleFitEndSessionEvent back onto the same bus, so any subscriber registered at that time
 * receives it.
 */
package com.torlavel.challenge.phone

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.ViewStub

import com.torlavel.challenge.R
import com.torlavel.challenge.common.model.User
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.GoogleFitEndSessionEvent
import com.torlavel.challenge.common.otto.HandleLinkClick
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.frag.BestOf365Fragment
import com.torlavel.challenge.phone.utils.UIUtils
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.squareup.otto.Subscribe

class BestOf365Activity : AppCompatActivity() {
    /**
     * Stays an uninflated stub unless Google Play services report SUCCESS in onCreate.
     */
    internal var mMiniControllerStub: ViewStub? = null

    private lateinit var mCastContext: CastContext
    private lateinit var mCastSessionManagerListener: CastSessionManagerListener
    private var mCastSessionManager: SessionManager? = null
    private var mUser: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_best_of_365)
        mMiniControllerStub      = findViewById(R.id.cast_mini_controller)
        mUser = Utils.getUser(applicationContext)
        setUpFrag()
        setUpToolbar()
        // The listener must exist before onStart adds it to this session manager, so both are set
        // up here in onCreate.
        mCastSessionManager = CastContext.getSharedInstance(this).sessionManager
        mCastSessionManagerListener = CastSessionManagerListener()
        if ("play" == "play") {
            mCastContext = CastContext.getSharedInstance(this)
        }
        // A ViewStub can be inflated only once, and this is the only place that inflates it, at
        // most once for each activity instance.
        if ("play" == "play" && GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            mMiniControllerStub?.inflate()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home (up) item acts as back and returns true to consume the event. Every other item
        // goes to the superclass.
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reuses the fragment found under BestOf365Fragment.TAG, for example one restored after
     * recreation. Otherwise it builds a new one. Replacing with the same tag lets the next lookup
     * find it.
     */
    fun setUpFrag() {
        val frag: Fragment? = supportFragmentManager.findFragmentByTag(BestOf365Fragment.TAG)
        val bestFrag = frag ?: BestOf365Fragment.newInstance()
        supportFragmentManager.beginTransaction().replace(R.id.best_of_365_container, bestFrag, BestOf365Fragment.TAG).commit()
    }

    fun setUpToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        title = "Best Of 365"
    }

    override fun onStart() {
        super.onStart()
        // Registration here pairs with unregistration in onStop, so bus events and Cast callbacks
        // are only handled while the activity is started.
        BusProvider.getInstance().register(this)
        mCastSessionManager?.addSessionManagerListener(mCastSessionManagerListener, CastSession::class.java)
    }

    override fun onStop() {
        super.onStop()
        BusProvider.getInstance().unregister(this)

        // The session manager is nullable, so the listener is removed only when one was obtained
        // in onCreate.
        if (mCastSessionManager != null) {
            mCastSessionManager!!.removeSessionManagerListener(mCastSessionManagerListener, CastSession::class.java)
        }
    }

    /**
     * The grid's taps arrive as links, handled here as Home handles them.
     */
    @Subscribe
    fun handleLinkClick(click: HandleLinkClick) {
        // Passes this activity plus the event's link, origin and originIdentifier through
        // unchanged.
        UIUtils.handleLink(this, click.link, click.origin, click.originIdentifier)
    }

    /**
     * Of all the session callbacks, only onSessionEnded does anything.
     */
    private inner class CastSessionManagerListener : SessionManagerListener<CastSession> {

        override fun onSessionStarting(castSession: CastSession) {

        }

        override fun onSessionStarted(session: CastSession, sessionId: String) {

        }

        override fun onSessionStartFailed(castSession: CastSession, i: Int) {

        }

        override fun onSessionEnded(session: CastSession, error: Int) {
            // Posted whatever error code the session ended with.
            BusProvider.getInstance().post(GoogleFitEndSessionEvent())
        }

        override fun onSessionResumed(castSession: CastSession, wasSuspended: Boolean) {

        }

        override fun onSessionResumeFailed(castSession: CastSession, i: Int) {

        }

        override fun onSessionSuspended(castSession: CastSession, i: Int) {

        }

        override fun onSessionResuming(castSession: CastSession, s: String) {

        }

        override fun onSessionEnding(session: CastSession) {

        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        // Inflates cast_menu, then wires its media_route_menu_item as the Cast button. Returning
        // true makes the menu show.
        menuInflater.inflate(R.menu.cast_menu, menu)
        CastButtonFactory.setUpMediaRouteButton(applicationContext, menu, R.id.media_route_menu_item)
        return true
    }
}
