package com.torlavel.challenge.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.NoNetworkEvent;
import com.torlavel.challenge.common.utils.Utils;

import retrofit2.Response;

/**
 * Reports that a DB365 screening or a regular workout started playing, one call per intent on the
 * worker thread.
 */
public class PlayPlaylistService extends IntentService {

	private static final String TAG = PlayPlaylistService.class.getSimpleName();
	Handler mHandler;
	private SharedPreferences mPrefs;

	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public PlayPlaylistService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mHandler = new Handler();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		BusProvider.getInstance().register(this);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// When offline, NoNetworkEvent is posted and the play action is dropped.
		if (!Utils.INSTANCE.isOnline(this)) {
			sendOtto(new NoNetworkEvent());
			return;
		}

		User user = Utils.INSTANCE.getUser(mPrefs);
		// No stored user, or a non-subscriber, is skipped with no event.
		if (user == null || !user.isActiveSubscriber()) {
			return;
		}

		// "screeningId" wins over "id". An intent with neither extra is ignored.
		if (intent.hasExtra("screeningId")) {
			sendDB365PlayAction(intent);
		} else if (intent.hasExtra("id")) { // Regular workouts.
			sendWorkoutPlayAction(intent);
		}
	}

	public void sendOtto(final Object object) {
		// Events go through mHandler to the main thread, where it was created in onCreate.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BusProvider.getInstance().post(object);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BusProvider.getInstance().unregister(this);
	}

	private Response sendDB365PlayAction(Intent intent) {
		String screeningTimestamp = intent.getStringExtra("screeningId");
		// A missing timecode defaults to 0 here, unlike the -1 that CompletePlaylistService sends.
		int timecode = intent.getIntExtra("timecode", 0);
		return TorlaVel.playDB365Video(this, screeningTimestamp, timecode);
	}

	private Response sendWorkoutPlayAction(Intent intent) {
		String id = intent.getStringExtra("id");
		int timecode = intent.getIntExtra("timecode", 0);
		return TorlaVel.playWorkoutAction(this, id, timecode);
	}
}
