/*
 * Downloads a workout's two files, the workout and its music, into private app storage, and
 * reports progress and errors as bus events on the main thread. A caller uses startActionDownload,
 * which marks the id as active in a shared map and queues an intent. onHandleIntent then checks
 * the wifi preference, the URLs and the free space before downloadMedia streams both files in
 * order. A cancel only sets the id's entry to false; the read loop checks it on every chunk,
 * stops, deletes the partial files and posts DownloadCancelledEvent.
 */
package com.torlavel.challenge.phone.player

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.utils.Constants
import com.torlavel.challenge.common.utils.Utils
import com.torlavel.challenge.phone.otto.DisplayError
import com.torlavel.challenge.phone.otto.DownloadCancelledEvent
import com.torlavel.challenge.phone.otto.DownloadMediaUpdateEvent
import java.io.BufferedInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

class DownloadWorkoutService : IntentService("DownloadWorkoutService") {
    /**
     * Created on the main thread, which constructs services, so sendOtto delivers bus events there
     * and not on the worker thread.
     */
    internal var mHandler: Handler = Handler()
    /**
     * Combined byte length of both files. hasSpace sets it and downloadMedia reads it, so hasSpace
     * must run first.
     */
    var mTotalLength: Int = 0

    override fun onHandleIntent(intent: Intent?) {
        intent?.let {
            if (it.action == Constants.getInstance().DOWNLOAD_ACTION) {
                val workoutUrl = it.getStringExtra(EXTRA_WORKOUT_URL)
                val audioUrl = it.getStringExtra(EXTRA_MUSIC_URL)
                val id = it.getStringExtra(EXTRA_WORKOUT_ID)
                handleActionDownload(id, workoutUrl, audioUrl)
                // A refused download keeps its entry; it ends like a cancelled one, so the screen offers it again.
                if (currentDownloadStatus.remove(id) != null) sendOtto(DownloadCancelledEvent(id))
            } else if(it.action == Constants.getInstance().CANCEL_ACTION){
                stopSelf()
            }
        }
    }



    private fun handleActionDownload(workoutId: String, workoutUrl: String?, audioUrl: String?) {
        // When the preference from Utils.getDownloadWifi is set and the active network is not
        // wifi, the download is refused.
        if(Utils.getDownloadWifi(this@DownloadWorkoutService) && !isOnWifi()){
            sendOtto(DisplayError("Cannot Download. You are not on wifi."))
            return
        }

        if (workoutUrl == null || audioUrl == null ||
            TextUtils.isEmpty(workoutUrl) || TextUtils.isEmpty(audioUrl)
        ) {
            return
        }
        try {
            // Each pair maps a remote URL to a private file name built from the id, e.g. id "42"
            // gives "42_workout" and "42_music".
            val files = ArrayList<Pair<String, String>>()
            files.add(Pair(workoutUrl, workoutId + "_workout"))
            files.add(Pair(audioUrl, workoutId + "_music"))
            // An IOException from the size check is caught below; onHandleIntent then reports the
            // download as cancelled.
            if (hasSpace(files))
                downloadMedia(workoutId, files)
        } catch (e: IOException) {
            sendOtto(DisplayError("A problem occurred. Try again later."))
        }
    }


    @Throws(IOException::class)
    private fun downloadMedia(
        workoutId: String,
        files: ArrayList<Pair<String, String>>
    ) {
            // total and start cover both files, so progress and speed are measured over the whole
            // download.
            var total = 0L
            var count: Int
            val start = System.currentTimeMillis()

        try {
        for ((first, second) in files) {
            // A cleared flag skips each remaining file rather than breaking out, so the cleanup
            // below still runs.
            if(currentDownloadStatus[workoutId] != true){
                Log.e("Downaloading", "Returning for cancel")
                continue
            }

            val url = URL(first)
            //declare the input stream and write it to an output stream.
            val input = BufferedInputStream(
                url.openStream()
            )
            try {
            val output = openFileOutput(
                second,
                Context.MODE_PRIVATE
            )
            try {

            val data = ByteArray(1024)
            var smoothedSpeed = 0.0
            var previousPercent = 0
            // Reads 1 KB chunks until the stream ends or the flag is no longer true, which is how
            // a cancel takes effect between chunks.
            while ((run { count = input.read(data); count }) != -1 && currentDownloadStatus[workoutId] == true) {
                total += count.toLong()
                val elapsedTime = System.currentTimeMillis() - start
                // Percent of the combined length, e.g. 500,000 of 2,000,000 bytes gives 25; a
                // length of zero or less yields 0.
                val percentComplete = if (mTotalLength > 0) (total * 100 / mTotalLength).toInt() else 0
                if (total > 0 && elapsedTime > 0) {
                    // Blends the average bytes per millisecond since start into a running value,
                    // with the newest average weighted by SMOOTHING_FACTOR, so the estimate
                    // changes slowly.
                    smoothedSpeed = SMOOTHING_FACTOR * (total.toDouble() / elapsedTime.toDouble()) + (1 - SMOOTHING_FACTOR) * smoothedSpeed

                    // Bytes left divided by bytes per millisecond gives milliseconds, hence the
                    // division by 1000 to send seconds.
                    val timeRemaining = ((mTotalLength - total) / smoothedSpeed).toLong()
                    // An event goes out only when the whole percent rises above the last chunk's,
                    // not on every chunk.
                    if (percentComplete > previousPercent) {
                        sendOtto(DownloadMediaUpdateEvent(percentComplete, second, timeRemaining / 1000))
                    }
                }
                output.write(data, 0, count)
                previousPercent = percentComplete
            }
            output.flush()
            } finally {
            output.close()
            }
            } finally {
            //close the input stream
            input.close()
            }
        }
        } catch (e: IOException) {
            // A failure is handled like a cancel, so the partial files are deleted below.
            currentDownloadStatus[workoutId] = false
            sendOtto(DisplayError("A problem occurred. Try again later."))
        }
        // Not true means cancelled or failed; both files are deleted, and the event lets the
        // screen offer the download again.
        if(currentDownloadStatus[workoutId] != true){
            removeFiles(files)

            Handler(Looper.getMainLooper()).post {
                BusProvider.getInstance().post(DownloadCancelledEvent(workoutId))
            }
        }
        // Removing the entry here makes the remove in onHandleIntent return null, so no second
        // cancel event is sent.
        currentDownloadStatus.remove(workoutId)
    }

    private fun removeFiles(files: ArrayList<Pair<String, String>>) {
        for ((first, second) in files) {
            val file = getFileStreamPath(second)
            if(file.exists()){
                file.delete()
            }
        }
    }

    /**
     * Connects to each URL to read its declared content length and compares the sum with free
     * internal storage, e.g. 30 MB plus 5 MB needs 35 MB free.
     */
    @Throws(IOException::class)
    private fun hasSpace(files: ArrayList<Pair<String, String>>): Boolean {
        // the total only covers the files of this download
        mTotalLength = 0
        for ((first, _) in files) {
            val url = URL(first)
            //open the connection
            val connection = url.openConnection()
            connection.connect()
            mTotalLength += connection.contentLength
            (connection as? HttpURLConnection)?.disconnect()
        }
        //check if enough space is there
        if (Utils.getAvailableInternalMemorySizeRaw() < mTotalLength) {
            sendOtto(DisplayError("Not enough space"))
            return false
        }
        return true
    }

    private fun isOnWifi(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        // A network that is still connecting also counts.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting && activeNetwork.type == ConnectivityManager.TYPE_WIFI
    }

    private fun sendOtto(otto: Any) {
        mHandler.post {
            BusProvider.getInstance().post(otto)
        }
    }

    companion object {
        private const val EXTRA_WORKOUT_URL = "com.torlavel.challenge.phone.player.extra.workout"
        private const val EXTRA_MUSIC_URL = "com.torlavel.challenge.phone.player.extra.music"
        private const val EXTRA_WORKOUT_ID = "com.torlavel.challenge.phone.player.extra.workout.id"
        private const val SMOOTHING_FACTOR = 0.005
        /**
         * Shared by every service instance in the process and keyed by workout id: true means keep
         * downloading, false means cancelled or failed, absent means no download.
         */
        private val currentDownloadStatus by lazy { ConcurrentHashMap<String, Boolean>() }

        fun startActionDownload(context: Context, id: String, workoutUrl: String, musicUrl: String) {
            val intent = Intent(context, DownloadWorkoutService::class.java)
            // Set before the intent is queued, so the entry exists when downloadMedia first checks
            // it.
            currentDownloadStatus[id] = true
            intent.putExtra(EXTRA_WORKOUT_URL, workoutUrl)
            intent.putExtra(EXTRA_MUSIC_URL, musicUrl)
            intent.putExtra(EXTRA_WORKOUT_ID, id)
            intent.action = Constants.getInstance().DOWNLOAD_ACTION
            context.startService(intent)
        }

        fun cancelActionDownload(id: String) {
            // replace only changes an existing entry, so cancelling an id with no download adds
            // nothing.
            currentDownloadStatus.replace(id, false)
        }
    }
}
