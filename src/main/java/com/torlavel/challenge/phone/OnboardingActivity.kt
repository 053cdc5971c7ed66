package com.torlavel.challenge.phone

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.view.ViewCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button

import com.torlavel.challenge.R
import com.torlavel.challenge.common.frag.SurveyFragment
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.GetStartedEvent
import com.torlavel.challenge.common.otto.LockUIEvent
import com.torlavel.challenge.common.otto.ToolbarOpacityUpdateEvent
import com.torlavel.challenge.common.otto.UnlockUIEvent
import com.torlavel.challenge.common.otto.UpdateToolbarHeightEvent
import com.torlavel.challenge.common.otto.UpdateToolbarTitleEvent
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.frag.TorlaVelBillingFragment
import com.squareup.otto.Subscribe

/**
 * Purchase onboarding for a signed-in user with no subscription: the intake survey, then its
 * program recommendations, then on GetStartedEvent the card checkout for the base plan. The
 * checkout has no submit button of its own; the complete button below it starts the payment.
 * A successful payment leaves for the secondary offer (TorlaVelBillingFragment).
 */
class OnboardingActivity : AppCompatActivity() {

    internal var mToolbar: Toolbar? = null
    internal var mCompleteBtn: Button? = null
    private var mUILocked: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        mToolbar = findViewById(R.id.onboarding_toolbar) as Toolbar?
        setSupportActionBar(mToolbar)

        mCompleteBtn = findViewById(R.id.onboarding_complete_btn) as Button?
        mCompleteBtn?.text = getString(R.string.inappbilling_complete_btn)

        // The parts post their toolbar and lock events from their own onCreate and onStart, which
        // run inside this activity's onStart, so the bus is held from here to onDestroy.
        BusProvider.getInstance().register(this)

        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.onboarding_content_frame, SurveyFragment.newInstance(), SURVEY_TAG)
                    .commit()
        }
        setCompleteButtonVisible(getBillingFragment() != null)
    }

    override fun onDestroy() {
        BusProvider.getInstance().unregister(this)
        super.onDestroy()
    }

    fun onClickHandler(target: View) {
        // Set by LockUIEvent and cleared by UnlockUIEvent, so a payment in progress can't be
        // started twice.
        if (mUILocked) return

        when (target.id) {
            R.id.onboarding_complete_btn -> getBillingFragment()?.processPayment(Utils.getUser(this))
        }
    }

    private fun getBillingFragment(): TorlaVelBillingFragment? {
        return supportFragmentManager.findFragmentByTag(TorlaVelBillingFragment.TAG) as TorlaVelBillingFragment?
    }

    private fun setCompleteButtonVisible(visible: Boolean) {
        mCompleteBtn?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Posted by the recommendation screen once the user picked a program (stored by then as the
     * survey program selection). The survey and the recommendation it placed in its own container
     * make way for the checkout of the base plan.
     */
    @Subscribe
    fun getStarted(event: GetStartedEvent) {
        if (getBillingFragment() != null) return

        val plan = Utils.getBasePlan(PreferenceManager.getDefaultSharedPreferences(this))
        val ft = supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        supportFragmentManager.findFragmentById(R.id.survey_question_container)?.let { ft.remove(it) }
        ft.replace(R.id.onboarding_content_frame, TorlaVelBillingFragment.newInstance(plan, true), TorlaVelBillingFragment.TAG)
        ft.commit()
        setCompleteButtonVisible(true)
    }

    @Subscribe
    fun updateToolbarTitle(event: UpdateToolbarTitleEvent) {
        supportActionBar?.title = event.title
        if (event.isVisible) {
            supportActionBar?.show()
        } else {
            supportActionBar?.hide()
        }
    }

    /**
     * The value is the toolbar's elevation in pixels: 0 docks it, the toolbar elevation floats
     * it (BaseUIUtils.setToolbarFloating).
     */
    @Subscribe
    fun updateToolbarHeight(event: UpdateToolbarHeightEvent) {
        mToolbar?.let { ViewCompat.setElevation(it, event.toolbarHeight.toFloat()) }
    }

    @Subscribe
    fun updateToolbarOpacity(event: ToolbarOpacityUpdateEvent) {
        val alpha = Math.round(event.opacity * 255).coerceIn(0, 255)
        mToolbar?.background?.mutate()?.alpha = alpha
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
        private const val SURVEY_TAG = "survey_fragment"
    }
}
