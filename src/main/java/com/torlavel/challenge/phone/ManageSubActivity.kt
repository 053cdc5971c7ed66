/*
 * Loads the subscription status each time the screen starts and writes it into four text views.
 * onCreate finds the views and shows a loading text in the state view. onStart calls
 * TorlaVel.getUserSubscriptionInfo, and its callback sends a usable body to showStatus and
 * anything else to showError.
 */
package com.torlavel.challenge.phone

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast

import com.torlavel.challenge.R
import com.torlavel.challenge.common.api.TorlaVel
import com.torlavel.challenge.common.model.SubscriptionStatus

import java.text.DateFormat
import java.util.Date

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows the user's subscription as the server reports it (state, trial, who manages it, when the
 * active subscription ends).
 */
class ManageSubActivity : AppCompatActivity() {

    internal var mStateTv: TextView? = null
    internal var mTrialTv: TextView? = null
    internal var mManagedByTv: TextView? = null
    internal var mEndsAtTv: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_sub)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Manage Subscription"

        mStateTv = findViewById(R.id.manage_sub_state_tv) as TextView?
        mTrialTv = findViewById(R.id.manage_sub_trial_tv) as TextView?
        mManagedByTv = findViewById(R.id.manage_sub_managed_by_tv) as TextView?
        mEndsAtTv = findViewById(R.id.manage_sub_ends_at_tv) as TextView?

        mStateTv?.text = "Loading..."
    }

    /**
     * Fetched on every start, so a change made elsewhere shows on return.
     */
    override fun onStart() {
        super.onStart()
        // The application context is passed rather than the activity, and only the callback
        // touches this screen.
        TorlaVel.getUserSubscriptionInfo(applicationContext, object : Callback<SubscriptionStatus> {
            override fun onResponse(call: Call<SubscriptionStatus>, response: Response<SubscriptionStatus>) {
                val status = response.body()
                // An HTTP error and a successful response with an empty body are treated alike, as
                // is a network failure below.
                if (response.isSuccessful && status != null) {
                    showStatus(status)
                } else {
                    showError()
                }
            }

            override fun onFailure(call: Call<SubscriptionStatus>, t: Throwable) {
                Log.e(ManageSubActivity::class.java.simpleName, "subscription status failed", t)
                showError()
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showStatus(status: SubscriptionStatus) {
        // A missing state or manager reads as Unknown rather than the text null.
        mStateTv?.text = "State: " + (status.state ?: "Unknown")
        mTrialTv?.text = "Free trial: " + (if (status.isInTrial) "Yes" else "No")
        mManagedByTv?.text = "Managed by: " + (status.managedBy ?: "Unknown")

        // ends_at is in seconds, as the server's other times are; 0 means it was not sent.
        val endsAt = status.activeSubscription?.endsAt ?: 0
        // For example, an endsAt of 1,500,000,000 seconds becomes 1,500,000,000,000 milliseconds
        // for Date and is formatted as a date in the device locale's default style. A value of 0
        // or below shows a dash.
        mEndsAtTv?.text = "Ends at: " + (if (endsAt > 0) DateFormat.getDateInstance().format(Date(endsAt * 1000)) else "-")
    }

    private fun showError() {
        // Clears the loading text so the placeholder does not stay on screen next to the toast.
        mStateTv?.text = ""
        Toast.makeText(this, "Your subscription could not be loaded", Toast.LENGTH_LONG).show()
    }
}
