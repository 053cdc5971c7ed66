/*
 * Fetches playlist and video-event data for the workout passed in the "video" extra (Gson JSON),
 * running each request on the IntentService worker thread. With no network it posts only a
 * NoNetworkEvent. For an active subscriber it first asks the API to select an alternate video and
 * posts the returned playlist. It then fetches video events by the workout's subtype id, whether
 * or not the user subscribes. Results reach the bus through sendOtto, which relies on the Handler
 * built in onCreate on the main thread.
 */
package com.torlavel.challenge.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.api.TorlaVelResponse;
import com.torlavel.challenge.common.model.Playlist;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.model.VideoEvent;
import com.torlavel.challenge.common.model.VideoSession;
import com.torlavel.challenge.common.model.Workout;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.NoNetworkEvent;
import com.torlavel.challenge.common.otto.PlaylistEvent;
import com.torlavel.challenge.common.otto.VideoEventsErrorEvent;
import com.torlavel.challenge.common.otto.VideoEventsEvent;
import com.torlavel.challenge.common.utils.Utils;
import com.google.gson.Gson;

import java.util.List;

import retrofit2.Response;

public class SelectAlternatePlaylistAndGetEventsService extends IntentService {

	private static final String TAG =SelectAlternatePlaylistAndGetEventsService.class.getSimpleName();
	private SharedPreferences prefs;
	/**
	 * Bound to the main looper because it is created in onCreate; used for bus posts and the error
	 * toast.
	 */
	Handler handler;
	/**
	 * Counts sessions skipped by getWorkoutVideoSession; nothing here resets it, so it accumulates
	 * across calls.
	 */
	int mSegment;

	// Constructors
	public SelectAlternatePlaylistAndGetEventsService() {
		super(TAG);
	}

	@Override
	public void onCreate()	{
		super.onCreate();
		handler = new Handler();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// abort if there's no network
		if (!Utils.INSTANCE.isOnline(this)) {
			Log.d(TAG, "No network, aborting");
			sendOtto(new NoNetworkEvent());
			return;
		}
		Gson gson = new Gson();
		// Get the current workout being played
		String jsonVideo = intent.getStringExtra("video");
		Workout currentWorkout = gson.fromJson(jsonVideo, Workout.class);
		User user =Utils.INSTANCE.getUser(prefs);
		if(user != null && user.isActiveSubscriber()){
			TorlaVelResponse r =TorlaVel.selectAlternateVideoAndReturnPlaylist(this, currentWorkout.getCode());
			// Stays 0 when the call returns null, so a missing response falls into the error
			// branch below, the same as a non-2xx status.
			int responseCode=0;
			if(r != null){
				responseCode=r.getResponse().getStatusLine().getStatusCode();
			}
			Log.d(TAG, "response code: "+responseCode);
			// Any status from 200 to 299 counts as success, so r is known to be non-null inside
			// this branch.
			if(responseCode>=200 && responseCode<300){
				Playlist playlist = Utils.INSTANCE.parsePlaylistJson(r.getStrData());
				sendOtto(new PlaylistEvent(playlist));
			}else{
				// Toasts need a looper, so show it on the main thread
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SelectAlternatePlaylistAndGetEventsService.this,
								"An error occurred retrieving your playlist", Toast.LENGTH_SHORT)
								.show();
					}
				});
			}
		}
		
		// Get the video_events JSON from the service and notify the activity
		final retrofit2.Response<List<VideoEvent>> res = TorlaVel.getVideoEvents(this, currentWorkout.getSubtypeId());
		if(res != null && res.isSuccessful()){
			List<VideoEvent> ve=res.body();
			sendOtto(new VideoEventsEvent(ve));
		}else{
			// Replaced by the HTTP status, e.g. "404", whenever a response exists; stays "Unknown
			// Error" only when the call returned null.
			String errDesc = "Unknown Error";
			if(res != null){
				errDesc=Integer.toString(res.code());
			}
			Log.e(TAG,"getVideoEvents response code is: "+errDesc);
			sendOtto(new VideoEventsErrorEvent());
		}
	}

	/**
	 * Posts the event from the main thread via the handler, so bus subscribers never run on the
	 * IntentService worker thread.
	 */
	public <T> void sendOtto(final T event) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				BusProvider.getInstance().post(event);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BusProvider.getInstance().unregister(this);
	}

	/**
	 * Returns the first session flagged as a workout video, adding one to mSegment for each
	 * session before it; e.g. [intro, intro, workout] returns the third and adds 2. Returns null
	 * for an empty array or when no session qualifies.
	 */
	private VideoSession getWorkoutVideoSession(VideoSession[] videoSessions) {
		for(VideoSession vs : videoSessions) {
			if(vs.isWorkoutVideo())
				return vs;

			mSegment++;
		}

		return null;
	}
}
