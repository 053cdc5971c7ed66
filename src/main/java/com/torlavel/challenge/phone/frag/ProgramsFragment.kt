/*
 * Lists the cached programs (tracks) in a horizontal TwoWayView and opens a program's detail
 * screen when one is tapped. onCreateView finds the list. onActivityCreated wires up the click
 * handling, creates the adapter and starts a background task. That task reads the tracks from
 * preferences off the UI thread, then hands them to the adapter and attaches it. onResume
 * refreshes the adapter's user, onStart posts two analytics events each time the fragment starts,
 * and onDestroy cancels the task.
 */
package com.torlavel.challenge.phone.frag

import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.text.SpannableString
import android.text.Spanned
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import com.torlavel.challenge.R
import com.torlavel.challenge.common.listview.ProgramsAdapter
import com.torlavel.challenge.common.model.Track
import com.torlavel.challenge.common.otto.AnalyticsEvent
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.common.view.TwoWayView
import com.torlavel.challenge.common.view.TypefaceSpan
import com.torlavel.challenge.phone.utils.UIUtils

internal class ProgramsFragment : Fragment() {

    private var mListView: TwoWayView? = null

    private var prefs: SharedPreferences? = null
    private var mTracks: List<Track>? = null
    private var mAdapter: ProgramsAdapter? = null
    private var loadTracksTask: LoadTracksFromCacheTask? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PreferenceManager.getDefaultSharedPreferences(activity)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val actionBarTitle = SpannableString("Programs")
        actionBarTitle.setSpan(TypefaceSpan(activity, "AvenirLTStd-Book.otf"), 0, actionBarTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        mListView?.itemMargin = 10
        mListView?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                Log.d(TAG, "Item clicked: " + position)
                // Taps can only arrive after onPostExecute has attached mAdapter, so the position
                // maps to a loaded track.
                val c: Track? = mAdapter?.getProgramAt(position)
                val extras = Bundle()
                extras.putString("Program ID", c?.id?.toString())
                extras.putString("Program Title", c?.title)
                // Sends the program's id and title as strings along with the selection analytics
                // event.
                BusProvider.getInstance().post(AnalyticsEvent("Select a Program", AnalyticsEvent.Type.EVENT, extras))
                UIUtils.goProgramDetail(activity, c)
            }
        })
        // The adapter is created before the task starts, so onPostExecute always has an adapter to
        // fill.
        mAdapter = ProgramsAdapter(activity)
        loadTracksTask = LoadTracksFromCacheTask()
        loadTracksTask?.execute()
    }

    override fun onResume() {
        super.onResume()
        // onActivityCreated runs before the first onResume, so the adapter exists here. This picks
        // up any change to the user made while the screen was away.
        mAdapter?.updateUser(Utils.getUser(activity))
    }

    override fun onStart() {
        super.onStart()
        BusProvider.getInstance().post(AnalyticsEvent("Programs toggle", AnalyticsEvent.Type.EVENT))
        // The screen event is named after this class.
        BusProvider.getInstance().post(AnalyticsEvent(ProgramsFragment::class.java.simpleName, AnalyticsEvent.Type.SCREEN))
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = activity.layoutInflater.inflate(R.layout.fragment_programs, container,
                false)
        mListView = v.findViewById(R.id.programs_twowayview) as TwoWayView?

        return v
    }

    override fun onDestroy() {
        if (loadTracksTask != null) {
            // Cancelling means AsyncTask skips onPostExecute, so no adapter is attached to a
            // destroyed view.
            loadTracksTask!!.cancel(true)
        }

        super.onDestroy()
    }

    /**
     * Background task that retrieves programs from the preferences cache
     * and reloads the programs list view on the UI thread
     */
    private inner class LoadTracksFromCacheTask : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void): Void? {
            // mTracks is written on the background thread. AsyncTask makes that write visible to
            // onPostExecute on the UI thread.
            mTracks = Utils.getAllTracks(prefs)
            return null
        }

        override fun onPreExecute() {

        }

        override fun onPostExecute(result: Void?) {
            if (!isCancelled) {
                mAdapter?.setPrograms(mTracks)
                // The adapter is attached only once the data is loaded, so the list stays empty
                // until then.
                mListView?.adapter = mAdapter
            }
        }
    }

    companion object {

        private val TAG = "ProgramsFragment"

    }
}
