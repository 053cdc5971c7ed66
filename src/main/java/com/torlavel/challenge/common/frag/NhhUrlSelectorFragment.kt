/*
 * Lets the user enter a subdomain value, stores it in the default shared preferences under
 * "DO_BOX", and applies it. onCreateView looks up the views, then onActivityCreated loads the
 * preferences, wires the refresh button and calls setSubdomain once. Each button press saves the
 * text, applies it again, starts SyncService and shows a toast with the current host name.
 */
package com.torlavel.challenge.common.frag

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast

import com.torlavel.challenge.R
import com.torlavel.challenge.common.api.TorlaVel
import com.torlavel.challenge.common.service.SyncService
import com.torlavel.challenge.common.utils.Constants

class NhhUrlSelectorFragment : Fragment() {
    companion object {
        fun newInstance() = NhhUrlSelectorFragment()
    }

    private var mNhhWrapper: LinearLayout? = null
    private var mNhhSubdomainEt: EditText? = null
    private var mNhhSubdomainRefreshBtn: ImageButton? = null

    /**
     * Obtained in onActivityCreated, so it stays null until then and every use goes through safe
     * calls.
     */
    private var mPrefs: SharedPreferences? = null

    /**
     * The inflater is nullable here, so the returned view and all three fields can be null; later
     * code reaches them only through safe calls.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.fragment_nhh_url_selector, container, false)
        mNhhSubdomainEt = view?.findViewById(R.id.nhh_subdomain_tv) as EditText?
        mNhhSubdomainRefreshBtn = view?.findViewById(R.id.nhh_subdomain_refresh_btn) as ImageButton?
        mNhhWrapper = view?.findViewById(R.id.nhh_subdomain_wrapper) as LinearLayout?
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mPrefs = PreferenceManager.getDefaultSharedPreferences(activity)

        mNhhSubdomainRefreshBtn?.setOnClickListener {
            // Saved with apply before setSubdomain runs, so the read in setSubdomain already sees
            // the new text.
            mPrefs?.edit()?.putString("DO_BOX", mNhhSubdomainEt?.text.toString())?.apply()
            setSubdomain()
            // call sync
            val intent = Intent(
                    "android.intent.action.SYNC",
                    null,
                    activity,
                    SyncService::class.java)
            activity?.startService(intent)
            // toast - for good measure
            Toast.makeText(activity, "Updating to ${Constants.getInstance().httpHostName()}", Toast.LENGTH_LONG).show()
        }

        // Runs once at startup, so the saved value is applied, or the wrapper hidden, before any
        // click.
        setSubdomain()
    }

    /**
     * Set the DO box from the saved pref, or hide the selector
     */
    private fun setSubdomain() {
        // When the two strings match ignoring case, the saved value (or "default") goes into
        // Constants and the field, and the Retrofit instance is rebuilt; otherwise the wrapper is
        // removed from layout.
        if ("release".equals("NoHumanHair", ignoreCase = true)) {
            // set it
            val subdomain = mPrefs?.getString("DO_BOX", "default")
            Constants.getInstance().DO_BOX = subdomain
            mNhhSubdomainEt?.setText(subdomain)

            // reset retrofit api
            TorlaVel.buildRetrofitInstance(activity)
        } else {
            // hide the view
            mNhhWrapper?.visibility = View.GONE
        }
    }
}
