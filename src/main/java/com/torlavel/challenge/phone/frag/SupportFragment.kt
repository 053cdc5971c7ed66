/*
 * Runs a support screen that shows the app version and turns its rows into actions handled by
 * UIUtils. onCreateView inflates the layout and caches each row, and onActivityCreated fills the
 * version, attaches click listeners for email support, terms, privacy and feedback, and then hides
 * the URL row. Each field is null until onCreateView runs, which is why every access uses a safe
 * call.
 */
package com.torlavel.challenge.phone.frag

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.torlavel.challenge.R
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.utils.UIUtils

class SupportFragment : Fragment() {

    var mVersionTv: TextView? = null
    var mSupportTv: TextView? = null
    var mTermsTv: TextView? = null
    var mPrivacyTv: TextView? = null
    var mFeedbackTv: TextView? = null
    var mUrlTv: TextView? = null
    var mUrlTitleTv: TextView? = null
    var mUrlDivier: View? = null

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState) }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.fragment_support, container, false)

        mVersionTv = view?.findViewById(R.id.support_version_tv)
        mSupportTv = view?.findViewById(R.id.support_help_tv)
        mTermsTv = view?.findViewById(R.id.support_terms_tv)
        mPrivacyTv = view?.findViewById(R.id.support_privacy_tv)
        mFeedbackTv = view?.findViewById(R.id.support_feedback_tv)
        mUrlTv = view?.findViewById(R.id.support_url_tv)
        mUrlTitleTv = view?.findViewById(R.id.support_url_title_tv)
        mUrlDivier = view?.findViewById(R.id.support_url_divider)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The version text comes from Utils and is set once, when the activity is created.
        mVersionTv?.text = Utils.getAppVersion(activity)

        mSupportTv?.setOnClickListener( object: View.OnClickListener {
            override fun onClick(v: View?) {
                UIUtils.doEmailSupport(activity)
            }
        })
        mTermsTv?.setOnClickListener( object: View.OnClickListener {
            override fun onClick(v: View?) {
                UIUtils.goTerms(activity)
            }
        })

        mPrivacyTv?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                UIUtils.goPrivacy(activity)
            }
        })

        mFeedbackTv?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The feedback dialog is given the hosting activity's support fragment manager,
                // and the true flag is passed through to UIUtils unchanged.
                UIUtils.displayFeedbackDialog(activity.supportFragmentManager, true)
            }
        })

        setUrlState()
    }

    // The URL row is always hidden
    private fun setUrlState() {

        // The title and divider are hidden along with the URL itself, so no empty label or stray
        // separator is left on screen.
        mUrlTv?.visibility = View.GONE
        mUrlTitleTv?.visibility = View.GONE
        mUrlDivier?.visibility = View.GONE
    }

    companion object {

        fun newInstance(): SupportFragment = SupportFragment()
    }
}
