/*
 * Keeps a Google Fit session and a Cast playback check running for one workout. Each start command
 * takes the workout from the "TRACK" JSON extra, creates the Fit helper once Fit is connected, and
 * starts a one-second timer. Bus events start and end the Fit session. Each timer tick ends the
 * session once the Cast stream passes 88%, or stops the service when nothing is casting and the
 * screen is off. onDestroy ends any ongoing session and cancels the timer.
 */
package com.torlavel.challenge.common.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.torlavel.challenge.common.fit.DBGoogleFit;
import com.torlavel.challenge.common.model.Workout;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.GoogleFitEndSessionEvent;
import com.torlavel.challenge.common.otto.GoogleFitStartSessionEvent;
import com.torlavel.challenge.common.utils.CastUtils;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

// Handles updates for Google Fit and ChromeCast.
public class GoogleFitService extends Service {

	private final String TAG = GoogleFitService.class.getSimpleName();

	DBGoogleFit mGoogleFit;
	Workout mVideo;
	PowerManager mPowerManager;

	// ChromeCast
	private CastContext mCastContext;
	private SessionManager mCastSessionManager;
	Timer mChromeCastTimer;

	/**
	 * The workout travels as Gson JSON under "TRACK", which onStartCommand parses back into
	 * mVideo.
	 */
	public static Intent newInstance(Context c, Workout track) {
		Intent service = new Intent(c, GoogleFitService.class);

		Gson gson = new Gson();
		String baselineTrackObj = gson.toJson(track);

		service.putExtra("TRACK", baselineTrackObj);

		return service;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Created only once, and only while Fit is connected, so a later start command can create
		// it if Fit connects afterwards.
		if (mGoogleFit == null) {
			if (DBGoogleFit.isGoogleFitConnected(this)) {
				mGoogleFit = new DBGoogleFit(this, true);
			}
		}

		// Each start command with extras replaces mVideo, which startSession then records.
		if (intent != null && intent.getExtras() != null) {
			Gson gson = new Gson();
			mVideo = gson.fromJson(intent.getStringExtra("TRACK"), Workout.class);
		}

		if ("play".equals("play") && mCastContext == null) {
			mCastContext = CastContext.getSharedInstance(this);
			mCastSessionManager = mCastContext.getSessionManager();
		}

		// The timer is created once per instance; its first run is after 100 ms, then every 1000
		// ms on the timer's own thread.
		if (mChromeCastTimer == null) {
			mChromeCastTimer = new Timer();
			mChromeCastTimer.scheduleAtFixedRate(new ChromeCastPositionTask(), 100, 1000);
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onDestroy() {
		// Uses the same monitor as the synchronized bus handlers, so ending the session here does
		// not interleave with a timer-triggered endSession.
		synchronized (this) {
			if (mGoogleFit != null && mGoogleFit.isSessionOngoing())
				mGoogleFit.endSession();
		}
		if (mChromeCastTimer != null) {
			mChromeCastTimer.cancel();
			mChromeCastTimer.purge();
			mChromeCastTimer = null;
		}

		BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Does nothing if a session is already running or Fit is unavailable, so duplicate start
	 * events are harmless.
	 */
	@Subscribe
	public synchronized void startSession(GoogleFitStartSessionEvent event) {
		if (mGoogleFit != null && DBGoogleFit.isGoogleFitConnected(this)) {
			if (!mGoogleFit.isSessionOngoing()) {
				mGoogleFit.startSession(mVideo);
			}
		}
	}

	/**
	 * stopSelf runs even when there is no Fit helper, so this event always ends the service.
	 */
	@Subscribe
	public synchronized void endSession(GoogleFitEndSessionEvent event) {
		if (mGoogleFit != null && mGoogleFit.isConnected()) {
			mGoogleFit.endSession();
		}
		stopSelf();
	}

	private class ChromeCastPositionTask extends TimerTask {
		@Override
		public void run() {
			// While nothing is casting, the service stays alive only while the screen is on.
			if (!CastUtils.isConnected(mCastSessionManager)) {
				if (mPowerManager == null) {
					mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				}

				if (!mPowerManager.isScreenOn()) {
					stopSelf();
				}
			} else {
				int duration;
				try {
					// A missing session or media client throws here, and the tick is simply
					// skipped.
					duration = (int) mCastSessionManager.getCurrentCastSession().getRemoteMediaClient().getStreamDuration();
				} catch (Exception e) {
					Log.e(TAG, "run: ", e);
					return;
				}
				if (duration > 0) {
					try {
						int currentPosition = (int) mCastSessionManager.getCurrentCastSession().getRemoteMediaClient().getApproximateStreamPosition();
						// For example, a duration of 600000 ms gives a threshold of 528000 ms, so
						// position 530000 ends the session.
						long percentComplete = Math.round(duration * 0.88);
						if (currentPosition > percentComplete) {
							endSession(new GoogleFitEndSessionEvent());
						}
					} catch (Exception e) {
						Log.e(TAG, "run: ", e);
					}
				}
			}
		}
	}
}
