/*
 * Holds the app's shared string keys, intent action names, timing values and REST endpoint
 * builders on one instance from `getInstance`, plus a static country-to-ISO map. Each URL method
 * joins `URL_SCHEME`, a host from `httpHostName` or `skynetApiHostFromBuild`, an API prefix and a
 * path at call time. Because these fields are public and not final, any change to them shows up in
 * every URL built afterwards. `CastUtils` reads the two Chromecast position keys from this
 * instance.
 */
package com.torlavel.challenge.common.utils;

import java.util.HashMap;

public class Constants {
    public final String TORLAVEL_COOKIE_IDENTIFIER = "_torlavel2_session_";

    /**
     * Filled by `createMap` while the class is initialized, before `mConstants` is created,
     * because static fields are set in the order they are declared.
     */
    public static final HashMap<String, String> BILLING_COUNTRIES_AND_ISO = createMap();

    /**
     * Created eagerly when the class loads, so `getInstance` returns the same object on every call
     * and needs no locking.
     */
    private static final Constants mConstants = new Constants();
    public static Constants getInstance() {
        return mConstants;
    }

    /**
     * Prepended to the host names below; since it is public and mutable, setting it changes every
     * host built after the change.
     */
    public String DO_BOX = "";

    public String URL_SCHEME = "https://";
    public String HTTP_REST_API_ANDROID = "/rest/android";
    public String HTTP_REST_API_AMAZON = "/rest/amazon";
    public String CLIENT_X_APP_NAME = "WOD-Android";
    /**
     * Copies the Android prefix when the instance is built. Later assignments to
     * `HTTP_REST_API_ANDROID` do not change this field, and assigning this field does not change
     * the Android prefix.
     */
    public String HTTP_REST_API = HTTP_REST_API_ANDROID;

    public String httpHostNameFromBuild() {
        if ("release".equalsIgnoreCase("NoHumanHair")) {
            return DO_BOX + "fitness-app.example";
        }
        return "fitness-app.example";
    }

    public String skynetApiHostFromBuild() {
        return DO_BOX + "stats.fitness-app.example";
    }

    /**
     * Every URL method that uses the main host goes through here, so a host change made in
     * `httpHostNameFromBuild` reaches all of them.
     */
    public String httpHostName() {
        return httpHostNameFromBuild();
    }

    public String httpTerms() {
        return URL_SCHEME + httpHostName() + "/terms";
    }

    public String httpPrivacy() {
        return URL_SCHEME + httpHostName() + "/privacy";
    }

    public String trackingEventUrl() {
        return URL_SCHEME + httpHostName() + HTTP_REST_API + "/client_events.json";
    }

    public String loginUrl() {
        return HTTP_REST_API + "/users.json";
    }

    public String registerSkynetUrl() {
        return URL_SCHEME + httpHostName() + HTTP_REST_API + "/skynet_register.json";
    }

    public String resetPasswordUrl() {
        return URL_SCHEME + httpHostName() + HTTP_REST_API + "/users/forgot_password.json";
    }

    /**
     * Uses the Android prefix directly rather than `HTTP_REST_API`, so reassigning `HTTP_REST_API`
     * leaves this URL unchanged.
     */
    public String getProductsUrl() {
        return URL_SCHEME + httpHostName() + HTTP_REST_API_ANDROID + "/products.json";
    }

    public String currentUrl() {
        return URL_SCHEME + httpHostName() + HTTP_REST_API + "/workout_videos/current.json";
    }

    /**
     * Always uses the Amazon prefix, whatever `HTTP_REST_API` holds.
     */
    public String verifyPurchaseUrl() {
        return URL_SCHEME + httpHostName() + HTTP_REST_API_AMAZON + "/receipts.json";
    }

    /**
     * The returned string keeps a literal "@" as a path segment; this method does not fill it.
     */
    public String userStatUrl() {
        return URL_SCHEME + httpHostName() + HTTP_REST_API + "/users/@/stats.json";
    }

    public String workoutChallengeEntryUrl() {
        return URL_SCHEME + httpHostName() + HTTP_REST_API + "/workout_challenge_entries.json";
    }

    /**
     * The query value is a literal "@" that this method does not replace.
     */
    public String workoutChallengeStatUrl() {
        return URL_SCHEME + httpHostName() + HTTP_REST_API + "/workout_challenge_entries/stats.json?workout_challenge_id=@";
    }

    /**
     * Declared final and built on the stats host from `skynetApiHostFromBuild`, so its host
     * includes `DO_BOX` and ignores `httpHostName`. The fitness level is fixed to advanced, and
     * the video code is a literal "@".
     */
    public final String workoutCaloriesUrl() {
        return URL_SCHEME + skynetApiHostFromBuild() + "/calories.json?workout_video_code=@&fitness_level=advanced";
    }

    public String getPlaylist() {
        return URL_SCHEME + httpHostName() + HTTP_REST_API + "/playlists.json";
    }

    public String playlistSelectAlternateUrl() {
        // The code parameter holds the literal text "@1", which this method does not replace.
        return URL_SCHEME + httpHostName() + HTTP_REST_API + "/playlists/select_alternate_video_and_return_playlist.json?code=@1";
    }

    public String scheduleUrl() {
        return URL_SCHEME + httpHostName() + "/schedule?embed=true";
    }

    /**
     * Key strings that act as lookup names. The string values, not the field names, are what
     * count, so changing a value stops lookups from finding entries stored under the old string.
     */
    public final String USER_KEY = "USER_KEY";
    public final String WIFI_DOWNLOAD_KEY = "WIFI_DOWNLOAD_KEY";
    public final String COOKIE_NAME = "COOKIE_NAME";
    public final String COOKIE_VALUE = "COOKIE_VALUE";
    public final String COOKIE_DOMAIN = "COOKIE_DOMAIN";
    public final String COOKIE_PATH = "COOKIE_PATH";
    public final String COOKIE_KEY = "cookie_key";

    public final String KEY_TODAYS_VIDEO = "KEY_TODAYS_VIDEO";
    public final String KEY_TODAYS_VIDEO_ID = "KEY_TODAYS_VIDEO_ID";
    public final String KEY_ALL_VIDEOS = "KEY_ALL_VIDEOS";
    /**
     * The key text differs from the field name ("KEY_SELECTED_VIDEO"), as it does for
     * `KEY_PROGRAM` and `KEY_ALL_TRACKS`.
     */
    public final String KEY_VIDEO = "KEY_SELECTED_VIDEO";
    public final String KEY_VIDEO_CODE = "KEY_VIDEO_CODE";
    public final String KEY_ALL_TRACKS = "KEY_ALL_TRACKS_V2";
    public final String KEY_ALL_COLLECTIONS = "KEY_ALL_COLLECTIONS";
    public final String KEY_FILTER_TRAINER_IDS = "key_filter_trainer_ids";
    public final String KEY_PROGRAM = "KEY_SELECTED_PROGRAM";
    public final String KEY_WORKOUT_ID = "key_workout_id";
    public final String KEY_WORKOUT_SLUG = "key_workout_slug";
    public final String KEY_IS_SECONDARY_OFFER = "key_is_secondary_offer";
    public final String KEY_ALL_EQUIPMENT = "KEY_ALL_EQUIPMENT";
    public final String KEY_STYLES = "key_styles";
    public final String KEY_AVAILABLE_PLANS = "key_available_plans";
    public final String KEY_ALL_TRAINERS = "KEY_ALL_TRAINERS";
    public final String KEY_ALL_TRAINERS_WITH_PIC = "KEY_ALL_TRAINERS_WITH_PIC";
    public final String KEY_FAVORITES = "KEY_FAVORITES";
    public final String KEY_BEST_OF_365 = "KEY_BEST_OF_365";
    public final String BEST_OF_EPISODE_KEY = "best_of_episode_key";
    public final String ENTITLEMENTS_KEY = "entitlements_key";
    public final String PROGRAM_KEY = "program_key";
    public final String WORKOUT_KEY = "workout_key";
    public final String WORKOUT_CODE_KEY = "workout_code_key";
    public final String WORKOUT_ID_KEY = "workout_id_key";
    public final String ORIGIN_KEY = "origin_key";
    public final String ORIGIN_IDENTIFIER_KEY = "origin_identifier_key";
    public final String COLLECTION_CODE_KEY = "collection_code_key";

    public final String SYNC_START_INTENT = "SYNC_START_INTENT";
    public final String SYNC_FINISH_INTENT = "SYNC_FINISH_INTENT";
    public final String SYNC_AUTH_ERROR_INTENT = "SYNC_AUTH_ERROR_INTENT";
    public final String SYNC_NO_NETWORK = "SYNC_NO_NETWORK";
    public final String KEY_LAST_SYNC_TIME = "KEY_LAST_SYNC_TIME";
    public final String KEY_START_ENTRY = "KEY_START_ENTRY";
    public final String KEY_VIDEO_EVENT = "KEY_VIDEO_EVENT";
    public final String KEY_SEEK_TIME = "KEY_SEEK_TIME";
    public final String KEY_CHALLENGE_STAT = "KEY_CHALLENGE_STAT";
    public final String KEY_CHALLENGE_STAT_TITLE = "KEY_CHALLENGE_STAT_TITLE";
    public final String KEY_SHOW_CHALLENGE_STAT = "KEY_SHOW_CHALLENGE_STAT";
    public final String KEY_SHOW_SIGNUP_TIMEOUT = "KEY_SHOW_SIGNUP_TIMEOUT";
    /**
     * Read and written by `CastUtils` to store the last cast position and URL as a pair.
     */
    public final String KEY_CHROMECAST_LAST_POSITION = "key_chromecast_last_position";
    public final String KEY_CHROMECAST_LAST_URL = "key_chromecast_last_url";


    public final float VOLUME_INCREMENT = 0.05f;

    public final String VIDEO_EVENT_TYPE_EXERCISE_SEGMENT = "exercise_segment";
    public final String VIDEO_EVENT_TYPE_STAT_REQUEST = "stat_request";
    public final String VIDEO_EVENT_TYPE_CHALLENGE = "challenge";
    public final String VIDEO_EVENT_TYPE_PROGRAM_CONTENT = "program_content";

    public final String TRIAL_MODE = "TRIAL_MODE";
    public final String URL = "url";
    /**
     * Holds the same text as `URL`, so both fields name the same entry in any map keyed by them.
     */
    public final String INTENT_PLAY_KEY_URL = "url";
    public final String AMAZON_IAP_SKU = "AMAZON_IAP_SKU";
    public final String AMAZON_IAP_USER = "AMAZON_IAP_USER";
    public final String AMAZON_IAP_PURCHASE_TOKEN = "AMAZON_IAP_PURCHASE_TOKEN";


    public final String KEY_VISIT_ID = "visit_id_key";
    public final String KEY_RATINGS_PROMPT_DISMISSED = "ratings_prompt_dismissed_key";
    public final String KEY_NUMBER_VIDEO_COMPLETIONS = "video_completion_key";


    /**
     * Neither timing value is final, and the ten-second value is a long while the one-second value
     * is an int.
     */
    public long TIME_TEN_SECONDS_IN_MILLI = 10000;
    public int TIME_ONE_SECOND_IN_MILLI = 1000;

    /**
     * Action names share the "com.torlavel.action." prefix and must each stay distinct so they can
     * be told apart.
     */
    public final String STARTFOREGROUND_ACTION = "com.torlavel.action.startforeground";
    public final String STOPFOREGROUND_ACTION = "com.torlavel.action.stopforeground";
    public final String PLAY_ACTION = "com.torlavel.action.play";
    public final String PAUSE_ACTION = "com.torlavel.action.pause";
    public final String FF_ACTION = "com.torlavel.action.ff";
    public final String RW_ACTION = "com.torlavel.action.rw";
    public final String DOWNLOAD_ACTION = "com.torlavel.action.download";
    public final String CANCEL_ACTION = "com.torlavel.action.cancel";
    public final int NOTIFICATION_ID = 101;

    /**
     * Maps three exact, case-sensitive country names to two-letter ISO codes; a lookup of any
     * other name, such as "united states", gets null from the `HashMap`.
     */
    private static HashMap<String, String> createMap() {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("Australia", "AU");
        result.put("Canada", "CA");
        result.put("United States", "US");
        return result;
    }
}
