/*
 * Caches server data as Gson JSON strings in the default shared preferences and reads it back. It
 * also builds SQL selection strings and their arguments for workout queries, and reports
 * connectivity, storage and downloaded-file sizes. Most readers reparse the whole stored list on
 * every call, so a lookup such as a track by id costs a full JSON parse, and lookups return the
 * first match in stored order. Until a persist method has stored a key, its getters return null,
 * an empty list or a default. Each selection builder and its argument builder must add conditions
 * and values in the same order, because every ? is bound by position.
 */
package com.torlavel.challenge.common.utils

import android.annotation.TargetApi
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log

import com.torlavel.challenge.BuildConfig
import com.torlavel.challenge.R
import com.torlavel.challenge.common.api.TorlaVel
import com.torlavel.challenge.common.database.TorlaVelContract
import com.torlavel.challenge.common.model.BestOf365Episode
import com.torlavel.challenge.common.model.Collection
import com.torlavel.challenge.common.model.Equipment
import com.torlavel.challenge.common.model.HomeRowItem
import com.torlavel.challenge.common.model.Plan
import com.torlavel.challenge.common.model.Playlist
import com.torlavel.challenge.common.model.PlaylistEntry
import com.torlavel.challenge.common.model.SubscriptionStatus
import com.torlavel.challenge.common.model.Track
import com.torlavel.challenge.common.model.Trainer
import com.torlavel.challenge.common.model.User
import com.torlavel.challenge.common.model.UserStat
import com.torlavel.challenge.common.model.Users
import com.torlavel.challenge.common.model.Workout
import com.torlavel.challenge.common.model.WorkoutChallengeStat
import com.torlavel.challenge.common.otto.AmazonPurchaseCompleteEvent
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.TreeSet

import org.json.JSONException
import org.json.JSONObject

/**
 * A Kotlin object, so all callers share one instance; it holds only constants, and every method
 * works on the preferences, resolver, files or network passed to it or reached through the
 * context.
 */
object Utils {
    /**
     * Log tag used by the timing logs in persistAllFilteredVideos.
     */
    val TAG = "Utils"

    /**
     * Preference key for the flag that setDB365WelcomeShown sets to true and isDB365WelcomeShown
     * reads, defaulting to false.
     */
    private const val DB_365_WELCOME_SHOWN_KEY = "db_365_welcome_shown"
    /**
     * Divisor for convertSecondsToMinutes.
     */
    private const val SECONDS_IN_A_MINUTE = 60

    /**
     * Returns true while the active network is connected or still connecting; when there is no
     * active network the null check yields false.
     */
    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        return netInfo != null && netInfo.isConnectedOrConnecting
    }

    /**
     * Parses once with JSONObject, so text that is not a JSON object fails with JSONException
     * before Gson runs. The text is then serialized back, mapped by Gson onto the Users wrapper,
     * and only its user field is returned.
     */
    @Throws(JSONException::class)
    fun parseUserJson(jString: String): User {
        val builder = GsonBuilder()
        val gson = builder.create()
        val jsonObject = JSONObject(jString)
        val trnx = jsonObject.toString()
        val users = gson.fromJson(trnx, Users::class.java)
        return users.user
    }

    /**
     * Creates a default Gson on each call. jsonToObject is its inverse for a plain class, since a
     * Class token cannot describe the element type of a generic list.
     */
    fun objectToJson(`object`: Any): String {
        val builder = GsonBuilder()
        val gson = builder.create()
        return gson.toJson(`object`)
    }

    fun <T> jsonToObject(`object`: String, type: Class<T>): T {
        val builder = GsonBuilder()
        val gson = builder.create()
        return gson.fromJson(`object`, type)
    }

    /**
     * Stores the user as JSON under the user key using commit, which writes synchronously. A null
     * preferences object turns the whole call into a no-op. getUser reads the same key.
     */
    fun persistUser(settings: SharedPreferences?, user: User?) {
        val editor = settings?.edit()
        editor?.putString(Constants.getInstance().USER_KEY, Gson().toJson(user))
        editor?.commit()
    }

    /**
     * Targets the default shared preferences, the same file that every context-based getter here
     * reads.
     */
    fun persistUser(context: Context, user: User?) {
        persistUser(PreferenceManager.getDefaultSharedPreferences(context), user)
    }

    /**
     * Writes the flag synchronously; getDownloadWifi reads it with a default of true.
     */
    fun saveDownloadWifi(prefs: SharedPreferences?, wifiOnly: Boolean) {
        val editor = prefs?.edit()
        editor?.putBoolean(Constants.getInstance().WIFI_DOWNLOAD_KEY, wifiOnly)
        editor?.commit()
    }

    fun getDownloadWifi(context: Context): Boolean {
        return getDownloadWifi(PreferenceManager.getDefaultSharedPreferences(context))
    }

    /**
     * Defaults to true. When the key is absent, true is written first so later readers find a
     * stored value. A null preferences object also yields true.
     */
    fun getDownloadWifi(prefs: SharedPreferences?): Boolean {
        if (prefs?.contains(Constants.getInstance().WIFI_DOWNLOAD_KEY) == false) {
            saveDownloadWifi(prefs, true)
        }
        return prefs?.getBoolean(Constants.getInstance().WIFI_DOWNLOAD_KEY, true) ?: true
    }

    fun isDB365WelcomeShown(ctx: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(DB_365_WELCOME_SHOWN_KEY, false)
    }

    /**
     * Committed synchronously, so isDB365WelcomeShown returns true right after this returns.
     */
    fun setDB365WelcomeShown(ctx: Context) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(DB_365_WELCOME_SHOWN_KEY, true)
                .commit()
    }

    fun getCachedSurveySelectedTrackTitle(context: Context): String {
        val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)

        return getCachedSurveySelectedTrackTitle(mPrefs)
    }


    /**
     * Returns "365" when the cached user's homepage preference is "365". Otherwise, including when
     * no user is cached, it looks up the cached survey selection (365 when never cached) among the
     * stored tracks. It returns that track's title, or an empty string when no track has that id.
     */
    fun getCachedSurveySelectedTrackTitle(prefs: SharedPreferences): String {
        val user = getUser(prefs)
        if (user?.homepagePreference == "365") {
            return "365"
        } else {
            val id = getSurveyProgramIdSelection(prefs)
            val track = getTrackFromTrackId(prefs, id)
            return if (track != null) track.title else ""
        }
    }

    /**
     * Refreshes the user's status from the server. On a successful response the returned user is
     * persisted and returned; on a failed response the cached user is removed and null is returned.
     */
    fun checkUserStatus(user: User?, context: Context): User? {
        // A null user returns at once without calling the server. A null response leaves the cache
        // untouched and returns null. Only a non-null unsuccessful response triggers removeUser,
        // which also clears the cookie and starts a new visit id.
        if (user != null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val userResponse = TorlaVel.checkUserStatus(context)
            return if (userResponse != null && userResponse.isSuccessful) {
                persistUser(prefs, userResponse.body())
                userResponse.body()
            } else {
                userResponse?.let {
                    removeUser(context)
                }
                null
            }
        } else {
            return user
        }
    }

    fun getUser(ctx: Context?): User? {
        val settings = PreferenceManager.getDefaultSharedPreferences(ctx)
        return getUser(settings)
    }

    fun getSharedPreferences(ctx: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
    }

    /**
     * Returns null when no user has been stored, because Gson maps a null input string to null.
     */
    fun getUser(prefs: SharedPreferences?): User? {
        val gson = Gson()
        return gson.fromJson<User>(prefs?.getString(Constants.getInstance().USER_KEY, null), User::class.java)
    }

    /**
     * Updates the cached [User] from a [SubscriptionStatus] and persists it to sharedPrefs.
     *
     * Updates 5 fields in [User]:
     *
     * - [User.entitlements]
     * - [User.availableEntitlements]
     * - [User.state]
     * - [User.inTrial]
     * - [User.managedBy]
     *
     */
    fun updateUser(prefs: SharedPreferences, status: SubscriptionStatus): User {
        val gson = Gson()
        // Reads the stored JSON directly, so a user must already be cached. Fields other than the
        // five applied below keep their cached values.
        val cachedUser = gson.fromJson<User>(prefs.getString(Constants.getInstance().USER_KEY, null), User::class.java)
        return cachedUser.apply {
            entitlements = status.entitlements
            availableEntitlements = status.availableEntitlements
            state = status.state
            isInTrial = status.isInTrial
            managedBy = status.managedBy
        }.also {
            // Written back with commit through persistUser before the updated user is returned.
            persistUser(prefs, it)
        }
    }

    /**
     * Removes the user and the cookie in a single commit. setVisitId then generates a fresh visit
     * id, so each sign-out starts a new visit.
     */
    fun removeUser(ctx: Context) {
        val settings = PreferenceManager.getDefaultSharedPreferences(ctx)
        val editor = settings.edit()
        editor.remove(Constants.getInstance().USER_KEY)
        editor.remove(Constants.getInstance().COOKIE_KEY)
        editor.commit()

        setVisitId(ctx)
    }

    /**
     * Stores the current time in epoch milliseconds under the last-sync key, committed
     * synchronously.
     */
    fun markSyncTime(prefs: SharedPreferences?) {
        val editor = prefs?.edit()
        editor?.putLong(Constants.getInstance().KEY_LAST_SYNC_TIME, Date().time)
        editor?.commit()
    }

    /**
     * Serializes the whole list, replacing any list stored before; a null list is stored as the
     * JSON literal null.
     */
    fun persistAllEquipment(prefs: SharedPreferences?, equipment: List<Equipment>?) {
        val editor = prefs?.edit()
        val json = Gson().toJson(equipment).toString()
        editor?.putString(Constants.getInstance().KEY_ALL_EQUIPMENT, json)
        editor?.commit()
    }

    /**
     * The anonymous TypeToken subclass keeps the ArrayList<Equipment> element type, which Gson
     * needs to build Equipment objects rather than generic maps. Returns null when nothing has
     * been stored.
     */
    fun getAllEquipment(ctx: Context?): ArrayList<Equipment> {
        val listType = object : TypeToken<ArrayList<Equipment>>() {

        }.type
        val gson = Gson()
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        return gson.fromJson(prefs?.getString(Constants.getInstance().KEY_ALL_EQUIPMENT, null), listType)
    }

    /**
     * Reparses the full stored list and keeps the entries whose id is in ids, in stored order; ids
     * with no stored entry are ignored.
     */
    fun getEquipmentWithIds(ctx: Context?, ids: ArrayList<Int>): List<Equipment> {
        return getAllEquipment(ctx).filter { ids.contains(it.id) }
    }

    /**
     * Builds the id from the current epoch milliseconds followed directly by the device client id,
     * with no separator; a time of 12345 and a client id of ab give 12345ab. removeUser calls this
     * to restart the visit.
     */
    fun setVisitId(ctx: Context) {
        val settings = PreferenceManager.getDefaultSharedPreferences(ctx)
        val editor = settings.edit()
        val date = Date()
        val uid: String = date.time.toString() + getClientId(ctx)
        editor.putString(Constants.getInstance().KEY_VISIT_ID, uid)
        editor.commit()
    }

    /**
     * Get the visit ID stored by [setVisitId]
     */
    fun getVisitId(ctx: Context): String {
        // Returns an empty string when setVisitId has never run.
        val settings = PreferenceManager.getDefaultSharedPreferences(ctx)
        return settings.getString(Constants.getInstance().KEY_VISIT_ID, "")
    }

    /**
     * Get the client Id for this specific device, one cannot know what the logged in user is from this method
     */
    fun getClientId(ctx: Context): String {
        return Settings.Secure.getString(ctx.contentResolver,
                Settings.Secure.ANDROID_ID)
    }

    /**
     * Uses the same JSONObject validation round trip as parseUserJson, but maps straight to
     * UserStat without a wrapper.
     */
    @Throws(JSONException::class)
    fun parseUserStatJson(jString: String): UserStat {
        val builder = GsonBuilder()
        val gson = builder.create()
        val jsonObject = JSONObject(jString)
        val trnx = jsonObject.toString()
        return gson.fromJson(trnx, UserStat::class.java)
    }

    /**
     * Same validation round trip as parseUserStatJson, mapped onto WorkoutChallengeStat.
     */
    @Throws(JSONException::class)
    fun parseWorkoutChallengeStatJson(jString: String): WorkoutChallengeStat {
        val builder = GsonBuilder()
        val gson = builder.create()
        val jsonObject = JSONObject(jString)
        val trnx = jsonObject.toString()
        return gson.fromJson(trnx, WorkoutChallengeStat::class.java)
    }

    /**
     * Falls back to "1.0" when the package lookup throws, after printing the stack trace.
     */
    fun getAppVersion(context: Context): String {
        var pInfo: PackageInfo? = null
        try {
            pInfo = context.packageManager.getPackageInfo(context
                    .packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val version = if (pInfo != null) {
            pInfo.versionName
        } else {
            "1.0"
        }
        return version
    }

    /**
     * Converts every workout to ContentValues in list order and bulk-inserts them all in one
     * resolver call, then replaces the stored style set. Styles come only from workouts with a
     * non-null media type that does not contain "audio" and a non-empty style. Every workout,
     * audio ones included, is still inserted. A null list inserts an empty array and stores an
     * empty style set.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    fun persistAllFilteredVideos(resolver: ContentResolver, workouts: List<Workout>?, context: Context) {
        val date1 = Date()
        // Sized to the list, so the counter i fills each slot exactly once.
        val videos = arrayOfNulls<ContentValues>(workouts?.size ?: 0)
        var i = 0
        val styles = HashSet<String>()
        val gson = Gson()
        workouts?.forEach { workout ->
            if (workout.style != null) {
                val me = workout.mediaType
                if (me != null && !me.contains("audio") && !TextUtils.isEmpty(workout.style)) {
                    if (!styles.contains(workout.style ?: "")) {
                        workout.style?.let { styles.add(it) }
                    }
                }

            }
            videos[i] = workout.copyAsContentValues(gson)
            i += 1
        }

        // Elapsed milliseconds for the conversion and for the insert are logged separately.
        val date2 = Date()
        val dDiff: Long = date2.time - date1.time
        Log.e(TAG, "Convert Time: ${dDiff.toString()}")

        val date3 = Date()
        resolver.bulkInsert(TorlaVelContract.Workout.CONTENT_URI, videos)
        val date4 = Date()
        val dDiff2: Long = date4.time - date3.time
        Log.e(TAG, "store workouts: ${dDiff2.toString()}")

        persistStyles(context, styles)
    }

    /**
     * Overwrites the previously stored styles with this set.
     */
    fun persistStyles(context: Context, styles: HashSet<String>) {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = settings.edit()
        val gson = Gson()
        editor.putString(Constants.getInstance().KEY_STYLES, gson.toJson(styles))
        editor.commit()
    }

    /**
     * The type token keeps the HashSet<String> element type for Gson; until persistStyles has run
     * there is no stored string to parse.
     */
    fun getStyles(context: Context): HashSet<String> {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)

        val listType = object : TypeToken<HashSet<String>>() {}.type
        val gson = Gson()
        return gson.fromJson<HashSet<String>>(settings.getString(Constants.getInstance().KEY_STYLES, null), listType)
    }

    /**
     * Replaces the stored plan list that getAvailablePlans, getBasePlan and getUpsellPlan read.
     */
    fun persistAvailablePlans(prefs: SharedPreferences?, plans: List<Plan>?) {
        val editor = prefs?.edit()
        editor?.putString(Constants.getInstance().KEY_AVAILABLE_PLANS, Gson().toJson(plans))
        editor?.commit()
    }

    /**
     * Returns null when no plans have been stored.
     */
    fun getAvailablePlans(prefs: SharedPreferences): List<Plan>? {
        val listType = object : TypeToken<List<Plan>>() {

        }.type
        val gson = Gson()
        return gson.fromJson(prefs.getString(Constants.getInstance().KEY_AVAILABLE_PLANS, null), listType)
    }

    /**
     * Picks the cheapest plan by cents; the strict less-than keeps the earliest plan on ties.
     * singlePlanGroup is set to true on each new minimum and reset to false after the loop when
     * more than one plan exists. For example, cents 999, 499, 499 give the second plan with
     * singlePlanGroup false. The flag is set on a freshly parsed object and is not persisted.
     */
    fun getBasePlan(prefs: SharedPreferences): Plan? {
        val plans = getAvailablePlans(prefs)
        var basePlan: Plan? = null
        var numPlans = 0
        plans?.forEach { plan ->
            numPlans += 1
            if (basePlan == null || plan.cents < basePlan!!.cents) {
                basePlan = plan
                basePlan?.singlePlanGroup = true
            }
        }
        if (numPlans > 1) {
            basePlan?.singlePlanGroup = false
        }
        return basePlan
    }

    /**
     * Cheapest available plan with the same periodicity as [currPlan] that covers all of its
     * entitlements and also includes "best_of_365"
     */
    fun getUpsellPlan(prefs: SharedPreferences, currPlan: Plan): Plan? {
        // Requires stored plans. For example, a monthly plan with entitlements a qualifies a
        // MONTHLY candidate with a and best_of_365, since periodicity is compared ignoring case.
        // The current plan itself can be returned only if it already lists best_of_365.
        val plans = getAvailablePlans(prefs)
        val upsellPlans: MutableList<Plan> = ArrayList()
        plans!!.forEach { pl ->
            if (pl.entitlements.containsAll(currPlan.entitlements)
                    && pl.entitlements.contains("best_of_365")
                    && currPlan.periodicity.equals(pl.periodicity, true)) {
                upsellPlans.add(pl)
            }
        }


        return getLeastExpensivePlan(upsellPlans)
    }

    /**
     * Returns null for an empty list. The first plan seeds the minimum and the strict greater-than
     * keeps the earliest plan on ties; cents 799, 599, 599 pick the second.
     */
    private fun getLeastExpensivePlan(plans: List<Plan>): Plan? {
        var leastExpensivePlan: Plan? = null

        plans.forEach { pl ->
            if (leastExpensivePlan == null) {
                leastExpensivePlan = pl
            }
            if (leastExpensivePlan!!.cents > pl.cents) {
                leastExpensivePlan = pl
            }
        }

        return leastExpensivePlan
    }

    /**
     * Reads a JSON array of names through JSONSharedPreferences into a TreeSet, so the result is
     * sorted and holds each name once. On JSONException, the names gathered before the error are
     * still returned.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    fun getAllTrainers(prefs: SharedPreferences): Set<String> {
        val trainers = TreeSet<String>()

        try {
            val trainersJson = JSONSharedPreferences.loadJSONArray(prefs, Constants.getInstance().KEY_ALL_TRAINERS)
            for (i in 0 until trainersJson.length()) {
                if (!trainers.contains(trainersJson.getString(i))) {
                    trainers.add(trainersJson.getString(i))
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return trainers
    }

    /**
     * Null or empty input returns a new empty list without using Gson; otherwise Gson builds the
     * list from the element type in the token.
     */
    @Throws(JSONException::class)
    fun parseTracksJson(jString: String?): List<Track> {
        val tracks = ArrayList<Track>()

        if (TextUtils.isEmpty(jString)) {
            return tracks
        }

        val listType = object : TypeToken<List<Track>>() {

        }.type
        val builder = GsonBuilder()
        val gson = builder.create()
        return gson.fromJson(jString, listType)
    }

    @Throws(JSONException::class)
    fun parseCollectionJson(jString: String?): ArrayList<Collection> {
        val collections = ArrayList<Collection>()

        if (TextUtils.isEmpty(jString)) {
            return collections
        }

        val listType = object : TypeToken<List<Collection>>() {

        }.type
        val builder = GsonBuilder()
        val gson = builder.create()
        return gson.fromJson(jString, listType)
    }

    /**
     * Replaces the stored track list that getAllTracks and every track lookup here reparse.
     */
    fun persistTracks(prefs: SharedPreferences?, tracks: List<Track>?) {
        val editor = prefs?.edit()
        editor?.putString(Constants.getInstance().KEY_ALL_TRACKS, Gson().toJson(tracks))
        editor?.commit()
    }

    /**
     * Replaces the stored collection list that getAllCollections reads.
     */
    fun persistCollections(prefs: SharedPreferences?, tracks: List<Collection>?) {
        val editor = prefs?.edit()
        editor?.putString(Constants.getInstance().KEY_ALL_COLLECTIONS, Gson().toJson(tracks))
        editor?.commit()
    }

    fun getAllCollections(context: Context?): ArrayList<Collection>? {
        return getAllCollections(PreferenceManager.getDefaultSharedPreferences(context))
    }

    /**
     * Returns an empty list when nothing is stored, because the parser short-circuits on null
     * text.
     */
    fun getAllCollections(prefs: SharedPreferences?): ArrayList<Collection>? {
        var collections: ArrayList<Collection>? = null
        try {
            collections = parseCollectionJson(prefs?.getString(Constants.getInstance().KEY_ALL_COLLECTIONS, null))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return collections
    }

    /**
     * Matches when code equals either the collection code or the collection id as decimal text, so
     * "12" matches id 12. Returns the first such collection in stored order, or null.
     */
    fun getCollectionByCodeOrId(prefs: SharedPreferences?, code: String?): Collection? {
        val allCollections = getAllCollections(prefs)

        allCollections?.forEach { col ->
            if (col.code.equals(code) || col.id.toString().equals(code)) {
                return col
            }
        }

        return null
    }

    /**
     * Stores the chosen trainer ids as a JSON array; getFilterableTrainers keeps only the trainers
     * whose id is in this set.
     */
    fun persistFilterTrainers(prefs: SharedPreferences?, trainerIds: Set<Int>) {
        val editor = prefs?.edit()
        editor?.putString(Constants.getInstance().KEY_FILTER_TRAINER_IDS, Gson().toJson(trainerIds))
        editor?.commit()
    }

    /**
     * Returns null when no filter has been saved, skipping Gson entirely.
     */
    fun getFilterTrainerIds(prefs: SharedPreferences?): kotlin.collections.Collection<Int>? {
        val trainerIdsString = prefs?.getString(Constants.getInstance().KEY_FILTER_TRAINER_IDS, null)
        val listType = object : TypeToken<Set<Int>>() {

        }.type
        var filterIds: kotlin.collections.Collection<Int>? = null
        if (trainerIdsString != null) {
            val gson = Gson()
            filterIds = gson.fromJson<Any>(trainerIdsString, listType) as Set<Int>
        }

        return filterIds

    }

    /**
     * Returns null when no trainer list is cached and an empty list when no filter is saved.
     * Otherwise it returns the cached trainers whose id is in the filter, in cached order.
     */
    fun getFilterableTrainers(prefs: SharedPreferences): List<Trainer>? {
        val allTrainers = getAllTrainersWithPic(prefs)
        val filteredTrainers = getFilterTrainerIds(prefs)
        var trainers: MutableList<Trainer>? = null
        if (allTrainers != null) {
            trainers = ArrayList()
            allTrainers.forEach { trainer ->
                if (filteredTrainers?.contains(trainer.id) == true) {
                    trainers.add(trainer)
                }
            }
        }
        return trainers
    }

    /**
     * Absent or empty stored text yields an empty list through parseTracksJson.
     */
    fun getAllTracks(prefs: SharedPreferences?): List<Track>? {
        var tracks: List<Track>? = null
        try {
            tracks = parseTracksJson(prefs?.getString(Constants.getInstance().KEY_ALL_TRACKS, null))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return tracks
    }

    /**
     * A null context returns null instead of reading preferences.
     */
    fun getAllTracks(ctx: Context?): List<Track>? {
        if (ctx != null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            return getAllTracks(prefs)
        }
        return null
    }

    /**
     * Returns null for a null context or when no tracks are cached. With no cached user or no
     * current track ids, the list is empty. Order follows the stored track list, not the user's id
     * list.
     */
    fun getFollowedTracks(ctx: Context?): List<Track>? {
        if (ctx != null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val user = getUser(ctx)
            val allTracks = getAllTracks(prefs)

            var followedTracks: ArrayList<Track>? = null

            allTracks?.apply {
                followedTracks = ArrayList()
                this.forEach { track ->
                    if (user?.currentTrackIds?.contains(track.id) == true) {
                        followedTracks?.add(track)
                    }
                }
            }

            return followedTracks
        }
        return null
    }

    /**
     * Collects the viewName of each followed track; the set drops duplicates and is empty for a
     * null context.
     */
    fun getFollowedTracksResourceId(ctx: Context?): HashSet<String> {
        val ids = HashSet<String>()
        if (ctx != null) {
            getFollowedTracks(ctx)?.forEach { t ->
                ids.add(t.viewName)
            }
        }
        return ids
    }

    /**
     * A null trackId never matches, so the result is null. Otherwise returns the first track in
     * stored order with that id.
     */
    fun getTrackFromTrackId(prefs: SharedPreferences?, trackId: Int?): Track? {
        val allTracks = getAllTracks(prefs)
        allTracks?.forEach { track ->
            if (trackId != null && trackId == track.id) {
                return track
            }
        }
        return null
    }

    /**
     * Compares view names ignoring case and returns the first match in stored order.
     */
    fun getTrackByTrackViewName(prefs: SharedPreferences, viewName: String): Track? {
        val allTracks = getAllTracks(prefs)
        allTracks?.forEach { track ->
            if (viewName.equals(track.viewName, true)) {
                return track
            }
        }
        return null
    }

    fun getTrackForWorkoutByWorkoutCode(prefs: SharedPreferences?, code: String?): Track? {
        return getTrackForWorkoutByWorkoutCode(getAllTracks(prefs), code)
    }

    /**
     * Returns the first track in list order whose core workout codes contain code; a null or empty
     * track list returns null.
     */
    fun getTrackForWorkoutByWorkoutCode(tracks: List<Track>?, code: String?): Track? {
        if (tracks != null && tracks.size > 0) {
            val trackList: MutableList<Track> = ArrayList()
            tracks.forEach { track ->
                if (track.coreWorkoutCodes.contains(code)) {
                    trackList.add(track)
                }
            }

            return trackList.firstOrNull()
        }
        return null
    }

    /**
     * Scans every cached collection and returns the first one that holds an item whose resourceId
     * equals the workout id. Collections with null or empty items are skipped. A null workout, or
     * no cached collections, gives null.
     */
    fun getCollectionForWorkout(context: Context, workout: Workout?): Collection? {
        if (workout != null) {
            getAllCollections(context)?.apply {
                val collections: MutableList<Collection> = ArrayList()
                this.forEach { col ->
                    val items = col.items
                    if ((items?.size ?: 0) > 0) {
                        val workoutList: MutableList<HomeRowItem> = ArrayList()
                        items?.forEach { item ->
                            if (item.resourceId == workout.id) {
                                workoutList.add(item)
                            }
                        }

                        if (workoutList.size > 0) {
                            collections.add(col)
                        }
                    }
                }

                return collections.firstOrNull()
            }
        }
        return null
    }

    /**
     * Only a subtype equal to the video subtype, ignoring case, looks up a track by workout code;
     * it yields that track's title or an empty string. Any other subtype, null included, yields
     * "365".
     */
    fun getProgramTitleForWorkout(context: Context, workout: Workout): String {
        return if ((workout.subtype != null) && workout.subtype.equals(Workout.WORKOUT_VIDEO, true)) {
            val track = getTrackForWorkoutByWorkoutCode(getSharedPreferences(context), workout.code)
            if (track != null) track.title else ""
        } else {
            "365"
        }
    }

    /**
     * A null track maps to "365", matching the non-video branch above.
     */
    fun getProgramTitleForWorkout(track: Track?): String {
        return if (track != null) track.title else "365"
    }

    fun getTrackForWorkoutByWorkoutCode(context: Context, code: String?): Track? {
        return getTrackForWorkoutByWorkoutCode(getSharedPreferences(context), code)
    }

    /**
     * Null when no stored track has this id.
     */
    fun getTrackNameFromTrackId(prefs: SharedPreferences, trackId: Int): String? {
        return getTrackFromTrackId(prefs, trackId)?.title
    }

    /**
     * Empty text returns an empty list without using Gson.
     */
    @Throws(JSONException::class)
    fun parseTrainersWithPicJson(jString: String): ArrayList<Trainer> {
        val trainers = ArrayList<Trainer>()

        if (TextUtils.isEmpty(jString)) {
            return trainers
        }

        val listType = object : TypeToken<List<Trainer>>() {

        }.type
        val gson = Gson()
        return gson.fromJson(jString, listType)
    }

    /**
     * Replaces the stored trainer list used by the name and id lookups and by
     * getFilterableTrainers.
     */
    fun persistTrainers(prefs: SharedPreferences?, trainers: List<Trainer>?) {
        val editor = prefs?.edit()
        editor?.putString(Constants.getInstance().KEY_ALL_TRAINERS_WITH_PIC, Gson().toJson(trainers))
        editor?.commit()
    }

    /**
     * Returns null when no trainer list is stored, because the let block runs only on non-null
     * text.
     */
    fun getAllTrainersWithPic(prefs: SharedPreferences): ArrayList<Trainer>? {
        var trainers: ArrayList<Trainer>? = null

        try {
            val trainersJson = prefs.getString(Constants.getInstance().KEY_ALL_TRAINERS_WITH_PIC, null)
            trainers = trainersJson?.let { parseTrainersWithPicJson(it) }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return trainers
    }

    /**
     * Uses apply, so unlike most writers here the disk write is asynchronous. Later reads in this
     * process still see the new set at once.
     */
    fun persistFavorites(prefs: SharedPreferences?, favorites: HashSet<String>?) {
        val editor = prefs?.edit()
        editor?.putString(Constants.getInstance().KEY_FAVORITES, Gson().toJson(favorites))
        editor?.apply()
    }

    fun getFavorites(prefs: SharedPreferences?): HashSet<String>? {
        val type = object : TypeToken<HashSet<String>>() {}.type
        return Gson().fromJson<HashSet<String>>(prefs?.getString(Constants.getInstance().KEY_FAVORITES, ""), type)
    }

    /**
     * Treats each private file whose name contains _workout or _music, ignoring case, as a
     * download, and takes the text before the first underscore as its id. For example, 42_workout
     * and 42_music give the single id 42. The contains check keeps each id once, in first-seen
     * order.
     */
    fun getDownloadedWorkoutIds(context: Context): ArrayList<String>? {
        val ids = ArrayList<String>()
        for (f in context.fileList()) {
            if (f.contains("_workout", true) || f.contains("_music", true)) {
                val spl: List<String> = f.split("_")
                if (!ids.contains(spl[0])) {
                    ids.add(spl[0])
                }
            }
        }
        return ids
    }

    /**
     * Compares full names ignoring case and skips trainers that have none. A null preferences
     * object, a parse error or no match returns a new empty Trainer rather than null.
     */
    fun getTrainerByName(prefs: SharedPreferences?, name: String): Trainer {
        try {
            if (prefs != null) {
                val trainersJson = prefs.getString(Constants.getInstance().KEY_ALL_TRAINERS_WITH_PIC, null)
                val trainers = parseTrainersWithPicJson(trainersJson)

                trainers.forEach { trainer ->
                    if (trainer.fullName != null && trainer.fullName.equals(name, true)) {
                        return trainer
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return Trainer()
    }

    /**
     * Matches by id, but only among trainers with a non-null first name; otherwise returns a new
     * empty Trainer.
     */
    fun getTrainerById(prefs: SharedPreferences, id: Int): Trainer {
        try {
            val trainersJson = prefs.getString(Constants.getInstance().KEY_ALL_TRAINERS_WITH_PIC, null)
            val trainers = parseTrainersWithPicJson(trainersJson)

            trainers.forEach { trainer ->
                if (trainer.firstName != null && trainer.id == id) {
                    return trainer
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return Trainer()
    }

    /* AMAZON specific methods */
    fun saveAmazonPurchaseInfo(ctx: Context, event: AmazonPurchaseCompleteEvent) {
        // Stores the purchase's user id, sku and token under three keys in one commit.
        // getAmazonPurchaseInfo reads them back and clearAmazonPurchaseInfo removes them.
        val settings = PreferenceManager.getDefaultSharedPreferences(ctx)
        val editor = settings.edit()

        editor.putString(Constants.getInstance().AMAZON_IAP_USER, event.userId)
        editor.putString(Constants.getInstance().AMAZON_IAP_SKU, event.sku)
        editor.putString(Constants.getInstance().AMAZON_IAP_PURCHASE_TOKEN, event.purchaseToken)
        editor.commit()
    }

    fun getAmazonPurchaseInfo(ctx: Context): AmazonPurchaseCompleteEvent? {
        val settings = PreferenceManager.getDefaultSharedPreferences(ctx)
        // The token alone decides presence: an empty or missing token returns null even when the
        // user id or sku is stored.
        if (!TextUtils.isEmpty(settings.getString(Constants.getInstance().AMAZON_IAP_PURCHASE_TOKEN,
                        null))) {
            val event = AmazonPurchaseCompleteEvent()
            event.purchaseToken = settings.getString(Constants.getInstance().AMAZON_IAP_PURCHASE_TOKEN,
                    null)
            event.userId = settings.getString(Constants.getInstance().AMAZON_IAP_USER, null)
            event.sku = settings.getString(Constants.getInstance().AMAZON_IAP_SKU, null)
            return event
        }
        return null
    }

    fun clearAmazonPurchaseInfo(ctx: Context) {
        val settings = PreferenceManager.getDefaultSharedPreferences(ctx)
        val editor = settings.edit()
        // Removes all three keys in one commit, so a later read finds no token.
        editor.remove(Constants.getInstance().AMAZON_IAP_PURCHASE_TOKEN)
        editor.remove(Constants.getInstance().AMAZON_IAP_USER)
        editor.remove(Constants.getInstance().AMAZON_IAP_SKU)
        editor.commit()
    }

    /* end AMAZON specific methods */
    /*
     * BEGIN PLAYLIST parse
     */
    fun parsePlaylistJson(jString: String): Playlist? {
        // Reads the JSON as a PlaylistEntry wrapper and returns only its playlist. Malformed JSON
        // is caught, so the result is null instead of an exception.
        val builder = GsonBuilder()
        val gson = builder.create()
        var entry: PlaylistEntry? = null
        try {
            val jsonObject = JSONObject(jString)
            val plItem = jsonObject.toString()
            entry = gson.fromJson(plItem, PlaylistEntry::class.java)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return entry?.playlist
    }
    /*
     * END PLAYLIST parse
     */

    /*
    * Builds the X-Device type value, formatted as follows:
    * <store>-<platform>-<deviceTypeName>
    * <store> = Amazon or Play (Google Play)
    * <platform> = WOD or TV
    * <deviceTypeName> = FirePhone, FireTV, 10-Inch-Tablet or 7-Inch-Tablet (for Amazon), GoogleTV, Phone, 10-Inch-Tablet and 7-Inch-Tablet (for Google Play)
    * */
    fun getXDeviceType(context: Context): String {
        // Checks the flavor first and the platform second. A phone-platform build picks a tablet
        // label from the triple_screen and then the dual_screen resource booleans, so
        // triple_screen wins when both are true.
        if (BuildConfig.FLAVOR.equals("amazon", true)) {//first check for Amazon specific device types
            if (BuildConfig.PLATFORM.equals("tv", true)) {
                return "Amazon-WOD-FireTV"
            } else if (BuildConfig.PLATFORM.equals("phone", true)) {
                return when {
                    context.resources.getBoolean(R.bool.triple_screen) -> "Amazon-WOD-10-Inch-Tablet"
                    context.resources.getBoolean(R.bool.dual_screen) -> "Amazon-WOD-7-Inch-Tablet"
                    else -> "Amazon-WOD-FirePhone"
                }
            }
        } else if (BuildConfig.FLAVOR.equals("play", true)) {//now check for Google Play specific device types
            if (BuildConfig.PLATFORM.equals("tv", true)) {
                return "Play-WOD-GoogleTV"
            } else if (BuildConfig.PLATFORM.equals("phone", true)) {
                return when {
                    context.resources.getBoolean(R.bool.triple_screen) -> "Android-WOD-10-Inch-Tablet"
                    context.resources.getBoolean(R.bool.dual_screen) -> "Android-WOD-7-Inch-Tablet"
                    else -> "Android-WOD-Phone"
                }
            }
        }

        //send a default in the event for some reason we dont match anything above
        return "play_phonePlay"
    }

    /**
     * Written with apply, so the flag reaches disk asynchronously.
     */
    fun setRatingsPromptDismissed(prefs: SharedPreferences) {
        prefs.edit().putBoolean(Constants.getInstance().KEY_RATINGS_PROMPT_DISMISSED, true).apply()
    }

    /**
     * Reads and then writes with apply: a count of 4 is stored as 5, and a missing count starts
     * from 0, so the first call stores 1.
     */
    fun increaseCompletedVideoViews(prefs: SharedPreferences) {
        val numberOfVideoCompletions = prefs.getInt(Constants.getInstance().KEY_NUMBER_VIDEO_COMPLETIONS, 0)
        prefs.edit().putInt(Constants.getInstance().KEY_NUMBER_VIDEO_COMPLETIONS, numberOfVideoCompletions + 1).apply()
    }

    /**
     * False when no user is cached or availableEntitlements is null; true only when it contains
     * best_of_365.
     */
    fun hasBestOfUpsell(context: Context): Boolean {
        return getUser(context).run {
            this?.availableEntitlements != null && this.availableEntitlements!!.contains("best_of_365")
        }
    }


    /**
     * Stores the survey choice synchronously under a literal key that getSurveyProgramIdSelection
     * reads.
     */
    fun cacheSurveyProgramIdSelection(id: Int, mPrefs: SharedPreferences) {
        mPrefs.edit()
                .putInt("survey_program_selection", id)
                .commit()
    }

    /**
     * Returns 365 when no choice has been cached; getCachedSurveySelectedTrackTitle uses this
     * value as a track id.
     */
    fun getSurveyProgramIdSelection(mPrefs: SharedPreferences): Int {
        return mPrefs.getInt("survey_program_selection", 365)
    }

    /**
     * Integer division truncates, so 125 seconds gives 2 and 59 gives 0.
     */
    fun convertSecondsToMinutes(seconds: Int): Int {
        return seconds / SECONDS_IN_A_MINUTE
    }


    /**
     * The bundle carries the selection under bundle_selection_key, its arguments under
     * bundle_selection_args_key and an optional sort order under bundle_order_key. For codes a and
     * b with query fields style yoga and pace_description fast, the selection is code IN (?,?) AND
     * style =? AND pace >= 4 and the arguments are a, b and yoga. Arguments are null when no
     * condition needs one, and the sort key is left out when sortOrder is null.
     */
    fun buildWorkoutCursorLoaderBundle(queryFields: HashMap<String, String>?,
                                       workoutCodes: ArrayList<String>?,
                                       sortOrder: String?,
                                       workoutTypes: ArrayList<String>?,
                                       excludedEntitlement: String?): Bundle {
        val bundle: Bundle = Bundle().apply {
            putString("bundle_selection_key", buildWorkoutSelection(queryFields, workoutCodes, workoutTypes, excludedEntitlement))
            val selectionArgs = buildWorkoutSelectionArgs(queryFields, workoutCodes, workoutTypes)
            putStringArray("bundle_selection_args_key", selectionArgs)
            if (sortOrder != null) {
                putString("bundle_order_key", sortOrder)
            }
        }
        return bundle
    }


    /**
     * Selects workouts whose id column is in workoutIds, with one ? per id and the ids as
     * arguments in the same order.
     */
    fun buildWorkoutCursorLoaderBundleWithIds(workoutIds: ArrayList<String>?): Bundle {
        return Bundle().apply {
            putString("bundle_selection_key", buildWorkoutSelectionForIds(workoutIds))
            val selectionArgs = buildWorkoutSelectionArgsForIds(workoutIds)
            putStringArray("bundle_selection_args_key", selectionArgs)
        }
    }

    /**
     * Requires a non-null list.
     */
    private fun buildWorkoutSelectionForIds(workoutIds: ArrayList<String>?): String {
        val selectBuilder: StringBuilder = StringBuilder()
        selectBuilder.append("id IN (${makePlaceholders(workoutIds!!.size)})")
        return selectBuilder.toString()
    }

    /**
     * Null or empty input yields a null argument array rather than an empty one.
     */
    private fun buildWorkoutSelectionArgsForIds(workoutIds: ArrayList<String>?): Array<String>? {
        val selectionArgs: ArrayList<String> = ArrayList()
        workoutIds?.let {
            if (workoutIds.isNotEmpty()) {
                selectionArgs.addAll(workoutIds)
            }
        }

        return if (selectionArgs.isNotEmpty()) {
            return selectionArgs.toTypedArray()
        } else {
            null
        }
    }


    /**
     * Follows the same pattern as the id variant, but matches the subtype_id column against the
     * given slugs.
     */
    fun buildWorkoutCursorLoaderBundleWithSlugs(slugs: ArrayList<String>): Bundle {
        return Bundle().apply {
            putString("bundle_selection_key", buildWorkoutSelectionForSlugs(slugs))
            val selectionArgs = buildWorkoutSelectionArgsForSlugs(slugs)
            putStringArray("bundle_selection_args_key", selectionArgs)
        }
    }

    private fun buildWorkoutSelectionForSlugs(workoutIds: ArrayList<String>?): String {
        val selectBuilder: StringBuilder = StringBuilder()
        selectBuilder.append("subtype_id IN (${makePlaceholders(workoutIds!!.size)})")
        return selectBuilder.toString()
    }

    private fun buildWorkoutSelectionArgsForSlugs(workoutIds: ArrayList<String>?): Array<String>? {
        val selectionArgs: ArrayList<String> = ArrayList()
        workoutIds?.let {
            if (workoutIds.isNotEmpty()) {
                selectionArgs.addAll(workoutIds)
            }
        }

        return if (selectionArgs.isNotEmpty()) {
            return selectionArgs.toTypedArray()
        } else {
            null
        }
    }

    /**
     * Appends conditions in a fixed order, each one after the first preceded by AND: codes, media
     * types, excluded entitlement, then the query-field conditions. Only codes, media types,
     * style, trainer_id, subtype and subtype_id add ? placeholders. buildWorkoutSelectionArgs must
     * add their values in this same order.
     */
    private fun buildWorkoutSelection(queryFields: HashMap<String, String>?,
                                      workoutCodes: ArrayList<String>?,
                                      workoutTypes: ArrayList<String>?,
                                      excludedEntitlement: String?): String {
        var selectBuilder = StringBuilder()

        if (workoutCodes != null && workoutCodes.size > 0) {
            selectBuilder.append("code IN (" + makePlaceholders(workoutCodes.size) + ") ")
        }
        if (workoutTypes != null && workoutTypes.isNotEmpty()) {
            if (selectBuilder.isNotEmpty()) selectBuilder.append("AND ")
            selectBuilder.append("media_type IN (" +
                    "${makePlaceholders(workoutTypes.size)}) ")
        }

        // Embeds the value in the SQL text rather than passing it as an argument, so it adds no
        // entry to the argument array. The % on both sides excludes any workout whose entitlements
        // text contains the value anywhere.
        if (excludedEntitlement != null && excludedEntitlement.isNotEmpty()) {
            if (selectBuilder.isNotEmpty()) {
                selectBuilder.append("AND ")
            }

            // single quotes are doubled so the value stays inside the SQL string literal
            selectBuilder.append("entitlements_required " +
                    "NOT LIKE '%${excludedEntitlement.replace("'", "''")}%' ")
        }

        // The presence of each key decides its condition; for equipment_required and featured the
        // value is never read.
        queryFields?.let {

            if (it.containsKey("style")) {
                if (selectBuilder.isNotEmpty()) selectBuilder.append("AND ")
                selectBuilder.append("style =? ")
            }

            if (it.containsKey("equipment_required")) {
                if (selectBuilder.isNotEmpty()) selectBuilder.append("AND ")
                selectBuilder.append("equipments IS null ")
            }

            if (it.containsKey("trainer_id")) {
                if (selectBuilder.isNotEmpty()) selectBuilder.append("AND ")
                selectBuilder.append("trainer_id =? ")
            }

            if (it.containsKey("featured")) {
                if (selectBuilder.isNotEmpty()) selectBuilder.append("AND ")
                selectBuilder.append("featured >0 ")
            }

            if (it.containsKey("subtype")) {
                if (selectBuilder.isNotEmpty()) selectBuilder.append("AND ")
                selectBuilder.append("subtype =? ")
            }


            if (it.containsKey("subtype_id")) {
                if (selectBuilder.isNotEmpty()) selectBuilder.append("AND ")
                selectBuilder.append("subtype_id =? ")
            }

            // Pace maps to ranges: slow is 2 or less, moderate is exactly 3, and fast is 4 or
            // more.
            if (it.containsKey("pace_description")) {
                if (selectBuilder.isNotEmpty()) selectBuilder.append("AND ")
                when (it["pace_description"]) {
                    "moderate" -> selectBuilder.append("pace == 3 ")

                    "fast" -> selectBuilder.append("pace >= 4 ")

                    "slow" -> selectBuilder.append("pace <= 2 ")
                }
            }

            // Bounds are inclusive, so a duration of 1200 matches both short and medium, and 2400
            // matches both medium and long.
            if (it.containsKey("duration_description")) {
                if (selectBuilder.isNotEmpty()) selectBuilder.append("AND ")
                when (it["duration_description"]) {
                    "medium" -> {
                        selectBuilder.append("duration >= 1200 ")
                        selectBuilder.append(" AND duration <= 2400 ")
                    }


                    "long" -> selectBuilder.append("duration >= 2400 ")

                    "short" -> selectBuilder.append("duration <= 1200 ")
                }
            }

            // Difficulty levels 1, 2 and 3 map to low, medium and high, the same numbering that
            // getDifficulty turns into Easy, Medium and Hard.
            if (it.containsKey("difficulty_description")) {
                if (selectBuilder.isNotEmpty()) selectBuilder.append("AND ")
                when (it["difficulty_description"]) {
                    "medium" -> selectBuilder.append("difficulty == 2 ")

                    "low" -> selectBuilder.append("difficulty == 1 ")

                    "high" -> selectBuilder.append("difficulty == 3 ")
                }
            }
        }

        return selectBuilder.toString()
    }

    /**
     * Adds values in the order buildWorkoutSelection adds placeholders: codes, media types, style,
     * trainer_id, subtype, subtype_id. A key whose value is null adds no argument.
     */
    private fun buildWorkoutSelectionArgs(queryFields: HashMap<String,
            String>?,
                                          workoutCodes: ArrayList<String>?,
                                          workoutTypes: ArrayList<String>?): Array<String>? {
        val selectionArgs: ArrayList<String> = ArrayList()

        workoutCodes?.let {
            if (workoutCodes.size > 0) {
                selectionArgs.addAll(workoutCodes)
            }
        }

        // An empty types list adds nothing, matching the selection builder, which also skips empty
        // types.
        workoutTypes?.let {
            selectionArgs.addAll(workoutTypes)
        }

        queryFields?.let {
            if (it.containsKey("style")) {
                it["style"]?.let { it1 ->
                    selectionArgs.add(it1)
                }
            }

            if (it.containsKey("trainer_id")) {
                it["trainer_id"]?.let { it1 ->
                    selectionArgs.add(it1)
                }
            }


            if (it.containsKey("subtype")) {
                it["subtype"]?.let { it1 ->
                    selectionArgs.add(it1)
                }
            }


            if (it.containsKey("subtype_id")) {
                it["subtype_id"]?.let { it1 ->
                    selectionArgs.add(it1)
                }
            }
        }

        // An empty argument list becomes null, matching a selection that has no placeholders.
        return if (selectionArgs.isNotEmpty()) {
            return selectionArgs.toTypedArray()
        } else {
            null
        }
    }


    // Helper function for workout where clause
    private fun makePlaceholders(len: Int): String {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            return ""
        } else {
            // The capacity len*2-1 fits exactly: len 3 gives the five characters ?,?,?.
            val sb = StringBuilder(len * 2 - 1)
            sb.append("?")
            for (i in 1 until len) {
                sb.append(",?")
            }
            return sb.toString()
        }
    }

    /**
     * Copies the episode's unified id, title, descriptions and trainer into a new Workout marked
     * with subtype episode. The cover image goes under Workout.COVER_IMAGE in a fresh images map.
     * A null episode returns null.
     */
    fun ConvertEpisodeToWorkout(episode: BestOf365Episode?): Workout? {
        if (episode != null) {
            return Workout()
                    .run {
                        this.id = episode.unifiedId
                        this.title = episode.title
                        this.description = episode.description
                        this.subtype = "episode"
                        this.shortDescription = episode.shortDescription
                        this.trainerName = episode.trainer
                        this.images = HashMap<String, String>().apply { put(Workout.COVER_IMAGE, episode.coverImage) }
                        this
                    }
        }

        return null
    }

    /**
     * Converts to whole seconds before formatting and drops the remainder, so 61500 ms becomes 61
     * s, shown as 01:01.
     */
    fun formatMillis(millis: Int): String {
        return DateUtils.formatElapsedTime((millis / 1000).toLong())
    }

    /**
     * True only when the external storage state is mounted for read and write; a read-only mount
     * reports a different state.
     */
    fun externalMemoryAvailable(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    /**
     * Block size and count are widened to Long before multiplying. For example, 4096-byte blocks
     * times 2,000,000 is 8,192,000,000 bytes, beyond the Int maximum.
     */
    fun getAvailableInternalMemorySize(): String {
        val path = Environment.getDataDirectory()
        val stat = StatFs(path.path)
        val blockSize = stat.blockSize.toLong()
        val availableBlocks = stat.availableBlocks.toLong()
        return formatSize(availableBlocks * blockSize)
    }
    /**
     * Same computation as getAvailableInternalMemorySize, but returns raw bytes so callers can
     * compare numbers.
     */
    fun getAvailableInternalMemorySizeRaw(): Long {
        val path = Environment.getDataDirectory()
        val stat = StatFs(path.path)
        val blockSize = stat.blockSize.toLong()
        val availableBlocks = stat.availableBlocks.toLong()
        return availableBlocks * blockSize
    }
    /**
     * Uses the total block count instead of the available blocks.
     */
    fun getTotalInternalMemorySize(): String {
        val path = Environment.getDataDirectory()
        val stat = StatFs(path.path)
        val blockSize = stat.blockSize.toLong()
        val totalBlocks = stat.blockCount.toLong()
        return formatSize(totalBlocks * blockSize)
    }

    /**
     * Returns the text Unknown when external storage is not mounted.
     */
    fun getAvailableExternalMemorySize(): String {
        if (externalMemoryAvailable()) {
            val path = Environment.getExternalStorageDirectory()
            val stat = StatFs(path.path)
            val blockSize = stat.blockSize.toLong()
            val availableBlocks = stat.availableBlocks.toLong()
            return formatSize(availableBlocks * blockSize)
        }
        return "Unknown"
    }

    /**
     * Divides by 1024 at most twice, so sizes stop at MB, then inserts a comma every three digits
     * from the right. For example, 5,368,709,120 bytes becomes 5120 MB and then 5,120MB. Values
     * under 1024 get no suffix.
     */
    private fun formatSize(inSize: Long): String {
        var size = inSize
        var suffix: String? = null

        if (size >= 1024) {
            suffix = "KB"
            size /= 1024
            if (size >= 1024) {
                suffix = "MB"
                size /= 1024
            }
        }

        val resultBuffer = StringBuilder(size.toString())

        // Starting three digits from the end, each insert lands before the digits already grouped,
        // so the smaller offsets stay valid: 1234567 becomes 1,234,567.
        var commaOffset = resultBuffer.length - 3
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',')
            commaOffset -= 3
        }

        if (suffix != null)
            resultBuffer.append(suffix)
        return resultBuffer.toString()
    }

    /**
     * Resolves the name inside the app's private files directory.
     */
    fun fileExists(context: Context, fname: String): Boolean {
        val file = context.getFileStreamPath(fname)
        return file.exists()
    }

    /**
     * Adds the sizes of the id's workout and music files when they exist, then divides by 1048576
     * (1024 × 1024) with integer division, so 3,000,000 bytes reports 2.
     */
    fun getFileSizeForWorkoutInMB(context: Context, id: String?): String {
        var length = 0L
        if (fileExists(context, "${id}_workout")) {
            length += getFileSize(context, "${id}_workout")
        }
        if (fileExists(context, "${id}_music")) {
            length += getFileSize(context, "${id}_music")
        }
        return (length / 1048576).toString()
    }

    /**
     * Sums every private file whose name contains _workout or _music, ignoring case, using the
     * same file-name test as getDownloadedWorkoutIds.
     */
    fun getFileSizeForAllWorkoutsInMB(context: Context): String {
        var size = 0L
        for (f in context.fileList()) {
            if (f.contains("_workout", true) || f.contains("_music", true)) {
                size += getFileSize(context, f)
            }
        }
        return (size / 1048576).toString()
    }

    /**
     * Deletes every private file that passes that same name test and logs each name.
     */
    fun deleteAllDownloadedWorkouts(context: Context) {
        for (f in context.fileList()) {
            if (f.contains("_workout", true) || f.contains("_music", true)) {
                Log.e("Utils", "Deleting $f")
                val file = context.getFileStreamPath(f)
                file.delete()
            }
        }
    }

    /**
     * Opens a connection for each non-empty URL on the calling thread, so it must run off the main
     * thread. Each reported content length is summed as an Int and the total is converted to whole
     * megabytes.
     */
    fun getRemoteFileSizeForWorkoutInMB(vararg fileUrls: String): String {
        var length = 0
        val urls: MutableList<String> = mutableListOf()
        fileUrls.forEach { url ->
            if (url.isNotEmpty()) {
                urls.add(url)
            }
        }
        urls.forEach { url ->
            val connection = URL(url).openConnection()
            try {
                // The disconnect in finally releases HTTP connections even when connect throws.
                connection.connect()

                length += connection.contentLength
            } finally {
                (connection as? HttpURLConnection)?.disconnect()
            }
        }

        return (length / 1048576).toString()
    }

    /**
     * File.length returns 0 for a missing file.
     */
    fun getFileSize(context: Context, fname: String): Long {
        val file = context.getFileStreamPath(fname)
        return file.length()
    }

    /**
     * Wi-Fi is checked first, so a device connected to both networks reports wifi.
     */
    fun getNetworkStatus(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        val network = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)


        if (wifi?.isConnectedOrConnecting == true) {
            return "wifi"

        } else if (network?.isConnectedOrConnecting == true) {
            return "cell"
        } else {
            return "offline"
        }

    }

    /**
     * Returns null for any value other than 1, 2 or 3.
     */
    fun getDifficulty(num: Int): String? {
        return when (num) {
            1 -> {
                "Easy"
            }
            2 -> {
                "Medium"
            }
            3 -> {
                "Hard"
            }
            else -> {
                null
            }
        }
    }
}
