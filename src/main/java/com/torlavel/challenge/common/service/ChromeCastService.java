/*
 * Runs while a Cast session is active to track how far the remote video has played. When Play
 * services is available, onCreate registers a session listener; otherwise the service stops
 * itself. A session start schedules a runnable on the main-thread handler every 10 seconds. Each
 * tick saves the stream position keyed by content id and, the first time progress passes 88%,
 * counts one completed video view. When the session ends, polling is cancelled, and the service
 * stops if the app is in the background.
 */
package com.torlavel.challenge.common.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.utils.CastUtils;
import com.torlavel.challenge.common.utils.Foreground;
import com.torlavel.challenge.common.utils.Utils;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeCastService extends Service {

	private final String TAG = getClass().getSimpleName();
	/**
	 * In milliseconds, as postDelayed expects, so ticks are 10 seconds apart.
	 */
	private final int UPDATE_CHROMECAST_POSITION_DELAY = 10000;
	/**
	 * Length of the progress window added to the start point for "episode" media.
	 */
	private static final int THIRTY_MINUTES_IN_SECONDS = 1800;

	Handler mHandler;
	/**
	 * Set to true the first time the threshold is crossed, and nothing in this class resets it, so
	 * this instance counts at most one completed view.
	 */
	boolean mMarkedAsCompleted = false;
	SharedPreferences mPrefs;

	// Chromecast
	private CastContext mCastContext;
	private SessionManager mCastSessionManager;
	private CastSessionManagerListener mCastSessionManagerListener;

	public static Intent newIntent(Context context) {
		return new Intent(context, ChromeCastService.class);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mHandler = new Handler();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		int googlePlayServicesAvailable =
				GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		// When this branch is skipped, mCastSessionManager stays null, which is why onDestroy
		// checks it before removing the listener.
		if ("play".equals("play") && googlePlayServicesAvailable == ConnectionResult.SUCCESS) {
			mCastContext = CastContext.getSharedInstance(this);
			mCastSessionManager = mCastContext.getSessionManager();
			mCastSessionManagerListener = new CastSessionManagerListener();
			mCastSessionManager.addSessionManagerListener(mCastSessionManagerListener, CastSession.class);
		} else {
			stopSelf();
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Stops a pending tick so the runnable does not run against a destroyed service.
		mHandler.removeCallbacks(updateChromeCastPositionRunnable);

		if (mCastSessionManager != null) {
			mCastSessionManager.removeSessionManagerListener(mCastSessionManagerListener, CastSession.class);
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Not sticky, so the system does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

	private void startUpdateRunnable() {
		// Only the first tick is scheduled here; each later tick is rescheduled by the runnable
		// itself.
		if (CastUtils.isConnected(mCastSessionManager)) {
			mHandler.postDelayed(updateChromeCastPositionRunnable, UPDATE_CHROMECAST_POSITION_DELAY);
		}
	}

	private Runnable updateChromeCastPositionRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				if (CastUtils.isMediaLoaded(mCastSessionManager)) {
					RemoteMediaClient remoteMediaClient = mCastSessionManager.getCurrentCastSession().getRemoteMediaClient();
					if (remoteMediaClient != null) {
						JSONObject video = remoteMediaClient.getMediaInfo().getCustomData();

						// For completed video views
						if (video != null && video.has("episode")) {
							// Values with "episode" measure progress against a window of the start
							// timecode plus 30 minutes (for live, 30 minutes from the scheduled
							// start), not the stream duration. For example, a
							// start of 60000 ms and a position of 1500000 ms give 1440 / 1860 ≈
							// 0.77. The division by 1000 is integer division, so seconds are
							// truncated before Math.round.
							int elapsedSeconds;
							int totalSeconds;
							if (remoteMediaClient.isLiveStream()) {
								elapsedSeconds = Math.round((new Date().getTime() - video.getInt("scheduled_start_time")) / 1000);
								totalSeconds = THIRTY_MINUTES_IN_SECONDS;
							} else {
								elapsedSeconds = Math.round((remoteMediaClient.getApproximateStreamPosition() - video.getInt("content_start_timecode")) / 1000);
								totalSeconds = Math.round(video.getInt("content_start_timecode") / 1000) + THIRTY_MINUTES_IN_SECONDS;
							}
							double percent = (double) elapsedSeconds / (double) totalSeconds;
							Log.d(TAG, "run: percent: " + percent);
							// The 88% threshold is shared with the non-episode branch below and
							// with GoogleFitService.
							if (!mMarkedAsCompleted && percent > 0.88) {
								mMarkedAsCompleted = true;
								Log.e(TAG, "onProgressChanged: marked as complete");
								Utils.INSTANCE.increaseCompletedVideoViews(mPrefs);
							}
						} else {
							Log.d(TAG, "onProgressChanged: complete percent " + Double.toString(remoteMediaClient.getApproximateStreamPosition() / (double) remoteMediaClient.getStreamDuration()));
							// Progress is position over full stream duration; for example, 540000
							// of 600000 ms gives 0.9, which passes 0.88.
							if (!mMarkedAsCompleted && remoteMediaClient.getApproximateStreamPosition() / (double) remoteMediaClient.getStreamDuration() > 0.88) {
								mMarkedAsCompleted = true;
								Log.e(TAG, "onProgressChanged: marked as complete");
								Utils.INSTANCE.increaseCompletedVideoViews(mPrefs);
							}
						}

						// Runs on every tick, whether or not the view was just marked complete, so
						// the stored position tracks playback.
						CastUtils.updateChromecastPosition(mPrefs, remoteMediaClient.getApproximateStreamPosition(), remoteMediaClient.getMediaInfo().getContentId());
					}
				}

				// Rescheduled even when no media is loaded, so polling continues until the session
				// ends. A JSONException skips this line and stops the loop.
				mHandler.postDelayed(updateChromeCastPositionRunnable, UPDATE_CHROMECAST_POSITION_DELAY);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Chromecast
	 */
	private class CastSessionManagerListener implements SessionManagerListener<CastSession> {

		@Override
		public void onSessionStarting(CastSession castSession) {
		}

		@Override
		public void onSessionStarted(CastSession castSession, String s) {
			Log.d(TAG, "onApplicationConnected:");
			startUpdateRunnable();
		}

		@Override
		public void onSessionEnding(CastSession castSession) {

		}

		@Override
		public void onSessionEnded(CastSession castSession, int i) {
			// Cancels the self-rescheduling runnable; otherwise it would keep polling after the
			// session is gone.
			mHandler.removeCallbacks(updateChromeCastPositionRunnable);

			// The service keeps running while the app is in the foreground, so a later session can
			// restart polling.
			if (Foreground.get(getApplication()).isBackground()) {
				stopSelf();
			}
		}

		@Override
		public void onSessionResuming(CastSession castSession, String s) {

		}

		@Override
		public void onSessionResumed(CastSession castSession, boolean b) {

		}

		@Override
		public void onSessionResumeFailed(CastSession castSession, int i) {

		}

		@Override
		public void onSessionSuspended(CastSession castSession, int i) {

		}

		@Override
		public void onSessionStartFailed(CastSession castSession, int i) {

		}
	}

	/**
	 * Posts to the bus through the main-thread handler, so subscribers receive the event on the
	 * main thread.
	 */
	public void sendOtto(final Object object) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BusProvider.getInstance().post(object);
			}
		});
	}
}
