/*
 * Shows and controls the local download of one workout's two files, a workout file and a music
 * file stored under the id plus a suffix, and keeps a four-value state in step with the disk, user
 * taps and bus events. The state is set from the files on disk when the activity is created and
 * checked again on start. Taps start, cancel or remove downloads through DownloadWorkoutService.
 * While started, the fragment listens on the Otto bus for progress, cancel and session-loaded
 * events. Every change ends in setUIForState, which redraws labels, colours and icon and may start
 * a background task that fills in the size text.
 */
package com.torlavel.challenge.phone.player

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatDelegate
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.torlavel.challenge.R
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.WorkoutSessionLoaded
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.otto.DownloadCancelledEvent
import com.torlavel.challenge.phone.otto.DownloadMediaUpdateEvent
import com.squareup.otto.Subscribe

class DownloadFragment : Fragment() {

    /**
     * These views are looked up in onCreateView and stay null if inflation returned no view; every
     * use is null-safe, so a missing view is simply skipped.
     */
    internal var mProgressBar: ProgressBar? = null
    internal var mDownloadBtn: Button? = null
    internal var mDownloadTv: TextView? = null
    internal var mDownloadInfoTv: TextView? = null
    internal var mDownloadStatusIv: ImageView? = null

    /**
     * The id plus a suffix names each local file, e.g. id "42" gives "42_workout" and "42_music".
     * The URLs can be replaced later by workoutSessionLoaded.
     */
    internal var mId: String? = null
    internal var mWorkoutUrl: String? = null
    internal var mMusicUrl: String? = null

    /**
     * Stays null until onActivityCreated; in that case the else branches of the when blocks leave
     * taps and views without effect.
     */
    private var mState: State? = null

    private val WORKOUT_FILE_NAME = "_workout"
    private val MUSIC_FILE_NAME = "_music"

    enum class State {
        NOT_DOWNLOADED, DOWNLOADING, DOWNLOADED, EXPIRED
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets vector drawables be loaded from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        val v = inflater?.inflate(R.layout.fragment_download, container, false)

        mProgressBar = v?.findViewById(R.id.audio_download_progressBar)
        mDownloadBtn = v?.findViewById(R.id.download_btn)
        mDownloadTv = v?.findViewById(R.id.curr_download_tv)
        mDownloadInfoTv = v?.findViewById(R.id.download_info_tv)
        mDownloadStatusIv = v?.findViewById(R.id.downloads_status_iv)

        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without arguments the id and URLs stay null, and string concatenation then builds file
        // names starting with "null".
        arguments?.let {
            mId = it.getString(ID_ARG)
            mWorkoutUrl = it.getString(WORKOUT_ARG)
            mMusicUrl = it.getString(MUSIC_ARG)
        }

        mDownloadBtn?.setOnClickListener({ handleButtonClick() })
        // The status icon and the label share handleTextClick, which only reacts when nothing is
        // downloaded yet.
        mDownloadStatusIv?.setOnClickListener({ handleTextClick() })
        mDownloadTv?.setOnClickListener({ handleTextClick() })

        // Downloaded only when both the workout and the music file are stored locally
        mState = if (Utils.fileExists(activity, mId + WORKOUT_FILE_NAME)
                && Utils.fileExists(activity, mId + MUSIC_FILE_NAME)) {
            State.DOWNLOADED
        } else {
            State.NOT_DOWNLOADED
        }

        setUIForState()
    }

    override fun onStart() {
        super.onStart()
        // Events are received only between onStart and onStop, so a download that ends while
        // stopped is caught by the file check below instead.
        BusProvider.getInstance().register(this)

        // A download may have finished or been cancelled while stopped, so the files are checked
        // again. A running download restores DOWNLOADING with its next progress event.
        if (mState == State.DOWNLOADING) {
            mState = if (Utils.fileExists(activity, mId + WORKOUT_FILE_NAME)
                    && Utils.fileExists(activity, mId + MUSIC_FILE_NAME)) {
                State.DOWNLOADED
            } else {
                State.NOT_DOWNLOADED
            }
        }

        setUIForState()
    }

    override fun onStop() {
        super.onStop()
        BusProvider.getInstance().unregister(this)
    }

    private fun handleButtonClick() {
        // NOT_DOWNLOADED starts a download, DOWNLOADING asks for a cancel, and DOWNLOADED or
        // EXPIRED delete the local files.
        when(mState) {
            State.NOT_DOWNLOADED -> {
                // The state switches to DOWNLOADING at once, so a second tap cannot start the
                // same download again.
                DownloadWorkoutService.startActionDownload(activity, mId ?: "",
                        mWorkoutUrl ?: "", mMusicUrl ?: "")
                mState = State.DOWNLOADING
            }
            State.DOWNLOADING -> {
                // The state stays DOWNLOADING here; it becomes NOT_DOWNLOADED only when the
                // matching DownloadCancelledEvent reaches updateBar.
                DownloadWorkoutService.cancelActionDownload(mId ?: "Unknown")
            }
            State.DOWNLOADED -> {
                // Each file is checked on its own, so a pair where only one file is present is
                // still cleared.
                if (Utils.fileExists(activity, mId + WORKOUT_FILE_NAME)) {
                    deleteWorkout(mId + WORKOUT_FILE_NAME)
                }

                if (Utils.fileExists(activity, mId + MUSIC_FILE_NAME)) {
                    deleteWorkout(mId + MUSIC_FILE_NAME)
                }

                // Resetting the bar keeps a later download from briefly showing the old full
                // value.
                mProgressBar?.progress = 0

                mState = State.NOT_DOWNLOADED
            }
            State.EXPIRED -> {
                if (Utils.fileExists(activity, mId + WORKOUT_FILE_NAME)) {
                    deleteWorkout(mId + WORKOUT_FILE_NAME)
                }

                if (Utils.fileExists(activity, mId + MUSIC_FILE_NAME)) {
                    deleteWorkout(mId + MUSIC_FILE_NAME)
                }

                mProgressBar?.progress = 0

                mState = State.NOT_DOWNLOADED
            }
            else -> {}
        }

        setUIForState()
    }

    private fun handleTextClick(){
        // Any other state only triggers a redraw.
        when(mState) {
            State.NOT_DOWNLOADED -> {
                DownloadWorkoutService.startActionDownload(activity, mId ?: "",
                        mWorkoutUrl ?: "", mMusicUrl ?: "")
                mState = State.DOWNLOADING
            }
            else -> {

            }
        }

        setUIForState()
    }

    private fun setUIForState() {
        Log.e(DownloadFragment.javaClass.simpleName, "Set UI for state")
        // The info text is filled separately, and often asynchronously; the when block below only
        // sets its colour.
        setInfoTextForState()

        when(mState) {
            State.NOT_DOWNLOADED -> {
                mDownloadTv?.text = "Download workout"
                mDownloadTv?.setTextColor(resources.getColor(R.color.db_gunmetal))
                mDownloadInfoTv?.setTextColor(resources.getColor(R.color.db_gunmetal))
                mDownloadBtn?.text = "Download"
                mDownloadStatusIv?.setImageDrawable(resources.getDrawable(R.drawable.ic_download_arrow))
                mDownloadStatusIv?.visibility = View.VISIBLE
                mProgressBar?.visibility = View.INVISIBLE
            }
            State.DOWNLOADING -> {
                mDownloadTv?.text = "Downloading..."
                mDownloadTv?.setTextColor(resources.getColor(R.color.db_sky))
                mDownloadInfoTv?.setTextColor(resources.getColor(R.color.db_sky))
                mDownloadBtn?.text = "Cancel"
                // The icon is removed from the layout while downloading, while in the other states
                // the bar is INVISIBLE and so keeps its space.
                mDownloadStatusIv?.visibility = View.GONE
                mProgressBar?.visibility = View.VISIBLE
            }
            State.DOWNLOADED -> {
                mDownloadTv?.text = "Downloaded"
                mDownloadTv?.setTextColor(resources.getColor(R.color.db_sky))
                mDownloadInfoTv?.setTextColor(resources.getColor(R.color.db_sky))
                mDownloadBtn?.text = "Remove"
                mDownloadStatusIv?.setImageDrawable(resources.getDrawable(R.drawable.ic_download_complete))
                mDownloadStatusIv?.visibility = View.VISIBLE
                mProgressBar?.visibility = View.INVISIBLE
            }
            State.EXPIRED -> {
                mDownloadTv?.text = "Expired"
                mDownloadTv?.setTextColor(resources.getColor(R.color.db_flare))
                mDownloadInfoTv?.setTextColor(resources.getColor(R.color.db_flare))
                mDownloadBtn?.text = "Remove"
                mDownloadStatusIv?.setImageDrawable(resources.getDrawable(R.drawable.ic_download_warning))
                mDownloadStatusIv?.visibility = View.VISIBLE
                mProgressBar?.visibility = View.INVISIBLE
            }
            else -> {}
        }
    }

    private fun setInfoTextForState() {
        // DOWNLOADING is left out because updateBar writes the remaining time into the info text.
        // NOT_DOWNLOADED clears the text first, so no stale size shows while the remote size is
        // fetched.
        when(mState) {
            State.NOT_DOWNLOADED -> {
                mDownloadInfoTv?.text = ""
                getDownloadFileSize()
            }
            State.DOWNLOADED -> {
                getDownloadedFileSize()
            }
            State.EXPIRED -> {
                getDownloadedFileSize()
            }
            else -> {}
        }
    }

    private fun getDownloadedFileSize() {
        // The task runs off the main thread and writes its result into the view afterwards,
        // keeping references to the activity and the view until then.
        downloadedSizeTask(activity, mId, mDownloadInfoTv).execute()
    }

    private fun getDownloadFileSize() {
        // Both URLs are needed. Until then, e.g. before WorkoutSessionLoaded arrives, the info
        // text stays empty.
        if (mWorkoutUrl != null && mMusicUrl != null) {
            downloadSizeTask(activity, mWorkoutUrl ?: "",
                    mMusicUrl ?: "", mDownloadInfoTv).execute()
        }

    }


    /**
     * Produces the value from Utils with " MB" appended for the downloaded files of this id, e.g.
     * 12 becomes "12 MB".
     */
    class downloadedSizeTask(val activity: Context,val workoutId: String?,
                             val infoTV: TextView?) : AsyncTask<Void, Void, String>() {
        override fun doInBackground(vararg params: Void?): String? {
            return Utils.getFileSizeForWorkoutInMB(activity, workoutId) + " MB"
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            infoTV?.text = result
        }
    }

    /**
     * Same as downloadedSizeTask, but the size is asked for the two remote URLs rather than local
     * files.
     */
    class downloadSizeTask(val activity: Context, val workoutUrl: String,
                           val musicUrl: String, val infoTV: TextView?): AsyncTask<Void, Void, String>() {
        override fun doInBackground(vararg params: Void?): String? {
            return Utils.getRemoteFileSizeForWorkoutInMB(workoutUrl, musicUrl) + " MB"
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            infoTV?.text = result
        }
    }

    private fun deleteWorkout(fname: String) {
        // getFileStreamPath resolves the name inside the app's private files directory; the result
        // of delete is only logged.
        val file = activity.getFileStreamPath(fname)
        Log.e(DownloadFragment::class.java.simpleName, "Download deleted" + file.delete().toString())
    }

    @Subscribe
    fun updateBar(event: DownloadMediaUpdateEvent) {
        // Events of another workout's download leave this one's state alone.
        if (event.fileName != mId + WORKOUT_FILE_NAME && event.fileName != mId + MUSIC_FILE_NAME) return
        // The previous state is kept so the views are redrawn only when the state changes, not on
        // every progress tick.
        val stateToAssess = mState

        // A total above 99 percent counts as a finished download
        mState = if (event.downloadTotal > 99) State.DOWNLOADED else State.DOWNLOADING


        if (mState == State.DOWNLOADING) {
            // On the final event the state is DOWNLOADED, so this is skipped, and the redraw below
            // replaces the text with the downloaded size.
            mDownloadInfoTv?.text = displayRemaining(event.timeRemaining)
        }

        // The bar is set on every event, the final one included. For example, a total of 100 after
        // DOWNLOADING sets DOWNLOADED, fills the bar and triggers one redraw.
        mProgressBar?.progress = event.downloadTotal

        Log.e("Download", event.downloadTotal.toString())

        if (stateToAssess != mState) {
            setUIForState()
        }
    }

    @Subscribe
    fun updateBar(event: DownloadCancelledEvent) {
        // Cancels of other workouts are ignored. The redraw for NOT_DOWNLOADED also fetches the
        // remote size again.
        if (event.workoutId != mId) return
        mState = State.NOT_DOWNLOADED
        setUIForState()
    }

    private fun displayRemaining(timeRemaining: Long): String {
        // Minutes use integer division: 125 gives "2 Min Remaining", while 60 and 45 give "60 Sec
        // Remaining" and "45 Sec Remaining".
        if (timeRemaining > 60) {
            return (timeRemaining / 60).toString() + " Min Remaining"
        } else {
            return timeRemaining.toString() + " Sec Remaining"
        }
    }

    @Subscribe
    fun workoutSessionLoaded(event: WorkoutSessionLoaded) {
        // A missing "voice" or "music" entry gives null. In NOT_DOWNLOADED the redraw then fetches
        // the remote size only if both are present.
        mWorkoutUrl = event.workoutSession.urls["voice"] as String?
        mMusicUrl = event.workoutSession.urls["music"] as String?

        setUIForState()
    }

    companion object {
        /**
         * These keys are private, so newInstance is the only way callers fill the arguments.
         */
        private val ID_ARG = "id_arg"
        private val WORKOUT_ARG = "workout_arg"
        private val MUSIC_ARG = "music_arg"

        fun newInstance(id: String, workoutUrl: String?,
                        musicUrl: String?) : DownloadFragment {

            val fragment = DownloadFragment()
            val args = Bundle()
            args.putString(ID_ARG, id)
            // A null URL is left out of the bundle, so getString returns null for it in
            // onActivityCreated.
            if (workoutUrl != null) {
                args.putString(WORKOUT_ARG, workoutUrl)
            }

            if (musicUrl != null) {
                args.putString(MUSIC_ARG, musicUrl)
            }

            fragment.arguments = args

            return fragment
        }

        /**
         * With only an id, the URLs come from a later WorkoutSessionLoaded event.
         */
        fun newInstance(id: String) : DownloadFragment {
            return newInstance(id, null, null)
        }
    }


}
