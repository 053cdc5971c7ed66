/*
 * Landing screen for visitors with no usable session: on create it starts the sync service and, if
 * a user is already stored, routes to home or to onboarding/reactivation and finishes. Otherwise
 * it plays a looping intro video, shows linked terms text, and its two buttons either open the
 * promo activity or slide the credentials fragment into content_frame. Bus events are handled only
 * between onResume and onPause: lock/unlock events toggle mUILocked, which gates onClickHandler,
 * and a forgot-password event opens a dialog prefilled from the credentials fragment. A "login"
 * extra turns into a delayed, simulated tap on the login button.
 */
package com.torlavel.challenge.phone

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView

import com.torlavel.challenge.R
import com.torlavel.challenge.common.frag.NhhUrlSelectorFragment
import com.torlavel.challenge.common.model.User
import com.torlavel.challenge.common.otto.AnalyticsEvent
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.ForgotPasswordEvent
import com.torlavel.challenge.common.otto.LockUIEvent
import com.torlavel.challenge.common.otto.UnlockUIEvent
import com.torlavel.challenge.common.utils.BaseUIUtils
import com.torlavel.challenge.common.utils.Constants
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.frag.CredentialsFragment
import com.torlavel.challenge.phone.frag.ForgotPasswordFragment
import com.torlavel.challenge.phone.utils.UIUtils
import com.squareup.otto.Subscribe

class GetStartedActivity : FragmentActivity() {

    internal var mVideoView: VideoView? = null
    internal var mGetStartedBtn: Button? = null
    internal var mSignInBtn: Button? = null
    internal var mTermsTV: TextView? = null
    var mContentView: FrameLayout? = null

    private var mCredentialsFragment: CredentialsFragment? = null
    /**
     * While true, onClickHandler ignores every click, including the simulated one from
     * showLoginRunnable.
     */
    private var mUILocked: Boolean = false

    private val handler = Handler()
    /**
     * Only cleared when showLoginRunnable runs, so a delay cancelled in onPause is posted again on
     * the next onResume.
     */
    private var mLoginPending: Boolean = false
    /**
     * Goes through onClickHandler with the real button view, so a pending login gets the same lock
     * check and fragment reuse as a user tap.
     */
    private val showLoginRunnable: Runnable = object : Runnable {
        override fun run() {
            mLoginPending = false
            val btn = findViewById<View>(R.id.getstarted_login_btn)
            onClickHandler(btn)
        }
    }

    private lateinit var mPrefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        // The portrait_only resource picks portrait; any other configuration gets sensor
        // landscape.
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }

        setContentView(R.layout.activity_get_started)
        mGetStartedBtn = findViewById<View>(R.id.create_account_btn) as Button
        mSignInBtn = findViewById<View>(R.id.getstarted_login_btn) as Button
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this)

        // Started before the user check so it also runs when this activity immediately routes
        // elsewhere.
        UIUtils.startSyncService(this)

        // Non-empty entitlements go home; null or empty entitlements go through
        // goUserLoggedInNoSub; either path calls finish, but the rest of onCreate still runs.
        val user = Utils.getUser(mPrefs)
        if (user != null) {
            if (user.entitlements != null) {
                if (user.entitlements!!.isNotEmpty()) {
                    goHome()
                } else {
                    goUserLoggedInNoSub(user)
                }
            } else {
                goUserLoggedInNoSub(user)
            }
        }

        mContentView = findViewById<View>(R.id.content_frame) as FrameLayout

        // Read only here; onNewIntent replaces the intent without re-reading this extra.
        if (intent.getBooleanExtra("login", false)) {
            mLoginPending = true
        }

        mVideoView = findViewById<View>(R.id.get_started_video) as VideoView
        mTermsTV = findViewById<View>(R.id.getstarted_terms_tv) as TextView

        val robotoFont = Typeface.createFromAsset(this.assets, "fonts/Roboto-Medium.ttf")

        mGetStartedBtn?.typeface = robotoFont
        mSignInBtn?.typeface = robotoFont

        addNhhUrlSelector()
    }

    override fun onResume() {
        super.onResume()

        BusProvider.getInstance().register(this)
        if (mLoginPending) {
            // The simulated login tap fires 500 ms after resuming.
            handler.postDelayed(showLoginRunnable, 500)
        }
    }

    override fun onStart() {
        super.onStart()

        // A user stored by the time the activity becomes visible makes it finish, though the setup
        // below still runs.
        val user = Utils.getUser(mPrefs)
        if (user != null) {
            finish()
        }

        BusProvider.getInstance().post(AnalyticsEvent(GetStartedActivity::class.java.simpleName, AnalyticsEvent.Type.SCREEN))

        val gifUri = Uri.parse("android.resource://" + packageName + "/" + R.raw.start)
        mVideoView?.setVideoURI(gifUri)
        mVideoView?.requestFocus()
        // Looping is set once the player is prepared, so the clip repeats instead of stopping.
        mVideoView?.setOnPreparedListener{ mp -> mp.isLooping = true }
        mVideoView?.start()

        val ss = UIUtils.createLinkableString(this, 39, 44,
                Constants.getInstance().httpTerms(),
                resources.getString(R.string.by_using_the_service))

        mTermsTV?.text = ss
        // LinkMovementMethod is needed for the link span in the terms text to react to taps.
        mTermsTV?.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onNewIntent(intent: Intent) {
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()

        BusProvider.getInstance().unregister(this)
        // Cancels a pending simulated login so it cannot fire while the activity is paused.
        handler.removeCallbacks(showLoginRunnable)
    }

    override fun onStop() {
        super.onStop()
    }

    private fun goHome() {
        BaseUIUtils.goHomeTop(this)
        finish()
    }

    /**
     * A state of "never_subscribed" (any case) or a null state leads to onboarding; any other
     * state goes to reactivation with that state; the activity finishes in every case.
     */
    private fun goUserLoggedInNoSub(user: User) {
        if (user.state != null) {
            if (user.state!!.equals("never_subscribed", ignoreCase = true)) {
                UIUtils.goOnboarding(this)
            } else {
                UIUtils.goReactivate(this, user.state)
            }
        } else {
            // Let's just default this to onboard again
            UIUtils.goOnboarding(this)
        }
        finish()
    }

    /**
     * Create-account opens the promo screen with a slide animation; login shows the credentials
     * fragment, created on first use and reused afterwards so its email stays available to
     * showForgotPasswordDialog.
     */
    fun onClickHandler(target: View) {
        if (mUILocked) return

        when (target.id) {
            R.id.create_account_btn -> {
                val intent = Intent(this, NewAppPromoActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out)
            }
            R.id.getstarted_login_btn -> {
                if (mCredentialsFragment == null) {
                    mCredentialsFragment = CredentialsFragment.newInstance(true)
                }
                mCredentialsFragment?.let {
                    loadFragment(it, "Login")
                }
            }
        }
    }

    fun addNhhUrlSelector() {
        supportFragmentManager.beginTransaction()
                .replace(R.id.get_started_url_selection_container,
                        NhhUrlSelectorFragment.newInstance())
                .commit()
    }

    fun loadFragment(f: Fragment, fragTag: String) {
        // A clickable content frame consumes touches, keeping them from the buttons underneath
        // while a fragment is shown.
        mContentView?.isClickable = true

        val ft = supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_bottom,
                R.anim.slide_in_up, R.anim.slide_out_bottom)
        // Adding to the back stack lets back pop the fragment, using the same slide animations in
        // reverse.
        ft.addToBackStack(null)
        ft.replace(R.id.content_frame, f, fragTag)
        ft.commit()
    }

    override fun onBackPressed() {
        // Fewer than two entries means this press pops the last fragment (or none), e.g. one entry
        // gives count 1, so the frame stops consuming touches before it is popped.
        if (supportFragmentManager.backStackEntryCount < 2) {
            mContentView?.isClickable = false
        }

        super.onBackPressed()
    }

    @Subscribe
    fun showForgotPasswordDialog(event: ForgotPasswordEvent) {
        // Falls back to an empty address when the login fragment was never created.
        val emailAddress = mCredentialsFragment?.email ?: ""

        ForgotPasswordFragment.newInstance(emailAddress)
                .show(supportFragmentManager, "forgot_password_fragment")
    }

    @Subscribe
    fun lockUI(event: LockUIEvent) {
        mUILocked = true
    }

    @Subscribe
    fun unlockUI(event: UnlockUIEvent) {
        mUILocked = false
    }

    companion object {

        private const val TAG = "GetStartedActivity"
    }
}
