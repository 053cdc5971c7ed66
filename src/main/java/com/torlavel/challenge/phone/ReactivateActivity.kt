package com.torlavel.challenge.phone

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.torlavel.challenge.R
import com.torlavel.challenge.common.frag.ChurnedFragment
import com.torlavel.challenge.common.utils.BaseUIUtils
import com.torlavel.challenge.phone.utils.UIUtils

/**
 * Entry for a signed-in user without an active subscription who has had one. The
 * "subscription_status_key" extra holds the user's state: a paused account gets the restart
 * screen, whose button asks to unpause; any other state (cancelled, or none) gets the resubscribe
 * offer of UpsellActivity in place of this screen.
 */
class ReactivateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val status = intent.getStringExtra(SUBSCRIPTION_STATUS_KEY)

        if (!STATE_PAUSED.equals(status, ignoreCase = true)) {
            BaseUIUtils.goUpsell(this)
            finish()
            return
        }

        setContentView(R.layout.activity_reactivate)

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.reactivate_container, ChurnedFragment.newInstance())
                    .commit()
        }
    }

    /**
     * Buttons of the hosted fragment call this through android:onClick. The unpause dialog goes
     * Home and finishes this screen once the server gives the user entitlements again.
     */
    fun onClickHandler(target: View) {
        when (target.id) {
            R.id.churned_reactivate_btn -> UIUtils.displayUnpauseDialog(this)
        }
    }

    companion object {
        private const val SUBSCRIPTION_STATUS_KEY = "subscription_status_key"
        private const val STATE_PAUSED = "paused"
    }
}
