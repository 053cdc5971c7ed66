/*
 * Declares the app's REST endpoints as a Retrofit interface, where each method describes one HTTP
 * request and returns a Call that the caller must execute or enqueue. Paths start with a slash, so
 * Retrofit resolves them against the host root of whatever base URL the Retrofit instance was
 * built with. Several methods share a path and differ only in how the request is sent: a header, a
 * form body or a JSON body. Playback tracking for workout sessions and screenings posts the
 * current timecode as a form field to start, stop, update and complete endpoints.
 */
package com.torlavel.challenge.common.api;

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
import com.torlavel.challenge.common.model.WorkoutSession;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public interface TorlaVelAPI {

	/* User Account Endpoints */
	@POST("/api/v1/users")
	Call<User> createUser(@Body UserCreation user);

	/**
	 * Sends the caller's Authorization value with this one request; checkUser below hits the same
	 * path and adds no header of its own.
	 */
	@GET("/api/v1/users")
	Call<User> login(@Header("Authorization") String authorization);

	@GET("/api/v1/users")
	Call<User> checkUser();

	@GET("/api/v1/plans/available")
    Call<List<Plan>> getAvailableUpsellPlans();

	@GET("/api/v1/plans/braintree")
    Call<List<Plan>> getAvailableBraintreePlans();

	@GET("/api/v1/plans/amazon")
    Call<List<Plan>> getAvailableAmazonPlans();

	/**
	 * The id fills the path segment, and the JsonObject is sent as the body, so only the fields
	 * placed in it go to the server.
	 */
	@PUT("/api/v1/users/{id}")
	Call<User> updateUser(@Path("id") int id, @Body JsonObject entity);

	/* Social Account Endpoints */

	@POST("/api/v1/favorites/{workoutId}")
	Call<Void> addFavorite(@Path("workoutId") String workoutId);

	@DELETE("/api/v1/favorites/{workoutId}")
	Call<Void> removeFavorite(@Path("workoutId") String workoutId);

	/**
	 * The query string is fixed in the path; the response is decoded into a set of workout ID
	 * strings, so any duplicate IDs collapse into one.
	 */
	@GET("/api/v1/favorites?ids_only=true")
	Call<HashSet<String>> getFavorites();

	@POST("/api/v2/tracks/{id}/follow")
	Call<Void> followTrack(@Path("id") int trackId);

	@POST("/api/v2/tracks/{id}/unfollow")
	Call<Void> unfollowTrack(@Path("id") int trackId);

	/* Workout Video Endpoints */
	@GET("/api/v2/workouts")
	Call<List<Workout>> getWorkouts();

	@GET("/api/v1/workout_videos/{slug}/events")
	Call<List<VideoEvent>> getWorkoutVideoEvents(@Path("slug") String slug);

	/**
	 * The argument fills the {code} segment, and the two include flags are always sent with it.
	 */
	@GET("/api/v1/workouts/{code}?include_equipments=true&include_calorie_factors=true")
	Call<Workout> getWorkoutBySlug(@Path("code") String code);

	@GET("/api/v1/signed_urls/schedule/{key}")
	Call<HashMap<String, String>> getScheduleToken(@Path("key") String urlKey);

	@GET("/api/v2/menus/today")
	Call<ArrayList<HomeRow>> getHomePage();

	@GET("/api/v2/collections")
	Call<List<Collection>> getCollections();

	@GET("/api/v2/trainers?include_365=true")
	Call<List<Trainer>> getTrainers();

	@GET("/api/v1/tracks?use_codes=true")
	Call<List<Track>> getTracks();

	/* Subcription Endpoints */

	@GET("/api/v1/subscriptions/status")
	Call<SubscriptionStatus> getUserSubscriptionInfo();

	@DELETE("/api/v1/subscriptions/pause")
	Call<SubscriptionStatus> unpauseUser();

	/**
	 * Sends plan_id as a form field; submitTorlaVelPayment and verifyAmazonPurchase use the same
	 * PUT path but send a JSON body instead.
	 */
	@FormUrlEncoded
	@PUT("/api/v1/subscriptions")
	Call<SubscriptionStatus> upgradeSubscription(@Field("plan_id") int planId);

	@PUT("/api/v1/subscriptions")
	Call<SubscriptionStatus> submitTorlaVelPayment(@Body TorlaVelPayment torlaVelPayment);

	@PUT("/api/v1/subscriptions")
	Call<SubscriptionStatus> verifyAmazonPurchase(@Body AmazonPurchaseInfo info);

	/* Live Events Endpoints */
	@GET("/api/v1/episodes/schedule")
	Call<DB365Episodes> getDb365EpisodeInfo();

	@GET("/api/v1/episodes/best_of")
	Call<List<BestOf365Episode>> getBestOf365();

	/* Intake Survey Endpoints */
	@GET("/api/v1/surveys/intake")
	Call<IntakeResponse> getIntakeSurvey();

	@PUT("/api/v1/surveys/{surveyId}/submit")
	Call<IntakeResponse> submitSurvey(@Path("surveyId") String surveyId, @Body SurveyAnswers answers);

    /* Play in Action Endpoints */

	@GET("/api/v2/workouts/{workoutId}/timecode")
	Call<WorkoutSession> getWorkoutSession(@Path("workoutId") String workoutId);

	/**
	 * Start, update and stop use v2 session paths while complete uses v1; each sends the timecode
	 * as a form field, e.g. timecode=95.
	 */
	@FormUrlEncoded
	@PUT("/api/v2/workout_sessions/{id}/start")
	Call<Void> sendPlayWorkoutAction(@Path("id") String id, @Field("timecode") int timecode);

	@FormUrlEncoded
	@PUT("/api/v2/workout_sessions/{id}/update_timecode")
	Call<Void> updateWorkoutTimeCode(@Path("id") String id, @Field("timecode") int timecode);

	@FormUrlEncoded
	@PUT("/api/v2/workout_sessions/{id}/stop")
	Call<Void> sendStopWorkout(@Path("id") String id, @Field("timecode") int timecode);

	@FormUrlEncoded
	@PUT("/api/v1/workout_sessions/{id}/complete")
	Call<Void> completeWorkout(@Path("id") String id, @Field("timecode") int timecode);

	/* 365 in Action Endpoints */

	@FormUrlEncoded
	@PUT("/api/v1/screenings/{screeningId}/play")
	Call<Void> sendPlay365Action(@Path("screeningId") String screeningId, @Field("timecode") int timecode);

	/**
	 * Stop and update use paths ending in .json, while play and complete do not.
	 */
	@FormUrlEncoded
	@PUT("/api/v1/screenings/{screeningId}/stop.json")
	Call<Void> sendStop365(@Path("screeningId") String screeningId, @Field("timecode") int timecode);

	@FormUrlEncoded
	@PUT("/api/v1/screenings/{screeningId}/update_timecode.json")
	Call<Void> update365TimeCode(@Path("screeningId") String screeningId, @Field("timecode") int timecode);

	@FormUrlEncoded
	@PUT("/api/v1/screenings/{screeningId}/complete")
	Call<Void> sendComplete365(@Path("screeningId") String screeningId, @Field("timecode") int timecode);

	/* Events Endpoint */
	@POST("/api/v1/events")
	Call<Void> sendEvent(@Body TorlaVelEvent event);

	/**
	 * Each map entry is added to the URL as a query parameter, e.g. {"source":"home"} gives
	 * /api/v1/events?source=home.
	 */
	@POST("/api/v1/events")
	Call<Void> sendEvent(@Body TorlaVelEvent event, @QueryMap Map<String, String> additionalQueryParams);
	
	/**
	 * Posts to the same path as sendEvent, but the response is decoded as a plain Object rather
	 * than ignored as Void.
	 */
	@POST("/api/v1/events")
	Call<Object> submitFeedback(@Body TorlaVelEvent event);


	/* 365 fitness products endpoints */
	@GET("/rest/android/products")
	Call<RetrofitProductsWrapper> getProducts();

	@GET("/rest/android/users/client_token")
	Call<JsonObject> getBrainTreeClientToken();

	@GET("/api/v1/equipments")
	Call<List<Equipment>> getEquipment();

	@GET("/rest/android/skynet_register")
	Call<SkynetUrls> registerSkynet();
}
