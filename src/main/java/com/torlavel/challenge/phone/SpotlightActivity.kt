/*
 * Splash activity that waits for two things, a SyncService completion event and the Branch session
 * callback, before routing the user. Each one clears its wait flag and posts mKillSplash, which
 * only routes and finishes once both flags are cleared. On a successful Branch init it posts an
 * app-loaded event whose metadata is split: whitelisted keys become options and every other key is
 * serialized into an attribution parameter. A sync failure adds the URL selector fragment instead
 * of continuing.
 */
package com.torlavel.challenge.phone

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity

import com.torlavel.challenge.R
import com.torlavel.challenge.common.frag.NhhUrlSelectorFragment
import com.torlavel.challenge.common.model.TorlaVelEvent
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.SendTorlavelEvent
import com.torlavel.challenge.common.otto.SyncCompleteEvent
import com.torlavel.challenge.common.otto.SyncFailed
import com.torlavel.challenge.common.service.SyncService
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.utils.UIUtils
import com.google.gson.Gson
import com.squareup.otto.Subscribe

import io.branch.indexing.BranchUniversalObject
import io.branch.referral.Branch
import io.branch.referral.BranchError
import io.branch.referral.util.LinkProperties

class SpotlightActivity : AppCompatActivity() {

    private var mUrlSelectorAdded: Boolean = false
    private var mWaitForService: Boolean = true
    private var mWaitForBranch: Boolean = true

    /**
     * Keys listed here go to the event options; all other metadata keys go into
     * attribution_parameters.
     */
    private val WHITELISTED_PARAMS: HashSet<String> = hashSetOf(
            "partner", "sub_id", "mtype", "crtv", "grp", "sz", "ldate", "kw", "dev", "gen"
    )
    internal var mHandler: Handler = Handler()
    /**
     * Posted by both callbacks, so whichever arrives second does the routing; the isFinishing
     * check stops a repeated SyncCompleteEvent from routing twice.
     */
    internal var mKillSplash: Runnable = object : Runnable {
        override fun run() {
            if (!mWaitForService && !mWaitForBranch && !this@SpotlightActivity.isFinishing) {
                val user = Utils.getUser(this@SpotlightActivity)
                UIUtils.goCorrectActivityForUserState(this@SpotlightActivity, user)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spotlight)
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and unregistered in onStop, so sync events are missed while
        // stopped.
        BusProvider.getInstance().register(this)
        startService(Intent(Intent.ACTION_SYNC, null, this, SyncService::class.java))

        val branch = Branch.getInstance()
        branch.initSession(Branch.BranchUniversalReferralInitListener { branchUniversalObject: BranchUniversalObject?, linkProperties: LinkProperties?, error: BranchError? ->
            if (error == null) {
                BusProvider.getInstance().post(SendTorlavelEvent(TorlaVelEvent(TorlaVelEvent.Type.APP_LOADED.type, buildParams(branchUniversalObject?.getMetadata())),
                        this@SpotlightActivity.buildOptions(branchUniversalObject?.getMetadata())))
            }
            // Cleared even when Branch reports an error, so a Branch failure never blocks the
            // splash.
            mWaitForBranch = false
            mHandler.post(mKillSplash)
        }, intent.data, this)
    }

    override fun onStop() {
        super.onStop()
        BusProvider.getInstance().unregister(this)
    }

    fun addNhhUrlSelector() {
        // The flag keeps repeated sync failures from replacing the fragment again.
        if (!mUrlSelectorAdded) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.spotlight_url_selection_container,
                            NhhUrlSelectorFragment.newInstance())
                    .commit()

            mUrlSelectorAdded = true
        }
    }

    @Subscribe
    fun onSyncComplete(event: SyncCompleteEvent) {
        mWaitForService = false
        mHandler.post(mKillSplash)
    }

    @Subscribe
    fun onSyncFailed(event: SyncFailed) {
        // mWaitForService stays true here, so the splash remains until a later SyncCompleteEvent.
        addNhhUrlSelector()
    }

    /**
     * Example: metadata {partner: a, foo: b} gives {attribution_parameters: {"foo":"b"}}, while
     * buildOptions gives {partner: a}; null metadata gives empty maps from both.
     */
    private fun buildParams(controlParams: HashMap<String, String>?): HashMap<String, String> {
        val params = HashMap<String, String>()
        val userBranchParams = HashMap<String, String>()

        if (controlParams != null) {
            for ((key, value) in controlParams) {
                if (!WHITELISTED_PARAMS.contains(key)) {
                    userBranchParams[key] = value
                }
            }
        }

        // The key is left out entirely when no non-whitelisted keys exist.
        if (userBranchParams.size > 0) {
            params["attribution_parameters"] = Gson().toJson(userBranchParams)
        }

        return params
    }

    private fun buildOptions(controlParams: HashMap<String, String>?): HashMap<String, String> {
        val options = java.util.HashMap<String, String>()

        if (controlParams != null) {
            for ((key, value) in controlParams) {
                if (WHITELISTED_PARAMS.contains(key)) {
                    options.put(key, value)
                }
            }
        }

        return options
    }
}
