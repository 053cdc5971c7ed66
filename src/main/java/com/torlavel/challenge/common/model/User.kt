/*
 * A user profile that Gson fills from JSON, with each field bound to the key named in
 * @SerializedName, plus read-only views computed on top of the stored fields. Subscription status
 * combines the raw active_subscriber flag with the entitlements set. The avatar view picks the
 * "large" entry from the avatar map. Age comes either from the yyyy-MM-dd birthdate or from the
 * age string when it parses as an integer. Computed getters run again on each read, so they
 * reflect whatever fields are set at that moment.
 */
package com.torlavel.challenge.common.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashSet

/**
 * Because the class is Serializable, every field it holds at runtime, including the Any-typed
 * ones, must itself be serializable for serialization to succeed.
 */
class User : Serializable {
    var id: Int = 0

    var email: String? = null
    var username: String? = null

    @SerializedName("in_trial")
    var isInTrial: Boolean = false

    @SerializedName("first_name")
    var firstName: String? = null
    @SerializedName("last_name")
    var lastName: String? = null

    @SerializedName("video_sessions_channel")
    var videoSessionsChannel: String? = null

    @SerializedName("active_subscriber")
    private var activeSubscriber: Boolean = false

    // Any entitlement also counts as an active subscription
    var isActiveSubscriber: Boolean
        get() = activeSubscriber || (entitlements != null && !entitlements!!.isEmpty())
        set(value) {
            // The setter writes only the raw flag, so after setting false the getter still returns
            // true while entitlements is non-empty.
            activeSubscriber = value
        }

    @SerializedName("has_completed_survey")
    var isCompletedSurvey: Boolean = false

    @SerializedName("show_getting_started")
    var isShowGettingStarted: Boolean = false

    @SerializedName("avatar_urls")
    private var avatarUrls: Map<String, String>? = null

    private val AVATAR_LARGE_KEY = "large"
    private val AVATAR_MEDIUM_KEY = "medium"
    private val AVATAR_SMALL_KEY = "small"

    /**
     * Returns the empty string when the map is null or has no large entry, so callers never
     * receive null.
     */
    val avatarUrl: String
        get() = if (avatarUrls != null) avatarUrls!![AVATAR_LARGE_KEY] ?: "" else ""

    @SerializedName("current_track_ids")
    var currentTrackIds: HashSet<Int>? = null

    @SerializedName("subscription_ends_at")
    var subscriptionEndsAt: String? = null

    var weight: Int = 0

    @SerializedName("goal_weight")
    var goalWeight: Float = 0f

    @SerializedName("fitness_level")
    var fitnessLevel: String? = null

    var timezone: String? = null

    @SerializedName("subscribe_to_emails")
    var isSubscribeToEmails: Boolean = false

    @SerializedName("homepage_preference")
    var homepagePreference: String? = null

    var entitlements: HashSet<String>? = null
    @SerializedName("available_entitlements")
    var availableEntitlements: HashSet<String>? = null

    var state: String? = null

    @SerializedName("managed_by")
    var managedBy: String? = null

    @SerializedName("db365_moderator")
    var isDb365Moderator: Boolean = false

    @SerializedName("invite_code")
    var inviteCode: String? = null

    /**
     * The raw age text from JSON, exposed only through the userAge check.
     */
    @SerializedName("age")
    private var _age: String? = null

    @SerializedName("date_of_birth")
    var birthdate: String? = null

    var gender: String? = null
    /**
     * Typed as Any, so Gson stores whatever generic form the JSON has here, such as maps, lists,
     * strings or doubles; assignedCoach behaves the same.
     */
    var vida: Any? = null
    @SerializedName("assigned_coach")
    var assignedCoach: Any? = null

    var tokens: Map<String, String>? = null

    /**
     * Returns _age when it holds a whole number, otherwise null.
     */
    var userAge: String? = null
        get() = if (isNumeric(if (_age != null) _age!! else "")) {
            _age
        } else {
            null
        }

    var displayAge: String? = null
        get() = if (birthdate != null) {
            ageFromBirthdate
        } else {
            userAge
        }

    val isActiveWorkoutSubscriber: Boolean
        get() {
            // Unlike isActiveSubscriber, this ignores the raw active_subscriber flag and looks
            // only at entitlements.
            return if (entitlements != null && !entitlements!!.isEmpty()) {
                true
            } else false
        }

    /**
     * Age in whole years from the "yyyy-MM-dd" birthdate.
     */
    private val ageFromBirthdate: String
        get() {
            val convertFormat = SimpleDateFormat("yyyy-MM-dd")
            val now = Calendar.getInstance()
            val birthday = Calendar.getInstance()
            // parse throws ParseException when the text does not begin with a date in this
            // pattern, and the result uses the device's default time zone.
            birthday.time = convertFormat.parse(birthdate)

            // A birthday after the current instant aborts the calculation, so displayAge throws
            // for it.
            if (birthday.after(now)) {
                throw IllegalArgumentException("You don't exist yet")
            }

            val nowYear = now.get(Calendar.YEAR)
            val birthYear = birthday.get(Calendar.YEAR)
            val nowDayOfYear = now.get(Calendar.DAY_OF_YEAR)
            val birthDayOfYear = birthday.get(Calendar.DAY_OF_YEAR)
            val nowMonth = now.get(Calendar.MONTH)
            val birthMonth = birthday.get(Calendar.MONTH)
            val nowDayOfMonth = now.get(Calendar.DAY_OF_MONTH)
            val birthDayOfMonth = birthday.get(Calendar.DAY_OF_MONTH)

            var age = nowYear - birthYear
            // One year less while this year's birthday is still ahead
            if (birthDayOfYear - nowDayOfYear <= 3 && birthMonth <= nowMonth) {
                if (birthMonth == nowMonth && birthDayOfMonth > nowDayOfMonth) {
                    age--
                }
            } else {
                age--
            }

            return Integer.toString(age)
        }

    /**
     * Returns true only when Integer.parseInt accepts the text: an optional sign and digits within
     * Int range. Decimals, blanks and values that overflow give false.
     */
    fun isNumeric(input: String): Boolean {
        var nonNumberStatus = false

        try {
            Integer.parseInt(input)
            nonNumberStatus = true
        } catch (nfe: NumberFormatException) {
        }

        return nonNumberStatus
    }

    override fun toString(): String {
        // The string shows the raw activeSubscriber and _age fields rather than the derived views,
        // and it includes email and tokens.
        return "User(id=$id, email=$email, username=$username, isInTrial=$isInTrial, firstName=$firstName, lastName=$lastName, videoSessionsChannel=$videoSessionsChannel, activeSubscriber=$activeSubscriber, isCompletedSurvey=$isCompletedSurvey, isShowGettingStarted=$isShowGettingStarted, avatarUrls=$avatarUrls, currentTrackIds=$currentTrackIds, subscriptionEndsAt=$subscriptionEndsAt, weight=$weight, goalWeight=$goalWeight, fitnessLevel=$fitnessLevel, timezone=$timezone, isSubscribeToEmails=$isSubscribeToEmails, homepagePreference=$homepagePreference, entitlements=$entitlements, availableEntitlements=$availableEntitlements, state=$state, managedBy=$managedBy, isDb365Moderator=$isDb365Moderator, inviteCode=$inviteCode, _age=$_age, gender=$gender, vida=$vida, assignedCoach=$assignedCoach, tokens=$tokens, birthdate=$birthdate)"
    }

    companion object {

        val TOKEN_AUTHORIZATION_KEY = "authorization"
        val TOKEN_CHANNEL_KEY = "channel"
    }


}
