/*
 * Toggles whether the stored user follows a track. The "id" extra is checked against the user's
 * currentTrackIds from shared preferences, and the service calls TorlaVel.unfollowTrack if the id
 * is present, otherwise followTrack. On a successful response, the user is re-read from
 * preferences, the id is removed or added, the user is persisted, and SyncService is started with
 * ACTION_SYNC. After any response or failure, a TrackChangedEvent carrying null is posted to the
 * bus through mHandler. An offline device only gets a SYNC_NO_NETWORK broadcast, and a missing
 * user is only logged.
 */
package com.torlavel.challenge.common.service

import android.app.IntentService
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import com.torlavel.challenge.common.api.TorlaVel
import com.torlavel.challenge.common.model.User
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.TrackChangedEvent
import com.torlavel.challenge.common.utils.Constants
import com.torlavel.challenge.common.utils.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectTrackService : IntentService(TAG) {
    private var mPrefs: SharedPreferences? = null
    private var mUser: User? = null
    private var mId: Int = 0
    /**
     * Handler() binds to the Looper of whichever thread first reads this lazy value, which is the
     * thread running the first callback that posts.
     */
    private val mHandler by lazy { Handler() }

    override fun onCreate() {
        super.onCreate()
        // Paired with the unregister call in onDestroy, so registration lasts exactly the
        // service's lifetime.
        BusProvider.getInstance().register(this)
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this)
    }

    override fun onHandleIntent(intent: Intent?) {
        if (!Utils.isOnline(this)) {
            val i = Intent(Constants.getInstance().SYNC_NO_NETWORK)
            sendBroadcast(i)
            return
        }

        mUser = Utils.getUser(mPrefs)
        if (mUser == null) {
            Log.e(TAG, "No current user. Retuning")
            return
        }
        // A missing "id" extra gives 0; -1 is used only when the Intent itself is null.
        mId = intent?.getIntExtra("id", 0) ?: -1
        // The callbacks capture this local copy, because the mId field can be overwritten by a
        // later intent before they run.
        val trackId = mId
        //Do the call with unfollow track
        if (mUser != null && mUser!!.currentTrackIds != null && mUser!!.currentTrackIds!!.contains(mId)) {
            TorlaVel.unfollowTrack(baseContext, mId, object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    if (response.isSuccessful) {
                        // The user is reloaded instead of reusing mUser, so the removal applies to
                        // the latest stored copy.
                        mUser = Utils.getUser(mPrefs)
                        if (mUser != null && mUser!!.currentTrackIds != null) {
                            if (mUser!!.currentTrackIds!!.contains(trackId)) {
                                if (mUser != null && mUser!!.currentTrackIds != null) {
                                    mUser!!.currentTrackIds!!.remove(trackId)
                                }
                            }
                        }
                        Utils.persistUser(mPrefs, mUser)
                        val intent = Intent(Intent.ACTION_SYNC, null, this@SelectTrackService, SyncService::class.java)
                        this@SelectTrackService.startService(intent)
                    } else {
                        Log.e(TAG, "An error ocurred getting the current video: " + response.message())
                    }
                    // Posted for both successful and error responses, so listeners are notified
                    // either way; every post in this service carries null.
                    mHandler.post { BusProvider.getInstance().post(TrackChangedEvent(null)) }
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    mHandler.post({ BusProvider.getInstance().post(TrackChangedEvent(null)) })
                }
            })

        } else {
            TorlaVel.followTrack(baseContext, mId, object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    if (response.isSuccessful) {
                        mUser = Utils.getUser(mPrefs)
                        // The id is added only if absent, so repeating a follow does not duplicate
                        // it; a null user or null list is passed to persistUser unchanged.
                        if (mUser == null || mUser!!.currentTrackIds == null || !mUser!!.currentTrackIds!!.contains(trackId)) {
                            if (mUser != null && mUser!!.currentTrackIds != null) {
                                mUser!!.currentTrackIds!!.add(trackId)
                            }
                        }
                        Utils.persistUser(mPrefs, mUser)
                        val intent = Intent(Intent.ACTION_SYNC, null, this@SelectTrackService, SyncService::class.java)
                        this@SelectTrackService.startService(intent)
                    } else {
                        Log.e(TAG, "An error ocurred getting the current video: " + response.message())
                    }
                    mHandler.post({ BusProvider.getInstance().post(TrackChangedEvent(null)) })
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    mHandler.post({ BusProvider.getInstance().post(TrackChangedEvent(null)) })
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        BusProvider.getInstance().unregister(this)
    }

   companion object {
       private val TAG = "SelectTrackService"
   }

}
