/*
 * Tells the API that playback stopped, off the main thread, for active subscribers with network.
 * Without network it posts a NoNetworkEvent on the main thread; without an active subscriber it
 * returns silently. A "screeningId" extra selects the screening stop call and takes precedence
 * over "id", which selects the workout stop call; an intent with neither does nothing. In both
 * calls the "timecode" extra defaults to 0, and the returned responses go unused.
 */
package com.torlavel.challenge.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.NoNetworkEvent;
import com.torlavel.challenge.common.utils.Utils;

import retrofit2.Response;

public class StopWorkoutService extends IntentService {

	private static final String TAG=StopWorkoutService.class.getSimpleName();

	Handler mHandler;
	private SharedPreferences mPrefs;
	
	// Constructors
	public StopWorkoutService() {
		super(TAG);
	}

	@Override
	public void onCreate()	{
		super.onCreate();
		mHandler = new Handler();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!Utils.INSTANCE.isOnline(this)) {
			Log.d(TAG, "No network, aborting");
			sendOtto(new NoNetworkEvent());
			return;
		}
		User user =Utils.INSTANCE.getUser(mPrefs);
		if(user == null || !user.isActiveSubscriber()){
			Log.d(TAG,"no auth cookie so returning.");
			return;
		}
		// send stop action to server
		if (intent.hasExtra("screeningId")){
			sendDB365StopAction(intent);
		} else if (intent.hasExtra("id")){
			sendWorkoutStopAction(intent);
		}
	}
	
	public <T> void sendOtto(final T event) {
		mHandler.post(new Runnable() {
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
	 * Sends the screening id and playback position; a missing "timecode" extra is sent as 0.
	 */
	private Response sendDB365StopAction(Intent intent) {
		String screeningId = intent.getStringExtra("screeningId");
		int timecode = intent.getIntExtra("timecode", 0);
		return TorlaVel.stopDB365Video(this, screeningId, timecode);
	}

	/**
	 * Sends the workout id and playback position; a missing "timecode" extra is sent as 0.
	 */
	private Response sendWorkoutStopAction(Intent intent) {
		String workoutId = intent.getStringExtra("id");
		int timecode = intent.getIntExtra("timecode", 0);
		return TorlaVel.stopWorkout(this, workoutId, timecode);
	}
}
