package com.torlavel.challenge.common.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.torlavel.challenge.common.model.AmazonPurchaseInfo;
import com.torlavel.challenge.common.model.BestOf365Episode;
import com.torlavel.challenge.common.model.Collection;
import com.torlavel.challenge.common.model.DB365Episodes;
import com.torlavel.challenge.common.model.TorlaVelEvent;
import com.torlavel.challenge.common.model.TorlaVelPayment;
import com.torlavel.challenge.common.model.Equipment;
import com.torlavel.challenge.common.model.HomeRow;
import com.torlavel.challenge.common.model.IntakeResponse;
import com.torlavel.challenge.common.model.Plan;
import com.torlavel.challenge.common.model.RetrofitProductsWrapper;
import com.torlavel.challenge.common.model.SkynetUrls;
import com.torlavel.challenge.common.model.SubscriptionStatus;
import com.torlavel.challenge.common.model.SurveyAnswers;
import com.torlavel.challenge.common.model.Track;
import com.torlavel.challenge.common.model.Trainer;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.model.UserCreation;
import com.torlavel.challenge.common.model.VideoEvent;
import com.torlavel.challenge.common.model.Workout;
import com.torlavel.challenge.common.model.WorkoutChallengeEntry;
import com.torlavel.challenge.common.model.WorkoutSession;
import com.torlavel.challenge.common.retrofit.TorlaVelInterceptor;
import com.torlavel.challenge.common.retrofit.ReceivedCookieInterceptor;
import com.torlavel.challenge.common.utils.Constants;
import com.torlavel.challenge.common.utils.Utils;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Class responsible for interacting with the Daily Burn API
 */
public class TorlaVel {
    /**
     * The tag is used with Log.e in the Amazon purchase methods.
     */
    public static final String TAG = TorlaVel.class.getSimpleName();

    /**
     * One Retrofit instance is shared by every call in this class. It stays null until
     * getRetrofitInstance or buildRetrofitInstance first runs.
     */
    private static Retrofit mRetrofit;

    /**
     * Logs in to TorlaVel using the given credentials and persists the user on success
     *
     * @param context  Application context
     * @param email    Users registered email
     * @param password Users password
     * @return a Response that contains the User and header associated with successful authentication
     */
    public static Response<User> login(@NonNull Context context, @NonNull String email, @NonNull String password) {
        try {
            final TorlaVelAPI api = getRetrofitInstance(context).create(TorlaVelAPI.class);
            // The Basic credentials go only into this login request. Later requests rely on
            // whatever the interceptors attach.
            Call<User> call = api.login(generateCredentialsHeader(email, password));
            // execute() blocks the calling thread. Android rejects network I/O on the main thread,
            // so every method here that calls execute() must run on a background thread.
            Response<User> response = call.execute();
            // Only a 2xx response persists the user. An error response is still returned below so
            // the caller can read its code. Null means the request never completed.
            if (response.isSuccessful()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The user is stored before the response is returned, so code that runs after
                // login can read the persisted user.
                Utils.INSTANCE.persistUser(prefs, response.body());
            }
            return response;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Check the status of the given user against the TorlaVel service
     *
     * @param context Application context
     * @return Response containing the User and/or Response code addressing the given users status
     */
    public static Response<User> checkUserStatus(@NonNull Context context) {
        try {
            // Null means the request could not be completed, for example on a network failure.
            // HTTP error statuses still come back as a Response, so check isSuccessful().
            return getRetrofitInstance(context).create(TorlaVelAPI.class).checkUser().execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Creates a new user from the given payload and persists the user on success
     *
     * @param context Application context
     * @param user    The UserCreation payload
     * @return Response containing the User and or Response code addressing the success of creating the new user
     */
    public static Response<User> createUser(@NonNull Context context, @NonNull UserCreation user) {
        try {
            // Unlike login, this catches every Exception. A runtime failure while sending, parsing
            // or persisting also ends in a null return, not a thrown error.
            Response<User> response = getRetrofitInstance(context).create(TorlaVelAPI.class).createUser(user).execute();
            if (response.isSuccessful()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                Utils.INSTANCE.persistUser(prefs, response.body());
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Updates the user with the new parameters provided in the jsonPayload
     *
     * @param context     Application context
     * @param jsonPayload the new parameters the user will be updated with.
     * @return a User object containing the new results
     */
    public static Response<User> updateUser(@NonNull Context context, @NonNull JsonObject jsonPayload) {
        try {
            // This requires a user to be stored already; its id goes into the request path. Only
            // IOException is caught, so any other failure propagates to the caller.
            User user = Utils.INSTANCE.getUser(context);
            return getRetrofitInstance(context).create(TorlaVelAPI.class).updateUser(user.getId(), jsonPayload).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Check the status of the given user against the TorlaVel service
     *
     * @param context  Application context
     * @param callback Callback for the server response
     */
    public static void checkUserStatusAsync(@NonNull Context context, @NonNull Callback<User> callback) {
        // The callback runs on Retrofit's callback executor. On Android that is the main thread by
        // default, so it must not block.
        getRetrofitInstance(context).create(TorlaVelAPI.class).checkUser().enqueue(callback);
    }


    /**
     * Send user feedback to TorlaVel
     *
     * @param context Application context
     * @param message the message body to sent to DB feedback
     * @return Response check response.isSuccessful() to determine if the feedback was sent and recieved successfully
     */
    public static Response sendUserFeedback(@NonNull Context context, @NonNull String message) {
        try {
            TorlaVelAPI api = getRetrofitInstance(context).create(TorlaVelAPI.class);
            // The server reads the feedback text under the key "comments", inside an event named
            // "feedback_provided".
            HashMap<String, String> feedbackMap = new HashMap<>();
            feedbackMap.put("comments", message);
            TorlaVelEvent feedBackEvent = new TorlaVelEvent("feedback_provided", feedbackMap);
            return api.submitFeedback(feedBackEvent).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends Torlavel event by creating an instance of this API. First tries to send event with given metadata.
     * If metadata is null, this method sends the event without metadata
     *
     * @param context  Application context
     * @param event    the TorlaVelEvent to send
     * @param metadata Metadata to send with event
     * @return Response object
     */
    public static Response sendEvent(@NonNull Context context, @NonNull TorlaVelEvent event, @Nullable Map<String, String> metadata) {
        try {
            TorlaVelAPI api = getRetrofitInstance(context).create(TorlaVelAPI.class);
            // Only null selects the overload without metadata. An empty map still goes through the
            // metadata overload.
            if (metadata != null) {
                return api.sendEvent(event, metadata).execute();
            } else {
                return api.sendEvent(event).execute();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gets urls used by TorlaVel's skynet service
     *
     * @param context Application context
     * @return Response object
     */
    public static Response<SkynetUrls> registerSkynet(@NonNull Context context) {
        try {
            return getRetrofitInstance(context).create(TorlaVelAPI.class).registerSkynet().execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get DB365 episode info
     *
     * @param context Application context
     * @return Response object
     */
    public static Response<DB365Episodes> getDB365EpisodeInfo(@NonNull Context context) {
        try {
            return getRetrofitInstance(context).create(TorlaVelAPI.class).getDb365EpisodeInfo().execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This is the asynchronous form of the overload above and sends the same request.
     */
    public static void getDB365EpisodeInfo(@NonNull Context context, @NonNull Callback<DB365Episodes> callback) {
        getRetrofitInstance(context).create(TorlaVelAPI.class).getDb365EpisodeInfo().enqueue(callback);
    }

    /**
     * Get the best of DB365 episodes
     *
     * @param context Application context
     * @return Response object contining a list of BestOfEpisodes
     */
    public static Response<List<BestOf365Episode>> getBestOfDB365Episodes(@NonNull Context context) {
        try {
            return getRetrofitInstance(context).create(TorlaVelAPI.class).getBestOf365().execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get the braintree client token
     *
     * @param context Application context
     * @return a response containing a client token as a JsonObject
     */
    public static Response<JsonObject> getBrainTreeClientToken(@NonNull Context context) {
        try {
            return getRetrofitInstance(context).create(TorlaVelAPI.class).getBrainTreeClientToken().execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gets available upsell subscription plans from Daily Burn
     *
     * @param context Application context
     * @return Response object containing the response from the server, contains a list of available plans to which a user can upsell
     */
    public static Response<List<Plan>> getAvailablePlans(@NonNull Context context) {
        try {
            return getRetrofitInstance(context).create(TorlaVelAPI.class).getAvailableUpsellPlans().execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gets available upsell subscription plans from Daily Burn
     *
     * @param context  Application context
     * @param callback callback for the server response
     */
    public static void getAvailablePlans(@NonNull Context context, @NonNull Callback callback) {
        getRetrofitInstance(context).create(TorlaVelAPI.class).getAvailableUpsellPlans().enqueue(callback);
    }

    /**
     * Fetches all the available braintree plans that can be upsold to  from Daily Burn
     *
     * @param context Application context
     * @return Response object containing the response from the server, contains a list of available plans to which a user can braintree upsell
     */
    public static Response<List<Plan>> getBraintreePlans(@NonNull Context context) {
        try {
            return getRetrofitInstance(context).create(TorlaVelAPI.class).getAvailableBraintreePlans().execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches all the available braintree plans that can be upsold to  from Daily Burn
     *
     * @param context  Application context
     * @param callback callback for the server response
     */
    public static void getBraintreePlans(@NonNull Context context, @NonNull Callback callback) {
        getRetrofitInstance(context).create(TorlaVelAPI.class).getAvailableBraintreePlans().enqueue(callback);
    }

    /**
     * Fetches all the available Amazon plans that can be upsold to  from Daily Burn
     *
     * @param context Application context
     * @return Response object containing the response from the server, contains a list of available plans to which a user can amazon upsell
     */
    public static Response<List<Plan>> getAmazonPlans(@NonNull Context context) {
        try {
            return getRetrofitInstance(context).create(TorlaVelAPI.class).getAvailableAmazonPlans().execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches all the available Amazon plans that can be upsold to  from Daily Burn
     *
     * @param context  Application context
     * @param callback callback for the server response
     */
    public static void getAmazonPlans(@NonNull Context context, @NonNull Callback callback) {
        getRetrofitInstance(context).create(TorlaVelAPI.class).getAvailableAmazonPlans().enqueue(callback);
    }

    /**
     * Unpauses a paused user.
     *
     * @param context  Application context
     * @param callback Callback for the server response
     */
    public static void unpauseUser(@NonNull Context context, @NonNull Callback<SubscriptionStatus> callback) {
        TorlaVelAPI api = getRetrofitInstance(context).create(TorlaVelAPI.class);
        api.unpauseUser().enqueue(callback);
    }

    /**
     * Fetches intake survey questions from TorlaVel
     *
     * @param context  Application context
     * @param callback callback for the server resopnse
     */
    public static void getIntakeSurvey(@NonNull Context context, @NonNull Callback<IntakeResponse> callback) {
        getRetrofitInstance(context).create(TorlaVelAPI.class).getIntakeSurvey().enqueue(callback);
    }

    /**
     * Submits the users answers to the intake survey to the server
     *
     * @param context       Application context
     * @param callback      callback for the server resopnse
     * @param intakeSurveyId id for the intake survey
     * @param surveyAnswers answers to the survey questions
     */
    public static void submitIntakeSurvey(@NonNull Context context,
                                          @NonNull Callback<IntakeResponse> callback,
                                          @NonNull String intakeSurveyId,
                                          @NonNull SurveyAnswers surveyAnswers) {
        getRetrofitInstance(context).create(TorlaVelAPI.class).submitSurvey(intakeSurveyId, surveyAnswers).enqueue(callback);
    }


    /**
     * Gets users user subcription info.
     *
     * @param context  Application context
     * @param callback Callback for the server response
     */
    public static void getUserSubscriptionInfo(@NonNull Context context, @NonNull Callback<SubscriptionStatus> callback) {
        TorlaVelAPI api = getRetrofitInstance(context).create(TorlaVelAPI.class);
        api.getUserSubscriptionInfo().enqueue(callback);
    }

    /**
     * Switches the given users plan to a new givne plan. May upgrade or downgrade, depending on the given planId
     *
     * @param context  Application context
     * @param planId   id of the plan to switch to
     * @param callback Callback for the server response
     */
    public static void upgradeSubscription(@NonNull Context context, int planId, @NonNull Callback<SubscriptionStatus> callback) {
        TorlaVelAPI api = getRetrofitInstance(context).create(TorlaVelAPI.class);
        api.upgradeSubscription(planId).enqueue(callback);
    }

    /**
     * Get home content for Daily Burn home view.
     *
     * @param context Application context
     * @return Call object that can be enqueued for a background call or executed
     */
    public static Call<ArrayList<HomeRow>> getHomeContent(@NonNull Context context) {
        // The returned Call is not started. A Retrofit Call can be executed or enqueued only once;
        // use clone() to send the same request again.
        return getRetrofitInstance(context).create(TorlaVelAPI.class).getHomePage();
    }

    /**
     * Submits a TorlaVelPayment to the server to get registered.
     *
     * @param context          Application context
     * @param torlaVelPayment the payment to submit
     * @return Response containing the SubscriptionStatus returned by the server
     */
    public static Response<SubscriptionStatus> submitTorlaVelPayment(@NonNull Context context,
                                                                      @NonNull TorlaVelPayment torlaVelPayment) {
        try {
            // Null means the payment request could not be completed. A rejected payment comes back
            // as a non-successful Response.
            return getRetrofitInstance(context).create(TorlaVelAPI.class).submitTorlaVelPayment(torlaVelPayment)
                    .execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Gets all available products from TorlaVel.
     *
     * @return a Response containing a RetrofitProductsWrapper with the available products
     */
    public static Response<RetrofitProductsWrapper> getProducts(@NonNull Context context) {
        // Creating the API is not guarded by the try. Only IOException from execute() is turned
        // into null.
        TorlaVelAPI api = getRetrofitInstance(context).create(TorlaVelAPI.class);
        try {
            return api.getProducts().execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gets Workout Calories for the specified workout.
     *
     * @param context Application context
     * @return a TorlaVelResponse with a JSONObject converted as string in it.
     */
    public static TorlaVelResponse getWorkoutCalories(@NonNull Context context, @NonNull Workout workout) {
        TorlaVelResponse res = null;
        try {
            String url = Constants.getInstance().workoutCaloriesUrl();
            // Every '@' in the URL template is replaced with the workout code. For example, a
            // template ".../workouts/@/calories" with code 12 becomes ".../workouts/12/calories".
            url = url.replace("@", workout.getCode() + "");
            res = BlockingRestClient.doGet(context, url);
        } catch (IOException e) {
            Log.e(TAG, "getWorkoutCalories: ", e);
        }
        return res;
    }

    /**
     * Verifies the given Amazon purchase with TorlaVel service
     *
     * @return a Response containing the resulting SubscriptionStatus
     */
    public static Response<SubscriptionStatus> verifiyAmazonPurchase(
            @NonNull Context context, @NonNull String receiptId, @NonNull String userId, @NonNull String amazonId) {
        try {
            // The constructor takes receiptId, amazonId, userId, which is not the parameter order
            // of this method. Keep the arguments in this order when editing.
            AmazonPurchaseInfo purchaseInfo = new AmazonPurchaseInfo(receiptId, amazonId, userId);
            TorlaVelAPI api = getRetrofitInstance(context).create(TorlaVelAPI.class);
            Response<SubscriptionStatus> res = api.verifyAmazonPurchase(purchaseInfo).execute();
            return res;
        } catch (IOException e) {
            // This logs through Log.e as well as printing the stack trace, then returns null.
            Log.e(TAG, "verifyAmazonPurchase: ", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replays given purchase with TorlaVel service
     *
     * @param context
     * @param receiptId
     * @param userId
     * @param amazonId
     */
    public static Response<SubscriptionStatus> replayAmazonPurchase(@NonNull Context context,
                                                                    @NonNull String receiptId,
                                                                    @NonNull String userId,
                                                                    @NonNull String amazonId) {
        try {
            // The argument order matches verifiyAmazonPurchase: receiptId, amazonId, userId.
            AmazonPurchaseInfo purchaseInfo = new AmazonPurchaseInfo(receiptId, amazonId, userId);
            TorlaVelAPI api = getRetrofitInstance(context).create(TorlaVelAPI.class);
            Response<SubscriptionStatus> res = api.verifyAmazonPurchase(purchaseInfo).execute();
            return res;
        } catch (IOException e) {
            Log.e(TAG, "replayAmazonPurchase: ", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get the list of equipment
     *
     * @param context
     */
    public static Response<List<Equipment>> getEquipment(@NonNull Context context) {
        // The response starts as null and stays null if the request fails with an IOException.
        Response<List<Equipment>> equipmentResponse = null;
        try {
            equipmentResponse = getRetrofitInstance(context).create(TorlaVelAPI.class).getEquipment().execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return equipmentResponse;
    }

    /**
     * This is the asynchronous form of getEquipment and sends the same request.
     */
    public static void getEquipment(@NonNull Context context, @NonNull Callback callback) {
        getRetrofitInstance(context).create(TorlaVelAPI.class).getEquipment().enqueue(callback);
    }

    /**
     * Gets a list of VideoEvents for a given workout.
     *
     * @param context
     * @param workoutId
     */
    public static Response<List<VideoEvent>> getVideoEvents(@NonNull Context context, @NonNull String workoutId) {
        // The API is created outside the try, so only the request itself is guarded.
        TorlaVelAPI api = getRetrofitInstance(context).create(TorlaVelAPI.class);
        try {
            return api.getWorkoutVideoEvents(workoutId).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gets a list of VideoEvents for a given workout.
     *
     * @param context
     * @param workoutId
     * @param callback
     */
    public static void getVideoEventsAsync(@NonNull Context context, @NonNull String workoutId, @NonNull Callback<List<VideoEvent>> callback) {
        TorlaVelAPI api = getRetrofitInstance(context).create(TorlaVelAPI.class);
        api.getWorkoutVideoEvents(workoutId).enqueue(callback);
    }

    /**
     * Gets information about a students current session within a given workout
     *
     * @param context
     * @param workoutId
     * @param callback
     */
    public static void getWorkoutSession(@NonNull Context context, @NonNull String workoutId, @NonNull Callback<WorkoutSession> callback) {
        TorlaVelAPI api = getRetrofitInstance(context).create(TorlaVelAPI.class);
        api.getWorkoutSession(workoutId).enqueue(callback);
    }


    /**
     * Gets Music Workout Stats.
     *
     * @param context Application context
     * @return a TorlaVelResponse if data could be parsed returns a UserStat object
     */
    public static TorlaVelResponse getUserStat(@NonNull Context context, int userId) {
        TorlaVelResponse res = null;
        try {
            String url = Constants.getInstance().userStatUrl();
            // Every '@' in the template is replaced with the numeric user id. For example, userId
            // 42 turns ".../users/@/stats" into ".../users/42/stats".
            url = url.replace("@", userId + "");

            res = BlockingRestClient.doGet(context, url);
            // An empty or null body leaves the data unset. If the parser throws, res is still
            // returned with its raw string but no parsed data, because res was assigned before
            // parsing.
            if (!TextUtils.isEmpty(res.getStrData())) {
                res.setData(Utils.INSTANCE.parseUserStatJson(res.getStrData()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Adds a Workout Challenge Entry.
     *
     * @param context Application context
     * @return the TorlaVelResponse from the server
     */
    public static TorlaVelResponse addWorkoutChallengeEntry(@NonNull Context context, WorkoutChallengeEntry entry) {
        TorlaVelResponse res = null;
        JSONObject postJson;
        try {
            // A null entry, or a failure building its JSON, is caught below, and the method
            // returns null without sending anything.
            postJson = entry.toJsonObject();
            String url = Constants.getInstance().workoutChallengeEntryUrl();
            // The body is the entry's JSON serialised to a string.
            res = BlockingRestClient.doPost(context, url, postJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The timecode is passed to the API unchanged. Null is returned only when the request could
     * not be completed.
     */
    public static Response playDB365Video(@NonNull Context context, @NonNull String episodeId, int timecode) {
        try {
            TorlaVelAPI api = getRetrofitInstance(context).create(TorlaVelAPI.class);
            return api.sendPlay365Action(episodeId, timecode).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This is the workout counterpart of playDB365Video and is keyed by workout code, not episode
     * id.
     */
    public static Response playWorkoutAction(@NonNull Context context, @NonNull String workoutCode, int timecode) {
        try {
            TorlaVelAPI api = getRetrofitInstance(context).create(TorlaVelAPI.class);
            return api.sendPlayWorkoutAction(workoutCode, timecode).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Select a given alternate video, and return it in the playlist for the app to start playing.
     *
     * @param context
     * @param designatedVideoId
     */
    public static TorlaVelResponse selectAlternateVideoAndReturnPlaylist(@NonNull Context context, @NonNull String designatedVideoId) {
        TorlaVelResponse res = null;
        try {
            String url = Constants.getInstance().playlistSelectAlternateUrl();
            // Only the two-character token "@1" is replaced, not a bare '@'. Every occurrence is
            // replaced with the video id.
            url = url.replace("@1", designatedVideoId + "");
            // The POST is sent with a null body; the video id travels only in the URL.
            res = BlockingRestClient.doPost(context, url, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }


    /**
     * The same contract as playDB365Video applies, for a stop action.
     */
    public static Response stopDB365Video(@NonNull Context context, @NonNull String episodeId, int timecode) {
        try {
            TorlaVelAPI api = getRetrofitInstance(context).create(TorlaVelAPI.class);
            return api.sendStop365(episodeId, timecode).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static Response stopWorkout(@NonNull Context context, @NonNull String workoutCode, int timecode) {
        try {
            TorlaVelAPI api = getRetrofitInstance(context).create(TorlaVelAPI.class);
            return api.sendStopWorkout(workoutCode, timecode).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The same contract as playDB365Video applies, for a completion action.
     */
    public static Response completeDB365Video(@NonNull Context context, @NonNull String episodeId, int timecode) {
        try {
            TorlaVelAPI api = getRetrofitInstance(context).create(TorlaVelAPI.class);
            return api.sendComplete365(episodeId, timecode).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static Response completeWorkout(@NonNull Context context, @NonNull String workoutCode, int timecode) {
        try {
            TorlaVelAPI api = getRetrofitInstance(context).create(TorlaVelAPI.class);
            return api.completeWorkout(workoutCode, timecode).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The same contract as playDB365Video applies, for a timecode update. The value is sent as
     * given.
     */
    public static Response updateDB365Timecode(@NonNull Context context, @NonNull String episodeId, int timeCode) {
        try {
            TorlaVelAPI api = getRetrofitInstance(context).create(TorlaVelAPI.class);
            return api.update365TimeCode(episodeId, timeCode).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Response updateWorkoutTimecode(@NonNull Context context, @NonNull String workoutCode, int timeCode) {
        try {
            TorlaVelAPI api = getRetrofitInstance(context).create(TorlaVelAPI.class);
            return api.updateWorkoutTimeCode(workoutCode, timeCode).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Gets Workout Challenge Stats.
     *
     * @param context Application context
     * @return a TorlaVelResponse if data could be parsed returns a Workout Challenge stat object
     */
    public static TorlaVelResponse getWorkoutChallengeStat(@NonNull Context context, int userId) {
        TorlaVelResponse res = null;
        try {
            String url = Constants.getInstance().workoutChallengeStatUrl();
            // Every '@' in the stats template is replaced with the user id, as in getUserStat.
            url = url.replace("@", userId + "");

            res = BlockingRestClient.doGet(context, url);
            // The same rule as getUserStat applies: the raw string is always kept, and data is set
            // only when parsing succeeds.
            if (!TextUtils.isEmpty(res.getStrData())) {
                res.setData(Utils.INSTANCE.parseWorkoutChallengeStatJson(res.getStrData()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }


    /**
     * Get the list of all available workouts, enqueues callback for asynch callbacks
     *
     * @param context
     * @param callback Callback to perform upon response
     */
    public static void getWorkouts(@NonNull Context context, @NonNull Callback callback) {
        getRetrofitInstance(context).create(TorlaVelAPI.class)
                .getWorkouts().enqueue(callback);
    }

    /**
     * Get a workout by its unique identifier
     *
     * @param context
     * @return Call object for the workout that can be enqueued or executed
     */
    public static Call<Workout> getWorkoutBySlug(@NonNull Context context, @NonNull String slug) {
        // The same single-use rule for Call applies: clone() before reusing the Call.
        return getRetrofitInstance(context).create(TorlaVelAPI.class)
                .getWorkoutBySlug(slug);
    }

    /**
     * Gets all the available Tracks. Enqueues given callback for asynch callbacks.
     *
     * @param context  Application context
     * @param callback Callback to perform upon response
     */
    public static void getTracks(@NonNull Context context, @NonNull Callback callback) {
        getRetrofitInstance(context).create(TorlaVelAPI.class)
                .getTracks().enqueue(callback);

    }

    /**
     * Gets all the available Collections. Enqueues given callback for asynch callbacks.
     *
     * @param context  Application context
     * @param callback Callback to perform upon response
     */
    public static void getCollections(@NonNull Context context, @NonNull Callback callback) {
        getRetrofitInstance(context).create(TorlaVelAPI.class)
                .getCollections().enqueue(callback);
    }

    /**
     * Gets all the available Tracks.
     *
     * @param context Application context
     */

    public static Response<List<Track>> getTracks(
            @NonNull Context context) {
        try {
            return getRetrofitInstance(context).create(TorlaVelAPI.class).getTracks()
                    .execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gets all the available Trainers. Enqueues given callback for asynch callbacks.
     *
     * @param context  Application context
     * @param callback Callback to perform upon response
     */
    public static void getTrainers(@NonNull Context context, @NonNull Callback callback) {
        getRetrofitInstance(context).create(TorlaVelAPI.class)
                .getTrainers().enqueue(callback);
    }

    /**
     * Gets all the available Trainers.
     *
     * @param context Application context
     */
    public static Response<List<Trainer>> getTrainers(@NonNull Context context) {
        try {
            return getRetrofitInstance(context).create(TorlaVelAPI.class).getTrainers()
                    .execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Follows the given track for the authenticated user, enqueues callback for asynch callbacks
     *
     * @param context  Application context
     * @param trackId  The unique ID of the track to follow
     * @param callback Callback to perform upon response
     */
    public static void followTrack(@NonNull Context context, int trackId, @NonNull Callback<Void> callback) {
        // Success or failure is reported only through the callback; the response has no body.
        getRetrofitInstance(context).create(TorlaVelAPI.class)
                .followTrack(trackId).enqueue(callback);
    }

    /**
     * Unfollows the given track for the authenticated user, enqueues callback for asynch callbacks
     *
     * @param context  Application context
     * @param trackId  The unique ID of the track to unfollow
     * @param callback Callback to perform upon response
     */
    public static void unfollowTrack(@NonNull Context context, int trackId, @NonNull Callback<Void> callback) {
        // Success or failure is reported only through the callback; the response has no body.
        getRetrofitInstance(context).create(TorlaVelAPI.class)
                .unfollowTrack(trackId).enqueue(callback);
    }

    /**
     * Gets the list of Favorite workoutids  for the authenticated user, enqueues callback for asynch callbacks
     *
     * @param context  Application context
     * @param callback Callback to perform upon response
     */
    public static void getFavorites(@NonNull Context context, @NonNull Callback<HashSet<String>> callback) {
        getRetrofitInstance(context).create(TorlaVelAPI.class).getFavorites().enqueue(callback);
    }

    /**
     * Gets the list of Favorite workoutids  for the authenticated user
     *
     * @param context Application context
     * @return Response object.
     */
    public static Response<HashSet<String>> getFavorites(@NonNull Context context) {
        try {
            return getRetrofitInstance(context).create(TorlaVelAPI.class).getFavorites()
                    .execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gets the list of Favorite workoutids  for the authenticated user, enqueues callback for asynch callbacks
     *
     * @param context  Application context
     * @param callback Callback to perform upon response
     */
    public static void getFavoritesAsync(@NonNull Context context, @NonNull Callback<HashSet<String>> callback) {
        // This sends the same request as getFavorites(context, callback).
        getRetrofitInstance(context).create(TorlaVelAPI.class).getFavorites().enqueue(callback);
    }


    /**
     * Favorites the given workout for the authenticated user, enqueues callback for asynch callbacks
     *
     * @param context   Application context
     * @param workoutId the workoutId to add
     * @param callback  Callback to perform upon response
     */
    public static void addFavorite(@NonNull Context context, @NonNull String workoutId, @NonNull Callback<Void> callback) {
        // Success or failure is reported only through the callback; the response has no body.
        getRetrofitInstance(context).create(TorlaVelAPI.class)
                .addFavorite(workoutId).enqueue(callback);
    }

    /**
     * Removes the given workout from the authenticated users favorites, enqueues callback for asynch callbacks
     *
     * @param context   Application context
     * @param workoutId the workoutId to remove
     * @param callback  Callback to perform upon response
     */
    public static void removeFavorite(@NonNull Context context, @NonNull String workoutId, @NonNull Callback<Void> callback) {
        // Success or failure is reported only through the callback; the response has no body.
        getRetrofitInstance(context).create(TorlaVelAPI.class)
                .removeFavorite(workoutId).enqueue(callback);
    }


    /**
     * Gets the schedule token for the given schedule id from TorlaVel, enqueues callback for asynch callbacks
     *
     * @param context    Application context
     * @param scheduleId the id of the schedule
     * @param callback   Callback to perform upon response
     */
    public static void getScheduleUrl(@NonNull Context context, @NonNull String scheduleId, @NonNull Callback<HashMap<String, String>> callback) {
        // The callback receives the server's response as a string map.
        getRetrofitInstance(context).create(TorlaVelAPI.class)
                .getScheduleToken(scheduleId).enqueue(callback);
    }

    /**
     * Sends an HTTP POST request to Account Service's password reset endpoints for the given email address.
     *
     * @param context API context.
     * @param email   The email address that is used to identify the account for which the password reset
     *                must be sent.
     * @return Response object.
     */
    public static TorlaVelResponse resetPassword(@NonNull Context context, @NonNull String email) {
        TorlaVelResponse resp = null;
        JSONObject postJson;
        try {
            postJson = new JSONObject();
            // JSONObject.put can throw JSONException, which the catch for Exception handles.
            // Either failure returns null.
            postJson.put("email", email);
            resp = BlockingRestClient.doPost(
                    context, Constants.getInstance().resetPasswordUrl(), postJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Gets the playlist from TorlaVel. Passing 0 for experiment gets the default playlist.
     *
     * @param context    API context.
     * @param experiment the Id of the experiment to be used.
     * @return Response object.
     */
    public static TorlaVelResponse getPlaylist(@NonNull Context context, int experiment) {
        TorlaVelResponse res = null;
        try {
            String url = Constants.getInstance().getPlaylist();
            // An experiment of 0 means the default playlist, so no query string is added. Any
            // other value, including a negative one, is appended. For example, 7 gives url +
            // "?id=7". This assumes the template has no query string of its own.
            if (experiment != 0) url += "?id=" + experiment;
            res = BlockingRestClient.doGet(context, url);
            if (!TextUtils.isEmpty(res.getStrData())) {
                // If parsing fails, res is still returned with its raw string and no parsed data.
                res.setData(Utils.INSTANCE.parsePlaylistJson(res.getStrData()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * This builds an HTTP Basic value. For example, "user" and "pass" join to "user:pass", which
     * encodes to "Basic dXNlcjpwYXNz". UTF-8 is fixed so that non-ASCII passwords encode the same
     * way on every device.
     */
    private static String generateCredentialsHeader(String email, String password) throws UnsupportedEncodingException {
        String credentials = email + ":" + password;
        // UnsupportedEncodingException is a subclass of IOException, so a failure here is caught
        // in login and also turns into a null return.
        byte[] bin = credentials.getBytes("UTF-8");
        // NO_WRAP is required because Android's default Base64 flags add a trailing newline, and a
        // newline inside a header value breaks the request.
        String base64 = Base64.encodeToString(bin, Base64.NO_WRAP);
        return ("Basic " + base64);
    }


    /**
     * The shared Retrofit instance is built only on the first call. Later calls ignore the context
     * they pass, so every request uses the interceptors and base URL chosen then. Because the
     * builder keeps only the application context, a first caller that passes an Activity is not
     * held on to.
     */
    public static Retrofit getRetrofitInstance(Context ctx) {
        if (mRetrofit == null) {
            buildRetrofitInstance(ctx);
        }

        return mRetrofit;
    }

    /**
     * Calling this again replaces the shared instance. Requests made after that use the new
     * client. Calls created before it keep the client they were built with.
     */
    public static void buildRetrofitInstance(@NonNull Context context) {
        // Both interceptors get the application context, so the long-lived client never holds an
        // Activity. OkHttp runs application interceptors in the order they are added, so
        // TorlaVelInterceptor sees each request before ReceivedCookieInterceptor does.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new TorlaVelInterceptor(context.getApplicationContext()))
                .addInterceptor(new ReceivedCookieInterceptor(context.getApplicationContext()))
                .connectTimeout(240, TimeUnit.SECONDS)
                .readTimeout(240, TimeUnit.SECONDS)
                .build();

        // The base URL is read from Constants only here. Changing the scheme or host in Constants
        // has no effect on Retrofit calls until buildRetrofitInstance runs again.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(Constants.getInstance().URL_SCHEME + Constants.getInstance().httpHostName())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks run on the main thread, as Retrofit does by itself on an Android VM.
                .callbackExecutor(command -> new android.os.Handler(android.os.Looper.getMainLooper()).post(command))
                .build();
    }
}
