/*
 * Runs one background data sync. When a user is stored, it first refreshes that user's status,
 * then starts seven asynchronous API requests whose Retrofit callbacks each persist their result
 * into shared preferences or the content resolver. Callbacks that finish without failing call
 * complete(), which counts toward COMPLETIONS_NEEDED; the seventh such call records the sync time,
 * broadcasts the finish intent, posts SyncCompleteEvent and stops the service. A request failure
 * goes to syncFailed() instead, which posts SyncFailed and stops the service. The application's
 * isSyncing flag is raised in onStartCommand and cleared in onDestroy, and bus events go through
 * the Handler made in onCreate.
 */
package com.torlavel.challenge.common.service

import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.IBinder
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import com.torlavel.challenge.common.TorlaVelChallenge
import com.torlavel.challenge.common.api.TorlaVel
import com.torlavel.challenge.common.model.BilledPlan
import com.torlavel.challenge.common.model.Collection
import com.torlavel.challenge.common.model.Equipment
import com.torlavel.challenge.common.model.Track
import com.torlavel.challenge.common.model.Trainer
import com.torlavel.challenge.common.model.User
import com.torlavel.challenge.common.model.Workout
import com.torlavel.challenge.common.otto.BusProvider
import com.torlavel.challenge.common.otto.SyncCompleteEvent
import com.torlavel.challenge.common.otto.SyncFailed
import com.torlavel.challenge.common.otto.TracksFinishedLoadingEvent
import com.torlavel.challenge.common.utils.Constants
import com.torlavel.challenge.common.utils.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Date

class SyncService : Service() {

    private var mContext: SyncService = this
    /**
     * Must equal the number of requests started by sync(), which is seven. A larger value would
     * never finish the sync, and a smaller one would stop the service while requests are still
     * outstanding.
     */
    private val COMPLETIONS_NEEDED = 7

    /**
     * Loaded from preferences in onCreate and replaced by getUserStatus(). Null means there is no
     * stored user, so onStartCommand skips the status check.
     */
    internal var mUser: User? = null
    private var mPrefs: SharedPreferences? = null
    /**
     * Created in onCreate, which runs on the main thread, so it is bound to the main looper.
     * sendOtto() posts bus events through it.
     */
    internal var mHandler: Handler? = null
    /**
     * Reset at each start and after each finished sync.
     */
    private var mCompletionCount: Int = 0
    /**
     * Set when the instance is constructed and read only by complete() to log the total sync
     * duration. The local start values inside the request methods shadow it.
     */
    val start: Long = System.currentTimeMillis()

    override fun onCreate() {
        super.onCreate()
        // Registered here and unregistered in onDestroy, so registration lasts exactly as long as
        // the service instance.
        BusProvider.getInstance().register(this)
        mHandler = Handler()
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        mUser = Utils.getUser(mPrefs)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Each start resets the completion counter and announces SYNC_START_INTENT before any request
     * is made. A stored user triggers the status check, which calls sync() itself; otherwise
     * sync() runs directly.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        (application as TorlaVelChallenge).isSyncing = true
        mCompletionCount = 0
        sendBroadcast(Intent(Constants.getInstance().SYNC_START_INTENT))
        if (mUser == null) {
            sync()
        } else {
            getUserStatus()
        }
        // the service is not recreated if the system kills it
        return Service.START_NOT_STICKY
    }

    /**
     * Starts all seven requests at once without waiting on any of them. Callbacks may arrive in
     * any order, so completion is tracked only by count.
     */
    fun sync() {
        getFavorites()
        getPlans()
        getWorkouts()
        getEquipment()
        getTracks()
        getCollections()
        getTrainers()
    }

    fun getFavorites() {
        val startGetFavorites = Date().time
        TorlaVel.getFavoritesAsync(this, object : Callback<HashSet<String>> {
            override fun onResponse(call: Call<HashSet<String>>?, response: Response<HashSet<String>>?) {
                Log.d(TAG, "get favorites: ${Date().time - startGetFavorites}")
                // An unsuccessful response is not treated as a failure here. Nothing is persisted,
                // but complete() still counts it, unlike plans, workouts, equipment, tracks and
                // trainers.
                if (response != null && response.isSuccessful) {
                    Utils.persistFavorites(mPrefs, response.body())
                }
                complete()
            }

            override fun onFailure(call: Call<HashSet<String>>?, t: Throwable?) {
                syncFailed("Get Favorites")
            }

        })
    }

    fun getPlans() {
        val callBack = object : Callback<Any> {
            override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
                if (response != null && response.isSuccessful) {
                    Utils.persistAvailablePlans(mPrefs, response.body() as List<BilledPlan>?)
                    complete()
                } else {
                    Log.e(TAG, response?.message())
                    syncFailed("Get Plans")
                }
            }

            override fun onFailure(call: Call<Any>?, t: Throwable?) {
                syncFailed("Get Plans")
            }

        }
        // A user with managedBy set and a state other than never_subscribed gets plans from
        // getAvailablePlans. Anyone else, including a null user, falls to the store-specific
        // branch.
        if (mUser != null && mUser!!.managedBy != null && !TextUtils.equals(mUser!!.state, "never_subscribed")) {
            TorlaVel.getAvailablePlans(applicationContext, callBack)
        } else {
            // market of this build is "play"
            if ("play".equals("amazon", ignoreCase = true)) {
                TorlaVel.getAmazonPlans(applicationContext, callBack)
            } else {
                TorlaVel.getBraintreePlans(applicationContext, callBack)
            }

        }
    }

    fun getWorkouts() {
        val start = Date().time
        TorlaVel.getWorkouts(this, object : Callback<Any> {
            override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
                if (response != null && response.isSuccessful) {
                    // The body is cast unchecked to a list of Workout. A null body skips
                    // filtering, and null is passed on to persistence and to the trainer count.
                    var videoWorkouts: List<Workout>? = response.body() as List<Workout>?
                    if (videoWorkouts != null) {
                        val res = ArrayList<Workout>()
                        for (w in videoWorkouts) {
                            // the phone build keeps every workout, other builds only video ones
                            if ("phone" != "phone" && w.mediaType != "video") continue
                            res.add(w)
                        }
                        videoWorkouts = res
                    }
                    Utils.persistAllFilteredVideos(contentResolver, videoWorkouts, applicationContext)

                    // Counts workouts per trainerId.
                    // Example: ids [2, 2, 5] give {2=2, 5=1}.
                    val trainerMap = HashMap<Int, Int>()
                    if (videoWorkouts != null) {
                        for (w in videoWorkouts) {
                            if (trainerMap.containsKey(w.trainerId)) {
                                trainerMap[w.trainerId] = (trainerMap[w.trainerId] ?: 0) + 1
                            } else {
                                trainerMap[w.trainerId] = 1
                            }
                        }
                    }

                    // only keep trainers with at least 6 workouts
                    val it = trainerMap.entries.iterator()
                    while (it.hasNext()) {
                        if (it.next().value < 6) {
                            it.remove()
                        }
                    }

                    Utils.persistFilterTrainers(mPrefs, trainerMap.keys)

                    complete()
                } else {
                    Log.e(TAG, response?.message())
                    syncFailed("Get Workouts")
                }
            }

            override fun onFailure(call: Call<Any>?, t: Throwable?) {
                syncFailed("Get Workouts")
            }

        })
    }

    fun getEquipment() {
        val start = Date().time
        TorlaVel.getEquipment(this, object : Callback<Any> {
            override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
                if (response != null && response.isSuccessful) {
                    Log.d(TAG, "get equipment: ${Date().time - start}")
                    val saveStart = Date().time
                    Utils.persistAllEquipment(mPrefs, response.body() as List<Equipment>?)
                    Log.d(TAG, "save equipment: ${Date().time - saveStart}")
                    complete()
                } else {
                    Log.e(TAG, response?.message())
                    syncFailed("Get Equipment")
                }
            }

            override fun onFailure(call: Call<Any>?, t: Throwable?) {
                syncFailed("Get Equipment")
            }

        })
    }

    fun getTracks() {
        val start = Date().time
        TorlaVel.getTracks(this, object : Callback<Any> {
            override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
                Log.d(TAG, "get tracks: ${Date().time - start}")
                if (response != null && response.isSuccessful) {
                    val saveStart = Date().time
                    Utils.persistTracks(mPrefs, response.body() as List<Track>?)
                    Log.d(TAG, "save tracks: ${Date().time - saveStart}")
                    // Tracks are the only data here with their own bus event, and it is posted
                    // before this request counts toward completion.
                    sendOtto(TracksFinishedLoadingEvent())
                    complete()
                } else {
                    Log.e(TAG, response?.message())
                    syncFailed("Get Tracks")
                }
            }

            override fun onFailure(call: Call<Any>?, t: Throwable?) {
                syncFailed("Get Tracks")
            }

        })
    }

    fun getCollections() {
        val start = Date().time
        TorlaVel.getCollections(this, object : Callback<Any> {
            override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
                Log.d(TAG, "get collections: ${Date().time - start}")
                if (response != null && response.isSuccessful) {
                    val saveStart = Date().time
                    Utils.persistCollections(mPrefs, response.body() as List<Collection>?)
                    Log.d(TAG, "save collections: ${Date().time - saveStart}")
                }
                // As with favorites, an unsuccessful response persists nothing but still counts
                // toward completion.
                complete()
            }

            override fun onFailure(call: Call<Any>?, t: Throwable?) {
                syncFailed("Get Collections")
            }

        })
    }

    fun getTrainers() {
        val start = Date().time
        TorlaVel.getTrainers(this, object : Callback<Any> {
            override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
                Log.d(TAG, "get trainers: ${Date().time - start}")
                if (response != null && response.isSuccessful) {
                    Utils.persistTrainers(mPrefs, response.body() as List<Trainer>?)
                    complete()
                } else {
                    Log.e(TAG, response?.message())
                    syncFailed("Get Trainers")
                }
            }

            override fun onFailure(call: Call<Any>?, t: Throwable?) {
                syncFailed("Get Trainers")
            }
        })
    }

    fun getUserStatus() {
        TorlaVel.checkUserStatusAsync(this, object : Callback<User> {
            override fun onResponse(call: Call<User>?, response: Response<User>?) {
                // A successful but empty body means there is no user: the stored user is removed
                // and the sync still runs. An error response or transport failure removes the
                // stored user and aborts before sync() starts.
                if (response != null && response.isSuccessful) {
                    if (response.body() == null) {
                        Utils.removeUser(mContext)
                    } else {
                        mUser = response.body()
                        Utils.persistUser(mPrefs, mUser)
                    }
                    sync()
                } else {
                    Utils.removeUser(mContext)
                    syncFailed("Get User")
                }
            }

            override fun onFailure(call: Call<User>?, t: Throwable?) {
                Utils.removeUser(mContext)
                syncFailed("Get User")
            }
        })
    }


    /**
     * Ends the whole sync at the first failing request. Requests already in flight are not
     * cancelled here, and the counter stays as it is until the next start resets it.
     */
    fun syncFailed(failedCall: String?) {
        Log.e(TAG, "Failed: " + failedCall)
        sendOtto(SyncFailed())
        stopSelf()
    }

    fun complete() {
        mCompletionCount++
        if (mCompletionCount >= COMPLETIONS_NEEDED) {
            mCompletionCount = 0
            Utils.markSyncTime(mPrefs)

            Log.d(TAG, "sync time: ${Date().time - start}")
            sendBroadcast(Intent(Constants.getInstance().SYNC_FINISH_INTENT))
            sendOtto(SyncCompleteEvent())
            stopSelf()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        (application as TorlaVelChallenge).isSyncing = false
        BusProvider.getInstance().unregister(this)
    }

    /**
     * Posting is skipped when the handler has not been created yet. Otherwise the event is
     * delivered later on the handler's thread, not during this call.
     */
    fun sendOtto(obj: Any) {
        if (mHandler != null) {
            mHandler!!.post { BusProvider.getInstance().post(obj) }
        }
    }

    companion object {
        private val TAG = "SyncService"
    }

}
